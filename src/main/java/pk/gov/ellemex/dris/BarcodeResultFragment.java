/*
 * Shows the barcode stored under the "Barcode" argument in one text view. When Gs1Parser reports a
 * separator, each element becomes one line of the form "name: value", ordered by AI; otherwise the
 * raw value is shown unchanged. The text is rebuilt when the view is created and each time the
 * fragment is shown again, so it always matches the arguments held at that moment.
 */
package pk.gov.ellemex.dris;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.TreeSet;

/**
 * Shows the barcode of its current arguments: one line per GS1 element, or the raw value of a
 * code that is not GS1.
 */
public class BarcodeResultFragment extends Fragment {
    /**
     * Set in onViewCreated; showBarcode relies on it, so it must not run before the view exists.
     */
    private TextView resultText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.barcode_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
        this.resultText = view.findViewById(R.id.result_text);
        this.showBarcode();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only a fragment becoming visible redraws; a hidden one keeps its old text until it is
        // shown.
        if (!hidden) {
            this.showBarcode();
        }
    }

    private void showBarcode() {
        Barcode barcode = this.getArguments().getParcelable("Barcode");
        Gs1Parser parser = new Gs1Parser(barcode.rawValue);
        // Without a separator, such as a QR code holding plain text, nothing is parsed and the raw
        // value is shown as it is.
        if (!parser.getHasSeparator()) {
            this.resultText.setText(barcode.rawValue);
            return;
        }
        StringBuilder text = new StringBuilder();
        // The TreeSet orders AI keys as strings, so "01", "10", "17" and "21" give the lines GTIN,
        // Batch No, Expiry and Serial No in that order; a three-digit "240" falls after "21"
        // because '4' > '1'.
        for (String ai : new TreeSet<>(parser.getElements().keySet())) {
            text.append(Gs1Parser.getAiName(ai)).append(": ").append(parser.getElements().get(ai)).append('\n');
        }
        this.resultText.setText(text);
    }
}
