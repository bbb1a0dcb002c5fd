/*
 * Binds a mixed list of history items into a RecyclerView: broadcast rows, section headers and a
 * footer. getItemViewType asks each item for its own type, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder either fills a broadcast row or sets a
 * section's title. A broadcast row gets its sender, activity, time and place, avatar, tagged
 * users, image gallery and privacy lock. The hosting context fixes at construction whether the
 * list is the user's own history, which decides whether details and overflow actions appear.
 * Overflow and footer listeners are set after construction and are read when rows are bound or
 * clicked.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evtetia.groupup.R;
import com.evtetia.groupup.interfaces.HistoryItem;
import com.evtetia.groupup.models.HistoryBroadcast;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.utils.BroadcastAdaptersUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SocialHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HistoryItem> items;
    private Context context;
    private boolean isMyHistory; //if it is my history - we need to same adapter for person activity but we want to show less info
    /**
     * Current user's id, read once at construction; each broadcast's sender id is compared with it
     * to decide isSender.
     */
    private String mId;
    private BroadcastAdaptersUtils.OnOverflowItemClickedListener onOverflowItemClickedListener;
    private FooterOnClickListener footerOnClickListener;

    /**
     * The list is held, not copied, so a caller that changes it must notify the adapter itself.
     */
    public SocialHistoryAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
        this.mId = UserUtil.getInstance().mId;
        // Any host other than PersonActivity counts as the user's own history; inside
        // PersonActivity the flag is false, which hides details and the overflow icon.
        isMyHistory = !(context instanceof PersonActivity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,int viewType){
        RecyclerView.ViewHolder holder;
        if (viewType == HistoryItem.TYPE_BROADCAST) { //broadcast
            View rowView = LayoutInflater.from(context).inflate(R.layout.item_history_broadcast, parent, false);
            holder = new BroadcastHistoryHolder(rowView);
        }
        else if (viewType == HistoryItem.TYPE_FOOTER){//footer
            View rowView = LayoutInflater.from(context).inflate(R.layout.endless_back_top_layout, parent, false);
            holder = new FooterHolder(rowView);
        } else { //section
            View rowView = LayoutInflater.from(context).inflate(R.layout.list_item_section, parent, false);
            holder = new SectionHolder(rowView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder viewHolder,int position){
        final HistoryItem historyItem = items.get(position);
        if (viewHolder instanceof BroadcastHistoryHolder) {
            final BroadcastHistoryHolder holder = (BroadcastHistoryHolder)viewHolder;
            // The cast relies on getItemViewType having produced a broadcast holder only for
            // broadcast-typed items.
            final HistoryBroadcast historyBroadcast = (HistoryBroadcast) historyItem;
            // The tint is picked from the adapter position and is reused for both the activity
            // background and the lock icon of this row.
            int color = BroadcastAdaptersUtils.getTintColor(position);
            final boolean isSender = historyBroadcast.getSenderId().equals(mId);

            holder.senderNameView.setText(historyBroadcast.getSenderFirstName() + " " + historyBroadcast.getSenderLastName());
            holder.activityTextView.setText(historyBroadcast.getActivity());

            // mutate() gives this row its own drawable state, so the color filter does not tint
            // other views sharing the same resource drawable.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.phrase_view_drawable).mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            holder.activityTextView.setBackground(drawable);

            // Details are filled in only for own history; otherwise detailsView was already hidden
            // when the holder was created.
            if (isMyHistory) {
                // "MMM dd, h:mm a" = "Nov 24, 4:30 pm - Westminster"

                Date date = new Date(historyBroadcast.getEventTimestamp() * 1000L);
                // The event timestamp is scaled from seconds to milliseconds, e.g. 1,700,000,000
                // becomes 1,700,000,000,000; the long literal keeps the product in long
                // arithmetic, and the formatter uses the default locale and time zone.
                String time = new SimpleDateFormat("MMM dd, h:mm a").format(date);
                StringBuilder detailsString = new StringBuilder(time);
                // The place suffix is added only for a non-null, non-empty place name, so
                // otherwise the line shows just the time.
                if (historyBroadcast.getPlaceName() != null && historyBroadcast.getPlaceName().length() != 0) {
                    detailsString.append(" - ").append(historyBroadcast.getPlaceName());
                }
                holder.detailsView.setText(detailsString.toString());
            }

            // A letter tile built from the sender's names and id serves both as the placeholder
            // while loading and as the fallback if the image load fails.
            LetterTileProvider tileProvider = new LetterTileProvider(context);
            Bitmap letterTile = tileProvider.getLetterTile(historyBroadcast.getSenderFirstName(),
                    historyBroadcast.getSenderLastName(), historyBroadcast.getSenderId());
            final Drawable placeholdeDrawable = new BitmapDrawable(context.getResources(), letterTile);

            String profilePicUrl = ImageLoaderUtil.getProfileUrl(context.getApplicationContext(), historyBroadcast.getSenderId(),
                    historyBroadcast.getSenderAvatarTimestamp());

            Glide.with(context)
                    .load(profilePicUrl)
                    .asBitmap()
                    .placeholder(placeholdeDrawable)
                    .error(placeholdeDrawable)
                    .into(holder.avatarView);
            // Tapping another sender's avatar opens their profile; for the user's own broadcasts
            // the listener is cleared so a recycled holder does not keep a previous row's handler.
            if (!isSender){
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PersonActivity.class);
                        intent.putExtra("guId", historyBroadcast.getSenderId());
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.avatarView.setOnClickListener(null);
            }

            fillInviteesLayout(holder, historyBroadcast);

            // A null or empty carousel detaches the gallery adapter and hides the gallery;
            // otherwise the item's own carousel adapter is attached. Visibility is only changed
            // when it differs from the current state.
            if (historyBroadcast.getCarouselItems() == null || historyBroadcast.getCarouselItems().size() == 0) {
                if (holder.galleryRecyclerView.getVisibility() != View.GONE) {
                    holder.galleryRecyclerView.setAdapter(null);
                    holder.galleryRecyclerView.setVisibility(View.GONE);
                }
            } else {
                holder.galleryRecyclerView.setAdapter(historyBroadcast.getCarouselAdapter());
                if (holder.galleryRecyclerView.getVisibility() != View.VISIBLE) {
                    holder.galleryRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            // The overflow handler is attached only when a listener is set and this is own
            // history; it reports position, anchor view, status id and whether the current user
            // sent the broadcast.
            if (onOverflowItemClickedListener!= null && isMyHistory) {
                holder.overflowIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOverflowItemClickedListener.onOverflowItemClicked(position, view, historyBroadcast.getStatusId(), isSender);
                    }
                });
            }
            //item click
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivityForResult with REQUEST_DISCOVER_DETAIL lets the hosting
                    // activity receive the result, which needs the context cast to
                    // AppCompatActivity; a NullPointerException during launch is only printed.
                    Intent discoverIntent = new Intent(context, DiscoverDetailActivity.class);
                    long statusId = historyBroadcast.getStatusId();
                    discoverIntent.putExtra("status_id", statusId);
                    try {
                        ((AppCompatActivity) context).startActivityForResult(discoverIntent, DiscoverDetailActivityFragment.REQUEST_DISCOVER_DETAIL);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Current broadcasts get a distinct background, and every other row is explicitly
            // reset to white because holders are recycled.
            if (historyBroadcast.isCurrent()) {
                holder.rootView.setBackgroundColor(0xfffffcf0);
            } else {
                holder.rootView.setBackgroundColor(Color.WHITE);
            }

            // Public broadcasts hide the lock; private ones show it tinted with the row color,
            // mutating it first so the tint stays on this view.
            if (historyBroadcast.isPublic()){
                if (holder.publicLock.getVisibility() != View.GONE) {
                    holder.publicLock.setVisibility(View.GONE);
                }
            } else {
                if (holder.publicLock.getVisibility() != View.VISIBLE) {
                    holder.publicLock.setVisibility(View.VISIBLE);
                }
                Drawable tintedDrawable = DrawableCompat.wrap(holder.publicLock.getDrawable().mutate());
                DrawableCompat.setTint(tintedDrawable, color);
                holder.publicLock.setImageDrawable(tintedDrawable);
            }

        } else if (viewHolder instanceof SectionHolder) {
            SectionHolder holder = (SectionHolder)viewHolder;
            // Header-typed items are expected to be HistorySection instances at this point.
            HistorySection historySection = (HistorySection)historyItem;
            holder.headerTitle.setText(historySection.getText());
        }
    }

    @Override
    public int getItemViewType(int position) {
        HistoryItem item = items.get(position);
        return item.getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Section header entry; getType reports TYPE_HEADER, which onCreateViewHolder routes to the
     * section layout.
     */
    public static class HistorySection implements HistoryItem {
        private String text;

        public HistorySection (String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public int getType() {
            return TYPE_HEADER;
        }
    }

    public class SectionHolder  extends RecyclerView.ViewHolder {
        TextView headerTitle;

        public SectionHolder (View itemView) {
            super(itemView);
            // Background is set once at creation, since section rows have no per-item state that
            // changes it.
            itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
            headerTitle = (TextView)itemView.findViewById(R.id.header_title);
        }
    }

    public class FooterHolder  extends RecyclerView.ViewHolder {
        TextView footerText;

        /**
         * As an inner class the holder reads footerOnClickListener at click time, so a listener
         * set after the footer exists still fires, and a null one makes the tap do nothing.
         */
        public FooterHolder(View v) {
            super(v);
            itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
            footerText = (TextView)itemView.findViewById(R.id.endless_back_top_textview);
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


    /**
     * Marker entry with no data; adding it to the list produces a footer row.
     */
    public static class HistoryFooter implements HistoryItem {
        public HistoryFooter(){

        }

        @Override
        public int getType() {
            return TYPE_FOOTER;
        }
    }

    public class BroadcastHistoryHolder extends RecyclerView.ViewHolder {
        TextView senderNameView;
        RoundedImageView avatarView;
        TextView activityTextView;
        TextView detailsView;
        RecyclerView inviteesRecyclerView;
        View rootView;
        RecyclerView galleryRecyclerView;
        ImageView overflowIcon;
        ImageView publicLock;

        /**
         * Uses the adapter's context and isMyHistory, so each holder is configured for the
         * adapter's mode once, at creation.
         */
        public BroadcastHistoryHolder(View v) {
            super(v);
            rootView = v;
            senderNameView = (TextView) v.findViewById(R.id.history_item_name);
            avatarView = (RoundedImageView) v.findViewById(R.id.history_item_avatar);
            activityTextView = (TextView) v.findViewById(R.id.history_item_activity);
            detailsView = (TextView) v.findViewById(R.id.history_item_info);
            inviteesRecyclerView = (RecyclerView) v.findViewById(R.id.item_history_tagged_rv);
            galleryRecyclerView = (RecyclerView) v.findViewById(R.id.history_item_images_recyclerview);
            overflowIcon = (ImageView) v.findViewById(R.id.history_item_overflow);
            publicLock = (ImageView) v.findViewById(R.id.history_item_lock);
            // 0 = horizontal orientation
            galleryRecyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));
            inviteesRecyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));
            // isMyHistory never changes after construction, so hiding these views once here holds
            // for every later bind of this holder.
            if (!isMyHistory) {
                detailsView.setVisibility(View.GONE);
                overflowIcon.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Each broadcast supplies its own tagged-users adapter, so rebinding swaps in that item's
     * adapter rather than refilling a shared one.
     */
    private void fillInviteesLayout(BroadcastHistoryHolder holder, HistoryBroadcast historyBroadcast) {
        holder.inviteesRecyclerView.setAdapter(historyBroadcast.getTaggedUsersAdapter());
    }

    /**
     * Should be set before rows are bound; rows bound while it is null get no overflow handler.
     */
    public void setOnOverflowItemClickedListener(BroadcastAdaptersUtils.OnOverflowItemClickedListener onOverflowItemClickedListener) {
        this.onOverflowItemClickedListener = onOverflowItemClickedListener;
    }

    public void setFooterOnClickListener(FooterOnClickListener footerOnClickListener) {
        this.footerOnClickListener = footerOnClickListener;
    }

    /**
     * Callback for a tap on the footer text.
     */
    public interface FooterOnClickListener {
        void onFooterClicked();

    }
}
