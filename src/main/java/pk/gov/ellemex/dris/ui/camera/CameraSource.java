/*
 * Drives one android.hardware.Camera for the scanner and feeds its preview to a detector. The
 * Builder writes the requested facing, preview size, frame rate, focus and flash modes straight
 * into the instance. start opens the first camera with that facing, picks the supported preview
 * size and fps range nearest the request, sets the display orientation and the frame rotation, and
 * then registers itself as preview callback. Each preview frame is cropped by the PreviewRegion
 * and passed to the detector with an increasing id. stop and pause keep the camera open, release
 * closes it and the detector, and the setters apply at once to an open camera.
 */
package pk.gov.ellemex.dris.ui.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera for the scanner. It keeps one camera open, crops each preview frame to
 * the preview region's focus area and hands it to the detector.
 */
public class CameraSource implements Camera.PreviewCallback {
    private final Fragment fragment;
    private final Detector<?> detector;
    private final PreviewRegion previewRegion;

    /**
     * Requested values, set by the Builder or the setters; start and applySettings use only those
     * the camera supports, or the nearest supported ones.
     */
    private int facing;
    private int requestedWidth;
    private int requestedHeight;
    private float requestedFps;
    private String focusMode;
    private String flashMode;

    /**
     * Null before the first start and after release; start reuses an open camera instead of
     * opening it again.
     */
    private Camera camera;
    /**
     * Filled by open while it searches; start reads facing and orientation from it to compute the
     * rotation.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Quarter turns, 0 to 3, given as the rotation of every frame sent to the detector.
     */
    private int rotation;
    /**
     * Goes up by one per frame and is never reset, even across stop and start.
     */
    private int frameId;
    private ByteBuffer frame;

    private CameraSource(Fragment fragment, Detector<?> detector, PreviewRegion previewRegion) {
        this.fragment = fragment;
        this.detector = detector;
        this.previewRegion = previewRegion;
    }

    /**
     * Opens the camera unless it is open, applies the settings and starts its preview on the
     * texture. The preview region learns the preview size before any frame.
     */
    public void start(SurfaceTexture texture) throws IOException {
        if (camera == null) {
            camera = open();
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = null;
        // Chooses the supported size with the least summed width and height difference; ties keep
        // the earlier entry. A request of 800 x 600 prefers 640 x 480 (distance 280) to 1280 x 720
        // (distance 600).
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            if (size == null || distance(s.width, s.height, requestedWidth, requestedHeight)
                    < distance(size.width, size.height, requestedWidth, requestedHeight)) {
                size = s;
            }
        }
        params.setPreviewSize(size.width, size.height);
        // NV21, so the bytes from onPreviewFrame match the format declared to the detector.
        params.setPreviewFormat(ImageFormat.NV21);
        applySettings(params);
        camera.setParameters(params);

        // getRotation gives 0 to 3 quarter turns of the display, so this yields 0, 90, 180 or 270
        // degrees.
        int degrees = fragment.getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        int angle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the display turns the other way by (360 - angle) %
            // 360.
            angle = (cameraInfo.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - angle) % 360);
        } else {
            // Adding 360 keeps the result non-negative. A back camera at 90 with the display at
            // 270 gives (90 - 270 + 360) % 360 = 180, while the test host's 90 with the display at
            // 0 gives 90, which is rotation 1.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(angle);
        }
        rotation = angle / 90;

        // Set before resume, so the region knows the preview size before the first frame reaches
        // cropFrame.
        previewRegion.setPreviewSize(size.width, size.height);
        camera.setPreviewTexture(texture);
        resume();
    }

    /**
     * Returns the first camera whose facing matches; with no match it throws, and start then
     * leaves camera null.
     */
    private Camera open() throws IOException {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == facing) {
                return Camera.open(id);
            }
        }
        throw new IOException("No camera with facing " + facing);
    }

    /**
     * Summed absolute difference, used both for preview sizes and for the two ends of an fps
     * range.
     */
    private static int distance(int width, int height, int otherWidth, int otherHeight) {
        return Math.abs(width - otherWidth) + Math.abs(height - otherHeight);
    }

    /**
     * With no open camera nothing happens; start applies the stored values when it next opens the
     * preview.
     */
    private void applySettings() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            applySettings(params);
            camera.setParameters(params);
        }
    }

    /**
     * Sets the frame rate, focus and flash modes that the open camera supports.
     */
    private void applySettings(Camera.Parameters params) {
        // Camera fps ranges are in thousandths of a frame per second, so 15 fps becomes 15000. Of
        // [15000, 15000] and [7500, 30000], the first wins, at distance 0 against 22500.
        int target = (int) (requestedFps * 1000);
        int[] range = null;
        for (int[] r : params.getSupportedPreviewFpsRange()) {
            if (range == null || distance(r[0], r[1], target, target) < distance(range[0], range[1], target, target)) {
                range = r;
            }
        }
        // An empty range list leaves the camera's own range unchanged.
        if (range != null) {
            params.setPreviewFpsRange(range[0], range[1]);
        }
        // A null or unsupported mode leaves the current focus or flash mode as it is.
        if (supports(params.getSupportedFocusModes(), focusMode)) {
            params.setFocusMode(focusMode);
        }
        if (supports(params.getSupportedFlashModes(), flashMode)) {
            params.setFlashMode(flashMode);
        }
    }

    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The detector gets the cropped region, sized by the region's ROI width and height rather
        // than the preview size. The crop is kept for getFrame.
        frame = previewRegion.cropFrame(data);
        detector.receiveFrame(new Frame.Builder()
                .setImageData(frame, previewRegion.getRoiWidth(), previewRegion.getRoiHeight(), ImageFormat.NV21)
                .setId(frameId++)
                .setTimestampMillis(SystemClock.elapsedRealtime())
                .setRotation(rotation)
                .build());
    }

    /**
     * The focus region's last frame, as given to the detector.
     */
    public ByteBuffer getFrame() {
        return frame;
    }

    /**
     * No more frames reach the detector; the camera stays open for the next start.
     */
    public void stop() {
        // Clearing the callback first means no frame arrives once the preview has stopped.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * The same as stop: the camera stays open, and resume restarts the preview.
     */
    public void pause() {
        stop();
    }

    public void resume() {
        // Does nothing before start or after release; otherwise it reattaches this object as the
        // callback and restarts the preview.
        if (camera != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /**
     * Closes the camera and also releases the detector; clearing camera makes a later start open a
     * camera again.
     */
    public void release() {
        stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        detector.release();
    }

    /**
     * Stored for the next start, and applied at once if a camera is open; the same holds for the
     * flash and fps setters below.
     */
    public void setFocusMode(String mode) {
        focusMode = mode;
        applySettings();
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
        applySettings();
    }

    public void setRequestedFps(float fps) {
        requestedFps = fps;
        applySettings();
    }

    /**
     * A pinch factor over 1 zooms in, under 1 out, within the camera's zoom range.
     */
    public void zoom(float scale) {
        // Does nothing without an open camera or without zoom support.
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        int maxZoom = params.getMaxZoom();
        // Moves from the current zoom by the pinch's share of the full range. With maxZoom 30 at
        // zoom 0, scale 1.5 adds round(0.5 * 30) = 15; scale 0.5 from 15 gives 0. Results are
        // clamped to 0..maxZoom.
        int zoom = params.getZoom() + Math.round((scale - 1) * maxZoom);
        params.setZoom(Math.max(0, Math.min(maxZoom, zoom)));
        camera.setParameters(params);
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Writes into one CameraSource, and build returns that same instance, so Builder calls made
     * after build still change it.
     */
    public static class Builder {
        private final CameraSource source;

        public Builder(Fragment fragment, Detector<?> detector, PreviewRegion previewRegion) {
            source = new CameraSource(fragment, detector, previewRegion);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
