/*
 * Shows tagged users as a row of avatars. Each avatar loads the user's profile picture, with a
 * letter-tile fallback when a first name is known. For other users with numeric ids, tapping the
 * avatar opens their profile. The list is held, not copied.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.evtetia.groupup.R;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class TaggedUsersAdapter extends RecyclerView.Adapter<TaggedUsersAdapter.TagHolder> {

    List<User> taggedList;

    public TaggedUsersAdapter(List<User> taggedList) {
        this.taggedList = taggedList;
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tagged_user, parent, false);
        return new TagHolder(v);
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        Context context = holder.avatarView.getContext();
        // make tagged user avatar clickable and open profile activity
        // extract data from class object
        User user = taggedList.get(position);
        final String id = user.getUserId();

        // Only all-digit ids that are not the current user get a profile link. For example, "42"
        // opens a profile, while the user's own id or an id like "a42" clears the listener, which
        // also resets recycled holders.
        if (!id.equals(UserUtil.getInstance().mId) && id.matches("[0-9]+")) {
            holder.avatarView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), PersonActivity.class);
                    intent.putExtra("guId", id);
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            holder.avatarView.setOnClickListener(null);
        }

        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();

        // The request is built first so the letter-tile placeholder and error image can be added
        // only when a first name exists; without one the avatar loads with neither.
        BitmapRequestBuilder<String, Bitmap> requestBuilder = Glide.with(context)
                    .load(ImageLoaderUtil.getProfileUrl(context.getApplicationContext(), id, user.getImageTimestamp()))
                    .asBitmap()
                    .centerCrop();


        if (firstName != null) {
            LetterTileProvider tileProvider = new LetterTileProvider(context);
            Bitmap letterTile = tileProvider.getLetterTile(firstName, lastName, id);
            final BitmapDrawable letterDrawable = new BitmapDrawable(context.getResources(), letterTile);

            requestBuilder.placeholder(letterDrawable)
                    .error(letterDrawable);
        }

        // into() starts the load; loading into a recycled view makes Glide cancel that view's
        // earlier request.
        requestBuilder.into(holder.avatarView);

    }

    @Override
    public int getItemCount() {
        return taggedList.size();
    }

    /**
     * avatarView is filled by ButterKnife.bind in the constructor, via the matching view binder.
     */
    public static class TagHolder extends RecyclerView.ViewHolder {
         @Bind(R.id.item_tagged_user_avatar)
        RoundedImageView avatarView;
        public TagHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
