/*
 * Returns a cached Drawable at once, or returns null and starts a thread whose download reaches
 * the caller's callback through a Handler. Only handleMessage writes to the static soft-reference
 * cache.
 */
package com.syremex.domain;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片。已缓存的图片直接返回；否则返回 null，在线程中下载，完成后在调用者的线程回调，
 * 下载失败（包括空地址、没有协议的地址）时回调 null。缓存按 url 保存，所有实例共用。
 */
public class AsyncImageLoader {

	//图片缓存
	private static Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		// A soft reference cleared by the garbage collector reads as a miss, so the image is
		// downloaded again.
		SoftReference<Drawable> softReference = imageCache.get(imageUrl);
		Drawable cached = softReference == null ? null : softReference.get();
		if (cached != null) {
			//每个控件一个新的Drawable，避免多个控件共用一个
			return cached.getConstantState().newDrawable();
		}

		//在调用者的线程上回调
		final Handler handler = new Handler() {
			// new Handler() binds to the Looper of the thread that called loadDrawable, so that
			// thread must have one, such as the UI thread.
			public void handleMessage(Message message) {
				Drawable drawable = (Drawable) message.obj;
				// A failed download is not cached, so the next call for the same URL tries again.
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				imageCallback.imageLoaded(drawable);
			}
		};

		new Thread() {
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		return null;
	}

	//下载图片，失败返回null
	private static Drawable loadImageFromUrl(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable);
	}
}
