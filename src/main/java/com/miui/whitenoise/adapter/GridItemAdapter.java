/*
 * Backs a grid of sound materials held in CacheDataManager's material list. The constructor asks
 * CacheDataManager to load that list. Once it is loaded, the constructor restores the saved
 * selection through parseLastEdit, redraws, and then calls the caller's OnDataLoaded, so selection
 * exists before the first full bind. appendData merges fresh data by title, download callbacks
 * update elements found by their first audio URL, and getView binds each element to a GridItem
 * with its checked and progress state. Selection is a map of list positions, so it follows
 * positions, not elements.
 */
package com.miui.whitenoise.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.reflect.TypeToken;
import com.miui.whitenoise.CacheDataManager;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.interfaces.OnDataLoaded;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.media.MediaBase;
import com.miui.whitenoise.view.GridItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridItemAdapter extends BaseAdapter {
    /**
     * Number of leading elements selected when no saved mix exists; capped by the list size.
     */
    private static final int DEFAULT_CHOOSE_COUNT = 2;
    private Context mContext;
    private List<ElementDetails> mData = CacheDataManager.getInstance().getMaterialList();
    private HashMap<Integer, Boolean> mCheckMap;
    /**
     * Audio names from the saved mix; null until a saved mix is parsed, or after clearLastEdit.
     */
    private List<String> mLastEditPoint;
    private List<ElementDetails> mLastEditElement;

    public GridItemAdapter(final OnDataLoaded onDataLoaded) {
        mContext = SoundEffectApp.getMyApplicationContext();
        mCheckMap = new HashMap<Integer, Boolean>();

        // parseLastEdit runs before notifyDataSetChanged so the redraw already shows restored
        // selections; the caller is notified last.
        CacheDataManager.getInstance().initMaterialList(new OnDataLoaded() {
            @Override
            public void loaded() {
                parseLastEdit();
                notifyDataSetChanged();
                if (onDataLoaded != null) {
                    onDataLoaded.loaded();
                }
            }
        });
    }

    /**
     * Compares only against elements present before the call: a title match copies colors, English
     * title and volume into the existing element, and anything else is appended. For example, 3
     * old items plus 2 new ones, one sharing a title, leaves 4 items; two new items that share a
     * title not yet present are both appended.
     */
    public void appendData(final List<ElementDetails> newDataList) {
        if (newDataList != null && !newDataList.isEmpty()) {
            int initSize = mData.size();
            boolean exist;
            for (ElementDetails newItem : newDataList) {
                exist = false;
                for (int i = 0; i < initSize; i++) {
                    ElementDetails oldItem = mData.get(i);
                    if (TextUtils.equals(oldItem.getTitle(), newItem.getTitle())) {
                        exist = true;

                        // Update color resource
                        oldItem.setStartColor(newItem.getStartColor());
                        oldItem.setEndColor(newItem.getEndColor());

                        oldItem.setEngTitle(newItem.getEngTitle());
                        oldItem.setVolume(newItem.getVolume());
                        break;
                    }
                }
                if (!exist) {
                    mData.add(newItem);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void parseLastEdit() {
        List<ElementDetails> list;
        String json;
        if (!TextUtils.isEmpty(json = SharePreferenceHelper.getLastEdit())) {
            // Parse last edit configuration
            list = GsonHelper.fromJson(json, new TypeToken<List<ElementDetails>>() {
            }.getType());
            // Saved data is parsed as full ElementDetails, but only the audio names are kept for
            // matching against the current list.
            mLastEditPoint = new ArrayList<String>();
            mLastEditElement = new ArrayList<ElementDetails>(3);
            for (ElementDetails el : list) {
                mLastEditPoint.add(el.getAudioName());
            }
            ElementDetails material;
            // Each current element whose audio name was saved is recorded and toggled on; a name
            // repeated in the saved list adds nothing, since contains is used.
            for (int i = 0; i < getCount(); i++) {
                material = (ElementDetails) getItem(i);
                if (mLastEditPoint.contains(material.getAudioName())) {
                    mLastEditElement.add(material);
                    onSelectChange(i);
                }
            }
        } else {
            // Default choose 2 elements
            mLastEditElement = new ArrayList<ElementDetails>(3);
            // Picks min(2, size): with one element only that one is chosen, and with none nothing
            // is.
            int pickCount = DEFAULT_CHOOSE_COUNT > mData.size() ? mData.size() : DEFAULT_CHOOSE_COUNT;
            for (int i = 0; i < pickCount; i++) {
                mLastEditElement.add(mData.get(i));
                onSelectChange(i);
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

    /**
     * True when any element can play but reports 0 download progress; no redraw happens here, so
     * the caller acts on the result.
     */
    public boolean checkRefresh() {
        boolean needRefresh = false;
        for (ElementDetails material : mData) {
            if (material.canPlay() && material.getDownloadProgress() == 0) {
                needRefresh = true;
                break;
            }
        }
        return needRefresh;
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
     * when none matches; each element needs at least one audio URL.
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
                // Names the audio after the URL including its extension, then returns the
                // element's index; 0 is returned when no element matches.
                mData.get(i).setAudioName(MediaBase.getNameWithExtension(url));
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

    @Override
    public int getCount() {
        return mData.size();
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
    public Object getItem(int position) {
        return mData.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Update view.
        GridItem gridItem;
        // Only GridItem views are reused; any other recycled view is returned unchanged and
        // unbound.
        if (convertView == null) {
            gridItem = new GridItem(mContext);
        } else if (convertView instanceof GridItem) {
            gridItem = (GridItem) convertView;
        } else {
            return convertView;
        }
        ElementDetails scene = (ElementDetails) getItem(position);

        gridItem.initView(
                scene
        );
        // An element in the saved or default pick list is drawn checked regardless of the map;
        // contains compares elements with their equals method.
        if (mLastEditElement != null && mLastEditElement.contains(scene)) {
            gridItem.setChecked(true);
        } else {
            gridItem.setChecked(isItemSelected(position));
        }
        // GridItem decides from the progress whether the bar shows; when it does not, the bar is
        // ended.
        if (gridItem.needShowProgress(scene.getDownloadProgress())) {
            gridItem.updateProgress(scene.getDownloadProgress());
        } else {
            gridItem.endProgress();
        }
        return gridItem;
    }
}
