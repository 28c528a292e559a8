/*
 * Builds a dialog listing a baby's anniversaries from AnniversaryHelper. The list is computed
 * once, at construction, from the baby's birth time and the current time. Entries before the day
 * cut-off are dimmed, and the list opens at the first entry not past. The Builder collects the
 * baby id, and its show creates and shows a new dialog whose close button dismisses it.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.anniversary.AnniversaryHelper;
import obvetra.application.evvolin.data.anniversary.AnniversaryItem;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * The full list of a baby's anniversaries, from birth on, with the days already past dimmed and
 * the list opened at the next one.
 */
public class AnniversaryListDialog {
    private final Activity mActivity;
    private final Dialog mDialog;

    public AnniversaryListDialog(Activity activity, String babyId) {
        mActivity = activity;

        mDialog = new Dialog(activity, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_anniversary_list);
        // Full width, with the height fitting the list.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // An unknown baby falls back to the first one, as everywhere BabyListManager is asked.
        BabyListItem baby = BabyListManager.getInstance().getBabyListItem(babyId);
        // One timestamp feeds both the list and the cut-off, so the two agree even when the clock
        // crosses a boundary during construction.
        long now = System.currentTimeMillis();
        ArrayList<AnniversaryItem> items = AnniversaryHelper.getInstance(activity,
                baby.getBabyProfileResult().getBirthMillisInCurrentTimezone()).makeList(now);

        // The cut-off is the value EvvoLinUtils derives from now, not now itself. It drives both
        // the starting row and the dimming, so the two always agree.
        final long today = EvvoLinUtils.getStartMillisFromDayMillis(now);
        int next = 0;
        // Stops at the first entry that is not before the cut-off, so next counts the leading past
        // entries. If every entry is past, next equals items.size().
        while (next < items.size() && items.get(next).millis < today) {
            next++;
        }

        ListView listView = mDialog.findViewById(R.id.lvAnniversary);
        // Layout id 0 is passed because getView inflates its own row layout and never calls the
        // superclass's getView.
        listView.setAdapter(new ArrayAdapter<AnniversaryItem>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is. Alpha is set again on every call, so a row
                // reused from a past entry does not keep its dimming.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_anniversary_short, parent, false);
                }
                AnniversaryItem item = getItem(position);
                TextView tvDays = convertView.findViewById(R.id.tvDays);
                TextView tvDate = convertView.findViewById(R.id.tvDate);
                tvDays.setText(item.title);
                tvDate.setText(item.date);
                // Past entries are drawn at 0.4 alpha, and the rest fully opaque.
                float alpha = item.millis < today ? 0.4f : 1f;
                tvDays.setAlpha(alpha);
                tvDate.setAlpha(alpha);
                return convertView;
            }
        });
        // Opens the list at the first entry on or after the cut-off.
        listView.setSelection(next);

        mDialog.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void dismiss() {
        // Does nothing when the dialog is already hidden or the activity is finishing, so a late
        // close click has no effect then.
        if (mDialog.isShowing() && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Each show call builds a new dialog, so the anniversary list and cut-off are recomputed every
     * time.
     */
    public static class Builder {
        private final Activity activity;
        private String babyId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setBabyId(String babyId) {
            this.babyId = babyId;
            return this;
        }

        public void show() {
            new AnniversaryListDialog(activity, babyId).show();
        }
    }
}
