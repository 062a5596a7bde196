/*
 * Hosts a TextureView preview and starts a CameraSource only once a camera has been supplied and
 * the texture surface exists, in either order. setCamera or start sets cameraReady, the surface
 * listener sets surfaceReady, and onLayout retries the start. Because the constructor casts itself
 * to PreviewRegion, only that subclass can be built; the region size it computes in layout sizes
 * the overlay.
 */
package pk.gov.ellemex.dris.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * ViewGroup that contains a TextureView and camera functionality.
 */
public class CameraPreview extends ViewGroup {
	private PreviewRegion region;
	private CameraSource camera;

	protected GraphicOverlay overlay;

	private boolean surfaceReady;
	private boolean cameraReady;

	private SurfaceTexture surfaceTexture;

	//view showing the camera preview
	protected TextureView textureView;

	private Context context;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		cameraReady = false;
		surfaceReady = false;

		// Throws ClassCastException unless this instance is a PreviewRegion.
		region = (PreviewRegion) this;

		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(new SurfaceListener());

		addView(textureView);
	}

	/**
	 * Starts the camera if camera and surface are ready.
	 * @throws IOException
	 */
	private void startCameraIfReady() throws IOException {
		if (cameraReady && surfaceReady) {
			camera.start(surfaceTexture);

			if (overlay != null) {
				Size size = region.getRoiSize();

				// For a 300x500 region, portrait gives the overlay 300 wide by 500 tall, and
				// landscape gives 500 by 300.
				int min = Math.min(size.getWidth(), size.getHeight());
				int max = Math.max(size.getWidth(), size.getHeight());

				if (isPortrait()) {
					overlay.setPreviewSize(min, max, camera.getCameraFacing());
				} else {
					overlay.setPreviewSize(max, min, camera.getCameraFacing());
				}
				overlay.clear();
			}
			// Cleared so later onLayout calls do not start the same camera again; surfaceReady
			// stays set.
			cameraReady = false;
		}
	}

	private boolean isPortrait() {
		return (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
	}

	public void pause() {
		if (camera != null)
			camera.pause();
	}

	public void resume() {
		if (camera != null)
			camera.resume();
	}

	public void setCamera(CameraSource camera) throws IOException {
		// Passing null pauses the camera still held before the reference is dropped.
		if (camera == null)
			pause();

		this.camera = camera;

		if (this.camera != null) {
			cameraReady = true;
			startCameraIfReady();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(left, top, right, bottom);

		// Runs after the loop so layoutPreview can re-place the TextureView and the region is
		// current before getRoiSize is read.
		region.updateViewSize();

		// Start failures are swallowed here, so the preview simply stays blank.
		try { startCameraIfReady(); } catch (SecurityException ignored) {} catch (IOException e) { }
	}

	public void release() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void start(CameraSource camera, GraphicOverlay overlay) throws IOException {
		this.overlay = overlay;
		setCamera(camera);
	}

	private class SurfaceListener implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			surfaceReady = true;
			CameraPreview.this.surfaceTexture = surfaceTexture;
			try { startCameraIfReady(); } catch (SecurityException ignored) {} catch (IOException e) { }
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			surfaceReady = false;
			// Returning false leaves releasing the SurfaceTexture to this code rather than the
			// TextureView.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		}
	}

}
