/*
 * Shows one of three static info panels (about, support or disclaimer) from one layout by making
 * that panel visible and the other two gone. The type comes either from the creation arguments or
 * from setInfoType, which MainActivity calls to reuse one instance for every info menu entry.
 */
package pk.gov.ellemex.dris;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoFragment extends Fragment {
    private String infoType;
    TextView supportText;
    TextView disclaimerText;
    RelativeLayout aboutLayout;

    /**
     * All three views are hidden first, so switching types never leaves two visible. An
     * unrecognised type leaves all three hidden. The views must already be bound, which
     * onViewCreated does.
     */
    private void updateVisibility() {
        this.supportText.setVisibility(View.GONE);
        this.disclaimerText.setVisibility(View.GONE);
        this.aboutLayout.setVisibility(View.GONE);
        View target;
        switch (infoType) {
            case "about":
                target = this.aboutLayout;
                break;
            case "support":
                target = this.supportText;
                break;
            case "disclaimer":
                target = this.disclaimerText;
                break;
            default:
                return;
        }
        target.setVisibility(View.VISIBLE);
    }

    /**
     * The type is carried in the bundle under INFO_TYPE and read back from getArguments() in onCreate(Bundle).
     */
    public static InfoFragment newInstance(String type) {
        InfoFragment infoFragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putString("INFO_TYPE", type);
        infoFragment.setArguments(args);
        return infoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_info, container, false);
        return root;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Without arguments, infoType stays null.
        if (this.getArguments() != null) {
            this.infoType = this.getArguments().getString("INFO_TYPE");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
        this.supportText = view.findViewById(R.id.info_support);
        this.disclaimerText = view.findViewById(R.id.info_disclaimer);
        this.aboutLayout = view.findViewById(R.id.info_about);

        // Applies the type read from the arguments once the views exist.
        this.updateVisibility();
    }

    /**
     * Switches panels on an existing instance without recreating it. The stored arguments are not
     * changed.
     */
    public void setInfoType(String type) {
        this.infoType = type;
        this.updateVisibility();
    }
}
