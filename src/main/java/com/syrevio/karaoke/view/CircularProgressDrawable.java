/*
 * Draws an animated indeterminate spinner: an arc that keeps rotating while its length alternately
 * grows and shrinks, optionally cycling through several colors. Four ValueAnimators write into
 * shared fields. rotateAnimator sets rotation, while growAnimator and shrinkAnimator chain each
 * other through their end listeners and set sweepAngle; fadeAnimator lowers fadeFactor and then
 * stops the drawable. draw reads these fields on every frame, and each setter calls invalidateSelf
 * to request a redraw. Instances come only from Builder, and start must be called before anything
 * is drawn.
 */
package com.syrevio.karaoke.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.syrevio.karaoke.remote.phone.R;

public class CircularProgressDrawable extends Drawable implements Animatable {
    private static final Interpolator linearInterpolator = new LinearInterpolator();
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private final static String logTag = CircularProgressDrawable.class.getSimpleName();
    /**
     * Arc rectangle inset by half the stroke width so that the stroke stays inside the bounds;
     * onBoundsChange recomputes it.
     */
    private final RectF arcBounds = new RectF();
    private Paint paint;
    /**
     * Grows at every phase switch so the arc does not jump when the pinned end changes. At the end
     * of a grow, with sweep at max, the start is rotation - offset; adding 360 - max in shrink
     * mode gives the same start. At the end of a shrink, adding min moves the start by exactly
     * 360.
     */
    private float rotationOffset = 0;
    private float sweepAngle;
    private float rotation = 0;
    private float strokeWidth;
    private int[] colors;
    private boolean running;
    private Interpolator sweepInterpolator;
    private Interpolator rotateInterpolator;
    /**
     * True only for the first grow after start, when the arc grows from zero instead of from
     * minSweepAngle.
     */
    private boolean fullSweepMode;
    /**
     * While growing (true), the start angle stays pinned and the end advances; while shrinking
     * (false), the end stays pinned and the start advances.
     */
    private boolean reversed;
    private ValueAnimator growAnimator;
    private ValueAnimator shrinkAnimator;
    private ValueAnimator rotateAnimator;
    private ValueAnimator fadeAnimator;
    /**
     * At 1 the full arc is drawn; lower values shorten the arc from its start while keeping its
     * end.
     */
    private float fadeFactor = 1f;
    private int currentColor;
    private int colorIndex;
    private float sweepSpeed;
    private float rotationSpeed;
    private int minSweepAngle;
    private int maxSweepAngle;
    /**
     * Linear interpolator used for the fade animation.
     */
    public static final Interpolator fadeInterpolator = new LinearInterpolator();

    /**
     * colors[0] is read here, so colors needs at least one entry; the Builder defaults and
     * setColor always provide one.
     */
    private CircularProgressDrawable(int[] colors, float strokeWidth, float sweepSpeed, float rotationSpeed, int minSweepAngle, int maxSweepAngle, CapStyle capStyle, Interpolator rotateInterpolator, Interpolator sweepInterpolator) {
        this.sweepInterpolator = sweepInterpolator;
        this.rotateInterpolator = rotateInterpolator;
        this.strokeWidth = strokeWidth;
        this.colorIndex = 0;
        this.colors = colors;
        this.currentColor = this.colors[0];
        this.sweepSpeed = sweepSpeed;
        this.rotationSpeed = rotationSpeed;
        this.minSweepAngle = minSweepAngle;
        this.maxSweepAngle = maxSweepAngle;
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(capStyle == CapStyle.ROUNDED ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(this.colors[0]);
        createAnimators();
    }

    /**
     * Restores the paint to currentColor, which a stop in the middle of a shrink-phase color blend
     * could have left partly blended.
     */
    private void prepareStart() {
        this.fullSweepMode = true;
        paint.setColor(this.currentColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: rotation 90, offset 0, sweep 30, not reversed, gives a start of 90 + 330 = 420,
        // which becomes 60 after the modulo, so the arc spans 60 to 90 and ends at the rotation.
        // When reversed, it spans 90 to 120.
        float startAngle = rotation - rotationOffset;
        float sweepAngle = this.sweepAngle;
        if (!reversed) {
            startAngle += 360 - sweepAngle;
        }

        // Nothing is drawn while stopped.
        if (isRunning()) {
            startAngle %= 360;
            float newStartAngle;
            // Example: sweep 200 with fadeFactor 0.5 draws 100 degrees starting 100 degrees later,
            // so the arc keeps its end and loses its first half.
            if (fadeFactor < 1f) {
                float adjustedSweepAngle = fadeFactor * sweepAngle;
                newStartAngle = startAngle + (sweepAngle - adjustedSweepAngle);
                canvas.drawArc(arcBounds, newStartAngle % 360, adjustedSweepAngle, false, paint);
            } else {
                canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the arc covers only part of the bounds and is
        // antialiased.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Example: bounds 0 to 100 with stroke 8 give an arc rectangle from 4.5 to 95.5.
        arcBounds.left = bounds.left + strokeWidth / 2f + 0.5f;
        arcBounds.right = bounds.right - strokeWidth / 2f - 0.5f;
        arcBounds.top = bounds.top + strokeWidth / 2f + 0.5f;
        arcBounds.bottom = bounds.bottom - strokeWidth / 2f - 0.5f;
    }

    private void beginGrowPhase() {
        reversed = true;
        rotationOffset += minSweepAngle;
    }

    private void beginShrinkPhase() {
        reversed = false;
        rotationOffset += (360 - maxSweepAngle);
    }

    /**
     * Called once from the constructor. Durations scale inversely with speed: at speed 2, one
     * rotation lasts 1000 ms and each sweep phase lasts 300 ms.
     */
    private void createAnimators() {
        rotateAnimator = ValueAnimator.ofFloat(0, 360f);
        rotateAnimator.setInterpolator(rotateInterpolator);
        rotateAnimator.setDuration((long) (2000f / rotationSpeed));
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Over the range 0 to 360 this equals the animated value, including the
                // interpolator's effect.
                float newVal = 360 * valueAnimator.getAnimatedFraction();
                setRotation(newVal);
            }
        });
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);

        growAnimator = ValueAnimator.ofFloat(minSweepAngle, maxSweepAngle);
        growAnimator.setInterpolator(sweepInterpolator);
        growAnimator.setDuration((long) (600f / sweepSpeed));
        growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                // Example: with min 20 and max 300 at fraction 0.5, the first full-sweep grow
                // gives 150, while later grows give 20 + 0.5 * 280 = 160.
                float stepFraction = fullSweepMode ? (fraction * maxSweepAngle) : (minSweepAngle + fraction * (maxSweepAngle - minSweepAngle));
                setSweepAngle(stepFraction);
            }
        });

        // When the drawable is stopped, cancel reports onAnimationCancel and then onAnimationEnd;
        // the cancelled flag keeps onAnimationEnd from chaining into the next phase.
        growAnimator.addListener(new Animator.AnimatorListener() {
            boolean cancelled = false;
            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
                reversed = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(!cancelled) {
                    // After the first grow, every later grow starts from minSweepAngle.
                    fullSweepMode = false;
                    beginShrinkPhase();
                    shrinkAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        shrinkAnimator = ValueAnimator.ofFloat(maxSweepAngle, minSweepAngle);
        shrinkAnimator.setInterpolator(sweepInterpolator);
        shrinkAnimator.setDuration((long) (600f / sweepSpeed));
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float stepFraction = maxSweepAngle - fraction * (maxSweepAngle - minSweepAngle);
                setSweepAngle(stepFraction);

                long totalAnimDuration = valueAnimator.getDuration();
                // This is the raw elapsed-time fraction without the interpolator, unlike the
                // fraction used for the sweep above.
                float currentPlayTime = (float) valueAnimator.getCurrentPlayTime() / totalAnimDuration;
                // blend towards the next color during the last 30% of the shrink
                if (colors.length > 1 && currentPlayTime > 0.7f) {
                    int fromColor = currentColor;
                    int toColor = colors[(colorIndex + 1) % colors.length];
                    // Example: at 85% of the shrink, evaluatePercent is (0.85 - 0.7) / 0.3 = 0.5,
                    // which is halfway between the two colors.
                    float evaluatePercent = (currentPlayTime - 0.7f) / 0.3f;
                    int evaluateColor = (int) colorEvaluator.evaluate(evaluatePercent, fromColor, toColor);
                    paint.setColor(evaluateColor);
                }
            }
        });

        shrinkAnimator.addListener(new Animator.AnimatorListener() {
            boolean cancelled;
            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(!cancelled) {
                    beginGrowPhase();
                    // The index advances only when a shrink completes, so the blended color
                    // reaches exactly the next cycle's color. With three colors, index 2 wraps to
                    // 0.
                    colorIndex = (colorIndex + 1) % colors.length;
                    currentColor = colors[colorIndex];
                    paint.setColor(currentColor);
                    growAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Fixed 200 ms fade. Its end listener resets fadeFactor to 1 even after a cancel, so the
        // next start draws the full arc.
        fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeAnimator.setInterpolator(fadeInterpolator);
        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float newVal = 1f - animation.getAnimatedFraction();
                        setFadeFactor(newVal);
                    }
                });
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setFadeFactor(1f);
                if (!cancelled) {
                    stop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    @Override
    public void start() {
        // Starting again while running does nothing; a fresh start restarts rotation and begins a
        // full sweep from zero.
        if (!isRunning()) {
            running = true;
            prepareStart();
            rotateAnimator.start();
            growAnimator.start();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        // All four animators are cancelled; their cancelled flags stop the end listeners from
        // restarting a phase.
        if (isRunning()) {
            running = false;
            cancelAnimators();
            invalidateSelf();
        }
    }

    private void cancelAnimators() {
        rotateAnimator.cancel();
        growAnimator.cancel();
        shrinkAnimator.cancel();
        fadeAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        invalidateSelf();
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidateSelf();
    }

    private void setFadeFactor(float fadeFactor) {
        this.fadeFactor = fadeFactor;
        invalidateSelf();
    }


    /**
     * Defaults come from resources: speeds of 1.0 and rounded caps. Cap style and interpolators
     * have no setters here, so every build uses rounded caps, a decelerating sweep and linear
     * rotation. Each setter runs its Validator check before storing the value.
     */
    public static class Builder {
        private int[] colors;
        private float strokeWidth;
        private float sweepSpeed;
        private float rotationSpeed;
        private CapStyle capStyle;
        private int minSweepAngle;
        private int maxSweepAngle;
        private Interpolator sweepInterpolator = decelerateInterpolator;
        private Interpolator rotateInterpolator = linearInterpolator;

        public Builder(Context context) {
            applyDefaults(context);
        }

        private void applyDefaults(Context context) {
            strokeWidth = context.getResources().getDimension(R.dimen.cpb_default_stroke_width);
            sweepSpeed = 1.0f;
            rotationSpeed = 1.0f;
            colors = new int[] {context.getResources().getColor(R.color.cpb_default_color)};
            minSweepAngle = context.getResources().getInteger(R.integer.cpb_default_min_sweep_angle);
            maxSweepAngle = context.getResources().getInteger(R.integer.cpb_default_max_sweep_angle);
            capStyle = CapStyle.ROUNDED;
        }

        /**
         * Replaces any color array with a single color and does not call Validator.
         */
        public Builder setColor(int color) {
            this.colors = new int[]{color};
            return this;
        }

        public Builder setColors(int[] colors) {
            Validator.checkColors(colors);
            this.colors = colors;
            return this;
        }

        public Builder setSweepSpeed(float sweepSpeed) {
            Validator.checkSpeed(sweepSpeed);
            this.sweepSpeed = sweepSpeed;
            return this;
        }

        public Builder setRotationSpeed(float rotationSpeed) {
            Validator.checkSpeed(rotationSpeed);
            this.rotationSpeed = rotationSpeed;
            return this;
        }

        public Builder setMinSweepAngle(int minSweepAngle) {
            Validator.checkAngle(minSweepAngle);
            this.minSweepAngle = minSweepAngle;
            return this;
        }

        public Builder setMaxSweepAngle(int maxSweepAngle) {
            Validator.checkAngle(maxSweepAngle);
            this.maxSweepAngle = maxSweepAngle;
            return this;
        }


        public Builder setStrokeWidth(float strokeWidth) {
            Validator.checkDimension(strokeWidth, "StrokeWidth");
            this.strokeWidth = strokeWidth;
            return this;
        }

        /**
         * Each call creates a new drawable with its own animators.
         */
        public CircularProgressDrawable build() {
            return new CircularProgressDrawable(colors, strokeWidth, sweepSpeed, rotationSpeed, minSweepAngle, maxSweepAngle, capStyle, rotateInterpolator, sweepInterpolator);
        }
    }

    public enum CapStyle {
        NORMAL, ROUNDED
    }
}
