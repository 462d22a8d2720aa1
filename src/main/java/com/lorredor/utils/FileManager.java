/*
 * Static file helpers: find the SD card root, sum or delete a directory tree recursively, save a
 * bitmap as PNG or JPEG, and append text lines to a log. The writers create missing parent folders
 * first. Errors are printed or dropped, so callers get no failure signal.
 */
package com.lorredor.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 文件操作工具类
 */
public class FileManager {

	/**
	 * SD卡根目录（无结尾的/），未挂载时返回""
	 */
	public static String getSDCardPath() {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return Environment.getExternalStorageDirectory().getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static long getDirectorySize(String dir) {
		return getSize(new File(dir));
	}

	private static long getSize(File file) {
		// listFiles returns null for a plain file or an unreadable path. That ends the recursion
		// with the file's own length, so a missing path counts as 0.
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File child : files) {
			size += getSize(child);
		}
		return size;
	}

	public static void removeDir(String dir) {
		remove(new File(dir));
	}

	private static void remove(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				remove(child);
			}
		}
		// Children are removed first because File.delete only removes empty directories.
		file.delete();
	}

	/**
	 * 按扩展名保存：.png为PNG，其余为JPEG
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The check ignores case, so "a.PNG" is saved as PNG and "a.webp" as JPEG.
			if (path.toLowerCase().endsWith(".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveLogAppend(String line, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileWriter writer = new FileWriter(file, true);
			// Append mode keeps earlier lines, and each call adds one line ending in "\n".
			writer.write(line + "\n");
			writer.close();
		} catch (IOException e) {
		}
	}
}
