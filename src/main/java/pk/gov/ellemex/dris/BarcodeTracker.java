package pk.gov.ellemex.dris;

import com.google.android.gms.f.a_2;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

/**
 * Follows one detected barcode, keeping its graphic on the overlay and reporting it to the
 * listener.
 */
public class BarcodeTracker extends com.google.android.gms.f.d<com.google.android.gms.f.a.a> {

    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, android.support.v4.a.i activity) {
        this.overlay = overlay;
        this.graphic = graphic;
        // The object passed in must implement BarcodeUpdateListener. The factory passes the
        // capture fragment, which does.
        if (activity instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) activity;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void a() {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void a(int id, com.google.android.gms.f.a.a item) {
        graphic.setGraphicId(id);
    }

    @Override
    public void a(a_2.a<com.google.android.gms.f.a.a> detectionResults) {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void a(a_2.a<com.google.android.gms.f.a.a> detectionResults, com.google.android.gms.f.a.a item) {
        // The graphic is added again on every update with an item, since the other callbacks
        // remove it.
        overlay.addGraphic(graphic);
        graphic.setBarcode(item);
        // only barcodes of format 16 are reported
        if (item.a == 16)
            listener.onBarcodeDetected(item);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(com.google.android.gms.f.a.a barcode);
    }
}
