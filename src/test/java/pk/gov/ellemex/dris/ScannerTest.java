/*
 * Robolectric tests of the scanner screen, fed with NV21 frames from Host. They cover boxes drawn
 * in upright coordinates, an automatic read of a GS1 Data Matrix, tap selection among boxes, pinch
 * zoom, the focus, fps and flash buttons, and a scanner that ignores frames while hidden.
 */
package pk.gov.ellemex.dris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingCamera.class)
public class ScannerTest {
    /**
     * GTIN, expiry 260531, batch 12345 ended by GS, and serial SN0042, with no leading GS.
     */
    static final String PACK = "0106285096000842172605311012345\u001d21SN0042";

    private MainActivity activity;

    private MainActivity scanner() {
        activity = Host.start(true).get();
        Host.surface(activity);
        return activity;
    }

    private boolean visible(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    private List<BarcodeGraphic> boxes() {
        return ((GraphicOverlay<BarcodeGraphic>) activity.findViewById(R.id.graphicOverlay)).getGraphics();
    }

    /** Taps the overlay at a point of its preview coordinates. */
    private void tap(float x, float y) {
        // Converts preview coordinates to screen points through the overlay's scale factors and
        // its position on screen.
        GraphicOverlay<?> overlay = activity.findViewById(R.id.graphicOverlay);
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        Host.touch(activity, new float[] {at[0] + x * overlay.getWidthScaleFactor(), at[1] + y * overlay.getHeightScaleFactor()}, 0, 0);
    }

    @Test
    public void aBarcodeInTheRegionIsBoxedUprightUntilItLeaves() throws Exception {
        scanner();
        // The region is 248 x 192 at (196, 144) of the 640 x 480 frame; the camera is turned a
        // quarter, so frame point (260, 200) is upright point (192 - 1 - 56, 64).
        Host.feed(Host.put(Host.frame(), BarcodeFormat.QR_CODE, "box", 260, 200));
        List<BarcodeGraphic> boxes = boxes();
        assertEquals(1, boxes.size());
        Rect box = boxes.get(0).getBarcode().getBoundingBox();
        // Allows 3 pixels either way for the detector's box edges.
        assertEquals(135, box.centerX(), 3);
        assertEquals(64, box.centerY(), 3);

        // A frame with no code clears the boxes.
        Host.feed(Host.frame());
        assertTrue(boxes().isEmpty());
    }

    @Test
    public void aGs1DataMatrixIsReadByItselfAndAQrCodeIsNot() throws Exception {
        scanner();
        // A QR code is only boxed; the scanner stays in capture until it is tapped.
        Host.feed(Host.put(Host.frame(), BarcodeFormat.QR_CODE, "not by itself", 320, 240));
        assertEquals(256, boxes().get(0).getBarcode().format);
        assertTrue(visible("capture"));

        Host.feed(Host.put(Host.frame(), BarcodeFormat.DATA_MATRIX, PACK, 320, 240));
        assertTrue(visible("result"));
        assertFalse(visible("capture"));
        // Once the result shows, the camera preview has stopped.
        assertFalse(shadowOf(Host.camera()).isPreviewing());
    }

    @Test
    public void aTapPicksTheBoxItHitsOrTheNearest() throws Exception {
        scanner();
        Host.feed(Host.frame());
        // A tap with no boxes at all selects nothing.
        tap(96, 124);
        assertTrue(visible("capture"));

        // By the quarter turn, frame x becomes upright y = x - 196, so the codes sit at upright y
        // 64 and 184, one above the other.
        byte[] twoCodes = Host.put(Host.put(Host.frame(), BarcodeFormat.QR_CODE, "upper", 260, 240),
                BarcodeFormat.QR_CODE, "lower", 380, 240);
        Host.feed(twoCodes);
        assertEquals(2, boxes().size());
        Rect upper = boxes().get(0).getBarcode().rawValue.equals("upper")
                ? boxes().get(0).getBarcode().getBoundingBox() : boxes().get(1).getBarcode().getBoundingBox();
        tap(upper.centerX(), upper.centerY());
        assertTrue(visible("result"));
        assertTrue(Host.screen(activity).contains("upper"));

        activity.onBackPressed();
        Host.idle();
        Host.feed(twoCodes);
        // A tap at upright y 240 is nearer the lower centre (184) than the upper one (64), so the
        // lower code is chosen.
        tap(upper.centerX(), 240);
        assertTrue(visible("result"));
        assertTrue(Host.screen(activity).contains("lower"));
    }

    @Test
    public void aPinchOutZoomsInWhereTheCameraCanZoom() {
        scanner();
        Camera.Parameters params = Host.camera().getParameters();
        float[] fingers = {160, 100, 160, 300};
        Host.touch(activity, fingers, 0, 50);
        // Zoom is unsupported at first, so the pinch leaves zoom at 0.
        assertEquals(0, params.getZoom());

        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        Host.touch(activity, fingers, 0, 50);
        // Once zoom is supported, spreading the fingers zooms in, clamped to the maximum of 30.
        assertTrue(params.getZoom() > 0);
        assertTrue(params.getZoom() <= 30);
    }

    @Test
    public void theControlsToggleTheCameraWithANotice() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        scanner();
        Camera.Parameters params = Host.camera().getParameters();
        shadowOf(params).setSupportedFocusModes("auto", "continuous-picture");
        shadowOf(params).setSupportedFlashModes("off", "torch");

        // Each click swaps the button's icon, shows a notice and changes the camera parameter.
        click(R.id.auto_focus, R.drawable.ic_focus_false, "Auto focus disabled");
        assertEquals("auto", params.getFocusMode());
        click(R.id.auto_focus, R.drawable.ic_focus_true, "Auto focus enabled");
        assertEquals("continuous-picture", params.getFocusMode());

        click(R.id.toggle_fps, R.drawable.ic_fps_low, "High FPS disabled");
        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        // Low fps means 15 frames per second, written in thousandths.
        assertEquals("[15000, 15000]", Arrays.toString(range));

        click(R.id.use_flash, R.drawable.ic_flash_on, "Flash enabled");
        assertEquals("torch", params.getFlashMode());
        click(R.id.use_flash, R.drawable.ic_flash_off, "Flash disabled");
        assertEquals("off", params.getFlashMode());
    }

    @Test
    public void withoutFlashHardwareTheFlashButtonOnlySaysSo() {
        scanner();
        Camera.Parameters params = Host.camera().getParameters();
        String flash = params.getFlashMode();
        // Without the flash feature, the click only shows the notice and leaves the flash mode
        // unchanged.
        click(R.id.use_flash, R.drawable.ic_flash_off, "Flash not supported");
        assertEquals(flash, params.getFlashMode());
    }

    private void click(int button, int icon, String notice) {
        View view = activity.findViewById(button);
        view.performClick();
        Host.idle();
        // The background must come from the expected drawable resource.
        assertEquals(icon, shadowOf(view.getBackground()).getCreatedFromResId());
        assertTrue(Host.screen(activity).contains(notice));
    }

    @Test
    public void aHiddenScannerReadsNothingUntilItShowsAgain() throws Exception {
        ActivityController<MainActivity> controller = Host.start(true);
        activity = controller.get();
        Host.surface(activity);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        Host.idle();
        // The screen goes off and on again behind the About panel.
        controller.pause().stop().start().resume();
        assertFalse(shadowOf(Host.camera()).isPreviewing());
        byte[] pack = Host.put(Host.frame(), BarcodeFormat.DATA_MATRIX, PACK, 320, 240);
        Host.feed(pack);
        // A frame fed while the preview is off produces no result fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("result"));

        activity.onBackPressed();
        Host.idle();
        // Back shows the scanner again, and the same frame is now read.
        Host.feed(pack);
        assertTrue(visible("result"));
    }
}
