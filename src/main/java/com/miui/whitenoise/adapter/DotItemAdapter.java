/*
 * Backs a grid of dot sound elements. init fills the list with the dot elements from
 * SceneElementHelper, parseLastEdit restores a saved mix from SharePreferenceHelper and marks its
 * items selected, and getView binds each element to a DotGridItem with its checked and
 * download-progress state. Selection is stored in a map keyed by list position, so it follows
 * positions rather than elements. Download callbacks find an element by its first audio URL and
 * update it in place. parseLastEdit reads positions from mData, so it must run after init or
 * appendData has filled it.
 */
package com.miui.whitenoise.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.reflect.TypeToken;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.DotGridItem;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.database.SceneElementHelper;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.playback.PlayPoint;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.media.MediaBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DotItemAdapter extends BaseAdapter {
    private Context mContext = SoundEffectApp.getMyApplicationContext();
    private List<ElementDetails> mData = new ArrayList<ElementDetails>();
    /**
     * Holds only selected positions, each mapped to true; unselected positions are removed, so the
     * map's size is the selected count.
     */
    private HashMap<Integer, Boolean> mCheckMap = new HashMap<Integer, Boolean>();
    /**
     * Saved play points keyed by audio name; null when no saved mix was parsed, or after
     * clearLastEdit.
     */
    private HashMap<String, PlayPoint> mLastEditPoint;
    private List<ElementDetails> mLastEditElement;

    public void init() {
        // The picker offers the dots; the lines belong to the custom mix.
        for (ElementDetails element : SceneElementHelper.getElements()) {
            if (element.isDot()) {
                mData.add(element);
            }
        }
    }

    /**
     * Replaces the list with every scene element, dots and others alike; selection keys are
     * positions and are not cleared here.
     */
    public void appendData() {
        mData.clear();
        mData.addAll(SceneElementHelper.getElements());
    }

    public void parseLastEdit() {
        List<PlayPoint> list;
        String json;
        if (!TextUtils.isEmpty(json = SharePreferenceHelper.getLastEdit())) {
            // Entries with the same audio name overwrite earlier ones in the map, so at most one
            // saved point applies per name.
            list = GsonHelper.fromJson(json, new TypeToken<List<PlayPoint>>() {
            }.getType());
            mLastEditPoint = new HashMap<String, PlayPoint>(list.size());
            mLastEditElement = new ArrayList<ElementDetails>(list.size());

            for (PlayPoint playPoint : list) {
                mLastEditPoint.put(playPoint.getAudioName(), playPoint);
            }
            ElementDetails material;
            // A matching element takes the saved volume and is toggled; onSelectChange selects it
            // only if its position was not already selected.
            for (int i = 0; i < getCount(); i++) {
                material = (ElementDetails) getItem(i);
                if (mLastEditPoint.containsKey(material.getAudioName())) {
                    material.setVolume(mLastEditPoint.get(material.getAudioName()).getVolume());
                    mLastEditElement.add(material);
                    onSelectChange(i);
                }
            }
        }
    }

    public void clearLastEdit() {
        if (mLastEditPoint != null) {
            mLastEditPoint.clear();
            mLastEditPoint = null;
        }
        if (mLastEditElement != null) {
            mLastEditElement.clear();
            mLastEditElement = null;
        }
    }

    public List<ElementDetails> getLastEditElement() {
        return mLastEditElement;
    }

    public void checkRefresh() {
        for (ElementDetails material : mData) {
            if (material.canPlay() && material.getDownloadProgress() == 0) {
                break;
            }
        }
        // Makes the grid call getView again so cells show current progress and checked state.
        notifyDataSetChanged();
    }

    /**
     * Toggles the position: a selected position is removed from the map, and any other is stored
     * as true.
     */
    public void onSelectChange(int position) {
        boolean selected = !isItemSelected(position);
        if (selected) {
            mCheckMap.put(position, selected);
        } else {
            mCheckMap.remove(position);
        }
    }

    /**
     * Returns the index of the first element whose first audio URL equals url, or the list size
     * when none matches; for example, a match at the third element returns 2. Each element needs
     * at least one audio URL.
     */
    public int updateProgress(String url, int progress) {
        int file = 0;
        for (ElementDetails material : mData) {
            if (TextUtils.equals(url, material.getAudioUrls().get(0).getUrl())) {
                material.setDownloadProgress(progress);
                break;
            }
            file++;
        }
        return file;
    }

    public int clearDownloadProgress(String url) {
        for (int i = 0; i < mData.size(); i++) {
            if (TextUtils.equals(url, mData.get(i).getAudioUrls().get(0).getUrl())) {
                mData.get(i).setDownloadProgress(0);
                // Resets progress and renames the audio after the URL through MediaBase, then
                // returns the element's index; 0 is returned when no element matches.
                mData.get(i).setAudioName(MediaBase.getNameFromUrl(url));
                return i;
            }
        }
        return 0;
    }

    public int getSelectedCount() {
        return mCheckMap.size();
    }

    public boolean isItemSelected(int position) {
        Boolean checked = mCheckMap.get(position);
        return checked != null && checked;
    }

    public ElementDetails getMaterial(String url) {
        for (ElementDetails material : mData) {
            String tempUrl = "";
            // A null URL list is checked here before reading the first URL, unlike in
            // updateProgress and clearDownloadProgress.
            if (material.getAudioUrls() != null) {
                tempUrl = material.getAudioUrls().get(0).getUrl();
            }
            if (TextUtils.equals(url, tempUrl)) {
                return material;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DotGridItem dotGridItem;
        // Only DotGridItem views are reused; any other recycled view is returned unchanged and
        // unbound.
        if (convertView == null) {
            dotGridItem = new DotGridItem(mContext);
        } else if (convertView instanceof DotGridItem) {
            dotGridItem = (DotGridItem) convertView;
        } else {
            return convertView;
        }
        ElementDetails scene = (ElementDetails) getItem(position);

        dotGridItem.initView(
                scene
        );
        // A saved point forces the cell checked by audio name even if its position was toggled
        // off; otherwise the selection map decides.
        if (mLastEditPoint != null && mLastEditPoint.containsKey(scene.getAudioName())) {
            dotGridItem.setChecked(true);
        } else {
            dotGridItem.setChecked(isItemSelected(position));
        }
        // DotGridItem decides from the progress whether the bar shows; when it does not, the bar
        // is ended.
        if (dotGridItem.needShowProgress(scene.getDownloadProgress())) {
            dotGridItem.updateProgress(scene.getDownloadProgress());
        } else {
            dotGridItem.endProgress();
        }
        return dotGridItem;
    }
}
