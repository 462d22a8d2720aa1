/*
 * A single shared instance fronts a memory cache and a disk cache for bitmaps, and static helpers
 * reshape bitmaps by drawing onto a Canvas. init sets the static size and budget limits and
 * replaces the instance. getInstance builds one lazily with whatever limits are current, so init
 * must run first for custom limits to apply. The load methods look up the memory cache by id and
 * otherwise ask it to load from a file or resource. The disk cache is a separate ".png" store.
 */
package com.lorredor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

public class BitmapManager {
	private final String TAG = "BitmapManager";
	//默认的最大缓存尺寸
	private static int MAX_BITMAP_WIDTH = 1080;
	private static int MAX_BITMAP_HEIGHT = 1280;
	//默认的最大缓存值
	private static int maxCacheSize = 4147200;
	
	public static float SCREEN_DENSITY = 1;
	public static int screenWidth = 720;
	
	private BitmapMemoryCache  bitmapMemoryCache;
	private BitmapDiskCache    mBitmapDiskCache;
	private static BitmapManager mBitmapManager = null;
	
	private BitmapManager() {
		bitmapMemoryCache = new BitmapMemoryCache(MAX_BITMAP_WIDTH, MAX_BITMAP_HEIGHT, maxCacheSize);
		mBitmapDiskCache  = new BitmapDiskCache();
	}
	/**
	 * Calling this again builds a fresh instance, so bitmaps held by the old memory cache can no
	 * longer be reached through getInstance.
	 */
	public static void init(int maxBitmapWidth, int maxBitmapHeight, int maxCacheSize) {
		MAX_BITMAP_HEIGHT = maxBitmapHeight;
		MAX_BITMAP_WIDTH  = maxBitmapWidth;
		BitmapManager.maxCacheSize = maxCacheSize;
		mBitmapManager = new BitmapManager();
	}
	public static BitmapManager getInstance() {	
		if(mBitmapManager == null) {
			mBitmapManager = new BitmapManager();
		}
		return mBitmapManager;
	}
	
	/**
	 * Rounds only the top corners. The source is copied unscaled from its top-left, so output
	 * wider or taller than the source shows only what the source covers.
	 */
	public static Bitmap toTopRoundCorner(Bitmap bitmap, int pixels, int width, int height) {
		int outputWidth = bitmap.getWidth();
		int outputHeight = height;
		// A 200x100 source with height 150 and pixels 30 gives output 133x100 with radius 20, all
		// scaled by 100/150. A source at least as tall as height is cut to height.
		if(bitmap.getHeight() < height) {
			outputHeight = bitmap.getHeight();
			outputWidth  = (int) (bitmap.getWidth() * ((float)bitmap.getHeight()/ height));
			pixels = (int) (pixels * ((float)bitmap.getHeight() / height));
		}
		Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
	    final Rect rounderRect = new Rect(0, 0, outputWidth, outputHeight);
	    final Rect straightRect = new Rect(0, pixels, outputWidth, outputHeight);
		final RectF rounderRectF = new RectF(rounderRect);
		final RectF straightRectF = new RectF(straightRect);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rounderRectF, pixels, pixels, paint);
		
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rounderRect, rounderRect, paint);

		// Clearing the mode lets this plain rectangle paint opaque pixels from pixels down to the
		// bottom, so the second SRC_IN draw fills the lower corners that the rounded rect left
		// empty.
		paint.setXfermode(null);
		canvas.drawRect(straightRectF, paint);
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, straightRect, straightRect, paint);
		
		return output;
	}
	
	/**
	 * Output is a square of the shorter side. The source is copied unscaled from its top-left, so
	 * the rest of the longer side is cut off. The corners take the given radius in pixels.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		int outputWidth = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(outputWidth, outputWidth, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, outputWidth, outputWidth);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rounded rect already painted, and that is what
		// masks the corners.
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * File.length() returns 0 for a missing file, so absent files, empty files and directories all
	 * count as not cached.
	 */
	public static boolean isDiskCacheExits(String filePath) {
		File file = new File(filePath);
		if(file.length() == 0 || !file.exists() || !file.isFile())
			return false;
		return true;
	}
	
	/**
	 * Draws a white filled circle, clips to a circle 2 px smaller and draws the source unscaled at
	 * the origin, so a 2 px white ring frames the image. A 100x80 source gives 80x80 output,
	 * radius 40, clip radius 38. A null source returns null.
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		if(bitmap == null) return null;
		Bitmap output;
		
			int minEdge = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
			output = Bitmap.createBitmap(minEdge, minEdge, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(output);

			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Matrix matrix = new Matrix();
			int width = output.getWidth();

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setColor(Color.parseColor("#ffffff"));
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			canvas.drawCircle(width/2, width/2, width/2, paint);
			Path path = new Path();
			path.addCircle(width/2, width/2, width/2 - 2, Path.Direction.CCW);
			canvas.clipPath(path);
			canvas.drawBitmap(bitmap, matrix, paint);
		return output;
	}
	
	/**
	 * RGB_565 has no alpha channel, so the white fill shows wherever the source is transparent.
	 * Sizes are truncated, so ratio 0.5 on 301x200 gives 150x100.
	 */
	public static Bitmap getScaledBitmap(float ratio, Bitmap bitmap) {
		
		Bitmap newBitmap = Bitmap.createBitmap((int)(bitmap.getWidth()*ratio), (int)(bitmap.getHeight()*ratio),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(newBitmap);
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.WHITE);
		canvas.drawBitmap(bitmap, matrix, paint);
		return newBitmap;
	}
	
	/**
	 * Each axis is scaled on its own and the aspect ratio is not kept. A 200x100 source drawn to
	 * 100x100 uses ratio_x 0.5 and ratio_y 1.
	 */
	public static Bitmap getBitmap(int w, int h, Bitmap bitmap) {
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(newBitmap);
		Matrix matrix = new Matrix();
		float ratio_x = (float)w / bitmap.getWidth();
		float ratio_y = (float)h / bitmap.getHeight(); 
		matrix.postScale(ratio_x, ratio_y);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.WHITE);
		canvas.drawBitmap(bitmap, matrix, paint);
		return newBitmap;
	}
	
	public void clearMemoryCache() {
		bitmapMemoryCache.clearStack();
	}

	public boolean isBitmapContainsInMemory(String bitmapId) {
		return bitmapMemoryCache.contains(bitmapId);
	}
	
	public boolean isBitmapContainsInDisk(String bitmapId) {
		return mBitmapDiskCache.isCacheExist(bitmapId);
	}
	
	public String getBitmapDiskCachePath(String bitmapId){
		return mBitmapDiskCache.getCachePath(bitmapId);
	}
	
	/**
	 * An existing file is never overwritten, so a changed bitmap saved under the same id keeps the
	 * older file on disk.
	 */
	public void saveDiskCache(String bitmapId, Bitmap bitmap)
	{
		if(mBitmapDiskCache.isCacheExist(bitmapId))
			return;
		mBitmapDiskCache.saveBitmapToDisk(bitmapId, bitmap);
	}
	
	/**
	 * An id already in memory keeps its first bitmap, and the new one is ignored.
	 */
	public void loadToMemoryCache(String bitmapUrl, Bitmap bitmap)
	{
		if(bitmapMemoryCache.contains(bitmapUrl))
			return;
		bitmapMemoryCache.put(bitmapUrl, bitmap);
	}
	
	public Bitmap getBitmapFromMemory(String bitmapId) {
		if(bitmapMemoryCache.contains(bitmapId)) return bitmapMemoryCache.getBitmap(bitmapId);
		return null;
	}
	
	
	/**
	 * When nothing loads, the id is removed from the memory cache so that a failed load leaves no
	 * entry behind.
	 */
	public Bitmap loadBitmapToMemory(String bitmapId, String path, boolean compressed) {
		Bitmap bitmap = null;
		if(bitmapMemoryCache.contains(bitmapId)) {
			LogUtility.LOGI(TAG, "the bitmap is contained");
			bitmap = bitmapMemoryCache.getBitmap(bitmapId);		
		}else {
			bitmap = bitmapMemoryCache.loadBitmapFromFile(bitmapId, path, compressed);
		}
		if(bitmap == null)
		{
			bitmapMemoryCache.remove(bitmapId);
		}
			
		return bitmap;
	}
	
	/**
	 * On a hit, the cached bitmap is returned whatever wh is, so ids must differ when the same
	 * file is needed at different sizes.
	 */
	public Bitmap loadCircleBitmapToMemory(String bitmapId, String path,int wh) {
		Bitmap bitmap = null;
		if(bitmapMemoryCache.contains(bitmapId)) {
			LogUtility.LOGI(TAG, "the bitmap is contained");
			bitmap = bitmapMemoryCache.getBitmap(bitmapId);		
		}else {
			bitmap = bitmapMemoryCache.loadCircledBitmapFromFile(bitmapId, path,wh);
		}
		return bitmap;
	}
	
	public Bitmap loadBitmapToMemory(String bitmapId, String path, int imageWidth, int imageHeight) {
		Bitmap bitmap = null;
		if(bitmapMemoryCache.contains(bitmapId)) {
			LogUtility.LOGI(TAG, "the bitmap is contained");
			bitmap = bitmapMemoryCache.getBitmap(bitmapId);		
		}else {
			bitmap = bitmapMemoryCache.loadBitmapFromFile(bitmapId, path, imageWidth,imageHeight);
		}
		return bitmap;
	}
	
	/**
	 * The cut flag, like the size, counts only on a miss, since a hit returns whatever was cached
	 * under bitmapId.
	 */
	public Bitmap loadBitmapToMemory(String bitmapId, String path, int imageWidth, int imageHeight, boolean cut) {
		Bitmap bitmap = null;
		if(bitmapMemoryCache.contains(bitmapId)) {
			LogUtility.LOGI(TAG, "the bitmap is contained");
			bitmap = bitmapMemoryCache.getBitmap(bitmapId);		
		}else {
			bitmap = bitmapMemoryCache.loadBitmapFromFile(bitmapId, path, imageWidth,imageHeight,cut);
		}
		return bitmap;
	}
	
	public Bitmap loadBitmapToMemory(String key, int id, Resources res) {
		Bitmap bitmap = null;
		if(bitmapMemoryCache.contains(key)) {
			LogUtility.LOGI(TAG, "the bitmap is contained");
			bitmap = bitmapMemoryCache.getBitmap(key);		
		}else {
			bitmap = bitmapMemoryCache.loadBitmapFromResource(key, id,res);
		}
		return bitmap;
	}
	
	/**
	 * Each call writes to the same tmp.png under a fixed directory and returns its path, or null
	 * if loadBitmap yields nothing. A caller must use the file before the next call replaces it.
	 */
	public String composeBitmap(String bitmapId)
	{
		String packageName = "com.lorredor.xiaoneitong";
		String path = "/" + packageName + "/cache/";
		String outputFile = FileManager.getSDCardPath() + path + "tmp.png" ;
		Bitmap bitmap = bitmapMemoryCache.loadBitmap(bitmapId, bitmapId);
		if(bitmap == null) return null;
		FileManager.saveBitmapToFile(bitmap, outputFile);
		return outputFile;
	}
}
