package obvetra.application.evvolin.ui.vaccine;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;

/**
 * One status choice of the vaccine status dialog (viNone, viNot, viAlarm or viShot): it shows the
 * icon of its status, full when selected and faded otherwise.
 */
public class VaccineIconView extends AppCompatImageView {
    private static final float ALPHA_UNSELECTED = 0.3f;

    public VaccineIconView(Context context) {
        this(context, null);
    }

    public VaccineIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VaccineIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
        setImageResource(VaccineListItemHelper.getStatusResId(context, getStatus()));
        setSelected(false);
    }

    /**
     * The status that this view stands for, from its id; the "not given" choice is stored as "skip".
     */
    private String getStatus() {
        int id = getId();
        if (id == R.id.viNot) {
            return "skip";
        } else if (id == R.id.viAlarm) {
            return VaccineListItemHelper.STATUS_ALARM;
        } else if (id == R.id.viShot) {
            return VaccineListItemHelper.STATUS_SHOT;
        }
        return VaccineListItemHelper.STATUS_NONE;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : ALPHA_UNSELECTED);
    }
}
