/*
 * Feeds a RecyclerView with a list of happening items, showing each broadcast alert as a card and
 * every other item as a back-to-top footer. getItemViewType maps an item to type 1 or 0, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills a card through a chain
 * of setUp helpers; each shows or hides one part of the card, based on the item and on whether the
 * current user sent it. The list, the new-comments map and the carousel and invitee adapters
 * stored on each item are shared with the caller, so taps that change them appear at the next
 * bind. A scroll listener reports the centered card through onViewCentered, which records it and
 * later rebinds the cards around it so only the centered one animates its media.
 */
package com.evtetia.groupup.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.beans.ImageActivityItem;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.interfaces.HappeningItem;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.fragments.BroadcastLikesFragment;
import com.evtetia.groupup.ui.views.HappeningView;
import com.evtetia.groupup.ui.widgets.ExpandableLikesTextView;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.ui.widgets.QuickCommentView;
import com.evtetia.groupup.ui.widgets.SmartLoadingOnScrollListener;
import com.evtetia.groupup.utils.BroadcastAdaptersUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.ScalingUtil;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnViewCenteredListener so the list's scroll listener can tell the adapter which
 * position is centered.
 */
public class HappeningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        SmartLoadingOnScrollListener.OnViewCenteredListener {
    /**
     * The single message code used with scrollingHandler; removing messages by this code cancels
     * any refresh still waiting.
     */
    private static final int HANDLER_MESSAGE = 100;
    final int cardMargin;
    /**
     * The caller's list itself, not a copy. The adapter only reads it, so after the caller adds or
     * removes items it must notify the adapter.
     */
    List<HappeningItem> itemsList;
    /**
     * Position last reported by onViewCentered, and 0 until the first report. Binding reads it to
     * decide whether a card's carousel animates, and scrollingHandler reads it to pick which cards
     * to rebind.
     */
    int centeredViewPosition;
    /**
     * Current user's id, copied once from UserUtil and compared with each sender id to tell
     * whether a card is the user's own.
     */
    String mId;
    String mName;
    String mUsername;
    String TOKEN;
    String mDeviceid;
    Context context;
    /**
     * Time of construction in milliseconds, never refreshed afterwards.
     */
    long now;
    OnInviteClickedListener onInviteClickedListener;
    /**
     * Maps a status id to its count of new comments and is shared with the caller. setUpBadgeCount
     * reads it, and opening a card's comments writes 0 for that status.
     */
    HashMap<Long, Integer> newCommentsMap;
    OnOverflowItemClickedListener onOverflowItemClickedListener;
    FooterOnClickListener footerOnClickListener;

    /**
     * Every BroadcastHolder constructor reloads this, so it ends up holding the animation made
     * with the newest holder. Its end listener rebinds all items.
     */
    Animation heartAnimation;
    private HappeningView happeningView;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter. It rebinds the centered card and its neighbours so the newly centered carousel
     * starts animating and the others stop. Example: centered position 5 rebinds positions 4, 5
     * and 6, while position 0 rebinds only position 0.
     */
    private final Handler scrollingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(centeredViewPosition == 0){
               HappeningAdapter.this.notifyItemChanged(centeredViewPosition);
            }
            else if (centeredViewPosition > 0) {
                HappeningAdapter.this.notifyItemRangeChanged(centeredViewPosition - 1, 3);
            }
            else if (centeredViewPosition == getItemCount() - 1) {
                HappeningAdapter.this.notifyItemRangeChanged(centeredViewPosition - 1, 2);
            }
        }
    };
    /**
     * Drawables for the source line, made once and shared by every card. mutate gives each its own
     * state, so the gray filter does not reach other users of the same resource; guIcon keeps its
     * own colors.
     */
    private final Drawable searchIcon;
    private final Drawable guIcon;
    private final Drawable contactIcon;
    private final Drawable fbIcon;
    private final LayoutInflater mInflater;
    private int avatarDimen;
    private int avatarMargin;
    /**
     * Passed unchanged to the comments screen.
     */
    private final LatLng mLocation;
    float textPromptSize;

    /**
     * The context is taken from happeningView and must be set first, because the inflater,
     * animation, drawables and dimensions below are all read through it. The user fields are
     * copied from UserUtil once and are not refreshed afterwards.
     */
    public HappeningAdapter(HappeningView happeningView, List<HappeningItem> responsesMap,
                            HashMap<Long, Integer> guNewCommentsMap, LatLng mLocation) {
        this.context = happeningView.getContext();
        this.happeningView = happeningView;
        this.itemsList = responsesMap;
        this.newCommentsMap = guNewCommentsMap;
        this.mLocation = mLocation;
        this.now = System.currentTimeMillis();
        mInflater = ((LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        UserUtil userUtil = UserUtil.getInstance();
        mId = userUtil.mId;
        mName = userUtil.firstName;
        String normalUsername = userUtil.mUsername;
        // A null username becomes empty so the encoder gets a string. If encoding still fails,
        // mUsername stays null.
        if (normalUsername == null) normalUsername = "";
        try {
            mUsername = URLEncoder.encode(normalUsername, "UTF-8");
        } catch (UnsupportedEncodingException | NullPointerException e1) {
            e1.printStackTrace();
        }
        TOKEN = userUtil.mToken;
        try {
            // Builds "and", then the URL-encoded separator, then the device's ANDROID_ID.
            // URLEncoder turns "|" into "%7C", so an id abc gives and%7Cabc. If encoding fails,
            // mDeviceid stays null.
            mDeviceid = "and" + URLEncoder.encode("|", "UTF-8") + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        this.cardMargin = ScalingUtil.getInstance().getPixels(12);
        // When the heart animation ends, every item is rebound so the heart, likers line and count
        // changed by the tap are drawn.
        heartAnimation = AnimationUtils.loadAnimation(context, R.anim.heart_anim);
        heartAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchIcon = ContextCompat.getDrawable(context, R.drawable.ic_menu_search).mutate();
        searchIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));
        guIcon = ContextCompat.getDrawable(context, R.drawable.ic_groupup_badge).mutate();
        contactIcon = ContextCompat.getDrawable(context, R.drawable.ic_contact_label).mutate();
        contactIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));
        fbIcon = ContextCompat.getDrawable(context, R.drawable.ic_facebook_white_letter).mutate();
        fbIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.middle_gray), PorterDuff.Mode.SRC_IN));
        avatarDimen = context.getResources().getDimensionPixelSize(R.dimen.history_item_avatar_dimen);
        avatarMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        textPromptSize = context.getResources().getDimension(R.dimen.item_broadcast_invite_prompt_text_size);
    }


    /**
     * Type 1 inflates a broadcast card and type 0 the footer. Any other type returns null, but
     * getItemViewType only produces these two.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_broadcast, parent, false);
            holder = new BroadcastHolder(v);
        } else if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.endless_back_top_layout, parent, false);
            holder = new FooterHolder(v);
        }
        return holder;
    }

    /**
     * Only broadcast alerts are filled here; a footer needs nothing per position because its
     * holder sets itself up when created. Every visible part of a card is set on each pass, shown
     * or hidden, because a recycled holder would otherwise keep the previous item's state.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final HappeningItem item = itemsList.get(position);

        if (item != null && item.isBroadcastAlert()) {
            final BroadcastHolder holder = (BroadcastHolder) viewHolder;
            final BroadcastAlertItem broadcastAlertItem = (BroadcastAlertItem) item;
            // True when the current user sent this alert. It decides the name shown, the menu, the
            // buttons, and which likers and invitee parts appear.
            final boolean isSender = broadcastAlertItem.getSender().getUserId().equals(mId);

            // One tint per position. The time badge, carousel scrim, comment line and
            // comments-screen toolbar all reuse it, so they match within a card.
            final int color = BroadcastAdaptersUtils.getTintColor(position);
            // The stored timestamp is in seconds. Multiplying by 1000L as a long gives
            // milliseconds without int overflow; for example, 1,000 seconds becomes 1,000,000 ms.
            // A stored 0 stays 0, which setUpTimestamp treats as no time.
            long timeLong = broadcastAlertItem.getTimestamp() * 1000L;


            setUpBadgeCount(holder, broadcastAlertItem.getStatusId());
            setUpTimestamp(holder, color, timeLong);
            // fillInviteesLayout runs before setUpButtons below. For a non-sender it leaves
            // inviteePrompt alone and setUpButtons hides it, so dropping that later step would let
            // a recycled sender card's prompt show on someone else's card.
            setUpLikers(holder, broadcastAlertItem, isSender);
            fillInviteesLayout(holder, broadcastAlertItem, isSender);
            setUpSource(holder, broadcastAlertItem);

            // Prepare media item
            setMediaCarousel(position, holder, broadcastAlertItem, color);

            // The comment preview is drawn in the card's tint from the item's comment array.
            holder.quickCommentView.setText(color, broadcastAlertItem.getCommentArray());

            // Path to comments
            holder.quickCommentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the comments for this status with the card's tint and location,
                    // through the context cast to GroupUpMain so the result returns to that
                    // activity. It then sets the status's new-comment count to 0 in the shared
                    // map. No rebind is requested, so the badge hides at the card's next bind.
                    Intent commentIntent = new Intent(context, CommentsActivity.class);
                    long statusId = broadcastAlertItem.getStatusId();
                    commentIntent.putExtra("status_id", statusId);
                    commentIntent.putExtra("toolbar_color", color);
                    commentIntent.putExtra("is_current", true);
                    commentIntent.putExtra("mLocation", mLocation);

                    try {
                        ((GroupUpMain) context).startActivityForResult(commentIntent, CommentsActivity.REQUEST_CODE);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    newCommentsMap.put(statusId, 0);
                }

            });

            if (isSender) {
                holder.nameTextView.setText(R.string.my_groupup);
            } else {
                final User user = broadcastAlertItem.getSender();
                holder.nameTextView.setText(user.getFirstName() + " " + user.getLastName());
            }

            // Location shown only when a place name is set
            if (!broadcastAlertItem.getPlaceName().isEmpty()) {
                holder.locationTextView.setText(broadcastAlertItem.getPlaceName());
                // Visibility is set only when it differs from the wanted value; every helper below
                // uses the same check-then-set pattern.
                if (!(holder.locationTextView.getVisibility() == View.VISIBLE)) {
                    holder.locationTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (!(holder.locationTextView.getVisibility() == View.GONE)) {
                    holder.locationTextView.setVisibility(View.GONE);
                }
            }

            //Avatar handling
            final User sender = setAvatar(holder, broadcastAlertItem);
            //Buttons behavior
            setUpButtons(holder, broadcastAlertItem, color, isSender);

            //Avatar onclick
            if (!isSender) {
                // Opens the sender's profile by user id. The user's own card clears this listener
                // so a recycled holder cannot keep another person's profile link.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent personIntent = new Intent(context, PersonActivity.class);
                        personIntent.putExtra("guId", sender.getUserId());
                        context.startActivity(personIntent);

                    }
                });
            } else {
                holder.avatar.setOnClickListener(null);
            }

            // Cleared on every bind, so the layout itself never reacts to taps.
            holder.broadcastAlertLayout.setOnClickListener(null);

            //Ellipse Button OnClick
            holder.ellipseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popupMenu = new PopupMenu(context, v, GravityCompat.END, R.attr.actionOverflowMenuStyle, 0);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    Menu menu = popupMenu.getMenu();
                    if (!isSender) {
                        inflater.inflate(R.menu.groupup_popup_menu, menu);
                        MenuItem popupShare = menu.findItem(R.id.popup_share);
                        popupShare.setVisible(false);
                    } else {
                        inflater.inflate(R.menu.groupup_popup_menu_host, menu);
                        if (broadcastAlertItem.getImageUrl() != null && !broadcastAlertItem.getImageUrl().isEmpty()) {
                            menu.findItem(R.id.set_cover).setTitle("Edit main photo");
                        }
                        MenuItem popupShare = menu.findItem(R.id.popup_share);

                        popupShare.setVisible(true);
                    }

                    popupMenu.show();

                    // Any chosen entry is forwarded with the position captured at bind time and
                    // the tapped view. The click always counts as handled, even when no listener
                    // is set.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (onOverflowItemClickedListener != null) {
                                onOverflowItemClickedListener.onOverflowItemClicked(id, position, broadcastAlertItem, v, isSender);
                            }
                            return true;
                        }
                    });
                }
            });
        }
    }



    /**
     * Every item that is not a broadcast alert, such as BroadcastFooter, maps to the footer type
     * 0.
     */
    @Override
    public int getItemViewType(int position) {
        HappeningItem item = itemsList.get(position);

        if (item.isBroadcastAlert()) {
            return 1;
        }
        return 0;
    }

    /**
     * Starts an asynchronous Glide load of the sender's profile picture into the avatar and
     * returns the sender for the avatar click. A letter tile made from the sender's names and id
     * shows while loading and stays if loading fails.
     */
    @NonNull
    private User setAvatar(BroadcastHolder holder, BroadcastAlertItem broadcastAlertItem) {
        final User sender = broadcastAlertItem.getSender();

        String imageURL = ImageLoaderUtil.getProfileUrl(context, sender.getUserId(), sender.getImageTimestamp());
        LetterTileProvider letterTileProvider = new LetterTileProvider(context);
        Bitmap letterTile = letterTileProvider.getLetterTile(sender.getFirstName(), sender.getLastName(), sender.getUserId());
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), letterTile);
        BitmapRequestBuilder<String, Bitmap> builder = Glide
                .with(context)
                .load(imageURL)
                .asBitmap()
                .placeholder(drawable)
                .error(drawable);
        // Avoid glide caching custom generated bitmaps
        if (broadcastAlertItem.getSender().getImageTimestamp() == -1) {
            builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        builder.into(holder.avatar);
        return sender;
    }

    /**
     * The first carousel item, cast to ImageActivityItem, takes the card's tint as its scrim. The
     * carousel adapter lives on the item, so its state outlives the recycled holder, and it
     * animates only when this card is the centered one. A null adapter is still set, which clears
     * the previous item's carousel.
     */
    private void setMediaCarousel(int position, BroadcastHolder holder, BroadcastAlertItem broadcastAlertItem, int color) {
        final ArrayList<ImageCarouselItem> carouselItems = broadcastAlertItem.getCarouselItems();

        if (carouselItems != null && !carouselItems.isEmpty()) {
            ImageActivityItem activityItem = (ImageActivityItem) carouselItems.get(0);
            activityItem.setScrimColor(color);
        }

        ImageCarouselAdapter adapter = broadcastAlertItem.getCarouselAdapter();

        if (centeredViewPosition == position) {
            if (adapter != null) {
                adapter.setAnimate(true);
            }
        } else {
            if (adapter != null) {
                adapter.setAnimate(false);
            }
        }

        holder.imageRecyclers.setAdapter(adapter);

    }

    @Override
    public void onViewCentered(int positionCentered) {
        // Stored at once, so any bind from now on already sees the new center.
        centeredViewPosition = positionCentered;
        /***
         * When elements centered on a smooth scroll, multi view holders
         * need to get notified (for FAB, etc). But when the next has already
         * been centered, a flurry of visible changes are seen.
         * -> Wait a moment before updating that element.
         */
        scrollingHandler.removeMessages(HANDLER_MESSAGE);
        // The message's obj carries the position, but handleMessage reads centeredViewPosition
        // instead. Each call cancels the pending refresh, so during a fast scroll only the last
        // centered position is refreshed, 1250 ms after the last call.
        Message message = Message.obtain();
        message.what = HANDLER_MESSAGE;
        message.obj = positionCentered;
        scrollingHandler.sendMessageDelayed(message, 1250);
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }


    /**
     * The likers line shows only when the like count is non-zero and a likers list exists. The
     * sender's card hides the numeric count and other cards show it. Tapping the likers opens a
     * likes dialog, but that listener is attached only when the context is an AppCompatActivity,
     * which supplies the fragment manager.
     */
    private void setUpLikers(final BroadcastHolder holder, final BroadcastAlertItem broadcastAlertItem, boolean isSender) {
        final ArrayList<String> likersArray = broadcastAlertItem.getLikersArray();
        if (broadcastAlertItem.getLikeCount() != 0 && likersArray != null) {
            holder.likesTextView.setLikers(likersArray, TextView.BufferType.NORMAL);
            if (!isSender) {
                holder.pollCountTextView.setText(String.valueOf(broadcastAlertItem.getLikeCount()));
                if (!(holder.pollCountTextView.getVisibility() == View.VISIBLE)) {
                    holder.pollCountTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (!(holder.pollCountTextView.getVisibility() == View.GONE)) {
                    holder.pollCountTextView.setVisibility(View.GONE);
                }
            }
            if(context instanceof AppCompatActivity) {
                holder.likesTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BroadcastLikesFragment likesDialog = BroadcastLikesFragment.newInstance(broadcastAlertItem.getStatusId(), true);
                        likesDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "");
                    }
                });
            }
            // heartIcon is toggled together with likesTextView, and only when likesTextView's
            // visibility changes. The two stay in step only while nothing else sets them
            // separately.
            if (!(holder.likesTextView.getVisibility() == View.VISIBLE)) {
                holder.likesTextView.setVisibility(View.VISIBLE);
                holder.heartIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (!(holder.likesTextView.getVisibility() == View.GONE)) {
                holder.likesTextView.setVisibility(View.GONE);
                holder.heartIcon.setVisibility(View.GONE);
            }
            if (!(holder.pollCountTextView.getVisibility() == View.GONE)) {
                holder.pollCountTextView.setVisibility(View.GONE);
            }
            holder.likesTextView.setOnClickListener(null);
        }
    }

    /**
     * The sender's card shows the invite button, wired to onInviteClickedListener, and hides the
     * heart. Other cards show the heart, filled or outlined by isHearted, hide the invite button
     * and prompt, and get their heart click from setHeartBehavior.
     */
    private void setUpButtons(BroadcastHolder holder, final BroadcastAlertItem broadcastAlertItem, int color, boolean isSender) {
        if (isSender) {
            if (holder.heartButton.getVisibility() == View.VISIBLE) {
                holder.heartButton.setVisibility(View.GONE);
            }
            if (!(holder.inviteButton.getVisibility() == View.VISIBLE)) {
                holder.inviteButton.setVisibility(View.VISIBLE);
            }
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInviteClickedListener != null) {
                        onInviteClickedListener.onInviteClicked(broadcastAlertItem);
                    }
                }
            });
        } else {

            // A fresh mutated drawable on every bind, so changing one button's heart does not
            // reach the shared resource.
            int heartDrawableId = broadcastAlertItem.isHearted() ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline;
            Drawable heart = ContextCompat.getDrawable(context,
                    heartDrawableId).mutate();
            holder.heartButton.setImageDrawable(heart);
            if (!(holder.heartButton.getVisibility() == View.VISIBLE)) {
                holder.heartButton.setVisibility(View.VISIBLE);
            }
            if (holder.inviteButton.getVisibility() == View.VISIBLE) {
                holder.inviteButton.setVisibility(View.GONE);
            }
            if (holder.inviteePrompt.getVisibility() == View.VISIBLE) {
                holder.inviteePrompt.setVisibility(View.GONE);
            }
            setHeartBehavior(holder, broadcastAlertItem);

        }
    }

    /**
     * Maps the source code to an icon and a text. Codes 1 and 4 use the search icon, 2 the app
     * badge, 3 the contact icon and 6 the Facebook icon, each with its own string. Any other code,
     * 5 included, hides both. Example: code 3 shows the contact icon with
     * has_you_in_their_contacts.
     */
    private void setUpSource(BroadcastHolder holder, BroadcastAlertItem broadcastAlertItem) {
        switch (broadcastAlertItem.getBroadcastSource()) {
            case 1:
                if (!(holder.sourceTextView.getVisibility() == View.VISIBLE)) {
                    holder.sourceTextView.setVisibility(View.VISIBLE);
                    holder.sourceIcon.setVisibility(View.VISIBLE);
                }
                holder.sourceIcon.setImageDrawable(searchIcon);
                holder.sourceTextView.setText(R.string.added_via_mutually);
                break;
            case 2:
                if (!(holder.sourceTextView.getVisibility() == View.VISIBLE)) {
                    holder.sourceTextView.setVisibility(View.VISIBLE);
                    holder.sourceIcon.setVisibility(View.VISIBLE);
                }
                holder.sourceIcon.setImageDrawable(guIcon);
                holder.sourceTextView.setText(R.string.added_you_via_profile);
                break;
            case 3:
                if (!(holder.sourceTextView.getVisibility() == View.VISIBLE)) {
                    holder.sourceTextView.setVisibility(View.VISIBLE);
                    holder.sourceIcon.setVisibility(View.VISIBLE);
                }
                holder.sourceIcon.setImageDrawable(contactIcon);
                holder.sourceTextView.setText(R.string.has_you_in_their_contacts);
                break;
            case 4:
                if (!(holder.sourceTextView.getVisibility() == View.VISIBLE)) {
                    holder.sourceTextView.setVisibility(View.VISIBLE);
                    holder.sourceIcon.setVisibility(View.VISIBLE);
                }
                holder.sourceIcon.setImageDrawable(searchIcon);
                holder.sourceTextView.setText(R.string.added_you_via_search);
                break;
            case 6:
                if (!(holder.sourceTextView.getVisibility() == View.VISIBLE)) {
                    holder.sourceTextView.setVisibility(View.VISIBLE);
                    holder.sourceIcon.setVisibility(View.VISIBLE);
                }
                holder.sourceIcon.setImageDrawable(fbIcon);
                holder.sourceTextView.setText(R.string.friends_with_you_on_facebook);
                break;
            default:
                // Icon and text are always shown and hidden together, so the text's visibility
                // stands for both.
                if (holder.sourceTextView.getVisibility() == View.VISIBLE) {
                    holder.sourceTextView.setVisibility(View.GONE);
                    holder.sourceIcon.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Reads the unread count for this status from the shared map; a missing key or a 0 hides the
     * badge. Example: with 42 mapped to 3, status 42 shows "3".
     */
    private void setUpBadgeCount(BroadcastHolder holder, long statusId) {
        int totalCount = 0;
        if (newCommentsMap.containsKey(statusId)) {
            totalCount = newCommentsMap.get(statusId);
        }
        if (totalCount != 0) {
            if (holder.badgeCounter.getVisibility() == View.GONE) {
                holder.badgeCounter.setVisibility(View.VISIBLE);
            }
            holder.badgeCounter.setText(String.valueOf(totalCount));
        } else {
            if (holder.badgeCounter.getVisibility() == View.VISIBLE) {
                holder.badgeCounter.setVisibility(View.GONE);
            }
        }
    }


    /**
     * A time of 0 hides the date. Otherwise the time is formatted as month, day and 12-hour clock
     * in the device's default locale and time zone. A time ahead of the current clock gets a
     * tinted "Future" suffix written as HTML, which is why the text goes through Html.fromHtml.
     */
    @SuppressLint("SimpleDateFormat")
    private void setUpTimestamp(BroadcastHolder holder, int color, long timeLong) {
        Drawable timeBackground = ContextCompat.getDrawable(context, R.drawable.alert_badge_drawable_blue);
        timeBackground.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        if (timeLong != 0) {
            Date date = new Date(timeLong);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a");
            StringBuilder timeText = new StringBuilder(dateFormat.format(date));
            long currentTimeMillis = System.currentTimeMillis();
            // Compared with the clock at bind time, so the suffix stays until the card is bound
            // again after its time has passed.
            if (currentTimeMillis < timeLong) {
                timeText.append(" - <font color='").append(color).append("'>Future</font>");
            }
            holder.dateTextView.setText(Html.fromHtml(timeText.toString()));
            if (holder.dateTextView.getVisibility() == View.GONE)
                holder.dateTextView.setVisibility(View.VISIBLE);
            if (holder.dateTextView.getVisibility() == View.GONE)
                holder.dateTextView.setVisibility(View.VISIBLE);
        } else {
            if (holder.dateTextView.getVisibility() == View.VISIBLE) {
                holder.dateTextView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only an item that is not yet hearted gets a click action. It marks the item locally,
     * animates, reports the like through happeningView, and adds the current user to the likers
     * with a count of +1. The tap removes the listener, so a second tap does nothing.
     */
    public void setHeartBehavior(final BroadcastHolder holder, final BroadcastAlertItem broadcastAlertItem) {
        if (!broadcastAlertItem.isHearted()) {
            holder.heartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The flag is set before the drawable is picked, so the selection below always
                    // yields the filled heart.
                    broadcastAlertItem.setIsHearted(true);
                    holder.heartButton.setOnClickListener(null);
                    int heartDrawableId = broadcastAlertItem.isHearted() ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline;
                    Drawable heart = ContextCompat.getDrawable(context,
                            heartDrawableId).mutate();
                    holder.heartButton.setImageDrawable(heart);
                    // The like is reported and the liker name and count are updated at once, all
                    // before the animation ends. The animation's end listener then rebinds the
                    // list, which draws the new likers line and count.
                    v.startAnimation(heartAnimation);
                    happeningView.likeButtonClicked(broadcastAlertItem.getStatusId());
                    broadcastAlertItem.addLiker(UserUtil.getInstance().firstName +" "+UserUtil.getInstance().lastName);
                    broadcastAlertItem.setLikeCount(broadcastAlertItem.getLikeCount()+1);
                }
            });
        } else {
            holder.heartButton.setOnClickListener(null);
        }
    }

    /**
     * With any invites, the tagged-users adapter stored on the item fills the horizontal invitee
     * list and the prompt hides. With none, the sender's card shows the prompt, wired to the same
     * invite listener as the invite button. For other cards only the list's adapter is cleared,
     * and its visibility is left as it was.
     */
    private void fillInviteesLayout(BroadcastHolder holder, final BroadcastAlertItem broadcastAlertItem, boolean isSender) {
        if (broadcastAlertItem.getInviteCount() != 0) {
            if (!(holder.inviteeRecyclerview.getVisibility() == View.VISIBLE)) {
                holder.inviteeRecyclerview.setVisibility(View.VISIBLE);
            }
            if (!(holder.inviteePrompt.getVisibility() == View.GONE)) {
                holder.inviteePrompt.setVisibility(View.GONE);
            }
            holder.inviteeRecyclerview.setAdapter(broadcastAlertItem.getTaggedUsersAdapter());
        } else {
            if (isSender) {
                if (!(holder.inviteeRecyclerview.getVisibility() == View.GONE)) {
                    holder.inviteeRecyclerview.setVisibility(View.GONE);
                }
                if (!(holder.inviteePrompt.getVisibility() == View.VISIBLE)) {
                    holder.inviteePrompt.setVisibility(View.VISIBLE);
                }
                holder.inviteePrompt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onInviteClickedListener != null) {
                            onInviteClickedListener.onInviteClicked(broadcastAlertItem);
                        }
                    }
                });
                holder.inviteeRecyclerview.setAdapter(null);

            } else {
                holder.inviteeRecyclerview.setAdapter(null);
            }
        }
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue. Example: alpha 128 with factor
     * 0.5 gives Math.round(64.0) = 64. A factor from 0 to 1 keeps the result within 0 to 255.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }


    /**
     * Listeners may stay unset; each place that uses one checks for null first.
     */
    public void setOnInviteClickedListener(OnInviteClickedListener onInviteClickedListener) {
        this.onInviteClickedListener = onInviteClickedListener;
    }

    public void setOnOverflowItemClickedListener(OnOverflowItemClickedListener onOverflowItemClickedListener) {
        this.onOverflowItemClickedListener = onOverflowItemClickedListener;
    }

    public void setFooterOnClickListener(FooterOnClickListener footerOnClickListener) {
        this.footerOnClickListener = footerOnClickListener;
    }

    public interface OnInviteClickedListener {
        void onInviteClicked(BroadcastAlertItem item);
    }

    public interface OnOverflowItemClickedListener {
        void onOverflowItemClicked(int id, int position, BroadcastAlertItem item, View view, boolean isSender);
    }


    /**
     * A list entry with no data that lands on the footer type, since isBroadcastAlert is false.
     */
    public static class BroadcastFooter implements HappeningItem {

        @Override
        public boolean isFooter() {
            return true;
        }

        @Override
        public boolean isBroadcastAlert() {
            return false;
        }
    }

    /**
     * Inner class, so the click reads footerOnClickListener at tap time and a listener set after
     * the holder exists still works.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        public FooterHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
            footerText = (TextView) itemView.findViewById(R.id.endless_back_top_textview);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footerOnClickListener != null) {
                        footerOnClickListener.onFooterClicked();
                    }
                }
            });
        }
    }

    public interface FooterOnClickListener {
        void onFooterClicked();
    }

    private class SectionHolder {
        TextView sectionTitle;
    }

    /**
     * Inner class, so it can reach the adapter's context, heartAnimation and notifyDataSetChanged.
     */
    public class BroadcastHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.broadcast_alert_w_photo_linear_layout)
        LinearLayout broadcastAlertLayout;
        @Bind(R.id.broadcast_alert_name_textview)
        TextView nameTextView;
        @Bind(R.id.broadcast_alert_date_textview)
        TextView dateTextView;
        @Bind(R.id.broadcast_alert_badge_counter)
        TextView badgeCounter;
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
        CardView cardView;
        @Bind(R.id.broadcast_item_comment_view)
        QuickCommentView quickCommentView;

        public BroadcastHolder(View itemView) {
            super(itemView);
            // Fills every @Bind field; it must run before the lines below use imageRecyclers,
            // inviteeRecyclerview and nameTextView.
            ButterKnife.bind(this, itemView);

            // Horizontal orientation
            imageRecyclers.setLayoutManager(new LinearLayoutManager(context, 0, false));
            inviteeRecyclerview.setLayoutManager(new LinearLayoutManager(context, 0, false));
            // Replaces the adapter-wide heartAnimation with one whose end listener also rebinds
            // all items. Each new holder therefore swaps the instance that every later heart tap
            // starts.
            heartAnimation = AnimationUtils.loadAnimation(context, R.anim.heart_anim);
            heartAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Before Lollipop, the name is forced to sans-serif.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                nameTextView.setTypeface(Typeface.SANS_SERIF);
        }
    }
}
