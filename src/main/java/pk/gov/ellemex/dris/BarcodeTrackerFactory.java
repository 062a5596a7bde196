package pk.gov.ellemex.dris;

import android.support.v4.app.Fragment;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

/**
 * Makes a fresh graphic and tracker per new barcode, so each gets its own colour. The fragment
 * must implement BarcodeUpdateListener, or the tracker constructor throws.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private GraphicOverlay<BarcodeGraphic> overlay;
    private Fragment fragment;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Fragment fragment) {
        this.overlay = overlay;
        this.fragment = fragment;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, fragment);
    }
}
