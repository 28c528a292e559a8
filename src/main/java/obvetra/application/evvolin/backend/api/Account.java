/*
 * Looks up accounts on the backend by one of three search kinds and wraps the reply in a
 * BackendResult. getFindAccount serializes the parameters with Gson, picking the params subclass
 * that matches the FindType, and posts them to the find-account endpoint through
 * BackendApi.httpRequest. A reply whose "result" is "true" yields the "data" array as
 * FindAccountResult objects, any other value yields the "error" object as a backend error, and a
 * failed request yields a client network error.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Account.FindAccountBabyParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountBirthdayParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;
import obvetra.application.evvolin.backend.model.Account.FindAccountUserParams;

public class Account {
    private static final String TAG = "Account";

    /**
     * Each FindType picks the Gson serialization class for the request body, and toString gives a
     * lowercase name, e.g. BIRTHDAY gives "birthday".
     */
    public enum FindType {
        BABY,
        USER,
        BIRTHDAY,
        ;

        @Override
        public String toString() {
            if(this ==  BABY) {
                return "baby";
            }
            else if(this ==  USER) {
                return "user";
            }
            else if(this ==  BIRTHDAY) {
                return "birthday";
            }
            return null;
        }
    }

    static final String FIND_ACCOUNT_ENDPOINT = "https://api.service.example/v1/account/find_account";

    public static final String RESULT_ERROR_NOT_EXIST_ACCOUNT = "NOT_EXIST_ACCOUNT";


    /**
     * @param find_type
     *            type of find user.
     * @param findParams
     *             {@link FindAccountParams}
     * @return {@link FindAccountResult}.
     */
    public static BackendResult<FindAccountResult[]> getFindAccount(@Nullable FindType find_type, @Nullable FindAccountParams findParams) {
        String find_type_str = find_type.toString();
        String body = null;

        // Passing an explicit class to toJson makes Gson write the fields of that subclass, e.g.
        // FindAccountBabyParams for BABY, not only those of the declared FindAccountParams type.
        Gson gson = new Gson();
        if(find_type ==  FindType.BABY) {
            body = gson.toJson(findParams, FindAccountBabyParams.class);
        }
        else if(find_type ==  FindType.USER) {
            body = gson.toJson(findParams, FindAccountUserParams.class);
        }
        else if(find_type ==  FindType.BIRTHDAY) {
            body = gson.toJson(findParams, FindAccountBirthdayParams.class);
        }

        BackendResult<FindAccountResult[]> result = new BackendResult<FindAccountResult[]>();

        BackendApi.HttpResult res = BackendApi.httpRequest(FIND_ACCOUNT_ENDPOINT, body, "POST");
        if (res.isOK) {
            String response = res.body;

            try {
                JSONObject jsonObj = new JSONObject(response);
                String jsonResult = jsonObj.getString("result");

                if (jsonResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(jsonResult)) {
                    FindAccountResult[] find_account_result = gson.fromJson(jsonObj.getJSONArray("data").toString(), FindAccountResult[].class);
                    result.setOk(find_account_result);
                } else {
                    JSONObject jsonErr = jsonObj.getJSONObject("error");
                    String errString = jsonErr.toString();
                    result.setBackendErrorWithJsonString(errString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + res.errorCode + ": " + res.errorMessage);
            // Transport failures are reported under a fixed client-side code so callers can tell
            // them apart from errors the backend returned.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", res.errorMessage));
        }
        return result;
    }

}
