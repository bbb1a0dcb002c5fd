/*
 * A full-screen invite dialog where the user picks recipients from grouped lists, such as search
 * picks, likes, previously tagged users, friends and contacts. If the status id is non-zero, the
 * floating button sends the picks to the server as a rebroadcast; otherwise the button just closes
 * the dialog. onCreateView reads the arguments, wires the adapter callbacks and starts
 * LoadItemsTask. That task fills the bucket fields in the background while the loading flag is
 * set, then calls refreshList. refreshList clears and refills the same headers and itemsMap
 * objects that were given to the adapter's constructor. Every selection change is mirrored as a
 * hyperlink in the search field, reported through OnInviteeSelected, and followed by
 * updateFloatingActionButtonCount.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.NotifeeContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.interfaces.OnDetectScrollListener;
import com.evtetia.groupup.tasks.FetchStatusTask;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.adapters.StreamlineExpandableAdapter;
import com.evtetia.groupup.ui.base.RxDialogFragment;
import com.evtetia.groupup.ui.widgets.SmartExpandableListView;
import com.evtetia.groupup.ui.widgets.UserAutoCompleteTextView;
import com.evtetia.groupup.utils.AgeUtil;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.AsyncTaskTools;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

public class InviteDialogFragment extends RxDialogFragment {

    /**
     * Argument key for the initial state of the adapter's "available" group toggle. newInstance
     * writes it and the other toggle flags only when a pre-selected map is given; otherwise
     * getBoolean falls back to false.
     */
    private static final String AVAIL_ALL_KEY = "avail_all";

    /**
     * If this key is present, we want all friends to be pre-selected
     */
    private static final String FRIENDS_ALL_KEY = "friends_all";

    /**
     * If this key is present, we want all likes to be pre-selected
     */
    private static final String LIKE_ALL_KEY = "like_all";

    /**
     * If this key is present, we want all previously tagged users to be pre-selected
     */
    private static final String PREV_ALL_KEY = "prev_all";

    /**
     * Id of the status creator, who is excluded from the list
     */
    private static final String SENDER_ID_KEY = "sender_id";

    /**
     * If this key holds a non-zero id, the dialog rebroadcasts that status
     */
    private static final String STATUS_ID_KEY = "status_id";

    /**
     * If this key is present, we pre-fill the results with pre-selected list
     */
    private static final String USERS_KEY = "users";

    /**
     * These header strings are both the keys of itemsMap and the entries of headers. The toggle
     * listener switches on the header it receives, so HEADER_CONTACTS must match what the adapter
     * reports for the contacts group.
     */
    public static final String HEADER_LIKES = "Likes";
    public static final String HEADER_GROUPUP_USERS = "GroupUp Users";
    public static final String HEADER_PREVIOUSLY_ADDED = "Previously Tagged";
    public static final String HEADER_FRIENDS_ON_GROUP_UP = "Friends on GroupUp";
    public static final String HEADER_CONTACTS = "Contacts";

    /**
     * Handed to the adapter through setNoResultView before the adapter is attached to the list.
     */
    public View noResultTextView;

    public FrameLayout progressLayout;
    public SmartExpandableListView expandableListView;

    public FloatingActionButton floatingActionButton;


    /**
     * Zero means no status to rebroadcast, so the floating button only dismisses the dialog.
     */
    long statusId;
    public StreamlineExpandableAdapter streamlineAdapter;
    /**
     * List that represents all ids to be notified
     */
    public ArrayList<Item> listToAdd = new ArrayList<>();
    public ArrayList<Item> listContactsToAdd = new ArrayList<>();
    /**
     * Keys are the user id for items of type "user" and the email or phone otherwise. Every value
     * is true, and only the presence of a key is checked.
     */
    public ArrayMap<String, Boolean> preSelectedList = new ArrayMap<>();
    /**
     * HashMap that represents all ids that are already part of the listview or have been excluded
     */
    public HashMap<String, Boolean> alreadyInList = new HashMap<>();


    /**
     * Ids from the likes cursor that pass the not-nearby and already-invited filters. addToBucket
     * checks this map first, so a liked user always lands in the Likes group.
     */
    public HashMap<String, Boolean> likesIdMap = new HashMap<>();
    /**
     * Ids taken from the cache's previously-notified array. addToBucket checks this map second,
     * after likes.
     */
    public HashMap<String, Boolean> previouslyNotifiedIdMap = new HashMap<>();

    /**
     * The friends and contacts lists go into itemsMap as they are, not as copies. The sorts in
     * refreshList therefore reorder these fields themselves.
     */
    public ArrayList<Item> listFriendsDatabase = new ArrayList<>();
    public ArrayList<Item> listContactsDatabase = new ArrayList<>();
    public HashMap<String, Item> previouslyDatabase = new HashMap<>();

    /**
     * HashMap that keeps track of all users that were directly added using the search field
     */
    public HashMap<String, Item> addedFromSearch = new HashMap<>();
    /**
     * Keyed by user id, so a later item with the same id replaces the earlier one.
     */
    public HashMap<String, Item> likeItemsMap = new HashMap<>();
    /**
     * Items picked from search while LoadItemsTask is running, applied once it finishes
     */
    private final ArrayList<Item> pendingFromSearch = new ArrayList<>();
    /**
     * True from onPreExecute until onPostExecute. While it is set, addFromSearch queues its items
     * and refreshList returns at once, because the task is refilling the buckets on a background
     * thread.
     */
    private boolean loading;
    public UserAutoCompleteTextView peopleSearch;
    private OnInviteeSelected onInviteeSelected;
    private OnDialogDismissListener dialogDismissListener;
    public View inviteProgress;

    /**
     * Added to the task's alreadyInvited map, so the status creator never appears as a choice.
     */
    String senderId = null;

    /**
     * A LinkedHashMap keeps insertion order. The groups therefore appear in the same fixed order
     * that refreshList adds them to headers.
     */
    LinkedHashMap<String, List<Item>> itemsMap = new LinkedHashMap<>();
    ArrayList<String> headers = new ArrayList<>();


    /**
     * Stores the values of the pre-selected map as a parcelable list. The four "all" flags are
     * stored only when that map is non-null, so a null map means every group toggle starts off.
     */
    public static InviteDialogFragment newInstance(long statusId, String senderId, @Nullable ArrayMap<String, UserItem> preSelectedList, boolean friendsAll, boolean prevAll, boolean likeAll, boolean availAll) {
        InviteDialogFragment inviteDialogFragment = new InviteDialogFragment();
        Bundle bundle = new Bundle();
        if (preSelectedList != null) {
            bundle.putParcelableArrayList(USERS_KEY, new ArrayList<>(preSelectedList.values()));
            bundle.putBoolean(FRIENDS_ALL_KEY, friendsAll);
            bundle.putBoolean(PREV_ALL_KEY, prevAll);
            bundle.putBoolean(LIKE_ALL_KEY, likeAll);
            bundle.putBoolean(AVAIL_ALL_KEY, availAll);

        }
        bundle.putLong(STATUS_ID_KEY, statusId);
        bundle.putString(SENDER_ID_KEY, senderId);
        inviteDialogFragment.setArguments(bundle);
        return inviteDialogFragment;
    }

    /**
     * Used for re-broadcasting status
     */
    public static InviteDialogFragment newInstance(long statusId, String senderId) {
        // Stores no users or toggle flags, so preSelectedList stays empty and every group toggle
        // starts false.
        InviteDialogFragment inviteDialogFragment = new InviteDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(STATUS_ID_KEY, statusId);
        bundle.putString(SENDER_ID_KEY, senderId);
        inviteDialogFragment.setArguments(bundle);
        return inviteDialogFragment;
    }

    /**
     * Stretches the dialog window to full width and height each time the fragment starts.
     * getDialog is null when the fragment is not shown as a dialog, so the window is only touched
     * when one exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both factory methods set arguments, so the bundle is expected to be present here.
        // Missing toggle keys default to false.
        Bundle bundle = getArguments();
        statusId = bundle.getLong(STATUS_ID_KEY);
        senderId = bundle.getString(SENDER_ID_KEY);
        boolean friendsAll = bundle.getBoolean(FRIENDS_ALL_KEY, false);
        boolean prevAll = bundle.getBoolean(PREV_ALL_KEY, false);
        boolean likeAll = bundle.getBoolean(LIKE_ALL_KEY, false);
        boolean availAll = bundle.getBoolean(AVAIL_ALL_KEY, false);

        if (bundle.containsKey(USERS_KEY)) {
            ArrayList<UserItem> userItems = bundle.getParcelableArrayList(USERS_KEY);
            if (userItems != null) {
                int size = userItems.size();
                for (int i = 0; i < size; i++) {
                    UserItem userItem = userItems.get(i);
                    // The key follows the same type rule used for hyperlink ids in the search
                    // field, so a pre-selected key matches the id later passed to removeHyperlink.
                    preSelectedList.put(userItem.getType().equals("user") ? userItem.getUserId() : userItem.getEmailPhone(), true);
                }
            }
        }

        View view = inflater.inflate(R.layout.dashboard_invite_fragment_layout, container, false);
        inviteProgress = view.findViewById(R.id.dashboard_invite_progress);

        streamlineAdapter = new StreamlineExpandableAdapter(getActivity(), headers, itemsMap);
        streamlineAdapter.previouslyInvited = prevAll;
        streamlineAdapter.friendsState = friendsAll;
        streamlineAdapter.likeState = likeAll;
        streamlineAdapter.availableState = availAll;

        // For the Contacts header the toggle only expands or collapses the group. Any other header
        // selects or clears every list item under it through selectAll or unselectAll.
        streamlineAdapter.setOnToggleCheckeChangedListener(new StreamlineExpandableAdapter.OnToggleCheckeChangedListener() {
            @Override
            public void onCheckeChanged(int groupPosition, String groupHeader, boolean isChecked) {
                switch (groupHeader) {

                    // The contacts group toggle only expands or collapses the group
                    case HEADER_CONTACTS:

                        if (!isChecked) {
                            expandableListView.collapseGroup(groupPosition);

                        } else {
                            expandableListView.expandGroup(groupPosition, true);
                        }

                        break;
                    default:
                        if (isChecked) {
                            selectAll(groupHeader);
                        } else {
                            unselectAll(groupHeader);
                        }
                        break;
                }
            }
        });

        // The button state is refreshed first, from the adapter's current selection. The change is
        // then mirrored in the search field and reported to the host. Items picked while the list
        // is filtered are recorded in addedFromSearch, so the next refreshList shows them under
        // GroupUp Users.
        streamlineAdapter.setOnAddButtonClickListener(new StreamlineExpandableAdapter.OnAddButtonClickListener() {
            @Override
            public void onAddButtonClicked(UserItem userItem, boolean isFiltered) {
                updateFloatingActionButtonCount();
                if (userItem.isSelected()) {
                    peopleSearch.addHyperlink(userItem);
                    if (onInviteeSelected != null) {
                        onInviteeSelected.onSelected(userItem, streamlineAdapter.friendsState, streamlineAdapter.previouslyInvited, streamlineAdapter.likeState, streamlineAdapter.availableState);
                    }
                } else {
                    String hyperLink = userItem.getType().equals("user") ? userItem.getUserId() : userItem.getEmailPhone();
                    peopleSearch.removeHyperlink(hyperLink);

                    if (onInviteeSelected != null) {
                        onInviteeSelected.onRemoved(userItem, streamlineAdapter.friendsState, streamlineAdapter.previouslyInvited, streamlineAdapter.likeState, streamlineAdapter.availableState);
                    }
                }

                // Keep track of the user items picked from filtered results
                if (isFiltered) {
                    addedFromSearch.put(userItem.getUserId(), userItem);
                }
            }
        });

        streamlineAdapter.setOnFilterResultsListener(new StreamlineExpandableAdapter.OnFilterResultsListener() {
            @Override
            public void onPublishResults() {
                // Expands every group once filtering publishes its results. The condition i <=
                // count - 1 is the same as i < count, so nothing runs when there are no groups.
                for (int i = 0; i <= streamlineAdapter.getGroupCount() - 1; i++) {
                    expandableListView.expandGroup(i);
                }
            }
        });


        floatingActionButton = ((FloatingActionButton) view.findViewById(R.id.dashboard_invite_fab));
        progressLayout = (FrameLayout) view.findViewById(R.id.dashboard_invite_progress);
        expandableListView = (SmartExpandableListView) view.findViewById(R.id.dashboard_invite_listview);

        // Hides the floating button while the list scrolls down and shows it again on upward
        // scrolls.
        expandableListView.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {

                if (!floatingActionButton.isVisible()) {
                    floatingActionButton.show();
                }
            }

            @Override
            public void onDownScrolling() {

                if (floatingActionButton.isVisible()) {
                    floatingActionButton.hide();
                }
            }

        });

        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // When scrolling stops, the button is shown and the keyboard is hidden. getView is
                // null once the view is gone, so the keyboard is only hidden while a view exists.
                if (scrollState == SCROLL_STATE_IDLE) {
                    floatingActionButton.show();
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    View v = getView();
                    if (v != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // With a status id, the button sends the current selection to the server. Without one, the
        // selection has already been reported through OnInviteeSelected, so the button only closes
        // the dialog and shows a done icon.
        if (statusId != 0) {
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rebroadcastStatus(getActivity());

                }
            });
        } else {

            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                }
            });
            floatingActionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_done));
        }

        // The no-result view is set before setAdapter, so the adapter has it from its first use.
        noResultTextView = view.findViewById(R.id.invite_no_result_textview);
        streamlineAdapter.setNoResultView(noResultTextView);
        expandableListView.setAdapter(streamlineAdapter);


        // The items arrive later: LoadItemsTask fills the buckets and its onPostExecute calls
        // refreshList.
        loadItems();
        return view;
    }

    /**
     * Each call starts a new LoadItemsTask. That task clears and refills all the shared bucket
     * fields and sets the loading flag.
     */
    public void loadItems() {
        AsyncTaskTools.execute(new LoadItemsTask(progressLayout));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button was assigned in onCreateView, so it can be enabled or disabled here. With no
        // pre-selected items the adapter reports zero and the button starts disabled.
        updateFloatingActionButtonCount();
        ImageView dismissDialogButton = (ImageView) view.findViewById(R.id.dashboard_invite_dismiss_button);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.dashboard_invite_autocomplete_progressbar);
        // peopleSearch is assigned here, after onCreateView. The adapter callbacks that use it
        // only run on later user actions.
        peopleSearch = (UserAutoCompleteTextView) view.findViewById(R.id.dashboard_search_textview);
        ImageView doneButton = (ImageView) view.findViewById(R.id.dashboard_people_autocomplete_done);

        peopleSearch.setLoadingIndicator(progressBar);
        peopleSearch.setFilterable(streamlineAdapter);
        // Tapping a hyperlink span passes its id, a user id or an email or phone, straight to
        // removeFromHyperlink.
        peopleSearch.setOnUserClickableSpan(new UserAutoCompleteTextView.UserClickableSpan() {
            @Override
            public void onUserClick(String phoneOrEmail) {
                removeFromHyperlink(phoneOrEmail);
            }
        });



        Drawable drawable = dismissDialogButton.getDrawable();
        if (drawable != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with white.
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN));
        }
        dismissDialogButton.setImageDrawable(drawable);
        dismissDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setStyle(STYLE_NORMAL, android.R.style.Theme);
        /**
         * Removes the title bar and sets the dialog to be full screen
         */
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    }

    /**
     * While LoadItemsTask runs, the item is queued and replayed from onPostExecute. Otherwise its
     * id is marked in alreadyInList, and it goes into addedFromSearch only if it is not already in
     * the contacts, friends or previously tagged buckets. For example, a user already under
     * Friends on GroupUp stays in that group only, but still gets a hyperlink.
     */
    public void addFromSearch(Item item) {
        if (loading) {
            pendingFromSearch.add(item);
            return;
        }
        alreadyInList.put(((UserItem) item).getUserId(), true);
        if (!listContactsDatabase.contains(item) && !listFriendsDatabase.contains(item) && !previouslyDatabase.containsKey(((UserItem) item).getUserId())) {
            addedFromSearch.put(((UserItem) item).getUserId(), item);
        }
        refreshList();
        peopleSearch.addHyperlink(item);

        updateFloatingActionButtonCount();
    }


    /**
     * Removes the hyperlink using the same id rule as preselection, which is the user id for
     * "user" items and the email or phone otherwise. It then rebuilds the groups and refreshes the
     * button state.
     */
    public void removeFromSearch(Item item) {
        UserItem userItem = (UserItem) item;
        String hyperLink = userItem.getType().equals("user") ? userItem.getUserId() : userItem.getEmailPhone();
        peopleSearch.removeHyperlink(hyperLink);
        refreshList();
        updateFloatingActionButtonCount();
    }


    /**
     * Takes the hyperlink id as it is, for example from a tapped span, then rebuilds the groups
     * and updates the button.
     */
    public void removeFromHyperlink(String hyperlink) {
        peopleSearch.removeHyperlink(hyperlink);
        refreshList();
        updateFloatingActionButtonCount();
    }

    /**
     * The button is enabled only when the adapter reports at least one selected item. With zero
     * selected, neither the rebroadcast nor the done action can be tapped.
     */
    public void updateFloatingActionButtonCount() {

        int total = streamlineAdapter.getSelected().size();

        if(total == 0){
            floatingActionButton.setEnabled(false);
        }else{
            floatingActionButton.setEnabled(true);
        }
    }

    /**
     * Only items whose isListview() is true are selected, reported to the host and added as
     * hyperlinks. index advances for every entry, so set(index) writes back to the same position.
     * If the header is absent, the adapter is still notified and the button refreshed.
     */
    public void selectAll(String headerTitle) {
        if (itemsMap.containsKey(headerTitle)) {
            int index = 0;
            for (Item i : itemsMap.get(headerTitle)) {
                if (i.isListview()) {
                    UserItem userItem = (UserItem) i;
                    userItem.setSelected(true);
                    if (onInviteeSelected != null) {
                        onInviteeSelected.onSelected(userItem, streamlineAdapter.friendsState, streamlineAdapter.previouslyInvited, streamlineAdapter.likeState, streamlineAdapter.availableState);
                    }
                    peopleSearch.addHyperlink(i);
                    itemsMap.get(headerTitle).set(index, userItem);
                }
                index++;
            }
        }
        streamlineAdapter.notifyDataSetChanged();
        updateFloatingActionButtonCount();
    }

    /**
     * Mirrors selectAll. It also skips null entries and removes each hyperlink by user id or by
     * email or phone, depending on the item type.
     */
    public void unselectAll(String headerTitle) {
        if (itemsMap.containsKey(headerTitle)) {
            int index = 0;
            String hyperString;
            for (Item i : itemsMap.get(headerTitle)) {
                if (i != null && i.isListview()) {
                    UserItem userItem = (UserItem) i;
                    userItem.setSelected(false);
                    if (onInviteeSelected != null) {
                        onInviteeSelected.onRemoved(userItem, streamlineAdapter.friendsState, streamlineAdapter.previouslyInvited, streamlineAdapter.likeState, streamlineAdapter.availableState);
                    }
                    hyperString = userItem.getType().equals("user") ? userItem.getUserId() : userItem.getEmailPhone();
                    peopleSearch.removeHyperlink(hyperString);
                    itemsMap.get(headerTitle).set(index, userItem);
                }
                index++;
            }
        }
        streamlineAdapter.notifyDataSetChanged();
        updateFloatingActionButtonCount();
    }

    /**
     * Rebuilds every group from the bucket fields. The map-backed buckets are copied into new
     * lists, each list is sorted by lowercased name, and only non-empty groups are added, in the
     * fixed order search, likes, previous, friends, contacts.
     */
    private void refreshList() {
        if (loading) {
            return;
        }
        itemsMap.clear();
        headers.clear();

        ArrayList<Item> mFromSearchArray = new ArrayList<>();
        mFromSearchArray.addAll(addedFromSearch.values());

        ArrayList<Item> mLikesArray = new ArrayList<>();
        mLikesArray.addAll(likeItemsMap.values());

        ArrayList<Item> mPreviouslyArray = new ArrayList<>();
        mPreviouslyArray.addAll(previouslyDatabase.values());

        // Sorting
        Collections.sort(mFromSearchArray, new Comparator<Item>() {

            @Override
            public int compare(Item i1, Item i2) {
                UserItem contact1 = (UserItem) i1;
                UserItem contact2 = (UserItem) i2;

                String s1 = contact1.getFirstName().toLowerCase();
                String s2 = contact2.getFirstName().toLowerCase();

                return s1.compareTo(s2);
            }

        });

        // Sorting
        Collections.sort(listFriendsDatabase, new Comparator<Item>() {

            @Override
            public int compare(Item i1, Item i2) {
                UserItem contact1 = (UserItem) i1;
                UserItem contact2 = (UserItem) i2;

                String s1 = contact1.getFirstName().toLowerCase() + " " + contact1.getLastName().toLowerCase();
                String s2 = contact2.getFirstName().toLowerCase() + " " + contact2.getLastName().toLowerCase();

                return s1.compareTo(s2);
            }

        });

        Collections.sort(listContactsDatabase, new Comparator<Item>() {

            @Override
            public int compare(Item i1, Item i2) {
                UserItem contact1 = (UserItem) i1;
                UserItem contact2 = (UserItem) i2;

                String s1 = contact1.getFirstName().toLowerCase() + " " + contact1.getLastName().toLowerCase();
                String s2 = contact2.getFirstName().toLowerCase() + " " + contact2.getLastName().toLowerCase();

                return s1.compareTo(s2);
            }

        });

        Collections.sort(mLikesArray, new Comparator<Item>() {

            @Override
            public int compare(Item i1, Item i2) {
                UserItem contact1 = (UserItem) i1;
                UserItem contact2 = (UserItem) i2;


                String s1 = contact1.getFirstName().toLowerCase() + " " + contact1.getLastName().toLowerCase();
                String s2 = contact2.getFirstName().toLowerCase() + " " + contact2.getLastName().toLowerCase();

                return s1.compareTo(s2);
            }

        });

        Collections.sort(mPreviouslyArray, new Comparator<Item>() {

            @Override
            public int compare(Item i1, Item i2) {
                UserItem contact1 = (UserItem) i1;
                UserItem contact2 = (UserItem) i2;

                String s1 = contact1.getFirstName().toLowerCase() + " " + contact1.getLastName().toLowerCase();
                String s2 = contact2.getFirstName().toLowerCase() + " " + contact2.getLastName().toLowerCase();

                return s1.compareTo(s2);
            }

        });


        // Empty groups are left out, so group positions shift. For example, with no likes,
        // Previously Tagged becomes the second group.
        if (mFromSearchArray.size() != 0) {
            itemsMap.put(HEADER_GROUPUP_USERS, mFromSearchArray);
            headers.add(HEADER_GROUPUP_USERS);
        }

        if (mLikesArray.size() != 0) {
            itemsMap.put(HEADER_LIKES, mLikesArray);
            headers.add(HEADER_LIKES);
        }

        if (mPreviouslyArray.size() != 0) {
            itemsMap.put(HEADER_PREVIOUSLY_ADDED, mPreviouslyArray);
            headers.add(HEADER_PREVIOUSLY_ADDED);
        }

        if (listFriendsDatabase.size() != 0) {
            itemsMap.put(HEADER_FRIENDS_ON_GROUP_UP, listFriendsDatabase);
            headers.add(HEADER_FRIENDS_ON_GROUP_UP);
        }

        if (listContactsDatabase.size() != 0) {
            itemsMap.put(HEADER_CONTACTS, listContactsDatabase);
            headers.add(HEADER_CONTACTS);
        }

        // Every group is expanded after each rebuild, including a contacts group that was
        // collapsed with its toggle.
        streamlineAdapter.notifyDataSetChanged();


        for (int i = 0; i <= streamlineAdapter.getGroupCount() - 1; i++) {
            expandableListView.expandGroup(i);
        }

        updateFloatingActionButtonCount();
    }


    /**
     * Chooses one bucket by precedence: a like id goes to likes, else a previously notified id
     * goes to previously tagged, else an item of type "user" is appended to friends. Items of any
     * other type are not stored. The map buckets replace an entry with the same id, while the
     * friends list appends.
     */
    private void addToBucket(UserItem item) {
        String userId = item.getUserId();
        /*
        We need to create another bucket for Likes
         */
        if (likesIdMap.containsKey(userId)) {
            likeItemsMap.put(userId, item);

            /*
             We need to create another bucket for previously notified
             */
        } else if (previouslyNotifiedIdMap.containsKey(userId)) {
            previouslyDatabase.put(userId, item);
        } else if (item.getType().equals("user")) {
            // default behavior
            listFriendsDatabase.add(item);
        }
    }

    /**
     * Builds the request body from the signed-in user and the adapter's selection. Items of type
     * "user" go into broadcast_recipients with a numeric id and source. All others go into
     * contacts with number, first name and last name. Each selected item is marked unselected
     * while the body is built.
     */
    private void rebroadcastStatus(final Context context) {
        inviteProgress.setVisibility(View.VISIBLE);
        JSONObject json = new JSONObject();
        try {
            UserUtil userUtil = UserUtil.getInstance();
            json.put("id", Integer.valueOf(userUtil.mId));
            json.put("status_id", statusId);
            json.put("username", userUtil.mUsername);
            // The device id is the secure Android id prefixed with "and|".
            json.put("deviceid", "and|" + android.provider.Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

            JSONArray phoneBook = new JSONArray();
            JSONArray guArray = new JSONArray();

            ArrayList<Item> selectedItems = new ArrayList<>(streamlineAdapter.getSelected());
            int size = selectedItems.size();
            for (int i = 0; i < size; i++) {
                Item item = selectedItems.get(i);
                // If a user id is not numeric, Integer.valueOf throws before the put. That item is
                // logged and left out, and the other recipients are still sent.
                try {
                    UserItem ci = (UserItem) item;
                    ci.setSelected(false);
                    if (ci.getType().equals("user")) {
                        JSONObject jsonContact = new JSONObject();
                        jsonContact.put("id", Integer.valueOf(ci.getUserId()));
                        jsonContact.put("src", ci.getUserSource());
                        guArray.put(jsonContact);

                    } else {
                        JSONObject pb = new JSONObject();
                        pb.put("number", ci.getEmailPhone());
                        pb.put("first_name", ci.getFirstName());
                        pb.put("last_name", ci.getLastName());
                        phoneBook.put(pb);
                    }

                } catch (NumberFormatException | JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Only send broadcast_recipients when it isn't empty
             */
            if (guArray.length() != 0) {
                json.put("broadcast_recipients", guArray);
            }

            // contacts is always sent, as an empty array when only app users were picked.
            // myfriends is always true.
            json.put("contacts", phoneBook);
            json.put("myfriends", true);

            json.put("longitude", UserUtil.getInstance().lng);
            json.put("latitude", UserUtil.getInstance().lat);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Timber.d("Rebroadcast Request: %s", json.toString());


        Api api = ApiUtil.getApi(getActivity());

        // Maps the response to "ok" only when the body parses and its result field equals "ok". A
        // missing response, an unreadable body, a parse error or any other result gives null.
        Observable<String> observable = api.rebroadcastStatus(new TypedJsonString(json.toString()), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        String mResponse = null;
                        if (response == null) {
                            return mResponse;
                        }
                        String jsonString = ApiUtil.toString(response);
                        if (jsonString == null) {
                            return mResponse;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            Timber.d("Rebroadcast Response: %s", jsonObject.toString());

                            if (jsonObject != null) {
                                mResponse = jsonObject.getString("result");
                                if (mResponse.equals("ok")) {

                                } else {
                                    mResponse = null;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return mResponse;
                    }
                });

        // Results are delivered on the main thread because onNext updates views and shows toasts.
        // The subscription is handed to the base class through addSubscription.
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error, the progress view is hidden, the dialog stays open and the
                        // throwable is logged.
                        inviteProgress.setVisibility(View.GONE);
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(String result) {
                        rebroadcastPostExecute(context, result);
                    }
                });
        addSubscription(subscription);
    }

    /**
     * A non-null result shows the success toast at once, and the status is refetched through
     * FetchStatusTask depending on the host activity. The progress view is hidden and the dialog
     * dismissed only from that task's onNext. In GroupUpMain this also requires invitesFragment to
     * be non-null. For any other host, only the toast is shown.
     */
    private void rebroadcastPostExecute(final Context context, String result) {
        if (result != null) {
            if (context instanceof GroupUpMain) {
                final GroupUpMain activity = (GroupUpMain) context;

                new FetchStatusTask(context, statusId).execute(activity).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // Refreshes the options menu and reloads the happening and history lists
                        // so they include the rebroadcast status.
                        activity.invalidateOptionsMenu();

                        if (activity.invitesFragment != null) {
                            activity.invitesFragment.happeningPresenter.fetchGroupUps(false);
                            activity.historyFragment.presenter.fetchHistory(0);
                            inviteProgress.setVisibility(View.GONE);
                            dismiss();
                        }
                    }
                });
            } else if (context instanceof DiscoverDetailActivity) {
                final DiscoverDetailActivity activity = (DiscoverDetailActivity) context;
                new FetchStatusTask(context, statusId).execute(activity).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        inviteProgress.setVisibility(View.GONE);
                        dismiss();

                    }
                });
            }

            Toast.makeText(context.getApplicationContext(), "Your friends has been successfully invited", Toast.LENGTH_SHORT).show();
        } else {
            // A null result hides the progress view and keeps the dialog open, so the user can
            // send again.
            inviteProgress.setVisibility(View.GONE);
            Toast.makeText(context.getApplicationContext(), "Your friends couldn't be invited. Please, try again", Toast.LENGTH_SHORT).show();
        }
    }


    public void setOnInviteeSelected(OnInviteeSelected onInviteeSelected) {
        this.onInviteeSelected = onInviteeSelected;
    }

    /**
     * The dismiss listener is notified before the base class handles the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialogDismissListener != null) {
            dialogDismissListener.onDismiss();
        }
        super.onDismiss(dialog);
    }

    public void setDialogDismissListener(OnDialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    /**
     * Each call carries the adapter's four group toggle states in the same order that newInstance
     * takes friendsAll, prevAll, likeAll and availAll.
     */
    public interface OnInviteeSelected {
        void onSelected(UserItem friendItem, boolean friendsState, boolean previouslyInvited, boolean likeState, boolean availableState);

        void onRemoved(UserItem userItem, boolean friendsState, boolean previouslyInvited, boolean likeState, boolean availableState);
    }


    public interface OnDialogDismissListener {
        void onDismiss();
    }


    /**
     * LoadItemsTask
     * <p/>
     * This Async task gathers all the potential recipients to INVITE and displays them on the main listview.
     * We consider 4 potential places to look for recipients
     * - contact list
     * - friends list
     * - previously added
     * - likes
     */
    private class LoadItemsTask extends AsyncTask<String, Void, Boolean> {

        String status = null;
        /**
         * Ids already claimed in this pass by an earlier source, or deliberately excluded. Later
         * sources skip an id found here, except for updating items already in previously tagged.
         */
        HashMap<String, Boolean> alreadyInvited = new HashMap<>();
        FrameLayout progressLayout;

        public LoadItemsTask(FrameLayout progressLayout) {
            this.progressLayout = progressLayout;
        }

        /**
         * Runs on the UI thread before loading. It sets the loading flag, empties the shared
         * itemsMap and headers and notifies the adapter, so no stale groups are drawn while the
         * buckets are refilled, then shows the progress layout.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            itemsMap.clear();
            headers.clear();
            streamlineAdapter.notifyDataSetChanged();
            if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE) {
                progressLayout.setVisibility(View.VISIBLE);
            }

        }

        /**
         * The order of sources sets the precedence: existing invite responses and the sender are
         * excluded, then likes, the previously-notified cache, the notify list, app users from the
         * contacts table and the matches cache. Finally the contacts cache is appended. It always
         * returns true.
         */
        @Override
        protected Boolean doInBackground(String... maps) {


            alreadyInList.clear();
            listFriendsDatabase.clear();
            listContactsDatabase.clear();
            previouslyDatabase.clear();
            likesIdMap.clear();
            likeItemsMap.clear();
            listToAdd.clear();
            listContactsToAdd.clear();
            alreadyInvited.clear();

            // For most sources, a not-nearby id only marks the item as not nearby. For likes, such
            // an id is skipped entirely.
            HashMap<String, Boolean> notNearby = MatchesCache.getInstance().getNotNearby();

            // Using ALREADYINVITED as a HashMap to keep track of already discovered users
            // Add users that have already been notified
            Cursor crInvited = InviteRecipientContract.getResponseByBroadcastId(statusId);
            // Every user who already responded to this status is excluded from all groups.
            crInvited.moveToFirst();
            while (!crInvited.isAfterLast()) {
                String guId = crInvited.getString(crInvited.getColumnIndex("user_id"));

                alreadyInvited.put(guId, true);
                crInvited.moveToNext();
            }

            //Add the creator. We don't want to allow the creator select him/herself
            alreadyInvited.put(senderId, true);

            // Add users from like db here

            Cursor crLikes = PollRecipientsContract.fetchLikes(statusId);
            crLikes.moveToFirst();

            while (!crLikes.isAfterLast()) {
                String gu_id = crLikes.getString(crLikes.getColumnIndex("user_id"));

                // If user not found in the never nearby list and also previously has not been invited
                if (!notNearby.containsKey(gu_id) && !alreadyInvited.containsKey(gu_id)) {
                    // Like ids are recorded here but not added to alreadyInvited. So when a later
                    // source meets the same id, addToBucket sends that item to likes as well,
                    // replacing the one built here. The id is recorded even if the row has no
                    // name, in which case no item is built.
                    likesIdMap.put(gu_id, true);

                    String name = crLikes.getString(crLikes.getColumnIndex("name"));
                    if (name != null) {
                        String last_name = crLikes.getString(crLikes.getColumnIndex("last_name"));
                        String birthday = crLikes.getString(crLikes.getColumnIndex("birthday"));

                        if (crLikes.getInt(crLikes.getColumnIndex("is_contact")) == 1) {
                        }

                        if (birthday != null) {
                            if (birthday.length() != 0) {
                                String age = "Age " + AgeUtil.getAgeInYears(birthday);
                            }
                        }


                        double distance_value = crLikes.getDouble(crLikes.getColumnIndex("distance"));

                        int time_updated = crLikes.getInt(crLikes.getColumnIndex("time_updated"));

                        // Builds a user-type item that carries the like's time_updated value.
                        // Liked users are never pre-selected here.
                        UserItem contactItem = new UserItem(gu_id, name, last_name, "", "", "user", 0, true, "", 1, time_updated);
                        addToBucket(contactItem);

                    }
                }
                crLikes.moveToNext();
            }

            // Previously notified users from CACHE
            Iterator<? extends Item> iterator = MatchesCache.getInstance().getPreviouslyNotifiedArray().iterator();

            while (iterator.hasNext()) {
                UserItem userItem = (UserItem) iterator.next();
                String id = userItem.getUserId();
                // Selection is set from preSelectedList before the already-invited check, so even
                // skipped cache items have their selection reset.
                userItem.setSelected(preSelectedList.containsKey(id));
                if (!alreadyInvited.containsKey(id)) {
                    alreadyInvited.put(id, true);

                    // Marked as previously notified, so addToBucket puts this user under
                    // Previously Tagged unless the id is also a like.
                    previouslyNotifiedIdMap.put(id, true);

                    /*
                     * Note that we don't need to return any additional values from the cache.
                     * The USER ITEM DATA is itself enough
                     */
                    if (notNearby.containsKey(userItem.getUserId())) {
                        userItem.setIsNearby(false);
                    }
                    addToBucket(userItem);
                }
            }


            // Users from the notify list
            Cursor cr_notify = NotifeeContract.getNotifyList();
            cr_notify.moveToFirst();

            while (!cr_notify.isAfterLast()) {

                String gu_id = cr_notify.getString(cr_notify.getColumnIndex("user_id"));
                int source = cr_notify.getInt(cr_notify.getColumnIndex("source"));

                // The first source to claim an id wins. The source column is kept on the item.
                if (!alreadyInvited.containsKey(gu_id)) {

                    alreadyInvited.put(gu_id, true);
                    String first_name = cr_notify.getString(cr_notify.getColumnIndex("name"));
                    String last_name = cr_notify.getString(cr_notify.getColumnIndex("last_name"));

                    long joinedDate = cr_notify.getLong(cr_notify.getColumnIndex("joined"));
                    UserItem contactItem = new UserItem(gu_id, first_name, last_name, "", "", "user", 0, true, "", 1, 0);
                    contactItem.setSelected(preSelectedList.containsKey(gu_id));
                    contactItem.setUserSource(source);
                    contactItem.setJoinedStamp(joinedDate);
                    if (notNearby.containsKey(gu_id)) {
                        contactItem.setIsNearby(false);
                    }
                    addToBucket(contactItem);
                } else if (previouslyDatabase.containsKey(gu_id)) {
                    UserItem contactItem = (UserItem) previouslyDatabase.get(gu_id);
                    contactItem.setSelected(preSelectedList.containsKey(gu_id));
                    contactItem.setUserSource(source);
                    addToBucket(contactItem);
                }
                cr_notify.moveToNext();
            }
            cr_notify.close();


            // GroupUp users found in the contacts table
            Cursor cr = ContactsContract.getGUContacts(Integer.parseInt(UserUtil.getInstance().mId));
            cr.moveToFirst();

            while (!cr.isAfterLast()) {

                String gu_id = cr.getString(cr.getColumnIndex("user_id"));

                if (!alreadyInvited.containsKey(gu_id)) {
                    int status_id = cr.getInt(cr.getColumnIndex("status"));
                    String first_name = cr.getString(cr.getColumnIndex("name"));
                    String last_name = cr.getString(cr.getColumnIndex("last_name"));
                    String u_email = cr.getString(cr.getColumnIndex("email"));
                    String u_type = cr.getString(cr.getColumnIndex("type"));
                    String label = cr.getString(cr.getColumnIndex("label"));
                    int ab_record = cr.getInt(cr.getColumnIndex("ab_record"));
                    String image_String = cr.getString(cr.getColumnIndex("image"));
                    long joinedDate = cr.getLong(cr.getColumnIndex("joined"));

                    alreadyInvited.put(gu_id, true);

                    UserItem contactItem = new UserItem(gu_id, first_name, last_name, u_email, label, "user", ab_record, true, image_String, status_id, 0);
                    contactItem.setSelected(preSelectedList.containsKey(gu_id));
                    contactItem.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                    contactItem.setJoinedStamp(joinedDate);
                    if (notNearby.containsKey(gu_id)) {
                        contactItem.setIsNearby(false);
                    }
                    addToBucket(contactItem);
                } else if (previouslyDatabase.containsKey(gu_id)) {

                    UserItem contactItem = (UserItem) previouslyDatabase.get(gu_id);
                    contactItem.setSelected(preSelectedList.containsKey(gu_id));
                    contactItem.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                    addToBucket(contactItem);
                }

                cr.moveToNext();
            }
            cr.close();


            // Matches from CACHE
            Iterator<? extends Item> iterator1 = MatchesCache.getInstance().getMatches().iterator();

            // Cached matches are handled the same way. An id already under previously tagged only
            // has that item's selection refreshed and stored again.
            while (iterator1.hasNext()) {
                UserItem userItem = (UserItem) iterator1.next();
                String id = userItem.getUserId();
                userItem.setSelected(preSelectedList.containsKey(id));
                if (!alreadyInvited.containsKey(id)) {
                    alreadyInvited.put(id, true);

                    if (notNearby.containsKey(userItem.getUserId())) {
                        userItem.setIsNearby(false);
                    }
                    addToBucket(userItem);
                } else {
                    if (previouslyDatabase.containsKey(id)) {
                        UserItem contactItem = (UserItem) previouslyDatabase.get(id);
                        contactItem.setSelected(preSelectedList.containsKey(id));
                        userItem.setUserSource(USER_SOURCE.SourceViaFacebook.getValue());
                        previouslyDatabase.put(id, contactItem);
                    }
                }

            }


            // Populate list
            listContactsDatabase.addAll(MatchesCache.getInstance().getContactsArray());

            int size = listContactsDatabase.size();
            for (int i = 0; i < size; i++) {
                UserItem contactItem = (UserItem) listContactsDatabase.get(i);
                contactItem.setSelected(preSelectedList.containsKey(contactItem.getEmailPhone()));
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // loading is cleared first, so the replayed addFromSearch calls apply at once instead
            // of being queued again. Each replay rebuilds the list, and the groups are rebuilt
            // once more after the queue is cleared.
            loading = false;
            for (Item item : pendingFromSearch) {
                addFromSearch(item);
            }
            pendingFromSearch.clear();
            if (aBoolean) {
                refreshList();
            }
            if (progressLayout != null && progressLayout.getVisibility() != View.GONE) {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }




}
