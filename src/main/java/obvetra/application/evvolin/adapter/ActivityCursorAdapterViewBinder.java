/*
 * Binds one row of an activity log list from a cursor. SimpleCursorAdapter calls setViewValue for
 * each bound view, and the view's id decides which columns are read and how that widget is drawn.
 * Most branches fill one widget. The tvTime branch also reaches through the row's view tree to
 * draw the day header, the daily totals, the gap to the previous row and a per-day repeat count.
 * Those counts live in mDailyActivityMap, which persists between binds, so one row can fill a list
 * that other rows read. The binder moves the shared cursor but puts it back before returning.
 */
package obvetra.application.evvolin.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.PatternHelper;

/**
 * Built once per adapter. The 24-hour setting and the baby id are read only in the constructor, so
 * they stay fixed for the binder's life.
 */
public class ActivityCursorAdapterViewBinder implements SimpleCursorAdapter.ViewBinder {

	private static final String TAG = "ActivityViewBinder";

	/**
	 * When true, each row shows the gap to the previous row and a repeat count, and the per-day id
	 * lists are collected.
	 */
	private boolean mIsIntervalPattern = false;

	/**
	 * Cursor position of a row to flash once; -1 means none. It is cleared as soon as that
	 * position is bound in the ivType branch.
	 */
	private int mAnimationRowId = -1;

	private boolean mIs24hFormat = false;

	private PatternHelper mPatternHelper;

	private Context mContext;
	private Activity mActivity;
	private ActivityRecordDatabaseHelper mDbHelper;
	
	private String mCurrentBabyId;
	/**
	 * When true, more rows exist beyond this cursor. A day that runs to the cursor's end may then
	 * be incomplete, so its count list is discarded.
	 */
	private boolean mIsExistNextKey;
	
	// 날짜별 활동 ID 목록 (패턴 카운트용)
	private HashMap<String, ArrayList<String>> mDailyActivityMap;

	/**
	 * Asked to redraw after the previous day's count list is filled from rows above the current
	 * one.
	 */
	private CursorAdapter mCursorAdapter;
	
	/**
	 * Keeps the application context for resources and the database helper. The activity itself is
	 * kept only to post the row animation on its UI thread.
	 */
	public ActivityCursorAdapterViewBinder(Activity activity,
			boolean isPattern, PatternHelper patternHelper,
			CursorAdapter cursorAdapter) {
		
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		
		mDbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);

		mCursorAdapter = cursorAdapter;
		
		mIsIntervalPattern = isPattern;
		mPatternHelper = patternHelper;
		
		mDailyActivityMap = new HashMap<String, ArrayList<String>>();
		mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();

		mIsExistNextKey = false;
		
		mIs24hFormat = Util.is24Format(mContext);

	}

	public boolean is24hFormat() {
		return mIs24hFormat;
	}
	
	/**
	 * Takes effect on the next bind of that cursor position, which flashes the whole item.
	 */
	public void setAnimationRow(int rowId) {
		mAnimationRowId = rowId;
	}

	public void setExistNextKey(boolean existNextKey) {
		mIsExistNextKey = existNextKey;
	}
	
	/**
	 * Returns true when one of the handled view ids was filled; false leaves the view to
	 * SimpleCursorAdapter's default binding. The column index locals start at -1 on every call, so
	 * each branch looks its columns up again.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

		// 컬럼 인덱스 (필요할 때 조회)
		int typeIndex = -1;
		int diaperTypeIndex = -1;
		int posIndex = -1;
		int millisIndex = -1;
		int endMillisIndex = -1;
		int desIndex = -1;
		int foodIndex = -1;
		int spentIndex = -1;
		int spentIndex2 = -1;
		int sleepTypeIndex = -1;
		int pooTypeIndex = -1;
		int hospitalTypeIndex = -1;
		int idIndex = -1;
		int tempIdIndex = -1;
		int imgIdIndex = -1;
		int dirtyIndex = -1;
		

		// Besides the icon, this branch sets the label text and color in a TextView found two
		// parents up and three children down. It depends on the row layout keeping that shape.
		if (view.getId() == R.id.ivType) {

			if (typeIndex < 0) {
				typeIndex = cursor.getColumnIndex("type");
			}

			String type = cursor.getString(typeIndex);

			ImageView ivNewType = (ImageView) view;
			TextView tvSecondInfo = (TextView) ((ViewGroup) (((ViewGroup) (((ViewGroup) (((ViewGroup) view
					.getParent()).getParent())).getChildAt(1))).getChildAt(0))).getChildAt(0);

			int ivImageResourceId = -1;
			String title = null;

			int color;
			int textId = 0;
			
			// The breast feeding label follows the position column. L or R picks one side. LTR,
			// RTL, B and BL=R all count as both. Anything else, including null, falls back to the
			// generic label.
			if ("breast_feeding".equals(type)) {
				ivImageResourceId = R.drawable.daily_buttons_breast_feeding;
				color = mContext.getResources().getColor(R.color.breast_feeding);
				if (posIndex < 0) {
					posIndex = cursor.getColumnIndex("position");
				}

				String pos = cursor.getString(posIndex);
				
				if ("L".equals(pos)) {
					textId = R.string.mother_milk_left;
				} else if ("R".equals(pos)) {
					textId = R.string.mother_milk_right;
				} else if ("LTR".equals(pos)
						|| "RTL".equals(pos)
						|| "B".equals(pos)
						|| "BL=R".equals(pos)) {
					textId = R.string.mother_milk_both;
				} else {
					textId = R.string.mother_milk;
				}
				
			} else if ("pumped_milk".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_pumped;
				color = mContext.getResources().getColor(R.color.pumped);
				textId = R.string.mother_milk_bottle;
			} else if ("pumping".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_pumping;
				color = mContext.getResources().getColor(R.color.pumping);
				
				if (posIndex < 0) {
					posIndex = cursor.getColumnIndex("position");
				}

				String pos = cursor.getString(posIndex);
				
				// Unlike breast feeding, BL=R gets its own "both at once" label here.
				if ("L".equals(pos)) {
					textId = R.string.mother_milk_pump_left;
				} else if ("R".equals(pos)) {
					textId = R.string.mother_milk_pump_right;
				} else if ("LTR".equals(pos)
						|| "RTL".equals(pos)
						|| "B".equals(pos)) {
					textId = R.string.mother_milk_pump_both;
				} else if ("BL=R".equals(pos)) {
					textId = R.string.mother_milk_pump_both_at_once;
				} else {
					textId = R.string.mother_milk_pump;
				}
				
			} else if ("dried_milk".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_dry;
				color = mContext.getResources().getColor(R.color.dry_milk);

				textId = R.string.dry_milk;
			} else if ("weaning".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_weaning;
				color = mContext.getResources().getColor(R.color.weaning);

				textId = R.string.food;
			} else if ("diaper".equals(type)) {
				
				ivImageResourceId = R.drawable.daily_buttons_diaper;
				color = mContext.getResources().getColor(R.color.diaper);

				if (diaperTypeIndex < 0) {
					diaperTypeIndex = cursor
							.getColumnIndex("diaper_type");
				}
				String diaperType = cursor.getString(diaperTypeIndex);
				
				// An empty or unrecognised diaper_type leaves textId at 0, and the check below
				// turns that into the plain diaper label.
				if (!TextUtils.isEmpty(diaperType)) {
					if (diaperType.equals("pee")) {
						textId = R.string.urine;
					} else if (diaperType.equals("poo")) {
						textId = R.string.feces;
					} else if (diaperType.equals("both")) {
						textId = R.string.both_urine_and_feces_title;
					}
				}

				if (textId == 0) {
					textId = R.string.diaper;
				}

			} else if ("sleep".equals(type)) {
				
				ivImageResourceId = R.drawable.daily_buttons_sleeping;
				color = mContext.getResources().getColor(R.color.sleep);

				
				if (sleepTypeIndex < 0) {
					sleepTypeIndex = cursor
							.getColumnIndex("sleep_type");
				}

				String sleepType = cursor.getString(sleepTypeIndex);
				
				// The same fallback applies: any sleep_type other than day or night gives the
				// plain sleep label.
				if (!TextUtils.isEmpty(sleepType)) {
					if (sleepType.equals("day")) {
						textId = R.string.day_of_sleep_type;
					} else if (sleepType.equals("night")) {
						textId = R.string.night_of_sleep_type_title;
					}
				}

				if (textId == 0) {
					textId = R.string.sleep;
				}

			} else if ("bath".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_bath;
				color = mContext.getResources().getColor(R.color.bath);

				textId = R.string.bath;
			} else if ("hospital".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_hospital;
				color = mContext.getResources().getColor(R.color.hospital);

				textId = R.string.hospital;
			} else if ("temperature".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_temperature;
				color = mContext.getResources().getColor(R.color.temperature);

				textId = R.string.temperature;
			} else if ("medicine".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_medicine;
				color = mContext.getResources().getColor(R.color.medicine);

				textId = R.string.medicine;
			} else if ("etc".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_etc;
				color = mContext.getResources().getColor(R.color.etc);

				textId = R.string.etc;

			} else if ("snack".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_snack;
				color = mContext.getResources().getColor(R.color.snack);

				textId = R.string.snack;

			} else if ("milk".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_milk;
				color = mContext.getResources().getColor(R.color.milk);

				textId = R.string.milk;

			} else if ("water".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_water;
				color = mContext.getResources().getColor(R.color.water);

				textId = R.string.water;

			} else if ("play".equals(type)) {

				ivImageResourceId = R.drawable.daily_buttons_play;
				color = mContext.getResources().getColor(R.color.play);

				textId = R.string.play;

			} else {
				// Unknown or null types fall back to the etc icon and color, so the image id is
				// never -1 when it is used below.
				ivImageResourceId = R.drawable.daily_buttons_etc;
				color = mContext.getResources().getColor(R.color.etc);
				textId = R.string.etc;
			}

			if (!TextUtils.isEmpty(title)) {
				tvSecondInfo.setText(title);
			} else if (textId != 0) {

				tvSecondInfo.setText(textId);
			}
			tvSecondInfo.setTextColor(color);

			ivNewType.setImageDrawable(mContext.getResources().getDrawable(
					ivImageResourceId));

			// 처리된 후 애니메이션 처리
			if (mAnimationRowId >= 0 && cursor.getPosition() == mAnimationRowId) {
				// Reset first so the flash plays only once, even when the same position is bound
				// again.
				mAnimationRowId = -1;
				
				// The item that flashes is three levels above the icon.
				ViewGroup vg = (ViewGroup) (((ViewGroup) view.getParent()).getParent()).getParent();
				
				if (vg != null) {
					final ViewGroup itemView = vg;
					
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Repeat count 3 with REVERSE gives four passes of 300 ms: 1.0 to 0.4,
							// back to 1.0, to 0.4, back to 1.0. That is 1.2 s in total, ending
							// fully opaque.
							AlphaAnimation anim = new AlphaAnimation(1.0f, .4f);
							anim.setDuration(300);
							anim.setRepeatCount(3);
							anim.setRepeatMode(Animation.REVERSE);
							
							itemView.startAnimation(anim);
						}
					});
				}
			}
			
			return true;
			
		} else if (view.getId() == R.id.ivPicture) {

			// The camera and sync badges are the second and third children of the picture's
			// parent.
			ViewGroup parent = (ViewGroup) view.getParent();
			ImageView cameraImage = (ImageView) parent.getChildAt(1);
			ImageView syncImage = (ImageView) parent.getChildAt(2);

			if (imgIdIndex < 0) {
				imgIdIndex = cursor
						.getColumnIndex("image_id");
			}

			String pictureId = cursor.getString(imgIdIndex);
			if (TextUtils.isEmpty(pictureId)) {
				cameraImage.setVisibility(View.GONE);
			} else {
				cameraImage.setVisibility(View.VISIBLE);

			}
			
			
			if (dirtyIndex < 0) {
				dirtyIndex = cursor
						.getColumnIndex("dirty");
			}

			// A positive dirty value shows the sync badge; zero or less hides it.
			int needSync = cursor.getInt(dirtyIndex);
			if (needSync > 0) {
				syncImage.setVisibility(View.VISIBLE);
			} else {
				syncImage.setVisibility(View.GONE);

			}

			return true;
		} else if (view.getId() == R.id.tvMemo) {

			TextView et = (TextView) view;

			if (desIndex < 0) {
				desIndex = cursor
						.getColumnIndex("desc");
			}

			// An empty or null desc hides the memo line, so a reused view doesn't keep old text
			// visible.
			String des = cursor.getString(desIndex);
			if (!TextUtils.isEmpty(des)) {
				et.setText(des);
				et.setVisibility(View.VISIBLE);
			} else {
				et.setVisibility(View.GONE);
			}
			
			return true;
		} else if (view.getId() == R.id.tv2ndInfo) {
			
			TextView tvSecond = (TextView) view;

			int secondIndex = cursor
					.getColumnIndex("second_info");			
			// Same rule as the memo: second_info is shown only when non-empty.
			String secondInfo = cursor.getString(secondIndex);
			
			if (!TextUtils.isEmpty(secondInfo)) {
				tvSecond.setText(secondInfo);
				tvSecond.setVisibility(View.VISIBLE);
			} else {
				tvSecond.setVisibility(View.GONE);
			}
			
			return true;
		}

		else if (view.getId() == R.id.tvTime) {

			// Draws the start and end times, the day header with daily totals, the interval to the
			// row above and the repeat count. Every container is reached by fixed parent and child
			// steps from this time view.
			TextView tvTime = (TextView) view;
			ViewGroup parent = (ViewGroup) view.getParent();
			ViewGroup dateTimeContainer = (ViewGroup) (((ViewGroup) parent.getParent())
					.getParent());
			ViewGroup calculatedContainer = (ViewGroup) (dateTimeContainer
					.getChildAt(1));
			
			TextView tvAmPm = (TextView) parent.getChildAt(1);

			// activity_id가 없으면 temp_id를 대신 사용
			if (idIndex < 0) {
				idIndex = cursor
						.getColumnIndex("activity_id");
				tempIdIndex = cursor
						.getColumnIndex("temp_id");
			}

			// Rows without activity_id are identified by temp_id, both here and in the day lists,
			// so the count lookup below matches either kind.
			String activityId = cursor.getString(idIndex);
			
			if (TextUtils.isEmpty(activityId)) {
				activityId = cursor.getString(tempIdIndex);
			}
			
			
			if (millisIndex < 0) {
				millisIndex = cursor
						.getColumnIndex("millis");
			}
			long millis = cursor.getLong(millisIndex);

			if (endMillisIndex < 0) {
				endMillisIndex = cursor
						.getColumnIndex("end_millis");
			}
			long endMillis = cursor.getLong(endMillisIndex);

			if (spentIndex < 0) {
				spentIndex = cursor
						.getColumnIndex("spent_time");
			}
			int spent = cursor.getInt(spentIndex);

			if (spentIndex2 < 0) {
				spentIndex2 = cursor
						.getColumnIndex("spent_time2");
			}
			int spent2 = cursor.getInt(spentIndex2);

			long nowMillis = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
			tvTime.setText(EvvoLinUtils.getTimeDigitalClockString(mContext, cal, mIs24hFormat));

			// In 12-hour mode the AM/PM label is filled separately. In 24-hour mode it is blanked
			// so a reused view shows nothing stale.
			if (!mIs24hFormat) {
				tvAmPm.setText(EvvoLinUtils.getTimeAmPm(mContext, cal));
			} else {
				tvAmPm.setText("");
			}
			
			// The end time shows only when it is at least one minute after the start. Start
			// 10:00:00 with end 10:00:59 hides it; end 10:01:00 shows "~ 10:01". An end of 0 is
			// hidden too.
			TextView tvEndTime = (TextView) (((ViewGroup) calculatedContainer
					.getChildAt(0)).getChildAt(0));

			// 1분이 지난 경우 시간 사용
			if (endMillis >= millis + 60 * 1000) {

				Calendar endCal = Calendar.getInstance();
				endCal.setTimeInMillis(endMillis);

				tvEndTime.setText("~ "
						+ EvvoLinUtils.getTimeDigitalClockString(mContext, endCal, mIs24hFormat));

				tvEndTime.setVisibility(View.VISIBLE);
			} else {
				tvEndTime.setVisibility(View.GONE);

				if (endMillis > 0) {
					Calendar endCal = Calendar.getInstance();
					endCal.setTimeInMillis(endMillis);
				}
			}

			String day = EvvoLinUtils.getDayString(mContext, millis);

			String prevDay = null;
			
			// 이전날로 가기전에 item을 얻어와야함.
			long prevMillis = 0;

			// At the first position, the previous time is now and prevDay stays null. The first
			// row therefore always gets a day header, and its interval runs up to the present.
			// Otherwise the cursor steps back one row to read its time, then steps forward again.
			// If moveToPrevious fails, prevMillis stays 0 and the interval is not shown.
			if (cursor.getPosition() <= 0) {
				prevMillis = System.currentTimeMillis();
			} else {
				if (cursor.moveToPrevious()) {
					prevMillis = cursor.getLong(cursor
							.getColumnIndex("millis"));
					prevDay = EvvoLinUtils.getDayString(mContext, prevMillis);

					cursor.moveToNext();
				}
			}			

			// This is read after returning to the current row, so it is this row's own type.
			String typePrev = cursor.getString(cursor.getColumnIndex("type"));
			
			// Sleep measures the interval from its end when it has spent time and ends after it
			// starts. Feeding types do this only when the widget feed base setting is 1; other
			// types always use the start.
			long lastMillis = millis;
			if ("sleep".equals(typePrev)) {
				if (spent > 0 && millis < endMillis) {
					lastMillis = endMillis;
				}
			} else if ("breast_feeding".equals(typePrev)
					|| "pumped_milk".equals(typePrev)
					|| "dried_milk".equals(typePrev)
					|| "milk".equals(typePrev)
					|| "weaning".equals(typePrev)) {
				if (SettingsUtil.getInstance().getWidgetFeedBaseInt() == 1
						&& (spent + spent2) > 0 && millis < endMillis) {
					
					lastMillis = endMillis;
				}
			}
			
			ViewGroup vgFeedingAndTitle = (ViewGroup) (dateTimeContainer.getParent());

			ViewGroup vgLeftDateAndFeeding = (ViewGroup) (vgFeedingAndTitle.getChildAt(0));
			ViewGroup vgRightDateAndInterval = (ViewGroup) (vgFeedingAndTitle.getChildAt(1));

			TextView tvTimeInterval = (TextView) (((ViewGroup) vgRightDateAndInterval.getChildAt(0)).getChildAt(0));
			
			
			TextView tvDay = (TextView) vgLeftDateAndFeeding.getChildAt(0);
			TextView tvFeeding = (TextView) vgLeftDateAndFeeding.getChildAt(1);
			

			// 선택한 패턴에 따라 시간 간격을 보여줌
			if (mIsIntervalPattern) {

				// Both times are truncated down to a multiple of Constant.TIME_MIN_MILLIS before
				// subtracting, so differences inside one step don't change the result. The gap is
				// shown only when it is positive, which holds when the row above is later than
				// this one, as with newest-first ordering.
				long diffMillis = (prevMillis - prevMillis % Constant.TIME_MIN_MILLIS) - (lastMillis - lastMillis % Constant.TIME_MIN_MILLIS);
						
				if (diffMillis > 0 && prevMillis > 0) {

					vgRightDateAndInterval.setVisibility(View.VISIBLE);
					String timeInterval = EvvoLinUtils.getTimeIntervalStringFromMillis(mContext, diffMillis);

					tvTimeInterval.setText(timeInterval);

				} else {
					vgRightDateAndInterval.setVisibility(View.GONE);
				}
			} else {
				vgRightDateAndInterval.setVisibility(View.GONE);
			}


			// A header appears when this row's day string differs from the row above. When the
			// days are equal, the whole left block is hidden.
			if (!day.equals(prevDay)) {

				vgLeftDateAndFeeding.setVisibility(View.VISIBLE);
				tvDay.setVisibility(View.VISIBLE);

				SimpleDateFormat simpleDt = new SimpleDateFormat("E", Locale.getDefault());
				// The header text is the day, the weekday name, and the days counted from the
				// birthday given by BackendUtil.
				tvDay.setText(String.format("%1$s (%2$s, %3$s)", day,
						simpleDt.format(millis), EvvoLinUtils
								.getDaysBasedOnTotalDaysString(mContext,
										BackendUtil.getBirthdayCalendar().getTimeInMillis(), millis)));

				// [S]daily row에 넣어야할 것을 만들기 위한 데이터 생성.
			
				
				int curPosition = cursor.getPosition();
				// These bounds of this row's day stop the forward scan below.
				long startMillis = EvvoLinUtils.getStartMillisFromDayMillis(millis);
				long endDayMillis = EvvoLinUtils.getEndMillisFromDayMillis(millis);

				HashMap<String, Float> amountHash = new HashMap<>();

				float amount_tmp = 0;

				float feederAmount_tmp = 0;

				int typeIndexDaily = -1;
				int amountIndexDaily = -1;
				int amountUnitIndexDaily = -1;
				int millisIndexDaily = -1;
				int spentIndexDaily = -1;
				int spentIndexDaily2 = -1;

				typeIndexDaily = cursor
						.getColumnIndex("type");
				millisIndexDaily = cursor
						.getColumnIndex("millis");
				amountIndexDaily = cursor
						.getColumnIndex("amount");
				

				amountUnitIndexDaily = cursor
						.getColumnIndex("amount_unit");
				

				spentIndexDaily = cursor
						.getColumnIndex("spent_time");
				spentIndexDaily2 = cursor
						.getColumnIndex("spent_time2");

				String activityIdOfDate = null;
				
				Float amountValue;
				
				String dayMillis = day;

				String activityType;

				// The day's id list is reset and rebuilt each time a header row is bound, keyed by
				// the day string.
				ArrayList<String> patternList = mDailyActivityMap.get(dayMillis);
				if (patternList == null) {
					patternList = new ArrayList<>();
					mDailyActivityMap.put(dayMillis, patternList);
				} else {
					patternList.clear();
				}
				
				// This starts false only when more rows exist beyond this cursor. It becomes true
				// once the scan meets a row from another day, which proves the day is complete.
				boolean isNeedUpdate = mIsExistNextKey ? false : true;
					
				// Scans forward from the header row through the rows of the same day, which must
				// be contiguous in the cursor. With the interval pattern, each row's id is added
				// to the list once. Each row's amount is added to its type's total. Breast feeding
				// adds spent_time plus spent_time2. Bottle types add their volume converted by
				// UnitUtils, with negatives clamped to 0. Weaning and snack use the weaning
				// conversion.
				do {
					long startMillisOfCursor = cursor.getLong(millisIndexDaily);
					if (startMillisOfCursor > endDayMillis || startMillisOfCursor < startMillis) {
						
						isNeedUpdate = true;
						break;
					}
					

					if (mIsIntervalPattern) {
						activityIdOfDate = cursor.getString(idIndex);
						if (TextUtils.isEmpty(activityIdOfDate)) {
							activityIdOfDate = cursor.getString(tempIdIndex);
						}
						
						if (!patternList.contains(activityIdOfDate)) {
							patternList.add(activityIdOfDate);
						}

					}

					activityType = cursor.getString(typeIndexDaily);

					if ("breast_feeding".equals(activityType)) {

						feederAmount_tmp = cursor.getInt(spentIndexDaily) + cursor.getInt(spentIndexDaily2);
						amount_tmp = feederAmount_tmp;
					} else if ("pumped_milk".equals(activityType)
							|| "dried_milk".equals(activityType)
							|| "milk".equals(activityType)
							) {

						String amountUnit = cursor.getString(amountUnitIndexDaily);

						amount_tmp = cursor.getFloat(amountIndexDaily);
						if (amount_tmp < 0) {
							amount_tmp = 0;
						}

						amount_tmp = UnitUtils.convertVolumeUnitValue(
								amount_tmp, amountUnit);

					} else if ("weaning".equals(activityType) || "snack".equals(activityType)) {

						String amountUnit = cursor.getString(amountUnitIndexDaily);

						Float amount = cursor.getFloat(amountIndexDaily);
						if (amount < 0) {
							amount = 0.0f;
						}

						amount_tmp = UnitUtils
								.convertWeaningUnitValue(
										amount, amountUnit);

					}

					// Totals are summed per type. For example, two milk rows of 100 and 60 after
					// conversion give milk = 160.
					amountValue = amountHash
							.get(activityType);

					float sum = 0.0f;

					if (amountValue != null) {
						sum = amountValue + amount_tmp;
					} else {
						sum = amount_tmp;
					}

					amountHash.put(activityType, sum);

				} while (cursor.moveToNext());

				// Restores the row being bound, since the scan leaves the cursor past the end or
				// on another day's row.
				cursor.moveToPosition(curPosition);
				
				// If the scan reached the end of a cursor that has more rows to load, the day may
				// continue there. Its list is emptied, so no counts show for that day.
				if (!isNeedUpdate) {
					patternList.clear();
				}
				
				// When the row above belongs to another day whose list is still missing or empty,
				// that list is built by walking backward from here.
				if (!TextUtils.isEmpty(prevDay) && mIsIntervalPattern) {

					patternList = mDailyActivityMap.get(prevDay);
					
					if (patternList == null || patternList.size() <= 0) {
						// 거슬러 올라가야한다면
						patternList = new ArrayList<String>();
						mDailyActivityMap.put(prevDay, patternList);

						long endMillisExtraStep = EvvoLinUtils
								.getEndMillisFromDayMillis(prevMillis);

						// The first step lands on the row above. The walk stops at the first row
						// later than the end of prevDay, so only rows at or before that day's end
						// are collected.
						while (cursor.moveToPrevious()) {
							long startMillisOfCursor = cursor
									.getLong(millisIndexDaily);
							if (startMillisOfCursor > endMillisExtraStep) {
								// 처리하지 않는다.
								break;
							}

							activityIdOfDate = cursor
									.getString(idIndex);

							if (TextUtils.isEmpty(activityIdOfDate)) {
								activityIdOfDate = cursor
										.getString(tempIdIndex);
							}

							if (!patternList
									.contains(activityIdOfDate)) {
								patternList.add(activityIdOfDate);
							}

						}

						// 거꾸로 처리된 것을 정상 순서대로 바꿔줌.
						if (patternList.size() > 1) {
							// The backward walk gathers ids in reverse cursor order. Reversing
							// makes the order match lists built by the forward scan, which the
							// count formula below relies on.
							Collections.reverse(patternList);
						}

						// 완료하고 나면 다시 해당 지점이 선택되도록 아래와 같이 수행..
						cursor.moveToPosition(curPosition);

						// Rows of that day were already drawn without counts, so the adapter is
						// asked to redraw them once the list holds ids.
						if (patternList.size() > 0) {
							mCursorAdapter.notifyDataSetChanged();
						}

					}

				}

				// [E]daily row에 넣어야할 것을 만들기 위한 데이터 생성.

				tvFeeding.setVisibility(View.VISIBLE);

				if (amountHash.size() > 0) {

					// The totals text comes back as HTML from Util.getStringOfNursingHash and is
					// rendered with Html.fromHtml.
					String strFeeder = Util.getStringOfNursingHash(mContext, amountHash);
					tvFeeding.setText(Html.fromHtml(strFeeder));
				} else {
					tvFeeding.setText("0");
				}

			} else {
				// [2] 이전 값이 현재와 같은 날인 경우.
				vgLeftDateAndFeeding.setVisibility(View.GONE);
				
			}

			// The repeat count view is reached from the row's left block: its third child, then
			// that child's first child, then its second child, then its fourth child.
			ViewGroup vgLeft = (ViewGroup) parent.getParent().getParent().getParent();
			
			ViewGroup vgRowBtn = (ViewGroup) (vgLeft.getChildAt(2));
			ViewGroup vgRowPatternCount = (ViewGroup) (vgRowBtn.getChildAt(0));
			ViewGroup vgRowPatternCountIcon = (ViewGroup) (vgRowPatternCount.getChildAt(1));

			TextView tvPatternCount = (TextView) (vgRowPatternCountIcon.getChildAt(3));
					
			// 선택한 패턴에 따라 반복 횟수를 보여줌
			int pattern = 0;
			if (mIsIntervalPattern) {

				// The count is the row's distance from the end of its day list. With 4 ids and
				// this row at index 0 it shows 4; at index 3 it shows 1. With newest-first rows,
				// the day's earliest entry is therefore 1. A missing or empty list leaves 0, which
				// hides the view.
				ArrayList<String> patternList = mDailyActivityMap.get(day);

				if (patternList != null && patternList.size() > 0) {
					int position = patternList.indexOf(activityId);

					pattern = patternList.size() - position;
				}

				tvPatternCount.setVisibility(View.VISIBLE);

				if (pattern > 0) {
					tvPatternCount.setText(mContext.getString(R.string.format_int_digit_2, pattern));
				} else {
					tvPatternCount.setVisibility(View.GONE);
				}

			} else {
				tvPatternCount.setVisibility(View.GONE);
			}
			
			return true;
		} else if (view.getId() == R.id.tvSubTitle) {
			// The subtitle comes from the food column for every type except hospital. For
			// hospital, the hospital_type key is replaced by the text mDbHelper returns for it.
			// The color follows the type, falling back to etc for any other type.
			TextView tvSubTitle = (TextView) view;

			int color;
			String activityType = null;
			String subTitle = "";

			if (typeIndex < 0) {
				typeIndex = cursor
						.getColumnIndex("type");
			}

			activityType = cursor.getString(typeIndex);

			if (foodIndex < 0) {
				foodIndex = cursor
						.getColumnIndex("food");
			}

			subTitle = cursor.getString(foodIndex);

			if ("weaning".equals(activityType)) {
				color = mContext.getResources().getColor(R.color.weaning);

			} else if ("hospital".equals(activityType)) {
				if (hospitalTypeIndex < 0) {
					hospitalTypeIndex = cursor
							.getColumnIndex("hospital_type");
				}

				color = mContext.getResources().getColor(R.color.hospital);
				String hstType = cursor.getString(hospitalTypeIndex);
				subTitle = mDbHelper.getStringByKey(mContext, hstType);
			} else if ("medicine".equals(activityType)) {
				color = mContext.getResources().getColor(R.color.medicine);

			} else if ("etc".equals(activityType)) {
				color = mContext.getResources().getColor(R.color.etc);
			} else if ("snack".equals(activityType)) {
				color = mContext.getResources().getColor(R.color.snack);
			} else if ("play".equals(activityType)) {
				color = mContext.getResources().getColor(R.color.play);
			} else {
				color = mContext.getResources().getColor(R.color.etc);
			}

			// An empty subtitle hides the view. The text and color are applied only when it is
			// shown.
			if (TextUtils.isEmpty(subTitle)) {
				tvSubTitle.setVisibility(View.GONE);
			} else {
				tvSubTitle.setVisibility(View.VISIBLE);
				tvSubTitle.setText(subTitle);
				tvSubTitle.setTextColor(color);
			}

			return true;
		} else if (view.getId() == R.id.ivPooImage) {

			ImageView iv = (ImageView) view;

			if (typeIndex < 0) {
				typeIndex = cursor
						.getColumnIndex("type");
			}

			String type = cursor.getString(typeIndex);

			// Hidden by default, so a reused view doesn't keep an old image on non-diaper rows.
			iv.setVisibility(View.GONE);

			if ("diaper".equals(type)) {
				if (pooTypeIndex < 0) {
					pooTypeIndex = cursor
							.getColumnIndex("poo_type");
				}

				String pooType = cursor.getString(pooTypeIndex);

				if (!TextUtils.isEmpty(pooType)) {
					iv.setVisibility(View.VISIBLE);
					// poo_type holds the color as hex digits without the "#". Color.parseColor
					// throws IllegalArgumentException if they don't form a valid color.
					int color = Color.parseColor("#" + pooType);
					iv.setColorFilter(color);
				}
			}

			return true;
		}

		// Any other view id is left to SimpleCursorAdapter's default binding.
		return false;

	}

}
