package com.dorrodex.jabit;

import com.dorrodex.jabitapp.R;

/**
 * Attribute sets of the app's own views. The SplitView set is declared in the order its view reads
 * it: 0 maxSplit, 1 minSplit, 2 hasExpander.
 */
public final class Attrs {
    public static final class Styleable {
        /**
         * Shares the generated array, so its indexes follow the order listed above.
         */
        public static final int[] SplitView = R.styleable.SplitView;
    }
}
