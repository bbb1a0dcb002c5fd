/*
 * Replacement for flickrj-android's PhotosInterface (Flickr can't be reached): search runs for real
 * against the backend replacement, GET <endpoint>/flickr/search?tags=a,b&per_page=N&page=P, where
 * endpoint is the system property "groupup.endpoint" (default http://127.0.0.1:8080), and reads
 * its answer {"photos":[{"id":..,"title":..,"url":<medium image url>}]}; a hit may also give the
 * image's "width" and "height".
 */
package com.googlecode.flickrjandroid.photos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PhotosInterface {

    private static final int TIMEOUT_MS = 15000;

    public PhotoList search(SearchParameters params, int perPage, int page) throws IOException, JSONException {
        StringBuilder tags = new StringBuilder();
        if (params.tags != null) {
            for (String tag : params.tags) {
                if (tags.length() > 0) {
                    tags.append(',');
                }
                tags.append(URLEncoder.encode(tag, "UTF-8"));
            }
        }
        String endpoint = System.getProperty("groupup.endpoint", "http://127.0.0.1:8080");
        URL url = new URL(endpoint + "/flickr/search?tags=" + tags
                + "&per_page=" + perPage + "&page=" + page);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A failed search surfaces as IOException here, where flickrj-android reports a
                // Flickr API error as FlickrException.
                throw new IOException("Flickr search answered HTTP " + status);
            }
            return parse(new JSONObject(read(connection.getInputStream())));
        } finally {
            connection.disconnect();
        }
    }

    private static PhotoList parse(JSONObject answer) throws JSONException {
        PhotoList list = new PhotoList();
        JSONArray photos = answer.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            int width = photo.optInt("width", 0);
            int height = photo.optInt("height", 0);
            list.add(new Photo(photo.getString("url"), width > 0 && height > 0 ? new Size(width, height) : null));
        }
        return list;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
