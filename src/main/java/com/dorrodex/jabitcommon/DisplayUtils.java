/*
 * Static helpers for showing workout data. They convert dp to pixels, pick the start or end color
 * for an intensity level, and format millisecond durations as clock-style or worded strings.
 * Others read raw resources and assets as newline-joined text and format dates. The methods share
 * no state and need no call order.
 */
package com.dorrodex.jabitcommon;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.dorrodex.jabitcommon.models.Intensity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DisplayUtils {
    public static int dpToPx(int dp, Context context) {
        // applyDimension returns a float, and the int cast truncates it toward zero, so 1.5 px
        // becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int getIntensityColor(
            Context context, Intensity intensity, boolean light) {

        // The Unknown pair is the default and is kept when the intensity matches none of the five
        // cases. A null intensity throws NullPointerException at the switch.
        int colorFrom = R.color.colorIntensityUnknownStart;
        int colorTo = R.color.colorIntensityUnknownEnd;

        switch (intensity) {
            case Rest:
                colorFrom = R.color.colorIntensityRestStart;
                colorTo = R.color.colorIntensityRestEnd;
                break;
            case Easy:
                colorFrom = R.color.colorIntensityEasyStart;
                colorTo = R.color.colorIntensityEasyEnd;
                break;
            case Moderate:
                colorFrom = R.color.colorIntensityModerateStart;
                colorTo = R.color.colorIntensityModerateEnd;
                break;
            case Hard:
                colorFrom = R.color.colorIntensityHardStart;
                colorTo = R.color.colorIntensityHardEnd;
                break;
            case Extreme:
                colorFrom = R.color.colorIntensityExtremeStart;
                colorTo = R.color.colorIntensityExtremeEnd;
                break;
        }

        // light selects the start color of the pair; otherwise the end color is returned.
        return ContextCompat.getColor(context, light ? colorFrom : colorTo);
    }

    public static String formatDuration(int durationInMillis) {
        // The rounded-up second count only chooses the branch. The fields below come from TimeUnit
        // conversions, which truncate. For example, 75400 ms gives sec 76, so the minutes branch
        // runs with 1 minute and 75 - 60 = 15 seconds, printed as "1:15".
        int sec = (int)Math.ceil(durationInMillis / 1000.0);
        if (sec < 60) {
            // Under a minute only the second count is shown, so 12300 ms rounds up to "13".
            return String.format(Locale.getDefault(), "%d", sec);
        }
        if (sec < 3600) {
            // Minutes are taken modulo the hour and seconds modulo the minute, and seconds are
            // zero-padded to two digits.
            return String.format(Locale.getDefault(), "%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(durationInMillis) -  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis))
            );
        }
        // Hours are not wrapped and are padded to at least two digits, so 3723000 ms prints
        // "01:02:03".
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(durationInMillis),
                TimeUnit.MILLISECONDS.toMinutes(durationInMillis) -  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis))
        );
    }

    /**
     * Joins lines with "\n", so line endings are normalized and there is no trailing newline. On
     * an IOException the stack trace is printed and the text read so far is returned, possibly
     * empty.
     */
    public static String readRawResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);

            BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;

            while ((line = buffreader.readLine()) != null) {
                // The separator goes before every line but the first. Because the check uses the
                // builder length, leading empty lines add nothing and are dropped.
                if (body.length() > 0)
                    body.append("\n");
                body.append(line);
            }
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Same line-joining and error behavior as readRawResource, but the text comes from an asset
     * looked up by name.
     */
    public static String readAssetText(Context context, String assetName) {
        StringBuilder body = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().getAssets().open(assetName);

            BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;

            while ((line = buffreader.readLine()) != null) {
                if (body.length() > 0)
                    body.append("\n");
                body.append(line);
            }
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    public static String formatDate(Date date) {
        // A fresh formatter is made on each call, so no instance is shared between threads. The
        // fixed US locale keeps month and weekday names in English whatever the device language.
        SimpleDateFormat fmt = new SimpleDateFormat("cccc MMM dd", Locale.US);
        return fmt.format(date);
    }

    /**
     * Branches exactly like formatDuration but adds unit letters: 13000 ms gives "13s", 75400 ms
     * gives "1m 15s", and 3723000 ms gives "01h 02m 03s".
     */
    public static String formatDurationWords(int durationInMillis) {
        int sec = (int)Math.ceil(durationInMillis / 1000.0);
        if (sec < 60) {
            return String.format(Locale.getDefault(), "%ds", sec);
        }
        if (sec < 3600) {
            return String.format(Locale.getDefault(), "%dm %02ds",
                    TimeUnit.MILLISECONDS.toMinutes(durationInMillis) -  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis))
            );
        }
        return String.format(Locale.getDefault(), "%02dh %02dm %02ds",
                TimeUnit.MILLISECONDS.toHours(durationInMillis),
                TimeUnit.MILLISECONDS.toMinutes(durationInMillis) -  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis))
        );
    }
}
