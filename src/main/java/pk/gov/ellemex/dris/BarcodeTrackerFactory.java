package pk.gov.ellemex.dris;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

/**
 * Makes a fresh graphic and tracker per new barcode, so each gets its own colour. The activity
 * must implement BarcodeUpdateListener, or the tracker constructor throws.
 */
class BarcodeTrackerFactory implements com.google.android.gms.vision.MultiProcessor.Factory<com.google.android.gms.vision.barcode.Barcode> {

    private GraphicOverlay<BarcodeGraphic> overlay;
    private android.support.v4.app.Fragment activity;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, android.support.v4.app.Fragment activity) {
        this.overlay = overlay;
        this.activity = activity;
    }

    @Override
    public com.google.android.gms.vision.Tracker<com.google.android.gms.vision.barcode.Barcode> create(com.google.android.gms.vision.barcode.Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, activity);
    }
}
