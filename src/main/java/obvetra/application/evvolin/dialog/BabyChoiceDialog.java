/*
 * Shows a full-screen list of babies to pick from, then a second dialog to confirm the picked row.
 * setBabies fills the shared adapter with up to MAX_BABY entries built from BabyListItem data,
 * plus one extra entry built from the account's BabyProfile when room remains. getDialog attaches
 * that adapter to a ListView and stores the caller's confirm listener. Tapping a row records its
 * position, and the list OK button opens getConfirmDialog, whose OK button runs the stored
 * listener. selectedBabyId then reports the chosen row's id, and closeDialog dismisses whichever
 * dialogs are still showing.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.model.BabyListItem;

public class BabyChoiceDialog {

    public final static String TAG = "BabyChoiceDialog";
    private Activity mActivity;
    private Context mContext;
    private Dialog mDialog;
    private Dialog mConfirmDialog;
    private ListViewAdapter mAdapter;
    /**
     * Position of the tapped row in the adapter list; -1 means nothing has been tapped yet, which
     * makes the OK button do nothing and selectedBabyId return null.
     */
    private int selectedBabyIndex = -1;

    /**
     * Time of the last accepted OK tap, in SystemClock.elapsedRealtime milliseconds, used to drop
     * taps that come less than one second apart.
     */
    private long mLastClickTime = 0;

    /**
     * Upper limit on list rows, read once from the max_baby integer resource in the constructor;
     * setBabies applies it to both the existing babies and the extra entry.
     */
    private int MAX_BABY = 0;


    /**
     * Listener handed to getDialog and attached to the confirmation dialog's OK button each time
     * getConfirmDialog builds that dialog; it is null until getDialog has run.
     */
    private View.OnClickListener mConfirmListener;

    public BabyChoiceDialog(Activity activity) {
        this.mActivity = activity;
        this.mContext = activity.getApplicationContext();
        mAdapter = new ListViewAdapter();

        MAX_BABY = mContext.getResources().getInteger(R.integer.max_baby);
    }

    /**
     * Dismisses the confirmation dialog before the list dialog, each only if it exists and is
     * still showing, so a second call, or a call before any dialog was built, does nothing.
     */
    public void closeDialog() {
        // 중지된 액티비티에서 다이얼로그 종료 방지 - 크래쉬 방지코드
        if (!Util.isActivityAlive(mActivity)) return;
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Builds a new confirmation dialog for the row at selectedBabyIndex on every call, replacing
     * the previous mConfirmDialog reference, and returns it unshown. The row's image is loaded
     * with a circle crop only when its file exists; otherwise the image from the layout stays.
     */
    public Dialog getConfirmDialog() {
        mConfirmDialog = new Dialog(mActivity, R.style.customDialogTheme);
        mConfirmDialog.setContentView(R.layout.dialog_select_baby_confirm);

        ListViewItem item = (ListViewItem) mAdapter.getItem(selectedBabyIndex);

        ImageView iv = (ImageView) mConfirmDialog.findViewById(R.id.baby_icon);
        TextView babyNameView = (TextView) mConfirmDialog.findViewById(R.id.baby_name);
        TextView babyBirthView = (TextView) mConfirmDialog.findViewById(R.id.baby_birth);
        File f = item.getImageFile();
        if (f != null && f.exists()) {
            Glide.with(mContext.getApplicationContext()).load(f)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(iv);

        }

        String name = item.getName();
        babyNameView.setText(name);
        String babyBirth = item.getBabyBirth();
        String babyGenderText = mContext.getResources().getString(item.getBabyResourceString());
        // Birth text is followed by the gender label in parentheses, the same pattern getView uses
        // for list rows.
        babyBirthView.setText(babyBirth + " (" + babyGenderText + ")");

        // 기존의 베이비를 추가하는 경우와 새로 아기를 추가하는 경우
        TextView T = (TextView) mConfirmDialog.findViewById(R.id.dialog_title);
        // Rows marked old baby are the extra entry built from the account profile and get the
        // create title; rows from the baby list get the plain confirm title.
        if (item.isOldBaby()) {
            T.setText(R.string.select_baby_create_confirm_title);
        } else {
            T.setText(R.string.select_baby_confirm_title);
        }

        Button btOk = (Button) mConfirmDialog.findViewById(R.id.btOk);
        // What OK does is left to the caller's listener; nothing here dismisses either dialog on
        // OK, so the listener must call closeDialog if the dialogs should close.
        btOk.setOnClickListener(mConfirmListener);

        Button btCancel = (Button) mConfirmDialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
            }
        });

        // DISABLE CLOSE BY BACK ACTION
        mConfirmDialog.setCancelable(false);

        // DISABLE CLOSE BY TOUCH OUTSIDE
        mConfirmDialog.setCanceledOnTouchOutside(false);

        return mConfirmDialog;
    }

    /**
     * Builds the full-screen list dialog over the shared adapter and returns it unshown. Rows come
     * from setBabies, and confirmListener is kept for the OK button of every later confirmation
     * dialog.
     */
    public Dialog getDialog(final View.OnClickListener confirmListener) {
        mDialog = new Dialog(mActivity, R.style.customDialogThemeFullScreen);
        mDialog.setContentView(R.layout.dialog_select_baby);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ListView listview = (ListView) mDialog.findViewById(R.id.listView);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Records the row and redraws the list so that getView checks only this row's
                // radio button.
                selectedBabyIndex = position;
                mAdapter.notifyDataSetChanged();
            }
        });

        listview.setAdapter(mAdapter);

        Button btOk = (Button) mDialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(onBabySelectedListener);

        // DISABLE CLOSE BY BACK ACTION
        mDialog.setCancelable(false);

        // DISABLE CLOSE BY TOUCH OUTSIDE
        mDialog.setCanceledOnTouchOutside(false);

        mConfirmListener = confirmListener;

        return mDialog;
    }

    /**
     * Handles OK on the list dialog: with no row picked it does nothing, and otherwise it builds
     * and shows a fresh confirmation dialog for the picked row.
     */
    View.OnClickListener onBabySelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedBabyIndex < 0) return;

            // SystemClock.elapsedRealtime() : at be based for the time since system boot which include the time spent in sleep
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Dialog dialog = getConfirmDialog();
            dialog.show();
        }
    };

    /**
     * Returns null before any row is tapped, and ListViewItem.ADD_BABY instead of a server id when
     * the extra profile entry is picked.
     */
    public String selectedBabyId() {
        if (selectedBabyIndex < 0) return null;

        ListViewItem item = (ListViewItem) mAdapter.getItem(selectedBabyIndex);
        return item.getBabyId();
    }

    /**
     * Rebuilds the adapter rows from scratch: first up to MAX_BABY entries from babies in their
     * given order, then one extra entry from profile if fewer than MAX_BABY rows exist. With a
     * limit of 3, five babies give three rows and no extra entry, while two babies give three rows
     * ending with the extra one.
     */
    public void setBabies(@NonNull ArrayList<BabyListItem> babies, @NonNull BabyProfile profile) {

        mAdapter.mListViewItemList.clear();
        int N = babies.size();

        N = Math.min(MAX_BABY, N);
        for (int i = 0; i < N; i++) {
            BabyListItem b = babies.get(i);
            BabyProfileResult profileResult = b.getBabyProfileResult();

            ListViewItem item = new ListViewItem();
            item.setName(profileResult.getName());
            // A born baby shows its birth date; any other baby shows its due date followed by the
            // scheduled label.
            if (profileResult.isWas_born()) {
                item.setBabyBirth(BabyListItem.getBirthDateFormatForPref(profileResult.getBirthMillisInCurrentTimezone()));
            } else {
                item.setBabyBirth(BabyListItem.getBirthDateFormatForPref(profileResult.getDueDateMillisInCurrentTimezone()) + " " + mContext.getResources().getString(R.string.scheduled));
            }
            item.setImageFile(b.getDownloadedImageForIcon());
            // Entries from the baby list are marked not old baby and keep the server id, which
            // selectedBabyId later returns.
            item.setOldBaby(false);
            item.setBabyId(profileResult.get_id());
            item.setBirth(profileResult.isWas_born());
            item.setBabyGender(profileResult.getGender());

            mAdapter.mListViewItemList.add(item);
        }

        if (mAdapter.mListViewItemList.size() < MAX_BABY) {
            // 최대 아기 수가 넘지 않으면 마지막 필드에 "새로운 아기를 추가..." 목록을 추가한다
            ListViewItem item = new ListViewItem();
            item.setName(profile.getName());
            // The profile holds either a birthday or a due date depending on was_born; a null
            // value falls back to the no-information text.
            String date = null;
            if (profile.isWas_born()) {
                date = profile.getBirthday();
            } else {
                date = profile.getDue_date();
            }

            if (date == null) {
                item.setBabyBirth(mContext.getResources().getString(R.string.no_information));
            } else {
                // 날짜 설정
                try {
                    // Profile dates are parsed as an eight-digit year, month and day string, then
                    // rendered through the same formatter the list entries use, with the scheduled
                    // label appended only when the baby is not yet born.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date birthDate = df.parse(date);

                    StringBuilder dateTemplate = new StringBuilder();
                    dateTemplate.append(BabyListItem.getBirthDateFormatForPref(birthDate.getTime())).append(profile.isWas_born() ? "" : " " + mContext.getResources().getString(R.string.scheduled));
                    item.setBabyBirth(dateTemplate.toString());

                } catch (ParseException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    // If parsing fails, the raw date string is shown as is.
                    item.setBabyBirth(date);
                }
            }

            // The extra entry points at profile_image.jpg in the app's internal files directory;
            // getView hides the image area for this entry, and the confirmation dialog loads the
            // file only if it exists.
            item.setImageFile(new File(mContext.getFilesDir(), "profile_image.jpg"));
            item.setOldBaby(true);
            // ADD_BABY lets callers of selectedBabyId tell this entry apart from a real baby.
            item.setBabyId(ListViewItem.ADD_BABY);
            item.setBirth(profile.isWas_born());
            item.setBabyGender(profile.getGender());
            mAdapter.mListViewItemList.add(item);
        }


    }

    /**
     * Serves the rows built by setBabies to the ListView, using the list position as both the item
     * id and the selection key.
     */
    public class ListViewAdapter extends BaseAdapter {
        // Adapter for list view
        // List View Item에 들어갈 데이터 arraylist
        private ArrayList<ListViewItem> mListViewItemList = new ArrayList<ListViewItem>();

        @Override
        public int getCount() {
            return mListViewItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mListViewItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int pos = position;
            final Context context = parent.getContext();
            View chooseMonthLayout;
            View chooseDateLayout;

            // "listview_item" Layout을 inflate하여 convertView 참조 획득.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.baby_select_dialog_list_item, parent, false);
            }

            chooseMonthLayout = convertView.findViewById(R.id.ly_existBabyInfo);
            chooseDateLayout = convertView.findViewById(R.id.ly_oldBaby);
            ListViewItem listViewItem = mListViewItemList.get(position);
            if (listViewItem.isOldBaby()) {
                chooseMonthLayout.setVisibility(View.GONE);
                chooseDateLayout.setVisibility(View.VISIBLE);
            } else {
                chooseMonthLayout.setVisibility(View.VISIBLE);
                chooseDateLayout.setVisibility(View.GONE);

                // item을 보여합
                ImageView iv = (ImageView) convertView.findViewById(R.id.baby_icon);
                // A missing or absent file falls back to the default profile drawable, so a
                // recycled row never keeps the previous baby's picture.
                if (listViewItem.getImageFile() != null && listViewItem.getImageFile().exists()) {
                    Glide.with(context.getApplicationContext()).load(listViewItem.getImageFile())
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(iv);

                } else {
                    Glide.with(context.getApplicationContext()).load(R.drawable.icn_profile_default)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(iv);
                }

                TextView babyNameView = (TextView) convertView.findViewById(R.id.baby_name);
                TextView babyBirthView = (TextView) convertView.findViewById(R.id.baby_birth);
                babyNameView.setText(listViewItem.getName());
                String babyBirth = listViewItem.getBabyBirth();
                String resourceString = mContext.getResources().getString(listViewItem.getBabyResourceString());
                babyBirthView.setText(babyBirth + " (" + resourceString + ")");
            }

            RadioButton rbtn = (RadioButton) convertView.findViewById(R.id.btRadio);
            // The radio state comes only from selectedBabyIndex, so at most one row is checked at
            // a time.
            if (selectedBabyIndex == pos) {
                rbtn.setChecked(true);
            } else {
                rbtn.setChecked(false);
            }
            return convertView;
        }


    }

    /**
     * Data for one row. babyId defaults to ADD_BABY and isBirth to true until setBabies overrides
     * them.
     */
    public static class ListViewItem {
        public static final String ADD_BABY = "ADD_BABY";
        private String babyId = ADD_BABY;
        private String name;
        private File imageFile;
        private String babyBirth;
        private boolean isOldBaby;
        private boolean isBirth = true;
        private String babyGender;

        public ListViewItem() {
        }

        public String getBabyId() {
            return babyId;
        }

        public void setBabyId(String babyId) {
            this.babyId = babyId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public File getImageFile() {
            return imageFile;
        }

        public void setImageFile(File imageFile) {
            this.imageFile = imageFile;
        }

        public boolean isOldBaby() {
            return isOldBaby;
        }

        public void setOldBaby(boolean oldBaby) {
            isOldBaby = oldBaby;
        }

        public String getBabyBirth() {
            return this.babyBirth;
        }

        public void setBabyBirth(String babyBirth) {
            this.babyBirth = babyBirth;
        }

        public boolean isBirth() {
            return isBirth;
        }

        public void setBirth(boolean isBirth) {
            this.isBirth = isBirth;
        }

        public String getBabyGender() {
            return babyGender;
        }

        public void setBabyGender(String babyGender) {
            this.babyGender = babyGender;
        }

        /**
         * Maps the gender code to a label resource: exactly "M" or "F" give the boy or girl
         * string, and any other non-null value gives the unknown-sex string.
         */
        public int getBabyResourceString() {
            if (babyGender.equals("M")) {
                return R.string.tr_generic_boyBaby;
            } else if (babyGender.equals("F")) {
                return R.string.tr_generic_girlBaby;
            } else {
                return R.string.baby_sex_unknown;
            }
        }
    }
}
