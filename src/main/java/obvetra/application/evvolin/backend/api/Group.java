/*
 * Requests two reports for a baby from the backend, a weight grouping chart and a birth-weight
 * group growth report, as synchronous POST calls. Each method validates its arguments and
 * serializes a params model with Gson. It then re-parses that output into a JSONObject for the
 * request body, sends it through BackendApi.httpRequest, and unpacks the JSON envelope. Each
 * outcome is returned in a BackendResult rather than thrown: either an ok value or a BackendError
 * whose code BackendError can turn into user text.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Group.GroupingParams;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;
import obvetra.application.evvolin.backend.model.Group.GrowthReportParams;
import obvetra.application.evvolin.backend.model.Group.GrowthReportResult;

public class Group {
	private static final String TAG = "Group";

	public static final int GROUP_CHART_END_ARRANGE = 15;
	public static final int GROUP_SUMMARY_INTERVAL_DAY = 7;
	public static final int MAX_GROUP_CHART_DAY = 1000;

	/**
	 * Negative values are states without a classification, and 0 to 2 are the levels, so callers
	 * can tell the two kinds apart by sign.
	 */
	public static final int STATUS_UNKNOWN = -1;  // unknown value
	public static final int STATUS_NEED_BIRTH = -2;  // need birth date
	public static final int STATUS_OVER_MAX = -3;
	public static final int STATUS_ERROR = -4;

	public static final int  STATUS_GOOD = 0; // normal
	public static final int  STATUS_ATTENTION = 1; // need attention
	public static final int  STATUS_CAUTION = 2; //need caution


	public static final String UNIT_WEIGHT = "kg";

	/**
	 * Grouping data API
	 */
	static final String GET_GROUPING_ENDPOINT = "https://api.example/v1/grouping/weight";
	/**
	 * All four day bounds must be positive, so 0 is rejected here although getGrowthReport accepts
	 * it. The code PARAMETER ERROR matches none of BackendError's mappings, so it is shown as the
	 * generic error text.
	 */
	public static BackendResult<GroupingResult> getGroupingData(String baby_oid, int chart_start_day, int chart_end_day, 
																int summary_start_day, int summary_end_day) {
		
		BackendResult<GroupingResult> backendResult = new BackendResult<GroupingResult>();
		
		if (TextUtils.isEmpty(baby_oid) || chart_start_day <= 0 || chart_end_day <= 0 || summary_start_day <= 0 || summary_end_day <= 0) {
			backendResult.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
			return backendResult;
		}
		
		GroupingParams p = new GroupingParams();
		p.setBaby_oid(baby_oid);
		p.setChart(new GroupingParams.Chart(chart_start_day, chart_end_day));
		p.setSummary(new GroupingParams.Summary(summary_start_day, summary_end_day));
		
		JSONObject parameters;
		try {
			Gson gson = new Gson();
			String g = gson.toJson(p);
			// Because Gson skips null fields by default, any params field left null is left out of
			// the request body.
			parameters = new JSONObject(g);
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult
					.setBackendError(new BackendError(
							"JSON_CONVERT_ERROR",
							"Cannot convert activity profile to json"));
			return backendResult;
		}
		
		BackendApi.HttpResult result = BackendApi.httpRequest(GET_GROUPING_ENDPOINT, parameters.toString(), "POST");
		if (result.isOK) {
			String response = result.body;
			try {
				JSONObject root = new JSONObject(response);
				// On Android, getString coerces a boolean to its text, so both true and "true"
				// take the success branch; a missing result key throws and ends in the catch
				// below.
				String resultString = root.getString("result");
				boolean isSuccess = false;
				if (resultString == null) {
					Log.e(TAG, "result is null");
				} else {
					if ("true".equals(resultString)) {
						isSuccess = true;
					} else {
						isSuccess = false;
					}

					if (isSuccess == true) {
						JSONObject data = root.getJSONObject("data");
						// An empty data object is reported as an input error rather than as an
						// empty success.
						if (data.length() > 0) {
							Gson gson = new Gson();
							backendResult.setOk(gson.fromJson(data.toString(), GroupingResult.class));
						} else {
							backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR", "ERROR_CODE_CLIENT_INVALID_INPUT_ERROR"));
						}
					} else {
						JSONObject error = root.getJSONObject("error");
						// The server's error object is passed on as a JSON string, and
						// BackendResult builds the BackendError from it.
						backendResult.setBackendErrorWithJsonString(error.toString());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse grouping response"));
			}
		} else {
			// A transport failure becomes ERROR_CODE_CLIENT_NETWORK_ERROR, which BackendError maps
			// to the default client network message; the HTTP error text is kept as the error's
			// message.
			Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode
					+ ": " + result.errorMessage);
			backendResult
					.setBackendError(new BackendError(
							"ERROR_CODE_CLIENT_NETWORK_ERROR",
							result.errorMessage));
		}
		
		return backendResult;				
	}
	
	/**
	 * birth weight group API
	 */
	static final String GET_GROWTH_REPORT_ENDPOINT = "https://api.example/v1/growth_report/birth_weight_group";
	/**
	 * Day bounds may be 0 here, but both stat dts values must be above 0. The device time zone id
	 * from Util is sent as tz, and data_region is passed through unchecked. Response handling
	 * matches getGroupingData.
	 */
	public static BackendResult<GrowthReportResult> getGrowthReport(String baby_oid, String data_region, int weight_start_day, int weight_end_day,  int stat_start_day, int stat_end_day, double stat_start_dts, double stat_end_dts) {
		
		BackendResult<GrowthReportResult> backendResult = new BackendResult<GrowthReportResult>();
		
		if (TextUtils.isEmpty(baby_oid) || weight_start_day < 0 || weight_end_day < 0 || stat_start_day < 0 || stat_end_day < 0 || stat_start_dts <=0  || stat_end_dts <= 0) {
			backendResult.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
			return backendResult;
		}
		
		GrowthReportParams p = new GrowthReportParams();
		p.baby_oid = baby_oid;
		p.data_region = data_region;
		p.weight_start_day = weight_start_day;
		p.weight_end_day = weight_end_day;
		p.stat_start_day = stat_start_day;
		p.stat_end_day = stat_end_day;
		p.stat_start_dts = stat_start_dts;
		p.stat_end_dts = stat_end_dts;
		p.tz = Util.getDefaultTimezoneId();
				
		JSONObject parameters;
		try {
			Gson gson = new Gson();
			String g = gson.toJson(p);
			parameters = new JSONObject(g);
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult
					.setBackendError(new BackendError(
							"JSON_CONVERT_ERROR",
							"Cannot convert GrowthReportParams to json"));
			return backendResult;
		}

		BackendApi.HttpResult result = BackendApi.httpRequest(GET_GROWTH_REPORT_ENDPOINT, parameters.toString(), "POST");
		if (result.isOK) {
			String response = result.body;
			try {
				JSONObject root = new JSONObject(response);
				String resultString = root.getString("result");
				boolean isSuccess = false;
				if (resultString == null) {
					Log.e(TAG, "result is null");
				} else {
					if ("true".equals(resultString)) {
						isSuccess = true;
					} else {
						isSuccess = false;
					}

					if (isSuccess == true) {
						JSONObject data = root.getJSONObject("data");
						if (data.length() > 0) {
							Gson gson = new Gson();
							backendResult.setOk(gson.fromJson(data.toString(), GrowthReportResult.class));
						} else {
							backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR", "ERROR_CODE_CLIENT_INVALID_INPUT_ERROR"));
						}
					} else {
						JSONObject error = root.getJSONObject("error");
						backendResult.setBackendErrorWithJsonString(error.toString());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse growth report response"));
			}
		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode
					+ ": " + result.errorMessage);
			backendResult
					.setBackendError(new BackendError(
							"ERROR_CODE_CLIENT_NETWORK_ERROR",
							result.errorMessage));
		}
		
		return backendResult;		
	}
}
