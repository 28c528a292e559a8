package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Background tasks that sync activity records from the backend and load daily stats, health
 * records or growth chart data. Each task reports to an OnSyncWithDataFinishListener on the UI
 * thread after closing its progress dialog.
 */
public class ActivityRecordSyncManager {

	/**
	 * Static, so all tasks share it; the stat tasks pass it to the database helper when reading
	 * daily stats.
	 */
	private static Context mCtx = null;

    public interface OnSyncWithDataFinishListener {
        /**
         * This will be called on the UI thread when our background process has finished synchronizing.
         *
         * @param syncResult: The data process result.
         * @param data: The data loaded by the task.
         */
        public void done(SyncResult syncResult, Object data);
    }

    /**
     * numSuccess of -1 marks a failed or not yet finished sync; the tasks start every result at
     * -1.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;
        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
        public String getErrorCode() {
            if (backendError != null)
                return backendError.getCode();
            return null;
        }
        public String getErrorMessage() {
            if (backendError != null)
                return backendError.getMessage();
			return null;
		}

		/**
		 * Both conditions must hold, so a result stays failed until some step sets a non-negative
		 * count, even when no backend error was recorded.
		 */
		public boolean isOK() {
			return (numSuccess >= 0 && backendError == null);
		}
    }

    /**
     * Syncs each day in [start, end) and then delivers the stats of the day of endTime and the day
     * before, as [yesterday, today].
     */
    private static class PatternSyncTaskForDailyStat extends AsyncTask<Long, String, SyncResult> {
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        /**
         * This dialog is replaced in onPreExecute, so it is never shown.
         */
        public PatternSyncTaskForDailyStat(android.app.Activity activity, String currentBabyId) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        /**
         * No dialog is created here; onPreExecute supplies one.
         */
        public PatternSyncTaskForDailyStat(
                android.app.Activity activity,
                String currentBabyId,
                OnSyncWithDataFinishListener onSyncFinishListener
        ) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            // Expects at least two values: start inclusive and end exclusive, both in epoch
            // milliseconds.
            long startTime = params[0];
            long endTime = params[1];
            SyncResult syncResult = new SyncResult(-1);

            ActivityRecordSyncManager activityRecordSyncMgr = getInstance();
            long cur = startTime;
            // The first pass uses startTime as given, and later passes use day starts. When start
            // >= end the loop is skipped and numSuccess stays -1, so the result reads as failed
            // even though the stats below are still read.
            while (cur < endTime) {
				String dayString = getDateString(cur);
				syncResult = activityRecordSyncMgr.syncPatternDataOfDay(currentBabyId, dayString);
				// Stops at the first failing day. Days already synced stay synced, and the
				// listener receives null data.
				if (!syncResult.isOK()) {
					String dataError = dayString + ": error!";
					infoList = null;
					return syncResult;
				} else {
					String dataSuccess = dayString + ": success!";
				}
				cur = EvvoLinUtils.getNextDayStartMillis(cur);
            }

            /// Getting the stat of the day of endTime and of the day before.
            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            // The loop excludes endTime, so when endTime is exactly a day start that day is not
            // synced here and its stats come from what the database already holds.
            long todayMillis = EvvoLinUtils.getStartMillisFromDayMillis(endTime);
            StatInfo today = helper.getDailyStatInfo(mCtx, todayMillis);
            long yesterdayMillis = EvvoLinUtils.getPrevDayStartMillis(todayMillis);
            StatInfo yesterday = helper.getDailyStatInfo(mCtx, yesterdayMillis);

            // The listener relies on this order: index 0 is yesterday, index 1 is today.
            infoList = new ArrayList<>();
            infoList.add(yesterday);
            infoList.add(today);
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult syncResult) {
            // When the activity is gone the result is dropped: the dialog is not dismissed here
            // and the listener is not called.
            if(!Util.isActivityAlive(activity)){
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                // dismiss can throw once the dialog's window is detached; the exception is
                // swallowed so the listener still runs.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
                }
            }

            // Built every time but shown only on failure; the listener is called on both outcomes.
            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
            errorDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            if (!syncResult.isOK()) {
                errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(
                                activity,
                                syncResult.getErrorCode()
                        )
                );
                errorDialogBuilder.show();
            }

            if (this.onSyncFinishListener != null)
                this.onSyncFinishListener.done(syncResult, infoList);
        }
    }

    /**
     * Syncs each day in [start, end) and then delivers the per-day average of the synced stats.
     */
    private static class GroupPatternStatTask extends AsyncTask<Long, String, SyncResult> {
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public GroupPatternStatTask(
                android.app.Activity activity,
                String currentBabyId
        ) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public GroupPatternStatTask(
                android.app.Activity activity,
                String currentBabyId,
                OnSyncWithDataFinishListener onSyncFinishListener
        ) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            long startTime = params[0];
            long endTime = params[1];

            SyncResult syncResult = new SyncResult(-1);

            ActivityRecordSyncManager activityRecordSyncMgr = getInstance();
            long cur = startTime;
            while (cur < endTime) {
				String dayString = getDateString(cur);
                // Each day's label is passed to onProgressUpdate, which shows it in the dialog.
                publishProgress(
                        activity.getString(R.string.getting_s_data, dayString));
				syncResult = activityRecordSyncMgr.syncPatternDataOfDay(currentBabyId, dayString);
				if (!syncResult.isOK()) {
                    String dataError = dayString + ": error!";
					infoList = null;
					return syncResult;
				} else {
                    String dataSuccess = dayString + ": success!";
				}
				cur = EvvoLinUtils.getNextDayStartMillis(cur);
            }

            /// Average in [startTime, endTime).
            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            ArrayList<StatInfo> dailyStatInfos = new ArrayList<>();
            cur = startTime;
            while (cur < endTime) {
                StatInfo today = helper.getDailyStatInfo(mCtx,
                        EvvoLinUtils.getStartMillisFromDayMillis(cur));
                dailyStatInfos.add(today);
                cur = EvvoLinUtils.getNextDayStartMillis(cur);
            }
            int size = dailyStatInfos.size();
            StatInfo averageInfo = new StatInfo(activity.getApplicationContext());

            // This guard avoids a division by zero on an empty range; averageInfo then keeps the
            // values it had after construction.
            if (size > 0) {
				for (StatInfo info : dailyStatInfos) {
                    averageInfo.MMTotalTime += info.MMTotalTime;
                    averageInfo.DMTotalAmount += info.DMTotalAmount;
                    averageInfo.FDTotalAmount += info.FDTotalAmount;
				}

				// For example, three days with MMTotalTime 60, 90 and 0 sum to 150 and average 50.
				// Only these three fields are averaged.
				averageInfo.MMTotalTime /= size;
				averageInfo.DMTotalAmount /= size;
				averageInfo.FDTotalAmount /= size;
            }

            // The same instance is added twice, so the list has two entries like the daily task's
            // [yesterday, today]; changing one entry changes both.
            infoList = new ArrayList<>();
            infoList.add(averageInfo);
            infoList.add(averageInfo);
			return syncResult;
		}

		@Override
		protected void onPostExecute(SyncResult syncResult) {
            if(!Util.isActivityAlive(activity)){
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
                }
            }

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
			errorDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			if (!syncResult.isOK()) {
				errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(
                                activity,
                                syncResult.getErrorCode()
                        )
                );
				errorDialogBuilder.show();
			}
            if (this.onSyncFinishListener != null)
                this.onSyncFinishListener.done(syncResult, infoList);
		}

        @Override
        protected void onProgressUpdate(String... values) {
            String m = values[0];
            this.progressDialog.setMessage(m);
        }
    }

    /**
     * Loads temperature, medicine, hospital and diaper records and delivers them as a map from
     * type name to list.
     */
    private static class HealthSyncTask extends AsyncTask<Long, String, SyncResult> {
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        HashMap<String, ArrayList<DailyRecordItem>> mHealthActivityMap;

        public HealthSyncTask(
				android.app.Activity activity,
				String currentBabyId
		) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public HealthSyncTask(
				android.app.Activity activity,
				String currentBabyId,
				OnSyncWithDataFinishListener onSyncFinishListener
		) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

		@Override
		protected SyncResult doInBackground(Long... params) {
			long startTime = params[0];
			long endTime = params[1];
			// Expects four values: start, end, then two size limits. A null limit becomes 0.
			int medicineSizeLimit = params[2] == null ? 0 : params[2].intValue();
			int diaperSizeLimit = params[3] == null ? 0 : params[3].intValue();
            SyncResult syncResult = new SyncResult(-1);
			ActivityRecordSyncManager activityRecordSyncMgr = getInstance();
			// All four keys exist before any request, so the listener finds a list under each key
			// even when a query returns no array or a later query fails.
			mHealthActivityMap = new HashMap<>();
            mHealthActivityMap.put(
					"temperature",
					new ArrayList<>()
			);
            mHealthActivityMap.put(
					"medicine",
					new ArrayList<>()
			);
            mHealthActivityMap.put(
					"hospital",
					new ArrayList<>()
			);
            mHealthActivityMap.put(
					"diaper",
					new ArrayList<>()
			);

			/// Pull records of medicine and temperature.
			ActivityRecordListParams param = new ActivityRecordListParams(currentBabyId);
			param.setFilters(new String[]{"temperature", "medicine"});
			// The backend takes seconds as a double, so 1500 ms becomes 1.5. Only this query is
			// bound to the time range.
			param.setStart_dts((double)startTime / 1000.0);
			param.setEnd_dts((double)endTime / 1000.0);
            BackendResult<ActivityRecordListResult> result = Activity.getActivityRecord(param, false);
			// Any failed request returns at once. Lists filled by earlier queries stay in the map
			// and still reach the listener together with the failed result.
			if (!result.isOk()) {
				syncResult.numSuccess = -1;
				syncResult.backendError = result.getBackendError();
				return syncResult;
			}
			ActivityRecordResult[] healthActivities = result.getData().getActivityRecordResults();
			if (healthActivities != null) {
                ArrayList<DailyRecordItem> temperatureList =
                        mHealthActivityMap.get("temperature");
                ArrayList<DailyRecordItem> medicineList =
                        mHealthActivityMap.get("medicine");
				for (ActivityRecordResult health : healthActivities) {
                    String.format("health: %s", health);
					if ("temperature".equals(health.getType())) {
                        temperatureList.add(
                                activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                        );
					} else if ("medicine".equals(health.getType())) {
                        medicineList.add(
                                activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                        );
					}
				}
                mHealthActivityMap.put("temperature", temperatureList);
                mHealthActivityMap.put("medicine", medicineList);
			}

			/// Pull records of hospital.
			param = new ActivityRecordListParams(currentBabyId);
			param.setFilters(new String[]{"hospital"});
            param.setSize(medicineSizeLimit);
			result = Activity.getActivityRecord(param, false);
			if (!result.isOk()) {
				syncResult.numSuccess = -1;
				syncResult.backendError = result.getBackendError();
				return syncResult;
			}
			healthActivities = result.getData().getActivityRecordResults();
			if (healthActivities != null) {
                ArrayList<DailyRecordItem> hospitalList =
                        mHealthActivityMap.get("hospital");
				for (ActivityRecordResult health : healthActivities) {
                    String.format("hospital: %s", health);
                    hospitalList.add(
                            activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                    );
				}
                mHealthActivityMap.put("hospital", hospitalList);
			}

			/// Pull records of diaper.
			param = new ActivityRecordListParams(currentBabyId);
			param.setFilters(new String[]{"diaper"});
            String[] option_type_filters = {
                    "poo",
                    "both",
            };
            // Only diaper records with option type poo or both are requested.
            param.setFilter_option_type(option_type_filters);
            param.setSize(diaperSizeLimit);
			result = Activity.getActivityRecord(param, false);
			if (!result.isOk()) {
                syncResult.numSuccess = -1;
                syncResult.backendError = result.getBackendError();
				return syncResult;
			}
			healthActivities = result.getData().getActivityRecordResults();
			if (healthActivities != null) {
                ArrayList<DailyRecordItem> diaperList =
                        mHealthActivityMap.get("diaper");
				for (ActivityRecordResult health : healthActivities) {
                    String.format("diaper: %s", health);
                    diaperList.add(
                            activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                    );
				}
                mHealthActivityMap.put("diaper", diaperList);
			}
            // Reached only when all three queries succeeded.
            syncResult.numSuccess = 1;
            syncResult.backendError = null;
			return syncResult;
		}

		@Override
		protected void onPostExecute(SyncResult syncResult) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
                }
            }

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
			errorDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			if (!syncResult.isOK() || mHealthActivityMap == null) {
				errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(
                                activity,
                                syncResult.getErrorCode()
                        )
                );
				errorDialogBuilder.show();
            }
            if (this.onSyncFinishListener != null)
                this.onSyncFinishListener.done(syncResult, mHealthActivityMap);
		}

        @Override
        protected void onProgressUpdate(String... values) {
            String m = values[0];
            this.progressDialog.setMessage(m);
        }
    }

	/**
	 * An inner, non-static class because it calls getChartData on the enclosing instance.
	 */
	private class GrowthChartDataTask extends AsyncTask<Void, Void, Boolean> {
        private android.app.Activity activity;
        private String babyId;
        private int chartType;
        private OnSyncWithDataFinishListener mOnSyncWithDataFinishListener;
        private ProgressDialog progressDialog;

		ArrayList<HashMap<Integer, GrowthChartDataResult>> mMapList;

        public GrowthChartDataTask(
				android.app.Activity activity,
				String babyId,
				int chartType,
                OnSyncWithDataFinishListener syncWithDataFinishListener
		) {
            this.activity = activity;
            this.babyId = babyId;
            this.chartType = chartType;
            this.mOnSyncWithDataFinishListener = syncWithDataFinishListener;
            mMapList = new ArrayList<>();
			this.progressDialog = new ProgressDialog(activity);
        }

		@Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.loading___));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

		@Override
		protected Boolean doInBackground(Void... params) {
			String type = null;
			boolean retval = false;
			// Chart types: 0 height, 1 weight, 2 head, 3 height and weight.
			if (chartType == 2) {
                type = "head";
			} else if (chartType == 0) {
                type = "height";
			} else if (chartType == 1) {
                type = "weight";
			} else if (chartType == 3) {
				// Height and weight are both loaded below.
			} else {
				Log.e("ActivitySyncMgr", "Unknown growth data type");
				retval = false;
				return retval;
			}

			HashMap<Integer, GrowthChartDataResult> mGrowthDataMap;
			// In the combined map, weight entries are put after height entries, so a weight entry
			// replaces a height entry with the same key. mMapList then holds [combined, height,
			// weight].
			if (chartType == 3) {
				mGrowthDataMap = new HashMap<>();
                HashMap<Integer, GrowthChartDataResult> growthHeightDataMap =
                        getChartData(babyId, "height");
                HashMap<Integer, GrowthChartDataResult> growthWeightDataMap =
                        getChartData(babyId, "weight");
				TreeMap<Integer, GrowthChartDataResult> sortedMap = new TreeMap<>(growthHeightDataMap);
                for (Integer ts : sortedMap.keySet()) {
                    mGrowthDataMap.put(ts, growthHeightDataMap.get(ts));
                }
				sortedMap = new TreeMap<>(growthWeightDataMap);
                for (Integer ts : sortedMap.keySet()) {
                    mGrowthDataMap.put(ts, growthWeightDataMap.get(ts));
                }
                mMapList.add(mGrowthDataMap);
                mMapList.add(growthHeightDataMap);
                mMapList.add(growthWeightDataMap);
				retval = true;
			} else {
                // For a single type, mMapList holds just one map.
                mGrowthDataMap = getChartData(babyId, type);
                mMapList.add(mGrowthDataMap);
				retval = true;
			}
			String sizeInfo = "type=" + type + ", mGrowthDataMap size = " + mGrowthDataMap.size();

			return retval;
		}

		@Override
		protected void onPostExecute(Boolean success) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
					progressDialog.dismiss();
				} catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
				}
			}

            if (!Util.isActivityAlive(activity)) {
				return;
			}
            if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
				}
			}

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
			errorDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// numSuccess is 0 on success and -1 otherwise. No backendError is set, so getErrorCode
			// returns null, and the dialog receives an empty code.
			SyncResult syncResult = new SyncResult(success ? 0 : -1);
			// Also treated as a failure when mMapList has fewer maps than the chart type produces.
			if (!success || (chartType == 3
					&& mMapList.size() < 3) || mMapList.size() < 1) {
				String errorMessage = "";
				errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(activity, errorMessage));
				errorDialogBuilder.show();
			}
			// Chart type 1 always adds exactly one map, so get(0) exists. The entry under key 1,
			// when present, is copied to the baby's birth weight with its unit.
			if (chartType == 1) {
                GrowthChartDataResult lastWeightData = mMapList.get(0).get(1);
				if (lastWeightData != null) {
                    BabyListItem babyItem =
                            BabyListManager.getInstance().getBabyListItem(babyId);
					if (babyItem != null) {
						babyItem.setBirthWeight(lastWeightData.getValue(), lastWeightData.getUnit());
					}
				}
			}
            if (mOnSyncWithDataFinishListener != null)
                mOnSyncWithDataFinishListener.done(syncResult, mMapList);
		}
    }
}
