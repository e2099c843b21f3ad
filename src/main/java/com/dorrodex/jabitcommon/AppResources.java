/*
 * Gives the shared views fixed names for the attribute arrays, attribute indexes, colors and
 * strings they read, each bound at class load to the matching constant of the app's generated R
 * class. Views that use these names refer only to this class, so the ids they get are always the
 * ones from the R class imported here.
 */
package com.dorrodex.jabitcommon;

import com.dorrodex.jabitapp.R;

/**
 * The resource ids the shared views read, under the names they use; each aliases the app's generated R.
 */
public final class AppResources {

    /**
     * Each int[] is the attribute set passed when reading a view's styled attributes, and each int
     * after it is an index into the values that read returns. An array and its indexes must come
     * from the same R declaration, or an index lands on the wrong attribute.
     */
    public static final class Styleable {
        public static final int[] AutoResizeTextView = R.styleable.AutoResizeTextView;
        public static final int AutoResizeTextView_maximumTextSize = R.styleable.AutoResizeTextView_maximumTextSize;

        public static final int[] CircularProgress = R.styleable.CircularProgress;
        public static final int CircularProgress_colorActiveStart = R.styleable.CircularProgress_colorActiveStart;
        public static final int CircularProgress_colorActiveEnd = R.styleable.CircularProgress_colorActiveEnd;
        public static final int CircularProgress_colorInactiveStart = R.styleable.CircularProgress_colorInactiveStart;
        public static final int CircularProgress_colorInactiveEnd = R.styleable.CircularProgress_colorInactiveEnd;
        public static final int CircularProgress_thicknessActive = R.styleable.CircularProgress_thicknessActive;
        public static final int CircularProgress_thicknessInactive = R.styleable.CircularProgress_thicknessInactive;
        public static final int CircularProgress_offsetActive = R.styleable.CircularProgress_offsetActive;
        public static final int CircularProgress_offsetInactive = R.styleable.CircularProgress_offsetInactive;

        public static final int[] GlassButton = R.styleable.GlassButton;
        public static final int GlassButton_solid_face_color = R.styleable.GlassButton_solid_face_color;
        public static final int GlassButton_marginPercent = R.styleable.GlassButton_marginPercent;
        public static final int GlassButton_flat = R.styleable.GlassButton_flat;

        public static final int[] WorkoutOverviewRing = R.styleable.WorkoutOverviewRing;
        public static final int WorkoutOverviewRing_thickness = R.styleable.WorkoutOverviewRing_thickness;
        public static final int WorkoutOverviewRing_offset = R.styleable.WorkoutOverviewRing_offset;
    }

    /**
     * These are color resource ids, not color values; a view must resolve them through its
     * resources before drawing with them.
     */
    public static final class Colors {
        public static final int colorIndicatorTooLow = R.color.colorIndicatorTooLow;
        public static final int colorIndicatorTooHigh = R.color.colorIndicatorTooHigh;
    }

    /**
     * A string resource id; the text comes from resolving it against the current resources.
     */
    public static final class Strings {
        public static final int workout_done = R.string.workout_done;
    }
}
