/*
 * Fetches one category's channel list, either from the local table or from the server over HTTP,
 * on an AsyncTask so the caller's thread is not held. The background step picks the source,
 * downloads the body with fetch, turns the JSON array into Ch objects with parse and replaces the
 * stored rows. onPostExecute then reports to the TaskHandler. SERVER is a mutable static read at
 * each call, so changing it redirects every later request, which the tests rely on.
 */
package com.jalrerix.watch.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrerix.watch.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads categories from the channel server and keeps them in DataHelper.
 */
public class Api {

	/** The channel server. */
	public static String SERVER = "http://127.0.0.1:8765/";

	/** The channels are kept in MyApp's DataHelper, so the context is not needed. */
	public Api(Context context) {
	}

	/**
	 * Off the main thread: the stored rows of the category unless reload is set or none are
	 * stored, else the server's, which are then stored. The handler hears the result on the main
	 * thread: onSuccess with an ArrayList of Ch or onFailure, then onFinish.
	 */
	public void getCategory(final int id, final boolean reload, final TaskHandler handler) {
		new AsyncTask<Void, Void, ArrayList<Ch>>() {
			@Override
			protected ArrayList<Ch> doInBackground(Void... params) {
				DataHelper db = MyApp.getDB();
				// An empty stored list counts as not stored, so a category the server once
				// returned empty is fetched again on every call.
				if (!reload) {
					ArrayList<Ch> stored = db.getCategory(id);
					if (!stored.isEmpty())
						return stored;
				}
				try {
					ArrayList<Ch> list = parse(fetch(SERVER + "category?id=" + id));
					// Only a parsed list is saved, so a failed download or bad JSON leaves the old
					// rows in place.
					db.saveCategory(id, list);
					return list;
				} catch (IOException e) {
					MyApp.LogError("category " + id + ": " + e);
				} catch (JSONException e) {
					MyApp.LogError("category " + id + ": " + e);
				}
				// null is the failure signal; an empty server list still counts as success.
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<Ch> result) {
				if (result != null)
					handler.onSuccess(result);
				else
					handler.onFailure();
				handler.onFinish();
			}
		}.execute();
	}

	private static String fetch(String address) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("User-Agent", MyApp.getAppUserAgent());
		try {
			// Any status but 200 is thrown as an IOException and so ends in onFailure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static ArrayList<Ch> parse(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		ArrayList<Ch> list = new ArrayList<Ch>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Ch ch = new Ch();
			ch.id = o.getInt("id");
			ch.type = o.optInt("type");
			for (String field : Ch.TEXT_FIELDS)
				ch.set(field, o.optString(field, ""));
			list.add(ch);
		}
		return list;
	}
}
