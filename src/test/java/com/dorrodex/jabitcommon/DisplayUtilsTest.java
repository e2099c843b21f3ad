/*
 * Checks both duration formats on milliseconds: 44200 ms shows as 45, minutes as 2:05 or 2m 05s,
 * and hours add zero-padded fields such as 01:02:05.
 */
package com.dorrodex.jabitcommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisplayUtilsTest {

    @Test
    public void durationsInSecondsMinutesAndHours() {
        assertEquals("45", DisplayUtils.formatDuration(44200));
        assertEquals("2:05", DisplayUtils.formatDuration(125000));
        assertEquals("01:02:05", DisplayUtils.formatDuration(3725000));
        assertEquals("45s", DisplayUtils.formatDurationWords(45000));
        assertEquals("2m 05s", DisplayUtils.formatDurationWords(125000));
        assertEquals("01h 02m 05s", DisplayUtils.formatDurationWords(3725000));
    }
}
