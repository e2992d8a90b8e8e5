/*
 * Renders a text value as a barcode image: the requested format picks a ZXing writer, which
 * encodes the text into a bit matrix of the given size, and MatrixToImageWriter turns that matrix
 * into a BufferedImage. A fresh writer is made on each call, so nothing is shared between calls,
 * and encode failures reach the caller as WriterException.
 */
package com.ralderia.wms.wmsclient.scene.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

public class ZXingHepler {
    public static BufferedImage generateCode(BarcodeFormat format, int width, int height, String code) throws WriterException {
        switch (format) {
            case QR_CODE:
                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix bm  = writer.encode(code, BarcodeFormat.QR_CODE, width, height);
                return MatrixToImageWriter.toBufferedImage(bm);
            case EAN_8: {
                EAN8Writer writer1d = new EAN8Writer();
                BitMatrix bm1d = writer1d.encode(code, BarcodeFormat.EAN_8, width, height);
                return MatrixToImageWriter.toBufferedImage(bm1d);
            }
            case EAN_13:{
                EAN13Writer writer13 = new EAN13Writer();
                BitMatrix bm13 = writer13.encode(code, BarcodeFormat.EAN_13, width, height);
                return MatrixToImageWriter.toBufferedImage(bm13);
            }
            // Only QR_CODE, EAN_8 and EAN_13 are handled; any other format, such as CODE_128, ends
            // in UnsupportedOperationException.
            default:
                throw new UnsupportedOperationException(String.format("Code format %s not supported yet", format));

        }
    }
}
