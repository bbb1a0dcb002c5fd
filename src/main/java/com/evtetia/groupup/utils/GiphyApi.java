/*
 * Runs GIF searches against the app's own server and broadcasts each parsed reply to every
 * registered listener. search() starts a SearchTask on the thread pool. doInBackground builds the
 * URL with ApiUtil.getEndpoint and parses the JSON with Gson into SearchResult. onPostExecute then
 * delivers the result on the main thread. Searches run in parallel, so replies can arrive out of
 * order, and every monitor receives every reply, not only replies to its own queries.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.evtetia.groupup.db.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * GIF search for the media chooser. search() fetches endpoint + "/giphy/search?q=&limit=" in the
 * background and hands the result to every added monitor on the main thread. A failed search
 * is reported as a result without data. Monitors are kept until the process ends.
 */
public class GiphyApi {
    private static final int SEARCH_LIMIT = 25;

    private static GiphyApi instance;

    private final List<Monitor> monitors = new ArrayList<>();

    private GiphyApi() {
    }

    public static synchronized GiphyApi get() {
        if (instance == null) {
            instance = new GiphyApi();
        }
        return instance;
    }

    public void addMonitor(Monitor monitor) {
        monitors.add(monitor);
    }

    public void search(String text) {
        AsyncTaskTools.execute(new SearchTask(), text);
    }

    private class SearchTask extends AsyncTask<String, Void, SearchResult> {

        @Override
        protected SearchResult doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // The application context, kept by the database manager since start-up.
                Context context = DatabaseManager.getInstance().getContext();
                URL url = new URL(ApiUtil.getEndpoint(context) + "/giphy/search?q="
                        + URLEncoder.encode(params[0], "UTF-8") + "&limit=" + SEARCH_LIMIT);
                connection = (HttpURLConnection) url.openConnection();
                // HttpURLConnection throws IOException here for error statuses such as 404 or 500,
                // which leads to the catch below and an empty result.
                InputStream in = connection.getInputStream();
                Reader reader = new InputStreamReader(in, "UTF-8");
                try {
                    SearchResult result = new Gson().fromJson(reader, SearchResult.class);
                    // Gson returns null for an empty body. That case becomes an empty
                    // SearchResult, so monitors never receive null.
                    return result != null ? result : new SearchResult();
                } finally {
                    // Closing the reader also closes the connection's stream before the outer
                    // finally disconnects.
                    reader.close();
                }
            } catch (IOException | JsonParseException e) {
                Timber.e(e, "Giphy search failed");
                // The failure result carries null data, which monitors have to check before
                // walking the array.
                return new SearchResult();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            // The loop walks a copy, so a monitor can add another monitor from inside
            // onSearchComplete without a ConcurrentModificationException.
            for (Monitor monitor : new ArrayList<>(monitors)) {
                monitor.onSearchComplete(result);
            }
        }
    }

    public interface Monitor {
        void onSearchComplete(SearchResult result);
    }

    /**
     * The search reply; data is null when the search failed.
     */
    public static class SearchResult {
        public GifResult[] data;
    }

    public static class GifResult {
        public Images images;
    }

    public static class Images {
        public Image fixed_width_downsampled;
        public Image original;
    }

    public static class Image {
        public String url;
    }
}
