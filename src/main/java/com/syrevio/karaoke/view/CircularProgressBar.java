/*
 * Indeterminate ProgressBar whose spinner is a CircularProgressDrawable configured from XML. The
 * shorter constructors chain down to the three-argument one. It reads color, stroke width, sweep
 * and rotation speeds, an optional color array and the sweep-angle limits from the
 * CircularProgressBar styleable, falling back to resource defaults. It then builds the drawable
 * and installs it as the indeterminate drawable.
 */
package com.syrevio.karaoke.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syrevio.karaoke.remote.phone.R;

public class CircularProgressBar extends ProgressBar {
    public static final String LOG_TAG = CircularProgressBar.class.getSimpleName();

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        // The cpbStyle default style attribute lets a theme supply values that the layout omits.
        this(context, attrs, R.attr.cpbStyle);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor only the builder's defaults are used, and attribute parsing is
        // skipped.
        if (isInEditMode()) {
            CircularProgressDrawable cpd =
                    new CircularProgressDrawable.Builder(context).build();
            setIndeterminateDrawable(cpd);
            return;
        }

        // extract the configuration from the XML and pass it to the drawable
        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);

        int color = a.getColor(R.styleable.CircularProgressBar_cpb_color,
                res.getColor(R.color.cpb_default_color));
        float strokeWidth = a.getDimension(R.styleable.CircularProgressBar_cpb_stroke_width,
                res.getDimension(R.dimen.cpb_default_stroke_width));
        float sweepSpeed = a.getFloat(R.styleable.CircularProgressBar_cpb_sweep_speed,
                Float.parseFloat(res.getString(R.string.cpb_default_sweep_speed)));
        float rotationSpeed = a.getFloat(R.styleable.CircularProgressBar_cpb_rotation_speed,
                Float.parseFloat(res.getString(R.string.cpb_default_rotation_speed)));
        // A resource id of 0 means no color array attribute was given.
        int colorsId = a.getResourceId(R.styleable.CircularProgressBar_cpb_colors, 0);
        int minSweepAngle = a.getInteger(R.styleable.CircularProgressBar_cpb_min_sweep_angle,
                res.getInteger(R.integer.cpb_default_min_sweep_angle));
        int maxSweepAngle = a.getInteger(R.styleable.CircularProgressBar_cpb_max_sweep_angle,
                res.getInteger(R.integer.cpb_default_max_sweep_angle));
        // recycle returns the TypedArray to the framework pool, so all reads must come before this
        // line.
        a.recycle();

        int[] colors = null;
        if (colorsId != 0) {
            colors = res.getIntArray(colorsId);
        }

        CircularProgressDrawable.Builder builder = new CircularProgressDrawable.Builder(context)
                .setSweepSpeed(sweepSpeed).setRotationSpeed(rotationSpeed)
                .setStrokeWidth(strokeWidth).setMinSweepAngle(minSweepAngle)
                .setMaxSweepAngle(maxSweepAngle);
        // A non-empty color array takes precedence over the single color and passes through the
        // builder's color validation.
        if (colors != null && colors.length > 0) {
            builder.setColors(colors);
        } else {
            builder.setColor(color);
        }
        CircularProgressDrawable cpd = builder.build();
        setIndeterminateDrawable(cpd);
    }
}
