/*
 * Binds a status's comments to RecyclerView rows and picks a plain layout or a place layout for
 * each item. getItemViewType looks for a "places" key in each comment's mentions JSON,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder runs shared helpers
 * (sender, time, highlight, avatar) and then the helpers for that type. The static setMentions
 * turns the mentions JSON into clickable spans, and the one shared MentionMovementMethod turns
 * taps on those spans into a person screen or a map directions intent. Callers register long-click
 * and overflow listeners and may set one highlighted comment id. The listeners are read when a
 * click happens and the highlight when a row binds, so rows must be rebound for a highlight change
 * to show.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.activities.ImageViewer;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.widgets.CommentEditText;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.utils.DateTimeUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import in.uncod.android.bypass.Bypass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CommentsAdapter extends android.support.v7.widget.RecyclerView.Adapter<android.support
        .v7.widget.RecyclerView.ViewHolder> {
    /**
     * Background for the row whose id equals highlightedComment; every other row is set to
     * transparent, so a recycled row loses an old highlight.
     */
    private static final int HIGHLIGHT_COLOR = 0xfff0f1f3;
    /**
     * Largest vertical finger travel, in pixels, between down and up that MentionMovementMethod
     * still treats as a tap on a span.
     */
    private static final int MOVEMENT_THRESHOLD = 50;
    final long statusId;
    /**
     * True when the current user hosts this status; it shows the overflow menu on every row and
     * the invite item on other people's comments.
     */
    final boolean isHost;
    /**
     * Whether the current user is listed as a guest of statusId, looked up once when the adapter
     * is built.
     */
    final boolean isGuest;
    Context context;
    /**
     * Backing list read by position; it is the caller's own list, so the caller's changes show
     * here once the adapter is notified.
     */
    ArrayList<Comment> items;
    CommentLongClickListener onCommentLongClickListener;
    /**
     * One instance shared by every text view that shows mention spans, so its touch state is
     * shared too.
     */
    MentionMovementMethod mentionMovementMethod;
    Bypass bypass;
    CommentOverflowClickListener onCommentOverflowClickListener;
    /**
     * Id of the comment to tint; 0 means no comment is highlighted.
     */
    long highlightedComment;
    /**
     * Y of the last ACTION_DOWN seen by mentionMovementMethod; it sits on the adapter, so every
     * row using that method shares it.
     */
    int initDownY;

    /**
     * Keeps the list and flags, then creates the shared mention handler and a Bypass instance; the
     * guest check uses the current user's id from UserUtil, so that user must be set before
     * construction.
     */
    public CommentsAdapter(Context context, long statusId, boolean isHost, ArrayList<Comment>
            items) {
        this.context = context;
        this.statusId = statusId;
        this.items = items;
        this.isHost = isHost;
        this.mentionMovementMethod = new MentionMovementMethod();
        this.bypass = new Bypass(context);
        this.isGuest = InviteRecipientContract.isGuests(statusId, UserUtil.getInstance().mId);
    }

    /**
     * View type 0 inflates item_comment and any other type inflates item_comment_place; each
     * holder stores its type so onBindViewHolder can branch on the holder itself.
     */
    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                int viewType) {
        CommentHolder commentHolder;
        if (viewType == CommentHolder.TYPE) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            commentHolder = new CommentHolder(convertView, viewType);
        } else {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment_place, parent, false);
            commentHolder = new PlaceCommentHolder(convertView, viewType);
        }
        return commentHolder;
    }

    /**
     * Resolves the sender, current-user status and avatar tile once, then branches on the holder's
     * type: normal rows show either text or media, and place rows add the place card and always
     * render mention spans.
     */
    @Override
    public void onBindViewHolder(final android.support.v7.widget.RecyclerView
                                         .ViewHolder viewHolder, final int position) {

        final Comment comment = items.get(position);
        User sender = comment.getSender();
        // Decides long-press handling and edit rights in setUpOverflowMenu.
        boolean isSender = UserUtil.getInstance().mId.equals(sender.getUserId());
        String url = ImageLoaderUtil.getProfileUrl(context, sender.getUserId());
        // A new tile is built on each bind from the sender's names and id, and setSenderInfo uses
        // it as both placeholder and error image.
        LetterTileProvider letterTileProvider = new LetterTileProvider(context);
        Bitmap letterTile = letterTileProvider.getLetterTile(sender.getFirstName(), sender
                .getLastName(), sender.getUserId());
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), letterTile);
        final CommentHolder holder = (CommentHolder) viewHolder;
        if (holder.getViewType() == CommentHolder.TYPE) {
            setSenderInfo(comment, url, drawable, holder);
            setTimeStamp(comment, holder);
            higlightComment(comment, holder);
            setAvatarClickListener(comment, holder);
            // Only type "text" shows the text view; every other type is treated as media whose URL
            // is the comment body.
            if (comment.getType().equals("text")) {
                // Without mentions the raw text gets the standard link handling; with mentions it
                // gets spans and the custom movement method that opens people and places.
                if (comment.getMentions().isEmpty()) {
                    holder.commentTextView.setText((comment.getComment()));
                    holder.commentTextView.setMovementMethod(LinkMovementMethod
                            .getInstance());
                } else {
                    holder.commentTextView.setText(setMentions(comment));
                    holder.commentTextView.setMovementMethod(mentionMovementMethod);
                }

                // Rows are recycled between text and media comments, so both views' visibility is
                // set on each bind; otherwise a reused row could keep the previous comment's image
                // or text.
                if (holder.progressImageView.getVisibility() == View.VISIBLE) {
                    holder.progressImageView.setVisibility(View.GONE);
                }

                if (holder.commentTextView.getVisibility() != View.VISIBLE) {
                    holder.commentTextView.setVisibility(View.VISIBLE);
                }

            } else {

                // Any type containing "gif" loads as an animated GIF with its source data cached
                // on disk; "gif" or "image/gif" take this branch, "image" does not.
                if (comment.getType().contains("gif")) {
                    holder.progressImageView.showProgress(true);
                    holder.progressImageView.setContentType("gif");
                    Glide.with(context).load(comment.getComment()).asGif().centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GifDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                            // The error state replaces the spinner; returning false lets Glide
                            // still apply its own failure handling to the target.
                            holder.progressImageView.showError();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded GIF into the image view
                            // itself after the spinner is hidden.
                            holder.progressImageView.showProgress(false);
                            return false;
                        }
                    }).into(holder.progressImageView.image);
                } else {
                    // Other media types load as a regular Glide drawable with the same spinner and
                    // error handling as the GIF path.
                    holder.progressImageView.showProgress(true);
                    holder.progressImageView.setContentType("Image");
                    Glide.with(context).load(comment.getComment()).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressImageView.showError();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressImageView.showProgress(false);
                            return false;
                        }
                    }).into(holder.progressImageView.image);
                }

                // A tap opens ImageViewer with a one-element "url" array holding this comment's
                // media URL.
                holder.progressImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageViewer.class);
                        intent.putExtra("url", new String[]{comment.getComment()});
                        context.startActivity(intent);

                    }
                });
                if (holder.progressImageView.getVisibility() != View.VISIBLE) {
                    holder.progressImageView.setVisibility(View.VISIBLE);
                }
                if (holder.commentTextView.getVisibility() == View.VISIBLE) {
                    holder.commentTextView.setVisibility(View.GONE);
                }
            }
            // The overflow menu and sending spinner are applied to normal rows; the sending
            // spinner follows the comment's isSending flag.
            setUpOverflowMenu(position, comment, isSender, holder);
            showSendingProgress(holder, comment.isSending());
        } else if (holder.getViewType() == PlaceCommentHolder.TYPE) {
            PlaceCommentHolder placeCommentHolder = (PlaceCommentHolder) holder;
            setSenderInfo(comment, url, drawable, placeCommentHolder);
            setTimeStamp(comment, placeCommentHolder);
            higlightComment(comment, placeCommentHolder);
            setAvatarClickListener(comment, placeCommentHolder);
            setPlaceSuggestion(comment, placeCommentHolder);
            setUpOverflowMenu(position, comment, isSender, placeCommentHolder);
            // Place rows always go through setMentions, because this type is only chosen when the
            // mentions JSON parsed and had a "places" key.
            holder.commentTextView.setText(setMentions(comment));
            holder.commentTextView.setMovementMethod(mentionMovementMethod);

        }
    }

    /**
     * Shows the spinner while the comment is still being sent and removes it from layout
     * otherwise; it only changes visibility when the value differs.
     */
    private void showSendingProgress(CommentHolder holder, boolean sending) {
        int visibility = sending ? View.VISIBLE : View.GONE;
        if (holder.sendingProgress.getVisibility() != visibility)
            holder.sendingProgress.setVisibility(visibility);
    }

    /**
     * Opens the sender's profile in PersonActivity, passing the sender's user id under "guId".
     */
    private void setAvatarClickListener(final Comment comment, CommentHolder holder) {
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonActivity.class);
                intent.putExtra("guId", comment.getSender().getUserId());
                context.startActivity(intent);
            }
        });
    }

    /**
     * With highlightedComment 42, the row of comment 42 is tinted and all others turn transparent;
     * with 0, every row is transparent.
     */
    private void higlightComment(Comment comment, CommentHolder holder) {
        if (highlightedComment != 0) {
            if (comment.getCommentId() == highlightedComment) {
                holder.rootView.setBackgroundColor(HIGHLIGHT_COLOR);
            } else {
                holder.rootView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Timestamps are in seconds and DateTimeUtils takes milliseconds, so 1,000 becomes 1,000,000
     * before it is turned into a relative time text.
     */
    private void setTimeStamp(Comment comment, CommentHolder holder) {
        holder.timestampTextView.setText(DateTimeUtils
                .getDifference(comment.getTimestamp() * 1000L));
    }

    /**
     * Loads the profile image as a bitmap into the rounded avatar, with the letter tile shown
     * while loading or if the load fails, and writes "first last" as the name.
     */
    private void setSenderInfo(Comment comment, String url, BitmapDrawable drawable, CommentHolder
            holder) {
        Glide.with(context).load(url)
                .asBitmap().error(drawable).placeholder(drawable).into(holder.avatar);

        User sender = comment.getSender();
        holder.senderNameTextView.setText(String.format("%s %s", sender.getFirstName(), sender
                .getLastName()));
    }

    /**
     * Long press is wired only for the sender. The overflow icon shows for the sender or the host,
     * and its menu is built fresh on each tap from the flags and comment captured at bind time.
     */
    private void setUpOverflowMenu(final int position, final Comment comment, final boolean
            isSender, CommentHolder holder) {
        // A long press offers the sender the edit and delete of the menu below.
        holder.rootView.setOnLongClickListener(!isSender ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onCommentLongClickListener != null) {
                    onCommentLongClickListener.onCommentLongClick(position, comment);
                }
                return true;
            }
        });
        // Neither sender nor host: the icon is hidden and its old click listener is left unused.
        if (!isSender && !isHost) {
            if (holder.overflowIcon.getVisibility() != View.GONE) {
                holder.overflowIcon.setVisibility(View.GONE);
            }
        } else {
            if (holder.overflowIcon.getVisibility() != View.VISIBLE) {
                holder.overflowIcon.setVisibility(View.VISIBLE);
            }
            holder.overflowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the tapped icon and aligned to its end edge, using
                    // the overflow menu style attribute.
                    PopupMenu popupMenu = new PopupMenu(context, v, Gravity
                            .END, R.attr.actionOverflowMenuStyle, 0);

                    MenuInflater inflater = popupMenu.getMenuInflater();
                    Menu menu = popupMenu.getMenu();
                    inflater.inflate(R.menu.menu_comment_item_sender, menu);
                    MenuItem editItem = menu.findItem(R.id.menu_item_edit);
                    // Edit is offered only to the sender and only for text comments, since media
                    // comments have no editable text.
                    if (isSender && comment.getType().equals("text")) {
                        editItem.setVisible(true);
                    } else {
                        editItem.setVisible(false);
                    }

                    MenuItem inviteItem = menu.findItem(R.id.menu_item_invite);
                    // Invite is offered only when a host views someone else's comment.
                    if (isHost && !isSender) {
                        inviteItem.setVisible(true);
                    } else {
                        inviteItem.setVisible(false);
                    }

                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            // The chosen item id, the bound position and the comment are passed
                            // on; with no listener set, the tap does nothing.
                            if (onCommentOverflowClickListener != null) {
                                onCommentOverflowClickListener.onCommentOverflowClick(id,
                                        position, comment);
                            }
                            return false;
                        }
                    });
                }
            });
        }
    }

    /**
     * Fills the place card when the mentions JSON lists exactly one place. With zero or several
     * places the card is hidden, and a parse failure leaves the row as it was.
     */
    private void setPlaceSuggestion(final Comment comment, final PlaceCommentHolder holder) {
        try {
            JSONObject mentionObj = new JSONObject(comment.getMentions());
            if (mentionObj.has("places")) {
                JSONArray placeArray = mentionObj.getJSONArray("places");
                if (placeArray.length() == 1) {
                    // Only the first entry's "detail" object is read; PlaceComment.fromJson fills
                    // name, address, icon, map URL and coordinates from it.
                    JSONObject placeDetail = placeArray.getJSONObject(0).getJSONObject("detail");

                    final Comment.PlaceComment placeComment = new Comment.PlaceComment();
                    Comment.PlaceComment.fromJson(placeComment, placeDetail);
                    // Icon and map image are each loaded only when the parsed detail provides
                    // them.
                    if (placeComment.getPlaceIcon() != null) {
                        Glide.with(context).load(placeComment.getPlaceIcon()).asBitmap().into
                                (holder.placeIconImageView);
                    }
                    if (placeComment.getMapUrl() != null) {
                        holder.progressImageView.setContentType("Image");
                        holder.progressImageView.showProgress(true);
                        Glide.with(context).load(placeComment.getMapUrl()).asBitmap().listener
                                (new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model,
                                                               Target<Bitmap> target, boolean
                                                                       isFirstResource) {
                                        holder.progressImageView.showError();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model,
                                                                   Target<Bitmap> target,
                                                                   boolean
                                                                           isFromMemoryCache, boolean
                                                                           isFirstResource) {
                                        holder.progressImageView.showProgress(false);
                                        return false;
                                    }
                                }).into(holder
                                .progressImageView.image);
                    }

                    // A tap opens an ACTION_VIEW directions link from the current user's stored
                    // latitude and longitude to the place's coordinates.
                    holder.progressImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + UserUtil
                                            .getInstance().lat + "," + UserUtil.getInstance()
                                            .lng + "&daddr=" + placeComment.getLatitude
                                            () + "," + placeComment.getLongitude()));
                            context.startActivity(intent);
                        }
                    });

                    holder.placeNameTextView.setText(placeComment.getPlaceName());
                    holder.placeAddressTextView.setText(placeComment.getPlaceAddress());
                    // The map image's visibility stands for the whole card, so the icon's parent,
                    // icon, map, name and address are switched together only when the card's state
                    // changes.
                    if (holder.progressImageView.getVisibility() != View.VISIBLE) {
                        ((View)holder.placeIconImageView.getParent()).setVisibility(View.VISIBLE);
                        holder.placeIconImageView.setVisibility(View.VISIBLE);
                        holder.progressImageView.setVisibility(View.VISIBLE);
                        holder.placeNameTextView.setVisibility(View.VISIBLE);
                        holder.placeAddressTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.progressImageView.getVisibility() != View.GONE) {
                        ((View)holder.placeIconImageView.getParent()).setVisibility(View.GONE);
                        holder.placeIconImageView.setVisibility(View.GONE);
                        holder.progressImageView.setVisibility(View.GONE);
                        holder.placeNameTextView.setVisibility(View.GONE);
                        holder.placeAddressTextView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * A comment uses the place layout when its mentions parse as JSON with a "places" key;
     * missing, empty or unparseable mentions give the normal layout.
     */
    @Override
    public int getItemViewType(int position) {
        Comment comment = items.get(position);
        // Example: {"places":[...]} gives type 1, while {"people":[...]} or an empty string gives
        // type 0.
        if (comment.getMentions() != null && !comment.getMentions().isEmpty()) {
            try {
                JSONObject mentionObj = new JSONObject(comment.getMentions());
                if (mentionObj.has("places")) {
                    return PlaceCommentHolder.TYPE;
                }
            } catch (JSONException e) {
                Timber.d(e, e.getMessage());
            }
        }
        return CommentHolder.TYPE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The listener is read on each long press, so it can be set after rows are bound.
     */
    public void setOnCommentLongClickListener(CommentLongClickListener onCommentLongClickListener) {
        this.onCommentLongClickListener = onCommentLongClickListener;
    }

    /**
     * The listener is read when a menu item is clicked, so it can be set or replaced at any time.
     */
    public void setOnCommentOverflowClickListener(CommentOverflowClickListener
                                                          onCommentOverflowClickListener) {
        this.onCommentOverflowClickListener = onCommentOverflowClickListener;
    }


    /**
     * Builds spans over the comment text from the "people" and "places" arrays; each entry gives a
     * start offset and a length, and entries that run past the text are skipped. A JSON error
     * stops processing, but spans already added are kept.
     */
    public static SpannableStringBuilder setMentions(Comment comment) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(comment.getComment());

        try {
            JSONObject mentionObj = new JSONObject(comment.getMentions());
            if (mentionObj.has("people")) {
                JSONArray peopleArray = mentionObj.getJSONArray("people");
                for (int i = 0; i < peopleArray.length(); i++) {
                    JSONObject mention = peopleArray.getJSONObject(i);

                    // The numeric id is stored as a string so MentionSpannable can compare it with
                    // the current user's id string on tap.
                    String id = String.valueOf(mention.getInt("id"));
                    int location = mention.getInt("location");
                    int length = mention.getInt("length");

                    // For text "Hi @Ann" (length 7), location 3 and length 4 reach exactly 7 and
                    // the span covers "@Ann"; a length of 5 would exceed it and be skipped.
                    if (stringBuilder.length() >= location + length) {

                        char[] charArray = new char[length];
                        stringBuilder.getChars(location, location + length, charArray, 0);
                        String string = String.copyValueOf(charArray);
                        // A mention whose covered text is one of the three "@Tagged" forms becomes
                        // an everyone span; any other text becomes a person span carrying the id.
                        if (string.equals("@Tagged: ") ||
                                string.equals("@Tagged ") || string
                                .equals("@Tagged")) {
                            stringBuilder.setSpan(new CommentEditText.MentionSpannable(id, CommentEditText.MentionSpannable.TYPE_EVERYONE),
                                    location, location + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            stringBuilder.setSpan(new CommentEditText.MentionSpannable(id, CommentEditText.MentionSpannable.TYPE_PERSON),
                                    location, location + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            // Place entries carry their coordinates under detail.geometry.location, and those
            // coordinates are stored in the span for the tap handler.
            if (mentionObj.has("places")) {
                JSONArray placeArray = mentionObj.getJSONArray("places");
                for (int i = 0; i < placeArray.length(); i++) {
                    JSONObject mention = placeArray.getJSONObject(i);

                    int location = mention.getInt("location");
                    int length = mention.getInt("length");
                    JSONObject locationJson = mention.getJSONObject("detail").getJSONObject
                            ("geometry").getJSONObject("location");
                    double lat = locationJson.getDouble("lat");
                    double lng = locationJson.getDouble("lng");

                    if (stringBuilder.length() >= location + length)
                        stringBuilder.setSpan(new CommentEditText.MentionSpannable(lat, lng),
                                location, location + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringBuilder;
    }

    /**
     * Takes effect on the next bind of each row; pass 0 to clear.
     */
    public void setHighlightedComment(long commentId) {
        highlightedComment = commentId;
    }

    /**
     * Looks up the shared comment views once per inflated row; rootView is used for the highlight
     * background and the long press.
     */
    public class CommentHolder extends RecyclerView.ViewHolder {
        View rootView;
        public static final int TYPE = 0;
        RoundedImageView avatar;
        TextView senderNameTextView;
        TextView timestampTextView;
        TextView commentTextView;
        ProgressImageView progressImageView;
        ImageView overflowIcon;
        ProgressBar sendingProgress;
        int viewType;

        public CommentHolder(View itemView, int type) {
            super(itemView);
            this.viewType = type;
            this.rootView = itemView;
            avatar = (RoundedImageView) itemView.findViewById(R.id.comment_item_avatar);
            senderNameTextView = (TextView) itemView.findViewById(R.id.comment_item_sender_name);
            timestampTextView = (TextView) itemView.findViewById(R.id.comment_item_timestamp);
            commentTextView = (TextView) itemView.findViewById(R.id.comment_item_comment);
            progressImageView = (ProgressImageView) itemView.findViewById(R.id
                    .comment_item_imageview);
            overflowIcon = (ImageView) itemView.findViewById(R.id.comment_item_overflow);
            sendingProgress = (ProgressBar) itemView.findViewById(R.id
                    .comment_item_sending_progress);
            // Media and map images fill their frame and are cropped rather than letterboxed.
            progressImageView.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        /**
         * The type given at creation, which onBindViewHolder uses to choose the normal or place
         * branch.
         */
        public int getViewType() {
            return viewType;
        }
    }

    /**
     * Adds the place card views found only in item_comment_place to the shared comment views.
     */
    public class PlaceCommentHolder extends CommentHolder {
        TextView placeNameTextView;
        TextView placeAddressTextView;
        ImageView placeIconImageView;

        public static final int TYPE = 1;

        public PlaceCommentHolder(View itemView, int type) {
            super(itemView, type);

            placeNameTextView = (TextView) itemView.findViewById(R.id
                    .comment_place_item_place_name);
            placeAddressTextView = (TextView) itemView.findViewById(R.id
                    .comment_place_item_place_address);

            placeIconImageView = (ImageView) itemView.findViewById(R.id
                    .comment_place_item_icon);
        }

    }

    /**
     * Receives the bound position and comment when the sender long-presses their own comment.
     */
    public interface CommentLongClickListener {
        void onCommentLongClick(int position, Comment comment);
    }

    /**
     * Receives the tapped menu item id with the bound position and comment.
     */
    public interface CommentOverflowClickListener {
        void onCommentOverflowClick(int id, int position, Comment comment);
    }

    /**
     * Turns taps on MentionSpannable ranges into a person screen or map directions; scrolls, and
     * taps on other text or on the user's own mention, go to the standard link handling.
     */
    public class MentionMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Stored so ACTION_UP can tell a tap from a vertical drag.
                initDownY = (int) event.getY();
            }
            if (action == MotionEvent.ACTION_UP) {

                int x = (int) event.getX();
                int y = (int) event.getY();
                // Only treat it as a tap when the finger barely moved vertically
                if (Math.abs(y - initDownY) <= MOVEMENT_THRESHOLD) {
                    // Converts the touch into layout coordinates: with top padding 20 and scroll
                    // 0, a touch at y 120 becomes 100, which then selects the line and the
                    // character offset.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    CommentEditText.MentionSpannable[] link = buffer.getSpans(off, off,
                            CommentEditText.MentionSpannable.class);

                    // A tap past the end of the text maps to offset buffer.length(), which could
                    // still match a span ending there, so that case goes to the default handling.
                    if (link.length != 0 && off != buffer.length()) {
                        CommentEditText.MentionSpannable mentionSpannable = link[0];

                        if (mentionSpannable.getType() == CommentEditText.MentionSpannable.TYPE_PERSON) {
                            // Tapping your own mention opens nothing and falls through to the
                            // default handling.
                            if (!mentionSpannable.getId().equals(UserUtil.getInstance().mId)) {
                                Intent intent = new Intent(context, PersonActivity.class);
                                intent.putExtra("guId", mentionSpannable.getId());
                                context.startActivity(intent);
                            } else {
                                return super.onTouchEvent(widget, buffer, event);
                            }
                        } else if (mentionSpannable.getType() == CommentEditText.MentionSpannable.TYPE_PLACE) {
                            // Place spans open directions from the user's stored coordinates to
                            // the span's coordinates.
                            LatLng latLng = mentionSpannable.getPlaceLocation();

                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" +
                                            UserUtil.getInstance().lat + "," + UserUtil.getInstance
                                            ().lng + "&daddr=" + latLng.latitude + "," + latLng.longitude));
                            context.startActivity(intent);

                        } else {
                            return super.onTouchEvent(widget, buffer, event);
                        }
                        // The tap was handled by opening an activity, so the event is consumed.
                        return true;
                    } else {
                        return super.onTouchEvent(widget, buffer, event);
                    }
                }
            }
            // Down, move and cancel events, and ups that moved beyond the threshold, keep standard
            // scrolling and link behavior.
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
