/*
 * Follows one barcode across frames for the detector's MultiProcessor. It keeps that barcode's
 * BarcodeGraphic on the overlay while the barcode is seen, and removes it when the barcode goes
 * missing or tracking ends. Each update moves the graphic and, for DataMatrix codes only, calls
 * back into the fragment that created the tracker.
 */
package pk.gov.ellemex.dris;

import android.support.v4.app.Fragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import pk.gov.ellemex.dris.ui.camera.GraphicOverlay;

public class BarcodeTracker extends Tracker<Barcode> {

    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Fragment fragment) {
        this.overlay = overlay;
        this.graphic = graphic;
        // A fragment without BarcodeUpdateListener makes construction throw, so the factory's
        // create fails on the first barcode it sees.
        if (fragment instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) fragment;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onDone() {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // Only the id is stored here. The graphic first joins the overlay in onUpdate.
        graphic.setGraphicId(id);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // onMissing removes the graphic, so every update adds it back before giving it the new
        // barcode.
        overlay.addGraphic(graphic);
        graphic.setBarcode(item);
        // only DataMatrix barcodes are reported
        if (item.format == Barcode.DATA_MATRIX)
            listener.onBarcodeDetected(item);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
