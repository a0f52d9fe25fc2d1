/*
 * Shows a sticker picker: a bar of set tabs above a grid of sticker ids. The bar gets a history
 * tab, then one tab for each folder under the app's sticker directory, then an add-more tab.
 * Picking a tab reloads the grid from the sticker database or from that set's thumbnail files.
 * Picking a sticker records it in history and broadcasts its id. Other pages react only through
 * broadcasts: the sticker selection, and a request to hide the panel.
 */
package com.misator.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.core.db.StickerDbManager;
import com.valravio.library.NaturalOrderComparator;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.misator.android.adapter.StickerAdapter;
import com.misator.android.page.StickerSetListPage;
import com.misator.ict.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StickerFragment extends Fragment implements View.OnClickListener, Utils.Caller {
    protected GridView stickerGrid;
    protected LinearLayout stickerSetBar;
    private View rootView;
    private ImageLoader imageLoader;
    private String stickerDir;
    private Activity activity;
    /**
     * Shared by every tab. It resets all tabs to the normal background before highlighting the
     * clicked one, so exactly one tab looks selected.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < stickerSetBar.getChildCount(); i++) {
                stickerSetBar.getChildAt(i).setBackgroundResource(R.drawable.sticker_set);
            }
            v.setBackgroundResource(R.drawable.sticker_set_selected);
            String tag = (String) v.getTag();
            // Tags are always Strings set in populateStickerSetBar: history, a folder name, or
            // addmore.
            if (tag.equals("addmore")) {
                Intent intent = new Intent(getActivity(), StickerSetListPage.class);
                startActivity(intent);
                MyBroadcastManager.sendBroadcast(StickerFragment.this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
            } else {
                loadStickers(tag);
            }
        }
    };

    @Override
    public String getCallerName() {
        return "StickerFragment";
    }

    @Override
    public void onClick(View v) {
        MyBroadcastManager.sendBroadcast(this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        imageLoader = ImageLoader.getInstance();
        // Sticker sets live as subfolders of this directory in app-private storage, each with
        // icon.png and a thumbnail folder.
        stickerDir = activity.getFilesDir() + "/sticker/";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sticker, container, false);
        rootView.setOnClickListener(this);
        ButterKnife.inject(this, rootView);
        ViewGroup.LayoutParams params = stickerGrid.getLayoutParams();
        // The grid is 30% of the display height; on a 1920-pixel screen that is 576 pixels.
        params.height = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.3);
        stickerGrid.setLayoutParams(params);
        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's items are the sticker id strings built in loadStickers.
                String stickerId = (String) parent.getItemAtPosition(position);
                Log.w("StickerFragment", stickerId);
                // 儲存到歷史記錄中
                new StickerDbManager(getActivity()).saveSticker(stickerId, new Date().getTime());
                Intent intent = new Intent("wt.STICKER_SELECT");
                intent.putExtra("sticker_id", stickerId);
                MyBroadcastManager.sendBroadcast(StickerFragment.this, intent);
            }
        });

        ButterKnife.inject(this, rootView);
        // The bar is built before loading history, matching the history tab's preselected
        // background.
        populateStickerSetBar();
        loadStickers("history");
        int[] padding = ((FragmentCaller) activity).getFragmentPadding(this);
        rootView.setPadding(padding[0], padding[1], padding[2], padding[3]);
        return rootView;
    }

    private void populateStickerSetBar() {
        // One LayoutParams object serves every tab: 32dp square with a 4dp margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(32), Utils.dpToPx(32));
        int p = Utils.dpToPx(4);
        lp.setMargins(p, p, p, p);
        ImageView v = new ImageView(getActivity());
        v.setTag("history");
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(lp);
        v.setBackgroundResource(R.drawable.sticker_set_selected);
        v.setImageResource(R.drawable.stickerset_time);
        v.setOnClickListener(itemClickListener);
        stickerSetBar.addView(v);
        // listFiles gives null when the folder is missing or unreadable; then the bar holds only
        // the history and add-more tabs. Folder order is whatever listFiles returns.
        File[] dirs = new File(stickerDir).listFiles();
        if (dirs != null) {
            for (File item : dirs) {
                Log.w("StickerFragment", item.getAbsolutePath());
                if (item.isDirectory()) {
                    v = new ImageView(getActivity());
                    v.setTag(item.getName());
                    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    v.setLayoutParams(lp);
                    v.setBackgroundResource(R.drawable.sticker_set);
                    // The tab icon loads from the set's icon.png; plain files in the sticker
                    // folder get no tab.
                    imageLoader.displayImage("file://" + item.getAbsolutePath() + "/icon.png", v);
                    v.setOnClickListener(itemClickListener);
                    stickerSetBar.addView(v);
                }
            }
        }
        // 更多
        v = new ImageView(getActivity());
        v.setTag("addmore");
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(lp);
        v.setBackgroundResource(R.drawable.sticker_set);
        v.setImageResource(R.drawable.stickerset_more);
        v.setOnClickListener(itemClickListener);
        stickerSetBar.addView(v);
    }

    /**
     * Ids join the set name and the file name: set "cats" with thumbnail "12.png" gives "cats_12".
     * A set with no thumbnail folder, or one that can't be listed, shows no stickers.
     */
    protected void loadStickers(String stickerSet) {
        Log.w("StickerFragment", stickerSet);
        ArrayList<String> ids = new ArrayList<>();
        if (stickerSet.equals("history")) {
            ids = new StickerDbManager(getActivity()).getStickerIds();
        } else {
            // 排序，依序排出貼圖
            File[] thumbnails = new File(stickerDir + stickerSet + "/thumbnail").listFiles();
            // A missing thumbnail folder becomes an empty list. Arrays.asList is fixed-size but
            // can still be sorted in place.
            List<File> files = thumbnails == null ? new ArrayList<File>() : Arrays.asList(thumbnails);
            Collections.sort(files, new NaturalOrderComparator());
            for (File file : files) {
                // replace strips every .png in the name, not just the suffix; files with other
                // extensions keep their full name in the id.
                ids.add(stickerSet + "_" + file.getName().replace(".png", ""));
            }
        }
        // A new adapter replaces the old one on every tab change.
        stickerGrid.setAdapter(new StickerAdapter(getActivity(), ids));
    }
}
