/*
 * Lets the user take a photo or pick an existing image, previews it, and returns it with an
 * optional caption to the activity that started the page. onCreate reads the request code and
 * starts the camera or the content picker. onActivityResult turns the reply into a URI string kept
 * in imagePath and shows it, and the select button hands back the result. imagePath is saved and
 * restored across recreation, so the preview survives without the picker being launched again.
 */
package com.misator.android.page;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.misator.android.fragment.MessageAddonFragment;
import com.misator.ict.android.R;

import java.io.File;

public class ImageSelectorPage extends BasePage {

	protected static String TAG = "ImageSelectorPage";
	
	// MessageAddonFragment's cameraRequestCode takes a photo, imageRequestCode picks an existing image
	int requestCode;
	
	@InjectView(R.id.image_selector_preview)
	protected ImageView imageView;

	@InjectView(R.id.image_selector_caption)
	protected EditText captionField;
	
	ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_imageselector);
		// Injection has to follow setContentView, since the injected views come from that layout.
		ButterKnife.inject(this);

		// Without a "request_code" extra the page takes a photo.
		requestCode = getIntent().getIntExtra("request_code", MessageAddonFragment.cameraRequestCode);
		
		// A page made again, after a rotation say, keeps the picker it launched and the image it
		// was given.
		if (savedInstanceState == null) {
			launchPicker();
		} else if ((imagePath = savedInstanceState.getString("image_path")) != null) {
			ImageLoader.getInstance().displayImage(imagePath, imageView);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when no image has arrived yet; onCreate then shows nothing.
		outState.putString("image_path", imagePath);
	}

	@Override
	protected void setupViews() {
		
	}
	
	/**
	 * The camera writes straight to tmp.jpg in the upload folder through EXTRA_OUTPUT, and
	 * onActivityResult relies on that file to find the photo. If no app handles either intent, the
	 * page cancels and closes. A request code matching neither constant launches nothing.
	 */
	protected void launchPicker() {
		if (requestCode == MessageAddonFragment.cameraRequestCode) {
			File imagesFolder = new File(app.getUploadDir());
			imagesFolder.mkdirs();
			File output = new File(imagesFolder, "tmp.jpg");

			Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
			try {
				startActivityForResult(camIntent, MessageAddonFragment.cameraRequestCode);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.please_install_camera, Toast.LENGTH_SHORT).show();
				this.setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == MessageAddonFragment.imageRequestCode) {
			Intent picIntent = new Intent(Intent.ACTION_GET_CONTENT);
			picIntent.setType("image/*");
			picIntent.addCategory(Intent.CATEGORY_OPENABLE);
			try {
				startActivityForResult(picIntent, MessageAddonFragment.imageRequestCode);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.please_install_fileman, Toast.LENGTH_LONG).show();
				this.setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	String imagePath = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pressing back or a failed capture also ends the page with RESULT_CANCELED.
		if (resultCode != RESULT_OK) {
			this.setResult(RESULT_CANCELED);
			finish();
			return;
		} else {
			if (requestCode == MessageAddonFragment.cameraRequestCode) {
				// The camera reply carries no data URI here, so the path is rebuilt from the file
				// launchPicker gave the camera.
				imagePath = "file://" + app.getUploadDir()  + "tmp.jpg";
			} else {
				imagePath = data.getData().toString();
			}
		}
		
		// load image preview
		imageLoader = ImageLoader.getInstance();
		// Every photo reuses the same tmp.jpg URI, so the cached copies are dropped to keep an
		// earlier image from being shown.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
		imageLoader.displayImage(imagePath, imageView);
	}
	
	@OnClick(R.id.image_selector_select)
	public void onSelectButtonClick() {
		Intent intent = new Intent();
		String caption = captionField.getText().toString().trim();
		if (caption.length() > 0) {
			intent.putExtra("caption", caption);
		}
		
		// Only a picked image sends its URI back; for a photo the result holds only the caption,
		// if there is one.
		if (requestCode == MessageAddonFragment.imageRequestCode) {
			intent.setData(Uri.parse(imagePath));
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		currentPage = TAG;
		super.onResume();
	}

}
