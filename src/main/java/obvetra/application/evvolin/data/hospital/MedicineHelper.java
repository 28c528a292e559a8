/*
 * Loads the medication list bundled as a JSON asset and maps it into an array of MedicineListItem.
 * The asset text is read in full, checked as a JSON array with org.json, then handed to Gson for
 * conversion; a parse failure gives null instead of an array.
 */
package obvetra.application.evvolin.data.hospital;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class MedicineHelper {

    private static final String MEDICINE_LIST_FILE_NAME = "medication.json";
    /**
     * Static, so it is shared by the single instance; getInstance only ever passes the application
     * context.
     */
    private static Context mCtx;

    private static MedicineHelper sInstance;

    private MedicineHelper(Context ctx) {
        mCtx = ctx;
    }

    public synchronized static MedicineHelper getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new MedicineHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Lines are joined without separators. Any read failure is swallowed and whatever was read so
     * far, possibly an empty string, is returned.
     */
    private String getMedicineListFromAsset(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(mCtx.getAssets().open(fileName)));

            // do reading, usually loop until end of file reading
            String mLine = "";
            while ((mLine = reader.readLine()) != null) {
                stringBuilder.append(mLine);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    ignored.getMessage();
                }
            }
        }
        return stringBuilder.toString();
    }

    public MedicineListItem[] getMedicinList() {
        JSONArray jsonArray = null;
        MedicineListItem[] listItems = null;
        String medicineList = getMedicineListFromAsset(MEDICINE_LIST_FILE_NAME);

        if(medicineList == null) {
            return null;
        }

        // An empty or malformed string makes the JSONArray constructor throw JSONException, so
        // null is returned; valid text is re-serialized and mapped by Gson, and a
        // JsonSyntaxException there also gives null.
        try {
            jsonArray = new JSONArray(medicineList);
            Gson gson = new Gson();
            listItems = gson.fromJson(jsonArray.toString(), MedicineListItem[].class);

        } catch (JSONException e) {
            e.printStackTrace();
            listItems = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            listItems = null;
        }

        return listItems;
    }
}
