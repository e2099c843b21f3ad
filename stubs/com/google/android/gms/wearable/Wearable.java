// Stand-in for the Wearable API's entry point. No watch node is ever reachable: capability lookups
// find no nodes and a sent message is written to the log, then fails with "target node not connected".
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

public final class Wearable {

    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public static final Api API = new Api();

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            Log.i("Wearable", "message to " + nodeId + " " + path + " "
                    + (data == null ? "" : new String(data, StandardCharsets.UTF_8)));
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return new Status(TARGET_NODE_NOT_CONNECTED);
                }
            });
        }
    };

    public static final CapabilityApi CapabilityApi = new CapabilityApi() {
        @Override
        public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
            // The listener is dropped and never called, while the real Wearable API registers it
            // and reports changes to the capability's nodes.
            return new PendingResult<>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, CapabilityListener listener) {
            // Reports success even for a listener that was never added.
            return new PendingResult<>(new Status(0));
        }

        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
            return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
                @Override
                public CapabilityInfo getCapability() {
                    return new CapabilityInfo() {
                        @Override
                        public Set<Node> getNodes() {
                            return Collections.emptySet();
                        }
                    };
                }
            });
        }
    };

    private Wearable() {
    }
}
