/*
 * Feeds an ExpandableListView of people to invite, grouping rows under section headers taken from
 * a shared headers list and a map from header text to item lists. getGroupView draws headers whose
 * toggles set per-section flags and report to a listener. getChildView binds user and contact rows
 * with avatars, badges and a selection toggle, plus an optional dismissable banner row. Filtering
 * has two steps: performFiltering on a worker thread matches names against the open invite
 * dialog's local lists and a blocking server search, then publishResults on the UI thread swaps in
 * the result map and rebuilds the headers. The first non-empty search saves a copy of the
 * unfiltered map in itemsMapDB, and an empty search restores it.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.DismissableItem;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.fragments.InviteDialogFragment;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

/**
 * Implements Filterable so a search box can call getFilter(); the map and headers swapped by each
 * filter pass are the same fields every getter below reads.
 */
public class StreamlineExpandableAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Header text for the phone-contacts section; its toggle is labelled show all / hide all and
     * tracks contactsShowing instead of a selection flag, and filtering files matching contacts
     * under this key.
     */
    public final static String GROUP_CONTACTS = "Contacts";
    public final static long WEEK_IN_MILLIS = 604800L;
    /**
     * Check state of the "Previously Tagged" header toggle; getGroupView reads it when drawing the
     * header, and that toggle's listener writes it back.
     */
    public boolean previouslyInvited = false;
    /**
     * Same role as previouslyInvited, for the "Friends on GroupUp" and "Likes" header toggles.
     */
    public boolean friendsState = false, likeState = false, availableState = false;
    Context context;
    OnAddButtonClickListener onAddButtonClickListener;
    OnToggleCheckeChangedListener onToggleCheckeChangedListener;
    OnFilterResultsListener onFilterResultsListener;
    /**
     * Check state of the Contacts header toggle; it starts checked, so that toggle first reads
     * hide all.
     */
    boolean contactsShowing = true;
    /**
     * Optional view that publishResults hides when a pass yields sections and shows when it yields
     * none.
     */
    View noResultView;
    /**
     * True while the last published constraint was non-empty; it hides the select-all toggles and
     * makes an add-button click copy the person back into the unfiltered map.
     */
    boolean isFiltered = false;
    /**
     * Holders for the row being bound right now; they are adapter fields, so each bind must assign
     * them before the code that fills the row reads them.
     */
    ViewHolder holder = null;
    DismissableHolder dismissableHolder = null;
    SectionHolder sectionHolder = null;
    /**
     * Copy of the unfiltered map, taken when a search starts and restored when the query is
     * cleared; it stays empty until the first non-empty query is published.
     */
    public LinkedHashMap<String, List<Item>> itemsMapDB = new LinkedHashMap<>();
    /**
     * Section order shown by the list; publishResults clears and refills this same list object,
     * and the add button may insert at its front, so the list passed in must be mutable and is
     * changed for the caller too.
     */
    List<String> headers;
    private final LayoutInflater mInflater;
    /**
     * Map currently displayed, from header text to that section's rows; filtering replaces the
     * whole reference instead of editing it.
     */
    LinkedHashMap<String, List<Item>> itemsMap;
    ImageLoaderUtil loader;
    /**
     * Identity of the signed-in user, copied from UserUtil in the constructor and sent with each
     * server search; they stay null when no user id is set.
     */
    String mId, mUsername, TOKEN, mDeviceid;
    /**
     * Creation time in whole seconds since the epoch.
     */
    long currentStamp;

    /**
     * Keeps the caller's headers list and map by reference, so later filtering and dismissal
     * change them for the caller as well.
     */
    public StreamlineExpandableAdapter(Context context, List<String> headers, LinkedHashMap<String, List<Item>> items) {
        this.context = context;
        this.headers = headers;
        this.itemsMap = items;
        UserUtil userUtil = UserUtil.getInstance();
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The user fields are filled only when a user id exists; otherwise all four stay null.
        if(userUtil.mId != null){
            this.mId = userUtil.mId;
            this.mUsername = userUtil.mUsername;
            this.TOKEN = userUtil.mToken;
            try {
                // The device id is "and", then the URL-encoded pipe, then the platform ANDROID_ID,
                // so an id of abc becomes and%7Cabc.
                this.mDeviceid = "and"+ URLEncoder.encode("|", "UTF-8")+
                        Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, mDeviceid would stay null.
                e.printStackTrace();
            }
        }
        this.currentStamp = System.currentTimeMillis() / 1000;


    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a position past the end of the headers or for a header with no entry in
        // the map; headers and map are separate, so a header can exist without rows.
        if(groupPosition > headers.size()-1 || this.itemsMap == null || this.headers == null ||
                !this.itemsMap.containsKey(this.headers.get(groupPosition)))
            return 0;
        return itemsMap.get(headers.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Past the end it yields the text "None" instead of throwing, and getGroupView then draws
        // an ordinary header for it.
        return groupPosition <= this.headers.size() - 1 ? this.headers.get(groupPosition) :
                "None";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when either position is out of range or the header has no list;
        // getChildView then binds nothing.
        return groupPosition <= this.headers.size() - 1 &&
                itemsMap.containsKey(this.headers.get(groupPosition)) &&
            (childPosition <= itemsMap.get(headers.get(groupPosition)).size() - 1 )?
                itemsMap.get(headers.get(groupPosition)).get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which change whenever filtering reorders sections, so
        // hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Not unique across groups; the child's index within its own section is the whole id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final String si = (String) getGroup(groupPosition);
        // Headers are plain strings; the special "dismissable header" key gets an empty View, so
        // its banner shows only through its child row.
        if (!si.equals("dismissable header")) {

            // A recycled view is reused only when its tag is exactly a SectionHolder; otherwise a
            // fresh header layout is inflated.
            if (convertView != null && convertView.getTag() != null &&
                    convertView.getTag().getClass() == SectionHolder.class) {
                this.sectionHolder = ((SectionHolder) convertView.getTag());
            } else {
                this.sectionHolder = new SectionHolder();
                convertView = mInflater.inflate(R.layout.list_item_section_with_expand_collapse_blue, parent, false);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);

                sectionHolder.sectionTitle = (TextView) convertView.findViewById(R.id.header_title);
                sectionHolder.actionTextView = (TextView) convertView.findViewById(R.id.header_action);
                sectionHolder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggleButton);


            }

            // Contacts gets show/hide wording tied to contactsShowing; every other header gets
            // select/unselect wording and, for three known titles, its own check flag.
            switch (si) {
                case StreamlineExpandableAdapter.GROUP_CONTACTS:
                    sectionHolder.toggleButton.setTextOff("show all");
                    sectionHolder.toggleButton.setTextOn("hide all");
                    // The check state is reapplied on every bind from the adapter field, so a
                    // recycled toggle does not keep another section's state.
                    sectionHolder.toggleButton.setChecked(contactsShowing);
                    // The listener records the new state and forwards the section's position and
                    // title; it changes no rows itself.
                    sectionHolder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            contactsShowing = isChecked;
                            if (onToggleCheckeChangedListener != null) {
                                onToggleCheckeChangedListener.onCheckeChanged(groupPosition, si, isChecked);
                            }
                        }
                    });

                    // The title carries the row count, so a Contacts section with 12 rows reads
                    // Contacts (12).
                    sectionHolder.sectionTitle.setText(si + " (" + getChildrenCount(groupPosition) + ")");
                break;

                default:
                    sectionHolder.toggleButton.setTextOff("select all");
                    sectionHolder.toggleButton.setTextOn("unselect all");

                    switch (si){
                        case "Likes":
                            // While a search result is shown the select-all toggle is hidden;
                            // visibility is set only when it differs from the current value.
                            if(this.isFiltered){
                                if(sectionHolder.toggleButton.getVisibility() != View.GONE)
                                    sectionHolder.toggleButton.setVisibility(View.GONE);
                            }else {
                                if(sectionHolder.toggleButton.getVisibility() != View.VISIBLE)
                                    sectionHolder.toggleButton.setVisibility(View.VISIBLE);
                            }
                            sectionHolder.toggleButton.setChecked(likeState);
                            break;


                        case "Friends on GroupUp":
                            if(this.isFiltered){
                                if(sectionHolder.toggleButton.getVisibility() != View.GONE)
                                    sectionHolder.toggleButton.setVisibility(View.GONE);
                            }else {
                                if(sectionHolder.toggleButton.getVisibility() != View.VISIBLE)
                                    sectionHolder.toggleButton.setVisibility(View.VISIBLE);
                            }
                            sectionHolder.toggleButton.setChecked(friendsState);
                            break;

                        case "Previously Tagged":
                            if(this.isFiltered){
                                if(sectionHolder.toggleButton.getVisibility() != View.GONE)
                                    sectionHolder.toggleButton.setVisibility(View.GONE);
                            }else {
                                if(sectionHolder.toggleButton.getVisibility() != View.VISIBLE)
                                    sectionHolder.toggleButton.setVisibility(View.VISIBLE);
                            }
                            sectionHolder.toggleButton.setChecked(previouslyInvited);
                            break;

                        case "GroupUp Users":
                            // The server-results section never gets a bulk toggle, filtered or
                            // not.
                            sectionHolder.toggleButton.setVisibility(View.GONE);

                            break;

                    }
                    // Replaces any listener left by a recycled view; the title captured here
                    // decides which flag a change writes.
                    sectionHolder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Titles other than the three listed update no flag but are still
                            // forwarded to the listener below.
                            switch (si){
                                case "Likes":
                                    StreamlineExpandableAdapter.this.likeState =
                                            isChecked;
                                    break;
                                case "Friends on GroupUp":
                                    StreamlineExpandableAdapter.this.friendsState =
                                            isChecked;
                                    break;
                                case "Previously Tagged":
                                    StreamlineExpandableAdapter.this.previouslyInvited =
                                            isChecked;
                                    break;
                            }
                            if (onToggleCheckeChangedListener != null) {
                                onToggleCheckeChangedListener.onCheckeChanged(groupPosition, si, isChecked);
                            }
                        }
                    });

                    // Same count suffix as the Contacts case, e.g. Likes (3).
                    sectionHolder.sectionTitle.setText(si + " (" + getChildrenCount(groupPosition) +
                            ")");
                    break;
            }

            return convertView;
        } else return new View(context);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Child rows come in two kinds: list rows are UserItem people with a selection toggle, and
        // a dismissable header row is a banner that removes its own section.
        final Item rowItem = ((Item) getChild(groupPosition, childPosition));

        if(rowItem != null){
            if (rowItem.isListview()) {

                // Holder reuse follows the same exact-class tag check as headers, so a banner view
                // is never rebound as a person row.
                if (convertView != null && convertView.getTag() != null &&
                        convertView.getTag().getClass() == ViewHolder.class) {
                    this.holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.item_addfriend_listview, parent, false);
                    holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.friend_name);
                    holder.avatar_view = (RoundedImageView) convertView.findViewById(R.id.add_friend_avatar);
                    holder.subTitle = (TextView) convertView.findViewById(R.id.contact_phone);
                    holder.userLabel = (ImageView) convertView.findViewById(R.id.addfriend_user_label);
                    holder.add_button = (ToggleButton) convertView.findViewById(R.id.section_toggle);
                    // Before Lollipop the name is set to the sans-serif typeface explicitly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        holder.name.setTypeface(Typeface.SANS_SERIF);
                    }
                    convertView.setTag(holder);
                }
            }else if(rowItem.isDismissableHeader()){
                final DismissableItem dismissableSectionItem = (DismissableItem)rowItem;
                if (convertView != null && convertView.getTag() != null &&
                        convertView.getTag().getClass() == DismissableHolder.class) {
                    this.dismissableHolder = (DismissableHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.popular_dismissable_section_item,
                            parent, false);
                    dismissableHolder = new DismissableHolder();
                    dismissableHolder.titleView = (TextView)
                            convertView.findViewById(R.id.dismissable_section_title);
                    dismissableHolder.titleView.setText(dismissableSectionItem.getTitle());
                    dismissableHolder.dismissButton = (ImageButton) convertView.findViewById(R.id.dismissable_section_button);
                    dismissableHolder.dismissButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing removes the whole "dismissable header" section from the
                            // displayed map and redraws the list.
                            itemsMap.remove("dismissable header");
                            notifyDataSetChanged();
                        }
                    });
                    convertView.setTag(dismissableHolder);
                }
            }


            // Person-row binding; it relies on holder having just been set above for this
            // convertView.
            if (rowItem.isListview()) {
                final UserItem frienditem = ((UserItem) rowItem);

                holder.name.setText(frienditem.getFirstName() + " " + frienditem.getLastName());
                String unformatted = frienditem.getEmailPhone();
                if(unformatted != null){
                    // A single leading 0 is dropped before formatting, so 05551234567 becomes
                    // 5551234567 and then (555) 123-4567.
                    unformatted = unformatted.startsWith("0") ? unformatted.substring(1): unformatted;
                    setSubTitle(frienditem, unformatted);
                } else
                    this.holder.subTitle.setVisibility(View.GONE);

                // Any pending image subscription from the row's previous item is cancelled before
                // the new item is bound.
                if(holder.bitmapSubscription != null)
                    holder.bitmapSubscription.unsubscribe();

                // Tapping anywhere on the row clicks its toggle, so row taps and toggle taps go
                // through the same handler below.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View view = v.findViewById(R.id.section_toggle);
                        view.performClick();
                    }
                });
                // Anything whose type is not "user" is treated as a phone contact: local photo or
                // letter tile, gray contact badge, no avatar click.
                if (!frienditem.getType().equals("user")) {
                    // Cancels any Glide load still targeting this recycled view, so an earlier
                    // user's picture cannot land on this contact.
                    Glide.clear(this.holder.avatar_view);
                    if(frienditem.getImage() != null){
                        if(!frienditem.getImage().equals("")){
                            // The image string is parsed as a contact URI, and the photo is read
                            // synchronously while the row is being bound.
                            Bitmap thumbnail = loadContactPhoto(context.getContentResolver(),
                                    Uri.parse(frienditem.getImage()));
                            if(thumbnail != null)
                                this.holder.avatar_view.setImageBitmap(thumbnail);
                            else {
                                // No stored photo, or no contacts permission, falls back to a tile
                                // built from the name and the number or email.
                                LetterTileProvider letterTileProvider = new LetterTileProvider(context);
                                Bitmap letterTile = letterTileProvider.getLetterTile(frienditem.getFirstName(),
                                        frienditem.getLastName(),
                                        frienditem.getEmailPhone());
                                this.holder.avatar_view.setImageBitmap(letterTile);
                            }

                        }
                    }else {
                        LetterTileProvider letterTileProvider = new LetterTileProvider(context);
                        Bitmap letterTile = letterTileProvider.getLetterTile(frienditem.getFirstName(),
                                frienditem.getLastName(),
                                frienditem.getEmailPhone());
                        this.holder.avatar_view.setImageBitmap(letterTile);
                    }

                    holder.userLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_contact_label));
                    holder.userLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.alert_badge_drawable_gray));
                    // Removes any avatar click listener left from a recycled user row, so tapping
                    // a contact's avatar opens nothing.
                    holder.avatar_view.setOnClickListener(null);

                } else {
                    try{
                        // User ids are numeric strings; an id of 0 starts no image load, and a
                        // non-numeric id goes to the catch branch and shows a letter tile.
                        if(Integer.parseInt(frienditem.getUserId()) != 0) {
                            String imageURL = ImageLoaderUtil.getProfileUrl(context, frienditem.getUserId(),
                                    frienditem.getImageStamp());
                            LetterTileProvider letterTileProvider = new LetterTileProvider(context);
                            Bitmap letterTile = letterTileProvider.getLetterTile(frienditem.getFirstName(),
                                    frienditem.getLastName(),
                                    frienditem.getEmailPhone());
                            // The same letter tile serves as placeholder while loading and as the
                            // image if the load fails.
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), letterTile);
                            BitmapRequestBuilder<String, Bitmap> builder = Glide
                                    .with(context)
                                    .load(imageURL)
                                    .asBitmap()
                                    .placeholder(drawable)
                                    .error(drawable);
                            // An image stamp of -1 turns off Glide's disk cache for this load, so
                            // the picture is not read from or written to disk.
                            if(frienditem.getImageStamp() == -1){
                                builder.diskCacheStrategy(DiskCacheStrategy.NONE);
                            }
                            builder.into(holder.avatar_view);
                        }
                    }catch (NumberFormatException ex) {
                        LetterTileProvider letterTileProvider = new LetterTileProvider(context);
                        Bitmap letterTile = letterTileProvider.getLetterTile(frienditem.getFirstName(),
                                frienditem.getLastName(),
                                frienditem.getEmailPhone());
                        this.holder.avatar_view.setImageBitmap(letterTile);
                    }
                    holder.userLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_badge_groupup));
                    holder.userLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.alert_badge_drawable_light_gray));
                    // The avatar opens PersonActivity for this user, passing the id as the "guId"
                    // extra.
                    holder.avatar_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent personIntent = new Intent(context, PersonActivity.class);
                            personIntent.putExtra("guId", frienditem.getUserId());
                            context.startActivity(personIntent);
                        }
                    });
                }
                // The toggle shows the selection stored on the UserItem, so the state survives
                // recycling and filtering.
                holder.add_button.setChecked(frienditem.isSelected());
                // A click listener rather than a check-change listener, so the setChecked call
                // above does not fire it.
                holder.add_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleButton toggleButton = (ToggleButton) v;
                        // After the click, the item's selected flag mirrors the toggle's new
                        // state.
                        if (!toggleButton.isChecked()) {
                            frienditem.setSelected(false);
                        } else {
                            frienditem.setSelected(true);
                        }
                        // The listener hears every click, with the filtered flag, before the
                        // adapter rearranges anything.
                        if (onAddButtonClickListener != null)
                            onAddButtonClickListener.onAddButtonClicked(frienditem, StreamlineExpandableAdapter.this.isFiltered);
                        // During a search, the clicked person is appended to the unfiltered map's
                        // "GroupUp Users" section, creating it and its header at the front if
                        // absent; the search is then cleared so the full list returns.
                        if (StreamlineExpandableAdapter.this.isFiltered) {
                            if (StreamlineExpandableAdapter.this.itemsMapDB.containsKey("GroupUp Users")) {
                                StreamlineExpandableAdapter.this.itemsMapDB.get("GroupUp Users").add(frienditem);
                            } else {
                                ArrayList<Item> items = new ArrayList<>();
                                items.add(frienditem);
                                StreamlineExpandableAdapter.this.itemsMapDB.put("GroupUp Users", items);
                                if (!headers.get(0).equals("GroupUp Users"))
                                    headers.add(0, "GroupUp Users");
                            }
                            // Runs an empty-constraint filter, which republishes itemsMapDB and
                            // rebuilds the headers from it.
                            resetFilter();

                            // Toggles the soft keyboard's visibility once the search has been
                            // cleared.
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }

                    }
                });
            }
        }
        // When getChild yields nothing, the row is returned exactly as it was passed in.
        return convertView;
    }

    /**
     * Filtering with an empty string takes the restore branch of performFiltering; the work is
     * queued and published later on the UI thread.
     */
    private void resetFilter(){
        getFilter().filter("");
    }

    /**
     * Writes into the current holder, so it must only be called during getChildView after holder
     * is set.
     */
    private void setSubTitle(UserItem frienditem, @NonNull String unformatted) {
        // Users show only a nearby hint: NOT NEARBY in a light color when not nearby, and no
        // subtitle when nearby.
        if(frienditem.getType().equals("user")){
            if(!frienditem.isNearby()){
                this.holder.subTitle.setText(Html.fromHtml("<font color='#a3bacb'>NOT NEARBY</font>"));
                if(this.holder.subTitle.getVisibility() != View.VISIBLE){
                    this.holder.subTitle.setVisibility(View.VISIBLE);
                }
            }else {
                if(this.holder.subTitle.getVisibility() != View.GONE){
                    this.holder.subTitle.setVisibility(View.GONE);
                }
            }
        }else {
            // Contacts show the formatted number, followed by " - " and the label when it is not
            // empty, e.g. (555) 123-4567 - mobile.
            if(!frienditem.getLabel().isEmpty()){
                this.holder.subTitle.setText(formatPhoneNumber(unformatted) + " - " + frienditem.getLabel());
            }else {
                this.holder.subTitle.setText(formatPhoneNumber(unformatted));
            }

            if(this.holder.subTitle.getVisibility() != View.VISIBLE){
                this.holder.subTitle.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Children must be selectable for the list to deliver child click events.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Walks sections in header order and gathers every list row whose selected flag is set; banner
     * rows are skipped by the isListview check.
     */
    public ArrayList<Item> getSelected() {
        ArrayList<Item> response = new ArrayList<>();
        for (String header : this.headers) {
            try {
                // A header with no list in the map throws a NullPointerException here, which is
                // caught so the remaining sections are still read.
                for (Item item : this.itemsMap.get(header)) {
                    if (item.isListview() && ((UserItem) item).isSelected()) {
                        response.add(item);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * The listener runs after each publish, once itemsMap and headers are updated and before the
     * list is notified.
     */
    public void setOnFilterResultsListener(OnFilterResultsListener onFilterResultsListener) {
        this.onFilterResultsListener = onFilterResultsListener;
    }

    /**
     * Returns a new Filter on each call; all of them share adapter state, including
     * lastConstraint, so a filter from an earlier call still sees which query was last published.
     */
    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {

                // Lower-casing both the query and each name makes matching case-insensitive; a
                // match is a substring of the first or last name, so "an" matches Anna and Dan.
                final String constraintLowercase = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                LinkedHashMap<String, List<Item>> searchMap = new LinkedHashMap<>();

                // An empty constraint restores the snapshot taken when filtering began. If that
                // snapshot is empty, the current map is kept as it is.
                if(constraint.length() == 0) {
                    // The current map is used when no snapshot exists, which is the case until a
                    // non-empty query has been published.
                    LinkedHashMap<String, List<Item>> restored =
                            itemsMapDB.isEmpty() && itemsMap != null ? itemsMap : itemsMapDB;
                    filterResults.values = restored;
                    // The count is the number of sections, not rows, so a restored map with two
                    // sections gives 2.
                    filterResults.count = restored.size();

                } else{
                    synchronized (filterResults) {
                        if (constraint != null) {
                            // Search users on the server
                            List<UserItem> results = autocomplete(constraintLowercase);
                            // autocomplete returns null when the request cannot be built or the
                            // server sends nothing, so such a search counts as zero server hits.
                            if (results == null) {
                                results = new ArrayList<>();
                            }
                            // Ids of people already shown in a local section for this query;
                            // server hits with these ids are left out so nobody appears twice.
                            HashMap<String, Boolean> addedUsers = new HashMap<>();

                            // The signed-in user's id, used below to drop the user from the server
                            // hits.
                            UserUtil userUtil = UserUtil.getInstance();
                            String mId = userUtil.mId;
                            // One list per output section, later put into the map in the order
                            // Likes, Previously Tagged, Friends on GroupUp, Contacts, GroupUp
                            // Users.
                            ArrayList<Item> _likesDatabase = new ArrayList<>();
                            ArrayList<Item> _previouslyDatabase = new ArrayList<>();
                            ArrayList<Item> _listFriendsDatabase = new ArrayList<>();
                            ArrayList<Item> _listContactsDatabase = new ArrayList<>();
                            ArrayList<Item> _listPeopleDatabase = new ArrayList<>();
                            //filter for friends and like
                            if(context instanceof GroupUpMain){
                                // On the main screen the local lists come from the invites tab's
                                // dialog if it exists, else the history tab's; with neither open,
                                // every section stays empty for this query.
                                if(((GroupUpMain)context).invitesFragment.inviteDialogFragment != null){
                                    //Search for already added users
                                    Collection<Item> c = ((GroupUpMain)context).invitesFragment.inviteDialogFragment.addedFromSearch.values();
                                    // Earlier search additions get no section of their own; their
                                    // ids only go into addedUsers so the server list omits them.
                                    Item[] fromSearch = c.toArray(new Item[c.size()]);
                                    for (Item aFromSearch : fromSearch) {
                                        UserItem userItem = (UserItem) aFromSearch;
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                        }
                                    }

                                    //Search for like users
                                    Collection<Item> likesCollection = ((GroupUpMain)context).invitesFragment.inviteDialogFragment.likeItemsMap.values();
                                    // Liked users matching the query form the Likes section and
                                    // are marked as already shown.
                                    Item[] likesItems = likesCollection.toArray(new Item[likesCollection.size()]);
                                    for (Item aLikeItem : likesItems) {
                                        UserItem userItem = (UserItem) aLikeItem;
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                            _likesDatabase.add(userItem);
                                        }
                                    }

                                    //Search for previously tagged users
                                    Collection<Item> prevCollection = ((GroupUpMain)context).invitesFragment.inviteDialogFragment.previouslyDatabase.values();
                                    // Previously tagged users matching the query form their own
                                    // section and are marked as already shown.
                                    Item[] prevItems = prevCollection.toArray(new Item[prevCollection.size()]);
                                    for (Item prevItem : prevItems) {
                                        UserItem userItem = (UserItem) prevItem;
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                            _previouslyDatabase.add(userItem);
                                        }
                                    }


                                    //Search for friends on groupUp
                                    ArrayList<Item> listFriends = ((GroupUpMain)context).invitesFragment.
                                            inviteDialogFragment.listFriendsDatabase;
                                    // Friends matching the query form the Friends on GroupUp
                                    // section and are marked as already shown.
                                    int listSize = listFriends.size();
                                    for (int i = 0; i < listSize; i++) {
                                        UserItem userItem = (UserItem) listFriends.get(i);
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                            _listFriendsDatabase.add(userItem);
                                        }
                                    }


                                    //Search for contacts
                                    ArrayList<Item> listContacts = ((GroupUpMain)context).invitesFragment.
                                            inviteDialogFragment.listContactsDatabase;
                                    // Contacts are matched the same way, but their ids are not
                                    // added to addedUsers, so they never remove a server hit.
                                    int contactsSize = listContacts.size();
                                    for (int i = 0; i < contactsSize; i++) {
                                        UserItem userItem = (UserItem) listContacts.get(i);
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            _listContactsDatabase.add(userItem);
                                        }
                                    }

                                    // Server hits become the GroupUp Users section after dropping
                                    // ids already shown above and the signed-in user's own id.
                                    for (Item item : results) {
                                        UserItem userItem = (UserItem) item;
                                        if (!addedUsers.containsKey(userItem.getUserId())
                                                && !userItem.getUserId().equals(mId)) {
                                            _listPeopleDatabase.add(item);
                                        }
                                    }
                                } else if (((GroupUpMain)context).historyFragment.inviteDialogFragment != null){
                                    // Same matching as above, against the history tab's invite
                                    // dialog.
                                    Collection<Item> c = ((GroupUpMain)context).historyFragment.inviteDialogFragment.addedFromSearch.values();
                                    Item[] fromSearch = c.toArray(new Item[c.size()]);
                                    for (Item aFromSearch : fromSearch) {
                                        UserItem userItem = (UserItem) aFromSearch;
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                        }
                                    }


                                    Collection<Item> likesCollection = ((GroupUpMain)context).historyFragment.inviteDialogFragment.likeItemsMap.values();
                                    Item[] likesItems = likesCollection.toArray(new Item[likesCollection.size()]);
                                    for (Item aLikeItem : likesItems) {
                                        UserItem userItem = (UserItem) aLikeItem;
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                            _likesDatabase.add(userItem);
                                        }
                                    }

                                    Collection<Item> prevCollection = ((GroupUpMain)context).historyFragment.inviteDialogFragment.previouslyDatabase.values();
                                    Item[] prevItems = prevCollection.toArray(new Item[prevCollection.size()]);
                                    for (Item prevItem : prevItems) {
                                        UserItem userItem = (UserItem) prevItem;
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                            _previouslyDatabase.add(userItem);
                                        }
                                    }

                                    ArrayList<Item> listFriends = ((GroupUpMain)context).historyFragment.
                                            inviteDialogFragment.listFriendsDatabase;
                                    int listSize = listFriends.size();
                                    for (int i = 0; i < listSize; i++) {
                                        UserItem userItem = (UserItem) listFriends.get(i);
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            addedUsers.put(userItem.getUserId(), true);
                                            _listFriendsDatabase.add(userItem);
                                        }
                                    }

                                    ArrayList<Item> listContacts = ((GroupUpMain)context).historyFragment.
                                            inviteDialogFragment.listContactsDatabase;
                                    int contactsSize = listContacts.size();
                                    for (int i = 0; i < contactsSize; i++) {
                                        UserItem userItem = (UserItem) listContacts.get(i);
                                        if (userItem.getFirstName().toLowerCase().contains(constraintLowercase) ||
                                                userItem.getLastName().toLowerCase().contains(constraintLowercase)) {
                                            _listContactsDatabase.add(userItem);
                                        }
                                    }

                                    for (Item item : results) {
                                        UserItem userItem = (UserItem) item;
                                        if (!addedUsers.containsKey(userItem.getUserId())
                                                && !userItem.getUserId().equals(mId)) {
                                            _listPeopleDatabase.add(item);
                                        }
                                    }
                                }

                            }else if(context instanceof NewBroadcastActivity){

                                NewBroadcastActivity activity = (NewBroadcastActivity) context;
                                // Here only server results are used, so addedUsers stays empty and
                                // only the signed-in user's own id is dropped.
                                InviteDialogFragment inviteDialogFragment = (InviteDialogFragment)
                                        activity.getSupportFragmentManager().findFragmentByTag("people_dialog");
                                // With no "people_dialog" fragment found, every section stays
                                // empty for this query.
                                if(inviteDialogFragment != null){
                                    for (Item item : results) {
                                        UserItem userItem = (UserItem) item;
                                        if (!addedUsers.containsKey(userItem.getUserId())
                                                && !userItem.getUserId().equals(mId)) {
                                            // Hits whose ids are in the dialog's preSelectedList
                                            // come back with their toggle on.
                                            if (inviteDialogFragment.preSelectedList.containsKey(userItem.getUserId())) {
                                                userItem.setSelected(true);
                                            }
                                            _listPeopleDatabase.add(item);
                                        }
                                    }
                                }


                            }else if(context instanceof DiscoverDetailActivity){
                                // Same handling as on the broadcast screen.
                                DiscoverDetailActivity activity = (DiscoverDetailActivity) context;
                                InviteDialogFragment inviteDialogFragment = (InviteDialogFragment)
                                        activity.getSupportFragmentManager().findFragmentByTag("people_dialog");
                                if(inviteDialogFragment != null){
                                    for (Item item : results) {
                                        UserItem userItem = (UserItem) item;
                                        if (!addedUsers.containsKey(userItem.getUserId())
                                                && !userItem.getUserId().equals(mId)) {
                                            if (inviteDialogFragment.preSelectedList.containsKey(userItem.getUserId())) {
                                                userItem.setSelected(true);
                                            }
                                            _listPeopleDatabase.add(item);
                                        }
                                    }
                                }
                            }

                            // Only the map is built here. publishResults rebuilds the shared
                            // headers from it on the UI thread, with "GroupUp Users" first.
                            //put the non-empty filtered sections into the search map
                            if (_likesDatabase.size() != 0) {
                                // Empty sections are left out, so their headers vanish from the
                                // result; a query matching only two friends yields one section.
                                searchMap.put("Likes", _likesDatabase);
                            }
                            if (_previouslyDatabase.size() != 0) {
                                searchMap.put("Previously Tagged", _previouslyDatabase);
                            }
                            if (_listFriendsDatabase.size() != 0) {
                                searchMap.put("Friends on GroupUp", _listFriendsDatabase);
                            }

                            if (_listContactsDatabase.size() != 0) {
                                searchMap.put(GROUP_CONTACTS, _listContactsDatabase);
                            }

                            if (_listPeopleDatabase.size() != 0) {
                                searchMap.put("GroupUp Users", _listPeopleDatabase);
                            }

                            // Map size, not row count; zero means no section matched, and
                            // publishResults then shows the no-result view.
                            filterResults.values = searchMap;
                            filterResults.count = searchMap.size();
                        }

                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    // isFiltered follows whether this published query is non-empty.
                    StreamlineExpandableAdapter.this.isFiltered = constraint.length() != 0;
                    // A snapshot is taken only on the step from no query to a query, so typing
                    // more letters keeps the original unfiltered map instead of saving search
                    // results over it.
                    if (StreamlineExpandableAdapter.this.isFiltered &&
                            (lastConstraint == null || lastConstraint.length() == 0)) {
                        // LinkedHashMap.clone is shallow, so the snapshot shares each section's
                        // List and its items with the map it was copied from.
                        StreamlineExpandableAdapter.this.itemsMapDB = (LinkedHashMap<String, List<Item>>)
                                StreamlineExpandableAdapter.this.itemsMap.clone();
                    }
                    // After a pass that failed in performFiltering this becomes null, and
                    // getChildrenCount then reports 0 for every section.
                    StreamlineExpandableAdapter.this.itemsMap = (LinkedHashMap<String, List<Item>>) results.values;
                    // Headers are rebuilt here on the UI thread in the map's key order, except that
                    // "GroupUp Users" is always moved to the front. A failed filtering publishes no
                    // map and leaves them as they are.
                    if (StreamlineExpandableAdapter.this.itemsMap != null) {
                        // Example: keys Likes, Contacts, GroupUp Users give headers GroupUp Users,
                        // Likes, Contacts.
                        headers.clear();
                        for (String key : StreamlineExpandableAdapter.this.itemsMap.keySet()) {
                            switch (key) {
                                case "GroupUp Users":
                                    headers.add(0, key);
                                    break;
                                default:
                                    headers.add(key);
                                    break;
                            }
                        }
                    }
                    // The listener runs after the map and headers are swapped but before the list
                    // is told to redraw.
                    if (onFilterResultsListener != null) {
                        onFilterResultsListener.onPublishResults();
                    }

                    // count is the section count; zero invalidates the list and reveals
                    // noResultView.
                    if (results.count > 0) {
                        StreamlineExpandableAdapter.this.notifyDataSetChanged();
                        if (noResultView != null) {
                            noResultView.setVisibility(View.GONE);
                        }
                    } else {
                        StreamlineExpandableAdapter.this.notifyDataSetInvalidated();
                        if (noResultView != null)
                            noResultView.setVisibility(View.VISIBLE);
                    }
                    // Recorded after publishing, so the next publish can tell whether a search is
                    // just starting.
                    lastConstraint = constraint;

                } catch (ClassCastException e) {
                    // A ClassCastException abandons the rest of the publish, leaving
                    // lastConstraint and the list notification as they were.
                    e.printStackTrace();
                }
            }
        };

        return filter;
    }

    /**
     * Last constraint published by any filter from getFilter; null before the first publish, which
     * counts as no query.
     */
    private CharSequence lastConstraint;


    /**
     * Blocks the calling thread until the first response arrives; within this class it is called
     * only from performFiltering on the filter's worker thread.
     */
    public List<UserItem> autocomplete(String input) {

        List<UserItem> results = null;
        // Registers a deserializer for List so the response body is turned into UserItem entries.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(List.class, new UserItem.SearchUsersDeserializer())
                .create();

        Api api = ApiUtil.getApi(context.getApplicationContext(), gson);


        JSONObject request = new JSONObject();

        try {
            // Sends the identity captured in the constructor; if no user was signed in then, these
            // values are null.
            request.put("id", mId);
            request.put("username", mUsername);
            request.put("deviceid", mDeviceid);

            // A query containing @ is sent as an email lookup and anything else as a name, so
            // bob@x goes under email and bob under name.
            if(!input.contains("@")){
                request.put("name", input);
            }else {
                request.put("email", input);
            }

            // toBlocking().first() waits for the first emitted list; an Observable that completes
            // without one throws NoSuchElementException, caught below.
            results = api.searchUsers(new TypedJsonString(request.toString()), UserUtil.getInstance().mToken)
                    .toBlocking().first();

        } catch (JSONException | NoSuchElementException e) {

            e.printStackTrace();
        }
         // Null after a JSON error or an empty response.
         return results;
    }

    /**
     * Formats a digit string from the right: a dash before the last 4, ") " before the last 8, "("
     * before the last 13, and at 15 or more characters a leading + with a space before the
     * bracket.
     */
    public static String formatPhoneNumber(String number) {
        // Each step tests the length after the previous insertions; 5551234567 becomes
        // 555123-4567, then 555) 123-4567, then (555) 123-4567, stopping at 14 characters.
        if(number.length() >= 4){
            number = number.substring(0, number.length()-4) + "-" + number.substring(number.length()-4, number.length());
        }

        if(number.length() >= 8){
            number = number.substring(0,number.length()-8) + ") " +
                    number.substring(number.length()-8, number.length());
        }

        if(number.length() >= 13){
            number = number.substring(0,number.length()-13) + "(" +
                    number.substring(number.length()-13, number.length());
        }

        // Reached from 11 or more digits: 15551234567 is 1(555) 123-4567 at this point and becomes
        // +1 (555) 123-4567; input shorter than 4 characters is returned unchanged.
        if(number.length() >= 15) {
            number = "+" + number.substring(0, number.indexOf("(")) + " " +
                    number.substring(number.indexOf("("), number.length());
        }
        return number;
    }

    /**
     * Returns the decoded photo for a contact content URI, or null without contacts permission,
     * with no row, with no blob, or when the bytes do not decode.
     */
    @Nullable
    private Bitmap loadContactPhoto(
            ContentResolver cr, Uri contactUri) {

        Bitmap thumbnail = null;
        if(PermissionUtils.Contacts.checkPermissionGranted(context)){
            // Asks only for the data15 column, which holds the photo bytes in contacts data rows,
            // and reads it from the first row.
            Cursor cursor = cr.query(contactUri, new String[] { "data15" }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        byte[] thumbnailBytes = cursor.getBlob(0);
                        if (thumbnailBytes != null) {
                            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if decoding throws.
                    cursor.close();
                }
            }
        }

        return thumbnail;
    }


    /**
     * Receives header toggle changes with the section's position and title.
     */
    public void setOnToggleCheckeChangedListener(OnToggleCheckeChangedListener onToggleCheckeChangedListener) {
        this.onToggleCheckeChangedListener = onToggleCheckeChangedListener;
    }

    /**
     * Receives each add-button click with the item and whether a search was showing.
     */
    public void setOnAddButtonClickListener(OnAddButtonClickListener onAddButtonClickListener) {
        this.onAddButtonClickListener = onAddButtonClickListener;
    }

    /**
     * Optional; when unset, an empty result only invalidates the list.
     */
    public void setNoResultView(View noResultView) {
        this.noResultView = noResultView;
    }

    public interface OnAddButtonClickListener {
        void onAddButtonClicked(UserItem addedUserItem, boolean isFiltered);
    }
    public interface OnToggleCheckeChangedListener {
        void onCheckeChanged(int groupPosition, String  sectionTitle, boolean isChecked);
    }
    public interface OnFilterResultsListener{
        void onPublishResults();
    }

    /**
     * Views of a person row, kept as the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder{
        TextView name;
        RoundedImageView avatar_view;
        TextView subTitle;
        /**
         * Cancelled by getChildView before a row is rebound.
         */
        Subscription bitmapSubscription;
        ToggleButton add_button;
        ImageView userLabel;
    }

    private static class DismissableHolder{
        TextView titleView;
        ImageButton dismissButton;
    }

    /**
     * Views of a section header row, filled in getGroupView.
     */
    private class SectionHolder{
        TextView sectionTitle;
        TextView actionTextView;
        ToggleButton toggleButton;
    }
}
