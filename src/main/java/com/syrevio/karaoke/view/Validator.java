/*
 * Four stateless static guards that don't depend on each other. Each message carries the rejected
 * value, so a bad builder argument is easy to spot.
 */
package com.syrevio.karaoke.view;

/**
 * Argument checks for CircularProgressDrawable.Builder. Each throws IllegalArgumentException on a
 * bad value.
 */
public class Validator {

    public static void checkColors(int[] colors) {
        if (colors == null || colors.length == 0) {
            throw new IllegalArgumentException("At least one color is needed");
        }
    }

    public static void checkSpeed(float speed) {
        if (speed <= 0f) {
            throw new IllegalArgumentException("Speed must be above 0, got " + speed);
        }
    }

    public static void checkAngle(int angle) {
        // Both ends are allowed: 0 and 360 pass, while -1 and 361 fail.
        if (angle < 0 || angle > 360) {
            throw new IllegalArgumentException("Angle must be within 0..360, got " + angle);
        }
    }

    /**
     * The caller's name goes into the message; for example, (0f, "width") gives "width must be
     * above 0, got 0.0".
     */
    public static void checkDimension(float dimension, String name) {
        if (dimension <= 0f) {
            throw new IllegalArgumentException(name + " must be above 0, got " + dimension);
        }
    }
}
