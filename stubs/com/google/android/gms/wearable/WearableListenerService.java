// Stand-in for the Wearable API's WearableListenerService: a plain Service. Play services would
// bind it to deliver watch messages; here only a direct onMessageReceived call delivers one.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Play services' service returns its own binder here.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
