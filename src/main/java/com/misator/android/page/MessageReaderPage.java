/*
 * Shows one stored message with its send time and the members who read it, fetched from the
 * server. onCreate binds the views, inserts a non-interactive view of the message and formats its
 * timestamp. onResume starts the readers request and onPause cancels it. The callback turns the
 * JSON reader list into HTML lines grouped by day, and marks a result that arrives after pausing
 * as user-cancelled.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.misator.android.ServerApi;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.BaseMessage;
import com.misator.ict.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageReaderPage extends BasePage {

    /**
     * Shared static formatters that use the default locale at class load: time for each reader
     * line, date for the day headings, and date with time for the message itself.
     */
    static final SimpleDateFormat timeFormat =
            new SimpleDateFormat("H:mm", Locale.getDefault());
    static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("d MMM yyyy, H:mm", Locale.getDefault());
    public String pageTag = "MessageReaderPage";

    protected LinearLayout viewWrapper;
    protected TextView readersTextView;
    protected TextView messageTimeView;

    /**
     * True from onPause until the next loadReaders; passed to the callback as its user-cancel
     * state.
     */
    boolean paused;

    private Future<Response<JsonObject>> readersRequest;
    private String messageId;

    private HttpApiCallback callback = new HttpApiCallback() {
        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            // Sets the page and cancel state right before the base handling runs, so it reflects a
            // pause that happened while the request was in flight.
            setActivity(MessageReaderPage.this);
            setUserCancel(paused);
            super.onCompleted(e, result);
        }

        @Override
        public void onResultOK(JsonObject result) {
            JsonArray list = result.getAsJsonArray("readers");
            String readers = "";
            String lastDate = "";
            // newest readers first, grouped under a date heading
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonObject item = list.get(i).getAsJsonObject();
                String name = item.get("member_name").getAsString();
                Date d = new Date(item.get("time").getAsLong());
                String date = dateFormat.format(d);
                if (!lastDate.equals(date)) {
                    lastDate = date;
                    readers += "<b>" + lastDate + "</b><br>";
                }
                String time = timeFormat.format(d);
                // Names are HTML-escaped so that any markup in a name shows as text inside the
                // built HTML.
                readers += String.format(Locale.getDefault(), "%s %s<br>", TextUtils.htmlEncode(name), time);
            }
            readersTextView.setText(Html.fromHtml(readers));
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the page; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupViews() {
        ButterKnife.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.page_messagereader);
        setupViews();
        messageId = getIntent().getStringExtra("msg_id");
        BaseMessage message = new MessageDbManager(this).getItem(messageId);
        message.disableInteraction();
        // Index 1 places the message view after the wrapper's first child, so the wrapper must
        // already hold at least one child.
        viewWrapper.addView(message.createView(), 1);
        // Reads the message again from the database to get its timestamp.
        long timestamp = new MessageDbManager(this).getItem(messageId).timestamp;
        messageTimeView.setText(dateTimeFormat.format(new Date(timestamp)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (readersRequest != null) {
            // Stops an unfinished readers request. The paused flag set above also marks any late
            // callback as user-cancelled.
            readersRequest.cancel();
        }
    }

    @Override
    protected void onResume() {
        tag = pageTag;
        super.onResume();
        loadReaders();
    }

    protected void loadReaders() {
        paused = false;
        // Each resume sends a fresh GET for this message's readers, with the pass key as a query
        // parameter. The future is kept so that onPause can cancel it.
        readersRequest =
                Ion
                        .with(this)
                        .load(ServerApi.getApiUrl() + "/v1/messages/" + messageId)
                        .addQuery("pass_key", app.getPassKey())
                        .asJsonObject()
                        .withResponse()
                        .setCallback(callback);
    }
}
