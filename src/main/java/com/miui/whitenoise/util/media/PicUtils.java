/*
 * Loads scene pictures and icons as Bitmaps, trying the copies bundled in assets before the
 * downloaded ones in the scene image cache directory, and scales and crops them for display. The
 * getBitmap overloads find scene/<title>.jpg through isExistInAsset. They then call
 * decodeAssetsBitmap or decodeBitmap, which open a stream and pass it to executeBitmapDecode. That
 * method decodes in RGB_565, scales the picture so its width matches the target, and crops it
 * either around the centre to a fixed size or by a PicCropRule. Errors are logged rather than
 * thrown, and a null result from the asset path makes getBitmap fall back to the cached file.
 */
package com.miui.whitenoise.util.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.PicCropRule;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PicUtils {

    /**
     * Looks for the name after the url's last slash inside the scene image directory, so two urls
     * ending in the same name share one cached file.
     */
    public static boolean isImageCached(String url) {
        return MediaBase.isFileExist(getImageSdRootPath() + MediaBase.getNameFromUrl(url));
    }

    /**
     * Passing options to decodeStream fills outWidth with the decoded width, and with no sampling
     * set that equals the bitmap width, so the scale factor is reqwidth / outWidth. For example, a
     * 1080x1920 picture with reqwidth 720 is scaled by two thirds to 720x1280 and then
     * centre-cropped to reqHeight. A null decode makes the scaling throw, and the catch turns that
     * into a null return.
     */
    private static Bitmap executeBitmapDecode(InputStream is, int reqwidth, int reqHeight) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = PicUtils.zoomByXCoordinate(BitmapFactory.decodeStream(is, null, options), options.outWidth, reqwidth);
            // If the crop throws, bitmap already holds the scaled image, and that image is what
            // gets returned.
            bitmap = PicUtils.cropImage(bitmap, reqwidth, reqHeight);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream passed in is closed here, so it cannot be read again after this call.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("decodeBitmap is close error", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * Follows the same steps as the size-based overload, but the target width is always the screen
     * width and the height comes from the crop rule.
     */
    private static Bitmap executeBitmapDecode(InputStream is, PicCropRule rule) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = PicUtils.zoomByXCoordinate(BitmapFactory.decodeStream(is, null, options),
                    options.outWidth, SoundEffectApp.getScreenWidth());
            // An exception from the crop leaves bitmap holding the scaled, uncropped image, which
            // is then returned.
            bitmap = PicUtils.cropImage(bitmap, rule);
        } catch (Exception e) {
            Log.e("decodeBitmap error", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("decodeBitmap is close error", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * path is relative to the assets root, as returned by isExistInAsset; an open failure is
     * logged and gives null.
     */
    public static Bitmap decodeAssetsBitmap(String path, int reqwidth, int reqHeight) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            Context context = SoundEffectApp.getMyApplicationContext();
            is = context.getAssets().open(path);
            bitmap = executeBitmapDecode(is, reqwidth, reqHeight);
        } catch (Exception e) {
            Log.e("decodeBitmap error", e);
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("decodeBitmap is close error", e);
                }
            }
        }

        return bitmap;
    }

    public static Bitmap decodeAssetsBitmap(String path, PicCropRule rule) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            Context context = SoundEffectApp.getMyApplicationContext();
            is = context.getAssets().open(path);
            bitmap = executeBitmapDecode(is, rule);
        } catch (Exception e) {
            Log.e("decodeBitmap error", e);
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("decodeBitmap is close error", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * path is an absolute file path; a missing or unreadable file makes FileInputStream throw, and
     * the method then returns null.
     */
    public static Bitmap decodeBitmap(String path, int reqwidth, int reqHeight) {
        Bitmap bitmap = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(path));
            bitmap = executeBitmapDecode(is, reqwidth, reqHeight);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("decodeBitmap is close error", e);
                }
            }
        }

        return bitmap;
    }

    public static Bitmap decodeBitmap(String path, PicCropRule rule) {
        Bitmap bitmap = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(path));
            bitmap = executeBitmapDecode(is, rule);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("decodeBitmap is close error", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * 从图像的中心裁剪图像
     * @param bitmap
     * @param reqwidth
     * @param reqHeight
     * @return
     */
    public static Bitmap cropImage(Bitmap bitmap, int reqwidth, int reqHeight) {
        Bitmap bmp = null;
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int newWidth = bitmapWidth;
            int newHeigth = bitmapHeight;

            int wOffset = 0;
            int hOffset = 0;

            // Each side is cut only when it exceeds the request, so a smaller side is kept whole
            // rather than enlarged. For example, 1080x1920 requested as 720x1280 gives offsets 180
            // and 320, keeping the middle region.
            if (bitmapWidth > reqwidth) {
                newWidth = reqwidth;
                wOffset = (bitmapWidth - reqwidth) / 2;
            }
            if (bitmapHeight > reqHeight ) {
                newHeigth = reqHeight;
                hOffset = (bitmapHeight - reqHeight) / 2;
            }

            bmp = Bitmap.createBitmap(bitmap, wOffset, hOffset, newWidth, newHeigth, null, false);
            // createBitmap can hand back the source itself when the region covers all of it with
            // no transform, so the source is recycled only when a new bitmap was made.
            if ((bitmap != null) && !bitmap.equals(bmp) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return bmp;
    }

    /**
     * 按裁剪规则的宽高比保留整宽，以中心线为基准裁剪图像
     * @param bitmap
     * @param cropRule
     * @return
     */
    public static Bitmap cropImage(Bitmap bitmap, PicCropRule cropRule) {
        Bitmap bmp = null;
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int x = 0;
            int y = 0;
            int width = bitmapWidth;
            // The full width is kept and the height follows the rule's aspect ratio, multiplying
            // before the integer division. For example, width 1080 with a 16:9 rule gives 9720 /
            // 16 = 607. A rule width of 0 throws ArithmeticException.
            int height = bitmapWidth * cropRule.getHeight() / cropRule.getWidth();
            // The center line is a fraction of the bitmap height: 1920 * 0.5 with a crop height of
            // 400 gives y = 760. A region outside the bitmap makes createBitmap throw, and the
            // callers turn that into null.
            y = (int) (bitmapHeight * cropRule.getCenterLine() - height / 2);

            bmp = Bitmap.createBitmap(bitmap, x, y, width, height, null, false);
            if ((bitmap != null) && !bitmap.equals(bmp) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return bmp;
    }

    /**
     * Zoom the bitmap to fit the x coordinate
     * @param bitmap
     * @param src_w
     * @param dst_w
     * @return
     */
    private static Bitmap zoomByXCoordinate(Bitmap bitmap, int src_w, int dst_w) {
        Matrix matrix = new Matrix();
        // Scales both axes by dst_w / src_w, so the aspect ratio is kept and, when src_w is the
        // bitmap width, the result is about dst_w wide, with filtering on. A null bitmap throws
        // NullPointerException.
        float scale = (float) dst_w / src_w;
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Zoom the bitmap to fit the x, y coordinate
     * @param bitmap
     * @param dst_w
     * @param dst_h
     * @return
     */
    public static Bitmap zoomByXY(Bitmap bitmap, int dst_w, int dst_h) {
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the result is about dst_w by dst_h and the aspect
        // ratio may change.
        float scaleX = (float) dst_w / bitmap.getWidth();
        float scaleY = (float) dst_h / bitmap.getHeight();
        matrix.postScale(scaleX, scaleY);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 判断是否存在于assets目录指定位置
     *
     * @param path
     * @param filename
     * @return
     */
    public static String isExistInAsset(String path, String filename) {
        // Returns path + filename when filename is listed in that asset folder, otherwise null.
        // Slashes are stripped from path to name the folder, so "scene/" lists "scene".
        String isExist = null;
        Context context = SoundEffectApp.getMyApplicationContext();
        AssetManager asset = context.getAssets();
        try {
            // The labelled block lets a match jump past the reset to null below.
            track:
            {
                String parent = path.replace("/", "");
                String[] filenames = asset.list(parent);
                for (String path_track_filename :
                        filenames) {
                    if (TextUtils.equals(path_track_filename, filename)) {
                        isExist = path + filename;
                        break track;
                    }
                }

                isExist = null;
            }
        } catch (IOException e) {
            isExist = null;
            Log.e("isExistInAsset error", e);
        }

        return isExist;
    }

    /**
     * 是否存在于assets/scene目录下
     *
     * @param scene
     * @return
     */
    public static boolean isScenePrebuilted(String scene) {
        // True only when scene/<scene>.json ships in assets.
        String prebuilt = isExistInAsset(MediaBase.ASSERT_PATH_SCENE, scene + ".json");
        return !TextUtils.isEmpty(prebuilt);
    }

    /**
     * 获取Icon素材在assets中的位置
     *
     * @param icon
     * @return
     */
    public static String getAssetIconPath(String icon) {
        return isExistInAsset(MediaBase.ASSERT_PATH_ICON, icon + ".png");
    }

    /**
     * 获取大图素材在assets中的位置
     *
     * @param icon
     * @return
     */
    public static String getAssetScenePicPath(String icon) {
        return isExistInAsset(MediaBase.ASSERT_PATH_SCENE, icon + ".jpg");
    }

    /**
     * 渲染icon
     *
     * @param scene
     * @return
     */
    public static Bitmap decodeIcon(ElementDetails scene) {
        // Tries the asset icons/<title>.png first. Any failure there is swallowed silently and
        // falls through to the cached file named by getIcon in the scene image directory. Icons
        // are decoded at full size, with no scaling or cropping.
        Bitmap fullscene = null;
        String assets_icon_path = PicUtils.getAssetIconPath(scene.getTitle());
        if (!TextUtils.isEmpty(assets_icon_path)) {
            Context context = SoundEffectApp.getMyApplicationContext();
            AssetManager asset = context.getAssets();
            try {
                InputStream is = asset.open(assets_icon_path);
                fullscene = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
            }
        }
        if ((fullscene == null) && (MediaBase.isFileExist(PicUtils.getImageSdRootPath() + scene.getIcon()))) {
            try {
                fullscene = BitmapFactory.decodeFile(PicUtils.getImageSdRootPath() + scene.getIcon());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fullscene;
    }

    /**
     * Picks a sampling factor that need not be a power of two. It starts from the rounded ratio of
     * the shorter source side to its requested side, then grows until the sampled pixel count is
     * at most twice the requested count. For example, 4000x3000 for 1000x750 starts at
     * round(3000/750) = 4, and 12,000,000 / 16 = 750,000 is within 1,500,000, so the result is 4.
     * A ratio that rounds to 0 divides into infinity, so the loop still raises it to at least 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
            float totalPixels = width *  height;
            float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        Log.i("calculateInSampleSize reqWidth=" + reqWidth + ", reqHeight=" + reqHeight + ", options.outHeight=" + height + ", options.outWidth=" + width + ", inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    public static String getImageSdRootPath() {
        return MediaBase.PATH_SCENE_IMAGE;
    }

    /**
     * 获取指定宽和高的Scene图片
     *
     * @param scene
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static Bitmap getBitmap(Scene scene, int reqWidth, int reqHeight) {
        // Prefers the bundled asset scene/<title>.jpg; the cached file named by getImagePath is
        // read only when no asset exists or its decode gives null.
        Bitmap bitmap = null;
        String assets_pic_path = PicUtils.getAssetScenePicPath(scene.getTitle());
        if (!TextUtils.isEmpty(assets_pic_path)) {
            bitmap = PicUtils.decodeAssetsBitmap(assets_pic_path, reqWidth, reqHeight);
        }

        if ((bitmap == null) && (MediaBase.isFileExist(PicUtils.getImageSdRootPath() + scene.getImagePath()))) {
            bitmap = PicUtils.decodeBitmap(PicUtils.getImageSdRootPath() + scene.getImagePath(), reqWidth, reqHeight);
        }

        return bitmap;
    }

    /**
     * 按裁剪规则获取Scene图片
     *
     * @param scene
     * @param rule
     * @return
     */
    public static Bitmap getBitmap(Scene scene, PicCropRule rule) {
        // Uses the same asset-then-cache order as the size-based overload, with cropping done by
        // the rule.
        Bitmap bitmap = null;
        String assets_pic_path = PicUtils.getAssetScenePicPath(scene.getTitle());
        if (!TextUtils.isEmpty(assets_pic_path)) {
            bitmap = PicUtils.decodeAssetsBitmap(assets_pic_path, rule);
        }

        if ((bitmap == null) && (MediaBase.isFileExist(PicUtils.getImageSdRootPath() + scene.getImagePath()))) {
            bitmap = PicUtils.decodeBitmap(PicUtils.getImageSdRootPath() + scene.getImagePath(), rule);
        }

        return bitmap;
    }

    public static Bitmap getBitmap(Scene scene) {
        // Targets the full screen, so the picture is scaled to screen width and centre-cropped to
        // screen height when it is taller.
        return getBitmap(scene, SoundEffectApp.getScreenWidth(), SoundEffectApp.getScreenHeight());
    }
}
