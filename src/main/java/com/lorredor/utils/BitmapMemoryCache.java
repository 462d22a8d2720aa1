/*
 * Keeps decoded bitmaps in memory under string keys, holding an estimated total size under a byte
 * budget and evicting the least recently used entries first. Two parallel lists, keys and cache,
 * share indexes: index 0 is the oldest entry, and put, getBitmap and each successful load place
 * the touched entry at the end. Every load method first decodes only the bounds and picks a sample
 * size. It then evicts from the front until the estimate fits, decodes, and appends. Some variants
 * redraw the result into a new ARGB_4444 bitmap: a fixed size, a centre-cropped square or a
 * circle. Sizes are counted as width times height times 2 bytes, the per-pixel size of RGB_565 and
 * ARGB_4444.
 */
package com.lorredor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;

import java.util.ArrayList;

/********************************************
 * 	类名：BitmapMemoryCache 
 * 	功能：bitmap的本地缓存，可设置缓存的大小，缓存算法为LRU算法
 ********************************************/
public class BitmapMemoryCache {

	/** 当前的TAG */
	private final static String  TAG                = "BitmapMemoryCache";
	
	/** 默认的缓存图片的最大宽度 */
	private int 		maxBitmapWidth 		= 1920;
	
	/** 默认的缓存图片的最大高度 */
	private int 		maxBitmapHeight 	= 1080;
	
	/** 当前缓存的大小 */
	private int 		currentCacheSize 	= 0;
	
	/** 最大的缓存大小，默认为1920*1080*3 */
	private int 		maxCacheSize 		= 6220800;
	
	/** 缓存的图片的key */
	private ArrayList<String> keys 			= new ArrayList<String>();
	
	/** 缓存的图片的资源 */
	private ArrayList<Bitmap> cache 		= new ArrayList<Bitmap>();
	
	/**
	 * 缓存构造函数，内部调用。
	 * @param maxW 缓存最大的宽度
	 * @param maxH	缓存最大的高度
	 * @param maxSize 缓存的最大大小
	 */
	public BitmapMemoryCache(int maxW, int maxH, int maxSize) {
		this.maxBitmapHeight = maxH;
		this.maxBitmapWidth = maxW;
		// The budget is never below one maxW by maxH image at 2 bytes per pixel. For maxW=100,
		// maxH=100 and maxSize=10000, 100*100*2=20000 exceeds 10000, so maxCacheSize becomes
		// 20000.
		if (maxSize < maxW * maxH * 2) {
			maxCacheSize = maxW * maxH * 2;
			
		} else {
			maxCacheSize = maxSize;
		}
	}
	
	/**
	 * 清空缓存
	 */
	public void clearStack() {
		// Both lists and the counter are reset together, so the counter stays equal to the sum of
		// the cached entries' estimates.
		keys.clear();
		cache.clear();
		currentCacheSize = 0;
	}
	
	/**
	 * 移除某个图片的缓存
	 * @param key 图片的缓存的key
	 */
	public void remove(String key) {
		if (keys.contains(key)) {
			// The same index is removed from both lists because they stay aligned, and the counter
			// drops by that entry's w*h*2 estimate. A missing key is a no-op.
			int idx = keys.indexOf(key);
			keys.remove(idx);
			Bitmap bitmap = cache.remove(idx);
			if (bitmap != null) {
				currentCacheSize -= bitmap.getWidth() * bitmap.getHeight() * 2;
			}
		}
	}
	
	/**
	 * 缓存图片到体系中（直接添加到现有的缓存中去）
	 * @param key 缓存的name值
	 * @param bitmap 需要缓存的bitmap
	 * @return 是否缓存成功
	 */
	public boolean put(String key, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Estimated cost at 2 bytes per pixel; for example, 800x600 gives 960000.
		int memorySize = width * height * 2;
		
		Bitmap tmpBitmap = null;
		int releaseSize = 0;
		/** 如果当前堆内存够用的话 */
		if (memorySize < maxCacheSize) {
			// Runs only when the image is strictly smaller than the whole budget; otherwise false
			// is returned and the cache is untouched. Entries are evicted from index 0, the least
			// recently used, until the free space fits. The key is not checked, so putting a key
			// twice adds a second entry and lookups find the earlier one.
			while ((maxCacheSize - currentCacheSize) < memorySize) {
				tmpBitmap = cache.get(0);
				keys.remove(0);
				cache.remove(0);
				if (tmpBitmap == null) {
					break;
				}
				releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
				currentCacheSize -= releaseSize;
			}
			// Appended at the end as the most recent entry.
			keys.add(key);
			cache.add(bitmap);
			currentCacheSize += memorySize;
			
			return true;
		/** 如果堆内存不够用，那么返回false */
		} else {
			return false;
		}
	}
	
	/**
	 * 判断缓存中是否含有该图片资源
	 * @param key 图片的key
	 * @return 是否存在
	 */
	public boolean contains(String key) {
		return keys.contains(key);
	}
	
	/**
	 * 从缓存中中获取图片资源
	 * @param key 图片的key
	 * @return 图片的资源
	 */
	public Bitmap getBitmap(String key) {
		// An absent key returns null and leaves the order unchanged.
		if (keys.contains(key) == false) {
			return null;
		}
		int idx = keys.indexOf(key);
		Bitmap bitmap = cache.get(idx);
		// Moving the entry to the end marks it as most recent, so eviction from index 0 follows
		// least-recent use.
		keys.remove(idx);
		cache.remove(idx);
		keys.add(key);
		cache.add(bitmap);
		return bitmap;
	}
	
	/**
	 * 加载sd卡中的bitmap资源到缓存中
	 * @param key 保存的key值
	 * @param filePath 文件的路径
	 * @return 图片的资源
	 */
	public Bitmap loadBitmap(String key, String filePath) {
		int memorySize;
		Bitmap tmpBitmap = null;
		int releaseSize;
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		BitmapFactory.decodeFile(filePath, options); // get options
		// limit pic to maxBitmapWidth*maxBitmapHeight
		if ((options.outWidth > maxBitmapWidth) || (options.outHeight > maxBitmapHeight)) {
			// The larger ratio wins so that both sides fit. A 4000x2000 file against 1920x1080
			// gives 2.08 and 1.85, so ceil(2.08)=3 is passed to Utils.pow2 for the sample size.
			double scale = (options.outWidth / (float) maxBitmapWidth);
			double yscale = (options.outHeight / (float) maxBitmapHeight);
			if (!(scale > yscale)) {
				scale = yscale;
			}
			options.inSampleSize = Utils.pow2((int) Math.ceil(scale));
			// This is still a bounds-only decode; with inSampleSize set, it refreshes outWidth and
			// outHeight to the sampled size used for the estimate below.
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}
		memorySize = options.outHeight * options.outWidth * 2; 
		// The oldest entries are evicted before the real decode so the new pixels have room; the
		// loop stops early on a null entry.
		while (((maxCacheSize - currentCacheSize) < memorySize)) {
			tmpBitmap = cache.get(0);
			if (tmpBitmap == null) {
				break;
			}
			keys.remove(0);
			cache.remove(0);
			releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2; // 计算被释放出来的内存
			currentCacheSize = currentCacheSize - releaseSize;
		}
		// The real decode uses the same sample size. If it fails, nothing is added, but evictions
		// already made stay made.
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		keys.add(key);
		cache.add(bitmap);
		currentCacheSize = currentCacheSize + memorySize;
		return bitmap;
	}
	
	/**
	 * 将图片加载并缓存到内存中，需要时生成压缩成2的n次方大小之后的图片
	 * @param key 图片的key
	 * @param filePath 图片的路径
	 * @return 生成后的资源
	 */
	public Bitmap loadBitmapFromFile(String key, String filePath, boolean shouldCompose) {
		int memorySize;
		Bitmap tmpBitmap = null;
		int releaseSize;
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		/** 不需要将图片转换成2的数量级 */
		if (shouldCompose == false) {
			// Without composing, the steps match loadBitmap: bounds, sample size, eviction,
			// decode, append.
			BitmapFactory.decodeFile(filePath, options); // get options
			// limit pic to maxBitmapWidth*maxBitmapHeight
			if ((options.outWidth > maxBitmapWidth) || (options.outHeight > maxBitmapHeight)) {
				double scale = (options.outWidth / (float) maxBitmapWidth);
				double yscale = (options.outHeight / (float) maxBitmapHeight);
				if (!(scale > yscale)) {
					scale = yscale;
				}
				options.inSampleSize = Utils.pow2((int) Math.ceil(scale));
				BitmapFactory.decodeFile(filePath, options);
			}
			
			memorySize = options.outHeight * options.outWidth * 2;
			
			/** 分配新的堆内存之前需要确保有那么大 */
			while (((maxCacheSize - currentCacheSize) < memorySize)) {
				tmpBitmap = cache.get(0);
				if (tmpBitmap == null) {
					break;
				}
				keys.remove(0);
				cache.remove(0);
				releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2; // 计算被释放出来的内存
				currentCacheSize = currentCacheSize - releaseSize;
			}
			
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null) {
				return null;
			}
			keys.add(key);
			cache.add(bitmap);
			currentCacheSize = currentCacheSize + memorySize;
			return bitmap;
		}
		
		// Composing path: the bounds give the source size, and Utils.pow2 turns it into the width
		// and height passed to the four-argument overload, which does its own eviction and
		// caching.
		BitmapFactory.decodeFile(filePath, options); // get options
		
		// exchange pic width into 2^n
		int width = Utils.pow2(options.outWidth);
		int height = Utils.pow2(options.outHeight);

		bitmap = loadBitmapFromFile(key, filePath, width, height);
		return bitmap;
	}
	
	/**
	 * 从本地的资源加载图片到内存中（指定key后可以对图片做缓存）
	 * @param key 图片的key
	 * @param id 图片的资源id
	 * @param res 资源
	 * @return 生成的资源
	 */
	public Bitmap loadBitmapFromResource(String key, int id, Resources res) {
		int memorySize;
		Bitmap tmpBitmap = null;
		int releaseSize;
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		// Same steps as loadBitmap, but decoding from resource id through res.
		BitmapFactory.decodeResource(res, id, options);
		Utils.pow2(options.outWidth);
		Utils.pow2(options.outHeight);
		if ((options.outWidth > maxBitmapWidth) || (options.outHeight > maxBitmapHeight)) {
			double scale = ((float) options.outWidth / (float) maxBitmapWidth);
			double yscale = (float) options.outHeight / (float) maxBitmapHeight;
			if (!(scale > yscale)) {
				scale = yscale;
			}
			options.inSampleSize = Utils.pow2((int) Math.ceil(scale));
			bitmap = BitmapFactory.decodeResource(res, id, options);
		}
		memorySize = options.outHeight * options.outWidth * 2;
		while (((maxCacheSize - currentCacheSize) < memorySize)) {
			tmpBitmap = cache.get(0);
			if (tmpBitmap == null) {
				break;
			}
			keys.remove(0);
			cache.remove(0);
			releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2; // 计算被释放出来的内存
			currentCacheSize = currentCacheSize - releaseSize;
			// Once the list is empty the counter is forced to 0, so an empty cache always counts
			// as zero whatever the running total held.
			if (cache.size() == 0) {
				currentCacheSize = 0;
			}
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeResource(res, id, options);
		if (bitmap == null) {
			return null;
		}
		keys.add(key);
		cache.add(bitmap);
		currentCacheSize = currentCacheSize + memorySize;
		return bitmap;
	}
	
	/**
	 * 从本地加载出来图片返回到指定的大小的内存中
	 * @param key 图片的key
	 * @param filePath 文件的路径
	 * @param width 生成的图片的宽度
	 * @param height 生成的图片的高度
	 * @return 生成的图片
	 */
	public Bitmap loadBitmapFromFile(String key, String filePath, int width, int height) { //force to << width,height >>
		int memorySize;
		
		LogUtility.LOGI(TAG, "test --------------1");
		
		int XW = width;
		int YH = height;
		// Both sides are halved until the target fits the budget. 2048x2048 costs 8388608, over
		// the default 6220800, so it becomes 1024x1024 at 2097152.
		while (XW * YH * 2 > maxCacheSize) {
			XW /= 2;
			YH /= 2;
		}
		Bitmap tmpBitmap = null;
		int releaseSize;
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		BitmapFactory.decodeFile(filePath, options); // get options

		// scale pic towards XW*YH
		if ((options.outWidth != XW) && (options.outHeight != YH)) {
			double scale = options.outWidth / (float) XW;
			double yscale = options.outHeight / (float) YH;
			if (!(scale > yscale)) {
				scale = yscale;
			}
			options.inSampleSize = Utils.pow2((int) Math.ceil(scale));
			BitmapFactory.decodeFile(filePath, options);
		}
		
		// The cost is charged for the target size XW*YH rather than the decoded size, because the
		// stored bitmap is the redrawn output.
		memorySize = XW * YH * 2;

		
		while ((maxCacheSize - currentCacheSize) < memorySize) {
			LogUtility.LOGI(TAG, "memorySizse is " + memorySize + ".currentCacheSize is " + currentCacheSize);
			
			tmpBitmap = cache.get(0);
			keys.remove(0);
			cache.remove(0);
			if (tmpBitmap == null) {
				break;
			}
			releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
			currentCacheSize = currentCacheSize - releaseSize;
			if (cache.size() == 0) {
				currentCacheSize = 0;
			}
		}
        
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		
		// The decoded image is stretched onto an XW by YH canvas with separate x and y scales, so
		// the aspect ratio is not kept; the output, not the decoded bitmap, is what gets cached.
		Bitmap output = Bitmap.createBitmap(XW,
				YH, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Matrix matrix = new Matrix();
		float dstXScale = (float) XW / (float) bitmap.getWidth();
		float dstYScale = (float) YH / (float) bitmap.getHeight();
		matrix.postScale(dstXScale, dstYScale);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		canvas.drawBitmap(bitmap, matrix, paint);
		
		keys.add(key);
		cache.add(output);
		currentCacheSize = currentCacheSize + memorySize;
		
		LogUtility.LOGI(TAG, "AFTER CREATE:" + "the max cache size is " + maxCacheSize + ", the current cache size is " + currentCacheSize);
			
		return output;
	}
	
	/**
	 * 从本地加载出来图片返回到指定的大小的内存中
	 * @param key 图片的key
	 * @param filePath 文件的路径
	 * @param width 生成的图片的宽度
	 * @param height 生成的图片的高度
	 * @return 生成的图片
	 */
	public Bitmap loadBitmapFromFile(String key, String filePath, int width, int height, boolean squareFlag) { //force to << width,height >>
	
		int memorySize;
		Bitmap tmpBitmap = null;
		int releaseSize;
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		// Decodes capped to maxBitmapWidth by maxBitmapHeight, as loadBitmap does.
		BitmapFactory.decodeFile(filePath, options); // get options
		if ((options.outWidth > maxBitmapWidth) || (options.outHeight > maxBitmapHeight)) {
			double scale = (options.outWidth / (float) maxBitmapWidth);
			double yscale = (options.outHeight / (float) maxBitmapHeight);
			if (!(scale > yscale)) {
				scale = yscale;
			}
			options.inSampleSize = Utils.pow2((int) Math.ceil(scale));
			BitmapFactory.decodeFile(filePath, options);
		}
		// Eviction here is sized by the decoded image, while the counter later adds the output
		// size width*height*2.
		memorySize = options.outHeight * options.outWidth * 2;
		while (((maxCacheSize - currentCacheSize) < memorySize)) {
			tmpBitmap = cache.get(0);
			if (tmpBitmap == null) {
				break;
			}
			keys.remove(0);
			cache.remove(0);
			releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2; // 计算被释放出来的内存
			currentCacheSize = currentCacheSize - releaseSize;
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Matrix matrix = new Matrix();
		// Centre-crops to a square of the shorter side. A 400x300 bitmap gives minSize 300 and
		// shifts x by -50, then 300 is scaled to width and to height.
		int minSize = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
		if (minSize != bitmap.getWidth()) {
			matrix.postTranslate(-(bitmap.getWidth() - minSize) / 2, 0);
		} else {
			matrix.postTranslate(0, -(bitmap.getHeight() - minSize) / 2);
		}
		float dstXScale = (float) width / (float) minSize;
		float dstYScale = (float) height / (float) minSize;
		matrix.postScale(dstXScale, dstYScale);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		canvas.drawBitmap(bitmap, matrix, paint);
		keys.add(key);
		cache.add(output);
		currentCacheSize = currentCacheSize + width * height * 2;
		return output;
	}
	
	/**
	 * 通过本地图片加载圆形图像
	 * @param key 图片的key
	 * @param filePath 图片的地址
	 * @param wh 图片的长度
	 * @return 圆形图像
	 */
	public Bitmap loadCircledBitmapFromFile(String key, String filePath, int wh) {
		int needCacheSize = wh * wh * 2; // 计算该图片所占的内存
		Bitmap tmpBitmap = null;
		int releaseSize;
		Bitmap bitmap;
		// Targets whose wh*wh*2 exceeds the whole budget are refused, and null is returned before
		// any decode or eviction.
		if (needCacheSize > maxCacheSize) {
			LogUtility.LOGI(TAG, "the stack memory size is too low to create it");
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		BitmapFactory.decodeFile(filePath, options); // get options

		// scale pic towards wh*wh
		if ((options.outWidth != wh) && (options.outHeight != wh)) {
			double scale = options.outWidth / (float) wh;
			double yscale = options.outHeight / (float) wh;
			if (!(scale > yscale)) {
				scale = yscale;
			}
			options.inSampleSize = Utils.pow2((int) Math.ceil(scale));
			BitmapFactory.decodeFile(filePath, options);
		}
		
		
		int memorySize = wh * wh * 2; // 计算该图片所占的内存

		while (((maxCacheSize - currentCacheSize) < memorySize)) {
			tmpBitmap = cache.get(0);
			keys.remove(0);
			cache.remove(0);
			releaseSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2; // 计算被释放出来的内存
			currentCacheSize = currentCacheSize - releaseSize;
		}
	
		options.inJustDecodeBounds = false;
		
		bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		
		// The output is wh+2 square. It is cleared to transparent, a white circle of radius wh/2
		// is drawn, and drawing is then clipped to radius wh/2-2, so the photo leaves a thin white
		// ring at the edge.
		Bitmap output = Bitmap.createBitmap(wh+2,
				wh+2, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);

		canvas.drawColor(0x00000000,PorterDuff.Mode.CLEAR);
		Matrix matrix = new Matrix();
		// Independent x and y scales stretch the decoded image to wh by wh before the clip
		// applies.
		float dstXScale = (float) (wh) / (float) bitmap.getWidth();
		float dstYScale = (float) (wh) / (float) bitmap.getHeight();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.WHITE);
		
		// The draw filter adds anti-aliasing and bitmap filtering to every draw on this canvas,
		// which smooths the circle edges.
		PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(pfd);
		matrix.postScale(dstXScale, dstYScale);
		canvas.drawCircle(wh/2, wh/2, wh/2, paint); // clip the shape
		Path path2 = new Path();
		path2.addCircle(wh/2, wh/2, (wh/2-2), Path.Direction.CCW);
		canvas.clipPath(path2);
		canvas.drawBitmap(bitmap, matrix, paint);
		keys.add(key);
		cache.add(output);
		// The counter adds wh*wh*2, not the (wh+2) squared size of the output.
		currentCacheSize = currentCacheSize + memorySize;
		return output;
	}
}
