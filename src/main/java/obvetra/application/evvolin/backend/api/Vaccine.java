package obvetra.application.evvolin.backend.api;

import com.google.gson.Gson;

import java.util.Locale;

import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;

/**
 * Static calls for a baby's vaccination records, kept per vaccine list, and the stored state of
 * the vaccine screen's notice.
 */
public class Vaccine {
    /**
     * GET with baby_oid and vaccine_list_id in the query lists the records; PUT with a
     * VaccineUpdateParams body stores one.
     */
    static final String VACCINE_STATUS_ENDPOINT = BackendApi.API_BASE_SERVER_AND_VERSION_URL + "/vaccine/status";

    private static final String PREF_KEY_FIRST_SHOW_NOTICE_DIALOG = "pref_key_vaccine_first_show_notice_dialog";

    /**
     * The id of the vaccine list of a country code, e.g. "kr" gives "KR": the key of that list in
     * the vaccine_info.json asset.
     */
    public static String getVaccineListId(String locale) {
        return locale == null ? null : locale.toUpperCase(Locale.US);
    }

    public static BackendResult<VaccineItemResult[]> getVaccineStatusList(String babyOid, String vaccineListId) {
        String url = VACCINE_STATUS_ENDPOINT + "?baby_oid=" + babyOid + "&vaccine_list_id=" + vaccineListId;
        return BackendResult.fromHttpResult(BackendApi.httpRequest(url, null, BackendApi.GET),
                VaccineItemResult[].class);
    }

    public static BackendResult<VaccineItemResult> updateVaccineStatus(VaccineUpdateParams params) {
        return BackendResult.fromHttpResult(BackendApi.httpRequest(VACCINE_STATUS_ENDPOINT,
                new Gson().toJson(params), BackendApi.PUT), VaccineItemResult.class);
    }

    /**
     * True once putFirstShowNoticeDialog stored the time the notice was first shown.
     */
    public static boolean isFirstShowNoticeDialog() {
        return BackendApi.containsKeyInStore(PREF_KEY_FIRST_SHOW_NOTICE_DIALOG);
    }

    public static void putFirstShowNoticeDialog(long millis) {
        BackendApi.putStringToStore(PREF_KEY_FIRST_SHOW_NOTICE_DIALOG, String.valueOf(millis));
    }

    public static void clear() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SHOW_NOTICE_DIALOG).apply();
    }
}
