/*
 * Enumerates record kinds, each holding an int code equal to its ordinal.
 */
package com.dorrodex.jabitcommon;

public enum RecordType {
    Short(0),
    Done(1),
    Int1(2),
    Int2(3),
    Int3(4),
    Int4(5),
    Int5(6);

    private final int value;

    RecordType(int value) {
        this.value = value;
    }
}
