package com.zenlabex.jp.sde4sd.commons.brightness;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Controls the screen brightness of the current window.
 */
public class SdeBrightness extends SdeCmnIFBase {

    private static final String TAG = SdeBrightness.class.getSimpleName();

    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String RESULT_SUCCESS = "status.OK";

    public static final float BRIGHTNESS_VALUE_MIN = 0.f;
    public static final float BRIGHTNESS_VALUE_MAX = 255.f;

    /**
     * Raises the brightness by one step.
     *
     * @param param call parameters
     * @return always true
     */
    public boolean up(SdeCmnIFParam param) {
        // The 0.1 step is on the gamma scale that getBrightness returns. The sum is clamped to
        // [0.0, 1.0], so setBrightness never gets -1, which would mean "use the system setting".
        setBrightness(boundsBrightness(getBrightness() + 0.1f), param);
        return true;
    }

    /**
     * Lowers the brightness by one step.
     *
     * @param param call parameters
     * @return always true
     */
    public boolean down(SdeCmnIFParam param) {
        // At 0.0 the result clamps back to 0.0. A result that reached -1 would switch to the
        // system setting.
        setBrightness(boundsBrightness(getBrightness() - 0.1f), param);
        return true;
    }

    /**
     * Reports the current brightness to the callback.
     *
     * @param param call parameters
     * @return always true
     */
    public boolean get(SdeCmnIFParam param) {
        float brightness = getBrightness();
        notifyResult(param.getStringParam("callback") , brightness, "");
        return true;
    }

    /**
     * Sets the brightness to the given value; an unparsable value sets it to 0.
     *
     * @param param call parameters
     * @return always true
     */
    public boolean set(SdeCmnIFParam param) {
        // Starts at 0 so a missing or unparsable parameter still ends in setBrightness(0) rather
        // than aborting. Float.parseFloat throws on null as well as on bad text, and both land in
        // the catch.
        float brightness = 0.f;
        try {
            brightness = Float.parseFloat(param.getStringParam(KEY_BRIGHTNESS));
            // Clamping keeps an input of -1 from being taken as the system-setting marker in
            // setBrightness.
            brightness = boundsBrightness(brightness);
        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, e.getMessage(), e);
        }
        
        setBrightness(brightness, param);
        return true;
    }

    /**
     * Switches between full brightness and the system setting.
     *
     * @param param call parameters
     * @return always true
     */
    public boolean toggle(SdeCmnIFParam param) {
        // At full brightness this hands control back to the system setting (-1). Anything below
        // full is forced to 1.0.
        float brightness = 1.f <= getBrightness() ? -1.f : 1.f;
        setBrightness(brightness, param);
        return true;
    }

    /**
     * Returns the brightness to the system setting.
     *
     * @param param call parameters
     * @return always true
     */
    public boolean reset(SdeCmnIFParam param) {
        setBrightness(-1.f, param);
        return true;
    }

    /**
     * Returns the current brightness on a gamma scale in the range [0.0, 1.0].
     */
    private float getBrightness() {
        Activity activity = (Activity) sdeGetContext();

        float brightness = activity.getWindow().getAttributes().screenBrightness;

        int convertBrightness;
        // BRIGHTNESS_OVERRIDE_NONE is a negative value, so it must be handled before the value is
        // scaled as a window brightness.
        if (brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            // No window override: use the system setting
            int screenBrightness;
            try {
                screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                SdeCmnLogTrace.e(TAG, "getBrightness# Settings.SettingNotFoundException", e);
                // A missing setting is treated as full linear brightness.
                screenBrightness = 255;
            }
            // linear [0,255] -> gamma [0,65535]
            convertBrightness = BrightnessUtil.convertLinearToGammaFloat(screenBrightness,
                    BRIGHTNESS_VALUE_MIN, BRIGHTNESS_VALUE_MAX);

        } else {
            // window value [0.0,1.0] -> linear [0,255]
            float linearBrightnessFloat = brightness * BRIGHTNESS_VALUE_MAX;
            // linear [0,255] -> gamma [0,65535]
            convertBrightness = BrightnessUtil.convertLinearToGammaFloat(linearBrightnessFloat,
                    BRIGHTNESS_VALUE_MIN, BRIGHTNESS_VALUE_MAX);
        }
        
        // Maps the gamma integer back to [0.0, 1.0], e.g. 65535 gives 1.0.
        return (float)convertBrightness / BrightnessUtil.GAMMA_SPACE_MAX;
    }

    /**
     * Applies a gamma-scale brightness in [0.0, 1.0] to the window, or -1 to use the system setting,
     * then reports the resulting brightness.
     */
    private void setBrightness(float brightness, SdeCmnIFParam param) {
        Activity activity = (Activity) sdeGetContext();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // An exact compare is enough because every other caller passes a clamped value, and a
        // clamped value can never equal -1.
        if (brightness == -1.f) {
            lp.screenBrightness = brightness;
        } else {
            // [0.0,1.0] -> gamma [0,65535]
            int gamma = Math.round(brightness * BrightnessUtil.GAMMA_SPACE_MAX);
            // gamma -> linear [0,255]
            float linearValue = BrightnessUtil.convertGammaToLinearFloat(gamma,
                    BRIGHTNESS_VALUE_MIN, BRIGHTNESS_VALUE_MAX);
            // linear [0,255] -> window value [0.0,1.0]
            brightness = linearValue / BRIGHTNESS_VALUE_MAX;
            lp.screenBrightness = brightness;
        }
        activity.getWindow().setAttributes(lp);
        // Reports the value read back from the window. After the gamma/linear round trip and
        // rounding, it can differ slightly from the requested value.
        notifyResult(param.getStringParam("callback"),getBrightness(), "");
    }

    /**
     * Clamps the value to [0.0, 1.0].
     */
    private float boundsBrightness(float v) {
        return Math.max(Math.min(v, 1.0f), 0.0f);
    }

    /**
     * Passes the result to the JavaScript callback.
     *
     * @param callback name of the callback function
     * @param brightness brightness to report
     * @param error error message
     */
    private void notifyResult(String callback, float brightness, String error) {
        SdeCmnLogTrace.d(TAG, "notifyResult#IN (" + RESULT_SUCCESS + ", " + error + "," + brightness + ")");

        // Without a callback parameter nothing reaches JavaScript; only the log lines remain.
        if (callback != null) {
            String js = callback + "({'status':'" + RESULT_SUCCESS
                    + "','errormsg':'" + error + "'}," + brightness + ")";
            sdeCallBackJavaScript(js);
        }

        SdeCmnLogTrace.d(TAG, "notifyResult#OUT");
    }
}
