/*
 * Shows a list of chat suggestions of three kinds: places, users and a single "everyone" entry.
 * getItemViewType reports each item's suggestion type value. onCreateViewHolder uses that value to
 * pick a layout and holder class. onBindViewHolder checks the item's type again and casts both
 * holder and item to match. A row click passes the bound item to the optional listener. The list
 * is kept as the caller's own reference, so the caller must tell the adapter about any later
 * change to it.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.SuggestionEnum;
import com.evtetia.groupup.interfaces.SuggestionInterface;
import com.evtetia.groupup.interfaces.SuggestionItem;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ChatSuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    long statusId;
    /**
     * Positions from RecyclerView index straight into this list, and its size is the row count.
     */
    ArrayList<SuggestionItem> suggestionItems;

    public interface OnItemClickListener {
        public void onClick(SuggestionItem item);
    }

    OnItemClickListener itemClickListener;

    /**
     * itemClickListener may be null, and clicks are then ignored. suggestionItems is stored
     * without being copied.
     */
    public ChatSuggestionAdapter(Context context, long statusId, ArrayList<SuggestionItem> suggestionItems, @Nullable OnItemClickListener itemClickListener) {
        this.context = context;
        this.statusId = statusId;
        this.suggestionItems = suggestionItems;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // The viewType compared here is the value that getItemViewType took from the item's
        // suggestion type.
        if (viewType == SuggestionEnum.PLACE.getValue()) {
            holder = new PlaceHolder(layoutInflater.inflate(R.layout.place_suggestion, viewGroup, false));
        } else if (viewType == SuggestionEnum.USER.getValue()) {
            holder = new UserHolder(layoutInflater.inflate(R.layout.item_user_mention, viewGroup, false));
        } else if (viewType == SuggestionEnum.EVERYONE.getValue()) {
            // EVERYONE rows use the same mention layout and UserHolder as USER rows. Only the
            // binding differs.
            holder = new UserHolder(layoutInflater.inflate(R.layout.item_user_mention, viewGroup, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The casts below are valid only if the item at i still has the type that chose this
        // holder, so the list must not change between type lookup and bind.
        final SuggestionItem item = suggestionItems.get(i);

        if (item.getSuggestionType().getValue() == SuggestionEnum.PLACE.getValue()) {
            PlaceHolder placeHolder = (PlaceHolder) viewHolder;
            final PlaceAutoComplete placeItem = (PlaceAutoComplete) item;
            placeHolder.address.setText(placeItem.getAddress());
            placeHolder.name.setText(placeItem.getName());
            // The listener is set again on every bind and captures the final item. A recycled row
            // therefore reports the item it currently shows, not an earlier one.
            placeHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onClick(item);
                }
            });
        } else if (item.getSuggestionType().getValue() == SuggestionEnum.USER.getValue()) {
            UserHolder userHolder = (UserHolder) viewHolder;
            final UserItem friendItem = (UserItem) item;
            LetterTileProvider tileProvider = new LetterTileProvider(context);
            // A letter tile built from the user's names and id is used as both placeholder and
            // error image. A row always shows something while the profile image loads or if it
            // fails.
            Bitmap letterBitmap = tileProvider.getLetterTile(friendItem.getFirstName(), friendItem.getLastName(), friendItem.getUserId());
            BitmapDrawable defaultImage = new BitmapDrawable(context.getResources(), letterBitmap);
            BitmapRequestBuilder<String, Bitmap> mBitmap = Glide.with(context).load(ImageLoaderUtil.getProfileUrl(context, friendItem.getUserId())).asBitmap().error(defaultImage).placeholder(defaultImage);
            // An image stamp of -1 turns off Glide's disk cache for this request, so the profile
            // image is not served from a stored copy.
            if (friendItem.getImageStamp() == -1)
                mBitmap.diskCacheStrategy(DiskCacheStrategy.NONE);
            mBitmap.into(userHolder.avatarView);
            // First and last name are joined with one space for display.
            userHolder.name.setText(friendItem.getFirstName() + " " + friendItem.getLastName());
            userHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onClick(item);
                }
            });
        } else if (item.getSuggestionType().getValue() == SuggestionEnum.EVERYONE.getValue()) {
            UserHolder userHolder = (UserHolder) viewHolder;
            // The EVERYONE row has no user behind it. It shows the app icon and a fixed label
            // instead of a loaded avatar.
            userHolder.avatarView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_launcher));
            userHolder.name.setText("Tagged");
            userHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return suggestionItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's integer value becomes the view type, and onCreateViewHolder compares against
        // the same value.
        SuggestionItem item = suggestionItems.get(position);
        return item.getSuggestionType().getValue();
    }

    /**
     * Holds the mention row's views. The phone field and user label are hidden once at creation,
     * because binding only fills avatar and name.
     */
    private class UserHolder extends RecyclerView.ViewHolder implements SuggestionInterface {
        View rootView;
        private TextView name;
        private RoundedImageView avatarView;
        private TextView phone;
        private ImageView userLabel;

        public UserHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            name = (TextView) itemView.findViewById(R.id.friend_name);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.add_friend_avatar);
            phone = (TextView) itemView.findViewById(R.id.contact_phone);
            userLabel = (ImageView) itemView.findViewById(R.id.addfriend_user_label);
            // Hiding these at construction is enough: nothing in the binding makes them visible
            // again, so recycled rows keep them hidden.
            userLabel.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
        }

        @Override
        public SuggestionEnum getSuggestionType() {
            return SuggestionEnum.USER;
        }
    }

    /**
     * Holds a place row's name and address text views, which onBindViewHolder fills from a
     * PlaceAutoComplete item.
     */
    private class PlaceHolder extends RecyclerView.ViewHolder implements SuggestionInterface {
        View rootView;
        TextView name;
        TextView address;

        public PlaceHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            name = (TextView) itemView.findViewById(R.id.place_name);
            address = (TextView) itemView.findViewById(R.id.place_address);
        }

        @Override
        public SuggestionEnum getSuggestionType() {
            return SuggestionEnum.PLACE;
        }
    }

}
