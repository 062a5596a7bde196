// Stand-in for Play services' barcode detector, which does its work inside Google Play services
// on a phone: it turns the frame's gray values upright by the frame's rotation and decodes every
// barcode in them with ZXing. Boxes come in the upright coordinates.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private static final Map<DecodeHintType, ?> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        int rotation = metadata.getRotation();
        ByteBuffer gray = frame.getGrayscaleImageData();
        int uprightWidth = rotation % 2 == 0 ? width : height;
        int uprightHeight = rotation % 2 == 0 ? height : width;
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ux = rotation == 1 ? height - 1 - y : rotation == 2 ? width - 1 - x : rotation == 3 ? y : x;
                int uy = rotation == 1 ? x : rotation == 2 ? height - 1 - y : rotation == 3 ? width - 1 - x : y;
                upright[uy * uprightWidth + ux] = gray.get(y * width + x);
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                upright, uprightWidth, uprightHeight, 0, 0, uprightWidth, uprightHeight, false)));
        SparseArray<Barcode> found = new SparseArray<>();
        Result[] results;
        try {
            results = reader.decodeMultiple(bitmap, HINTS);
        } catch (NotFoundException e) {
            return found;
        }
        for (Result result : results) {
            Rect box = null;
            // The box spans ZXing's result points, which for a QR code are the centres of its
            // finder patterns rather than its corners, so it can be smaller than the box the real
            // detector gives.
            for (ResultPoint point : result.getResultPoints()) {
                int x = Math.round(point.getX());
                int y = Math.round(point.getY());
                if (box == null) {
                    box = new Rect(x, y, x, y);
                } else {
                    box.union(x, y);
                }
            }
            found.put(result.getText().hashCode(), new Barcode(format(result), result.getText(), box));
        }
        return found;
    }

    /** Play services' number for the format. */
    private static int format(Result result) {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return 1;
            case CODE_39: return 2;
            case CODE_93: return 4;
            case CODABAR: return 8;
            case DATA_MATRIX: return 16;
            case EAN_13: return 32;
            case EAN_8: return 64;
            case ITF: return 128;
            case QR_CODE: return 256;
            case UPC_A: return 512;
            case UPC_E: return 1024;
            case PDF_417: return 2048;
            case AZTEC: return 4096;
            default: return 0;
        }
    }

    /**
     * The context is ignored, and the real Builder's setBarcodeFormats is absent, so this stub
     * always searches every format ZXing can read.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
