/*
 * Shows every image posted in one channel as a swipeable full-screen pager, starting at the tapped
 * image, with a position counter in the action bar subtitle and a button to save the shown image.
 * onCreate loads the channel title and its image URLs from the databases, picks the start page and
 * installs ImagePagerAdapter. Each page loads its image through the shared ImageLoader using the
 * displayOptions field. That field begins as the unscaled options and is switched for good to the
 * sampled ones after an out-of-memory failure. Saved bitmaps go to the upload folder as JPEG
 * files.
 */
package com.misator.android.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valravio.library.util.CacheUtils;
import com.valravio.library.util.Utils;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.ict.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

public class ImageViewerPage extends BasePage {

	protected static String TAG = "ImageViewerPage";
	/**
	 * Filled with the 1-based position and the page count, giving for example 3/5.
	 */
	static String PAGE_COUNT_FORMAT = "%d/%d";
	
	private String channelId;
	
	@InjectView(R.id.pager)
	protected ViewPager pager;

	// unscaled displayOptions for images
	DisplayImageOptions displayOptions, unscaledOptions = new DisplayImageOptions.Builder()
	.resetViewBeforeLoading(true)
	.cacheOnDisk(true)
	.imageScaleType(ImageScaleType.NONE)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.displayer(new FadeInBitmapDisplayer(300))
	.build();
	
	// sampled displayOptions for images
	DisplayImageOptions sampledOptions = new DisplayImageOptions.Builder()
	.resetViewBeforeLoading(true)
	.cacheOnDisk(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.displayer(new FadeInBitmapDisplayer(300))
	.build();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow closes the page; the item still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, where it overrides the start page found from the image id.
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
	}
	
	@Override
	protected void setupViews() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.page_imageviewer);
		
		channelId = getIntent().getStringExtra("channel_id");
		String imgId = getIntent().getStringExtra("img_id");
		
		ChannelDbManager channelDbManager = new ChannelDbManager(this);
		String title = channelDbManager.getChannel(channelId).title;
		
		setTitle(Utils.getString(R.string.images_in) + title);
		
		MessageDbManager messageDbManager = new MessageDbManager(this);
		String[] imageURLs = messageDbManager.getImagesUrlInChannel(channelId);
		
		// The first URL that contains imgId as a substring wins; with no match, or an empty list,
		// the pager opens at page 0. For URLs a, b/x1, c and imgId x1, startIndex is 1.
		int startIndex = 0;
		for (int i = 0; i < imageURLs.length; i++) {
			if (imageURLs[i].contains(imgId)) {
				startIndex = i;
				break;
			}
		}
		
		if (savedInstanceState != null) {
			startIndex = savedInstanceState.getInt("STATE_POSITION");
		}

		// Must be set before the adapter is installed, because pages read displayOptions as soon
		// as they are built.
		this.displayOptions = this.unscaledOptions;
		
		ButterKnife.inject(this);
		pager.setAdapter(new ImagePagerAdapter(this, imageURLs));
		pager.setCurrentItem(startIndex);
		
		// Shown once here because the listener below only fires on later page changes; startIndex
		// 2 of 5 images reads 3/5.
		getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), PAGE_COUNT_FORMAT, startIndex + 1, pager.getAdapter().getCount()));
		
		// keeps the page counter in the subtitle up to date
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), PAGE_COUNT_FORMAT, position + 1, pager.getAdapter().getCount()));
			}
		});
	}

	@Override
	protected void onResume() {
		currentPage = TAG;
		super.onResume();
	}

	protected void saveImage(Bitmap bitmap) {
		try {
			File pictureFolder = new File(app.getUploadDir());
			pictureFolder.mkdirs();

			// Names the file after the current time in milliseconds, so saves made a millisecond
			// apart get distinct files.
			String fileName = (new Date().getTime()) + ".jpg";
			File output = new File(pictureFolder, fileName);
			
			OutputStream os = new FileOutputStream(output);
			// Writes JPEG at quality 80, whatever format the image was loaded from.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
			os.flush();
			os.close();
			
			Toast.makeText(this, R.string.save_image_success, Toast.LENGTH_LONG).show();
			
			// Asks the media scanner to pick up the new file.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(output);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.found_problem_tryagain, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds one page per URL on demand; the inflated layout doubles as the key object the pager
	 * hands back to isViewFromObject and destroyItem.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] imageUrls;

		private LayoutInflater inflater;

		ImageLoader imageLoader = ImageLoader.getInstance();

		ImagePagerAdapter(ImageViewerPage page, String[] imageUrls) {
			this.imageUrls = imageUrls;
			inflater = page.getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated without attaching, then added at index 0 below, so it is added to the pager
			// exactly once.
			View imageLayout = inflater.inflate(R.layout.inc_imageviewer_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
			final TextView saveImageView = (TextView) imageLayout.findViewById(R.id.imageviewer_saveimage);

			imageLoader.displayImage(imageUrls[position], imageView, displayOptions, new SimpleImageLoadingListener() {
				
				// shows the progress bar and disables saving until the image is loaded
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
					saveImageView.setEnabled(false);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					FailReason.FailType type = failReason.getType();
					// The first out-of-memory failure while the unscaled options are in force
					// switches the whole page to sampled decoding and retries the same image with
					// this listener. Since displayOptions stays sampled, a second out-of-memory
					// failure, here or on another page, takes the else branch and reports the
					// error.
					if ((type == FailReason.FailType.OUT_OF_MEMORY) && (displayOptions == unscaledOptions)) {
						CacheUtils.clearImageCache(imageUri, true);
						Log.w(TAG, "try to display image again");
						displayOptions = sampledOptions;
						imageLoader.displayImage(imageUri, (ImageView)view, displayOptions, this);
					} else {
						String message = null;
						switch (type) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
						}
						// Saving stays disabled, since there is no bitmap to save.
						Toast.makeText(ImageViewerPage.this, message, Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						saveImageView.setEnabled(false);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
					saveImageView.setEnabled(true);

					// The listener captures this load's bitmap, so the button saves exactly the
					// image shown on this page.
					saveImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							saveImage(loadedImage);
						}
					});
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

	}

}
