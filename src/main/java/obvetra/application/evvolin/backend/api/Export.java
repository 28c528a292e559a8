package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.Locale;

import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.backend.model.ExportCountListParams;
import obvetra.application.evvolin.backend.model.ExportCountListResult;

/**
 * Data export: how many items each month holds, and the download of one month as a zip file from
 * the export server, which names a failure in its Error-Code header.
 */
public class Export {
    static final String EXPORT_COUNT_LIST_ENDPOINT = BackendApi.API_BASE_SERVER_AND_VERSION_URL + "/export/count_list";
    /**
     * Followed by /activity, /stat or /diary, the export type in lower case.
     */
    static final String EXPORT_DATA_ENDPOINT = BackendApi.API_DATA_EXPORT_SERVER_URL + "/export";

    public static BackendResult<ExportCountListResult[]> getExportCountList(ExportCountListParams params) {
        return BackendResult.fromHttpResult(BackendApi.httpRequest(EXPORT_COUNT_LIST_ENDPOINT,
                new Gson().toJson(params), BackendApi.POST), ExportCountListResult[].class);
    }

    /**
     * POSTs the params and writes the reply into file. When the server refuses, the result is not
     * ok but still holds a DataExportResult with the error code from the Error-Code header.
     */
    public static BackendResult<DataExportResult> exportData(DataExportParams params, File file) {
        BackendResult<DataExportResult> result = new BackendResult<>();
        String url = EXPORT_DATA_ENDPOINT + "/" + params.getExportDataType().name().toLowerCase(Locale.US);

        BackendApi.HttpResult httpResult = BackendApi.httpDownload(url, new Gson().toJson(params), file);
        if (httpResult.isOK) {
            result.setOk(new DataExportResult(null));
        } else if (httpResult.errorCode < 0) {
            // No HTTP reply at all.
            result.setBackendError(new BackendError(BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
        } else {
            DataExportResult.ErrorCode errorCode = DataExportResult.ErrorCode.fromCode(httpResult.body);
            result.setOk(new DataExportResult(errorCode));
            // setBackendError keeps the data set just above.
            result.setBackendError(new BackendError(
                    TextUtils.isEmpty(httpResult.body) ? errorCode.name() : httpResult.body,
                    "HTTP " + httpResult.errorCode));
        }
        return result;
    }
}
