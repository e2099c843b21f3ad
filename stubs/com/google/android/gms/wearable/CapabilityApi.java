// Stand-in for the Wearable API's CapabilityApi (implemented in Wearable): no watch node is ever
// reachable, so every capability has an empty node set and never changes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CapabilityApi {

    interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    interface GetCapabilityResult {
        CapabilityInfo getCapability();
    }

    PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability);

    PendingResult<Status> removeListener(GoogleApiClient client, CapabilityListener listener);

    PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter);
}
