/*
 * Draws one tracked barcode's bounding box as a stroked rectangle on the overlay. The tracker
 * writes the barcode and draw reads it when the overlay paints, so the field is volatile and draw
 * works from a single local read. Stroke colours rotate through a static index shared by every
 * instance as graphics are created.
 */
package pk.gov.ellemex.dris;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] colors = new int[] {
        Color.BLUE,
        Color.CYAN,
        Color.GREEN
    };
    /**
     * Shared by all instances and advanced before use. The first graphic is therefore cyan, then
     * green, then blue, and the cycle repeats.
     */
    private static int colorIndex = 0;

    private Paint paint;
    private int graphicId;
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        colorIndex = (colorIndex + 1) % colors.length;
        int selectedColor = colors[colorIndex];

        paint = new Paint();
        paint.setColor(selectedColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    public void setGraphicId(int graphicId) {
        this.graphicId = graphicId;
    }

    @Override
    public void draw(Canvas canvas) {
        final Barcode t;
        // Nothing is drawn before the first setBarcode.
        if ((t = this.barcode) == null) {
            return;
        }

        RectF rect = new RectF(t.getBoundingBox());

        // Each edge goes through translateX or translateY to map it from the frame into the
        // overlay.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, paint);
    }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        postRedraw();
    }
}
