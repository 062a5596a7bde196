/*
 * Helpers for Robolectric tests of the scanner app. They register one back camera turned 90
 * degrees and start MainActivity with or without camera permission. They also hand the preview a
 * surface, record the Camera the app opens, and build NV21 frames carrying ZXing-drawn codes to
 * feed through its preview callback. Further helpers dispatch touch gestures and collect the
 * visible texts of the window and any showing dialog. Each helper that triggers app work idles the
 * main looper afterwards, so a test can check the result straight away.
 */
package pk.gov.ellemex.dris;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves to a test: the camera permission, a back camera, the
 * preview's surface, camera frames and touches; and what the screen shows.
 */
public class Host {
    /** ShadowCamera's largest preview size, the one nearest the scanner's request. */
    static final int WIDTH = 640;
    /**
     * The frame helpers below index every frame with these sizes, so they must match the preview
     * size the app chose.
     */
    static final int HEIGHT = 480;

    /** Keeps the Camera that the app opened, so that a test can feed it frames. */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        /**
         * Reset by start, so a test sees only a camera opened during it.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Stores the camera the real shadow opens before returning it.
            return last = ShadowCamera.open(cameraId);
        }
    }

    static ActivityController<MainActivity> start(boolean granted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera at 90 degrees, so with the display at 0 the scanner's frames turn a
        // quarter.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        RecordingCamera.last = null;
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // setup runs the activity through create, start and resume; the idle then runs the work
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void surface(MainActivity activity) {
        // The preview container's first child must be a TextureView; its listener is called
        // directly with a new texture, as a real surface would call it.
        TextureView view = (TextureView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    static Camera camera() {
        return RecordingCamera.last;
    }

    /** A white NV21 frame of the preview size. */
    static byte[] frame() {
        // NV21 is a full-size luma plane followed by half as many chroma bytes: 640 * 480 * 3 / 2
        // = 460800.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        // Luma 255 is white, and chroma 128 adds no colour.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    /** Puts a w x h picture of gray values into the frame, centred at (x, y). */
    static byte[] put(byte[] frame, int[] gray, int w, int h, int x, int y) {
        // Writes luma only and does no bounds checks, so the picture must lie inside the frame: an
        // 80-wide picture at x = 320 fills columns 280 to 359.
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                frame[(y - h / 2 + row) * WIDTH + x - w / 2 + col] = (byte) gray[row * w + col];
            }
        }
        return frame;
    }

    /** A frame with the code centred at (x, y). A GS1 text leaves out its leading GS. */
    static byte[] put(byte[] frame, BarcodeFormat format, String text, int x, int y) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 2);
        if (format == BarcodeFormat.DATA_MATRIX) {
            // The GS1 hint makes ZXing mark the code as GS1 itself, so the text starts with its
            // first AI and not with a GS.
            hints.put(EncodeHintType.GS1_FORMAT, true);
            hints.put(EncodeHintType.DATA_MATRIX_COMPACT, true);
        }
        BitMatrix code = new MultiFormatWriter().encode(text, format, 80, 80, hints);
        int[] gray = new int[code.getWidth() * code.getHeight()];
        for (int i = 0; i < gray.length; i++) {
            // Dark modules become 0 and light ones 255, read row by row.
            gray[i] = code.get(i % code.getWidth(), i / code.getWidth()) ? 0 : 255;
        }
        return put(frame, gray, code.getWidth(), code.getHeight(), x, y);
    }

    static void feed(byte[] frame) {
        // Invokes the callback the camera currently holds, then idles so the detector's results
        // reach the UI.
        shadowOf(camera()).invokePreviewCallback(frame);
        idle();
    }

    /** Touches the window at screen points: one pointer each, down together, moved by (dx, dy). */
    static void touch(MainActivity activity, float[] xy, float dx, float dy) {
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        long time = down;
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Two or more pointers give down, the second pointer down, three moves, the second pointer
        // up, and up. The pointer actions name index 1 only.
        int[] actions = pointers == 1 ? new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}
                : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                        MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
        for (int action : actions) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Each move shifts every pointer except the first by (dx, dy). Fingers at (160,
                // 100) and (160, 300) with dy = 50 end 350 apart instead of 200.
                for (int i = 1; i < pointers; i++) {
                    coords[i].x += dx;
                    coords[i].y += dy;
                }
            }
            // Down and up carry only the first pointer; the other actions carry all of them.
            int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : pointers;
            // Events are 10 ms apart, starting at the down time.
            window.dispatchTouchEvent(MotionEvent.obtain(down, time += 10, action, count, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The visible texts of the window and of a showing dialog, a line each. */
    static String screen(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // A view that is not shown is skipped with all its children, so hidden fragments add no
        // text.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
