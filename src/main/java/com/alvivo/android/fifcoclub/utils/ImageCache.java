package com.alvivo.android.fifcoclub.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Images fetched by URL, kept in memory (shared by every screen) and in the app's cache folder,
 * so that they are downloaded once.
 */
public class ImageCache {

	private static final String PREFIX = "img_";
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private final Context context;

	public ImageCache(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The image if it is in memory; no disk or network work, so safe on the UI thread. */
	public Bitmap getFromMemory(String url) {
		return memory.get(url);
	}

	/**
	 * The image from memory, the cache folder or the network, in that order; null when it can't be
	 * had. Blocks: call it off the UI thread.
	 */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = memory.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = fileFor(url);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (bitmap == null) {
			bitmap = download(url);
			if (bitmap != null) {
				save(bitmap, file);
			}
		}
		if (bitmap != null) {
			memory.put(url, bitmap);
		}
		return bitmap;
	}

	/** Forgets every cached image, in memory and on disk. */
	public void clear() {
		memory.evictAll();
		File[] files = context.getCacheDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(PREFIX)) {
				files[i].delete();
			}
		}
	}

	/**
	 * Saves a bitmap in the app's private files under exactly this name, where
	 * ReportsCache.getSavedBitmap reads it back.
	 */
	public void saveBitmap(Bitmap bitmap, String name) {
		save(bitmap, context.getFileStreamPath(name));
	}

	private File fileFor(String url) {
		return new File(context.getCacheDir(), PREFIX + Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	/** Written aside, then renamed: another thread that loads the same image never reads half a file. */
	private static void save(Bitmap bitmap, File file) {
		File part = new File(file.getPath() + "." + Thread.currentThread().getId());
		try (FileOutputStream out = new FileOutputStream(part)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.e("ImageCache", file + ": " + e);
			part.delete();
			return;
		}
		part.renameTo(file);
	}

	private static Bitmap download(String url) {
		byte[] bytes = DataUtils.download(url);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
