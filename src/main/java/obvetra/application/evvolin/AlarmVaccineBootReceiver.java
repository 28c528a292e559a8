package obvetra.application.evvolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A reboot clears every alarm, so the vaccination reminders kept by AlarmVaccine are set again
 * once the device has started.
 */
public class AlarmVaccineBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmVaccine.setAllAlarmFromShared(context);
        }
    }
}
