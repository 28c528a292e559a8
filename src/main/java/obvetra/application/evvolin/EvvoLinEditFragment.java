/*
 * Builds an editor for one baby-activity record from the fragment arguments, shows only the editor
 * views that fit the record's type, and writes the edited record back. The views and this fragment
 * share one DailyRecordItem: the views change it as the user works, and doSave copies in what the
 * views hold only themselves, derives the standard amounts and the sleep target date, then hands
 * off to SaveTask. StartTimeView is the hub for times: spent-time callbacks and the end-time
 * dialog feed it new ends or starts, while onStartTimeChanged pushes a new start back into the
 * spent time. SaveTask uploads a newly picked photo off the UI thread, writes the database and
 * resets hungry alarms for feeding types; finishWithSync then starts an up-sync and closes the
 * activity.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.dialog.DiaperSettingDialog;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.DailyItemEditor.AmountView;
import obvetra.application.evvolin.ui.DailyItemEditor.DiaperTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.DriedMilkAmountView;
import obvetra.application.evvolin.ui.DailyItemEditor.HospitalTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.ItemNameView;
import obvetra.application.evvolin.ui.DailyItemEditor.MotherMilkSpentTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.PictureView;
import obvetra.application.evvolin.ui.DailyItemEditor.PumpingAmountView;
import obvetra.application.evvolin.ui.DailyItemEditor.QuickMemoLayout;
import obvetra.application.evvolin.ui.DailyItemEditor.SleepTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.SpentTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.StartTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.TimeChangedHelper;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

/**
 * Edits one record of EvvoLinEditActivity. The arguments are "days", the baby's age in days, and
 * "DailyRecordItem", the record, which every editor view changes in place. Only the views that fit
 * the record's type are shown. Save and delete go to the local database, then up to the server;
 * the activity ends with RESULT_OK and the record's temp id under EXTRA_KEY_TEMP_ID.
 */
public class EvvoLinEditFragment extends Fragment {

    private static final String TAG = "EvvoLinEditFragment";

    public static final String EXTRA_KEY_TEMP_ID = "extra_key_temp_id";

    /**
     * Used only by mOnAddAlarm, as the fallback for working out the feeding interval; it is 0 when
     * the arguments lack "days".
     */
    private int mDays;
    /**
     * The one record every view edits in place; doSave fills in the rest and SaveTask writes this
     * same object to the database.
     */
    private DailyRecordItem mItem;
    /**
     * Set in onCreateView before initViews, because every has*() check and type branch reads it;
     * it stays null if the record was missing.
     */
    private String mType;
    /**
     * Must be set before onCreateView, since initViews attaches the picker listener only when this
     * is non-null; without it a picked photo never reaches mPictureView.
     */
    private PhotoAlbumManager mPhotoAlbumManager;
    private ActivityRecordDatabaseHelper mDbHelper;

    /**
     * Always shown; the spent-time callbacks and the end-time dialog all report their results to
     * this view.
     */
    private StartTimeView mStartTimeView;
    /**
     * These editor fields stay null unless the record's type shows them; readSpentTimes and doSave
     * use null to mean "not shown".
     */
    private MotherMilkSpentTimeView mMotherMilkSpentTimeView;
    private PumpingAmountView mPumpingAmountView;
    private ItemNameView mItemNameView;
    private AmountView mAmountView;
    private SpentTimeView mSpentTimeView;
    private EditText mEtTemperature;
    private PictureView mPictureView;
    private EditText mEtMemo;

    /**
     * Raised in SaveTask.onPreExecute and lowered in onPostExecute, so a second tap on Save while
     * a save is running does nothing.
     */
    private boolean mIsSaving = false;

    /**
     * The framework recreates fragments through a public no-argument constructor, so the record is
     * passed in the arguments Bundle rather than here.
     */
    public EvvoLinEditFragment() {
    }

    public void setPhotoAlbumManager(PhotoAlbumManager photoAlbumManager) {
        mPhotoAlbumManager = photoAlbumManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments mItem stays null, and onCreateView then closes the activity.
        if (args != null) {
            mDays = args.getInt("days", 0);
            mItem = (DailyRecordItem) args.getSerializable("DailyRecordItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.records_edit_fragment, container, false);
        // The root is still returned so the fragment has a view while the activity finishes.
        if (mItem == null) {
            // The activity could not hand over the record.
            Log.e(TAG, "No record to edit");
            getActivity().finish();
            return root;
        }
        // The application context is passed, as it outlives this activity.
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());
        mType = mItem.getType();
        initViews(root);
        return root;
    }

    private boolean isTwoSidedType() {
        return ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_FEED.equals(mType) || ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_PUMP.equals(mType);
    }

    /**
     * The dried-milk type is among these and gets DriedMilkAmountView in place of the plain amount
     * view; weaning and snack have both an amount and an item name.
     */
    private boolean hasAmount() {
        return ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_BOTTLE.equals(mType) || ActivityRecordDatabaseHelper.KEY_DRY_MILK.equals(mType)
                || ActivityRecordDatabaseHelper.KEY_MILK.equals(mType) || ActivityRecordDatabaseHelper.KEY_WATER.equals(mType)
                || ActivityRecordDatabaseHelper.KEY_FOOD.equals(mType) || ActivityRecordDatabaseHelper.KEY_SNACK.equals(mType);
    }

    private boolean hasItemName() {
        return ActivityRecordDatabaseHelper.KEY_FOOD.equals(mType) || ActivityRecordDatabaseHelper.KEY_SNACK.equals(mType)
                || ActivityRecordDatabaseHelper.KEY_PLAY.equals(mType) || ActivityRecordDatabaseHelper.KEY_ETC.equals(mType);
    }

    /**
     * The types SpentTimeView has titles for.
     */
    private boolean hasSpentTime() {
        // Breast feeding and pumping are not listed; they use MotherMilkSpentTimeView instead of
        // this view.
        return hasAmount() || ActivityRecordDatabaseHelper.KEY_SLEEP.equals(mType) || ActivityRecordDatabaseHelper.KEY_BATH.equals(mType)
                || ActivityRecordDatabaseHelper.KEY_PLAY.equals(mType) || ActivityRecordDatabaseHelper.KEY_ETC.equals(mType);
    }

    /**
     * The start time view is set up first, because the spent-time callbacks registered below call
     * into mStartTimeView.
     */
    private void initViews(View root) {
        final Activity activity = getActivity();

        mStartTimeView = root.findViewById(R.id.records_edit_start_time);
        mStartTimeView.init(mItem);
        mStartTimeView.setOnStartTimeChanged(new StartTimeView.OnStartTimeChanged() {
            @Override
            public void onChanged(long startTime) {
                onStartTimeChanged(startTime);
            }
        });
        // A tap on the end time opens this fragment's own dialog instead of one inside
        // StartTimeView.
        mStartTimeView.setOnRequestEndTimeChange(new StartTimeView.OnRequestEndTimeChange() {
            @Override
            public void onRequestEndTimeChange(long startTime) {
                showEndTimeDialog(startTime);
            }
        });

        if (isTwoSidedType()) {
            mMotherMilkSpentTimeView = root.findViewById(R.id.records_edit_mother_milk_spent_time);
            mMotherMilkSpentTimeView.setVisibility(View.VISIBLE);
            mMotherMilkSpentTimeView.init(mItem);
            mMotherMilkSpentTimeView.setOnAddAlarm(mOnAddAlarm);
            // A change of either side, the duration or the direction recomputes the end, unless
            // the user has set the end himself.
            mMotherMilkSpentTimeView.setOnMotherMilkRecordChanged(new MotherMilkSpentTimeView.OnMotherMilkRecordChanged() {
                @Override
                public void onDurationChanged(int addedTime, boolean isRightClicked) {
                    updateEndTimeFromSpentTime();
                }

                @Override
                public void onSpentTimeChanged(int spentTime, int spentTime2) {
                    updateEndTimeFromSpentTime();
                }

                @Override
                public void onDirectionChanged(String direction) {
                    updateEndTimeFromSpentTime();
                }

                // The view's own calculation gives an end directly, which is set as an explicit
                // end.
                @Override
                public void onCalculationClicked(long endMillis) {
                    mStartTimeView.onEndTimeChanged(TimeChangedHelper.TYPE_END_TIME, endMillis);
                }
            });
        }

        if (ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_PUMP.equals(mType)) {
            mPumpingAmountView = root.findViewById(R.id.records_edit_pumping_amount);
            mPumpingAmountView.setVisibility(View.VISIBLE);
            // No listener is given, so the pumping amounts are only read from the view when
            // saving.
            mPumpingAmountView.init(mItem, false, null);
        }

        if (hasItemName()) {
            mItemNameView = root.findViewById(R.id.records_edit_item_name);
            mItemNameView.setVisibility(View.VISIBLE);
            mItemNameView.init(mItem);
            mItemNameView.setOnAddAlarm(mOnAddAlarm);
        }

        if (hasAmount()) {
            // Both amount views are held in mAmountView; doSave checks for DriedMilkAmountView to
            // store its target amount too.
            int amountViewId = ActivityRecordDatabaseHelper.KEY_DRY_MILK.equals(mType) ? R.id.records_edit_dried_milk_amount : R.id.records_edit_amount;
            mAmountView = root.findViewById(amountViewId);
            mAmountView.setVisibility(View.VISIBLE);
            mAmountView.init(mItem);
            mAmountView.setOnAddAlarm(mOnAddAlarm);
        }

        if (hasSpentTime()) {
            mSpentTimeView = root.findViewById(R.id.records_edit_spent_time);
            mSpentTimeView.setVisibility(View.VISIBLE);
            mSpentTimeView.init(mItem, false, new SpentTimeView.OnSpentTimeChanged() {
                @Override
                public void onSpentTimeChanged(int durationMinutes) {
                    // Only this callback writes the minutes into the record at once; the others
                    // leave the record alone and let readSpentTimes read the view.
                    mItem.setSpentTime(durationMinutes);
                    updateEndTimeFromSpentTime();
                }

                @Override
                public void onExpansionChanged(boolean expanded) {
                    updateEndTimeFromSpentTime();
                }

                @Override
                public void onDurationChanged(int changedMinutes) {
                    updateEndTimeFromSpentTime();
                }

                @Override
                public void onCalculationClicked(long changedMillis) {
                    mStartTimeView.onEndTimeChanged(TimeChangedHelper.TYPE_END_TIME, changedMillis);
                }
            });
        }

        if (ActivityRecordDatabaseHelper.KEY_DIAPER.equals(mType)) {
            DiaperTypeView diaperTypeView = root.findViewById(R.id.records_edit_diaper_type);
            diaperTypeView.setVisibility(View.VISIBLE);
            diaperTypeView.init(mItem, new DiaperTypeView.OnDiaperViewChangedListener() {
                @Override
                public void onCheckChanged(String diaperType) {
                }

                @Override
                public void onSettingClick() {
                    showDiaperSettingDialog();
                }
            });
        }

        if (ActivityRecordDatabaseHelper.KEY_SLEEP.equals(mType)) {
            SleepTypeView sleepTypeView = root.findViewById(R.id.records_edit_sleep_type);
            sleepTypeView.setVisibility(View.VISIBLE);
            sleepTypeView.init(mItem, null);
        }

        if (ActivityRecordDatabaseHelper.KEY_HOSPITAL.equals(mType)) {
            HospitalTypeView hospitalTypeView = root.findViewById(R.id.records_edit_hospital_type);
            hospitalTypeView.setVisibility(View.VISIBLE);
            hospitalTypeView.init(mItem, null);
        }

        if (ActivityRecordDatabaseHelper.KEY_TEMPERATURE.equals(mType)) {
            root.findViewById(R.id.records_edit_temperature).setVisibility(View.VISIBLE);
            // mEtTemperature is non-null only for temperature records; doSave uses that as its cue
            // to read and check the value.
            mEtTemperature = root.findViewById(R.id.records_edit_temperature_value);
            ((TextView) root.findViewById(R.id.records_edit_temperature_unit)).setText(UnitUtils.getTempUnit(activity));
            // A new record starts at the normal body temperature, shown in the chosen unit.
            float temperature = (mItem.getAmount() > 0) ? UnitUtils.convertTemperatureValue(mItem.getAmount(), mItem.getVolumeUnit())
                    : UnitUtils.convertTemperatureValue(ActivityRecordDatabaseHelper.DEFAULT_TEMP_C, ActivityRecordDatabaseHelper.KEY_TEMP_UNIT_C);
            mEtTemperature.setText(getString(R.string.records_temperature_value, temperature));
        }

        // Shown for every type; picking a photo goes through PhotoAlbumManager, whose single
        // result arrives at the listener set below.
        mPictureView = root.findViewById(R.id.records_edit_picture);
        mPictureView.init(activity, mItem, new PictureView.ImageChangedListener() {
            @Override
            public void onImageChanged(PictureView sender) {
                PhotoAlbumManager.startForThread(getActivity());
            }

            @Override
            public void onImageDeleted(PictureView sender) {
                sender.removeImageInfo();
            }
        });
        if (mPhotoAlbumManager != null) {
            // The activity hands the picker's result over to here.
            mPhotoAlbumManager.setListener(new PhotoAlbumManager.OnGetImageListener() {
                @Override
                public void onGetImages(ArrayList<String> uris) {
                }

                // The picked uri becomes the changed image info that SaveTask reads when the
                // record is saved.
                @Override
                public void onOneGetImage(String uri) {
                    mPictureView.setChangedImageInfoForLocal(uri);
                    mPictureView.refresh(mPictureView.getChangedImageInfo());
                }
            });
        }

        mEtMemo = root.findViewById(R.id.etMemo);
        mEtMemo.setText(mItem.getMemo());
        QuickMemoLayout quickMemoLayout = root.findViewById(R.id.records_edit_quick_memo);
        // The quick memo layout is handed the memo field and the record's type.
        quickMemoLayout.init(mType, mEtMemo, activity, null);

        root.findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        root.findViewById(R.id.btDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        root.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });
    }

    /**
     * The record's spent minutes as the shown editor has them: both sides for breast feeding and
     * pumping, the one field of SpentTimeView, which gives 0 while it is collapsed.
     */
    private int[] readSpentTimes() {
        // Breast feeding and pumping have two values, one per side.
        if (mMotherMilkSpentTimeView != null) {
            MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.getSpentTime();
            return new int[]{spentTime.time, spentTime.time2};
        } else if (mSpentTimeView != null) {
            // The second slot is 0 because SpentTimeView has one field.
            return new int[]{mSpentTimeView.getSpentTime(), 0};
        }
        // Types with neither editor, such as diaper or temperature, keep the record's stored
        // minutes.
        return new int[]{mItem.getSpentTime(), mItem.getSpentTime2()};
    }

    /**
     * The end follows the start and the spent time, unless the user set the end himself. A record
     * whose times are not touched keeps its end, such as the one its stopwatch gave it.
     */
    private void updateEndTimeFromSpentTime() {
        // An end the user set stays; only its spent time follows a change of start, in
        // onStartTimeChanged.
        if (mStartTimeView.isEndTimeActivated()) {
            return;
        }
        int[] spentTimes = readSpentTimes();
        // The new end is tagged TYPE_SPENT_TIME, so StartTimeView is told the spent time caused
        // it.
        mStartTimeView.onEndTimeChanged(TimeChangedHelper.TYPE_SPENT_TIME, TimeChangedHelper.getEndTime(mItem, spentTimes[0], spentTimes[1]));
    }

    /**
     * A set end stays where it is and the spent time is taken from the new span; otherwise the
     * end moves with the start.
     */
    private void onStartTimeChanged(long startTime) {
        if (!mStartTimeView.isEndTimeActivated()) {
            updateEndTimeFromSpentTime();
            return;
        }
        // The end is fixed here, so the spent time is the span from the new start to that end,
        // worked out by whichever editor is shown.
        long endTime = mItem.getEndMillis();
        if (mMotherMilkSpentTimeView != null) {
            MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.calculateSpentTimeForStartMillis(startTime, endTime);
            mMotherMilkSpentTimeView.setSpentTime(spentTime.time, spentTime.time2);
        } else if (mSpentTimeView != null) {
            mSpentTimeView.onSpentTimeChanged(TimeChangedHelper.TYPE_START_TIME, TimeChangedHelper.getSpentTime(mType, startTime, endTime));
        } else {
            // Types with no spent-time editor get the span written straight into the record.
            mItem.setSpentTime(TimeChangedHelper.getExplicitSpentTime(endTime, startTime));
        }
    }

    /**
     * Sets the end time. With "adjust the spent time too" checked the spent time becomes the new
     * span; otherwise the spent time stays and the start moves.
     */
    private void showEndTimeDialog(final long startTime) {
        final Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_datetime_picker);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.records_edit_end_time);

        final DateTimePicker dateTimePicker = dialog.findViewById(R.id.dateTimePicker);
        // The picker opens on the current end, or on the start when the end is not after it, for
        // example when no end was set yet.
        long endTime = mItem.getEndMillis() > startTime ? mItem.getEndMillis() : startTime;
        dateTimePicker.setTimeInMillis(endTime);
        // The picker runs in end-time mode and uses the 24-hour format when Util.is24Format
        // reports it for the activity.
        dateTimePicker.initMode(DateTimePicker.MODE_END_TIME_PICKER);
        dateTimePicker.setIs24HourView(Util.is24Format(activity));

        dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimePicker.clearFocus();
                long newEndTime = dateTimePicker.getTimeInMillis();
                // An end before the start is refused and the dialog stays open; an end equal to
                // the start is accepted.
                if (newEndTime < mItem.getMillis()) {
                    Util.showToast(activity, getString(R.string.records_end_before_start));
                    return;
                }
                // getSyncSpentTime carries the "adjust the spent time too" choice on to
                // applyEndTime.
                applyEndTime(newEndTime, dateTimePicker.getSyncSpentTime());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void applyEndTime(long endTime, boolean adjustSpentTime) {
        long startTime = mItem.getMillis();
        // Without adjusting, the spent time stays and TimeChangedHelper works out the start that
        // fits the new end.
        if (!adjustSpentTime) {
            long newStartTime = TimeChangedHelper.getStartTime(mItem, endTime);
            mStartTimeView.onStartTimeChanged(TimeChangedHelper.TYPE_END_TIME, newStartTime);
        } else if (mMotherMilkSpentTimeView != null) {
            MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.calculateSpentTimeForEndMills(startTime, endTime);
            mMotherMilkSpentTimeView.setSpentTime(spentTime.time, spentTime.time2);
        } else if (mSpentTimeView != null) {
            // SpentTimeView gets the new end and the span from start to end, which
            // TimeChangedHelper computes for this record type.
            mSpentTimeView.onEndTimeChanged(TimeChangedHelper.TYPE_END_TIME, endTime);
            mSpentTimeView.onSpentTimeChanged(TimeChangedHelper.TYPE_END_TIME, TimeChangedHelper.getSpentTime(mType, startTime, endTime));
        } else {
            mItem.setSpentTime(TimeChangedHelper.getExplicitSpentTime(endTime, startTime));
        }
        // The end is set last, in every branch, after the start or the spent time has been brought
        // in line with it.
        mStartTimeView.onEndTimeChanged(TimeChangedHelper.TYPE_END_TIME, endTime);
    }

    /**
     * Shows the current short-press and long-press diaper types and stores the new choice app-wide
     * through EvvoLin when one is picked.
     */
    private void showDiaperSettingDialog() {
        final Context context = getActivity().getApplicationContext();
        new DiaperSettingDialog(getActivity())
                .setShortType(EvvoLin.getDiaperTypeForPress(context, false))
                .setLongType(EvvoLin.getDiaperTypeForPress(context, true))
                .setListener(new DiaperSettingDialog.OnDiaperTypeSelectListener() {
                    @Override
                    public void onDiaperTypeSelected(DiaperSettingDialog dialog) {
                        EvvoLin.saveDiaperTypesForPress(context, dialog.getSelectedShortType(), dialog.getSelectedLongType());
                    }
                })
                .getDialog().show();
    }

    /**
     * Opens the alarm screen at the time the next feeding is due: the record's start plus the
     * feeding interval the widget setting or the baby's age gives.
     */
    private final View.OnClickListener mOnAddAlarm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long interval;
            int intervalInMinutes = SettingsUtil.getInstance().getWidgetIntervalInt();
            // A widget interval from 30 to 360 minutes, both included, wins; for example 180
            // minutes gives 180 * 60 * 1000 = 10,800,000 ms, so the alarm is suggested three hours
            // after the record's start. Values outside that range fall back to the age-based
            // interval.
            if (intervalInMinutes >= 30 && intervalInMinutes <= 6 * 60) {
                interval = intervalInMinutes * 60 * 1000L;
            } else if (ActivityRecordDatabaseHelper.KEY_DRY_MILK.equals(mType)) {
                // Dried milk has its own age-based interval, separate from the other feeding
                // types.
                interval = EvvoLinUtils.getFeedIntervalForDryMilkByAge(mDays);
            } else {
                interval = EvvoLinUtils.getFeedIntervalByAge(mDays);
            }
            Intent intent = new Intent(getActivity(), AlarmMain.class);
            // The extra is an absolute time in milliseconds: the record's start plus the interval.
            intent.putExtra("extra_key_recommended_time", mItem.getMillis() + interval);
            startActivity(intent);
        }
    };

    /**
     * Leaves the editor; nothing of the edit is kept.
     */
    public void doCancel() {
        // getActivity() is null once the fragment is detached, and then there is nothing to
        // finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void confirmDelete() {
        // The confirmation message names the record's type through the database helper.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.delete_req, mDbHelper.getStringByKey(getActivity(), mType)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete();
                    }
                })
                .show();
    }

    private void doDelete() {
        // The delete runs at once on the UI thread, unlike a save, which goes through SaveTask.
        mDbHelper.deleteEvent(mItem.getRowId(), false);
        // A feeding record can change when the next hunger alarm is due, so the alarms are set
        // again for the record's baby.
        if (mDbHelper.isFeedingType(mType)) {
            AlarmHungry.setHungryAlarms(getActivity().getApplicationContext(), mItem.getBabyOid());
        }
        // A delete ends the activity with the same RESULT_OK and temp id as a save.
        finishWithSync();
    }

    /**
     * Reads what the views keep to themselves into the record, then stores it. A newly picked
     * photo is uploaded first, so the record only ever names a server image.
     */
    private void doSave() {
        // Until the running SaveTask has finished, further taps on Save are ignored.
        if (mIsSaving) {
            return;
        }
        Context context = getActivity().getApplicationContext();

        if (mAmountView != null) {
            float amount = mAmountView.getAmount();
            mItem.setAmountWithUnit(amount, mAmountView.getUnit());
            // Weaning and snack may be weighed; the remembered amounts are volumes.
            if (!ActivityRecordDatabaseHelper.KEY_FOOD.equals(mType) && !ActivityRecordDatabaseHelper.KEY_SNACK.equals(mType)) {
                AmountPref.putAmountToPref(context, mType, amount);
            }
            if (mAmountView instanceof DriedMilkAmountView) {
                ((DriedMilkAmountView) mAmountView).saveTargetAmount();
            }
        }
        // Pumping is not an amount type, so mAmountView is null here and the pumping total is not
        // overwritten; the left and right amounts are stored along with it.
        if (mPumpingAmountView != null) {
            mItem.setAmountWithUnit(mPumpingAmountView.getAmount(), mPumpingAmountView.getUnit());
            mItem.setLeftAmount(mPumpingAmountView.getLeftAmount());
            mItem.setRightAmount(mPumpingAmountView.getRightAmount());
            AmountPref.putAmountToPref(context, mType, mPumpingAmountView.getAmount());
        }
        if (mEtTemperature != null) {
            // The text is parsed by locale, so a decimal comma is read as well as a decimal point.
            float temperature = Util.parseFloatByLocale(mEtTemperature.getText().toString());
            // The limits are the Celsius constants converted the same way as the shown value, so
            // the check works in the user's unit.
            if (temperature < UnitUtils.convertTemperatureValue(ActivityRecordDatabaseHelper.MIN_TEMP_C, ActivityRecordDatabaseHelper.KEY_TEMP_UNIT_C)
                    || temperature > UnitUtils.convertTemperatureValue(ActivityRecordDatabaseHelper.MAX_TEMP_C, ActivityRecordDatabaseHelper.KEY_TEMP_UNIT_C)) {
                Util.showToast(getActivity(), getString(R.string.records_temperature_out_of_range));
                // Only temperature records reach this return, and they show no amount or pumping
                // view, so the record is still unchanged and the user can correct the value and
                // save again.
                return;
            }
            // The value is stored with the system temperature unit, the unit it was typed in.
            mItem.setAmountWithUnit(temperature, UnitUtils.getSystemTemperatureUnit(context));
        }
        if (mItemNameView != null) {
            mItem.setItemName(mItemNameView.getItemName());
        }
        // Spent times are copied only when an editor is shown; otherwise the record keeps what the
        // time callbacks already wrote into it.
        if (mMotherMilkSpentTimeView != null || mSpentTimeView != null) {
            int[] spentTimes = readSpentTimes();
            mItem.setSpentTime(spentTimes[0]);
            mItem.setSpentTime2(spentTimes[1]);
        }
        if (ActivityRecordDatabaseHelper.KEY_SLEEP.equals(mType)) {
            // This must come after the spent times are copied, because the sleep target date
            // depends on the start, the spent time and the sleep value.
            mItem.setTargetDate(ActivityRecordDatabaseHelper.getTargetDateOfSleep(mItem.getMillis(), mItem.getSpentTime(), mItem.getSleep()));
        }
        if (ActivityRecordDatabaseHelper.KEY_HOSPITAL.equals(mType)) {
            // The hospital kind is kept in the details too, as a new record has it.
            Gson gson = new Gson();
            // Empty details give a fresh object, and so does JSON that Gson parses to null; any
            // other stored fields are kept and only the hospital type is replaced.
            OptionHospital optionHospital = TextUtils.isEmpty(mItem.getHospitalDetails()) ? null : gson.fromJson(mItem.getHospitalDetails(), OptionHospital.class);
            if (optionHospital == null) {
                optionHospital = new OptionHospital();
            }
            optionHospital.setHospital_type(mItem.getHospitalType());
            mItem.setHospitalDetails(gson.toJson(optionHospital, OptionHospital.class));
        }

        // Temperatures are degrees, not volumes, so their standard values are the raw ones.
        if (ActivityRecordDatabaseHelper.KEY_TEMPERATURE.equals(mType)) {
            mItem.setAmountStd(mItem.getAmount());
            mItem.setLeftAmountStd(mItem.getLeftAmount());
            mItem.setRightAmountStd(mItem.getRightAmount());
        } else {
            // Every other type is converted from the record's volume unit into the standard unit;
            // this comes after all amount setters, so the standard values match the final amounts.
            mItem.setAmountStd(UnitUtils.getVolumeValueInStandardUnit(context, mItem.getAmount(), mItem.getVolumeUnit()));
            mItem.setLeftAmountStd(UnitUtils.getVolumeValueInStandardUnit(context, mItem.getLeftAmount(), mItem.getVolumeUnit()));
            mItem.setRightAmountStd(UnitUtils.getVolumeValueInStandardUnit(context, mItem.getRightAmount(), mItem.getVolumeUnit()));
        }

        // The memo, dirty flag and update time are set on every save, whatever the type.
        mItem.setMemo(mEtMemo.getText().toString());
        mItem.setDirty(1);
        mItem.setUpdatedAt(System.currentTimeMillis());

        // Both image states are captured now; SaveTask decides from them whether to upload, reuse
        // or clear the image id.
        new SaveTask(mPictureView.getChangedImageInfo(), mPictureView.getOriginalImageInfo()).execute();
    }

    /**
     * Uploads a picked photo, then writes the record.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final ImageInfo mChangedImageInfo;
        private final ImageInfo mOriginalImageInfo;
        /**
         * Read in the constructor on the UI thread while the fragment is attached, so
         * doInBackground never calls getActivity().
         */
        private final Context mContext = getActivity().getApplicationContext();
        private ProgressDialog mProgressDialog;

        SaveTask(ImageInfo changedImageInfo, ImageInfo originalImageInfo) {
            mChangedImageInfo = changedImageInfo;
            mOriginalImageInfo = originalImageInfo;
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask runs onPreExecute on the UI thread during execute(), so the flag is up
            // before doSave returns.
            mIsSaving = true;
            mProgressDialog = EvvoLinUtils.showCircleProgressDialog(getActivity());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A changed image that is not yet a server image is uploaded first; if the upload
            // fails, nothing is written and the record stays as it was in the database.
            if (mChangedImageInfo != null && !mChangedImageInfo.isSeverImage()) {
                BackendResult<Image> result = ImageApi.uploadActivityImage(new File(mChangedImageInfo.getLocalImagePath()));
                if (!result.isOk() || result.getData() == null) {
                    return false;
                }
                mItem.setImageId(result.getData().get_id());
            } else if (mChangedImageInfo != null) {
                mItem.setImageId(mChangedImageInfo.getServerImageId());
            } else if (mOriginalImageInfo == null) {
                // The photo was removed, or there never was one.
                mItem.setImageId("");
            }
            // With no changed image but an original one, the record's image id is left as it was.
            // The database write and the alarm reset run on the background thread.
            mDbHelper.updateEvent(mItem);
            if (mDbHelper.isFeedingType(mType)) {
                AlarmHungry.setHungryAlarms(mContext, mItem.getBabyOid());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // The flag is lowered before the alive check, so Save works again even if the activity
            // went away during the task.
            mIsSaving = false;
            if (!Util.isActivityAlive(getActivity())) {
                return;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // After a failed upload the editor stays open with its edits, so the user can try Save
            // again.
            if (!saved) {
                Util.showToast(getActivity(), getString(R.string.records_photo_upload_failed));
                return;
            }
            Util.showToast(getActivity(), getString(R.string.save_done));
            finishWithSync();
        }
    }

    /**
     * Sends the change up to the server in the background and ends the editor.
     */
    private void finishWithSync() {
        // The up-sync is started only when a current baby is known; its result is only logged, and
        // the editor does not wait for it.
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        if (babyId != null) {
            ActivityRecordSyncManager.getInstance().upSyncInBackground(babyId, new ActivityRecordSyncManager.OnSyncFinishListener() {
                @Override
                public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                    if (!syncResult.isOK()) {
                        Log.e(TAG, "upSync failed: " + syncResult.getErrorCode());
                    }
                }
            }, null);
        }
        Intent data = new Intent();
        // The caller finds the edited record by this temp id under EXTRA_KEY_TEMP_ID.
        data.putExtra(EXTRA_KEY_TEMP_ID, mItem.getTempId());
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
