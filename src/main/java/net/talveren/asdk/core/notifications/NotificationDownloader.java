/*
 * Fetches the app's notification list from "/notification/@app" and forwards the raw result to an
 * optional listener. On success, a ResponseProcessor AsyncTask stores each entry of the sections
 * "invite", "target", "other", "activity" and "friend" as a row in JSONStorage. It also caches the
 * whole "entry" object on disk, downloads each entry's image into its row, and deletes rows that
 * have aged past seven days. Rows carry the filter "notification_<section>", the feed key, the
 * entry's JSON text and its UTC time in epoch milliseconds. Each decoded bitmap is posted back
 * through a Handler to OnImageDownload.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;
import net.talveren.asdk.core.request.IGreeHttpExecuter;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download message and all images.
 * 
 */
public class NotificationDownloader {

	private static final String TAG = NotificationDownloader.class.getName();
	/**
	 * cache dir
	 * 
	 */
	public static final String CACHE_DIR = "notification";
	/**
	 * cache key
	 * 
	 */
	public static final String CACHE_KEY = "notification_json_all";
	/**
	 * app version
	 * 
	 */
	public static final int APP_VERSION = 1;
	/**
	 * max cache size
	 * 
	 */
	public static final long CACHE_MAX_SIZE = 1024 * 1024;
	/**
	 * 1000*60*60*24*7 is 604,800,000 ms, which still fits in an int before it is widened to long.
	 */
	private static final long CACHE_EXPIRE_TIME = 1000 * 60 * 60 * 24 * 7; // 7 days

	/**
	 * Either callback may be null. Each use checks for null first.
	 */
	private OnResponseCallback<String> mListener;
	private Context mContext;
	private OnImageDownload mOnImageDownload;
	/**
	 * Callback interface which is told when image of JSON field "image" is
	 * downloaded
	 * 
	 */
	public interface OnImageDownload {
		/**
		 * Callback is invoked when image of a notification entry is downloaded.
		 * 
		 * @param feedKey
		 * feedKey which is unique identifier of notification entry.
		 * @param bmp
		 * Bitmap image.
		 */
		public void onDownload(String feedKey, Bitmap bmp);
	};

	/**
	 * Constructor.
	 * 
	 * @param context
	 * context.
	 * @param listener
	 * callback which is invoked after JSON response is received.
	 */
	public NotificationDownloader(Context context, OnResponseCallback<String> listener) {
		init(context, listener, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 * context.
	 */
	public NotificationDownloader(Context context) {
		init(context, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 * context.
	 * @param listener
	 * callback which is invoked after JSON response is received.
	 * @param onImg
	 * callback which is invoked after image is downloaded.
	 */
	public NotificationDownloader(Context context, OnResponseCallback<String> listener, OnImageDownload onImg) {
		init(context, listener, onImg);
	}

	/**
	 * All constructors come here. A missing listener or image callback is stored as null.
	 */
	private void init(Context context, OnResponseCallback<String> listener, OnImageDownload onImg) {
		mListener = listener;
		mContext = context;
		mOnImageDownload = onImg;
	}

	/**
	 * call message list api
	 * 
	 * @param params
	 * query.
	 */
	public void execute(Map<String, Object> params) {
		OsRequest or = new OsRequest();
		or.requestGet(params, "/notification/@app", new OnResponseCallback<String>() {

			@Override
			public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
				// The listener is told before processing starts, so the storage rows are not yet
				// written when its onSuccess runs.
				if (mListener != null) {
					mListener.onSuccess(statusCode, headerIterator, response);
				}

				// Processing runs even when no listener is set. Each response gets a fresh task.
				ResponseProcessor processor = new ResponseProcessor(mContext, response, mOnImageDownload);
				processor.execute();
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
				// On failure the body is logged and passed on, and nothing is stored or deleted.
				GLog.e(TAG, response);
				if (mListener != null) {
					mListener.onFailure(statusCode, headerIterator, response);
				}
			}

		});
	}

	static class ResponseProcessor extends AsyncTask<Void, Void, Void> {

		private String mResponse;
		/**
		 * Collects the rows of every section processed. The list is written twice: first without
		 * images, then with them.
		 */
		private List<ContentValues> mEntries;
		private Context mContext;
		OnImageDownload mOnImageDownload;
		/**
		 * Created when the task is constructed, so image callbacks run on the thread that built
		 * the task. That thread needs a Looper.
		 */
		private Handler mHandler = new Handler();

		public ResponseProcessor(Context context, String response, OnImageDownload onImg) {
			this.mResponse = response;
			this.mEntries = new ArrayList<ContentValues>();
			mContext = context;
			mOnImageDownload = onImg;
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONStorage st = Injector.getInstance(JSONStorage.class);
			// This handle is used only for the final age-based delete on the "json_data" table.
			SQLiteDatabase db = st.getWritableDatabase();

			try {
				JSONObject json = new JSONObject(mResponse);
				// A missing "entry" object jumps to the outer catch. Then nothing is cached,
				// replaced or deleted.
				JSONObject entry = json.getJSONObject("entry");
				try {
					// Unlike target, other and friend, the invite rows are not deleted beforehand.
					// Each section has its own try, so a bad section is skipped, but entries
					// already parsed before its error stay in mEntries.
					processJSON(st, entry, "invite");
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}

				try {
					// The whole "entry" object is cached, including any section that failed to
					// parse.
					saveJSON(entry);
				} catch (IOException e) {
					GLog.printStackTrace(TAG, e);
				}

				String[] whereArgs1 = { "notification_target" };
				String[] whereArgs2 = { "notification_other" };
				// Old target and other rows are cleared, so entries no longer in the response
				// disappear.
				st.delete("_filter = ?", whereArgs1);
				st.delete("_filter = ?", whereArgs2);

				try {
					processJSON(st, entry, "target");
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				try {
					processJSON(st, entry, "other");
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				try {
					processJSON(st, entry, "activity");
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				try {
					processJSON(st, entry, "friend");
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}

				String[] whereArgs3 = { "notification_friend" };
				// processJSON only fills mEntries, so this delete still comes before the friend
				// rows are written.
				st.delete("_filter = ?", whereArgs3);

				// The text rows are stored before any image download, so they exist even if
				// downloads are slow or fail.
				st.replace(mEntries);

				// Rows whose _date is at least 7 days old are removed, after the last replace (which
				// would write this response's old entries back). Example:
				// now=1,000,000,000,000 gives a limit of 999,395,200,000.
				String cacheLimitTime = String.valueOf(System.currentTimeMillis() - CACHE_EXPIRE_TIME);
				String[] whereArgs4 = new String[] { cacheLimitTime };

				// Each download has its own try, so a runtime error on one entry does not stop the
				// rest.
				for (ContentValues cv : mEntries) {
					try {
						downloadImage(cv);
					} catch (RuntimeException e) {
						GLog.printStackTrace(TAG, e);
					}
				}

				// Writes the rows again, now carrying "_image" blobs for the images that were
				// fetched.
				st.replace(mEntries);
				db.delete("json_data", "_date <= ?", whereArgs4);

			} catch (JSONException e) {
				GLog.printStackTrace(TAG, e);
			}

			return null;
		}

		/**
		 * Throws JSONException if the section or its "entries" array is missing, or if an entry
		 * lacks "feed_key" or "date".
		 */
		private void processJSON(JSONStorage st, JSONObject entry, String type) throws JSONException {
			JSONObject data = entry.getJSONObject(type);
			JSONArray array = data.getJSONArray("entries");
			for (int i = 0; i < array.length(); i++) {
				JSONObject message = array.getJSONObject(i);

				ContentValues cv = new ContentValues();
				cv.put("_filter", "notification_" + type);
				cv.put("_json_string", message.toString());
				cv.put("_key", message.getString("feed_key"));
				Calendar c = Calendar.getInstance();
				// The platform's dates are UTC, whatever the device's time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				c.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					c.setTime(sdf.parse(message.getString("date")));
				} catch (ParseException e) {
					// An unparseable date falls back to the current time. Such a row expires seven
					// days after processing.
					c.setTimeInMillis(System.currentTimeMillis());
				}
				String date = String.valueOf(c.getTimeInMillis());
				cv.put("_date", date);

				mEntries.add(cv);
			}
		}

		private void saveJSON(JSONObject entry) throws IOException {

			// The private app directory named CACHE_DIR holds the disk cache.
			File cacheDir = mContext.getDir(CACHE_DIR, Context.MODE_PRIVATE);
			DiskLruCache cache = null;
			DiskLruCache.Editor edit = null;
			try {
				// The cache holds one value per key and is capped at 1,048,576 bytes.
				cache = DiskLruCache.open(cacheDir, APP_VERSION, 1, CACHE_MAX_SIZE);
				edit = cache.edit(CACHE_KEY);
				// edit returns null while another editor for the key is open, and then nothing is
				// written.
				if (edit != null) {
					edit.set(0, entry.toString());
					cache.flush();
					edit.commit();
				} else {
					GLog.e(TAG, "editor of " + CACHE_KEY + " is null");
				}
			} catch (IllegalStateException e) {
				GLog.printStackTrace(TAG, e);
				// Aborting the edit discards the partial write, so the key keeps its earlier
				// value.
				if (edit != null) {
					try {
						edit.abort();
					} catch (IOException e1) {
						GLog.printStackTrace(TAG, e1);
					}
				}
			} catch (IOException e) {
				GLog.printStackTrace(TAG, e);
				if (edit != null) {
					try {
						edit.abort();
					} catch (IOException e1) {
						GLog.printStackTrace(TAG, e1);
					}
				}
			} finally {
				// The cache is closed on every path.
				if (cache != null) {
					cache.close();
				}
			}
		}

		/**
		 * A message without an "image" key is logged, and its row keeps no image. A status other
		 * than 200 is ignored without a log entry.
		 */
		private void downloadImage(ContentValues cv) {
			String jsonString = cv.getAsString("_json_string");
			try {
				JSONObject json = new JSONObject(jsonString);
				String imageUrl = json.getString("image");
				if (!TextUtils.isEmpty(imageUrl)) {
					HttpUriRequest get = new HttpGet(imageUrl);
					IGreeHttpExecuter executer = GreeHttpExecuterFactory.getExecutor();
					// The request runs synchronously on the task's background thread.
					HttpResponse response = executer.execute(get);

					if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
						InputStream inputStream = response.getEntity().getContent();
						final Bitmap bmp = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						// If decoding fails, bmp is null, so the row stores a null "_image" and
						// the callback receives a null bitmap.
						byte[] blob = getByteFromBitmap(bmp);
						cv.put("_image", blob);
						final String feedKey = json.getString("feed_key");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mOnImageDownload != null) {
									mOnImageDownload.onDownload(feedKey, bmp);
								}
							}
						});
					}
				}
			} catch (JSONException e) {
				GLog.printStackTrace(TAG, e);
			} catch (IllegalStateException e) {
				GLog.printStackTrace(TAG, e);
			} catch (IOException e) {
				GLog.printStackTrace(TAG, e);
			}
		}

		/**
		 * Re-encodes the bitmap as PNG, which ignores the quality value of 100. A null bitmap
		 * yields null.
		 */
		private byte[] getByteFromBitmap(Bitmap bmp) {
			byte[] blob = null;

			if (bmp == null) {
				return null;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			blob = baos.toByteArray();

			return blob;
		}
	}
}
