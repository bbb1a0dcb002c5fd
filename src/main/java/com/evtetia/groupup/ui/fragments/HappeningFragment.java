/*
 * Shows a feed of happening items in a list backed by HappeningAdapter and hands loading, liking,
 * deleting, blocking and image uploads to the injected HappeningPresenter. The presenter reports
 * back through the HappeningView methods such as setRefreshing, onFeedRefreshed and
 * onUploadFinished. The list, the refresh spinner and the floating button are taken from the host
 * GroupUpMain activity in onActivityCreated, which must run before the first feed result arrives
 * because that result builds the adapter. Uploads go through a small panel: a picked image opens
 * it, the upload button starts the presenter upload and posts a progress notification, and the
 * upload result replaces that notification.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.constants.BROADCAST_SETTINGS;
import com.evtetia.groupup.di.HappeningModule;
import com.evtetia.groupup.di.components.DaggerHappeningComponent;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.interfaces.HappeningItem;
import com.evtetia.groupup.presenters.HappeningPresenter;
import com.evtetia.groupup.tasks.FlagTask;
import com.evtetia.groupup.tasks.NewUsersInboxTask;
import com.evtetia.groupup.tasks.StatusInboxTask;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.adapters.HappeningAdapter;
import com.evtetia.groupup.ui.base.MediaFragment;
import com.evtetia.groupup.ui.views.HappeningView;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.ui.widgets.SmartLoadingOnScrollListener;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.ScalingUtil;
import com.evtetia.groupup.utils.UserUtil;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class HappeningFragment extends MediaFragment implements FragmentCompat.OnRequestPermissionsResultCallback,
        SwipeRefreshLayout.OnRefreshListener, GroupUpMain.CommentsInterface, GroupUpMain.FriendsFeedInterface,
        HappeningView {
    /**
     * The three arrays each hold four entries in matching order, so one index picks a title, its
     * badge drawable and its hex color together; adding to one means adding to all.
     */
    public static final String[] titles = {"Bored?", "Want someone to join you for dinner?", "Want to have drinks with friends?", "You get the idea!"};
    public static final int[] badges = {R.drawable.ic_bored_badge, R.drawable.ic_dinner_badge, R.drawable.ic_cocktail_badge, R.drawable.ic_bulb_badge};
    public static final String[] colors = {"#9543da", "#f85b01", "#41b048", "#d13bb0"};
    /**
     * Static, so the inflated layout outlives a single fragment instance. onCreateView detaches it
     * from any old parent before returning it again, and keeps it when a new inflation throws.
     */
    private static View view;
    /**
     * Within this class it is only logged in onResume and does not decide whether the fetch runs.
     */
    public boolean shouldRefresh = true;
    public HappeningPresenter happeningPresenter;
    public RecyclerView guInvitesListView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public StatusInboxTask statusInboxTask;
    public FloatingActionButton sendBroadcast;
    public InviteDialogFragment inviteDialogFragment;
    /**
     * Filled in onActivityCreated from UserUtil only when a user id is present; otherwise all four
     * stay null.
     */
    String mUsername, mId, mToken, mDeviceid;
    ScalingUtil scalingUtil;
    @Bind(R.id.upload_layout_framelayout)
    FrameLayout uploadContainer;
    @Bind(R.id.upload_layout_preview_image)
    ProgressImageView preview;
    @Bind(R.id.upload_layout_upload_button)
    Button uploadButton;
    @Bind(R.id.upload_layout_cancel_button)
    Button cancelButton;
    ShareFeature shareFeature;
    /**
     * Written to the saved state and read back in onActivityCreated under the key "alreadyLoaded".
     */
    private boolean alreadyLoaded = false;
    /**
     * Mirrors the last value passed to setRefreshing. onResume skips its fetch while this is true,
     * so a refresh that is already running is not started a second time.
     */
    private boolean displayInProcess = false;
    /**
     * True until the first onFeedRefreshed with the inbox refreshed from the server. Only that
     * result can open the create screen for an empty feed.
     */
    private boolean justLaunched = true;
    /**
     * Null until the first onFeedRefreshed builds it. notifyItemChanged and notifyItemRemoved call
     * it without a check, so they rely on a feed having loaded first.
     */
    private HappeningAdapter guInvitesAdapter;
    /**
     * Assigned inline in onActivityCreated; initInvitesAdapter later registers the adapter on it,
     * which needs onActivityCreated to have run.
     */
    private SmartLoadingOnScrollListener smartLoadingOnScrollListener;
    /**
     * Saved from getActivity in onCreateView. getApplication falls back to it once the fragment is
     * detached, and the flag and block dialogs are built with it.
     */
    private Context context;

    public static HappeningFragment newInstance() {
        return new HappeningFragment();
    }

    @Override
    public void setUpComponent() {
        // Builds the component around a module that wraps this fragment and injects this instance,
        // which is what fills happeningPresenter before onCreate calls it.
        DaggerHappeningComponent.builder()
                .happeningModule(new HappeningModule(this))
                .build().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((GroupUpMain) getContext()).setFriendFeedInterface(this);
        ((GroupUpMain) getContext()).setFriendsCommentsInterface(this);
        setUpComponent();
        happeningPresenter.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A view left over from an earlier instance may still belong to a parent, and a view that
        // already has a parent cannot be added to a new container, so it is detached first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            view = layoutInflater.inflate(R.layout.fragment_group_up_invites, viewGroup, false);
        } catch (InflateException e) {
            // keep the previously inflated view
        }
        // Fills the four upload-panel fields through the generated view binder.
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        // The instance, and so the presenter and adapter fields, is kept across configuration
        // changes.
        setRetainInstance(true);
        context = getActivity();
        scalingUtil = ScalingUtil.getInstance();
        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is told before unbinding, because after unbind the upload-panel fields are
        // null.
        happeningPresenter.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Animation scaleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
        // The list lives in the activity's view tree, so it is looked up only after the activity
        // has created its views.
        guInvitesListView = (RecyclerView) getActivity().findViewById(R.id.gu_invites_list_view);
        RecyclerView.LayoutManager layoutManager;
        // Phones get one vertical column; tablets get a two-column staggered grid.
        if (!GroupUpMain.IS_TABLET) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        guInvitesListView.setLayoutManager(layoutManager);
        sendBroadcast = ((GroupUpMain) getActivity()).sendBroadcast;
        if(guInvitesListView != null) {
            // On a downward scroll the scale-up animation replays only when the button is hidden
            // and nothing is animating it; on an upward scroll a visible button has its animation
            // cleared, but only while attached.
            sendBroadcast.attachToRecyclerView(guInvitesListView, new ScrollDirectionListener() {
                @Override
                public void onScrollDown() {
                    if (!sendBroadcast.isVisible() && sendBroadcast.getAnimation() == null) {
                        sendBroadcast.startAnimation(scaleAnim);
                    }
                }

                @Override
                public void onScrollUp() {
                    if (getActivity() != null) {
                        if (sendBroadcast.isVisible()) {
                            sendBroadcast.clearAnimation();
                        }
                    }
                }
            }, smartLoadingOnScrollListener = new SmartLoadingOnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        sendBroadcast.show();
                        if (sendBroadcast.getAnimation() == null) {
                            sendBroadcast.startAnimation(scaleAnim);
                        }
                    }
                }
            });
        }
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity()
                .findViewById(R.id.invites_fragment_swipe_refresh);
        // Spinner colors come from the wheel_colors array, and a pull-to-refresh calls onRefresh
        // below.
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getIntArray(R.array.wheel_colors));
        swipeRefreshLayout.setOnRefreshListener(this);
        if (savedInstanceState != null) {
            alreadyLoaded = savedInstanceState.getBoolean("alreadyLoaded");
        }
        UserUtil userUtil = UserUtil.getInstance();
        if (userUtil.mId != null) {
            mId = userUtil.mId;
            mUsername = userUtil.mUsername;
            mToken = userUtil.mToken;
            try {
                // The id is "and", then "|" URL-encoded as "%7C", then the device's ANDROID_ID;
                // for an ANDROID_ID of "abc" this gives "and%7Cabc".
                mDeviceid = "and" + URLEncoder.encode("|", "UTF-8")
                        + Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Timber.d("HappeningFragment: %s", "NOT LOGGED IN");
        }
        // Called last, once the list, spinner and user fields are ready.
        happeningPresenter.onActivityCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
        happeningPresenter.onStart();
    }

    @Override
    public void onStop() {
        // The presenter is stopped before the framework stop runs, the reverse of onStart.
        happeningPresenter.onStop();
        super.onStop();
    }

    /**
     * Builds the adapter from the item list, the map of new-comment counts keyed by status id, and
     * the activity's last known location. It wires invite, overflow-menu and footer clicks back
     * into this fragment, attaches the adapter to the list and registers it on the scroll listener
     * for centered-view callbacks.
     */
    private void initInvitesAdapter(List<HappeningItem> guInvitesItems, HashMap<Long,Integer> guNewCommentsMap) {
        guInvitesAdapter =
                new HappeningAdapter(this, guInvitesItems, guNewCommentsMap, ((GroupUpMain) getActivity()).myLastLocation);
        guInvitesAdapter.setOnInviteClickedListener(new HappeningAdapter.OnInviteClickedListener() {
            @Override
            public void onInviteClicked(BroadcastAlertItem broadcastAlertItem) {
                showInviteDialog(broadcastAlertItem.getStatusId(),broadcastAlertItem.getSender().getUserId());
            }
        });

        guInvitesAdapter.setOnOverflowItemClickedListener(new HappeningAdapter.OnOverflowItemClickedListener() {

            @Override
            public void onOverflowItemClicked(int itemId,int position, final BroadcastAlertItem broadcastAlertItem, View view, boolean isSender) {
                handleMenuItemClicked(itemId, broadcastAlertItem, view, isSender, position);
            }
        });
        guInvitesAdapter.setFooterOnClickListener(new HappeningAdapter.FooterOnClickListener() {
            @Override
            public void onFooterClicked() {
                // Jumps to the top without animation, unlike the smooth scroll in onFeedRefreshed.
                guInvitesListView.scrollToPosition(0);
            }
        });
        guInvitesListView.setAdapter(guInvitesAdapter);
        smartLoadingOnScrollListener.setOnViewCenteredListener(guInvitesAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("alreadyLoaded", alreadyLoaded);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for the gallery code, the camera code or 1500 opens the upload panel;
        // cancelled results and other codes only reach super.
        if ((requestCode == GALLERY_INTENT_CODE || requestCode == CAMERA_INTENT_CODE || requestCode == 1500) && resultCode == Activity.RESULT_OK) {
            frameUpload();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ProgressImageView setPreviewImageView() {
        // Null after onDestroyView unbinds the fields.
        return preview;
    }

    @Override
    public void OnImageSelected() {
        frameUpload();
    }

    /**
     * Shows the panel and sets both click listeners again on each call; setting a listener
     * replaces the old one, so repeated picks never stack handlers.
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
                // statusToUploadTo and setAsCover are set by handleMenuItemClicked or
                // onAddPhotoToCarousel before the chooser opens, so they name the status and mode
                // of this upload.
                happeningPresenter.uploadImage(statusToUploadTo, setAsCover, selectedPath, selectedFlickrPhoto, selectedGiphyUrl, replaceCover);
                // The cast below needs the launcher icon to resolve to a bitmap drawable.
                Drawable icon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_launcher);
                NotificationManager mNotifyManager =
                        (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder mBuilder =
                        new Notification.Builder(view.getContext());
                mBuilder
                        .setContentTitle("Uploading Picture to GroupUp")
                        .setContentText("Upload in progress")
                        .setTicker("Uploading Picture to GroupUp")
                        .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                        .setSmallIcon(android.R.drawable.stat_sys_upload);
                // Zero max with indeterminate true shows a spinning bar rather than a percentage.
                mBuilder.setProgress(0, 0, true);
// Issues the notification
                mNotifyManager.notify(777, mBuilder.build());
                // The panel hides as soon as the upload starts; the outcome arrives later through
                // onUploadFinished or onUploadFailed.
                showUploadContainer(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is skipped when the activity is already registered, and onPause unregisters
        // it.
        if (!EventBus.getDefault().isRegistered(getActivity())) {
            EventBus.getDefault().register(getActivity());
        }
        // Fetches only when a location is known and no refresh is running. Example: while
        // setRefreshing(true) is in effect, returning to the screen does not start a second fetch.
        if (((GroupUpMain) getActivity()).myLastLocation != null && !displayInProcess) {
            Timber.d("Should Refresh is: "+shouldRefresh);
                happeningPresenter.fetchGroupUps(false);
                NewUsersInboxTask.getNewUsersInbox(getActivity().getApplicationContext());
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCommentsRefreshed() {
        if (guInvitesAdapter != null) guInvitesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(getActivity());
    }

    @Override
    public GroupUpApplication getApplication() {
        Activity activity = getActivity();
        // Lets upload callbacks that arrive after detach still reach the application through the
        // stored context.
        return (GroupUpApplication) (activity != null ? activity : context).getApplicationContext();
    }

    @Override
    public Context getContext() {
        // Returns the activity, so it is null while detached, and the casts in onCreate depend on
        // the host being GroupUpMain.
        return getActivity();
    }

    /**
     * Pull-to-refresh fetches without asking to scroll.
     */
    public void onRefresh() {
        happeningPresenter.fetchGroupUps(false);
    }

    /**
     * Maps an overflow-menu id to its action for one item; ids not listed here do nothing.
     */
    public void handleMenuItemClicked(int itemId, final BroadcastAlertItem broadcastAlertItem, final View view, boolean isSender, final int position) {
        switch (itemId) {
            case R.id.menu_edit_status:
                Intent intent = new Intent(getContext(), NewBroadcastActivity.class);
                intent.putExtra("status_id", broadcastAlertItem.getStatusId());
                // Started from the activity, so request code 200 returns to the activity's
                // onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, 200);
                break;
            case R.id.menu_edit_activity:
                ((GroupUpMain) getActivity()).editGroupUp(GroupUpMain.EDIT_ACTIVITY, broadcastAlertItem.getStatusId());
                break;
            case R.id.menu_edit_time:
                ((GroupUpMain) getActivity()).editGroupUp(GroupUpMain.EDIT_TIME, broadcastAlertItem.getStatusId());
                break;
            case R.id.menu_edit_place:
                ((GroupUpMain) getActivity()).editGroupUp(GroupUpMain.EDIT_PLACE, broadcastAlertItem.getStatusId());
                break;
            case R.id.popup_share:
                // Without storage permission it only requests the permission and returns without
                // sharing.
                if (PermissionUtils.Storage.checkPermissionGranted(getContext())) {
                    // The sender's profile image URL is asked for at 1200 by 1200 and includes the
                    // sender's image timestamp.
                    shareFeature.shareGenericGroupUp(broadcastAlertItem.getMessage(), broadcastAlertItem.getSender().getFirstName(), ImageLoaderUtil.getProfileUrl(getContext(), broadcastAlertItem.getSender().getUserId(), 1200, 1200, broadcastAlertItem.getSender().getImageTimestamp()), null, null);
                } else {
                    PermissionUtils.Storage.requestPermission(this);
                }
                break;
            case R.id.history_delete:
                // Deletion runs only after confirmation. The list position goes to the presenter
                // along with the status id, and the outcome comes back through onStatusDeleted.
                new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog)
                        .setTitle("Are you sure you want to delete this GroupUp?")
                        .setMessage("You and your tagged friends will no longer be able to see this in their history.")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    happeningPresenter.deleteStatus(broadcastAlertItem.getStatusId(),position);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.popup_flag:
                new AlertDialog.Builder(context, R.style.Theme_GroupUp_AlertDialog)
                        .setTitle("Report this GroupUp")
                        .setMessage("This GroupUp will be reviewed and removed if it has inappropriate content.")
                        .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the flag with the application context; the dialog's
                                // positive button dismisses it by default, so no explicit dismiss
                                // is needed.
                                FlagTask.execute(getActivity().getApplicationContext(), broadcastAlertItem.getStatusId());
                            }
                        })
                        .setNegativeButton("Don't Report", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.popup_block:
                new AlertDialog.Builder(context, R.style.Theme_GroupUp_AlertDialog)
                        .setTitle("Block")
                        .setMessage("Are you sure you wish to stop receiving notifications from this person?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Blocks the sender with the UserBlocked setting's value.
                                happeningPresenter.blockUser(broadcastAlertItem.getSender().getUserId(), BROADCAST_SETTINGS.UserBlocked.getValue());

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.gu_popup_invite:
                showInviteDialog(broadcastAlertItem.getStatusId(),  broadcastAlertItem.getSender().getUserId());
                break;
            case R.id.set_cover:
                setAsCover = true;
                replaceCover = false;
                // replaceCover is true only when the item already has a non-empty image URL.
                // Example: null or "" keeps it false, while "a.jpg" sets it to true.
                if (broadcastAlertItem.getImageUrl() != null && !broadcastAlertItem.getImageUrl().isEmpty()) {
                    replaceCover = true;
                }
                statusToUploadTo = broadcastAlertItem.getStatusId();
                // The picked image then opens the panel through OnImageSelected or
                // onActivityResult.
                showChooserDialog();
                break;
        }
    }

    public void showInviteDialog(long statusId, String senderId) {
        inviteDialogFragment = InviteDialogFragment.newInstance(statusId,senderId);
        // Builds a new dialog on every call and shows it with an empty tag.
        inviteDialogFragment.show(getActivity().getSupportFragmentManager(),"");
    }

    @Override
    public void notifyItemRemoved(int positionRemoved, int count) {
        // Removes the row, then rebinds count rows from that position so the shifted rows redraw.
        // Example: position 2 with count 5 removes row 2 and rebinds rows 2 to 6.
        guInvitesAdapter.notifyItemRemoved(positionRemoved);
        guInvitesAdapter.notifyItemRangeChanged(positionRemoved, count);
    }

    @Override
    public void setRefreshing(final boolean isRefreshing) {
        // The flag changes at once, while the spinner change is posted to the layout's message
        // queue so it runs on the UI thread after any pending layout pass.
        displayInProcess = isRefreshing;
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(isRefreshing);
                                    }
                                }
        );
    }

    @Override
    public void onFeedRefreshed(List<HappeningItem> items, HashMap<Long, Integer> guNewCommentsMap, boolean inboxRefreshed, boolean shouldAnimate) {
        setRefreshing(false);
        // The adapter is rebuilt when it is missing or when the list holds another adapter.
        // Otherwise the new items argument is not passed on, so changes show only if they were
        // made to the list the adapter was built with.
        if (guInvitesAdapter == null || guInvitesListView.getAdapter() != guInvitesAdapter) {
            initInvitesAdapter(items, guNewCommentsMap);
        }
        guInvitesAdapter.notifyDataSetChanged();
        // Only an empty result from the first server refresh opens the create screen, with request
        // code 100. Example: an empty first result with inboxRefreshed false opens nothing and
        // leaves justLaunched true.
        if (justLaunched && inboxRefreshed && items.size() == 0) {
            Intent create = new Intent(getActivity(), NewBroadcastActivity.class);
            create.putExtra("mLocation", ((GroupUpMain) getActivity()).myLastLocation);
            create.putExtra("activity", "CurrentStatusActivity");
            getActivity().startActivityForResult(create, 100);
        } else if(shouldAnimate) {
            guInvitesListView.smoothScrollToPosition(0);
        }
        // Cleared only after a server refresh, so local results before it cannot close the
        // first-launch window.
        if (inboxRefreshed) {
            justLaunched = false;
        }
    }

    @Override
    public void showUploadContainer(boolean show) {
        uploadContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUploadFailed() {
        // Routes through onUploadFinished with a null URL and position, which posts the failure
        // notification and toast and updates no row.
        onUploadFinished(null, 0, 0, 0, null);
    }

    @Override
    public void onUploadFinished(Integer itemPosition, long imageId, int sizeMedia, int media, String imageUrl) {
        NotificationManager mNotifyManager =
                (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder =
                new Notification.Builder(getApplication());

        if (imageUrl != null) {
            if (!imageUrl.equals("ok")) {
                Drawable icon = getApplication().getResources().getDrawable(R.drawable.ic_launcher);
                mBuilder
                        .setContentTitle("Picture Uploaded")
                        .setContentText("Upload complete")
                        .setTicker("Picture Uploaded Succesfully")
                        .setSmallIcon(R.drawable.ic_marker_activity)
                        .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                        .setProgress(0, 0, false);
                mNotifyManager.notify(777, mBuilder.build());
            } else {
                Drawable icon = getApplication().getResources().getDrawable(R.drawable.ic_marker_activity);
                mBuilder
                        .setContentTitle("Picture upload failed.")
                        .setContentText("Upload failed. Please try again.")
                        .setTicker("Picture upload unsuccesful")
                        .setSmallIcon(R.drawable.ic_marker_activity)
                        .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                        .setProgress(0, 0, false);
                mNotifyManager.notify(777, mBuilder.build());
                Toast.makeText(getApplication(), "Your Photo couldn't be uploaded. Please try again.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Drawable icon = getApplication().getResources().getDrawable(R.drawable.ic_marker_activity);
            mBuilder
                    .setContentTitle("Picture upload failed.")
                    .setContentText("Upload failed. Please try again.")
                    .setTicker("Picture upload unsuccesful")
                    .setSmallIcon(R.drawable.ic_marker_activity)
                    .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                    .setProgress(0, 0, false);
            mNotifyManager.notify(777, mBuilder.build());
            Toast.makeText(getApplication(), "Your Photo couldn't be uploaded. Please try again.", Toast.LENGTH_SHORT).show();
        }
        // The row redraw and the presenter's notification refresh run only while attached and when
        // a position was given.
        if (getActivity() != null) {
            if (itemPosition != null) {
                notifyItemChanged(itemPosition);
                happeningPresenter.refreshNotifications(false,true);
            }
        }
    }

    @Override
    public void notifyItemChanged(int position) {
        // Assumes the adapter exists, which holds only after the first feed result.
        guInvitesAdapter.notifyItemChanged(position);
    }

    @Override
    public void onStatusDeleted(String result) {
        // Only a null result or one other than "ok" is reported, as a toast; success is silent
        // here.
        if (result != null) {
            if (!result.equals("ok")) {
                Toast.makeText(getActivity(), "This GroupUp couldn't be deleted. Please try again", Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(getActivity(), "This GroupUp couldn't be deleted. Please try again", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void likeButtonClicked(long statusId) {
        happeningPresenter.likeGroupUp(statusId);
    }

    @Override
    public void onRefreshFeed(boolean scroll) {
        // The scroll flag is passed to the presenter unchanged.
        happeningPresenter.fetchGroupUps(scroll);
    }

    @Override
    public void onRefreshComments(long statusId, boolean showAllComments) {
        happeningPresenter.fetchGroupUpComments(statusId, showAllComments);
    }

    @Override
    public void onAddPhotoToCarousel(long statusId) {
        // Adds to the status's photos rather than setting its cover, then opens the same chooser
        // as set_cover.
        setAsCover = false;
        statusToUploadTo = statusId;
        showChooserDialog();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only passes the result to the base class; nothing here acts on a grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
