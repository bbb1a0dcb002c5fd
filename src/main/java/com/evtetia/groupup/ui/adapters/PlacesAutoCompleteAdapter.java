/*
 * Supplies place suggestions to an autocomplete field. The filter lowercases the typed text,
 * queries the server's places text-search endpoint around the user's stored location, parses the
 * JSON into PlaceAutoComplete objects and swaps them into placesList. getCount, getItem and
 * getView all read placesList instead of ArrayAdapter's own storage. When a progress bar was given
 * and the context is an Activity, the bar is shown while a query runs and hidden when results are
 * published.
 */
package com.evtetia.groupup.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * adapter that handles text search requests from the Places API.
 * {@link PlaceAutoComplete} is a POJO that holds the result.
 *
 * calls made on background threads, results returned on UI threads.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<PlaceAutoComplete> implements Filterable {

    private static final String LOG_TAG = "GUPlaces";

    // Places text search as the server endpoint serves it (ApiUtil.getEndpoint).
    private static final String PLACES_API_BASE = "/places";
    /**
     * Added after the endpoint in the order PLACES_API_BASE, TYPE_AUTOCOMPLETE, OUT_JSON, which
     * gives a path of /places/textsearch/json.
     */
    private static final String TYPE_AUTOCOMPLETE = "/textsearch";
    private static final String OUT_JSON = "/json";

    /**
     * Reassigned on every getView call, so it only holds the holder of the row currently being
     * filled.
     */
    ViewHolder holder ;
    Context context ;
    ProgressBar progressBar ;
    /**
     * The adapter's real data. publishResults replaces it wholesale, and it can become null after
     * a pass with no values, which getCount allows for.
     */
    public ArrayList<PlaceAutoComplete> placesList = new ArrayList<PlaceAutoComplete>();
    String activity  = "";

    /**
     * This constructor leaves progressBar null, so no progress indicator is toggled.
     */
    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context ;
    }

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId, ProgressBar progressBar,String activity) {
        super(context, textViewResourceId );
        this.context = context ;
        this.progressBar = progressBar ;
        this.activity = activity  ;
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the dropdown shows no rows.
        return placesList != null ? placesList.size() : 0;
    }


    @Override
    public PlaceAutoComplete getItem(int index) {

        // An index past the end returns null instead of throwing; with 3 places, index 3 fails 3
        // <= 2 and gives null.
        return index <= placesList.size() -1  ? placesList.get(index) : null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated only when there is nothing to recycle; its holder is stored as the
        // tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.place_suggestion, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.place_name);
            holder.address = (TextView) convertView.findViewById(R.id.place_address);
            convertView.setTag(holder);

        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // An out-of-range position leaves the recycled row showing its previous text.
        if (!placesList.isEmpty() && position <= placesList.size()-1) {
            holder.name.setText(placesList.get(position).getName());
            holder.address.setText(placesList.get(position).getAddress());
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // getFilter builds a new Filter on each call. performFiltering runs on the filter's worker
        // thread, and publishResults runs on the UI thread.
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String constraintlower = constraint.toString().toLowerCase();

                FilterResults filterResults = new FilterResults();
                ArrayList<PlaceAutoComplete> placesBuffer = new ArrayList<PlaceAutoComplete>();

                synchronized(filterResults) {
                    ArrayList<PlaceAutoComplete> results = new ArrayList<PlaceAutoComplete>();

                    // Skip the autocomplete query if no constraints are given.
                    if (constraint != null) {
                        // Query the autocomplete API for the (constraint) search string.
                        if(progressBar!=null && context instanceof Activity){
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views may only be changed on the UI thread, so the
                                    // visibility change is posted through the Activity from the
                                    // worker thread.
                                    progressBar.setVisibility(View.VISIBLE);

                                }
                            });
                        }

                        // Blocks on the network call, which is why this runs inside
                        // performFiltering rather than on the UI thread.
                        results = autocomplete(constraintlower);
                        for (PlaceAutoComplete place : results) {
                            placesBuffer.add(place);
                        }
                        // With a null constraint, values is never set and stays null;
                        // publishResults then stores that null into placesList.
                        filterResults.values = placesBuffer;
                        filterResults.count = placesBuffer.size();


                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                try{
                // The unchecked cast is what the ClassCastException catch covers; the new list
                // replaces the old one rather than merging with it.
                placesList = (ArrayList<PlaceAutoComplete>) results.values;
                    if(progressBar!=null && context instanceof Activity){
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);

                            }
                        });
                    }
                // With results the dropdown refreshes; with none, notifyDataSetInvalidated marks
                // the data as no longer valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }catch(ClassCastException e){
                    e.printStackTrace();
                }
            }
        };

        return filter;
    }

    public ArrayList<PlaceAutoComplete> autocomplete(String constraintlower) {
        String input = constraintlower.toLowerCase();
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // Example: with an endpoint E and the text "coffee shop", the request becomes
            // E/places/textsearch/json?…&radius=15000&query=coffee+shop.
            StringBuilder sb = new StringBuilder(ApiUtil.getEndpoint(context) + PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?sensor=false&key=YOUR_PLACES_API_KEY");
            // Centres the search on the coordinates currently held in the UserUtil singleton,
            // within the 15000 m radius below.
            sb.append("&location="+ UserUtil.getInstance().lat+","+UserUtil.getInstance().lng);
            sb.append("&radius=15000");
            // URL-encodes the text as UTF-8, so spaces become '+' and other reserved characters
            // are percent-escaped.
            sb.append("&query=" + URLEncoder.encode(input,"utf8"));
            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            // Uses the platform default charset to decode the response body.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the body in chunks of up to 1024 chars until read returns -1 at end of stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Timber.e("Error processing Places API URL", e);
            // On any URL or I/O failure the method returns null, not an empty list.
            return null;
        } catch (IOException e) {
            Timber.e("Error connecting to Places API", e);
            return null;
        } finally {
            if (conn != null) {
                // Sits in finally, so the connection is disconnected on success and on both
                // failure paths.
                conn.disconnect();
            }
        }

        // Holds the places parsed so far, also when parsing stops on an error
        ArrayList<PlaceAutoComplete> resultList = null;
        try {
            // Create a JSON object hierarchy from the results
            Timber.d("Query Result: %s", jsonResults.toString());
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A response without a "results" array throws here, before the list is created, so the
            // method returns null.
            JSONArray predsJsonArray = jsonObj.getJSONArray("results");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<PlaceAutoComplete>();

            String address,name,lat,lng, photo_reference ;
            for (int i = 0; i < predsJsonArray.length(); i++) {
                photo_reference =  "";
                // formatted_address, name and geometry.location are required for every entry; if
                // one is missing, the loop stops and only the earlier entries are returned.
                address = predsJsonArray.getJSONObject(i).getString("formatted_address");
                name = predsJsonArray.getJSONObject(i).getString("name");

                JSONObject centerJSON = predsJsonArray.getJSONObject(i).getJSONObject( "geometry" ).getJSONObject( "location" );
                // Coordinates are stored as strings through String.valueOf on the parsed doubles.
                lat = String.valueOf(centerJSON.getDouble( "lat" ));
                lng = String.valueOf(centerJSON.getDouble( "lng" ));
                String imageUrlFormatted  = null ;
                // Photos are optional: a missing "photos" key is caught here, so the place is
                // still added with an empty reference and a null image URL.
                try {
                    JSONArray photosJson = predsJsonArray.getJSONObject(i).getJSONArray("photos");
                    if( photosJson.length() != 0 ){
                        // Only the first photo is used, and an image URL is built from its
                        // reference.
                        photo_reference = photosJson.getJSONObject(0).getString("photo_reference");
                        imageUrlFormatted = ImageLoaderUtil.getPlacePhoto(photo_reference);
                    }
                }catch(JSONException e){
                    photo_reference = "";
                }
                resultList.add(new PlaceAutoComplete(name,address,lat,lng,photo_reference,imageUrlFormatted));
            }
            return resultList;
        } catch (JSONException e) {
            Timber.e("Cannot process JSON results", e);
        }

        // Reached only after a JSONException; the result is null if the top-level parse failed,
        // otherwise the places parsed before the error.
        return resultList;
    }

    /**
     * Stored as each row's tag so a recycled row can reuse its two TextViews.
     */
    private class ViewHolder
    {
        TextView name,address;
    }

}
