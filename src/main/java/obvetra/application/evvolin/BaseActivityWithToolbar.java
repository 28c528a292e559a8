/*
 * Inflates the layout a subclass names and, if it holds a view with id toolbar, installs it as the
 * action bar with a back arrow that finishes the activity. Lifecycle hooks add crash-log entries
 * tagged with the concrete class name and reapply the keep-screen-on flag on every resume.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class BaseActivityWithToolbar extends AppCompatActivity {
    private static String TAG = "BaseActivityWithToolbar";

    @LayoutRes
    protected abstract int getLayoutResId();

    protected Toolbar getToolbar() {
        return (Toolbar)findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar runs, since its findViewById lookup searches
        // this content view.
        setContentView(getLayoutResId());
        setupToolbar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.addLogForCrash(this.getClass().getSimpleName() + " - onPause()");
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Util.addLogForCrash("[" + this.getClass().getSimpleName() + "] " + "onRestoreInstanceState()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.addLogForCrash(this.getClass().getSimpleName() + " - onResume()");
        Util.setFlagFromKeepScreenOn(this);
    }

    /**
     * Layouts without a toolbar id are left alone: no action bar is set and no back arrow appears.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
