/*
 * Keeps two collections on the activity: mRows, the list the adapter shows, and mImages, bitmaps
 * by feed key, which getView joins row by row. Each load() reads storage on a worker thread and
 * swaps mRows in onPostExecute. Images come from two places: blobs decoded during load and bitmaps
 * handed over by the downloader's image callback. A successful download posts another load, so the
 * list is read from storage again after the downloader's reply.
 */
package net.talveren.asdk.api.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the notification board: the user's stored notifications, newest first, each with its
 * image. The board shows what is stored at once, then asks the platform for the current list.
 */
public class NotificationBoard extends ListActivity {
	private static final String TAG = NotificationBoard.class.getSimpleName();
	/**
	 * Replaced wholesale by each load; adapter positions index it directly.
	 */
	private final List<String[]> mRows = new ArrayList<String[]>(); // feed key, message
	/**
	 * Only added to, never cleared, so an image stays once decoded or downloaded, across reloads.
	 */
	private final Map<String, Bitmap> mImages = new HashMap<String, Bitmap>();
	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already holds the image and text views built below, so only their
			// contents are set.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				// 48 dp in pixels, e.g. 96 px at density 2.0.
				int size = (int) (48 * getResources().getDisplayMetrics().density);
				row = new LinearLayout(NotificationBoard.this);
				row.addView(new ImageView(NotificationBoard.this), size, size);
				row.addView(new TextView(NotificationBoard.this));
			}
			((ImageView) row.getChildAt(0)).setImageBitmap(mImages.get(mRows.get(position)[0]));
			((TextView) row.getChildAt(1)).setText(mRows.get(position)[1]);
			return row;
		}
	};

	public static void launch(Context context) {
		context.startActivity(new Intent(context, NotificationBoard.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(mAdapter);
		load();
		new NotificationDownloader(this, new OnResponseCallback<String>() {
			@Override
			public void onSuccess(int statusCode, HeaderIterator headers, String response) {
				// The downloader stores this reply in an AsyncTask started right after this call;
				// a load queued behind it on AsyncTask's serial executor reads what it stored.
				getListView().post(new Runnable() {
					@Override
					public void run() {
						load();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String response) {
				// The entries read from storage stay on screen; only the alert is added.
				new AsyncErrorDialog(NotificationBoard.this).show();
			}
		}, new NotificationDownloader.OnImageDownload() {
			@Override
			public void onDownload(String feedKey, Bitmap bmp) {
				// Keyed by the same feed key as the rows, so the matching row picks the image up
				// on the redraw.
				mImages.put(feedKey, bmp);
				mAdapter.notifyDataSetChanged();
			}
		}).execute(new TreeMap<String, Object>());
	}

	/** Reads the stored entries off the UI thread and shows them. */
	private void load() {
		new AsyncTask<Void, Void, List<String[]>>() {
			// Filled on the worker thread and copied into mImages only in onPostExecute, so
			// mImages is not written from the worker.
			private final Map<String, Bitmap> mStoredImages = new HashMap<String, Bitmap>();

			@Override
			protected List<String[]> doInBackground(Void... params) {
				List<String[]> rows = new ArrayList<String[]>();
				// All stored entries, newest first by the _date column, with no limit.
				Cursor c = Injector.getInstance(JSONStorage.class).getWritableDatabase().query("json_data",
						new String[] { "_key", "_json_string", "_image" }, null, null, null, null, "_date DESC");
				try {
					while (c.moveToNext()) {
						byte[] image = c.getBlob(2);
						if (image != null) {
							// A row without an image blob adds nothing here, so an earlier image
							// for that key is kept.
							mStoredImages.put(c.getString(0), BitmapFactory.decodeByteArray(image, 0, image.length));
						}
						// A missing message field shows as empty text; JSON that fails to parse
						// ends the read, keeping the rows gathered so far.
						rows.add(new String[] { c.getString(0), new JSONObject(c.getString(1)).optString("message") });
					}
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				} finally {
					// Closed on the JSON failure path as well.
					c.close();
				}
				return rows;
			}

			@Override
			protected void onPostExecute(List<String[]> rows) {
				mImages.putAll(mStoredImages);
				// Cleared before adding, so a reload replaces the list instead of appending
				// duplicates.
				mRows.clear();
				mRows.addAll(rows);
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
