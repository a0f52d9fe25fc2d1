/*
 * Shows a file message as an image. Before the upload it shows the local file; afterwards it loads
 * the server thumbnail. Clicking it opens the in-app image viewer. Upload, progress and retry come
 * from FileMessage, which this class only extends with an image file_type parameter and a caption
 * read from extraJson.
 */
package com.misator.android.message;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.koushikdutta.ion.builder.Builders;
import com.misator.android.ServerApi;
import com.misator.android.page.ImageViewerPage;

import org.json.JSONObject;

public class ImageMessage extends FileMessage {

    String caption;

    public ImageMessage(FragmentActivity activity) {
        super(activity);
    }

    public static String buildThumbnailUrl(String fileId) {
        return ServerApi.getNodeHost() + "/download/" + fileId + "/thumbnail";
    }

    @Override
    public String getThumbnailUrl() {
        String url;
        // Until the upload returns an id, the local path is used as the image URL.
        if (fileId != null) {
            url = buildThumbnailUrl(fileId);
        } else {
            Log.w("ImageMessage", filePath);
            url = filePath;
        }
        return url;
    }

    @Override
    protected void openFile() {
        Intent intent = new Intent(activity, ImageViewerPage.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("img_id", fileId);
        activity.startActivity(intent);
    }

    @Override
    protected Builders.Any.B prepareUpload(Builders.Any.B upload) {
        Builders.Any.B result = super.prepareUpload(upload);
        result.setMultipartParameter("file_type", "image");
        return result;
    }

    @Override
    protected void inflateLayout(int layoutId) {
        super.inflateLayout(layoutId);
        // With a caption, the filename view shows the caption instead of the name. Without one,
        // the background and padding are also cleared.
        if (caption != null) {
            filenameView.setVisibility(View.VISIBLE);
            filenameView.setText(caption);
        } else {
            filenameView.setVisibility(View.GONE);
            contentView.setBackgroundResource(0);
            contentView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void parseData() {
        super.parseData();
        try {
            // A failed parse leaves caption at its earlier value; a missing key gives null.
            JSONObject jsonExtra = new JSONObject(extraJson);
            caption = jsonExtra.optString("caption", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
