package com.evtetia.groupup.ui.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.ImageActivityItem;
import com.evtetia.groupup.beans.ImageCarouselAddItem;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.ui.activities.ImageViewer;
import com.evtetia.groupup.ui.widgets.AutoResizeTextView;
import com.evtetia.groupup.ui.widgets.ProgressImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Carousel with three row kinds chosen by item class: activity cards (type 0), images (type 1) and
 * an add-photo tile (type 2).
 */
public class ImageCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<ImageCarouselItem> carouselItems;
    /**
     * The layout resource ids double as the IntDef values allowed for imageLayout.
     */
    public static final int HAPPENING_IMAGE_ITEM = R.layout.item_carousel_image;
    public static final int HISTORY_IMAGE_ITEM = R.layout.item_history_carousel_image;
    AddPhotoClickListener addPhotoClickListener;
    long statusId;
    private boolean shouldAnimate;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HAPPENING_IMAGE_ITEM, HISTORY_IMAGE_ITEM})
    public @interface CarouselLayout {}

    private final int imageLayout;
    private final int addItemLayout;

    public ImageCarouselAdapter(long statusId, @CarouselLayout int imageLayout, int addItemLayout) {
        this.statusId = statusId;
        this.imageLayout = imageLayout;
        this.addItemLayout = addItemLayout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        // The view type numbers must match getItemViewType; any unknown type falls back to the
        // image layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carousel_activity, parent, false);
            holder = new CarouselActivityHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(addItemLayout, parent, false);
            holder = new CarouselAddHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(imageLayout, parent, false);
            holder = new CarouselImageHolder(view);
        }
        return holder;
    }

    /**
     * Bind the View/ViewHolder
     *
     * @param holder   : The View being drawn
     * @param position : Position of the View within the RecyclerView
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ImageCarouselItem carouselItem = carouselItems.get(position);
        if (holder instanceof CarouselActivityHolder) {
            CarouselActivityHolder carouselActivityHolder = (CarouselActivityHolder) holder;
            // The cast is sound only because getItemViewType maps ImageActivityItem to the
            // activity holder.
            final ImageActivityItem activityItem = (ImageActivityItem) carouselItem;
            carouselActivityHolder.textView.setText((activityItem.getActivity()));
            carouselActivityHolder.textView.setSelected(true);
            final String url = activityItem.getUrl();
            // Without an image the scrim stays fully opaque; with one, adjustAlpha with 0.7 lets
            // the picture show through.
            if (url == null || url.isEmpty()) {
                carouselActivityHolder.scrimView.setBackgroundColor(activityItem.getScrimColor());
            } else {
                carouselActivityHolder.scrimView.setBackgroundColor(HappeningAdapter.adjustAlpha(activityItem.getScrimColor(), 0.7f));
                Glide.with(carouselActivityHolder.carouselImage.getContext())
                        .load(activityItem.getUrl())
                        .asBitmap()
                        .into(carouselActivityHolder.carouselImage);
            }
        } else if (holder instanceof CarouselImageHolder) {
            final CarouselImageHolder carouselImageHolder = (CarouselImageHolder) holder;
            // The spinner is shown before loading, so a recycled cell never shows its old state as
            // finished.
            carouselImageHolder.carouselImage.showProgress(true);
            final String url = carouselItem.getUrl();
            // Only URLs with the Giphy name "giphy.gif" change, e.g. ".../giphy.gif" becomes
            // ".../200_d.gif"; other URLs load unchanged.
            String downsampledUrl = url.replace("giphy.gif", "200_d.gif");
            // When animating, the drawable is loaded so GIFs play; otherwise asBitmap shows only a
            // still frame.
            if (shouldAnimate) {
                DrawableRequestBuilder request = Glide.with(carouselImageHolder.carouselImage.getContext())
                        .load(downsampledUrl)
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                carouselImageHolder.carouselImage.showError();
                                // Returning false lets Glide still handle the target after the
                                // error state is shown.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                carouselImageHolder.carouselImage.showProgress(false);
                                if (url.contains(".gif"))
                                    carouselImageHolder.carouselImage.showContentType();
                                return false;
                            }
                        });
                // The type is decided from the original url, not the downsampled one, and is set
                // before the load so the callback can reveal it.
                if (url.contains(".gif")) {
                    carouselImageHolder.carouselImage.setContentType("GIF");
                    request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                } else carouselImageHolder.carouselImage.setContentType("IMAGE");
                request.into(carouselImageHolder.carouselImage.image);
            } else {
                BitmapRequestBuilder request = Glide.with(carouselImageHolder.carouselImage.getContext())
                        .load(downsampledUrl)
                        .asBitmap()
                        .centerCrop()
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                carouselImageHolder.carouselImage.showError();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                carouselImageHolder.carouselImage.showProgress(false);
                                if (url.contains(".gif"))
                                    carouselImageHolder.carouselImage.showContentType();
                                return false;
                            }
                        });
                if (url.contains(".gif")) carouselImageHolder.carouselImage.setContentType("GIF");
                else carouselImageHolder.carouselImage.setContentType("IMAGE");
                request.into(carouselImageHolder.carouselImage.image);
            }
            carouselImageHolder.carouselImage.setOnClickListener(new View.OnClickListener() {
                public static final String ARG_IMAGE_POSITION = "carousel_position";

                @Override
                public void onClick(View v) {
                    // The viewer gets only image URLs, in adapter order, without activity and add
                    // items.
                    int itemCount = getItemCount();
                    ArrayList<String> urls = new ArrayList<>();
                    int urlPosition = 0;
                    for (int i = 0; i < itemCount; i++) {
                        ImageCarouselItem carouselItem = carouselItems.get(i);
                        if (i == position) urlPosition = urls.size();
                        if (!(carouselItem instanceof ImageActivityItem) && !(carouselItem instanceof ImageCarouselAddItem))
                            urls.add(carouselItem.getUrl());
                    }
                    String[] strings = new String[urls.size()];
                    urls.toArray(strings);
                    Intent intent = new Intent(v.getContext(), ImageViewer.class);
                    intent.putExtra("url", strings);
                    // The tapped image's index in the URL array, which leaves out the activity
                    // and add items before it.
                    intent.putExtra(ARG_IMAGE_POSITION, urlPosition);
                    v.getContext().startActivity(intent);
                }
            });
        } else if (holder instanceof CarouselAddHolder) {
            final CarouselAddHolder carouselAddHolder = (CarouselAddHolder) holder;
            // The click handler is set only if a listener exists before binding; a listener set
            // later takes effect only on rebind.
            if (addPhotoClickListener != null)
                carouselAddHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addPhotoClickListener.onAddPhotoClicked(statusId);
                    }
                });
        }
    }

    public void setAddPhotoClickListener(AddPhotoClickListener addPhotoClickListener) {
        this.addPhotoClickListener = addPhotoClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        ImageCarouselItem carouselItem = carouselItems.get(position);
        if (carouselItem instanceof ImageActivityItem) return 0;
        else if (carouselItem instanceof ImageCarouselAddItem) return 2;
        else return 1;
    }

    /**
     * Return the number of items to display
     *
     * @return Number of items
     */
    @Override
    public int getItemCount() {
        // Items may be null until setCarouselItems is called; this is treated as an empty
        // carousel.
        return carouselItems != null ? carouselItems.size() : 0;
    }

    /**
     * The list is stored by reference, so changes made by the caller later appear without
     * notification.
     */
    public void setCarouselItems(List<ImageCarouselItem> carouselItems) {
        this.carouselItems = carouselItems;
        notifyDataSetChanged();
    }

    /**
     * This does not refresh the view; rows already bound keep their mode until they are bound
     * again.
     */
    public void setAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    public interface AddPhotoClickListener {
        void onAddPhotoClicked(long statusId);
    }

    public static class CarouselImageHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.item_carousel_image) ProgressImageView carouselImage;

        public CarouselImageHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public static class CarouselActivityHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.item_carousel_activity_scrim) View scrimView;
        @Bind(R.id.item_carousel_activity_image) ImageView carouselImage;
        @Bind(R.id.item_carousel_activity_message) AutoResizeTextView textView;

        public CarouselActivityHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public static class CarouselAddHolder extends RecyclerView.ViewHolder {
        View rootView;

        public CarouselAddHolder(View v) {
            super(v);
            rootView = v;
        }
    }
}
