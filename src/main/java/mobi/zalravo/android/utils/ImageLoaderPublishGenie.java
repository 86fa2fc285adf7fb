package mobi.zalravo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images from URLs in image views. Downloads run in the background and the bitmaps are kept
 * in a memory cache shared by all loaders. List rows are recycled, so a view gets a downloaded
 * bitmap only if the last URL asked for it is still that one.
 */
public class ImageLoaderPublishGenie {

	private static Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private static ExecutorService executorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoaderPublishGenie");
			t.setDaemon(true);
			return t;
		}
	});

	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Handler handler;

	public ImageLoaderPublishGenie(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/*
	 * Show the image of url in imageView: at once when cached, else once it is downloaded. Call on
	 * the UI thread.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap downloaded = download(url);
				if (downloaded == null)
					return;
				memoryCache.put(url, downloaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(downloaded);
					}
				});
			}
		});
	}

	/*
	 * Download and decode one image; null when that fails
	 */
	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
