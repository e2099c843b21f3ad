// Stand-in for the Wearable API's Node: a connected watch. The stand-in never reaches one.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
