package pk.gov.ellemex.dris.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import pk.gov.ellemex.dris.R;

/**
 * This class implements a graphic overlay view for the camera. It draws graphics
 * with appropriate scaling and mirroring. Subclasses of GraphicOverlay.Graphic provide methods
 * for drawing different graphical overlays.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
	/**
	 * Guards the graphics set and the preview size and facing. onDraw holds it too, so the set
	 * never changes in the middle of a draw.
	 */
	private final Object lock = new Object();
	private int mPreviewWidth;
	private float mWidthScaleFactor = 1.0f;
	private int mPreviewHeight;
	private float mHeightScaleFactor = 1.0f;
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Set<T> mGraphics = new HashSet<>();

	/**
	 * Field initializers run after the View constructor, so resources are available here. The mask
	 * is built once per overlay.
	 */
	private int overlayColor = getResources().getColor(R.color.colorDRIS);
	public FocusMask fm = new FocusMask(overlayColor);

	/**
	 * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
	 * this and implement the {@link GraphicOverlay.Graphic#draw(Canvas)} method to define the
	 * graphics element. Add instances to the overlay using {@link GraphicOverlay#addGraphic(Graphic)}.
	 */
	public static abstract class Graphic {
		private GraphicOverlay mOverlay;

		public Graphic(GraphicOverlay overlay) {
			mOverlay = overlay;
		}

		/**
		 * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
		 * convert to view coordinates for the graphics that are drawn:
		 *
		 * - Graphic#scaleWidth(float) and Graphic#scaleHeight(float) adjust the size of the
		 * supplied value from the preview scale to the view scale.
		 * - Graphic#translateX(float) and Graphic#translateY(float) adjust the coordinate
		 * from the preview's coordinate system to the view coordinate system.
		 *
		 * @param canvas drawing canvas
		 */
		public abstract void draw(Canvas canvas);

		public float scaleWidth(float width) {
			return width * mOverlay.mWidthScaleFactor;
		}

		public float scaleHeight(float height) {
			return height * mOverlay.mHeightScaleFactor;
		}

		/**
		 * The front camera is mirrored. With a view width of 1000 and a scaled x of 200, the point
		 * lands at 800.
		 */
		public float translateX(float x) {
			if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return mOverlay.getWidth() - scaleWidth(x);
			}
			else {
				return scaleWidth(x);
			}
		}

		public float translateY(float y) {
			return scaleHeight(y);
		}

		/**
		 * postInvalidate may be called from any thread, not only the UI thread.
		 */
		public void postRedraw() {
			mOverlay.postInvalidate();
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clear() {
		synchronized (lock) {
			mGraphics.clear();
		}
		// The redraw is posted outside the lock so the draw itself can take the lock.
		postInvalidate();
	}

	public void setPreviewSize(int previewWidth, int previewHeight, int facing) {
		synchronized (lock) {
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
			mFacing = facing;
		}
		postInvalidate();
	}

	public void addGraphic(T graphic) {
		synchronized (lock) {
			mGraphics.add(graphic);
		}
		postInvalidate();
	}

	public void removeGraphic(T graphic) {
		synchronized (lock) {
			mGraphics.remove(graphic);
		}
		postInvalidate();
	}

	public List<T> getGraphics() {
		synchronized (lock) {
			// Returns a copy, so callers can iterate without holding the lock.
			return new Vector<>(mGraphics);
		}
	}

	/**
	 * Set by the last onDraw. It stays 1.0 until a preview size is known.
	 */
	public float getWidthScaleFactor() {
		return mWidthScaleFactor;
	}

	public float getHeightScaleFactor() {
		return mHeightScaleFactor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (lock) {
			// With no preview size yet, the previous factors are kept. For a canvas 1080 wide and
			// a preview 432 wide, the factor is 2.5.
			if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
				mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
				mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
			}
			for (Graphic graphic : mGraphics) {
				graphic.draw(canvas);
			}

			// The mask is drawn last, so it tints over any graphics outside its transparent
			// circle.
			fm.draw(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Rebuilt on every layout at the view's size. It must run before the first onDraw, because
		// the mask bitmap is null until then.
		fm.buildMask(right-left,bottom-top);
	}

}
