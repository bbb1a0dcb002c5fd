/*
 * Shows the signed-in user's history feed under a profile banner that collapses on scroll, and
 * drives photo uploads for items in that feed. Dagger injects a HistoryPresenter built around this
 * fragment. Lifecycle callbacks, pull-to-refresh, endless scrolling and popup menu actions are
 * forwarded to the presenter, which calls back through the HistoryView methods to set items,
 * stats, empty state, refresh and lazy-loading state. Scrolling moves the banner through
 * translateProfileBanner, which uses the running scrollOffsetY. An upload shows a preview frame
 * and an indeterminate progress notification, and onUploadFinished replaces that notification with
 * the result.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.R;
import com.evtetia.groupup.di.HistoryModule;
import com.evtetia.groupup.di.components.DaggerHistoryComponent;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.interfaces.HistoryItem;
import com.evtetia.groupup.models.HistoryBroadcast;
import com.evtetia.groupup.presenters.HistoryPresenter;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.MyProfileActivity;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.adapters.SocialHistoryAdapter;
import com.evtetia.groupup.ui.base.MediaFragment;
import com.evtetia.groupup.ui.views.HistoryView;
import com.evtetia.groupup.ui.widgets.EndlessRecyclerOnScrollListener;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.utils.BroadcastAdaptersUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.ScalingUtil;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HistoryFragment extends MediaFragment implements SwipeRefreshLayout.OnRefreshListener,
                                                              GroupUpMain.HistoryFeedInterface,
                                                              HistoryView {
    /**
     * Request code used when the edit button opens MyProfileActivity. The request is started on
     * the host activity, so the result goes to the activity's onActivityResult, not this
     * fragment's.
     */
    public static final int REQUEST_EDIT_PROFILE = 233;
    /**
     * The adapter is created on the first setHistoryItems call and is null until then.
     * notifyItemChanged and onGroupUpDeleted dereference it, so items must have been set before
     * either is called.
     */
    SocialHistoryAdapter socialHistoryAdapter;
    @Inject
    public HistoryPresenter presenter;

    @Bind(R.id.history_profile_banner)
    FrameLayout profileBanner;
    @Bind(R.id.history_avatar)
    RoundedImageView mAvatarView;
    @Bind(R.id.history_cover)
    ImageView mCoverView;
    @Bind(R.id.history_created_count)
    TextView mCreatedView;
    @Bind(R.id.history_tagged_count)
    TextView mTaggedView;
    @Bind(R.id.history_edit_button)
    Button mEditButton;
    @Bind(R.id.history_swipe_to_refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.history_recyclerview)
    RecyclerView mRecyclerView;
    @Bind(R.id.endless_progress_container)
    FrameLayout endlessProgress;
    @Bind(R.id.history_empty_message)
    TextView emptyMessageView;
    @Bind(R.id.upload_layout_preview_image)
    ProgressImageView preview;
    @Bind(R.id.upload_layout_framelayout)
    FrameLayout uploadContainer;
    @Bind(R.id.upload_layout_upload_button)
    Button uploadButton;
    @Bind(R.id.upload_layout_cancel_button)
    Button cancelButton;

    /**
     * Sum of every vertical scroll delta since the list was last reset to the top.
     * translateProfileBanner uses it to let the banner slide back in only near the top. It is set
     * back to 0 when the first item is deleted or when the footer scrolls the list to the top.
     */
    int scrollOffsetY;

    /**
     * Created in onActivityCreated. resetLazyLoading, setLazyLoadingState and isBottomReached
     * dereference it, so they must not be called before then.
     */
    private EndlessRecyclerOnScrollListener scrollListener;

    public InviteDialogFragment inviteDialogFragment;


    /**
     * Asks the presenter to re-check the empty state after full changes, insertions and removals;
     * range-changed and move events do not trigger it. It is registered when the adapter is
     * created and unregistered in onDestroy.
     */
    RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            check();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            check();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            check();
        }

        void check() {
            presenter.checkForEmptyState();
        }
    };

    @Inject
    ShareFeature shareFeature;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    private final View.OnClickListener editClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent =
                            new Intent(context,
                                    MyProfileActivity.class);
                    getActivity().startActivityForResult(intent,
                            REQUEST_EDIT_PROFILE);
                }
            };

    @Override
    public void setUpComponent() {
        // The component is built with a HistoryModule holding this fragment, and inject fills
        // presenter and shareFeature. Nothing that touches either field may run before this call.
        DaggerHistoryComponent.builder()
                              .historyModule(new HistoryModule(this))
                              .build()
                              .inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((GroupUpMain) getContext()).setHistoryFeedInterface(this);
        // The line above casts the host context to GroupUpMain, so this fragment can only live in
        // that activity. Injection must come before presenter.onCreate because presenter is null
        // until then.
        setUpComponent();
        presenter.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Fills every @Bind field from the inflated layout; those fields are null before this
        // call. The view setup in onActivityCreated relies on it having run.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        presenter.onActivityCreated();

        mEditButton.setOnClickListener(editClickListener);

        // 1 = vertical orientation
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 1, false);
        // onLoadMore asks the presenter for more items and shows the footer spinner, which
        // showEndlessProgress later hides. onScroll adds each dy to scrollOffsetY before moving
        // the banner, so the offset is already current when translateProfileBanner checks it.
        scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int startPosition) {
                presenter.onLazyLoad();
                endlessProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScroll(int dx, int dy) {
                scrollOffsetY += dy;
                translateProfileBanner(dy);
            }
        };

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(scrollListener);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getIntArray(R.array.wheel_colors));
        // The spinner's start and end positions are centred on the banner height, offset up and
        // down by ScalingUtil's value for 48. With a 500 px banner and an offset of 144, the
        // spinner travels from 356 to 644.
        int historyBannerHeight = getResources().getDimensionPixelOffset(R.dimen.history_profile_banner);
        int progressViewOffset = ScalingUtil.getInstance().getPixels(48);
        swipeRefreshLayout.setProgressViewOffset(false, historyBannerHeight - progressViewOffset,
                historyBannerHeight + progressViewOffset);

        // The counts cached in shared preferences are shown at once. The fragment then calls
        // fetchHistory with 0 and starts loading the avatar and cover images.
        setStats();
        presenter.fetchHistory(0);
        setMyProfileAvatar();
        setMyCover();
    }


    @Override
    public ProgressImageView setPreviewImageView() {
        return preview;
    }

    @Override
    public void OnImageSelected() {
        frameUpload();
    }

    /**
     * Each call shows the frame and installs fresh click listeners, which replace any earlier ones
     * rather than adding to them. Cancel only hides the frame. Upload hands the current selection
     * to the presenter, posts a progress notification and hides the frame.
     */
    private void frameUpload() {
        if (!uploadContainer.isShown()) {
            uploadContainer.setVisibility(View.VISIBLE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadContainer.setVisibility(View.GONE);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status id, cover flag and selected path, photo and URL must be set before
                // the chooser result arrives; onAddPhotoToCarousel sets the first two.
                presenter.uploadImage(statusToUploadTo, setAsCover, selectedPath,
                        selectedFlickrPhoto, selectedGiphyUrl);
                Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_launcher);


                NotificationManager mNotifyManager =
                        (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

                final Notification.Builder mBuilder =
                        new Notification.Builder(getContext());
                // The large icon is cast to BitmapDrawable, so ic_launcher must resolve to a
                // bitmap drawable or this click throws.
                mBuilder.setContentTitle("Uploading Picture to GroupUp").setContentText("Upload in progress")
                        .setTicker("Uploading Picture to GroupUp")
                        .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                        .setSmallIcon(android.R.drawable.stat_sys_upload);
                // A max of 0 with indeterminate set to true shows a moving bar with no percentage.
                mBuilder.setProgress(0, 0, true);
                // onUploadFinished posts with the same id, so its result notification replaces
                // this one instead of adding a second.
                mNotifyManager.notify(777, mBuilder.build());
                showUploadContainer(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1500 is accepted alongside the gallery and camera codes, and any of them
        // with RESULT_OK shows the upload frame. Every result, whatever its code, is then passed
        // to super and to the presenter.
        if ((requestCode == GALLERY_INTENT_CODE || requestCode == CAMERA_INTENT_CODE ||
                requestCode == 1500) && resultCode == Activity.RESULT_OK) {
            frameUpload();
        }
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        // The presenter stops before super.onStop, mirroring onStart, where it starts after
        // super.onStart.
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    private void showPopUpMenu(final int position, HistoryItem historyItem, View v) {
        // Only HistoryBroadcast items get a menu; a tap on any other HistoryItem does nothing.
        if (!(historyItem instanceof HistoryBroadcast)) {
            return;
        }

        final HistoryBroadcast historyBroadcast = (HistoryBroadcast) historyItem;

        // check whether you are the host of the item or not
        boolean isSender = historyBroadcast.getSenderId().equals(UserUtil.getInstance().mId);

        PopupMenu popupMenu = new PopupMenu(getActivity(), v, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();

        // isSender is true when the item's sender id matches the current user's id, and the sender
        // id must be non-null for that equals call. Non-senders get the tagged menu, with Like
        // hidden when the item is already liked. A sender of a current item gets the host popup
        // with invite shown and the cover and edit fields hidden. A sender of a past item gets the
        // history host menu.
        if (!isSender) {

            inflater.inflate(R.menu.history_menu_tagged, menu);
            if (historyBroadcast.isLiked()) {
                menu.findItem(R.id.tag_like).setVisible(false);
            } else {
                menu.findItem(R.id.tag_like).setVisible(true);
            }

        } else {

            if (historyBroadcast.isCurrent()) {
                inflater.inflate(R.menu.groupup_popup_menu_host, menu);
                menu.findItem(R.id.gu_popup_invite).setVisible(true);
                menu.findItem(R.id.set_cover).setVisible(false);
                menu.setGroupVisible(R.id.menu_edit_fields, false);
            } else {
                inflater.inflate(R.menu.history_menu_host, menu);
            }

        }

        popupMenu.show();

        // The two confirmation cases return true. Every other case breaks out of the switch and
        // returns false.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_share:
                        // Without storage permission the fragment only requests it. Nothing is
                        // shared by that tap, so the user must tap Share again after granting.
                        if (PermissionUtils.Storage.checkPermissionGranted(getContext())) {
                            shareFeature.shareGenericGroupUp(
                                    historyBroadcast.getActivity(),
                                    historyBroadcast.getSenderFirstName(),
                                    ImageLoaderUtil.getProfileUrl(
                                            getContext(),
                                            historyBroadcast.getSenderId(),
                                            1200,
                                            1200,
                                            historyBroadcast.getSenderAvatarTimestamp()),
                                    null,
                                    null);
                        } else {
                            PermissionUtils.Storage.requestPermission(HistoryFragment.this);
                        }
                        break;
                    case R.id.gu_popup_invite:
                        showInviteDialog(historyBroadcast.getStatusId(), historyBroadcast.getSenderId());
                        break;
                    case R.id.history_delete:
                        new AlertDialog.Builder(getActivity(),
                                R.style.Theme_GroupUp_AlertDialog)
                                .setTitle(
                                        "Are you sure you want to delete this GroupUp?")
                                .setMessage(
                                        "You and your tagged friends will no longer be able to see this in their history.")
                                .setPositiveButton("Delete",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                try {
                                                    // The position captured when the menu opened is sent
                                                    // with the status id. A NullPointerException from
                                                    // the call is caught and printed, and the dialog
                                                    // closes either way.
                                                    HistoryFragment.this.presenter.onDeleteGroupUpClicked(
                                                            historyBroadcast.getStatusId(), position);

                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                        return true;
                    case R.id.tag_like:
                        // The item is marked liked locally before the request, so reopening its
                        // menu hides Like at once. The request goes through the presenter of
                        // GroupUpMain's invites fragment.
                        historyBroadcast.setLiked(true);
                        ((GroupUpMain) getActivity()).invitesFragment.happeningPresenter.likeGroupUp(historyBroadcast.getStatusId());
                        break;
                    case R.id.history_remove_tag:
                        new AlertDialog.Builder(getActivity(),
                                R.style.Theme_GroupUp_AlertDialog)
                                .setTitle(
                                        "Are you sure you want to remove this GroupUp?")
                                .setMessage(
                                        "You will no longer be able to access comments, photos or details.")
                                .setPositiveButton("Remove",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                try {
                                                    HistoryFragment.this.presenter.onRemoveTagClicked(
                                                            historyBroadcast.getStatusId(), position);
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                        return true;
                    case R.id.menu_edit_status:
                        Intent intent = new Intent(getContext(), NewBroadcastActivity.class);
                        intent.putExtra("status_id", historyBroadcast.getStatusId());
                        // The editor is started on the activity with request 200, so the result
                        // goes to the activity's onActivityResult.
                        getActivity().startActivityForResult(intent, 200);
                        break;
                }
                return false;
            }
        });

    }


    @Override
    public void onDestroy() {
        // The observer is unregistered so later adapter changes no longer reach the destroyed
        // presenter. ButterKnife.unbind afterwards nulls every bound view field.
        presenter.onDestroy();
        if (socialHistoryAdapter != null && adapterDataObserver != null) {
            socialHistoryAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onDestroyView();
    }

    /**
     * Reads the counts stored under gus_created and gus_tagged in the preferences file named after
     * GroupUpMain, defaulting to 0. setProfileStats later overwrites them with values from the
     * presenter.
     */
    private void setStats() {
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(
                        GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);

        if (mCreatedView != null) {
            mCreatedView.setText(String.valueOf(
                    sharedPreferences.getInt(
                            "gus_created",
                            0)));
        }
        if (mTaggedView != null) {
            mTaggedView.setText(String.valueOf(
                    sharedPreferences.getInt(
                            "gus_tagged",
                            0)));
        }
    }

    public void setMyProfileAvatar() {
        UserUtil userUtil = UserUtil.getInstance();
        String senderId = userUtil.mId;
        String senderName = userUtil.firstName;
        // Requests a 450 by 450 avatar URL that includes the user's image timestamp.
        String senderUrl = ImageLoaderUtil.getProfileUrl(getActivity().getApplicationContext(), senderId, 450, 450,
                userUtil.imageTimestamp);
        // The tile built from first name, last name and id is used as both placeholder and error
        // image, so the avatar slot is never left blank.
        LetterTileProvider tileProvider = new LetterTileProvider(getActivity());
        Bitmap letter = tileProvider.getLetterTile(senderName,
                UserUtil.getInstance().lastName,
                senderId);
        BitmapDrawable letterDrawable = new BitmapDrawable(getResources(), letter);

        BitmapRequestBuilder<String, Bitmap> requestBuilder = Glide.with(this)
                .load(senderUrl)
                .asBitmap()
                .placeholder(letterDrawable)
                .error(letterDrawable);
        // A timestamp of -1 turns off disk caching for this request only.
        if (UserUtil.getInstance().imageTimestamp == -1) {
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        requestBuilder.into(mAvatarView);
    }

    public void setMyCover() {
        UserUtil userUtil = UserUtil.getInstance();
        String senderId = userUtil.mId;
        String senderUrl = ImageLoaderUtil.getCoverUrl(getActivity()
                        .getApplicationContext(),
                senderId,
                userUtil.imageTimestamp);
        BitmapRequestBuilder<String, Bitmap> requestBuilder = Glide.with(this)
                .load(senderUrl)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {

                    // On failure, the user's Facebook cover is tried when a Facebook id is set and
                    // is not "0". Returning true tells Glide the failure is handled, so its own
                    // error handling for the target is skipped.
                    @Override
                    public boolean onException(Exception e, String model,
                                               Target<Bitmap> target, boolean isFirstResource) {
                        String userFBId = UserUtil.getInstance().fbId;
                        if (userFBId != null && !userFBId.isEmpty() &&
                                !userFBId.equals("0")) {
                            loadFacebookCover(userFBId);
                        }
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model,
                                                   Target<Bitmap> target, boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        // Returning false lets Glide put the bitmap into mCoverView as usual.
                        return false;
                    }
                });
        requestBuilder.into(mCoverView);
    }

    /**
     * Moves the banner by -dy, clamped between -height (fully hidden) and 0 (fully shown). Hiding
     * moves always apply, but showing moves apply only while scrollOffsetY is at most the banner
     * height. Example: with height 300, translation 0 and dy 50, the result is -50 and is applied.
     * A later dy of -20 gives -30, applied only if scrollOffsetY <= 300. A call with -1000 clamps
     * to 0.
     */
    private void translateProfileBanner(int dy) {
        int height = profileBanner.getHeight();
        float transY = profileBanner.getTranslationY();
        float newTransY = Math.min(Math.max(transY - dy, -height), 0);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        if (transY > newTransY || transY < newTransY &&
                scrollOffsetY <= height) {
            profileBanner.setTranslationY(newTransY);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh makes the same fetchHistory(0) call as the first load.
        presenter.fetchHistory(0);
    }


    /**
     * Runs only when a current Facebook access token exists. It asks the Graph API for the cover
     * field of the stored Facebook id and loads the returned source URL into mCoverView.
     */
    private void loadFacebookCover(final String facebookId) {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fields", "cover");
            GraphRequest request = new GraphRequest(currentToken, "/" + UserUtil.getInstance().fbId,
                    parameters,
                    HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        try {
                            JSONObject jsonObject = response.getJSONObject();
                            if (jsonObject != null) {
                                Timber.d("FB Cover JSON response: %s", response.getRawResponse());
                                // A response without cover or source throws JSONException, which
                                // is caught below, so no image is loaded.
                                String stringUrl = jsonObject.getJSONObject("cover").getString("source");
                                // The callback arrives asynchronously, and this check skips
                                // loading once the fragment is detached.
                                if (getActivity() != null) {
                                    Glide.with(getActivity())
                                            .load(stringUrl)
                                            .into(mCoverView);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            request.executeAsync();
        }
    }

    public void showInviteDialog(long statusId, String ownerId) {
        // The dialog is stored in the public inviteDialogFragment field, replacing any earlier
        // instance. It is shown on the activity's support fragment manager with an empty tag.
        inviteDialogFragment = InviteDialogFragment.newInstance(statusId, ownerId);
        inviteDialogFragment.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onGroupUpDeleted(int itemPosition, int pendingItemsCount) {
        // Deleting the first row resets the banner to fully shown and the offset to 0, so the
        // showing rule in translateProfileBanner starts over.
        if (itemPosition == 0) {
            profileBanner.setTranslationY(0);
            scrollOffsetY = 0;
        }
        socialHistoryAdapter.notifyItemRemoved(itemPosition);
        // The following pendingItemsCount rows are rebound, so the positions their menus capture
        // stay correct after the removal.
        socialHistoryAdapter.notifyItemRangeChanged(itemPosition, pendingItemsCount);
    }


    @Override
    public void setRefreshing(final boolean isRefreshing) {
        if (swipeRefreshLayout != null) {
            // Posting runs the change on the layout's message queue, which works from any thread.
            // The null check repeats because the views may be unbound by the time the runnable
            // runs.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(isRefreshing);
                    }
                }
            });
        }
    }

    @Override
    public void setProfileStats(final int created, final int tagged) {
        // Text updates go to the UI thread, so callers on any thread can use this method;
        // getActivity must be non-null when it is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCreatedView != null) {
                    mCreatedView.setText(String.valueOf(created));
                }
                if (mTaggedView != null) {
                    mTaggedView.setText(String.valueOf(tagged));
                }
            }
        });
    }

    @Override
    public void resetLazyLoading() {
        scrollListener.reset();
    }

    @Override
    public void setLazyLoadingState(boolean isReached) {
        scrollListener.setBottomReached(isReached);
    }

    @Override
    public boolean isBottomReached() {
        return scrollListener.isBottomReached();
    }

    @Override
    public void showEndlessProgress(boolean show) {
        // Visibility is set only when it differs from the current state.
        int statusToSet = show ? View.VISIBLE : View.GONE;
        if (endlessProgress.getVisibility() != statusToSet) {
            endlessProgress.setVisibility(statusToSet);
        }
    }

    @Override
    public void setHistoryItems(final List<HistoryItem> historyItems) {
        // The first call creates the adapter around this list. Later calls only notify a full
        // change and do not use the argument, so new data must already be in the adapter's list.
        if (socialHistoryAdapter == null) {
            initHistoryAdapter(historyItems);
        }
        socialHistoryAdapter.notifyDataSetChanged();
    }

    void initHistoryAdapter(final List<HistoryItem> historyItems) {
        socialHistoryAdapter = new SocialHistoryAdapter(getActivity(), historyItems);
        socialHistoryAdapter.registerAdapterDataObserver(adapterDataObserver);
        socialHistoryAdapter.setOnOverflowItemClickedListener(new BroadcastAdaptersUtils.OnOverflowItemClickedListener() {
            @Override
            public void onOverflowItemClicked(int position, View v, long groupUpIdentifier,
                                              boolean isSender) {
                // The tapped item is read from the list passed when the adapter was created, at
                // the adapter position.
                showPopUpMenu(position, historyItems.get(position), v);
            }
        });
        socialHistoryAdapter.setFooterOnClickListener(new SocialHistoryAdapter.FooterOnClickListener() {
            @Override
            public void onFooterClicked() {
                // A footer tap jumps to the top and zeros the offset. The -1000 passed below then
                // clamps to 0 and the whole banner shows.
                mRecyclerView.scrollToPosition(0);
                scrollOffsetY = 0;
                //Trigger the animation
                translateProfileBanner(-1000);
            }
        });
        mRecyclerView.setAdapter(socialHistoryAdapter);
    }

    @Override
    public void showEmptyState(boolean show) {
        if (show) {
            emptyMessageView.setText(R.string.history_empty_message_string);
            if (emptyMessageView.getVisibility() != View.VISIBLE) {
                emptyMessageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyMessageView.getVisibility() != View.GONE) {
                emptyMessageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public GroupUpApplication getApplication() {
        // Casts the application context of the host activity, so getActivity must be non-null.
        return (GroupUpApplication) getActivity().getApplicationContext();
    }


    @Override
    public void onRefreshFeed() {
        presenter.updateHistory();
    }

    @Override
    public void onAddPhotoToCarousel(long statusId) {
        // The upload button in frameUpload reads these two fields, so they are set before the
        // chooser opens.
        setAsCover = false;
        statusToUploadTo = statusId;
        showChooserDialog();
    }

    @Override
    public void onUploadFailed() {
        // Takes the failure path: the null URL posts the failure notification and toast, and the
        // null position skips the row update.
        onUploadFinished(null, 0, 0, 0, null);
    }

    @Override
    public void onUploadFinished(Integer itemPosition, long imageId, int sizeMedia, int media, String imageUrl) {
        NotificationManager mNotifyManager =
                (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder mBuilder =
                new Notification.Builder(getApplication());

        // A non-null URL other than "ok" counts as success, while a null URL or the literal "ok"
        // posts the failure notification and toast. Each notification uses id 777, replacing the
        // progress notification from frameUpload.
        if (imageUrl != null) {
            if (!imageUrl.equals("ok")) {
                // The drawable is cast to BitmapDrawable, so these icon resources must be bitmaps.
                Drawable icon = getApplication().getResources().getDrawable(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Picture Uploaded").setContentText("Upload complete")
                        .setTicker("Picture Uploaded Succesfully")
                        .setSmallIcon(R.drawable.ic_marker_activity)
                        .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                        .setProgress(0, 0, false);
                mNotifyManager.notify(777, mBuilder.build());
            } else {
                Drawable icon = getApplication().getResources().getDrawable(R.drawable.ic_marker_activity);
                mBuilder.setContentTitle("Picture upload failed.").setContentText("Upload failed. Please try again.")
                        .setTicker("Picture upload unsuccesful")
                        .setSmallIcon(R.drawable.ic_marker_activity)
                        .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                        .setProgress(0, 0, false);
                mNotifyManager.notify(777, mBuilder.build());
                Toast.makeText(getApplication(), "Your Photo couldn't be uploaded. Please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Drawable icon = getApplication().getResources().getDrawable(R.drawable.ic_marker_activity);
            mBuilder.setContentTitle("Picture upload failed.").setContentText("Upload failed. Please try again.")
                    .setTicker("Picture upload unsuccesful")
                    .setSmallIcon(R.drawable.ic_marker_activity)
                    .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                    .setProgress(0, 0, false);
            mNotifyManager.notify(777, mBuilder.build());
            Toast.makeText(getApplication(), "Your Photo couldn't be uploaded. Please try again.",
                    Toast.LENGTH_SHORT).show();
        }


        // The row is refreshed only while the fragment is attached and a position is given.
        // onUploadFailed passes null, so a failed upload never refreshes a row.
        if (getActivity() != null && itemPosition != null) {
            notifyItemChanged(itemPosition);
        }
    }

    @Override
    public void notifyItemChanged(int itemPosition) {
        // Needs socialHistoryAdapter, which exists only after setHistoryItems has run.
        socialHistoryAdapter.notifyItemChanged(itemPosition);
    }

    @Override
    public void showUploadContainer(boolean show) {
        uploadContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
