/*
 * Shows one broadcast status in full: a toolbar header, the sender's avatar and name, place, time,
 * how the sender reached the user, invitees, images, likes and comments. onCreateView reads the
 * status and notification ids from the host activity's intent and marks the notification read. It
 * then binds views and builds the Dagger component that injects detailPresenter, and every later
 * lifecycle callback forwards to that presenter. Data arrives through the DiscoverDetailView
 * callbacks, chiefly onStatusLoaded, which fills every view and wires the like, invite, flag and
 * comment actions. A successful like sets the activity result.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.beans.ImageActivityItem;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.di.DiscoverDetailModule;
import com.evtetia.groupup.di.components.DaggerDiscoverDetailComponent;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.presenters.DiscoverDetailPresenter;
import com.evtetia.groupup.tasks.FlagTask;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.adapters.ImageCarouselAdapter;
import com.evtetia.groupup.ui.base.RxFragment;
import com.evtetia.groupup.ui.views.DiscoverDetailView;
import com.evtetia.groupup.ui.widgets.ExpandableLikesTextView;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.ui.widgets.QuickCommentView;
import com.evtetia.groupup.utils.BroadcastAdaptersUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import rx.Subscription;

public class DiscoverDetailActivityFragment extends RxFragment implements DiscoverDetailView {

    /**
     * Intent extra keys read from the host activity's intent. EXTRA_STATUS_ID is also the key
     * onLikeSuccess uses to write the status id back.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_STATUS_ID = "status_id";

    public static final String EXTRA_THREAD_EDITED = "thread_edited";
    private static final int SUGGESTION_TEXT_CHANGED = 100;
    public boolean isRefreshing = false;
    @Bind(R.id.fragment_discover_detail_toolbar)
    Toolbar toolbar;
    @Bind(R.id.fragment_discover_detail_activity)
    TextView toolbarTitle;
    @Bind(R.id.fragment_discover_detail_subtitle)
    TextView toolbarSubTitle;
    @Bind(R.id.progress_layout)
    View progressLayout;
    @Bind(R.id.fragment_discover_root_layout)
    View rootLayout;
    @Bind(R.id.broadcast_alert_w_photo_linear_layout)
    LinearLayout broadcastAlertLayout;
    @Bind(R.id.broadcast_alert_name_textview)
    TextView nameTextView;
    @Bind(R.id.broadcast_alert_date_textview)
    TextView dateTextView;
    @Bind(R.id.broadcast_alert_location_textview)
    TextView locationTextView;
    @Bind(R.id.broadcast_alert_via_textview)
    TextView sourceTextView;
    @Bind(R.id.broadcast_alert_via_icon)
    ImageView sourceIcon;
    @Bind(R.id.broadcast_alert_ellipse)
    ImageButton ellipseButton;
    @Bind(R.id.broadcast_likers_count_textview)
    TextView pollCountTextView;
    @Bind(R.id.sender_avatar)
    RoundedImageView avatar;
    @Bind(R.id.broadcast_alert_heart_button)
    ImageButton heartButton;
    @Bind(R.id.broadcast_alert_invite_button)
    ImageButton inviteButton;
    @Bind(R.id.broadcast_alert_likes_textview)
    ExpandableLikesTextView likesTextView;
    @Bind(R.id.broadcast_heart_icon)
    ImageView heartIcon;
    @Bind(R.id.broadcast_alert_invitee_prompt)
    TextView inviteePrompt;
    @Bind(R.id.broadcast_alert_invitee_rv)
    RecyclerView inviteeRecyclerview;
    @Bind(R.id.broadcast_alert_image_recycler)
    RecyclerView imageRecyclers;
    @Bind(R.id.broadcast_item_cardview)
    FrameLayout cardView;
    @Bind(R.id.broadcast_item_comment_view)
    QuickCommentView quickCommentView;
    @Bind(R.id.broadcast_alert_badge_counter)
    TextView badgeCounter;
    public static final int REQUEST_DISCOVER_DETAIL = 133;
    Pattern placePattern;
    Pattern mentionPattern;
    /**
     * The status shown here, read from the intent in onCreateView; it is 0 when the extra is
     * missing.
     */
    long statusId;
    /**
     * Injected by setUpComponent during onCreateView. Every lifecycle override below dereferences
     * it, so they rely on onCreateView having run first.
     */
    DiscoverDetailPresenter detailPresenter;
    /**
     * Starts empty and is passed to the component as is in onCreateView. onStatusLoaded works with
     * its own local senderId taken from the loaded status.
     */
    private String senderId = "";
    /**
     * Set by checkStatusVisibility before the component is built; it is true when the status has
     * no local row.
     */
    boolean isPublic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity's intent is read, so the fragment needs an activity started with these
        // extras. A missing status id gives 0.
        Intent startIntent = getActivity().getIntent();
        statusId = startIntent.getLongExtra(EXTRA_STATUS_ID, 0);

        long notificationId = startIntent.getLongExtra(EXTRA_NOTIFICATION_ID, 0);
        // Zero means no notification led here, so nothing is marked read.
        if (notificationId != 0) {
            // mark the notification read
            NotificationsContract.markNotificationRead(notificationId);
        }

        // Matches @ followed by letters, digits, underscores or hyphens; for example "@sam_1"
        // captures "sam_1". placePattern does the same with #.
        mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        placePattern = Pattern.compile("#([A-Za-z0-9_-]+)");

        View root = inflater.inflate(R.layout.fragment_discover_detail, container, false);
        // Binding comes before setUpComponent so the fields already exist when the presenter is
        // created with this view.
        ButterKnife.bind(this, root);

        // Must run before setUpComponent, because isPublic is handed to the module by value;
        // computing it later would not reach the presenter.
        checkStatusVisibility();

        setUpComponent(statusId, senderId, true, isPublic);
        return root;
    }

    private void checkStatusVisibility() {
        // Reads is_public from the first row of the local broadcast lookup. A stored 1 means
        // public and any other value private; no row at all counts as public. The cursor is closed
        // on both paths.
        Cursor cursor = BroadcastContract.getBroadcastById(statusId);
        if (cursor.moveToFirst()) {
            isPublic = cursor.getInt(cursor.getColumnIndex("is_public")) == 1;
        }else{
            isPublic = true;
        }
        cursor.close();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDefaultDisplayHomeAsUpEnabled(true);
        }
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public GroupUpApplication getApplication() {
        // Casts the application context, so the app must run as GroupUpApplication or this throws
        // ClassCastException.
        return (GroupUpApplication) getActivity().getApplicationContext();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each lifecycle override calls super first and then forwards to the presenter, so the
        // presenter sees the callbacks in the fragment's own order.
        detailPresenter.onActivityCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
        detailPresenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        detailPresenter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        detailPresenter.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        detailPresenter.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        detailPresenter.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        detailPresenter.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The presenter receives only the request and result codes; the returned Intent goes to
        // super alone. Results from the CommentsActivity started in onStatusLoaded arrive here.
        detailPresenter.onActivityResult(requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUpComponent(long statusId, String senderId, boolean isCurrent, boolean isPublic) {
        // Builds a fresh component on each call and injects this fragment. The module gets this
        // fragment as the view plus the status id, sender id, current flag and visibility, so
        // those values must be settled before the call.
        DaggerDiscoverDetailComponent.builder()
                .discoverDetailModule(new DiscoverDetailModule(
                        this,
                        statusId,
                        senderId,
                        isCurrent,
                        isPublic)).build().inject(this);
    }

    @Override
    public void addSubscription(Subscription subscription) {

    }

    @Override
    public void onStatusLoaded(final BroadcastAlertItem status) {
        // set header values and hide the progress bar
        toolbarTitle.setText(status.getMessage());
        String friendCount = "";
        int taggedCount = status.getInviteCount();
        // Example: 3 invitees give " + 3", so the subtitle reads the first and last name followed
        // by " + 3". Zero invitees leave just the name.
        if (taggedCount != 0) {
            friendCount = " + " + taggedCount;
        }
        final User user = status.getSender();
        final String senderId = user.getUserId();
        toolbarSubTitle.setText(user.getFirstName() + " " + user.getLastName() + friendCount);
        progressLayout.setVisibility(View.GONE);
        final Animation heartAnimation = AnimationUtils.
                loadAnimation(getContext(), R.anim.heart_anim);

        // The letter tile built from the sender's names and id serves as both placeholder and
        // error image. The avatar therefore shows the tile while loading and after a failed load.
        String imageURL = ImageLoaderUtil.getProfileUrl(getContext(), user.getUserId(), user.getImageTimestamp());
        LetterTileProvider tileProvider = new LetterTileProvider(getContext());
        Bitmap letterTile = tileProvider.getLetterTile(user.getFirstName(), user.getLastName(), user.getUserId());

        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), letterTile);

        BitmapRequestBuilder<String, Bitmap> builder = Glide.with(getContext())
                .load(imageURL)
                .asBitmap()
                .placeholder(drawable)
                .error(drawable);
        // An image timestamp of -1 turns off Glide's disk cache for this request, so the image is
        // fetched again rather than read from disk.
        if (user.getImageTimestamp() == -1) {
            builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        builder.into(avatar);

        // Tapping opens the sender's profile only when the sender is someone else; for one's own
        // status no avatar listener is set here.
        if (!senderId.equals(UserUtil.getInstance().mId)) {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PersonActivity.class);
                    intent.putExtra("guId", senderId);
                    getContext().startActivity(intent);
                }
            });
        }
        // Tint index 0 gives the one color reused for the first carousel image's scrim, the quick
        // comment view and the comments screen toolbar.
        final int color = BroadcastAdaptersUtils.getTintColor(0);
        boolean isSender = user.getUserId().equals(UserUtil.getInstance().mId);

        nameTextView.setText(user.getFirstName() + " " + user.getLastName());
        // getPlaceName must not return null, since isEmpty is called on it. An empty place hides
        // the location line.
        if (!status.getPlaceName().isEmpty()) {
            locationTextView.setText(status.getPlaceName());
            if (locationTextView.getVisibility() != View.VISIBLE) {
                locationTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (locationTextView.getVisibility() != View.GONE) {
                locationTextView.setVisibility(View.GONE);
            }
        }

        // The status timestamp is in seconds. Multiplying by 1000L converts it to milliseconds in
        // long arithmetic, e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms. A zero timestamp
        // hides the date line.
        long timeLong = status.getTimestamp() * 1000L;

        Drawable alertDrawable = ContextCompat.getDrawable(getContext(), R.drawable.alert_badge_drawable_blue);
        alertDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        if (timeLong != 0) {
            Date date = new Date(timeLong);
            // Formats as short month, two-digit day, then 12-hour time with AM/PM, using the
            // default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, h:mm a");
            String dateStr = simpleDateFormat.format(date);
            dateTextView.setText(dateStr);

            if (dateTextView.getVisibility() == View.GONE) {
                dateTextView.setVisibility(View.VISIBLE);
            }

            if (dateTextView.getVisibility() == View.GONE) {
                dateTextView.setVisibility((View.VISIBLE));
            }
        } else {
            if (dateTextView.getVisibility() == View.VISIBLE) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        // The like count and likers are handled separately; see setPollVies.
        setPollVies(status, isSender);

        // With invitees, the horizontal invitee list replaces the prompt. With none, both views
        // are left as they are.
        if (status.getInviteCount() != 0) {
            if (inviteeRecyclerview.getVisibility() != View.VISIBLE) {
                inviteeRecyclerview.setVisibility(View.VISIBLE);
            }
            if (inviteePrompt.getVisibility() != View.GONE) {
                inviteePrompt.setVisibility(View.GONE);
            }
            // 0 = horizontal orientation
            inviteeRecyclerview.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
            inviteeRecyclerview.setAdapter(status.getTaggedUsersAdapter());
        }

        // Source values: 1 and 4 share the gray search icon with different text, 2 uses the
        // untinted badge icon, 3 the contact icon and 6 the Facebook icon. Any other value,
        // including 5, hides the source line. The text and icon are toggled together, so they are
        // taken to share one visibility.
        switch (status.getBroadcastSource()) {
            case 1:
                if (sourceTextView.getVisibility() != View.VISIBLE) {
                    sourceTextView.setVisibility(View.VISIBLE);
                    sourceIcon.setVisibility(View.VISIBLE);
                }

                // mutate gives this view its own drawable state, so the color filter does not tint
                // other users of the same resource.
                Drawable sIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_search).mutate();
                sIcon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));
                sourceIcon.setImageDrawable(sIcon);
                sourceTextView.setText(R.string.added_via_mutually);
                break;
            case 2:
                if (sourceTextView.getVisibility() != View.VISIBLE) {
                    sourceTextView.setVisibility(View.VISIBLE);
                    sourceIcon.setVisibility(View.VISIBLE);
                }

                Drawable gIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_groupup_badge).mutate();
                sourceIcon.setImageDrawable(gIcon);
                sourceTextView.setText(R.string.added_you_via_profile);
                break;
            case 3:
                if (sourceTextView.getVisibility() != View.VISIBLE) {
                    sourceTextView.setVisibility(View.VISIBLE);
                    sourceIcon.setVisibility(View.VISIBLE);
                }

                Drawable cIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_contact_label).mutate();
                cIcon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));
                sourceIcon.setImageDrawable(cIcon);
                sourceTextView.setText(R.string.has_you_in_their_contacts);
                break;
            case 4:
                if (sourceTextView.getVisibility() != View.VISIBLE) {
                    sourceTextView.setVisibility(View.VISIBLE);
                    sourceIcon.setVisibility(View.VISIBLE);
                }

                Drawable searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_search).mutate();
                searchIcon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));
                sourceIcon.setImageDrawable(searchIcon);
                sourceTextView.setText(R.string.added_you_via_search);
                break;
            case 6:
                if (sourceTextView.getVisibility() != View.VISIBLE) {
                    sourceTextView.setVisibility(View.VISIBLE);
                    sourceIcon.setVisibility(View.VISIBLE);
                }
                Drawable fbIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_facebook_white_letter).mutate();
                fbIcon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));

                sourceIcon.setImageDrawable(fbIcon);
                sourceTextView.setText(R.string.friends_with_you_on_facebook);
                break;
            default:
                if (sourceTextView.getVisibility() == View.VISIBLE) {
                    sourceTextView.setVisibility(View.GONE);
                    sourceIcon.setVisibility(View.GONE);
                }
                break;
        }

        final ArrayList<ImageCarouselItem> carouselItems = status.getCarouselItems();
        // Only the first carousel item gets the scrim color, and it must be an ImageActivityItem
        // or the cast throws ClassCastException. A null or empty list skips this step.
        if (carouselItems != null && !carouselItems.isEmpty()) {
            ImageActivityItem imageItem = (ImageActivityItem) carouselItems.get(0);
            imageItem.setScrimColor(color);
        }
        ImageCarouselAdapter adapter = status.getCarouselAdapter();
        // The adapter comes from the status object itself, and animation is switched on before it
        // is attached.
        adapter.setAnimate(true);
        imageRecyclers.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
        imageRecyclers.setAdapter(adapter);

        // Chosen from the status's hearted state before any click; it is used only in the viewer
        // branch below.
        int heartRes = status.isHearted() ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline;

        // The owner cannot heart their own status and gets the invite button instead. Other users
        // get the heart and lose the invite button.
        if (status.getSender().getUserId().equals(UserUtil.getInstance().mId)) {
            heartButton.setVisibility(View.GONE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInviteDialog(statusId, status.getSender().getUserId());
                }
            });
        } else {
            Drawable heart = ContextCompat.getDrawable(getContext(), heartRes);
            heartButton.setImageDrawable(heart.mutate());
            inviteButton.setVisibility(View.GONE);
            heartButton.setVisibility(View.VISIBLE);
            if (!status.isHearted()) {
                // A one-shot handler: it clears itself first, then updates the local status and
                // the like views at once, before the presenter's result is known. For example, a
                // like count of 2 becomes 3 and the current user's name joins the likers. A status
                // that is already hearted gets no handler.
                heartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        status.setIsHearted(true);
                        heartButton.setOnClickListener(null);

                        // isHearted was just set to true, so this picks the filled heart.
                        int likeRes = status.isHearted() ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline;
                        Drawable likeDrawable = ContextCompat.getDrawable(getContext(), likeRes).mutate();
                        heartButton.setImageDrawable(likeDrawable);
                        v.startAnimation(heartAnimation);
                        detailPresenter.onLikePressed();
                        status.addLiker(UserUtil.getInstance().firstName + " " + UserUtil.getInstance().lastName);
                        status.setLikeCount(status.getLikeCount() + 1);
                        likesTextView.setLikers(status.getLikersArray(), TextView.BufferType.NORMAL);
                        pollCountTextView.setText(String.valueOf(status.getLikeCount()));
                        likesTextView.setVisibility(View.VISIBLE);
                        pollCountTextView.setVisibility(View.VISIBLE);
                        heartIcon.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                heartButton.setOnClickListener(null);
            }
        }

        // The overflow menu is offered only to non-owners, with share and block hidden; the
        // remaining flag item goes to handleMenuItemClicked. Owners do not see the button.
        if (!isSender) {
            ellipseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    Menu menu = popupMenu.getMenu();
                    inflater.inflate(R.menu.groupup_popup_menu, menu);
                    menu.findItem(R.id.popup_share).setVisible(false);
                    menu.findItem(R.id.popup_block).setVisible(false);
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            handleMenuItemClicked(item.getItemId(), status);
                            return true;
                        }
                    });
                }
            });
        } else {
            ellipseButton.setVisibility(View.GONE);
        }

        // Tapping opens the full comments for this status with the same tint. The result comes
        // back through onActivityResult and so reaches the presenter.
        quickCommentView.setText(color, status.getCommentArray());
        quickCommentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CommentsActivity.class);
                long sId = status.getStatusId();
                intent.putExtra("status_id", sId);
                intent.putExtra("toolbar_color", color);
                intent.putExtra("is_current", true);
                try {
                    startActivityForResult(intent, CommentsActivity.REQUEST_CODE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // The badge counter is always hidden on this screen.
        badgeCounter.setVisibility(View.GONE);
    }

    /**
     * Shows likers and count when there is at least one like and the likers list is non-null.
     * Otherwise it hides the likes line, heart icon and count and removes the likes click handler.
     * The numeric count appears only for non-senders: a count of 4 shows "4" to a viewer and stays
     * hidden for the sender. heartIcon follows the visibility of likesTextView.
     */
    private void setPollVies(final BroadcastAlertItem status, boolean isSender) {
        final ArrayList<String> likersArray = status.getLikersArray();
        if (status.getLikeCount() == 0 || likersArray == null) {
            if (likesTextView.getVisibility() != View.GONE) {
                likesTextView.setVisibility(View.GONE);
                heartIcon.setVisibility(View.GONE);
            }
            if (pollCountTextView.getVisibility() != View.GONE) {
                pollCountTextView.setVisibility(View.GONE);
            }

            likesTextView.setOnClickListener(null);
        } else {
            likesTextView.setLikers(likersArray, TextView.BufferType.NORMAL);
            if (!isSender) {
                pollCountTextView.setText(String.valueOf(status.getLikeCount()));
                // 0 is the value of View.VISIBLE.
                if (pollCountTextView.getVisibility() != 0) {
                    pollCountTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (pollCountTextView.getVisibility() != View.GONE) {
                    pollCountTextView.setVisibility(View.GONE);
                }
            }
            // The likes dialog needs an AppCompatActivity's fragment manager; in any other context
            // the likes line stays unclickable.
            if (getContext() instanceof AppCompatActivity) {
                likesTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BroadcastLikesFragment likesDialog = BroadcastLikesFragment.newInstance(status.getStatusId(), true);
                        likesDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "");
                    }
                });
            }
            if (likesTextView.getVisibility() != View.VISIBLE) {
                likesTextView.setVisibility(View.VISIBLE);
                heartIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the flag item is handled. It asks for confirmation and, on Report, runs FlagTask for
     * the status with the application context. Any other id does nothing.
     */
    public void handleMenuItemClicked(int itemId, final BroadcastAlertItem status) {
        switch (itemId) {
            case R.id.popup_flag:
                new AlertDialog.Builder(getContext(), R.style.Theme_GroupUp_AlertDialog)
                        .setTitle("Report this GroupUp")
                        .setMessage("This GroupUp will be reviewed and removed if it has inappropriate content.")
                        .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlagTask.execute(getActivity().getApplicationContext(), status.getStatusId());
                            }
                        })
                        .setNegativeButton("Don't Report", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLikeSuccess() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_STATUS_ID, statusId);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void showErrorToast() {
        Toast.makeText(getApplication(), R.string.request_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the invite dialog for the owner. When the dialog is dismissed, the presenter's
     * onResume runs again, the same step the fragment's own onResume triggers.
     */
    public void showInviteDialog(final long statusId, String senderId) {
        InviteDialogFragment inviteDialogFragment = InviteDialogFragment.newInstance(statusId, senderId);
        inviteDialogFragment.show(getActivity().getSupportFragmentManager(), "people_dialog");
        inviteDialogFragment.setDialogDismissListener(new InviteDialogFragment.OnDialogDismissListener() {
            @Override
            public void onDismiss() {
                detailPresenter.onResume();
            }
        });
    }
}
