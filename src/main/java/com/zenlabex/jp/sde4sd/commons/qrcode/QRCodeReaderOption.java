package com.zenlabex.jp.sde4sd.commons.qrcode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Barcode format lists (zxing BarcodeFormat names) for the "barcodeformat" option of QRCodeReader.
 */
public class QRCodeReaderOption {

    /** "qrcode": two-dimensional codes */
    public static final Collection<String> TWO_D_CODE_TYPES = Collections.unmodifiableList(
            Arrays.asList("QR_CODE", "DATA_MATRIX", "PDF_417", "AZTEC"));

    /** "barcode": one-dimensional codes */
    public static final Collection<String> ONE_D_CODE_TYPES = Collections.unmodifiableList(
            Arrays.asList("UPC_A", "UPC_E", "EAN_8", "EAN_13", "CODE_39", "CODE_93",
                    "CODE_128", "CODABAR", "ITF", "RSS_14", "RSS_EXPANDED"));
}
