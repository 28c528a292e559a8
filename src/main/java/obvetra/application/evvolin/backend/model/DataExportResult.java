package obvetra.application.evvolin.backend.model;

import obvetra.application.evvolin.R;

/**
 * Outcome of a data export: on failure, the error the export server named in its Error-Code
 * header; null after a successful export.
 */
public class DataExportResult {

    /**
     * Export errors with the message shown for each; a code the app does not know is UNKNOWN_ERROR.
     */
    public enum ErrorCode {
        UNKNOWN_ERROR(R.string.export_error_code_unknown_error),
        // the month asked for holds nothing of that kind
        NO_DATA(R.string.data_for_this_is_not_found);

        private final int mMessageResId;

        ErrorCode(int messageResId) {
            mMessageResId = messageResId;
        }

        public int getMessageResId() {
            return mMessageResId;
        }

        public static ErrorCode fromCode(String code) {
            for (ErrorCode errorCode : values()) {
                if (errorCode.name().equals(code)) {
                    return errorCode;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    private final ErrorCode errorCode;

    public DataExportResult(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
