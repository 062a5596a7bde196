/*
 * Robolectric tests of MainActivity's shell. They cover the toolbar and scanner at start, the
 * camera permission flow with denial and rationale, and drawer items that swap in an info panel or
 * open the registry page. They also cover back navigation, survival of a recreate, and the Play
 * services error dialog. Each test starts the activity through Host, which supplies the camera,
 * surface and frames.
 */
package pk.gov.ellemex.dris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingCamera.class)
public class MainActivityTest {
    @Test
    public void startShowsTheScannerUnderTheToolbar() {
        // With permission granted and a surface given, the capture fragment shows and the app has
        // opened a camera.
        MainActivity activity = Host.start(true).get();
        Host.surface(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("capture").isVisible());
        assertNotNull(Host.camera());
    }

    @Test
    public void aDeniedCameraPermissionClosesTheApp() {
        MainActivity activity = Host.start(false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The low 16 bits hold request code 2; the mask drops any higher bits the code may carry
        // when a fragment makes the request.
        assertEquals(2, request.requestCode & 0xffff);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // -1 is PackageManager.PERMISSION_DENIED; the app answers with a dialog whose positive
        // button finishes it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        Host.idle();
        assertTrue(Host.screen(activity).contains(activity.getString(R.string.no_camera_permission)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRationaleAsksAgainAndAGrantStartsTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<MainActivity> controller = Host.start(false);
        MainActivity activity = controller.get();
        // With a rationale due, no request is made until the snackbar's action is clicked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(Host.screen(activity).contains(activity.getString(R.string.permission_camera_rationale)));

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode & 0xffff);

        // 0 is PackageManager.PERMISSION_GRANTED; the pause and resume that follow let the scanner
        // start its camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        controller.pause().resume();
        Host.surface(activity);
        assertNotNull(Host.camera());
    }

    @Test
    public void drawerPicksShowOneInfoPanelOrTheRegistry() {
        MainActivity activity = Host.start(true).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        // Opened without animation, so the drawer is open straight away.
        drawer.openDrawer(GravityCompat.START, false);
        Host.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        navigation.getMenu().performIdentifierAction(R.id.menu_about, 0);
        // Sixty steps of 16 ms give the closing slide about a second.
        for (int frame = 0; frame < 60; frame++) {
            // The frames that a screen would draw run the drawer's slide.
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("info");
        assertTrue(info.isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("capture").isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_about).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_support).getVisibility());

        navigation.getMenu().performIdentifierAction(R.id.menu_disclaimer, 0);
        Host.idle();
        // A second info item reuses the same "info" fragment and only switches which panel is
        // visible.
        assertSame(info, activity.getSupportFragmentManager().findFragmentByTag("info"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_disclaimer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_about).getVisibility());
        assertTrue(Host.screen(activity).contains(activity.getString(R.string.info_disclaimer)));

        // This item leaves the app and starts a VIEW intent for the registry page.
        navigation.getMenu().performIdentifierAction(R.id.menu_dris, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://registry.example", intent.getDataString());
    }

    @Test
    public void backGoesFromAnInfoPanelToTheScannerAndFromTheScannerOut() {
        MainActivity activity = Host.start(true).get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.menu_support, 0);
        Host.idle();

        // The first back returns from the panel to the scanner; the second finishes the activity.
        activity.onBackPressed();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("capture").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("info").isVisible());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterARecreateTheDrawerBackAndAScanStillWork() throws Exception {
        // After a recreate, the drawer, back and scanning must still reach the new fragments.
        MainActivity activity = Host.start(true).recreate().get();
        Host.idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("info").isVisible());

        activity.onBackPressed();
        Host.idle();
        Host.surface(activity);
        // A Data Matrix holding ScannerTest.PACK at the frame's centre is enough to show the
        // result.
        Host.feed(Host.put(Host.frame(), BarcodeFormat.DATA_MATRIX, ScannerTest.PACK, 320, 240));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("result").isVisible());
    }

    @Test
    public void withoutPlayServicesItsErrorDialogShows() {
        MainActivity activity = Host.start(true).get();
        // Under Robolectric Play services are not available, so the app's error dialog is the
        // latest one showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.screen(activity).contains("Google Play services"));
    }
}
