/*
 * Feeds a grid with Giphy search results held as an array of GifResult. Each row shows the
 * fixed_width_downsampled rendition through Glide. A tap hands the URL of the original rendition
 * to the GifSelectedListener, so the grid displays small files while the caller receives the full
 * one. Rows are inflated or reused the same way as in the other grid adapters, through a
 * ViewHolder stored in the view's tag.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.GiphyApi;

public class GiphyGifAdapter extends BaseAdapter {
    Context context;
    GiphyApi.GifResult[] gifs;
    ViewHolder holder;
    GifSelectedListener gifSelectedListener;

    public GiphyGifAdapter(Context context, GiphyApi.GifResult[] gifs, @NonNull GifSelectedListener gifSelectedListener) {
        this.context = context;
        this.gifs = gifs;
        this.gifSelectedListener = gifSelectedListener;
    }

    @Override
    public int getCount() {
        // A null array counts as zero items, so getView, which reads gifs.length, is not called
        // while gifs is null.
        return gifs != null ? gifs.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the GifResult.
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
            v = li.inflate(R.layout.item_picture_grid, null);
            holder = new ViewHolder();
            holder.photo_v = (ImageView) v.findViewById(R.id.photo_grid_imageview);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // A position past the end of the array leaves a recycled row showing its previous GIF and
        // listener.
        if (position <= gifs.length - 1) {
            final GiphyApi.GifResult gif = gifs[position];

            // DiskCacheStrategy.SOURCE keeps the downloaded file on disk instead of decoded
            // frames, so a GIF scrolled back into view is not fetched again.
            Glide.with(context)
                    .load(gif.images.fixed_width_downsampled.url)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.photo_v);

            holder.photo_v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gifSelectedListener != null) {
                        // Reports the original rendition's URL, not the downsampled one the grid
                        // displays.
                        gifSelectedListener.onGifSelected(gif.images.original.url);
                    }
                }
            });
        }
        return v;
    }

    private class ViewHolder {
        ImageView photo_v;
    }

    public interface GifSelectedListener {
        void onGifSelected(String gifUrl);
    }
}
