/*
 * Shows a plain-text message: its content serves as both preview and body, is placed in the left
 * or right text layout, and gets long-click handling with copying enabled.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.misator.ict.android.R;

/**
 * 文本类型的消息
 */
public class TextMessage extends BaseMessage {

  public TextMessage(FragmentActivity activity) {
    super(activity);
  }

  @Override
  protected String getPreviewText() {
    return content;
  }

  @Override
  protected View inflateLeftLayout() {
    // The base view is inflated first, then the text layout fills its data stub; the base view is
    // what gets returned.
    View v = super.inflateLeftLayout();
    inflateLayout(R.layout.inc_message_text_left);
    return v;
  }

  @Override
  protected View inflateRightLayout() {
    View v = super.inflateRightLayout();
    inflateLayout(R.layout.inc_message_text_right);
    return v;
  }

  // 填充布局
  protected void inflateLayout(int layoutId) {
    dataStub.setLayoutResource(layoutId);
    TextView tv = (TextView) dataStub.inflate();
    tv.setText(content);
    bindLongClick(tv);
  }

  @Override
  protected boolean isCopyable() {
    return true;
  }

}
