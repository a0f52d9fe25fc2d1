/*
 * Shows a sticker chosen by its id, read from the message content. The same sticker layout serves
 * both sides, and long clicks are bound as for other messages. It cannot be copied and has no
 * preview text.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valravio.core.view.StickerImageView;
import com.misator.ict.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerMessage extends BaseMessage {

    /**
     * Shared frame rate given to every sticker view.
     */
    protected static float frameRate = 2F;

    protected String stickerId;
    protected StickerImageView stickerView;

    public StickerMessage(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected String getPreviewText() {
        return null;
    }

    @Override
    protected View inflateLeftLayout() {
        View view = super.inflateLeftLayout();
        inflateLayout(R.layout.inc_message_sticker);
        return view;
    }

    @Override
    protected View inflateRightLayout() {
        View view = super.inflateRightLayout();
        inflateLayout(R.layout.inc_message_sticker);
        return view;
    }

    @Override
    protected boolean isCopyable() {
        return false;
    }

    @Override
    protected void parseData() {
        // Only sticker_id is read, and the base parseData is not called; on a parse error
        // stickerId keeps its earlier value.
        try {
            JSONObject jsonObj = new JSONObject(content);
            stickerId = jsonObj.getString("sticker_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void inflateLayout(int layoutId) {
        dataStub.setLayoutResource(layoutId);
        stickerView = (StickerImageView) dataStub.inflate();
        stickerView.setMsgId(messageId);
        stickerView.setFrameRate(frameRate);
        // The id is parsed only after the view exists, so the view is configured first and then
        // given the sticker id.
        parseData();
        stickerView.setStickerId(stickerId);
        bindLongClick(stickerView);
    }
}
