package obvetra.application.evvolin;

import android.app.Application;

import obvetra.application.evvolin.backend.api.BackendApi;

/**
 * Sets up the backend's singletons and the settings in every process, also where a widget, an
 * alarm, a notification or a restored screen starts it rather than the launcher (EvvoLin).
 */
public class EvvoLinApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BackendApi.init(this);
        SettingsUtil.initializeInstance(this);
    }
}
