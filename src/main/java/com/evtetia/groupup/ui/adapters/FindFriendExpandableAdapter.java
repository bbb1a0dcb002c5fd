/*
 * Feeds an expandable list whose groups are the header strings and whose children are the items
 * stored under each header in a linked map. Child rows show a registered user or a phone contact
 * with a formatted number, an avatar taken from the contacts provider or loaded by Glide, and an
 * invite toggle; inside InviteActivity a checked toggle sends an invite and locks the row. The
 * filter keeps a copy of the full map the first time it runs and matches names, email and phone
 * without regard to case. It then rewrites the caller's headers and map in place so they hold a
 * single results group, and asks InviteActivity to redraw its sections.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.ui.activities.InviteActivity;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Subscription;

import timber.log.Timber;

public class FindFriendExpandableAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * Set by getChildView on each call; loadLetterTile draws into this holder, so it is valid only
     * while a child row is being bound.
     */
    ViewHolder holder = null; //ViewHolder obj
    SectionHolder sectionHolder = null; //SectionViewHolder
    Context context;
    List<String> headers;
    /**
     * The caller's map, read by the count and child methods and emptied and refilled by
     * publishResults; keys must match the strings in headers.
     */
    LinkedHashMap<String, List<Item>> itemsMap;
    /**
     * Copy of the full map, made on the first filter pass and null until then; the copy is
     * shallow, so its section lists are the same objects the view shows.
     */
    public LinkedHashMap<String, List<Item>> itemsMapDB;


    public boolean nearbyExpanded = false;

    int mId;
    String mUsername;
    String TOKEN, mDeviceid;
    private final LayoutInflater mInflater;


    public FindFriendExpandableAdapter(Context context, List<String> headers, LinkedHashMap<String, List<Item>> itemsMap) {

        this.itemsMap = itemsMap;
        this.context = context;
        this.headers = headers;
        UserUtil userUtil = UserUtil.getInstance();


        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Session values are read only when a user id exists; Integer.valueOf throws
        // NumberFormatException if that id is not numeric.
        if (userUtil.mId != null){
            this.mId = Integer.valueOf(userUtil.mId);
            this.mUsername = userUtil.mUsername;
            this.TOKEN = userUtil.mToken;
            try {
                mDeviceid = "and" +URLEncoder.encode("|","UTF-8")+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a group index past the end or a header with no entry in the map. With
        // headers [A, B] and a map holding only A with two items, the counts are 2, 0 and, for
        // index 2, 0.
        return groupPosition<=headers.size()-1 ? itemsMap.containsKey(headers.get(groupPosition))? itemsMap.get(headers.get(groupPosition)).size(): 0: 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // An index past the end yields the text "None" instead of throwing.
        return groupPosition<=headers.size()-1? headers.get(groupPosition): "None";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Yields null for an out-of-range group, a missing header or an out-of-range child;
        // getChildView checks for this null before binding.
        return groupPosition<=headers.size()-1? itemsMap.containsKey(headers.get(groupPosition))? childPosition<=itemsMap.get(headers.get(groupPosition)).size()-1?itemsMap.get(headers.get(groupPosition)).get(childPosition) :null : null : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String si = (String)getGroup(groupPosition);

        // Reuses a recycled view only when its tag is exactly a SectionHolder; otherwise a new
        // header is inflated.
        if (convertView != null && convertView.getTag() != null && convertView.getTag().getClass() == SectionHolder.class) {
            sectionHolder = (SectionHolder) convertView.getTag();
        } else {
            sectionHolder = new SectionHolder();

            convertView = mInflater.inflate(R.layout.list_item_section_with_expand_collapse, parent, false);

            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);

            sectionHolder.sectionTitle = (TextView)convertView.findViewById(R.id.header_title);
            sectionHolder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggleButton);
            // The invite-all toggle shows the same text in both states and starts unchecked only
            // when the view is first inflated.
            sectionHolder.toggleButton.setTextOff(context.getString(R.string.invite_all));
            sectionHolder.toggleButton.setTextOn(context.getString(R.string.invite_all));
            sectionHolder.toggleButton.setChecked(false);



        }
        // Shows the header with its child count, for example "Contacts (12)"; an empty header
        // leaves the text the view already had.
        if(si.length() != 0)
            sectionHolder.sectionTitle.setText(si + " (" + getChildrenCount(groupPosition) + ")");
        // The invite-all button works only inside InviteActivity; a click disables the button and
        // selects every row through the activity.
        if(context instanceof InviteActivity) {
            sectionHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    v.setEnabled(false);
                    ((InviteActivity)context).selectAll();
                }
            });

        }


        return convertView;
    }

    @Override
     public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getTag() != null && convertView.getTag().getClass() == ViewHolder.class) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.item_findfriend, parent,false);

            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.friend_name);
            holder.avatar_view = (RoundedImageView) convertView.findViewById(R.id.add_friend_avatar);
            holder.phone = (TextView) convertView.findViewById(R.id.contact_phone);
            holder.userLabel = (ImageView) convertView.findViewById(R.id.addfriend_user_label);
            holder.userLabel.setVisibility(View.GONE);
            holder.add_button = (ToggleButton) convertView.findViewById(R.id.section_toggle);
            // Below API 21 the name is set to the sans-serif typeface.
            if (Build.VERSION.SDK_INT < 21)
                holder.name.setTypeface(Typeface.SANS_SERIF);
            convertView.setTag(holder);

        }


        // When the lookup returns null, nothing below runs and the row keeps whatever content the
        // recycled view already showed.
        final Item rowItem = (Item) getChild(groupPosition, childPosition);
        if (rowItem != null && rowItem.isListview()) {
            final UserItem frienditem = (UserItem) rowItem;

            holder.name.setText(frienditem.getFirstName() + " " + frienditem.getLastName());

            // One leading zero is stripped, so "0123" becomes "123" and a bare "0" becomes empty,
            // which hides the phone line.
            String unformatted = frienditem.getEmailPhone();
            if (unformatted != null) {
                if (unformatted.startsWith("0")) {
                    unformatted = unformatted.substring(1);
                }

                if (!unformatted.isEmpty()) {
                    // Registered users never show the phone line; contacts show the formatted
                    // number, followed by " - " and the label when one is set.
                    if (((UserItem) rowItem).getType().equals("user")) {
                        holder.phone.setVisibility(View.GONE);
                    } else {
                        if (!frienditem.getLabel().isEmpty()) {
                            holder.phone.setText(formatPhoneNumber(unformatted) + " - " + frienditem.getLabel());
                        } else {
                            holder.phone.setText(formatPhoneNumber(unformatted));
                        }

                        holder.phone.setVisibility(View.VISIBLE);
                    }
                } else
                    holder.phone.setVisibility(View.GONE);
            } else
                holder.phone.setVisibility(View.GONE);

            if (holder.bitmapSubscription != null)
                holder.bitmapSubscription.unsubscribe();

            // Contact rows are filled directly, so any Glide request still pending on this
            // recycled view is cleared first, which keeps it from overwriting the contact picture.
            if (!frienditem.getType().equals("user")) {
               Glide.clear(holder.avatar_view);

               if(frienditem.getImage() != null ) {
                   if (!frienditem.getImage().equals("")) {
                       // The photo is read from the contacts provider on the calling thread each
                       // time the row is bound.
                       Bitmap image = loadContactPhoto(context.getContentResolver(), Uri.parse(frienditem.getImage()));
                       if (image != null)
                            holder.avatar_view.setImageBitmap(image);
                       else
                           loadLetterTile(frienditem);
                    } else
                       loadLetterTile(frienditem);
              } else {
                   // With no image URI the tile is built from the first name and the email or
                   // phone only.
                   LetterTileProvider tileProvider = new LetterTileProvider(context);
                   Bitmap letterTile = tileProvider.getLetterTile(frienditem.getFirstName(),frienditem.getEmailPhone());
                   holder.avatar_view.setImageBitmap(letterTile);
               }

                Glide.with(context).load(R.drawable.ic_contact_label).into(holder.userLabel);


                holder.add_button.setTextOff(context.getString(R.string.invite));
                holder.add_button.setTextOn(context.getString(R.string.invited));
            } else {

                try {
                    // A user id of 0 loads no picture; an id that is not a number falls through to
                    // the letter tile.
                    if (Integer.parseInt(frienditem.getUserId()) != 0) {
                        String imageURL = ImageLoaderUtil.getProfileUrl(context, frienditem.getUserId(), frienditem.getImageStamp());

                        LetterTileProvider tileProvider = new LetterTileProvider(context);
                        Bitmap letterTile = tileProvider.getLetterTile(frienditem.getFirstName(), frienditem.getLastName(), frienditem.getEmailPhone());
                        BitmapDrawable errorDrawable = new BitmapDrawable(context.getResources(), letterTile);


                        Glide.with(context)
                                .load(imageURL)
                                .asBitmap()
                                .placeholder(errorDrawable)
                                .error(errorDrawable)
                                .into(holder.avatar_view);


                        Timber.d("Invite Image URL: %s", imageURL);
                    }
                } catch (NumberFormatException n) {
                    loadLetterTile(frienditem);
                }

                //For Friend Label
                Glide.with(context).load(R.drawable.ic_launcher).into(holder.userLabel);

                holder.add_button.setTextOff(context.getString(R.string.invite));
                holder.add_button.setTextOn(context.getString(R.string.invited));

            }

            // Inside InviteActivity a selected row reads "invited" and is disabled, so each item
            // can be invited once; an unselected row is re-enabled and unchecked. Both type
            // branches set the same text.
            if(context instanceof InviteActivity) {
                if (((UserItem) rowItem).isSelected()) {
                    if (((UserItem) rowItem).getType().equals("user")) {
                        holder.add_button.setText(context.getString(R.string.invited));
                    } else {
                        holder.add_button.setText(context.getString(R.string.invited));
                    }
                    holder.add_button.setEnabled(false);
                } else {
                    holder.add_button.setEnabled(true);
                    holder.add_button.setChecked(false);
                }
            } else {
                // Outside InviteActivity the toggle simply mirrors the item's selected flag.
                holder.add_button.setChecked(((UserItem) rowItem).isSelected());
            }
            // This replaces the listener left by the previous item on a recycled view. In
            // InviteActivity checking marks the item and sends the invite, while unchecking leaves
            // it as it is; elsewhere the toggle sets or clears the selected flag.
            holder.add_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ToggleButton addFriend = (ToggleButton) v;
                    if (!addFriend.isChecked()) {
                        if( !(context instanceof InviteActivity) ) {

                            ((UserItem) rowItem).setSelected(false);
                        }
                    } else {
                        if( (context instanceof InviteActivity) ) {
                            frienditem.setSelected(true);
                            ((InviteActivity) context).sendInvite(frienditem);
                        } else {
                            ((UserItem) rowItem).setSelected(true);
                        }
                    }
                }
            });

        }


        return convertView;
    }

    /**
     * Draws into the holder of the row being bound, so it only gives correct results when called
     * from within getChildView.
     */
    private void loadLetterTile(UserItem frienditem) {
        LetterTileProvider tileProvider = new LetterTileProvider(context);
        Bitmap letterTile = tileProvider.getLetterTile(frienditem.getFirstName(), frienditem.getLastName(), frienditem.getEmailPhone());
        holder.avatar_view.setImageBitmap(letterTile);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ViewHolder{
        TextView name;
        TextView phone;
        RoundedImageView avatar_view;
        ToggleButton add_button;
        Subscription bitmapSubscription;
        ImageView userLabel;
    }
    private class SectionHolder{
        TextView sectionTitle;
        ToggleButton toggleButton;
    }

    @Override
    public Filter getFilter() {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The contents are replaced in place rather than the fields reassigned, so the
                // caller's map and header list stay the live data; headers are rebuilt from the
                // map keys in insertion order.
                if(itemsMap != null && results != null && results.values != null ) {
                    itemsMap.clear();
                    LinkedHashMap<String,List<Item>> bufferResults = new LinkedHashMap<String,List<Item>>(((LinkedHashMap<String,List<Item>>) results.values));
                    Iterator it = bufferResults.keySet().iterator();
                    while (it.hasNext()) {
                        String s = (String) it.next();
                        itemsMap.put(s, bufferResults.get(s));
                    }

                    headers.clear();
                    it = itemsMap.keySet().iterator();
                    while (it.hasNext()) {
                        String s = (String) it.next();
                        headers.add(s);
                    }

                    notifyDataSetChanged();
                    ((InviteActivity) context).drawSections();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                LinkedHashMap<String,List<Item>> filteredHashMap = new LinkedHashMap<String,List<Item>>();
                ArrayList<Item> filteredItems = new ArrayList<Item>();
                // The first pass copies itemsMap, so the full data survives after publishResults
                // has cut the live map down to the results.
                if(itemsMapDB == null )
                    itemsMapDB = new LinkedHashMap<String,List<Item>>(itemsMap);
                // An empty or null query returns a copy of the whole saved map, with count set to
                // its number of sections.
                if (constraint == null || constraint.length() == 0) {
                    // No filter implemented we return all the list
                    results.count =itemsMapDB.size();
                    results.values = new LinkedHashMap<String,List<Item>>(itemsMapDB);
                }
                else {
                    // We perform filtering operation
                    CharSequence cc  = constraint.toString().toLowerCase();
                    Iterator it = itemsMapDB.keySet().iterator();
                    boolean firstNameMatch=false,lastNameMatch=false;
                    while (it.hasNext()) {
                        String header = (String)it.next();
                        List<Item> section = itemsMapDB.get(header);
                        for (Iterator<Item> iterator = section.iterator(); iterator.hasNext(); ) {
                            // Every saved item must be a UserItem with non-null first and last
                            // names, or this cast or the lower-casing throws.
                            UserItem cad = (UserItem) iterator.next();
                            firstNameMatch=false; lastNameMatch=false;
                            if(cad.getFirstName().toLowerCase().contains(cc.toString())) {
                                firstNameMatch=true;
                            }
                            if(cad.getLastName().toLowerCase().contains(cc.toString())) {
                                lastNameMatch=true;
                            }if(firstNameMatch||lastNameMatch)
                                filteredItems.add(cad);
                            else{
                                if (cad.getEmailPhone() != null && cad.getEmailPhone().toLowerCase().contains(cc.toString())) {
                                    filteredItems.add(cad);
                                }
                            }
                        }
                    }
                    // All matches, in section order, go into one group named after the query, such
                    // as "Results for: an"; the group is added even when empty, so count is always
                    // 1 here.
                    filteredHashMap.put("Results for: "+cc, filteredItems);
                    results.count = filteredHashMap.size();
                    results.values = new LinkedHashMap<String,List<Item>>(filteredHashMap);
                }

                return results;
            }
        };

        return filter;
    }

    /**
     * Inserts separators from the right as the string grows. "5551234567" becomes "555123-4567",
     * then "555) 123-4567", then "(555) 123-4567"; with a leading "1" the fourth step gives "+1
     * (555) 123-4567". Input shorter than four characters is returned unchanged.
     */
    public static String formatPhoneNumber(String phone){
        if(phone.length() >=4){
            phone = phone.substring(0,phone.length()-4) +"-"+ phone.substring(phone.length()-4, phone.length());
        }
        if(phone.length() >=8){
            phone = phone.substring(0, phone.length()-8)+ ") "+ phone.substring(phone.length()-8, phone.length());
        }
        if(phone.length() >= 13){
            phone =  phone.substring(0, phone.length()-13) + "("+ phone.substring(phone.length()-13, phone.length());
        }
        if(phone.length() >=15){
            phone = "+" +phone.substring(0, phone.indexOf("(")) + " "+ phone.substring(phone.indexOf("("), phone.length());

        }
        return phone;
    }

    /**
     * Returns null when the contacts permission is missing, the cursor is null or empty, the blob
     * is null, or the bytes cannot be decoded; otherwise it decodes the PHOTO column of the first
     * row.
     */
    @Nullable
    private Bitmap loadContactPhoto(ContentResolver cr, Uri photoUri) {

        Bitmap photo = null;
        if (PermissionUtils.Contacts.checkPermissionGranted(context)) {
            Cursor c = cr.query(photoUri,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (c != null) {
                // The finally block closes the cursor even if reading or decoding throws.
                try {
                    if (c.moveToFirst()) {
                        byte[] data = c.getBlob(0);
                        if (data != null)
                                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
                finally { c.close(); }
            }
        }
        return photo;
    }

}
