/*
 * Shows discover items in a two-column grid with pull-to-refresh and load-more on scroll, driven
 * by a DiscoverPresenter. onCreate injects the presenter and then forwards every later lifecycle
 * callback to it. The presenter answers through the DiscoverView methods: setDiscoverData fills
 * the adapter, which is created when the first data arrives, while the other callbacks update the
 * paging footer, the scroll listener and single rows. Tapping an item opens DiscoverDetailActivity
 * for a result, and a returned status id goes back to the presenter as liked.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.DiscoverItem;
import com.evtetia.groupup.di.DiscoverModule;
import com.evtetia.groupup.di.components.DaggerDiscoverComponent;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.presenters.DiscoverPresenter;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.adapters.HappeningAdapter;
import com.evtetia.groupup.ui.base.RxFragment;
import com.evtetia.groupup.ui.views.DiscoverView;
import com.evtetia.groupup.ui.widgets.EndlessRecyclerOnScrollListener;
import com.evtetia.groupup.utils.BroadcastAdaptersUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;

public class DiscoverFragment extends RxFragment implements SwipeRefreshLayout.OnRefreshListener, DiscoverView {

    /**
     * The view binder writes these fields directly, so they must stay non-private, and they are
     * only set once onCreateView has run.
     */
    @Bind(R.id.discover_recyclerview)
    RecyclerView discoverRecyclerView;
    @Bind(R.id.discover_swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.endless_progress_container)
    FrameLayout endlessProgress;

    /**
     * Injected by setUpComponent; it stays null until onCreate has run.
     */
    DiscoverPresenter presenter;
    /**
     * Created lazily by setDiscoverData, so it stays null until the first data arrives.
     */
    DiscoverAdapter discoverAdapter;

    /**
     * Built in onViewCreated; holds the paging state that onRefresh resets and
     * markDiscoverBottomReached updates.
     */
    EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    NewContentListener newContentListener;

    /**
     * The listener goes into a field rather than into the arguments Bundle, which is left empty,
     * so only instances built here carry it.
     */
    public static DiscoverFragment newInstance(NewContentListener newContentListener) {
        DiscoverFragment fragment = new DiscoverFragment();
        fragment.setNewContentListener(newContentListener);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DiscoverFragment() {
        // required empty constructor
    }

    @Override
    public void setUpComponent() {
        // The module wraps this fragment as its view, and inject is the only place the presenter
        // field gets set, so every presenter call must come after this.
        DaggerDiscoverComponent.builder()
                .discoverModule(new DiscoverModule(this))
                .build()
                .inject(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come before presenter.onCreate, because presenter is null until then.
        setUpComponent();

        presenter.onCreate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        // Binding here sets discoverRecyclerView, swipeRefreshLayout and endlessProgress before
        // onViewCreated uses them.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        discoverRecyclerView.setLayoutManager(gridLayoutManager);

        // When the scroll listener calls onLoadMore, the footer spinner is shown before the
        // presenter is asked for more items.
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                showEndlessProgress(true);
                presenter.onLazyLoad();
            }

            @Override
            public void onScroll(int dx, int dy) {
            }
        };

        discoverRecyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter is told first; then the refresh gesture is wired to onRefresh, with
        // spinner colours taken from the wheel_colors array resource.
        presenter.onActivityCreated();
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getIntArray(R.array.wheel_colors));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result reaches the presenter, whatever its request code, before the detail case
        // below is handled.
        presenter.onActivityResult(requestCode, resultCode);

        if (requestCode == DiscoverDetailActivityFragment.REQUEST_DISCOVER_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    // A missing key yields 0, which is treated as no status; for example, a detail
                    // screen that returns status_id 42 leads to setStatusLiked(42).
                    long statusId = resultBundle.getLong("status_id", 0);

                    if (statusId != 0) {
                        presenter.setStatusLiked(statusId);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        presenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        presenter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        presenter.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike the other lifecycle callbacks here, the presenter hears about destruction before
        // super.onDestroy runs.
        presenter.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        presenter.onDestroyView();
    }

    @Override
    public GroupUpApplication getApplication() {
        // The cast requires the app's application class to be GroupUpApplication, and
        // getActivity() requires the fragment to be attached.
        return (GroupUpApplication) getActivity().getApplicationContext();
    }

    @Override
    public void setDiscoverData(ArrayList<DiscoverItem> discoverItems) {
        // The first call builds the adapter and attaches it to the list; later calls reuse it.
        if (discoverAdapter == null) {
            initDiscoverAdapter();
        }

        // The adapter stores the given list reference, not a copy, and the whole grid is redrawn
        // rather than only the changed rows.
        discoverAdapter.setDiscoverItems(discoverItems);
        discoverAdapter.notifyDataSetChanged();
        // Any delivery of data ends a running pull-to-refresh spinner; if none is running, nothing
        // changes.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void initDiscoverAdapter() {
        discoverAdapter = new DiscoverAdapter(getContext(), presenter);
        discoverRecyclerView.setAdapter(discoverAdapter);
    }

    @Override
    public void showEndlessProgress(boolean show) {
        // VISIBLE when showing and GONE when hiding, so the hidden footer takes no layout space;
        // setVisibility is skipped when the state already matches.
        int visibility = show ? View.VISIBLE : View.GONE;
        if (endlessProgress.getVisibility() != visibility) {
            endlessProgress.setVisibility(visibility);
        }
    }

    @Override
    public void onRefresh() {
        // The scroll listener is reset before the presenter reloads, so its paging state starts
        // over with the fresh data.
        endlessRecyclerOnScrollListener.reset();
        presenter.onRefreshTriggered();
    }

    @Override
    public void markDiscoverBottomReached(boolean reached) {
        endlessRecyclerOnScrollListener.setBottomReached(reached);
    }

    @Override
    public void onStatusLiked(int position) {
        // The adapter exists only after setDiscoverData has run at least once.
        discoverAdapter.notifyItemChanged(position);
    }

    @Override
    public void showNewContentBadge(boolean show) {
        // This does nothing when no listener was set, for example on an instance not created
        // through newInstance.
        if (newContentListener != null) {
            newContentListener.onContentUpdated(show);
        }
    }

    @Override
    public void onTabSelected(boolean selected) {
        presenter.onTabSelected(selected);
    }

    public void setNewContentListener(NewContentListener newContentListener) {
        this.newContentListener = newContentListener;
    }

    /**
     * A callback to the host that shows or hides a new-content badge with the flag the presenter
     * passed to showNewContentBadge.
     */
    public interface NewContentListener {
        void onContentUpdated(boolean show);
    }

    /**
     * This is an inner class rather than a static one, so it can call the fragment's
     * startActivityForResult and the detail result returns to this fragment's onActivityResult.
     */
    public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverHolder> {

        DiscoverPresenter presenter;
        ArrayList<DiscoverItem> discoverItems;
        /**
         * One Animation object is shared by every heart view, and when it ends the whole grid is
         * rebound.
         */
        Animation heartAnimation;
        Drawable heartOutline;
        Drawable heartFilled;

        public DiscoverAdapter(Context context, DiscoverPresenter discoverPresenter) {
            presenter = discoverPresenter;

            // mutate() gives this drawable its own state, so tinting it white does not change
            // other uses of the same resource; DrawableCompat.wrap lets setTint work on older
            // platform versions.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_outline).mutate();
            heartOutline = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(heartOutline, context.getResources().getColor(android.R.color.white));
            heartFilled = ContextCompat.getDrawable(context, R.drawable.ic_action_favorite);

            heartAnimation = AnimationUtils.loadAnimation(context, R.anim.heart_anim);
            heartAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the heart animation ends, every row is rebound, so each heart again
                    // matches its item's liked flag.
                    notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        public DiscoverHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover, parent, false);
            return new DiscoverHolder(view);
        }

        @Override
        public void onBindViewHolder(final DiscoverHolder holder, int position) {
            // Everything, including the click listeners, is set again on each bind, because
            // holders are reused for other positions.
            final DiscoverItem item = discoverItems.get(position);

            // The scrim colour is picked from the position alone and passed through adjustAlpha
            // with 0.5, so an item's tint changes if its position changes.
            int color = BroadcastAdaptersUtils.getTintColor(position);
            holder.scrimView.setBackgroundColor(HappeningAdapter.adjustAlpha(color, .5f));
            holder.activityView.setText(item.getActivity());

            final String photoUrl = item.getPhotoUrl();
            final User user = item.getSender();
            final String userId = user.getUserId();
            // The null check must come first, because the contains call in the next branch would
            // throw on a null photoUrl.
            if (photoUrl == null) {
                // use profile image
                String profilePhotoUrl = ImageLoaderUtil.getProfileUrl(holder.imageView.getContext(),
                        userId, 600, 600, user.getImageTimestamp());
                Glide.with(holder.imageView.getContext())
                        .load(profilePhotoUrl)
                        .into(holder.imageView);
            } else if (photoUrl.contains(".gif")) {
                // load downsampled gif
                final String gifUrl = photoUrl.replace("giphy.gif", "200_d.gif");
                // SOURCE keeps the original downloaded data in Glide's disk cache rather than the
                // resized results.
                Glide.with(holder.imageView.getContext())
                        .load(gifUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.imageView);
            } else {
                // load the item's photo
                Glide.with(holder.imageView.getContext())
                        .load(photoUrl)
                        .into(holder.imageView);
            }

            // Items sent by the current user hide the heart, so the user cannot heart their own
            // item.
            if (userId.equals(UserUtil.getInstance().mId)) {
                holder.heartView.setVisibility(View.GONE);
            } else {
                holder.heartView.setVisibility(View.VISIBLE);
                if (item.isLiked()) {
                    holder.heartView.setImageDrawable(heartFilled);
                } else {
                    holder.heartView.setImageDrawable(heartOutline);
                }
                // A tap updates the item and the icon at once, without waiting for the presenter,
                // and then plays the shared animation, whose end rebinds the grid.
                holder.heartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onItemHearted(item);
                        item.setLiked(true);
                        holder.heartView.setImageDrawable(heartFilled);
                        v.startAnimation(heartAnimation);
                    }
                });
            }

            // The status_id extra and request code set here are what onActivityResult checks when
            // the detail screen returns OK.
            holder.scrimView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), DiscoverDetailActivity.class);
                    intent.putExtra("status_id", item.getStatusId());
                    startActivityForResult(intent, DiscoverDetailActivityFragment.REQUEST_DISCOVER_DETAIL);
                }
            });
        }

        @Override
        public int getItemCount() {
            return discoverItems != null ? discoverItems.size() : 0;
        }

        public void setDiscoverItems(ArrayList<DiscoverItem> discoverItems) {
            this.discoverItems = discoverItems;
        }

        public class DiscoverHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.item_discover_imageview)
            ImageView imageView;
            @Bind(R.id.item_discover_scrim)
            View scrimView;
            @Bind(R.id.item_discover_heart_imageview)
            ImageView heartView;
            @Bind(R.id.item_discover_textview)
            TextView activityView;

            /**
             * The matching holder view binder fills the fields, so a missing id fails here, when
             * the holder is created.
             */
            public DiscoverHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
