// Stand-in for the Wearable API's MessageEvent: a message from a watch node, with its path and the
// sending node's id (the app reads no message data).
package com.google.android.gms.wearable;

public class MessageEvent {

    private final String path;
    private final String sourceNodeId;

    public MessageEvent(String path, String sourceNodeId) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }
}
