/*
 * Handles video file messages: the thumbnail and the stream both come from server URLs built from
 * fileId, and the video opens in an external player through ACTION_VIEW. On upload it marks the
 * request as video and attaches a locally made thumbnail, a frame of the local file with a play
 * overlay, written to a temp file. While there is no fileId, the view shows that local thumbnail
 * instead.
 */
package com.misator.android.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.koushikdutta.ion.builder.Builders;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.Utils;
import com.misator.android.ServerApi;
import com.misator.ict.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoMessage extends FileMessage {

    /**
     * Set by prepareUpload and reused by inflateLayout so the frame is not extracted again.
     */
    Bitmap thumbnail;

    public VideoMessage(FragmentActivity activity) {
        super(activity);
    }

    // 构建缩略图url
    public static String buildThumbnailUrl(String fileId) {
        return ServerApi.getNodeHost() + "/download/" + fileId + "/thumbnail";
    }

    @Override
    public String getThumbnailUrl() {
        if (fileId != null) {
            return buildThumbnailUrl(fileId);
        }
        // An empty string, not null, means no server thumbnail exists yet; inflateLayout tests for
        // it.
        return "";
    }

    // 创建缩略图
    protected Bitmap createThumbnail() {
        // Takes a mini-size frame from the local file at filePath and overlays the play_over_video
        // drawable.
        return FileUtils.addWatermark(
                ThumbnailUtils.createVideoThumbnail(
                        FileUtils.getFilePathFromUri(filePath),
                        MediaStore.Video.Thumbnails.MINI_KIND),
                R.drawable.play_over_video, 0.45f);
    }

    // 播放视频文件
    @Override
    protected void openFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // 用真正的地址去播放
        intent.setDataAndType(Uri.parse(ServerApi.getNodeHost()
                + "/download/" + fileId + "/" + "video.mp4"), "video/mp4");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle video/mp4, a toast asks the user to install a video player.
            Toast.makeText(activity, Utils.getString(R.string.please_install_video_player), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Builders.Any.B prepareUpload(Builders.Any.B b) {
        Builders.Any.B builder = super.prepareUpload(b);

        // 设置文件类型为视频
        builder.setMultipartParameter("file_type", "video");

        thumbnail = createThumbnail();

        // 将缩略图转换为byte
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/,
                baos);
        byte[] bitmapdata = baos.toByteArray();

        try {
            // The bytes go to a temp file because the multipart part is given as a File; an
            // IOException leaves the upload without the thumbnail part.
            File temp = File.createTempFile("valravio", "thumbnail");
            FileOutputStream fos = new FileOutputStream(temp);
            try {
                fos.write(bitmapdata);
            } finally {
                fos.close();
            }

            builder.setMultipartFile("video_thumbnail", temp);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder;
    }

    @Override
    protected void inflateLayout(int layoutId) {
        super.inflateLayout(layoutId);

        filenameView.setVisibility(View.GONE);
        // A local thumbnail is drawn only when fileId is null; otherwise the view keeps whatever
        // the base inflation set.
        if (getThumbnailUrl().equals("")) {
            if (thumbnail != null) {
                thumbnailView.setImageBitmap(thumbnail);
            } else {
                thumbnailView.setImageBitmap(createThumbnail());
            }
        }
    }

}
