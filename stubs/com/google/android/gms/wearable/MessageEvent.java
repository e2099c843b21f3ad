// Stand-in for the Wearable API's MessageEvent: a message from a watch node, with its path, the
// sending node's id and its data.
package com.google.android.gms.wearable;

public class MessageEvent {

    private final String path;
    private final String sourceNodeId;
    private final byte[] data;

    public MessageEvent(String path, String sourceNodeId, byte[] data) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public byte[] getData() {
        return data;
    }
}
