/*
 * Lists the sticker sets the server offers and installs one when tapped. A tap downloads the set's
 * zip into the cache dir. The zip is unzipped on a background thread into files/sticker/<id>/, and
 * the outcome is reported on the UI thread. The progress bar is shown when each request starts and
 * hidden on each path that ends it.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.UnZipper;
import com.valravio.library.util.FileUtils;
import com.misator.android.ServerApi;
import com.misator.android.adapter.StickerSetAdapter;
import com.misator.android.item.StickerSetItem;
import com.misator.ict.android.R;

import java.io.File;
import java.net.HttpURLConnection;

public class StickerSetListPage extends BasePage {

	protected static String TAG = "StickerSetListPage";

	protected ListView listView;
	protected View progressBar;
	protected StickerSetAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = TAG;
		setContentView(R.layout.view_sticker_set_list);
		setupViews();
		loadStickerSets();
	}

	@Override
	protected void setupViews() {
		listView = (ListView) findViewById(R.id.stickerset_list);
		progressBar = findViewById(R.id.stickerset_progress);
		adapter = new StickerSetAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addStickerSet(adapter.getStickerSet(position));
			}
		});
	}

	protected void loadStickerSets() {
		progressBar.setVisibility(View.VISIBLE);
		HttpApiCallback callback = new HttpApiCallback() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Hidden before the base handling, so it goes away on success and on failure.
				progressBar.setVisibility(View.GONE);
				super.onCompleted(e, result);
			}

			@Override
			public void onResultOK(JsonObject result) {
				// The adapter parses the reply itself; notifyDataSetChanged redraws the list.
				adapter.addStickerSets(result);
				adapter.notifyDataSetChanged();
			}
		};
		callback.setActivity(this);
		Ion.with(this)
				.load(ServerApi.getApiUrl() + "/v1/stickers")
				.addQuery("pass_key", app.getPassKey())
				.asJsonObject()
				.withResponse()
				.setCallback(callback);
	}

	protected void addStickerSet(final StickerSetItem stickerSet) {
		progressBar.setVisibility(View.VISIBLE);
		// Named after the set id, so tapping the same set again writes the same file.
		final File zip = new File(getCacheDir(), stickerSet.id + ".zip");
		Ion.with(this)
				.load(ServerApi.getApiUrl() + "/v1/stickers/" + stickerSet.id + "/download")
				.addQuery("pass_key", app.getPassKey())
				.write(zip)
				.withResponse()
				.setCallback(new FutureCallback<Response<File>>() {
					@Override
					public void onCompleted(Exception e, Response<File> result) {
						// A transport error or any status other than 200 is a failure; the partly
						// written zip is deleted and the user asked to retry. When e is set,
						// result is not read, since || stops first.
						if (e != null || result.getHeaders().getResponseCode() != HttpURLConnection.HTTP_OK) {
							progressBar.setVisibility(View.GONE);
							zip.delete();
							Toast.makeText(StickerSetListPage.this, R.string.internet_problem_try_again, Toast.LENGTH_LONG).show();
							return;
						}
						// Unzipping is file work and stays off the UI thread; the zip is deleted
						// on both outcomes once unzip returns.
						runInBackground(new Runnable() {
							@Override
							public void run() {
								File setDir = new File(getFilesDir() + "/sticker/" + stickerSet.id + "/");
								final boolean added = new UnZipper(zip.getPath(), setDir.getPath() + "/").unzip();
								// A set that did not unzip whole is not kept in part.
								if (!added) {
									FileUtils.deleteRecursively(setDir);
								}
								zip.delete();
								// Views and toasts are touched only back on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBar.setVisibility(View.GONE);
										Toast.makeText(StickerSetListPage.this, added ? R.string.stickerset_added : R.string.found_problem_tryagain, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
					}
				});
	}
}
