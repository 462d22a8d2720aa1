/*
 * Shows pictures in ImageView widgets. It reads a cached file under the SD card path first and
 * downloads the file when no usable copy exists. Variants round the corners, crop to a circle,
 * round only the top corners, or read a plain local path. Remote loaders tag the view with the
 * URL, and after a background load they set the bitmap only while the tag still equals that URL,
 * so a view reused for another URL keeps the newer picture. Decoding goes through the shared
 * BitmapManager, and background results reach the UI thread through the context cast to Activity,
 * so those paths need an Activity context.
 */
package com.lorredor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galhttprequest.GalDownLoadTask;
import com.galhttprequest.GalDownloadParams;
import com.galhttprequest.GalHttpRequest;

import java.io.File;

/**
 * 图片操作工具类
 *
 */
public class ImageUtils {
    /**
     * Supplies resources for placeholders, is handed to the download library, and is cast to
     * Activity when a background result must reach the UI thread.
     */
    private Context mContext;
    /**
     * Used only by loadRounderPicture; the other remote loaders download through GalHttpRequest
     * instead.
     */
    private HttpDownloader mDownloader;
    /**
     * Process-wide singleton, so decoded bitmaps keyed by file name are shared with every other
     * ImageUtils instance.
     */
    private BitmapManager mBitmapManager;

    /**
     * Sentinel meaning no placeholder: loadPictureToSrc skips setImageResource when given it, and
     * every GalDownloadParams here is built with it as its last argument.
     */
    public static final int ZW_PICTURE_NONE = -1;

    public ImageUtils(Context context) {
        this.mContext = context;
        this.mDownloader = new HttpDownloader();
        this.mBitmapManager = BitmapManager.getInstance();
    }

    /**
     * 先从本地磁盘中读取图片，如果不行再从网络上下载，在异步线程中读取和下载，显示为圆角图
     *
     * @param url
     * @param pictureImg
     * @param defaultBackGroundRes
     */
    public void loadRounderPicture(final String url,
                                   final ImageView pictureImg, int defaultBackGroundRes) {
        // An empty URL returns before the placeholder or tag is set, so the view keeps its
        // previous picture and tag.
        if (TextUtil.isEmpty(url)) {
            return;
        }
        // The tag is set before any work so the callbacks below can tell whether the view has
        // since been bound to another URL.
        pictureImg.setTag(url);
        // The placeholder is decoded under the key "res" plus the resource id, e.g. id 2131165184
        // gives "res2131165184", and shown at once with corner value 8.
        Bitmap bit = mBitmapManager.loadBitmapToMemory("res" + defaultBackGroundRes, defaultBackGroundRes,
                mContext.getResources());
        pictureImg.setImageBitmap(BitmapManager.toRoundCorner(bit, 8));
        int index = url.lastIndexOf("/");
        if (index != -1) {
            final String key = url.substring(index + 1, url.length());
            final String filePath = FileManager.getSDCardPath() + "/com.lorredor.kqjhq"
                    + "/.cache" + "/" + key;
            // A cached file is decoded on a new plain thread rather than on the caller's thread.
            if (BitmapManager.isDiskCacheExits(filePath)) {
                new Thread() {
                    public void run() {
                        final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key,
                                filePath, false);
                        // A cached file that fails to decode is deleted, so the next call for this
                        // URL takes the download branch.
                        if (bitmap == null) {
                            File file = new File(filePath);
                            file.delete();
                        } else {
                            Activity activity = (Activity) mContext;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Another load may have retagged the view while this thread
                                    // ran; only a matching URL gets its bitmap set.
                                    String tag = (String) pictureImg.getTag();
                                    LogUtility.LOGI("chenfei", "the tag is + " + tag
                                            + ",the url is " + url);
                                    if (tag.equals(url)) {
                                        if (bitmap != null) {
                                            pictureImg.setImageBitmap(BitmapManager
                                                    .toRoundCorner(bitmap, 8));
                                        }
                                    }
                                }
                            });
                        }
                    }
                }.start();
            } else {
                // With no cached file, HttpDownloader writes the URL to filePath from a new
                // thread. Only onCompleted acts; the length, progress and failure callbacks are
                // empty, so a failed download leaves the rounded placeholder.
                new Thread() {
                    public void run() {
                        mDownloader.downFile(url, filePath, new DownloadWatcher() {
                            @Override
                            public void onGetLength(int maxByteCount) {

                            }

                            @Override
                            public void onGetBytes(int currentCount) {

                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onCompleted() {
                                Activity activity = (Activity) mContext;
                                // Decoding happens before posting, so the UI thread only checks
                                // the tag and sets the bitmap.
                                final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key,
                                        filePath, false);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null decode leaves the placeholder; unlike the cached
                                        // branch, the file is kept.
                                        if (bitmap != null) {
                                            String tag = (String) pictureImg.getTag();
                                            LogUtility.LOGI("chenfei", "the tag is + " + tag
                                                    + ",the url is " + url);
                                            // Written as url.equals(tag), so a null tag simply
                                            // fails the check.
                                            if (url.equals(tag)) {
                                                pictureImg.setImageBitmap(BitmapManager.toRoundCorner(
                                                        bitmap, 8));
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * 读取网络图片，显示圆形展示图
     *
     * @param url
     * @param pictureImg
     * @param defaultBackGroundRes
     */
    public void loadCirlcePicture(final String url,
                                  final ImageView pictureImg, int defaultBackGroundRes) {
        // Same empty-URL early return as loadRounderPicture.
        if (TextUtil.isEmpty(url)) {
            return;
        }
        pictureImg.setTag(url);
        Bitmap bit = mBitmapManager.loadBitmapToMemory("res" + defaultBackGroundRes,
                defaultBackGroundRes, mContext.getResources());
        // Unlike the loaded image, the placeholder is shown without the circular crop.
        pictureImg.setImageBitmap(bit);

        int index = url.lastIndexOf("/");
        if (index != -1) {
            final String key = url.substring(index + 1, url.length());
            final String filePath = FileManager.getSDCardPath() + "/com.lorredor.kqjhq/"
                    + ".cache" + "/" + key;
            // A cache hit is decoded synchronously on the calling thread, not on a worker.
            if (BitmapManager.isDiskCacheExits(filePath)) {
                bit = mBitmapManager.loadBitmapToMemory(key, filePath, false);
                // If decoding fails or the tag no longer matches, control falls through and
                // downloads the URL again into the same filePath.
                if (bit != null && pictureImg.getTag().equals(url)) {
                    pictureImg.setImageBitmap(BitmapManager.toCircle(bit));
                    return;
                }
            }
            // The params carry the URL, cache name and path; onLoadFinish later decodes using the
            // title and file names read back from them.
            GalDownloadParams downParams = new GalDownloadParams(url, key, filePath, mContext,
                    ZW_PICTURE_NONE);
            // Only a finished download is acted on; the progress, failure and cancel callbacks are
            // empty, so the placeholder stays in those cases.
            GalHttpRequest.startDownLoadFile(mContext, downParams,
                    new GalDownLoadTask.GalDownLoadTaskListener() {
                        @Override
                        public void onLoadProgress(Context arg0, GalDownloadParams arg1, int arg2,
                                                   long arg3, int arg4) {

                        }

                        @Override
                        public void onLoadFinish(Context arg0, GalDownloadParams param) {
                            Activity activity = (Activity) mContext;
                            // Decoded before posting, so only the tag check and the circular crop
                            // run on the UI thread.
                            final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(
                                    param.getTitleName(), param.getFileName(), false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null && pictureImg.getTag().equals(url)) {
                                        pictureImg.setImageBitmap(BitmapManager.toCircle(bitmap));
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onLoadFileExisting(Context arg0, GalDownloadParams arg1) {
                            return false;
                        }

                        @Override
                        public void onLoadFailed(Context arg0, GalDownloadParams arg1, int arg2) {

                        }

                        @Override
                        public void onLoadCancel(Context arg0, GalDownloadParams arg1) {

                        }
                    });
        }
    }


    /**
     * 从本地读取图片并显示
     *
     * @param url
     * @param pictureImg
     * @param defaultBackGroundRes
     */
    public void loadLocalPicture(final String url, final ImageView pictureImg,
                                 int defaultBackGroundRes) {
        // Here url is a local file path used directly as the file to decode; the part after the
        // last slash serves only as the cache key.
        final int index = url.lastIndexOf("/");
        // A path without a slash returns with the view untouched, with not even the placeholder
        // set.
        if (index != -1) {
            final String key = url.substring(index + 1, url.length());
            // No tag is set and nothing runs in the background: the placeholder and any decoded
            // image are both set within this call.
            pictureImg.setImageResource(defaultBackGroundRes);
            if (BitmapManager.isDiskCacheExits(url)) {
                Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key, url, false);
                if (bitmap != null) {
                    pictureImg.setImageBitmap(bitmap);
                }
            }
        }
    }

    public void loadLocalCirclePicture(final String url, final ImageView pictureImg,
                                       int defaultBackGroundRes) {
        Bitmap bitmap = null;
        final int index = url.lastIndexOf("/");
        if (index != -1) {
            final String key = url.substring(index + 1, url.length());
            // The placeholder goes to the view's background rather than its image, so the circular
            // bitmap set below draws over it.
            pictureImg.setBackgroundResource(defaultBackGroundRes);
            if (BitmapManager.isDiskCacheExits(url)) {
                bitmap = mBitmapManager.loadBitmapToMemory(key, url, false);
                bitmap = BitmapManager.toCircle(bitmap);
                if (bitmap != null) {
                    pictureImg.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 加载图片到src，先读本地缓存，没有缓存则采用GalHttp下载，回调主线程，不支持压缩
     *
     * @param url
     * @param pictureImg
     * @param defaultBackGroundRes
     */
    public void loadPictureToSrc(final String url, final ImageView pictureImg,
                                 int defaultBackGroundRes) {
        // The placeholder is applied before the empty-URL check, so an empty URL still shows it
        // unless ZW_PICTURE_NONE was passed.
        if (defaultBackGroundRes != ZW_PICTURE_NONE) {
            pictureImg.setImageResource(defaultBackGroundRes);
        }
        if (TextUtil.isEmpty(url)) {
            return;
        }
        int index = url.lastIndexOf("/");
        if (index != -1) {
            // The tag is set only when the URL has a slash; with none, the method returns after
            // the placeholder.
            pictureImg.setTag(url);
            final String key = url.substring(index + 1, url.length());
            final String filePath = FileManager.getSDCardPath() + "/com.lorredor.kqjhq/"
                    + ".cache" + "/" + key;
            // A decodable cached file with a matching tag ends the call without any network
            // request.
            if (BitmapManager.isDiskCacheExits(filePath)) {
                Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key, filePath, false);
                if (bitmap != null && pictureImg.getTag().equals(url)) {
                    pictureImg.setImageBitmap(bitmap);
                    return;
                }
            }
            GalDownloadParams downParams = new GalDownloadParams(url, key, filePath, mContext,
                    ZW_PICTURE_NONE);
            GalHttpRequest.startDownLoadFile(mContext, downParams,
                    new GalDownLoadTask.GalDownLoadTaskListener() {
                        @Override
                        public void onLoadProgress(Context arg0, GalDownloadParams arg1, int arg2,
                                                   long arg3, int arg4) {

                        }

                        @Override
                        public void onLoadFinish(Context arg0, GalDownloadParams param) {
                            Activity activity = (Activity) mContext;
                            final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(
                                    param.getTitleName(), param.getFileName(), false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null && pictureImg.getTag().equals(url)) {
                                        pictureImg.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onLoadFileExisting(Context arg0, GalDownloadParams arg1) {
                            return false;
                        }

                        @Override
                        public void onLoadFailed(Context arg0, GalDownloadParams arg1, int arg2) {

                        }

                        @Override
                        public void onLoadCancel(Context arg0, GalDownloadParams arg1) {

                        }
                    });
        }
    }

    /**
     * Overload with no placeholder: the view keeps its current image until a bitmap is ready, and
     * shouldCompose is passed to every BitmapManager decode, for cached and downloaded files
     * alike.
     */
    public void loadPictureToSrc(final String url, final ImageView pictureImg,
                                 final boolean shouldCompose) {
        if (TextUtil.isEmpty(url)) {
            return;
        }
        int index = url.lastIndexOf("/");
        if (index != -1) {
            pictureImg.setTag(url);
            final String key = url.substring(index + 1, url.length());
            final String filePath = FileManager.getSDCardPath() + "/com.lorredor.kqjhq/"
                    + ".cache" + "/" + key;
            if (BitmapManager.isDiskCacheExits(filePath)) {
                Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key, filePath, shouldCompose);
                if (bitmap != null && pictureImg.getTag().equals(url)) {
                    pictureImg.setImageBitmap(bitmap);
                    return;
                }
            }
            GalDownloadParams downParams = new GalDownloadParams(url, key, filePath, mContext,
                    ZW_PICTURE_NONE);
            GalHttpRequest.startDownLoadFile(mContext, downParams,
                    new GalDownLoadTask.GalDownLoadTaskListener() {
                        @Override
                        public void onLoadProgress(Context arg0, GalDownloadParams arg1, int arg2,
                                                   long arg3, int arg4) {

                        }

                        @Override
                        public void onLoadFinish(Context arg0, GalDownloadParams param) {
                            Activity activity = (Activity) mContext;
                            // shouldCompose is captured as final so the callback decodes the
                            // downloaded file with the same setting as the cache path.
                            final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(
                                    param.getTitleName(), param.getFileName(), shouldCompose);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null && pictureImg.getTag().equals(url)) {
                                        pictureImg.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onLoadFileExisting(Context arg0, GalDownloadParams arg1) {
                            return false;
                        }

                        @Override
                        public void onLoadFailed(Context arg0, GalDownloadParams arg1, int arg2) {

                        }

                        @Override
                        public void onLoadCancel(Context arg0, GalDownloadParams arg1) {

                        }
                    });
        }
    }

    /**
     * 加载上部圆角imageview，需要专门处理下圆角
     *
     * @param url
     * @param pictureImg
     * @param defaultBackGroundRes
     */
    public void loadTopRounderSrc(final String url, final ImageView pictureImg,
                                  int defaultBackGroundRes) {
        // Sizes are read at call time and are 0 if the view has not been laid out yet.
        int imageViewWidth = pictureImg.getWidth();
        int imageViewHeight = pictureImg.getHeight();
        // This method keys the placeholder as "res_" plus the id, so a resource that the other
        // loaders decode under "res" plus the id is cached twice.
        Bitmap bit = mBitmapManager.loadBitmapToMemory("res_" + defaultBackGroundRes,
                defaultBackGroundRes, mContext.getResources());
        // With no measured size, the bitmap's own width and height stand in for the target size.
        if (imageViewWidth == 0 || imageViewHeight == 0) {
            // The placeholder uses corner value 8, while loaded pictures below use 12.
            pictureImg.setImageBitmap(BitmapManager.toTopRoundCorner(bit, 8, bit.getWidth(),
                    bit.getHeight()));
        } else {
            pictureImg.setImageBitmap(BitmapManager.toTopRoundCorner(bit, 8,
                    pictureImg.getWidth(), pictureImg.getHeight()));
        }
        // The placeholder is shown even when the URL is empty.
        if (TextUtil.isEmpty(url)) {
            return;
        }
        int index = url.lastIndexOf("/");
        if (index != -1) {
            pictureImg.setTag(url);
            final String key = url.substring(index + 1, url.length());
            final String filePath = FileManager.getSDCardPath() + "/com.lorredor.kqjhq/"
                    + ".cache" + "/" + key;
            if (BitmapManager.isDiskCacheExits(filePath)) {
                bit = mBitmapManager.loadBitmapToMemory(key, filePath, false);
                if (bit != null && pictureImg.getTag().equals(url)) {
                    // The cached path reuses the sizes captured at entry and falls back to the
                    // bitmap's size when either of them was 0.
                    if (imageViewWidth == 0 || imageViewHeight == 0) {
                        imageViewWidth = bit.getWidth();
                        imageViewHeight = bit.getHeight();
                    }
                    pictureImg.setImageBitmap(BitmapManager.toTopRoundCorner(bit, 12,
                            imageViewWidth, imageViewHeight));
                    return;
                }
            }
            GalDownloadParams downParams = new GalDownloadParams(url, key, filePath, mContext,
                    ZW_PICTURE_NONE);
            GalHttpRequest.startDownLoadFile(mContext, downParams,
                    new GalDownLoadTask.GalDownLoadTaskListener() {
                        @Override
                        public void onLoadProgress(Context arg0, GalDownloadParams arg1, int arg2,
                                                   long arg3, int arg4) {

                        }

                        @Override
                        public void onLoadFinish(Context arg0, GalDownloadParams param) {
                            Activity activity = (Activity) mContext;
                            final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(
                                    param.getTitleName(), param.getFileName(), false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null && pictureImg.getTag().equals(url)) {
                                        // The callback measures the view again instead of using
                                        // the entry values, since layout may have finished while
                                        // the download ran.
                                        if (pictureImg.getWidth() == 0 || pictureImg.getHeight() == 0) {
                                            pictureImg.setImageBitmap(BitmapManager.toTopRoundCorner(bitmap,
                                                    12, bitmap.getWidth(), bitmap.getHeight()));
                                        } else {
                                            pictureImg.setImageBitmap(BitmapManager.toTopRoundCorner(bitmap,
                                                    12, pictureImg.getWidth(), pictureImg.getHeight()));
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onLoadFileExisting(Context arg0, GalDownloadParams arg1) {
                            return false;
                        }

                        @Override
                        public void onLoadFailed(Context arg0, GalDownloadParams arg1, int arg2) {

                        }

                        @Override
                        public void onLoadCancel(Context arg0, GalDownloadParams arg1) {

                        }
                    });
        }
    }

}
