// Stand-in for the Wearable API's MessageApi (implemented in Wearable): with no watch node
// reachable, no message is delivered.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

    interface SendMessageResult {
        Status getStatus();
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);
}
