/*
 * Shows a panel of attachment buttons in a chat page and turns the chosen attachment into a Packet
 * to send. A button click starts a picker, camera, location or video activity through the host
 * activity, then broadcasts a request to hide the panel. The host receives the result in its own
 * onActivityResult and passes the request code and data to the static buildActivityResultPacket.
 * That method builds a file, image, video or location message addressed to the given recipient.
 * The host activity must implement FragmentCaller, which supplies the panel's padding.
 */
package com.misator.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.valravio.core.CoreApp;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.misator.android.WttApp;
import com.misator.android.item.LocationItem;
import com.misator.android.message.Message;
import com.misator.android.packet.Packet;
import com.misator.android.page.ImageSelectorPage;
import com.misator.android.page.ShareLocationPage;
import com.misator.ict.android.R;

import org.json.JSONObject;

/**
 * Implements Utils.Caller so it can act as the sender in MyBroadcastManager.sendBroadcast.
 */
public class MessageAddonFragment extends Fragment implements View.OnClickListener, Utils.Caller {
    // Code for onActivityResult
    public static int fileRequestCode = 101;
    public static int imageRequestCode = 102;
    public static int cameraRequestCode = 103;
    public static int locationRequestCode = 104;
    /**
     * The request codes are matched only by value in buildActivityResultPacket, so each must stay
     * distinct from the others.
     */
    public static int videoRequestCode = 106;
    /**
     * Shared by the static packet builder, which runs with no fragment instance; it is read once,
     * when the class loads.
     */
    private static CoreApp coreApp = WttApp.getInstance();
    protected Button fileButton;
    protected Button imageButton;
    protected Button cameraButton;
    protected Button locationButton;
    protected Button videoButton;
    private Activity activity;

    /**
     * Returns null when requestCode is none of the five codes. Apart from the camera case, data
     * must be non-null and carry a URI for files, images and videos.
     */
    public static Packet buildActivityResultPacket(int requestCode, Intent data, String to) {
        String filePath = null, caption = null;
        Packet result = null;
        JSONObject extra = null;
        if (fileRequestCode == requestCode || imageRequestCode == requestCode || cameraRequestCode == requestCode || videoRequestCode == requestCode) {
            String name = null;
            if (cameraRequestCode == requestCode) {
                // The camera result has no URI, so the photo is read from the fixed upload-dir
                // file; data is still read for the caption below, so it must not be null.
                filePath = "file://" + coreApp.getUploadDir() + "tmp.jpg";
            } else {
                // The file path is the URI's full string, and the display name is its last path
                // segment.
                filePath = data.getData().toString();
                name = data.getData().getLastPathSegment();
            }
            if (imageRequestCode == requestCode || cameraRequestCode == requestCode) {
                // Images are sent as the compressed and rotated copy that FileUtils writes into
                // the upload directory, not as the picked original. Their name is sent empty.
                filePath = FileUtils.compressAndRotateImage(filePath, coreApp.getUploadDir());
                caption = data.getStringExtra("caption");
                name = "";
                if (caption != null) {
                    // extra stays null when there is no caption. If put throws, the exception is
                    // swallowed and extra is left as an empty object.
                    try {
                        extra = new JSONObject();
                        extra.put("caption", caption);
                    } catch (Exception e) {
                    }
                }
            }
            // 發送文件
            Log.w("MessageAddonFragment", filePath);
            // The body is a small JSON-like packet holding file_path and name, serialized to a
            // string inside the outer packet.
            Packet container = new Packet();
            container.put("file_path", filePath);
            container.put("name", name);
            String type;
            // Camera shots count as images. Any other file-type code falls through to TYPE_FILE.
            if (imageRequestCode == requestCode || cameraRequestCode == requestCode) {
                type = Message.TYPE_IMAGE;
            } else if (videoRequestCode == requestCode) {
                type = Message.TYPE_VIDEO;
            } else {
                type = Message.TYPE_FILE;
            }
            result = Packet.packingUp(coreApp, type, container.toString(), to, extra);
            Log.i("MessageAddonFragment", result.toString());
        } else if (locationRequestCode == requestCode) {
            // 發送位置
            double latitude = data.getDoubleExtra("lat", 0);
            double longitude = data.getDoubleExtra("lng", 0);
            String title = data.getStringExtra("title");
            LocationItem locationItem = LocationItem.newLocation(latitude, longitude);
            locationItem.setTitle(title);
            // Location messages use the overload without extra; the item's string form is the
            // body.
            result = Packet.packingUp(coreApp, Message.TYPE_LOCATION, locationItem.toString(), to);
            Log.w("MessageAddonFragment", result.toString());
        }
        return result;
    }

    @Override
    public String getCallerName() {
        return "MessageAddonFragment";
    }

    @Override
    public void onClick(View v) {
        // Matching is by view identity against the injected buttons, so onCreateView must have run
        // first.
        if (fileButton == v) {
            openFilePicker();
        } else if (imageButton == v) {
            openImagePicker();
        } else if (cameraButton == v) {
            openCamera();
        } else if (locationButton == v) {
            openLocationShare();
        } else if (videoButton == v) {
            openVideoCapture();
        }
        // Sent for every click, including clicks on the root view, which match no button and so
        // only hide the panel.
        MyBroadcastManager.sendBroadcast(this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here and used by the open methods; results return to this activity, not to the
        // fragment.
        activity = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_addon, container, false);
        ButterKnife.inject(this, v);
        // The background also listens, so a tap outside the buttons closes the panel through
        // onClick.
        v.setOnClickListener(this);

        fileButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        // The padding array is read as left, top, right, bottom. A host that is not a
        // FragmentCaller throws ClassCastException here.
        int[] padding = ((FragmentCaller) activity).getFragmentPadding(this);
        v.setPadding(padding[0], padding[1], padding[2], padding[3]);
        return v;
    }

    protected void openCamera() {
        // The camera goes through ImageSelectorPage, which is told by the request_code extra which
        // mode it serves.
        Intent intent = new Intent(activity, ImageSelectorPage.class);
        intent.putExtra("request_code", cameraRequestCode);
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Start a filepicker for select a file to upload
     */
    protected void openFilePicker() {
        // Create an intent to open the file manager
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, fileRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.please_install_fileman, Toast.LENGTH_LONG).show();
        }
    }

    protected void openImagePicker() {
        Intent intent = new Intent(activity, ImageSelectorPage.class);
        intent.putExtra("request_code", imageRequestCode);
        activity.startActivityForResult(intent, imageRequestCode);
    }

    protected void openLocationShare() {
        Intent intent = new Intent(getActivity(), ShareLocationPage.class);
        activity.startActivityForResult(intent, locationRequestCode);
    }

    protected void openVideoCapture() {
        // No output URI is set, so the capture app's result URI becomes the file path in
        // buildActivityResultPacket.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            activity.startActivityForResult(intent, videoRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.please_install_camera, Toast.LENGTH_SHORT).show();
        }
    }
}
