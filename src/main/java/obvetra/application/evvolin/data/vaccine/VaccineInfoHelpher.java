/*
 * Loads a named vaccine schedule from a JSON asset bundled with the app. Each call reads the whole
 * asset into a string and picks the array stored under the upper-cased list id. Gson then maps
 * that array onto `VaccineListItem` objects. Nothing is cached, so the file is read and parsed
 * again on every call.
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaccineInfoHelpher {
	private static final String VACCINE_LIST_FILE_NAME = "vaccine_info.json";
	private static Context mCtx;	
	private static VaccineInfoHelpher sInstance;
	private VaccineInfoHelpher(Context ctx) {
		mCtx = ctx;
	}
	
	public synchronized static VaccineInfoHelpher getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new VaccineInfoHelpher(ctx.getApplicationContext());
		}
		
		return sInstance;
	}
	
	/**
	 * Lines are joined with no separator, which JSON parsing tolerates. If opening or reading
	 * fails, the text read so far is returned, which may be an empty string, and the reader is
	 * still closed in the finally block.
	 */
	private String getVaccineListFromAssetsFile(String fileName) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(mCtx.getAssets().open(fileName)));
			
			String str = null;
			
			while((str = bufferedReader.readLine()) != null){
				stringBuilder.append(str);
			}
			
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.getMessage();
				}
			}
		}
		
		return stringBuilder.toString();
	}
	
	public VaccineListItem[] getVaccineList(String vaccineListId) {
		String jsonString = getVaccineListFromAssetsFile(VACCINE_LIST_FILE_NAME);
		if (jsonString == null) {
			return null;
		}
		
		// get json array contents
		JSONArray jsonArray = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// The top-level JSON object is keyed by list id, upper-cased here, so "kr" and "KR"
			// select the same array. A missing key makes `getJSONArray` throw, and the method
			// returns null.
			jsonArray = jsonObject.getJSONArray(TextUtils.isEmpty(vaccineListId) ? "" : vaccineListId.toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		if (jsonArray == null) {
			return null;
		}
		
		// get VaccineListItem[] from json
		VaccineListItem[] vaccineList = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			// This adapter controls how Gson reads fields of the `VaccineIntegerRuntime` type.
			gsonBuilder.registerTypeAdapter(VaccineListItem.VaccineIntegerRuntime.class, new VaccineIntegerTypeAdapter());
			Gson gson = gsonBuilder.create();
			
			vaccineList = gson.fromJson(jsonArray.toString(), VaccineListItem[].class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
		
		return vaccineList;
	}
}
