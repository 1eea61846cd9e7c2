package com.zenlabex.jp.sde4sd.commons.brightness;

/**
 * Converts screen brightness between a linear scale and the perceptual (gamma) scale of a
 * brightness slider. The curve is the Hybrid Log-Gamma transfer function: the linear value is
 * normalised to [0, 12]; up to 1 it follows a square root, above 1 a logarithm. The gamma side is
 * an integer in [0, GAMMA_SPACE_MAX].
 */
public class BrightnessUtil {

    public static final int GAMMA_SPACE_MAX = 65535;

    /** Square-root segment scale (the curve reaches 0.5 at normalised linear 1). */
    private static final float R = 0.5f;
    /** Logarithmic segment constants. */
    private static final float A = 0.17883277f;
    private static final float B = 0.28466892f;
    private static final float C = 0.55991073f;
    /** Upper end of the normalised linear range. */
    private static final float LINEAR_MAX = 12.0f;

    /**
     * Linear brightness in [min, max] to a gamma value in [0, GAMMA_SPACE_MAX].
     */
    public static int convertLinearToGammaFloat(float val, float min, float max) {
        float linear = (val - min) / (max - min) * LINEAR_MAX;
        double gamma;
        if (linear <= 1.0f) {
            gamma = R * Math.sqrt(linear);
        } else {
            gamma = A * Math.log(linear - B) + C;
        }
        return (int) Math.round(gamma * GAMMA_SPACE_MAX);
    }

    /**
     * Gamma value in [0, GAMMA_SPACE_MAX] to a linear brightness in [min, max].
     */
    public static float convertGammaToLinearFloat(int val, float min, float max) {
        float gamma = (float) val / GAMMA_SPACE_MAX;
        double linear;
        if (gamma <= R) {
            linear = (gamma / R) * (gamma / R);
        } else {
            linear = Math.exp((gamma - C) / A) + B;
        }
        linear = Math.max(0.0, Math.min(LINEAR_MAX, linear));
        return (float) (min + (max - min) * linear / LINEAR_MAX);
    }
}
