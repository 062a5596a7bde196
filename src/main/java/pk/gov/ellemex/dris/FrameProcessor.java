/*
 * Writes a grayscale JPEG of the part of a camera frame covered by a barcode's box. setFrame
 * stores the frame, its size and the box under the object's lock, and run, under the same lock,
 * clips the box to the frame. It then copies each byte as a gray pixel, turning coordinates a
 * quarter when the device is in portrait, and saves the bitmap. The file appears under its final
 * name only after the JPEG is fully written, because it is first written to a ".part" file and
 * then renamed.
 */
package pk.gov.ellemex.dris;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

/**
 * Saves the picture of a read barcode as barcode.jpg in the app's files directory: the gray
 * values of the focus region's frame under the barcode's box.
 */
public class FrameProcessor implements Runnable {
    private final Context context;
    private ByteBuffer frame;
    private int width;
    private int height;
    private Rect box;

    public FrameProcessor(Context context, GraphicOverlay<BarcodeGraphic> overlay) {
        this.context = context;
    }

    /**
     * Synchronized with run, so run never sees the frame of one call with the box of another.
     */
    public synchronized void setFrame(ByteBuffer frame, int width, int height, Rect box) {
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.box = box;
    }

    @Override
    public synchronized void run() {
        // The box is upright. In portrait the frame is a quarter turn anticlockwise from it, so
        // upright (x, y) stands at column y, row height - 1 - x of the frame.
        boolean portrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // A copy, because intersect changes the rect it is called on and the caller's box must
        // stay as it was.
        Rect part = new Rect(box);
        // In portrait the upright picture is height wide and width tall, so the bounds swap. With
        // a 640 x 480 frame, the box is clipped to 480 x 640. A box wholly outside the frame, or
        // one with no area left, writes nothing.
        if (!part.intersect(0, 0, portrait ? height : width, portrait ? width : height) || part.isEmpty()) {
            return;
        }
        int[] pixels = new int[part.width() * part.height()];
        for (int y = part.top; y < part.bottom; y++) {
            for (int x = part.left; x < part.right; x++) {
                // The mask reads the signed byte as 0..255. For example, in portrait with width 4
                // and height 3, upright (0, 0) reads index (3 - 1 - 0) * 4 + 0 = 8.
                int gray = frame.get(portrait ? (height - 1 - x) * width + y : y * width + x) & 0xff;
                // Copies the gray value into red, green and blue under opaque alpha; 0x80 gives
                // 0xff808080.
                pixels[(y - part.top) * part.width() + x - part.left] = 0xff000000 | gray * 0x010101;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, part.width(), part.height(), Bitmap.Config.ARGB_8888);
        // Writes to a ".part" name first, so that a reader polling for barcode.jpg, as ResultTest
        // does, never opens a half-written file.
        File saving = new File(context.getFilesDir(), "barcode.jpg.part");
        try (OutputStream out = new FileOutputStream(saving)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write returns before the rename, so barcode.jpg keeps whatever it held
            // before.
            return;
        }
        saving.renameTo(new File(context.getFilesDir(), "barcode.jpg"));
    }
}
