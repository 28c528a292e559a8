/*
 * Carries one backend error (code, message, extra code) and turns codes into user-facing text from
 * Android string resources. The static overloads map a raw code without an instance, and the
 * instance methods forward their stored code to them. The code chooses the text, and the extra
 * code only refines two codes. The message field is returned verbatim by getMessage and never
 * passes through the resource lookups.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;

import obvetra.application.evvolin.R;

public class BackendError {
	/**
	 * These defaults keep every field non-null after the no-argument constructor;
	 * DEFAULT_ERROR_CODE matches no branch below, so it maps to the generic error string.
	 */
	public static final String DEFAULT_ERROR_CODE = "UNKNOWN_ERROR_CODE";
	public static final String DEFAULT_EXTRA_CODE = "NO_EXTRA_CODE";
	public static final String DEFAULT_ERROR_MESSAGE = "NO_MESSAGE";
	
	public String code;
	public String message;
	public String extra_code;

	public BackendError() {
		this.code = DEFAULT_ERROR_CODE;
		this.message = DEFAULT_ERROR_MESSAGE;
		this.extra_code = DEFAULT_EXTRA_CODE;
	}
	
	/**
	 * This form still fills extra_code with its default, so only the three-argument form carries a
	 * provider hint.
	 */
	public BackendError(String code, String message) {
		this.code = code;
		this.message = message;
		this.extra_code = DEFAULT_EXTRA_CODE;
	}

	public BackendError(String code, String message, String extra_code) {
		// Delegates first and then overwrites the defaulted extra_code, so the order of these two
		// lines matters.
		this(code, message);
		this.extra_code = extra_code;
	}
	
	public String getCode() {
		return code;
	}

	public String getExtra_code() {
		return extra_code;
	}

	public String getStringFromErrorCode(Context context) {
		return getStringFromErrorCode(context, code);
	}
	
	/**
	 * The literal is on the left of each comparison, so a null code does not throw: like any
	 * unlisted code, it falls through to the generic R.string.error text. INVALID_TOKEN and
	 * EXPIRED_TOKEN share one message.
	 */
	public static String getStringFromErrorCode(Context context, String code) {
		if ("ALREADY_EXIST_ACCOUNT".equals(code)) {
			return context.getString(R.string.err_already_registered_account);
		} else if ("INCORRECT_PASSWORD".equals(code)) {
			return context.getString(R.string.incorrect_password);
		} else if ("NOT_REGISTERED_ACCOUNT".equals(code)) {
			return context.getString(R.string.err_not_registered_account);
		} else if ("NOT_AVAILABLE_EMAIL".equals(code)) {
			return context.getString(R.string.err_invalid_email);
		} else if ("INVALID_EMAIL_ACCOUNT".equals(code)) {
			return context.getString(R.string.err_incorrect_email_or_password);
		} else if ("UNABLE_TO_CHANGE_PASSWORD".equals(code)) {
			return context.getString(R.string.err_unable_to_change_password);
		} else if ("PERMISSION_ERROR".equals(code)) {
			return context.getString(R.string.network_error_permission_error);
		} else if ("INVALID_TOKEN".equals(code) || "EXPIRED_TOKEN".equals(code)) {
			return context.getString(R.string.network_error_invalid_token);
		} else if ("CANCELED_RELATION".equals(code)) {
			return context.getString(R.string.network_error_canceled_relation);
		} else if ("PASSWORD_TRY_LIMIT".equals(code)) {
			return context.getString(R.string.network_error_password_try_limit);
		} else if ("BABY_EXIST".equals(code)) {
			return context.getString(R.string.unregister_dialog_beforeDeleteBabyRelation);
		} else if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(code)) {
			return context.getString(R.string.network_error_client_default);
		} else {
			return context.getString(R.string.error);
		}
	}
	
	/**
	 * For the two account-conflict codes, the extra code names where the address is already
	 * registered: an SNS provider name is formatted into one template, and EXIST_IN_EMAIL_ACCOUNT
	 * gets its own string. Example: NOT_REGISTERED_ACCOUNT with EXIST_IN_SNS_GOOGLE_ACCOUNT yields
	 * the SNS template filled with R.string.google, not the not-registered text. Any other pair,
	 * including a null extra code, falls back to the plain code mapping.
	 */
	public static String getStringFromErrorCodeWithExtraCode(
			Context context, String errorCode, String extraCode) {
		
		if ("ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT".equals(errorCode)) {
			if ("EXIST_IN_SNS_NAVER_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.naver));
			} else if ("EXIST_IN_SNS_FACEBOOK_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.facebook));
			} else if ("EXIST_IN_SNS_APPLE_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.apple));
			} else if ("EXIST_IN_SNS_GOOGLE_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.google));
			} else if ("EXIST_IN_EMAIL_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_email);
			}
		} else if ("NOT_REGISTERED_ACCOUNT".equals(errorCode)) {
			if ("EXIST_IN_SNS_NAVER_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.naver));
			} else if ("EXIST_IN_SNS_FACEBOOK_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.facebook));
			} else if ("EXIST_IN_SNS_APPLE_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.apple));
			} else if ("EXIST_IN_SNS_GOOGLE_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_sns, context.getString(R.string.google));
			} else if ("EXIST_IN_EMAIL_ACCOUNT".equals(extraCode)) {
				return context.getString(R.string.err_already_registered_account_email);
			}
		}
		
		return getStringFromErrorCode(context, errorCode);
	}
	
	/**
	 * Appends the raw code to the text; extra_code is not consulted on this path.
	 */
	public String getErrorMessage(Context context) {
		return getErrorMessage(context, code, true);
	}
	
	/**
	 * Unlike the boolean overloads, this never appends the raw code.
	 */
	public static String getErrorMessage(Context context, String errorCode, String extraCode) {
		return getStringFromErrorCodeWithExtraCode(context, errorCode, extraCode);
	}
		
	public String getErrorMessage(Context context, boolean displayErrorCode) {
		return getErrorMessage(context, code, displayErrorCode);
	}

	/**
	 * When true, network_error_default receives two arguments in order: the localized text, then
	 * the raw code string.
	 */
	public static String getErrorMessage(Context context, String errorCode, boolean displayErrorCode) {
		if (displayErrorCode)
			return context.getString(R.string.network_error_default, getStringFromErrorCode(context, errorCode), errorCode);
		else 
			return getStringFromErrorCode(context, errorCode);
	}
	
	public String getMessage() {
		return message;
	}
}
