/*
 * Runs the camera scan screen. It builds a CameraSource that feeds a barcode detector, and the
 * detector's MultiProcessor gives each barcode its own tracker and outline graphic on the overlay.
 * A barcode hit comes from one of two places: from the tracker for DataMatrix codes, or from a tap
 * that picks the barcode under or nearest the finger. Both reach onBarcodeDetected, which stops
 * the camera, hands the current frame to a FrameProcessor on a new thread and asks MainActivity to
 * show the result. onActivityCreated must run before the camera is built, because it sets
 * mainActivity, the gesture detectors and the processor. Lifecycle and hide/show callbacks then
 * pause the preview or start the source, and three buttons toggle focus, torch and frame rate on
 * the live source.
 */
package pk.gov.ellemex.dris;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import pk.gov.ellemex.dris.ui.camera.CameraSource;
import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;
import pk.gov.ellemex.dris.ui.camera.PreviewRegion;

public final class BarcodeCaptureFragment extends Fragment implements
    View.OnClickListener,
    BarcodeTracker.BarcodeUpdateListener {

    /**
     * Assigned in onActivityCreated. Building the camera, asking for permission, showing snackbars
     * and reporting results all go through it, so none of them can run before that callback.
     */
    private MainActivity mainActivity;

    /**
     * Bound in onViewCreated. The overlay draws the tracked graphics and also anchors every
     * snackbar this fragment shows.
     */
    private PreviewRegion previewRegion;
    private GraphicOverlay<BarcodeGraphic> overlay;

    /**
     * Created in onActivityCreated. onBarcodeDetected gives it the frame and barcode box, then
     * runs it as a Runnable on a fresh thread.
     */
    private FrameProcessor frameProcessor;
    /**
     * Null until camera permission is granted, and set back to null if starting the preview
     * throws. onClick treats null as nothing to toggle.
     */
    private CameraSource cameraSource;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Boolean values representing states
     */
    private Boolean autoFocusEnabled = true;
    /**
     * Starts true to match the fpsHigh rate the builder first requests. Each press of the fps
     * button flips it and applies fpsHigh or fpsLow.
     */
    private Boolean highFpsEnabled = true;
    /**
     * Forced to false in onActivityCreated when the device reports no camera flash. The flash
     * toggle also keeps it false in that case.
     */
    private Boolean flashEnabled = false;
    private boolean hasFlash;

    /**
     * Frame rates
     */
    private float fpsHigh = 30.0f;
    /**
     * Rate used while the fps toggle is off. The source always starts at fpsHigh.
     */
    private float fpsLow = 20.0f;

    /**
     * Control buttons
     */
    private ImageButton autoFocusButton;
    private ImageButton flashButton;
    private ImageButton fpsButton;

    /**
     * Converts a raw screen point into overlay coordinates by subtracting the overlay's screen
     * position and dividing by its scale factors. With the overlay at screen (0, 200) and both
     * factors 2, a tap at (300, 600) becomes (150, 200). It then reports the barcode whose box
     * contains that point, or failing that the one whose box centre is nearest. With no graphics
     * on the overlay it returns false, so the tap listener falls back to default handling.
     */
    private boolean onTap(float rawX, float rawY) {
        Barcode best = null;
        int[] location = new int[2];
        this.overlay.getLocationOnScreen(location);
        rawX = (rawX - ((float)location[0])) / this.overlay.getWidthScaleFactor();
        rawY = (rawY - ((float)location[1])) / this.overlay.getHeightScaleFactor();
        float bestDistance = Float.MAX_VALUE;
        for (BarcodeGraphic graphic : this.overlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            // A containing box wins at once, even if a later box has a closer centre.
            if (barcode.getBoundingBox().contains((int)rawX, (int)rawY)) {
                best = barcode;
                break;
            }
            float nearXDiff = rawX - barcode.getBoundingBox().centerX();
            float dx = nearXDiff * nearXDiff;
            float nearYDiff = rawY - barcode.getBoundingBox().centerY();
            // Squared distances order the same way as real distances, so no square root is needed.
            float distance = dx + nearYDiff * nearYDiff;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = barcode;
            }
        }
        if (best != null) {
            this.onBarcodeDetected(best);
            return true;
        }
        return false;
    }


    private void createCameraSource() {
        Context context = mainActivity.getApplicationContext();
        // A disabled feature passes null here. The toggles in onClick use FOCUS_MODE_AUTO and
        // FLASH_MODE_OFF instead of null.
        final String autoFocus = autoFocusEnabled ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;
        final String flash = flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : null;

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeTrackerFactory = new BarcodeTrackerFactory(this.overlay, this);
        // The factory makes a tracker and graphic for each newly seen barcode, with this fragment
        // as the listener for DataMatrix hits.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeTrackerFactory).build());
        // registerReceiver with a null receiver only returns the current sticky low-storage
        // intent. That intent is non-null while storage is low, so the toast appears only then,
        // and the source is built either way.
        boolean isOperational = barcodeDetector.isOperational();
        if (!isOperational) {
            IntentFilter lowStorageFilter = new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW");
            if (mainActivity.registerReceiver(null, lowStorageFilter) != null) {
                Toast.makeText(mainActivity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }
        // The source starts at fpsHigh, which matches the initial true value of highFpsEnabled.
        CameraSource.Builder builder = new CameraSource.Builder(this, barcodeDetector, previewRegion)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 900)
                .setRequestedFps(fpsHigh);
        // Below API 14 the builder's focus mode is never set.
        if (Build.VERSION.SDK_INT >= 14) {
            builder = builder.setFocusMode(autoFocus);
        }
        cameraSource = builder.setFlashMode(flash).build();

        this.checkPlayServices();
    }

    private void checkPlayServices() {
        Context context = mainActivity.getApplicationContext();
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any result other than 0, which is success, shows the Play services error dialog over
        // this activity.
        if (rc != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog(mainActivity, rc, 9001).show();
        }
    }

    /**
     * Starts the preview through previewRegion, which draws into the overlay. Nothing happens
     * while cameraSource is null, for example before permission is granted. An IOException
     * releases and clears the source, so the buttons do nothing until a new source is created.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                this.previewRegion.start(this.cameraSource, this.overlay);
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void requestCameraPermission() {
        final String[] permissions = new String[] { Manifest.permission.CAMERA };

        // When no rationale is needed, the system dialog opens at once. Request code 2 is the
        // value onRequestPermissionsResult checks for.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            requestPermissions(permissions, 2);
            return;
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(permissions, 2);
            }
        };

        // When a rationale is needed, the request waits until the user taps the preview or the
        // snackbar's OK action. Both use the same listener.
        previewRegion.setOnClickListener(listener);
        mainActivity.makeSnackbar(this.overlay, R.string.permission_camera_rationale, -2)
            .setAction(R.string.ok, listener)
            .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.barcode_capture, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code belongs to another request and goes to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        } else if (grantResults.length != 0 && grantResults[0] == 0) {
            // Only builds the source. The preview starts later through onResume or
            // onHiddenChanged.
            this.createCameraSource();
            return;
        } else {
            // Without camera permission the screen cannot work, so the dialog's OK button closes
            // the whole activity.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mainActivity.finish();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("DRIS")
                    .setMessage(R.string.no_camera_permission)
                    .setPositiveButton(R.string.ok, listener).show();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);

        this.previewRegion = view.findViewById(R.id.preview);
        this.overlay = view.findViewById(R.id.graphicOverlay);

        autoFocusButton = view.findViewById(R.id.auto_focus);
        fpsButton = view.findViewById(R.id.toggle_fps);
        flashButton = view.findViewById(R.id.use_flash);

        autoFocusButton.setOnClickListener((View.OnClickListener)this);
        fpsButton.setOnClickListener((View.OnClickListener)this);
        flashButton.setOnClickListener((View.OnClickListener)this);

        // Touches anywhere on the fragment's root view go to both gesture detectors through
        // handleTouch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                return handleTouch(e);
            }
        });
    }

    /**
     * Called for DataMatrix updates from the tracker and for taps from onTap. The camera is
     * stopped before getFrame is read. The frame, the region-of-interest size and the barcode box
     * go to frameProcessor on a new thread while the activity shows the result with code 0.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
                cameraSource.stop();
                frameProcessor.setFrame(cameraSource.getFrame(), previewRegion.getRoiWidth(), previewRegion.getRoiHeight(), barcode.getBoundingBox());
                (new Thread(frameProcessor)).start();
                mainActivity.showBarcodeResult(barcode, 0);
    }

    /**
     * Both detectors run into locals before the results are combined, so each one sees every
     * event. A short-circuit || written inline would skip the tap detector whenever the scale
     * detector handled the event.
     */
    public boolean handleTouch(MotionEvent e) {
        boolean scaleHandled = this.scaleDetector.onTouchEvent(e);
        boolean gestureHandled = this.gestureDetector.onTouchEvent(e);
        return scaleHandled ||
                gestureHandled;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding pauses the preview. Showing again starts the source, which does nothing when no
        // source exists.
        if (hidden) {
            if (this.previewRegion != null) {
                this.previewRegion.pause();
            }
        } else {
            this.startCameraSource();
        }
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Set before createCameraSource or requestCameraPermission reads it.
        mainActivity = (MainActivity) this.getActivity();
        hasFlash = mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without flash hardware, the torch stays off from the first build on.
        flashEnabled = flashEnabled && hasFlash;

        int rc = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA);
        // 0 means granted. Otherwise the source is created later from onRequestPermissionsResult.
        if (rc == 0) {
            this.createCameraSource();
        } else {
            this.requestCameraPermission();
        }

        // onViewCreated has already run by this callback, so frameProcessor receives the bound
        // overlay.
        this.gestureDetector = new GestureDetector(mainActivity, new TapListener());
        this.scaleDetector = new ScaleGestureDetector(mainActivity, new ScaleListener());
        this.frameProcessor = new FrameProcessor(mainActivity, overlay);
    }

    @Override
    public void onClick(View view) {
        // Each toggle is skipped while cameraSource is null. Otherwise it flips its flag, swaps
        // the icon, applies the new setting to the live source and shows a short centred message.
        if (view.getId() == R.id.auto_focus) {
            if (cameraSource != null) {
                autoFocusEnabled = !autoFocusEnabled;
                autoFocusButton.setBackgroundResource(autoFocusEnabled ? R.drawable.ic_focus_true : R.drawable.ic_focus_false);
                // Turning focus off selects FOCUS_MODE_AUTO rather than leaving the mode unset.
                cameraSource.setFocusMode(autoFocusEnabled ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
                String status = autoFocusEnabled ? "enabled" : "disabled";
                mainActivity.showCenteredSnackbar(overlay, "Auto focus " + status, 0);
            }
        } else if (view.getId() == R.id.use_flash) {
            if (cameraSource != null) {
                // Without flash the flag stays false. The icon shows off and only the
                // not-supported message appears, with no call to the camera.
                flashEnabled = !flashEnabled && hasFlash;
                flashButton.setBackgroundResource(flashEnabled ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);

                if (!hasFlash) {
                    mainActivity.showCenteredSnackbar(overlay, "Flash not supported", 0);
                    return;
                }
                cameraSource.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                String status = flashEnabled ? "enabled" : "disabled";
                mainActivity.showCenteredSnackbar(overlay, "Flash " + status, 0);
            }
        } else if (view.getId() == R.id.toggle_fps) {
            if (cameraSource != null) {
                highFpsEnabled = !highFpsEnabled;
                fpsButton.setBackgroundResource(highFpsEnabled ? R.drawable.ic_fps_high : R.drawable.ic_fps_low);
                // Switches between fpsHigh (30) and fpsLow (20) on the running source.
                cameraSource.setRequestedFps(highFpsEnabled ? fpsHigh : fpsLow);

                String status = highFpsEnabled ? "enabled" : "disabled";
                mainActivity.showCenteredSnackbar(overlay, "High FPS " + status, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment's camera is not started here. onHiddenChanged starts it when the
        // fragment is shown.
        if (!this.isHidden()) {
            this.startCameraSource();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // previewRegion is null until onViewCreated, so the check avoids touching it earlier.
        if (this.previewRegion != null && !this.isHidden()) {
            this.previewRegion.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping pauses the preview whether or not the fragment is hidden.
        if (this.previewRegion != null) {
            this.previewRegion.pause();
        }
    }

    /**
     * Zooms once per pinch. onScale returns false, so the detector keeps measuring from the
     * gesture's start, and onScaleEnd passes that whole-pinch factor to the camera.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            cameraSource.zoom(detector.getScaleFactor());
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When the tap picks no barcode, the result comes from the default handler.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }
}
