package com.syrevio.karaoke.remote.phone;

/**
 * Attribute arrays for obtainStyledAttributes, in the index order their readers use. Each array
 * is sorted by attribute id, as obtainStyledAttributes requires.
 */
public final class AttrStyleables {

    public static final class Styleable {
        /**
         * 0 indeterminate (unread), 1 color, 2 colors array, 3 stroke width, 4 min sweep angle,
         * 5 max sweep angle, 6 sweep speed, 7 rotation speed.
         */
        public static final int[] CircularProgressBar = {
                android.R.attr.indeterminate, R.attr.cpb_color, R.attr.cpb_colors,
                R.attr.cpb_stroke_width, R.attr.cpb_min_sweep_angle, R.attr.cpb_max_sweep_angle,
                R.attr.cpb_sweep_speed, R.attr.cpb_rotation_speed
        };
    }
}
