package com.dorrodex.jabit;

import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/** Writes {@code files/history/<id>.hist} in the layout LiveSync records: header, then one tick a second. */
final class HistoryRecords {

    private HistoryRecords() {
    }

    /**
     * Each segment is {seconds, intensity ordinal, heart rate, power, cadence}; the values are the
     * recorded ones and also the targets. A closing tick ends the last segment, as a finished workout does.
     */
    static File write(String id, Date date, String name, String description, int[]... segments) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history");
        dir.mkdirs();
        File file = new File(dir, id + ".hist");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(1);
            out.writeInt(0);
            // The date is written as text in the default zone and locale, and
            // HistoryDetailActivityTest expects the same format on screen.
            out.writeUTF(DateFormat.getDateTimeInstance().format(date));
            out.writeUTF("plan-" + id);
            out.writeUTF(name);
            out.writeUTF(description);
            // The record's starting intensity is the first segment's.
            out.writeInt(segments[0][1]);
            int time = 0;
            for (int[] s : segments) {
                // Time is in milliseconds, one tick a second. Segments of 40 and 20 give ticks at
                // 0 to 59000.
                for (int i = 0; i < s[0]; i++, time += 1000) {
                    tick(out, time, s);
                }
            }
            // The closing tick repeats the last segment at the total time, for example 60000 for
            // 40 + 20.
            tick(out, time, segments[segments.length - 1]);
        }
        return file;
    }

    private static void tick(DataOutputStream out, int time, int[] s) throws IOException {
        out.writeInt(1);
        out.writeInt(time);
        out.writeInt(s[1]);
        // Heart rate, power and cadence as recorded, then the same three again as targets.
        out.writeInt(s[2]);
        out.writeInt(s[3]);
        out.writeInt(s[4]);
        out.writeInt(s[2]);
        out.writeInt(s[3]);
        out.writeInt(s[4]);
    }
}
