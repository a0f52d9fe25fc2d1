/*
 * Login screen: the typed email and password go to the authentication endpoint with a composed
 * device id. On success the returned pass key and member id are stored, and a second request
 * fetches the channel list. That list is saved locally, the first public talk channel becomes the
 * current one, the main page opens and this page finishes. One progress dialog spans both requests
 * with its message switched between them, and loginRequest holds whichever request was started
 * last.
 */
package com.misator.android.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import butterknife.ButterKnife;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.SimpleAlertDialog;
import com.valravio.library.fragment.ProgressDialogFragment;
import com.valravio.library.impl.TextWatcherImpl;
import com.valravio.library.util.Utils;
import com.misator.android.Conf;
import com.misator.android.Me;
import com.misator.android.ServerApi;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.ict.android.R;

import java.util.Locale;

public class LoginPage extends BasePage implements Utils.Caller {
    protected static String TAG = "LoginPage";

    protected EditText usernameField;

    protected EditText passwordField;

    protected CheckedTextView rememberMeCheckBox;

    Button loginButton;

    /**
     * Shown by onLoginClick and dismissed by the callbacks; the same instance carries over into
     * loadChannelList.
     */
    protected ProgressDialogFragment progressDialog = new ProgressDialogFragment();
    protected Future<Response<JsonObject>> loginRequest;

    @Override
    public String getCallerName() {
        return TAG;
    }

    /**
     * Reached through the injector's debounced click listener; the check state is flipped here
     * rather than by the view itself.
     */
    public void toggleRememberMe() {
        rememberMeCheckBox.setChecked(!rememberMeCheckBox.isChecked());
    }

    public void onLoginClick(View view) {
        hideKeyboard(view);

        String email = readText(usernameField);
        String password = readText(passwordField);
        // device_id joins a fixed prefix, the Secure ANDROID_ID and the telephony device id, e.g.
        // abc and 123 give Android_abc_123.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyDeviceId = telephonyManager.getDeviceId();
        String android_id = Secure.getString(getContentResolver(),
                Secure.ANDROID_ID);
        String device_id = String.format(Locale.getDefault(), "%s_%s_%s",
                "Android", android_id, telephonyDeviceId);
        // The request runs asynchronously, so the dialog below is shown right after it starts and
        // the callback fires later.
        loginRequest = Ion.with(this)
                .load("POST", ServerApi.getApiUrl() + "/v1/authen/authen")
                .setBodyParameter("email", email)
                .setBodyParameter("password", password)
                .setBodyParameter("device_type", "Talk")
                .setBodyParameter("device_id", device_id)
                .setBodyParameter("app_id", Utils.getPackageName())
                .asJsonObject()
                .withResponse()
                .setCallback(new HttpApiCallback() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        setActivity(LoginPage.this);
                        // The base handling runs before getProcessResult is read, so the result
                        // reflects this response.
                        super.onCompleted(e, result);

                        int processResult = getProcessResult();
                        // On success the dialog stays up because loadChannelList carries on with
                        // it; any other result closes it, and only the invalid email/password
                        // result also shows an alert.
                        if (processResult != RESULT_OK) {
                            progressDialog.dismiss();
                        }
                        if (processResult == RESULT_INVALID_EMAIL_PASSWORD) {
                            new SimpleAlertDialog(LoginPage.this, R.string.wrong_email_password_tryagain);
                        }
                    }

                    @Override
                    public void onResultOK(JsonObject data) {
                        // Stores the pass key, current member and typed email, clears the
                        // goto_loginpage preference, then chains into the channel-list request.
                        Conf.setPassKey(data.get("pass_key").getAsString());
                        Me.setCurrentUser(data.get("member_id").getAsString());
                        Conf.setUsername(email);
                        Conf.setPrefBoolean("goto_loginpage", false);
                        loadChannelList();
                    }
                });

        // Dialog arguments are an empty title and the logging-in message.
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", Utils.getString(R.string.logging_in));
        progressDialog.setArguments(bundle);
        progressDialog.show(getSupportFragmentManager(), "progress_dialog");
    }

    @Override
    protected void setupViews() {
        // Fields must be injected before the listeners below are attached to them.
        ButterKnife.inject(this);
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done logs in only when the login button would.
                if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                    onLoginClick(v);
                    handled = true;
                }

                // Other actions return false, so the editor's default handling still applies.
                return handled;
            }
        });
        // setText fires the text watcher, so the login button's enabled state matches any restored
        // credentials.
        usernameField.setText(Conf.getDbString("remember_me_username", ""));
        passwordField.setText(Conf.getDbString("remember_me_password", ""));
    }

    // Enables the login button only while both fields have text
    protected TextWatcherImpl textWatcher = new TextWatcherImpl() {

        @Override
        public void afterTextChanged(Editable s) {
            // Checks untrimmed lengths, so spaces alone enable the button even though readText
            // later trims them.
            if (usernameField.getText().toString().length() == 0
                    || passwordField.getText().toString().length() == 0) {
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag and currentPage are base-page fields given this page's name.
        tag = TAG;
        setContentView(R.layout.page_login);
        setupViews();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }

    protected void loadChannelList() {
        // Only the text changes; the dialog is still the one shown by onLoginClick.
        progressDialog.updateMessage(Utils.getString(R.string.loading_data));

        // Overwrites loginRequest with this request; the pass key is sent as a query parameter.
        loginRequest = Ion.with(app).load(ServerApi.getApiUrl() + "/v1/groups/talk_list").addQuery("pass_key", app.getPassKey()).asJsonObject().withResponse()
                .setCallback(new HttpApiCallback() {

                    @Override
                    public void onCompleted(Exception e,
                            Response<JsonObject> result) {
                        setActivity(LoginPage.this);
                        super.onCompleted(e, result);
                        // Dismissed on every outcome, success included, since this is the last
                        // request.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResultOK(JsonObject data) {
                        JsonArray dataArray = data.getAsJsonArray("data");

                        ChannelDbManager dbManager = new ChannelDbManager(LoginPage.this);
                        dbManager.saveChannels(dataArray, true);
                        // Takes the first public talk channel in the order the db manager returns
                        // them.
                        String firstTalkId = dbManager.getChannelsByType(ChannelItem.TYPE_TALK_PUBLIC).get(0).id;
                        Conf.setTalkChannel(firstTalkId);

                        // The main page opens and this one finishes before the broadcast; the
                        // fields are still read below after finish.
                        startPage(MainPage.class);
                        LoginPage.this.finish();

                        broadcastManager.sendBroadcast(new Intent("wt.TRY_TO_CONNECT"));

                        // Credentials are kept only when "remember me" is checked
                        String username = "";
                        String password = "";
                        if (rememberMeCheckBox.isChecked()) {
                            username = readText(usernameField);
                            password = readText(passwordField);
                        }
                        // An unchecked box writes empty strings, overwriting earlier remembered
                        // values so setupViews later prefills nothing.
                        Conf.setDbString("remember_me_username", username);
                        Conf.setDbString("remember_me_password", password);
                    }
                });
    }

    private String readText(EditText editText) {
        // Trims surrounding whitespace, so " a@b " is sent as "a@b".
        return editText.getEditableText().toString().trim();
    }
}
