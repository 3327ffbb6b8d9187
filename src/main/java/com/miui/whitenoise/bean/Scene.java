/*
 * Scene model holding localized text, background image and video paths, two crop rules and the
 * audio play data. A scene is built either from bundled resources through the int constructor,
 * which reads its play JSON from assets, or from a SceneResponse through parseSceneFrom.
 * updateWitNewValue merges a newer copy into an existing one. The play point and download URL
 * lists are temporary: generatePlayJson serializes the points into playJson, drops both lists and
 * passes the scene to SceneHelper.updateScene. needDownload reports whether audio still has to be
 * fetched.
 */
package com.miui.whitenoise.bean;

import android.text.TextUtils;

import com.miui.whitenoise.bean.response.SceneResponse;
import com.miui.whitenoise.database.SceneHelper;
import com.miui.whitenoise.playback.PlayPoint;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;

import java.io.Serializable;
import java.util.List;

public class Scene implements Serializable {

    private String imagePath;

    private String videoPath;

    private String title;

    private String desp;

    /**
     * English title.
     */
    private String engTitle;
    /**
     * English description.
     */
    private String engDesp;
    /**
     * play points serialized as JSON
     */
    private String playJson;

    private boolean isRawRes;

    /**
     * These points are filled before the audio is ready and are released by generatePlayJson once
     * they have been turned into playJson.
     */
    private List<PlayPoint> playPointList;
    private List<String> needDownloadUrls;

    private PicCropRule cropPicSmall;
    private PicCropRule cropPicLarge;

    /**
     * When true, this flag forces needDownload to true whatever playJson holds; updateWitNewValue
     * clears it when it adopts new URLs.
     */
    private boolean needUpdate;

    public static Scene parseSceneFrom(SceneResponse scene) {
        Scene s = new Scene();
        s.setTitle(scene.getTitle());
        s.setDesp(scene.getDescription());

        s.setEngDesp(scene.getEngDescription());
        s.setEngTitle(scene.getEngTitle());

        s.setImagePath(MediaBase.getNameFromUrl(scene.getBgThumbnail()));
        s.setVideoPath(MediaBase.getNameFromUrl(scene.getBgVideo()));
        s.setCropPicSmall(scene.getCropPicSmall());
        s.setCropPicLarge(scene.getCropPicLarge());
        // Marks the scene as not bundled, unlike the int constructor, which sets the flag to true.
        s.setRawRes(false);
        return s;
    }

    /**
     * Starts with empty crop rules so the getters return non-null until a setter replaces them;
     * the other two constructors leave both rules null.
     */
    public Scene() {
        cropPicSmall = new PicCropRule();
        cropPicLarge = new PicCropRule();
    }

    public Scene(String title, String desp, String imagePath) {
        this.imagePath = imagePath;
        this.title = title;
        this.desp = desp;

    }

    @Override
    public String toString() {
        return "Scene{" +
                "imageResId=" + imageResId +
                ", imagePath='" + imagePath + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", title='" + title + '\'' +
                ", desp='" + desp + '\'' +
                ", engTitle='" + engTitle + '\'' +
                ", engDesp='" + engDesp + '\'' +
                ", playJson='" + playJson + '\'' +
                ", isRawRes=" + isRawRes +
                ", playPointList=" + playPointList +
                ", needDownloadUrls=" + needDownloadUrls +
                '}';
    }

    private int imageResId;

    /**
     * For a bundled scene, the title is also the key used to read play JSON from assets, and
     * needUpdate is false, so needDownload depends only on playJson and the URL list.
     */
    public Scene(int imageResId, String title, String desp) {
        this.imageResId = imageResId;
        this.title = title;
        this.desp = desp;
        this.isRawRes = true;
        this.playJson = AudioUtils.getAudioPlayJsonFromAssets(title);
        this.needUpdate = false;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesp() {
        return desp;
    }

    public void setDesp(String desp) {
        this.desp = desp;
    }

    public String getPlayJson() {
        return playJson;
    }

    public void setPlayJson(String playJson) {
        this.playJson = playJson;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public boolean isRawRes() {
        return isRawRes;
    }

    public void setRawRes(boolean rawRes) {
        isRawRes = rawRes;
    }

    public void setPlayPointList(List<PlayPoint> playPointList) {
        this.playPointList = playPointList;
    }

    public List<PlayPoint> getPlayPointList() {
        return playPointList;
    }

    public void setNeedDownloadUrls(List<String> needDownloadUrls) {
        this.needDownloadUrls = needDownloadUrls;
    }

    public String getEngTitle() {
        return engTitle;
    }

    public void setEngTitle(String engTitle) {
        this.engTitle = engTitle;
    }

    public String getEngDesp() {
        return engDesp;
    }

    public void setEngDesp(String engDesp) {
        this.engDesp = engDesp;
    }

    public List<String> getNeedDownloadUrls() {
        return needDownloadUrls;
    }

    public boolean needUpdate() {
        return needUpdate;
    }

    public PicCropRule getCropPicSmall() {
        return cropPicSmall;
    }

    public void setCropPicSmall(PicCropRule cropPicSmall) {
        this.cropPicSmall = cropPicSmall;
    }

    public PicCropRule getCropPicLarge() {
        // Each read marks the stored rule as large, so a rule passed to setCropPicLarge gets the
        // flag when it is read, not when it is set.
        if (cropPicLarge != null) {
            cropPicLarge.setLarge(true);
        }
        return cropPicLarge;
    }

    public void setCropPicLarge(PicCropRule cropPicLarge) {
        this.cropPicLarge = cropPicLarge;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean needDownload() {
        // For example, with needUpdate false, an empty playJson and one pending URL, the result is
        // true; once playJson is set, or the list is null or empty, it is false.
        return needUpdate() || (TextUtils.isEmpty(playJson) && needDownloadUrls != null && !needDownloadUrls.isEmpty());
    }

    public void generatePlayJson() {
        // Without play points this does nothing, so a scene whose points were already converted
        // keeps its playJson and is not passed on again.
        if (playPointList != null) {
            setPlayJson(GsonHelper.toJson(playPointList));
            clearPlayPoint();
            clearUrls();

            // This runs after both lists are cleared, so SceneHelper receives the scene with
            // playJson set and both lists null.
            SceneHelper.updateScene(this);
        }
    }

    private void clearUrls() {
        if (this.needDownloadUrls != null) {
            // The list is cleared in place before the reference is dropped, so any other holder of
            // the same list, such as a scene that shared it through updateWitNewValue, also sees
            // it empty.
            this.needDownloadUrls.clear();
            this.needDownloadUrls = null;
        }
    }

    private void clearPlayPoint() {
        if (playPointList != null) {
            playPointList.clear();
            playPointList = null;
        }
    }

    /**
     * The title is never changed here. Text and path fields are replaced only when they differ,
     * and TextUtils.equals treats two nulls as equal. The URL and play point lists are taken from
     * the other scene only when this one has none, and each crop rule is taken whenever the other
     * scene has one, so lists are shared rather than copied.
     */
    public void updateWitNewValue(Scene scene) {

        if (!TextUtils.equals(scene.getEngTitle(), getEngTitle())) {
            setEngTitle(scene.getEngTitle());
        }

        if (!TextUtils.equals(scene.getEngDesp(), getEngDesp())) {
            setEngDesp(scene.getEngDesp());
        }

        if (!TextUtils.equals(scene.getDesp(), getDesp())) {
            setDesp(scene.getDesp());
        }

        if (!TextUtils.equals(scene.getImagePath(), getImagePath())) {
            setImagePath(scene.getImagePath());
        }

        if (!TextUtils.equals(scene.getVideoPath(), getVideoPath())) {
            setVideoPath(scene.getVideoPath());
        }

        if (getNeedDownloadUrls() == null) {
            setNeedDownloadUrls(scene.getNeedDownloadUrls());
            // Adopting the other scene's URLs clears needUpdate, so needDownload then depends only
            // on playJson and that list.
            setNeedUpdate(false);
        }

        if (getPlayPointList() == null) {
            setPlayPointList(scene.getPlayPointList());
        }

        if (scene.getCropPicSmall() != null) {
            setCropPicSmall(scene.getCropPicSmall());
        }

        if (scene.getCropPicLarge() != null) {
            setCropPicLarge(scene.getCropPicLarge());
        }
    }

}
