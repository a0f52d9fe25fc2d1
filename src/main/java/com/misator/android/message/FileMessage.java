/*
 * Shows a chat message that carries a file, and uploads that file before the message itself is
 * sent. resend posts the local file as a multipart request, broadcasts progress under an action
 * keyed by the message id, and on a status-1 reply stores the server's data and hands over to
 * BaseMessage.resend. The right-hand view registers a receiver for those per-message actions, so
 * it moves the progress bar and reloads the thumbnail even if the upload was started by another
 * instance for the same id. The shared static task map stops a second upload for one id and shows
 * whether an "uploading" status is still live.
 */
package com.misator.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.valravio.library.fragment.ListDialogFragment;
import com.valravio.library.impl.SimpleOnClickListener;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.Utils;
import com.misator.android.ServerApi;
import com.misator.ict.android.R;

import java.io.File;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessage extends BaseMessage {

    /**
     * Upload requests in flight, keyed by message id. Being a WeakHashMap, an entry can also
     * vanish once nothing else strongly holds its key string.
     */
    protected static WeakHashMap<String, Builders.Any.B> uploadTasks = new WeakHashMap<>();   // String <msgId, B>

    TextView filenameView;
    ImageView thumbnailView;
    ProgressBar progressBar;
    LinearLayout contentView;
    String fileName = null;
    String fileId = null;
    String filePath = null;

    protected IntentFilter uploadFilter;
    protected BroadcastReceiver uploadReceiver;

    public FileMessage(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public void resend() {
        // An upload for this id is already running, so a second one is not started.
        if (FileMessage.uploadTasks.get(messageId) != null) {
            return;
        }
        parseData();
        // Without a local path there is nothing to upload, so only the base send runs.
        if (filePath == null) {
            super.resend();
            return;
        }
        Builders.Any.B upload = prepareUpload(Ion.with(app).load(ServerApi.getApiUrl() + "/v1/files/upload"));
        // The task is recorded before any callback can fire, so the completion handler's remove
        // always finds it.
        FileMessage.uploadTasks.put(messageId, upload);
        final Intent uploadProgressIntent = new Intent("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_" + messageId);
        setStatus(STATE_UPLOADING);

        upload.uploadProgress(new ProgressCallback() {
            @Override
            public void onProgress(int downloaded, int total) {
                uploadProgressIntent.putExtra("position", (long) downloaded);
                uploadProgressIntent.putExtra("length", (long) total);
                // A copy is sent so that later putExtra calls on the shared template do not change
                // a broadcast already handed over.
                broadcastManager.sendBroadcast(new Intent(uploadProgressIntent));
                Log.v("FileMessage", String.format("%d/%d", downloaded, total));
            }
        }).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String s) {

                // 完成后finalize progress
                uploadProgressIntent.putExtra("position", Long.valueOf(100L));
                // 100 of 100 is the end marker that updateProgress reads to hide the bar.
                uploadProgressIntent.putExtra("length", Long.valueOf(100L));
                broadcastManager.sendBroadcast(new Intent(uploadProgressIntent));

                if (e != null) {
                    e.printStackTrace();
                    setStatus(STATE_FAILED);
                    // The task is removed on every outcome, so a failed upload can be retried
                    // through resend.
                    FileMessage.uploadTasks.remove(messageId);
                    return;
                }
                Log.i("FileMessage", "onCompleted()");
                Log.v("FileMessage", s);
                try {
                    JSONObject jsonResult = new JSONObject(s);
                    // Only status 1 counts as success. Any other status, or a reply that is not
                    // valid JSON, marks the message failed.
                    if (jsonResult.getInt("status") == 1) {
                        JSONObject jsonData = jsonResult.getJSONObject("data");
                        // setData re-runs parseData, so fileId from the server reply is set
                        // before onUploaded and later clicks.
                        setData(jsonData.toString());
                        onUploaded();
                    } else {
                        setStatus(STATE_FAILED);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    setStatus(STATE_FAILED);
                }
                FileMessage.uploadTasks.remove(messageId);
            }
        });
    }

    /**
     * Runs only after the server data is stored. It marks the message uploaded, lets the receiver
     * load the thumbnail, and then sends the message itself.
     */
    protected void onUploaded() {
        setStatus(STATE_UPLOADED);
        Intent i = new Intent("wt.INTER_FILE_MESSAGE_UPLOADED_" + messageId);
        broadcastManager.sendBroadcast(i);
        super.resend();
    }

    public String getThumbnailUrl() {
        String url = "drawable://" + R.drawable.ic_download;
        String[] parts = fileName.split("\\.");
        String extension = parts[parts.length - 1];
        String assetPath = "file_icon/" + extension + ".png";
        try {
            // The asset is opened only to test that it exists; any failure leaves the fallback
            // URL.
            app.getAssets().open(assetPath).close();
            url = "assets://" + assetPath;
        } catch (Exception e) {
        }
        return url;
    }

    @Override
    protected String getPreviewText() {
        return null;
    }

    protected int getLeftLayoutId() {
        return R.layout.inc_message_file_left;
    }

    @Override
    protected View inflateLeftLayout() {
        // The left layout registers no upload receiver and never looks up the progress bar.
        View view = super.inflateLeftLayout();
        inflateLayout(getLeftLayoutId());
        return view;
    }

    protected int getRightLayoutId() {
        return R.layout.inc_message_file_right;
    }

    @Override
    protected View inflateRightLayout() {
        View view = super.inflateRightLayout();
        inflateLayout(getRightLayoutId());
        // Once the message is sent no upload broadcasts are expected, so no receiver is
        // registered.
        if (status != STATE_SENT) {
            registerUploadReceiver();
        }

        // contentView is set by inflateLayout, so the lookup has to come after it.
        progressBar = (ProgressBar) contentView.findViewById(R.id.message_uploadprogress);
        if (status == STATE_UPLOADING) {
            // "Uploading" with no task in the map means no upload is running for this id, so the
            // status is turned to failed.
            if (FileMessage.uploadTasks.get(messageId) != null)
                progressBar.setVisibility(View.VISIBLE);
            else
                setStatus(FileMessage.STATE_FAILED);
        }
        return view;
    }

    @Override
    protected boolean isCopyable() {
        return false;
    }

    protected void openFile() {
        // The download URL is handed to any app that handles ACTION_VIEW.
        Uri uri = Uri.parse(ServerApi.getNodeHost() + "/download/" + fileId);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    protected void loadThumbnail() {
        imageLoader.loadImage(getThumbnailUrl(), null);
        // The upload is finished, so this view stops listening for its broadcasts.
        broadcastManager.unregisterReceiver(uploadReceiver);
    }

    protected void updateProgress(Intent intent) {
        long position = intent.getLongExtra("position", 0L);
        long length = intent.getLongExtra("length", 1L);
        // The value is scaled to 0 to 100. For example, 512 of 2048 gives 0.25 * 100 = 25. A
        // missing length defaults to 1 so the division does not fail.
        int percent = (int) (((float) position / (float) length) * 100.0F);
        if (position == 100L && length == 100L) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(percent);
            progressBar.setMax(100);
        }
    }

    @Override
    public void onHide(Intent intent) {
        super.onHide(intent);
        this.broadcastManager.unregisterReceiver(this.uploadReceiver);
    }

    @Override
    protected void parseData() {
        super.parseData();

        try {
            // Parse errors leave all three fields at their earlier values. A missing name becomes
            // "", and a missing id or file_path becomes null.
            JSONObject jsonObj = new JSONObject(content);
            fileName = jsonObj.optString("name", "");
            fileId = jsonObj.optString("id", null);
            filePath = jsonObj.optString("file_path", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupClickListener() {
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FileMessage", "onClick()");
                // Clicks do nothing until the server has given the file an id.
                if (fileId != null)
                    openFile();
            }
        });
        bindLongClick(contentView);
    }

    /**
     * Adds the pass key, channel and name, and attaches the file found from filePath. Subclasses
     * call this and then add their own parameters.
     */
    protected Builders.Any.B prepareUpload(Builders.Any.B upload) {
        upload.addQuery("pass_key", app.getPassKey());
        upload.setMultipartParameter("channel_id", channelId);
        upload.setMultipartParameter("name", fileName);
        upload.setMultipartFile("upload_file", new File(FileUtils.getFilePathFromUri(filePath)));
        return upload;
    }

    /**
     * parseData must have run first so that fileName is set. An empty name hides the filename
     * view.
     */
    protected void inflateLayout(int layoutId) {
        dataStub.setLayoutResource(layoutId);
        contentView = (LinearLayout) dataStub.inflate();
        filenameView = (TextView) contentView.findViewById(R.id.message_filename);
        if (fileName.isEmpty()) {
            filenameView.setVisibility(View.GONE);
        } else {
            filenameView.setText(fileName);
        }
        thumbnailView = (ImageView) contentView.findViewById(R.id.message_filethumbnail);
        imageLoader.displayImage(getThumbnailUrl(), thumbnailView);
        setupClickListener();
    }

    @Override
    protected void bindResendButton() {
        super.bindResendButton();
        // The warning icon shows only for failed uploads.
        if (status != STATE_FAILED) {
            exclamationView.setVisibility(View.GONE);
            return;
        }

        exclamationView.setVisibility(View.VISIBLE);
        exclamationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListDialogFragment ldf = new ListDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", Utils.getString(R.string.select_one));
                // The item indexes match the switch below: 0 uploads again, 1 deletes, and 2
                // (cancel) has no case.
                args.putStringArray("items", new String[]{Utils.getString(R.string.reupload), Utils.getString(R.string.delete), Utils.getString(R.string.cancel)});
                args.putSerializable("listener", new SimpleOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:     // 重传
                                resend();
                                // Rebinding after resend hides the icon once the status has left
                                // failed.
                                bindResendButton();
                                break;
                            case 1:     // 删除
                                dbManager.deleteMessage(messageId);
                                // Deleting only touches the database, so listeners are told to
                                // refresh.
                                Intent intent = new Intent("wt.MESSAGE_UPDATED");
                                broadcastManager.sendBroadcast(intent);
                                break;
                        }
                    }
                });
                ldf.setArguments(args);
                ldf.show(activity.getSupportFragmentManager(), "list_dialog");
            }
        });
    }

    protected void registerUploadReceiver() {
        this.uploadFilter = new IntentFilter();
        // Both actions carry this message's id, so the receiver gets only its own upload events.
        this.uploadFilter.addAction("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_" + messageId);
        this.uploadFilter.addAction("wt.INTER_FILE_MESSAGE_UPLOADED_" + messageId);
        this.uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.startsWith("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_")) {     // 更新progress bar
                    updateProgress(intent);
                } else if (action.startsWith("wt.INTER_FILE_MESSAGE_UPLOADED_")) {    // 加载缩略图
                    loadThumbnail();
                }
            }
        };
        this.broadcastManager.registerReceiver(this.uploadReceiver, this.uploadFilter);
    }

    @Override
    protected void setData(String data) {
        super.setData(data);
        // Re-parsing keeps the name, id and path in line with the new data.
        parseData();
    }
}
