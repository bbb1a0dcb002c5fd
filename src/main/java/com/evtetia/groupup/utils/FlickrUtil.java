/*
 * Searches Flickr by tags and shows the matching photos in a grid inside a given view, switching a
 * progress bar and a no-result message as it goes. A lazily created single instance builds the
 * Flickr client. searchFlickr passes a LoadPhotostreamTask to AsyncTaskTools. The task prepares
 * the view on the UI thread, runs the search in the background, then binds the results through
 * FlickrPhotoAdapter.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.SearchParameters;
import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.adapters.FlickrPhotoAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

public class FlickrUtil {

    public static final String KEY_TOKEN_SECRET = "groupup-tokenSecret";
    public static final String KEY_OAUTH_TOKEN = "groupup-oauthToken";
    public static final String CALLBACK_SCHEME = "groupup-flickr-oauth";
    public static final String PREFS_NAME = "groupup-flickr-pref";
    public static final String KEY_USER_NAME = "groupup-userName";
    public static final String KEY_USER_ID = "groupup-userId";

    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    public static final String API_SEC = "YOUR_FLICKR_API_SECRET";

    public static final int FLICKR_INTENT = 400;

    private static FlickrUtil instance = null;
    private Context context;

    private FlickrUtil() {

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static FlickrUtil getInstance() {
        if (instance == null) {
            instance = new FlickrUtil();
        }
        return instance;
    }

    public void init(Context baseApplicationContext) {
        this.context = baseApplicationContext;
    }

    /**
     * Returns null if the REST client cannot build its XML parser; the search call then throws, is
     * caught, and is shown as no result.
     */
    public Flickr getFlickr() {
        Flickr f = null;
        try {
            f = new Flickr(API_KEY, API_SEC, new REST());
        } catch (ParserConfigurationException e) {
        }
        return f;
    }

    public void searchFlickr(Context context, final String tags[], View view, FlickrPhotoAdapter.FlickerSelectedListener flickerSelectedListener) {
        AsyncTaskTools.execute(new LoadPhotostreamTask(context, view, tags, flickerSelectedListener));

    }

    /**
     * An inner, non-static class so that doInBackground can call the outer instance's getFlickr.
     */
    public class LoadPhotostreamTask extends AsyncTask<OAuth, Void, PhotoList> {
        private Context context;
        private View dialog;
        private final String[] tags;

        FlickrPhotoAdapter.FlickerSelectedListener flickerSelectedListener;

        /**
         * The view is the container holding flickr_gridview, flickr_progress and
         * no_result_textview, and may be null.
         */
        public LoadPhotostreamTask(Context context, View view, final String[] tags, FlickrPhotoAdapter.FlickerSelectedListener flickerSelectedListener) {
            this.context = context;
            this.dialog = view;
            this.tags = tags;
            this.flickerSelectedListener = flickerSelectedListener;
        }

        /**
         * Cancels the task when the view is missing or not on screen, so the background search
         * does not run and onPostExecute is never called. Otherwise it shows the grid and progress
         * bar and hides any earlier no-result message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != dialog) {
                if (dialog.isShown()) {
                    GridView gridView = (GridView) dialog.findViewById(R.id.flickr_gridview);
                    if (!gridView.isShown()) {
                        gridView.setVisibility(View.VISIBLE);
                    }

                    ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.flickr_progress);
                    progress.setVisibility(View.VISIBLE);
                    View noResultText = dialog.findViewById(R.id.no_result_textview);
                    noResultText.setVisibility(View.GONE);
                } else {
                    cancel(true);
                }
            } else {
                cancel(true);
            }
        }

        /**
         * The OAuth arguments are not read; the search uses only the tags given to the
         * constructor.
         */
        @Override
        protected PhotoList doInBackground(OAuth... oauth) {

            Flickr f = getFlickr();

            Set<String> extras = new HashSet<>();
            extras.add("url_sq");
            extras.add("url_l");
            extras.add("views");
            PhotoList list = null;

            try {
                SearchParameters searchParams = new SearchParameters();
                searchParams.setTags(this.tags);
                // Fetches only the first page of 50 results. Any failure is logged and yields
                // null, which onPostExecute shows as no result.
                list = f.getPhotosInterface().search(searchParams, 50, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(PhotoList result) {
            // The view may have been closed during the search, so it is checked again before use;
            // a null result only swaps the progress bar for the no-result message.
            if (result == null && dialog != null && dialog.isShown()) {
                dialog.findViewById(R.id.flickr_progress).setVisibility(View.GONE);
                dialog.findViewById(R.id.no_result_textview).setVisibility(View.VISIBLE);
            }
            if (result != null) {
                if (dialog != null) {
                    if (dialog.isShown()) {

                        // An empty but non-null list still gets an adapter and a visible grid,
                        // alongside the no-result message.
                        FlickrPhotoAdapter photoAdapter = new FlickrPhotoAdapter(context, result, flickerSelectedListener);
                        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.flickr_progress);
                        progress.setVisibility(View.GONE);

                        if (result.size() == 0) {

                            View view = dialog.findViewById(R.id.no_result_textview);
                            view.setVisibility(View.VISIBLE);
                        }

                        GridView gridView = (GridView) dialog.findViewById(R.id.flickr_gridview);
                        if (!gridView.isShown()) {
                            gridView.setVisibility(View.VISIBLE);
                        }
                        gridView.setAdapter(photoAdapter);
                    }
                }
            }
        }
    }
}
