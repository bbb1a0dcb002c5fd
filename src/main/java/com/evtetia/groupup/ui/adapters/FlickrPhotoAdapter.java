/*
 * Feeds a grid with the photos of a PhotoList. getView inflates an item_picture_grid row or reuses
 * a recycled one, then loads the photo's medium-size URL into its ImageView as a bitmap with
 * Glide. A tap on the image hands the Photo to the FlickerSelectedListener. The constructor also
 * reads the current user's id, URL-encoded username, token and a device id from the UserUtil
 * singleton when the adapter is created.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.UserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FlickrPhotoAdapter extends BaseAdapter {
    Context context;
    PhotoList photos;
    FlickerSelectedListener flickerSelectedListener;
    /**
     * Shared by every getView call and overwritten on each one, so it only refers to the row being
     * bound during that call.
     */
    ViewHolder holder;
    int mId;
    String mUsername;
    String TOKEN;
    String mDeviceid;
    boolean autoSave;

    public FlickrPhotoAdapter(Context context, PhotoList photos, FlickerSelectedListener flickerSelectedListener) {
        this.context = context;
        this.photos = photos;
        this.flickerSelectedListener = flickerSelectedListener;
        UserUtil userUtil = UserUtil.getInstance();
        mId = Integer.valueOf(userUtil.mId);
        try {
            // URLEncoder throws only for an unsupported charset, and UTF-8 is always supported, so
            // the catch leaves mUsername null only in theory.
            mUsername = URLEncoder.encode(userUtil.mUsername, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TOKEN = userUtil.mToken;
        try {
            // Built as "and", then "|" percent-encoded to "%7C", then the device's ANDROID_ID, for
            // example "and%7C" followed by that id.
            mDeviceid = "and" + URLEncoder.encode("|", "UTF-8") + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Photo, so callers must index photos themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root layout params from the XML are not
            // applied.
            v = li.inflate(R.layout.item_picture_grid, null);
            holder = new ViewHolder();
            holder.photo_v = (ImageView) v.findViewById(R.id.photo_grid_imageview);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Binding is skipped for a position past the end of the list, which leaves a recycled row
        // with its previous image and click listener.
        if (position <= photos.size() - 1) {
            final Photo photo = photos.get(position);

            Glide.with(context)
                    .load(photo.getMediumUrl())
                    .asBitmap()
                    .into(holder.photo_v);

            // The listener is replaced on every bind, so a recycled row reports the photo it
            // currently shows and not the one it showed before.
            holder.photo_v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flickerSelectedListener != null) {
                        flickerSelectedListener.onFlickerImageSelected(photo);
                    }
                }
            });
        }
        return v;
    }

    private class ViewHolder {
        ImageView photo_v;
    }

    public interface FlickerSelectedListener {
        void onFlickerImageSelected(Photo photo);
    }
}
