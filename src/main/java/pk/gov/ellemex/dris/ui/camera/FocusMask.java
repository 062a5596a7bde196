package pk.gov.ellemex.dris.ui.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Implements the mask to indicate the focus area over the camera view.
 */
public class FocusMask {
	private int color, centerX, centerY, radius;
	private Paint fillPaint, clearPaint;

	private Bitmap maskBitmap = null;
	private Canvas maskCanvas = null;
	private Rect bounds;

	private final float centerOffsetRatio = 0.02f;	//moves the circle center up by this fraction of the height
	private final float radiusInsetRatio = 0.04f;   //radius is half the width reduced by this fraction of the width

	public FocusMask(int color) {
		this.color = color;

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(this.color);
		// Alpha 140 out of 255 gives a translucent tint.
		fillPaint.setAlpha(140);
		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setColor(Color.TRANSPARENT);
		// SRC_OUT with a transparent colour punches a fully transparent hole wherever the circle
		// is drawn.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
	}

	/**
	 * Width and height must be positive for createBitmap. A new bitmap is allocated on every call.
	 */
	public void buildMask(int width, int height) {
		//initialize mask and canvas
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);

		//initialize rect
		bounds = new Rect(0, 0, width, height);

		centerX = width/2;
		centerY = height/2;
		// For 1080x1920, centerY = 960 - 38 = 922 and radius = 540 - 43 = 497.
		centerY -= (int)(height * centerOffsetRatio);

		radius = centerX;
		radius -= (int)(width * radiusInsetRatio);

		maskCanvas.drawRect(bounds, fillPaint);
		maskCanvas.drawCircle(centerX, centerY, radius, clearPaint);
	}

	public void draw(Canvas canvas)	{
		// Requires buildMask to have run first.
		canvas.drawBitmap(maskBitmap,0,0,null);
	}
}
