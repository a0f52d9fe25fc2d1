package com.valravio.library.networking;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.valravio.library.R;
import com.valravio.library.SimpleAlertDialog;

import java.net.HttpURLConnection;

/**
 * Target of Ion's asJsonObject().withResponse(): sorts the reply by HTTP status, hands a 200 reply
 * to onResultOK and shows an alert for the errors, unless the user has cancelled.
 */
public abstract class BaseHttpApiCallback implements FutureCallback<Response<JsonObject>> {
	protected static final String LOG_TAG = "BaseHttpApiCallback";

	public static final int RESULT_OK = 200;
	public static final int RESULT_INVALID_PARAMETER = 400;
	public static final int RESULT_INVALID_EMAIL_PASSWORD = 401;
	private static final int RESULT_INVALID_PASS_KEY = -401;
	private static final int RESULT_INTERNET_PROBLEM = -1;

	private Activity activity;
	private boolean userCancel = false;
	private boolean ignoreFinishActivity = false;
	private int processResult = RESULT_INTERNET_PROBLEM;

	public BaseHttpApiCallback() {
	}

	/**
	 * A 401 to a request without a pass_key (the login) means a wrong email or password; to any
	 * other request it means the pass key is no longer valid. A 400 shows its alert and finishes the
	 * activity unless setIgnoreFinishActivity(true) was called.
	 */
	@Override
	public void onCompleted(Exception e, Response<JsonObject> response) {
		int code = (e != null || response == null || response.getHeaders() == null) ? -1 : response.getHeaders().getResponseCode();
		int alertResId = 0;
		if (code == HttpURLConnection.HTTP_OK && response.getException() == null) {
			processResult = RESULT_OK;
		} else if (code == -1) {
			processResult = RESULT_INTERNET_PROBLEM;
			alertResId = R.string.internet_problem_try_again;
		} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
			processResult = RESULT_INVALID_PARAMETER;
			alertResId = R.string.api_response_400_bad_request;
		} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED && !hasPassKey(response)) {
			processResult = RESULT_INVALID_EMAIL_PASSWORD;
		} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			processResult = RESULT_INVALID_PASS_KEY;
			alertResId = R.string.api_response_401_unauthorized_login;
			onInvalidPassKey();
		} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
			processResult = code;
			alertResId = R.string.api_response_404_not_found;
		} else {
			processResult = code;
			alertResId = R.string.api_response_500_system_error;
		}
		Log.i(LOG_TAG, "HTTP " + code + ", result " + processResult + (e != null ? ", " + e : ""));

		if (userCancel) {
			return;
		}
		if (processResult == RESULT_OK) {
			onResultOK(response.getResult());
			return;
		}
		// A caller that keeps its activity on a 400 shows its own alert for it.
		if (activity != null && alertResId != 0 && !(processResult == RESULT_INVALID_PARAMETER && ignoreFinishActivity)) {
			new SimpleAlertDialog(activity, alertResId);
			if (processResult == RESULT_INVALID_PARAMETER) {
				activity.finish();
			}
		}
	}

	private static boolean hasPassKey(Response<JsonObject> response) {
		String query = response.getRequest().getUri().getRawQuery();
		return query != null && query.contains("pass_key=");
	}

	/**
	 * Receives the whole reply object.
	 */
	public abstract void onResultOK(JsonObject reply);

	protected void onInvalidPassKey() {
		Log.w(LOG_TAG, "invalid pass key");
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setUserCancel(boolean userCancel) {
		this.userCancel = userCancel;
	}

	public void setIgnoreFinishActivity(boolean ignoreFinishActivity) {
		this.ignoreFinishActivity = ignoreFinishActivity;
	}

	public int getProcessResult() {
		return processResult;
	}
}
