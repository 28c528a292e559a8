/*
 * Hosts the growth report screen in fragment_area, after checking that the current baby has been
 * born and was born before today; otherwise it shows a toast and finishes. The report fragment is
 * the base content and is not on the back stack, while the birth input fragment is pushed onto it.
 * A back press goes first to the top back-stack fragment if it implements OnBackPressedActor, then
 * pops the stack, and closes the activity once the stack is empty. The toolbar menu opens a
 * full-screen notice dialog.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;

public class GrowthReportActivity extends BaseActivity {
    private final String TAG = "GroupGrowth";

    /**
     * Lets the top back-stack fragment handle back itself; returning true means it consumed the
     * press and the stack is not popped.
     */
    public interface OnBackPressedActor {
        boolean onBack();
    }

    private Toolbar mToolbar;

    /**
     * Finds the top fragment by using the back-stack entry name as a fragment tag, which works
     * because showBirthGrowthInputFragment uses the class name for both; returns null on an empty
     * stack.
     */
    private Fragment getTopFragment(FragmentManager fm) {
        int top = fm.getBackStackEntryCount()  - 1;
        if(top < 0) {
            return null;
        }
        String tag = fm.getBackStackEntryAt(top).getName();
        return fm.findFragmentByTag(tag);
    }

    private void showNoticeDialog() {
        final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_notice_growth_report);

        dialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Consumes every key by returning true, and closes the dialog only on back.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    dialog.dismiss();
                return true;
            }
        });

        // Copies the window's attributes and widens them to fill the screen; the dialog is shown
        // only when it has a window.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            wmlp.copyFrom(dialog.getWindow().getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
            dialog.getWindow().setAttributes(wmlp);
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            // If the top fragment is an actor whose onBack returns true, the whole expression is
            // true, so the comparison with false fails and nothing is popped; in every other case
            // the top entry is popped.
            if (((getTopFragment(fm) instanceof OnBackPressedActor)
                    && ((OnBackPressedActor)getTopFragment(fm)).onBack()) == false)
                fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.group_report_activity);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        if (babyListItem != null) {
            if (!babyListItem.getBabyProfileResult().isWas_born()) {
                Util.showToast(this, getString(R.string.fail_not_invalid_growth_report_not_was_born));
                finish();
            } else {
                // Start of today; a birth time at or after it, meaning born today or later, is
                // rejected.
                long startMillis = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
                if (babyListItem.getBabyProfileResult().getBirthMillisInCurrentTimezone() >= startMillis) {
                    Util.showToast(this, getString(R.string.fail_not_invalid_growth_report_days));
                    finish();
                }
            }
        } else {
            Util.showToast(this, getString(R.string.fail_current_baby));
            finish();
        }

        showFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.growth_report_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.ID_NOTICE) {
            showNoticeDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Non-Korean users see the title with a beta suffix.
        if(Util.isKoreanUser(getApplicationContext())) {
            mToolbar.setTitle(getString(R.string.growth_report_title));
        } else {
            String title = getString(R.string.growth_report_title) + " (beta)";
            mToolbar.setTitle(title);
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears before inflating so the items added in onCreateOptionsMenu are not repeated each
        // time the menu is prepared.
        menu.clear();
        getMenuInflater().inflate(R.menu.growth_report_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume(){
        super.onResume();
        runSync();
    }

    public void runSync() {
    }


    /**
     * Pushed onto the back stack under its class name, which getTopFragment relies on to find it
     * again; commitAllowingStateLoss lets the commit go through even after state is saved, at the
     * cost of losing it on restore.
     */
    public void showBirthGrowthInputFragment() {
        GrowthReportBirthInputFragment fragment = new GrowthReportBirthInputFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_area, fragment, GrowthReportBirthInputFragment.class.getName());
        transaction.addToBackStack(GrowthReportBirthInputFragment.class.getName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Replaces fragment_area without adding to the back stack, so back from this fragment finishes
     * the activity.
     */
    public void showFragment() {
        GrowthReportFragment fragment = new GrowthReportFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_area, fragment, GrowthReportFragment.class.getName());
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.growth_report;
    }
}
