package com.zenlabex.jp.sbrowser4android.data;

/**
 * A picture taken by the camera screen, handed to the page through SdeDataApplication.
 */
public class SdeCameraImageData {
    /** PNG image, Base64 without line breaks */
    public String base64Data;
    /** Image width in pixels */
    public int width;
    /** Image height in pixels */
    public int height;
}
