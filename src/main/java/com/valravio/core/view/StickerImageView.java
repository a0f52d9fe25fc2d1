/*
 * An ImageView that shows a sticker given an id of the form set_image or set_image_frameCount. The
 * image is loaded through Universal Image Loader, from local files when present and otherwise from
 * the node host. While attached, an animated sticker cycles its frames on a background thread that
 * posts each frame to the UI thread. The loop ends when the view detaches or a wt.MESSAGEPAGE_HID
 * broadcast clears the attached flag. setStickerId, and for animated stickers setFrameRate, must
 * run before the view attaches.
 */
package com.valravio.core.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.core.CoreApp;
import com.valravio.library.util.Utils;

import java.io.File;

public class StickerImageView extends ImageView {
    protected boolean animated;
    /**
     * The animation loop runs only while this is true. Detach and the hide broadcast both clear
     * it.
     */
    protected boolean attached;
    /**
     * Seconds between frames, passed to Utils.sleep. It stays 0 until setFrameRate is called.
     */
    protected double frameInterval;
    protected int frameCount;
    protected String msgId;
    protected String imageName;
    protected String imageUrl;
    protected String setId;
    protected String stickerId;
    protected static ImageLoader imageLoader;
    protected Thread animThread;
    protected BroadcastReceiver hideReceiver;

    static {
        imageLoader = ImageLoader.getInstance();
    }

    public StickerImageView(Context context) {
        super(context);
        this.attached = false;
        // Clears attached, so the animation stops without a detach, and unregisters itself.
        this.hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StickerImageView.this.attached = false;
                LocalBroadcastManager.getInstance(StickerImageView.this.getContext()).unregisterReceiver(this);
            }
        };
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attached = false;
        this.hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StickerImageView.this.attached = false;
                LocalBroadcastManager.getInstance(StickerImageView.this.getContext()).unregisterReceiver(this);
            }
        };
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.attached = false;
        this.hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StickerImageView.this.attached = false;
                LocalBroadcastManager.getInstance(StickerImageView.this.getContext()).unregisterReceiver(this);
            }
        };
    }

    public void setFrameRate(float frameRate) {
        // A rate of 12.5 gives 0.08 s. A rate of 0 gives infinity in float division rather than
        // throwing.
        this.frameInterval = 1.0f / frameRate;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
        // "abc_smile" becomes set abc and image smile, a static sticker. "abc_wave_8" is animated
        // with 8 frames. An id with no underscore throws ArrayIndexOutOfBoundsException.
        String[] parts = stickerId.split("_");
        this.setId = parts[0];
        this.imageName = parts[1];
        if (parts.length == 3) {
            this.animated = true;
            this.frameCount = Integer.parseInt(parts[2]);
        }
        // Local files win when the set's directory exists. Otherwise the base is built from
        // getNodeHost.
        String localPath = getContext().getFilesDir() + "/sticker/" + this.setId;
        if (new File(localPath).exists()) {
            this.imageUrl = "file://" + localPath;
        } else {
            this.imageUrl = CoreApp.getInstance().getNodeHost() + "/sticker/" + this.setId;
        }
        // For "abc_smile" with no local directory the result is host/sticker/abc/image/smile;
        // displaySticker and frameUrl add the suffix.
        this.imageUrl += "/image/" + this.imageName;
    }

    protected void startAnimation() {
        // Only one animation thread at a time. A call while one is still alive does nothing.
        if (this.animThread == null || !this.animThread.isAlive()) {
            Log.i("StickerImageView", "animateSticker");
            this.animThread = new Thread(new Runnable() {
                protected int frameIndex = 0;

                @Override
                public void run() {
                    while (StickerImageView.this.attached) {
                        Utils.sleep(StickerImageView.this.frameInterval);
                        // With frameCount 3 the index runs 1, 2, 3, 1, and so on, and frames are
                        // named _1 to _3. A frameCount of 0 throws ArithmeticException.
                        this.frameIndex %= StickerImageView.this.frameCount;
                        this.frameIndex++;
                        ((Activity) StickerImageView.this.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // frameIndex is read when the UI runnable runs, not when it is
                                // posted.
                                imageLoader.displayImage(frameUrl(frameIndex), StickerImageView.this);
                            }
                        });
                    }
                    // Clearing the reference lets the next attach start a fresh thread.
                    StickerImageView.this.animThread = null;
                }
            }, "animateSticker-" + this.msgId);
            this.animThread.start();
        }
    }

    protected void displaySticker() {
        Log.v("StickerImageView", "displaySticker()");
        // The plain .png is shown first, and animation frames then replace it.
        imageLoader.displayImage(this.imageUrl + ".png", this);
        if (this.animated) {
            startAnimation();
        }
    }

    protected String frameUrl(int frameIndex) {
        return this.imageUrl + "_" + frameIndex + ".png";
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before displaySticker so the animation loop does not exit at once. The receiver is
        // registered on every attach and unregistered on every detach.
        this.attached = true;
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.hideReceiver, new IntentFilter("wt.MESSAGEPAGE_HID"));
        displaySticker();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation loop stops after its current sleep, and the receiver registered on attach
        // goes.
        this.attached = false;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.hideReceiver);
        super.onDetachedFromWindow();
    }
}
