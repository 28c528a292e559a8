package obvetra.application.evvolin;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that stand alone, without the navigation drawer, and of BaseActivity: it
 * records the lifecycle steps for crash reports and applies keep-screen-on. Subclasses set their
 * own content view, so window features can still be requested in their onCreate.
 */
public abstract class StandaloneBaseActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle steps are recorded so crash reports show the last screen state.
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
        // The keep-screen-on flag is applied again on every resume.
        Util.setFlagFromKeepScreenOn(this);
    }
}
