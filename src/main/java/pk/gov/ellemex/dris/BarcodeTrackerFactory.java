package pk.gov.ellemex.dris;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

/**
 * Makes a fresh graphic and tracker per new barcode, so each gets its own colour. The activity
 * must implement BarcodeUpdateListener, or the tracker constructor throws.
 */
class BarcodeTrackerFactory implements com.google.android.gms.f.c.b<com.google.android.gms.f.a.a> {

    private GraphicOverlay<BarcodeGraphic> overlay;
    private android.support.v4.a.i activity;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, android.support.v4.a.i activity) {
        this.overlay = overlay;
        this.activity = activity;
    }

    @Override
    public com.google.android.gms.f.d<com.google.android.gms.f.a.a> a(com.google.android.gms.f.a.a barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, activity);
    }
}
