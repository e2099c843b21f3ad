/*
 * Drives two live text views with hand-built intents, calling their onReceive directly, and checks
 * the text each shows. A second test records the paint colour GlassButtonPlay draws its glyph
 * with.
 */
package com.dorrodex.jabitcommon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorrodex.jabitcommon.views.GlassButtonPlay;
import com.dorrodex.jabitcommon.views.IntervalIndexText;
import com.dorrodex.jabitcommon.views.IntervalTimeLeftText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveViewsTest {

    @Test
    public void liveTextsFollowThePlayersBroadcasts() {
        IntervalIndexText index = new IntervalIndexText(RuntimeEnvironment.getApplication());
        IntervalTimeLeftText timeLeft = new IntervalTimeLeftText(RuntimeEnvironment.getApplication());

        Intent loaded = new Intent("workout_loaded").putExtra("interval_num_total", 5);
        index.onReceive(loaded);
        assertEquals("5", index.getText().toString());

        Intent changed = new Intent("workout_interval_changed")
                .putExtra("interval_num_total", 5).putExtra("interval_num_current", 1)
                .putExtra("interval_left", 125000);
        index.onReceive(changed);
        timeLeft.onReceive(changed);
        // interval_num_current is zero-based, so 1 shows as 2/5; 125000 ms left shows as 2:05, the
        // format DisplayUtilsTest checks.
        assertEquals("2/5", index.getText().toString());
        assertEquals("2:05", timeLeft.getText().toString());

        // A tick carries only the time left; 3000 ms shows as plain seconds.
        timeLeft.onReceive(new Intent("tick").putExtra("interval_left", 3000));
        assertEquals("3", timeLeft.getText().toString());

        // Abort empties the index text.
        index.onReceive(new Intent("workout_aborted"));
        assertEquals("", index.getText().toString());
    }

    @Test
    public void playGlyphIsDrawnInTheColourSet() {
        GlassButtonPlay play = new GlassButtonPlay(RuntimeEnvironment.getApplication());
        play.setColor(Color.GREEN);
        final int[] color = {0};
        // Only drawText is overridden, so the colour captured is that of the last text drawn, and
        // stays 0 if no text is drawn.
        play.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                color[0] = paint.getColor();
            }
        });
        assertEquals(Color.GREEN, color[0]);
    }
}
