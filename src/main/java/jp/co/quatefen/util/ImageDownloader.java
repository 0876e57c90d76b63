package jp.co.quatefen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the pictures of list rows off the UI thread and keeps the latest ones in memory. Rows are
 * recycled, so a picture is shown only if its ImageView still asks for that URL when it arrives;
 * the ImageView's tag is left to the list (the screens keep the row position there).
 */
public class ImageDownloader {
	/** How pictures are bound to their views; the lists use CORRECT. */
	public enum Mode { CORRECT }

	private final Context mContext;
	private Mode mode = Mode.CORRECT;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(100);
	// The URL each ImageView was last asked to show.
	private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageDownloader(Context ctx) {
		mContext = ctx;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Shows the picture at url in the view: at once when it is cached, else after it is
	 * downloaded. Until then the view is empty; a null or empty url leaves it empty.
	 */
	public void download(String url, ImageView imageView) {
		requested.put(imageView, url);
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null) {
			show(imageView, bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		if (url != null && url.length() > 0)
			new BitmapDownloaderTask(imageView, url).execute();
	}

	private void show(ImageView imageView, Bitmap bitmap) {
		imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
	}

	private class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView imageView;
		private final String url;

		BitmapDownloaderTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// Redirects are followed (a profile picture URL may answer with one).
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null)
				return;
			cache.put(url, bitmap);
			// The row may have been recycled for another URL meanwhile.
			if (url.equals(requested.get(imageView)))
				show(imageView, bitmap);
		}
	}
}
