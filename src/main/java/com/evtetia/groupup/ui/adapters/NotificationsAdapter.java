/*
 * Shows notifications in a RecyclerView. Each row gets a background colour from its read state, a
 * message rendered from markdown, an avatar and a relative time. A click tells the optional
 * listener the notification id and then opens a screen chosen by the notification's action string.
 * The adapter keeps a reference to the caller's list, not a copy, so changes to that list show
 * once the adapter is notified. Swipe-to-dismiss is attached only to rows bound after
 * setDismissCallbacks has been called.
 */
package com.evtetia.groupup.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.evtetia.groupup.R;
import com.evtetia.groupup.models.Notification;
import com.evtetia.groupup.models.NotificationCreateStatus;
import com.evtetia.groupup.tasks.RefreshUsersTask;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.views.NotificationDrawerView;
import com.evtetia.groupup.utils.DateTimeUtils;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.SwipeDismissTouchListener;
import com.makeramen.roundedimageview.RoundedImageView;

import in.uncod.android.bypass.Bypass;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationHolder> {
    /**
     * This is the caller's own list; the row count and each position's item are read straight from
     * it.
     */
    ArrayList<Notification> notifications;
    NotificationDrawerView.NotificationClickListener notificationClickListener;
    /**
     * Stays null until setDismissCallbacks is called; while it is null, bound rows get no swipe
     * listener.
     */
    SwipeDismissTouchListener.DismissCallbacks dismissCallbacks;
    /**
     * One markdown renderer, built from the constructor's context and reused for every row.
     */
    Bypass bypass;

    public static class NotificationHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.item_notification_markuptextview) TextView markUpTextView;
        @Bind(R.id.item_notification_avatar) RoundedImageView avatarView;
        @Bind(R.id.item_notification_timestamp) TextView timestampView;
        /**
         * The whole row view, which takes the background colour, the swipe listener and the click
         * listener.
         */
        View rootView;

        public NotificationHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // Fills the three @Bind fields from itemView; onBindViewHolder reads all of them.
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * The click listener may be null because the click handler checks it first; the dismiss
     * callbacks are not set here.
     */
    public NotificationsAdapter(Context context, ArrayList<Notification> notifications, @Nullable NotificationDrawerView.NotificationClickListener notificationClickListener) {

        this.notifications = notifications;
        this.notificationClickListener = notificationClickListener;
        this.bypass = new Bypass(context);
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        final Notification item = notifications.get(position);
        // The context comes from the row view; the create_broadcast click casts it to Activity.
        final Context context = holder.avatarView.getContext();

        // Read rows are light gray and unread rows are yellow; every bind sets one of the two, so
        // a recycled row never keeps its old colour.
        if (item.isRead()) {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.postit_yellow));
        }
        final String guAction = item.getAction();
        String message = item.getMessage();
        CharSequence markupString = bypass.markdownToSpannable(message);
        holder.markUpTextView.setText(markupString);
        final String userId = item.getUserId();

        // Stays 0 when the user has no cached profile; the value is passed to the avatar URL
        // builder along with the id.
        long timestamp = 0;
        RefreshUsersTask.UserProfile profile = ProfileCache.getInstance().getProfile(userId);
        if (profile != null) {
            timestamp = profile.getProfileTs();
        }
        // A profile image URL is built only for a real user id. A null id, an empty id or the
        // literal "0" all fall through to a fixed icon.
        if (userId != null && !userId.isEmpty() && !userId.equals("0")) {

            String url = ImageLoaderUtil.getProfileUrl(holder.avatarView.getContext(), userId, 400, 400, timestamp);

            Glide.with(holder.avatarView.getContext())
            .load(url)
            .asBitmap()
            .error(R.drawable.ic_launcher)
            .placeholder(R.drawable.ic_launcher)
            .into(holder.avatarView);
        } else {
            // Without a user id, the action picks the icon, so the action string must be non-null
            // here and in the click switch.
            if (guAction.equals("create_broadcast")) {
                Glide.with(context)
                        .load(R.drawable.ic_notification_adb)
                        .asBitmap()
                        .into(holder.avatarView);
            } else {
                Glide.with(context)
                        .load(R.drawable.ic_launcher)
                        .asBitmap()
                        .placeholder(R.drawable.ic_launcher)
                        .into(holder.avatarView);
            }
        }

        // The stored timestamp is in seconds. Multiplying by the long literal 1000L gives
        // milliseconds in long arithmetic, e.g. 1500000000 becomes 1500000000000.
        holder.timestampView.setText(DateTimeUtils.getDifference(item.getTimestamp() * 1000L));
        if (dismissCallbacks != null) {
            // The row's notification is handed to the swipe listener so the callbacks can tell
            // which item was dismissed.
            holder.rootView.setOnTouchListener(new SwipeDismissTouchListener(holder.rootView, item, dismissCallbacks));
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before any screen is opened, and it is also told for
                // actions the switch does not handle.
                if (notificationClickListener != null) {
                    notificationClickListener.onNotificationClicked(item.getNotificationId());
                }

                // Actions not listed here open nothing. view_status and view_message both open the
                // detail screen, and view_mention and view_comment_thread both open comments, all
                // with the status id.
                switch (guAction) {
                    case "view_profile":
                        Intent intentProfile = new Intent(context, PersonActivity.class);
                        // Person screens take the user id under the "guId" extra.
                        intentProfile.putExtra("guId",item.getUserId());
                        context.startActivity(intentProfile);
                        break;

                    case "view_status":
                        Intent intent = new Intent(context, DiscoverDetailActivity.class);
                        intent.putExtra("status_id", item.getStatusId());
                        context.startActivity(intent);
                        break;

                    case "view_mention":
                        Intent intentViewMention = new Intent(context, CommentsActivity.class);
                        intentViewMention.putExtra("status_id", item.getStatusId());
                        context.startActivity(intentViewMention);
                        break;

                    case "view_comment_thread":
                        Intent intentViewComment = new Intent(context, CommentsActivity.class);
                        intentViewComment.putExtra("status_id", item.getStatusId());
                        context.startActivity(intentViewComment);
                        break;
                    case "view_message":
                        Intent intent2 = new Intent(context, DiscoverDetailActivity.class);
                        intent2.putExtra("status_id", item.getStatusId());
                        context.startActivity(intent2);
                        break;
                    case "create_broadcast":
                        // A create_broadcast notification must be a NotificationCreateStatus,
                        // because the blast id exists only on that subtype.
                        NotificationCreateStatus notificationCreateStatus = (NotificationCreateStatus) item;
                        Intent intent3 = new Intent(context, NewBroadcastActivity.class);
                        // The result returns to the hosting Activity with request code 100, which
                        // requires the context to be an Activity.
                        intent3.putExtra("blast_id", notificationCreateStatus.getBlastId());
                        ((Activity) context).startActivityForResult(intent3, 100);
                        break;

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list live, so it reflects any change the caller has made to it.
        return notifications.size();
    }

    /**
     * Affects only rows bound after this call; rows already on screen keep their old touch
     * handling until they are bound again.
     */
    public void setDismissCallbacks(SwipeDismissTouchListener.DismissCallbacks dismissCallbacks) {
        this.dismissCallbacks = dismissCallbacks;
    }
}
