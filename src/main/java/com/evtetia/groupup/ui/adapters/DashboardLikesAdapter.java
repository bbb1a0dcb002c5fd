/*
 * Backs a list that mixes section header rows with user rows drawn from one shared list of items.
 * getView picks a layout from isSection or isListview and reuses a recycled row only when its tag
 * holds the matching holder class. A user row shows the name, an avatar loaded through Glide over
 * a letter tile, and a toggle whose state is written back to the item's selected flag, which
 * getSelected later reads. With fromMainFeed set, the toggle is hidden and tapping the row opens
 * the person's profile instead.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.SectionItem;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DashboardLikesAdapter extends ArrayAdapter<Item> {
    /**
     * Holder of the row last bound; getView keeps it in a field so its second block, which wires
     * listeners, reaches the same views it just filled.
     */
    DashboardLikesAdapter.ViewHolder holder = null; //ViewHolder obj
    DashboardLikesAdapter.SectionHolder sectionHolder = null; //SectionViewHolder
    Context context;
    List<Item> objects;
    /**
     * Only the keys matter: a user whose id is a key gets a disabled toggle and cannot be
     * selected.
     */
    HashMap<String, Boolean> invitesMap;
    boolean fromMainFeed=false;
    ImageLoaderUtil loader;
    String mId;
    String mUsername;
    String TOKEN, mDeviceid;

    private final LayoutInflater mInflater;



    /**
     * The same list is passed to ArrayAdapter and kept here, so getCount, getSelected and the
     * displayed rows all read one list; the session values are read once from UserUtil when the
     * adapter is built.
     */
    public DashboardLikesAdapter(Context context, int resource, List<Item> objects, HashMap<String,Boolean> invitedMap, boolean fromMainFeed) {
        super(context, resource, objects);
        this.context=context;
        this.objects = objects;
        this.invitesMap=invitedMap;
        this.fromMainFeed=fromMainFeed;

        UserUtil userUtil = UserUtil.getInstance();
        this.mId = userUtil.mId;
        this.mUsername = userUtil.mUsername;
        this.TOKEN = userUtil.mToken;

        try {
            // URLEncoder turns "|" into "%7C", so the value reads "and%7C" followed by the
            // ANDROID_ID; UTF-8 is always supported by Java, so the catch is not expected to run.
            mDeviceid = "and" +URLEncoder.encode("|","UTF-8")+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }@SuppressWarnings("serial")
        Map<String, String> headers = new HashMap<String, String>();


        headers.put("FC_Token", TOKEN);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Item rowItem = getItem(position);

        // inflate the layout
        if (rowItem.isSection()){
            SectionItem si = (SectionItem)rowItem;

            // The exact class check stops a recycled user row from being reused as a header, and
            // the reverse in the user branch.
            if (convertView != null && convertView.getTag() != null && convertView.getTag().getClass() == SectionHolder.class) {
                sectionHolder = (SectionHolder)convertView.getTag();
            } else {
                sectionHolder = new SectionHolder();

                convertView = mInflater.inflate(R.layout.list_item_section, parent, false);

                // Drops any click listeners a header might carry and turns off long clicks on it.
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);

                sectionHolder.title = (TextView)convertView.findViewById(R.id.header_title);

                convertView.setTag(sectionHolder);

            }

            sectionHolder.title.setText(si.getTitle());
        }else if(rowItem.isListview()){
            final UserItem friend = (UserItem)rowItem;

            if (convertView != null && convertView.getTag() != null &&
                    convertView.getTag().getClass() == ViewHolder.class) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.item_addfriend_listview, parent, false);
                holder = new ViewHolder();
                // The phone line is hidden once, when the row is created; the user branch below
                // hides it again if it is visible.
                convertView.findViewById(R.id.contact_phone).setVisibility(View.GONE);
                holder.name = (TextView) convertView.findViewById(R.id.friend_name);
                holder.badge = (ImageView)convertView.findViewById(R.id.addfriend_user_label);
                holder.avatar_view = (RoundedImageView)convertView.findViewById(R.id.add_friend_avatar);
                holder.phone = (TextView)convertView.findViewById(R.id.contact_phone);
                holder.addButton = (ToggleButton) convertView.findViewById(R.id.section_toggle);
                // In main feed mode the toggle is hidden only when the row is first created; the
                // tag records the position at that moment.
                if(fromMainFeed){
                    holder.addButton.setTag(position);
                    holder.addButton.setVisibility(View.GONE);
                }
                holder.badge.setVisibility(View.GONE);

                    convertView.setTag(holder);

            }
            // Names are concatenated as they are, so a missing name shows as "null".
            holder.name.setText(friend.getFirstName() + " " + friend.getLastName());

            // detach the listener of a recycled row so it does not change the previous item
            holder.addButton.setOnCheckedChangeListener(null);
            holder.addButton.setChecked(friend.isSelected());

            // Both branches set the same on and off texts, so only the enabled state depends on
            // the invite map.
            if(invitesMap.containsKey(friend.getUserId())) {
                holder.addButton.setEnabled(false);
                holder.addButton.setTextOff(context.getString(R.string.checked_sign));
                holder.addButton.setTextOn(context.getString(R.string.checked_sign));
            }else{
                holder.addButton.setEnabled(true);
                holder.addButton.setTextOff(context.getString(R.string.checked_sign));
                holder.addButton.setTextOn(context.getString(R.string.checked_sign));
            }

            // Only rows of type "user" load an avatar; for other types the avatar view is left as
            // it is.
            if(((UserItem) rowItem).getType().equals("user")) {

                if( holder.phone.getVisibility() == View.VISIBLE){
                    holder.phone.setVisibility(View.GONE);}

                String imageURL = ImageLoaderUtil.getProfileUrl(context, ((UserItem) rowItem).getUserId());
                Timber.d("Likes Image URL: %s", imageURL);


                // The letter tile serves both as the placeholder while loading and as the error
                // image if the download fails.
                LetterTileProvider tileProvider = new LetterTileProvider(context);
                Bitmap letterTile = tileProvider.getLetterTile(((UserItem) rowItem).getFirstName(), ((UserItem) rowItem).getLastName(), ((UserItem) rowItem).getEmailPhone());
                BitmapDrawable loadingDrawable = new BitmapDrawable(context.getResources(), letterTile);

                BitmapRequestBuilder<String, Bitmap> builder = Glide.with(context)
                        .load(imageURL)
                        .asBitmap()
                        .placeholder(loadingDrawable)
                        .error(loadingDrawable);
                // An image stamp of -1 turns off Glide's disk cache for this request, so the
                // picture is fetched from the network each time.
                if (((UserItem) rowItem).getImageStamp() == -1) {
                    builder.diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                // Glide replaces any request still pending on this view, so a recycled row does
                // not show the previous user's picture.
                builder.into(holder.avatar_view);

            }

        }

        // Runs after binding for user rows only; section rows keep no listeners.
        if(rowItem.isListview()){
            final UserItem friend = (UserItem)rowItem;
            // The listener is attached after setChecked, so restoring the saved state does not
            // fire it; each change is stored on the item for getSelected.
            if(!fromMainFeed) {
                holder.addButton.setChecked(friend.isSelected());
                holder.addButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        friend.setSelected(isChecked);
                    }
                });
            }
            // The profile screen receives the user id under the extra "guId".
            holder.avatar_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent personIntent = new Intent(context, PersonActivity.class);
                    personIntent.putExtra("guId", friend.getUserId());
                    context.startActivity(personIntent);
                }
            });
            // A row tap acts on the toggle only when it is enabled, so invited users stay
            // unchanged; in main feed mode it forwards to the avatar and opens the profile.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!fromMainFeed) {
                        if (v.findViewById(R.id.section_toggle).isEnabled())
                            v.findViewById(R.id.section_toggle).performClick();
                    } else
                        v.findViewById(R.id.add_friend_avatar).performClick();
                }
            });


        }

        return convertView;

    }
    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * Walks the list in order and returns the user rows whose selected flag is set, skipping
     * section rows; it returns an empty list when nothing is selected.
     */
    public ArrayList<Item> getSelected(){
        ArrayList<Item> response = new ArrayList<Item>();
        for (Item item : objects) {
            if(item.isListview() && ((UserItem)item).isSelected() ){
                response.add(item);
            }
        }
        return  response;
    }

    /**
     * Views of a user row, cached as the row's tag so they are found only once per inflated view.
     */
    private class ViewHolder{
        TextView name;
        TextView phone;
        RoundedImageView avatar_view;
        ToggleButton addButton;
        ImageView badge;

    }
    private class SectionHolder{
        TextView title;
    }
}
