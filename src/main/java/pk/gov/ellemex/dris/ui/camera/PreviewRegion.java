package pk.gov.ellemex.dris.ui.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.android.gms.common.images.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PreviewRegion extends CameraPreview {
	private float zoom = 2.5f;

	private Rect roiRect;
	private int viewHeight = 0;
	private int viewWidth = 0;
	private int previewHeight = 0;
	private int previewWidth = 0;
	private int roiHeight = 0;
	private int roiWidth = 0;
	private int bufferSize = 0;

	public PreviewRegion(Context context, AttributeSet attrs) {
		super(context, attrs);

		roiRect = new Rect();
	}

	/**
	 * Waits until both the view size and the preview size are known.
	 */
	private void update() {
		if(viewWidth==0||previewWidth==0)
			return;

		layoutPreview();
		computeRoi();
	}

	/**
	 * Returns a cropped image of the frame passed as the arguments. Crop is done with respect to
	 * the preview region and zoom.
	 *
	 * Note that roiRect is required to be already computed for this function to work.
	 * @param frame frame to be cropped.
	 * @return Cropped frame
	 */
	public ByteBuffer cropFrame(byte[] frame) {
		// Must run after computeRoi. With bufferSize still 0 the buffer comes back empty.
		byte[] arrayROI = new byte[bufferSize];

		int p2 = roiRect.top;
		int p3 = 0;
		while (p2 < roiRect.bottom) {
			// Frame rows are previewWidth bytes apart. Only roiHeight rows are copied, and the
			// rest of the buffer gets the constant 0x80.
			System.arraycopy(frame, previewWidth * p2 + roiRect.left, arrayROI, p3, roiWidth);
			p3 += roiWidth;
			p2++;
		}

		Arrays.fill(arrayROI, p3, arrayROI.length, (byte) 0x80);
		return ByteBuffer.wrap(arrayROI);
	}

	private void computeRoi() {
		// For a 1080x1920 view, a 1920x1080 preview and zoom 2.5: ratioU = 1080/2700 = 0.4, which
		// gives a 768x432 ROI at (576, 324). bufferSize = 331776 + 165889 = 497665.
		float object_height = zoom * viewWidth;

		float ratioU = previewHeight / object_height;

		float roiU_height = viewHeight * ratioU;
		float roiU_width = viewWidth * ratioU;

		roiWidth = Math.round(roiU_height);
		roiHeight = Math.round(roiU_width);

		int left = Math.round((previewWidth - roiWidth) / 2f);
		int top = Math.round((previewHeight - roiHeight) / 2f);

		roiRect.left = left;
		roiRect.top = top;
		roiRect.right = left + roiWidth;
		roiRect.bottom = top + roiHeight;

		int Y_size = roiWidth * roiHeight;
		int VU_size = Y_size/2 + 1;
		bufferSize = Y_size + VU_size;
	}

	public void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;

		update();
	}

	private void layoutPreview() {
		float preview_ar = (previewWidth*1f)/previewHeight;
		// For a 1080-wide view and a 1920x1080 preview, the texture is 2700x4800. It is offset by
		// (-810, -1440), so only its centre shows.
		float scale_height = zoom * viewWidth * preview_ar;	//scale height w.r.t to width
		float scale_width = zoom * viewWidth;

		int left = Math.round((scale_width - viewWidth) / 2f);
		int top = Math.round((scale_height - viewHeight) / 2f);

		int right = left + viewWidth;
		int bottom = top + viewHeight;

		textureView.layout(-left, -top, right, bottom);
	}

	public int getRoiHeight() {
		return roiHeight;
	}

	public Size getRoiSize() {
		return new Size(roiWidth, roiHeight);
	}

	public int getRoiWidth() {
		return roiWidth;
	}

	public void updateViewSize() {
		viewWidth = getWidth();
		viewHeight = getHeight();

		update();
	}
}
