/*
 * Hosts a toolbar with a navigation drawer over one placeholder container, where the capture,
 * result and info fragments are swapped. Each show method runs a single fading transaction that
 * adds or shows its target and hides the others, so hidden fragments stay added. The capture
 * fragment calls back through showBarcodeResult and the snackbar helpers. The drawer menu opens
 * info panels or an external page, and back returns to capture.
 */
package pk.gov.ellemex.dris;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    /**
     * Created on the first info menu choice, so it can be null. showCaptureFragment and
     * showResultFragment check for that.
     */
    private InfoFragment infoFragment;
    private BarcodeCaptureFragment captureFragment;
    private BarcodeResultFragment resultFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon, and syncState matches the
        // icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
        this.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        this.fragmentManager = getSupportFragmentManager();

        // The fragments are built only on a fresh start. On restore the fragment manager brings
        // back the added ones, and these fields are looked up by their tags.
        if (savedInstanceState == null) {
            this.captureFragment = new BarcodeCaptureFragment();
            this.resultFragment = new BarcodeResultFragment();
            showCaptureFragment();
        } else {
            this.captureFragment = (BarcodeCaptureFragment) this.fragmentManager.findFragmentByTag("capture");
            this.infoFragment = (InfoFragment) this.fragmentManager.findFragmentByTag("info");
            this.resultFragment = (BarcodeResultFragment) this.fragmentManager.findFragmentByTag("result");
            // The result fragment is only added once a barcode is shown, so after a restore it may
            // not exist and is created fresh.
            if (this.resultFragment == null) {
                this.resultFragment = new BarcodeResultFragment();
            }
        }
    }

    private void showInfoFragment(String infoType) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // One info fragment is reused, and later choices only change its type.
        if (this.infoFragment == null) {
            this.infoFragment = InfoFragment.newInstance(infoType);
        } else {
            this.infoFragment.setInfoType(infoType);
        }
        // All three show methods follow one pattern inside one transaction. The target is added
        // under its tag only when isAdded() is false. The other fragments go through hide() only when isAdded()
        // holds.
        if (this.infoFragment.isAdded()) {
            transaction.show(this.infoFragment);
        } else {
            transaction.add(R.id.placeholder, this.infoFragment, "info");
        }
        if (captureFragment.isAdded()) {
            transaction.hide(captureFragment);
        }
        if (resultFragment.isAdded()) {
            transaction.hide(resultFragment);
        }
        // commit is asynchronous, so the add, show and hide steps take effect on a later pass of
        // the main thread.
        transaction.commit();
    }

    private void showCaptureFragment() {
        FragmentTransaction t = this.fragmentManager.beginTransaction();
        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (this.captureFragment.isAdded()) {
            t.show(this.captureFragment);
        } else {
            t.add(R.id.placeholder, this.captureFragment, "capture");
        }
        if (resultFragment.isAdded()) {
            t.hide(resultFragment);
        }
        // infoFragment is null until an info item is first chosen.
        if (infoFragment != null) {
            if (infoFragment.isAdded()) {
                t.hide(infoFragment);
            }
        }
        t.commit();
    }

    private void showResultFragment() {
        FragmentTransaction t = this.fragmentManager.beginTransaction();
        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (this.resultFragment.isAdded()) {
            t.show(this.resultFragment);
        } else {
            t.add(R.id.placeholder, this.resultFragment, "result");
        }
        if (captureFragment.isAdded()) {
            t.hide(captureFragment);
        }
        if (infoFragment != null) {
            if (infoFragment.isAdded()) {
                t.hide(infoFragment);
            }
        }
        t.commit();
    }

    /**
     * Resolves the resource text and delegates, so both overloads share one styling.
     */
    public Snackbar makeSnackbar(final View view, final int textResId, int duration) {
        return makeSnackbar(view, getResources().getString(textResId), duration);
    }

    public Snackbar makeSnackbar(final View view, String text, int duration) {

        Snackbar snackbar = Snackbar.make(view, text, duration);

        View sbView = snackbar.getView();
        // Every snackbar gets the dark app colour and sits at the bottom with the footer's height.
        sbView.setBackgroundColor(getResources().getColor(R.color.colorDRISDark));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)sbView.getLayoutParams();
        params.gravity= Gravity.BOTTOM;
        params.height = (int)getResources().getDimension(R.dimen.footer);
        sbView.setLayoutParams(params);

        return snackbar;
    }

    public void showCenteredSnackbar(View view, String text, int duration) {
        Snackbar snackbar = this.makeSnackbar(view, text, duration);
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        // setTextAlignment exists from API 17. Older versions centre the text with gravity
        // instead.
        if (Build.VERSION.SDK_INT >= 17) {
            snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            snackbarText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }

    /**
     * Stores the barcode under "Barcode" and the code under "ResultCode" as the result fragment's
     * arguments, then brings that fragment forward.
     */
    public void showBarcodeResult(Barcode barcode, int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("Barcode", barcode);
        bundle.putInt("ResultCode", resultCode);
        resultFragment.setArguments(bundle);
        this.showResultFragment();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every path returns false, so the drawer never marks a menu item as selected.
        this.drawerLayout.closeDrawers();
        String infoType;
        switch (item.getItemId()) {
            case R.id.menu_about:
                infoType = "about";
                break;
            case R.id.menu_support:
                infoType = "support";
                break;
            case R.id.menu_disclaimer:
                infoType = "disclaimer";
                break;
            case R.id.menu_dris:
                // Opens the external page through whatever app handles the view intent, leaving
                // the fragments as they are.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://registry.example"));
                startActivity(intent);
                return false;
            default:
                return false;
        }
        this.showInfoFragment(infoType);
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back from info or result returns to capture. The default back runs only when the capture
        // fragment is found and isVisible() holds.
        this.captureFragment = (BarcodeCaptureFragment)this.fragmentManager.findFragmentByTag("capture");
        // The show methods add no back-stack entries, so when capture is visible the default
        // handling leaves the activity.
        if (this.captureFragment == null || !this.captureFragment.isVisible()) {
            this.showCaptureFragment();
        } else {
            super.onBackPressed();
        }
    }
}
