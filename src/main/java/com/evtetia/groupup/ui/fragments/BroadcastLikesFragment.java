/*
 * Shows the users who liked a status in a full-screen dialog, reads them from the local database,
 * and lets the owner send a rebroadcast request to the server for the likers they select.
 * onViewCreated reads the arguments and builds the adapter over the shared likeItems list and
 * invitedMap. It also wires the close button and the floating action button, then calls refresh,
 * which runs loadGuestsTask. That task reads both database tables on the computation scheduler and
 * merges the likers into likeItems on the main thread, where it also sets the header count and the
 * "invite all" control. rebroadcastStatus posts the adapter's selected users; when the server
 * answers "ok", rebroadcastPostExecute reloads the status and shows a toast.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.tasks.FetchStatusTask;
import com.evtetia.groupup.ui.adapters.DashboardLikesAdapter;
import com.evtetia.groupup.ui.base.RxDialogFragment;
import com.evtetia.groupup.ui.widgets.SmartListView;
import com.evtetia.groupup.utils.AgeUtil;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class BroadcastLikesFragment extends RxDialogFragment {

    /**
     * Argument keys for newInstance. When EXTRA_FROM_MAIN_FEED is true, the floating action button
     * and the "invite all" control are hidden, so the dialog only lists the likers.
     */
    public static final String EXTRA_FROM_MAIN_FEED = "from_main_feed";
    public static final String EXTRA_STATUS_ID = "status_id";
    /**
     * This is the same list object the adapter was given, so loads append to it in place and then
     * notify the adapter. Assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<Item> likeItems = new ArrayList<>();
    /**
     * Keys are ids of users already invited for this status. Every value put is true, so only the
     * presence of a key matters.
     */
    private HashMap<String, Boolean> invitedMap = new HashMap<>();
    private boolean fromMainFeed;
    public DashboardLikesAdapter likesAdapter;
    public FloatingActionButton floatingActionButton;
    View view;

    /**
     * Holds 0 when the argument is missing, and that 0 is then used as the id for both database
     * reads and the rebroadcast request.
     */
    long statusId;

    /**
     * The only place the arguments are set. onViewCreated calls getArguments() without a null
     * check, so the fragment must be created through this method.
     */
    public static BroadcastLikesFragment newInstance(long statusId, boolean fromMainFeed) {
        BroadcastLikesFragment likesFragment = new BroadcastLikesFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_FROM_MAIN_FEED, fromMainFeed);
        bundle.putLong(EXTRA_STATUS_ID, statusId);
        likesFragment.setArguments(bundle);

        return likesFragment;
    }

    @Override public void onStart() {
        // Stretches the dialog window to fill the screen each time the fragment starts.
        // getDialog() returns null when the fragment is not being shown as a dialog, hence the
        // check.
        super.onStart(); Dialog dialog = getDialog();
        if (dialog != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_broadcast_likes, container, false);

        return view;
    }



    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fromMainFeed = getArguments().getBoolean(EXTRA_FROM_MAIN_FEED, false);
        statusId = getArguments().getLong(EXTRA_STATUS_ID, 0);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.broadcast_likes_fab);

        //show fragment full screen
        setStyle(0, android.R.style.Theme);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Setting dialogFragment width and height
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);


        ImageView dismissButon = (ImageView) view.findViewById(R.id.broadcast_likes_dismiss_button);
        Drawable closeDrawable = dismissButon.getDrawable();
        if (closeDrawable != null) {
            // SRC_IN keeps the icon's alpha shape and paints every visible pixel white. The null
            // check covers an ImageView that has no drawable set.
            closeDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN));
        }
        dismissButon.setImageDrawable(closeDrawable);
        dismissButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        // The adapter receives likeItems and invitedMap by reference. Later changes to both
        // therefore show up after notifyDataSetChanged without building a new adapter.
        likesAdapter = new DashboardLikesAdapter(getActivity(),
                R.layout.item_addfriend_listview,
                likeItems,
                invitedMap,
                fromMainFeed);

        // Outside the main feed, a tap on the button sends a rebroadcast with whatever the adapter
        // reports as selected and then closes the dialog. The button starts disabled unless the
        // adapter already reports a selection.
        if (!fromMainFeed) {
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rebroadcastStatus(getActivity());
                    dismiss();
                }
            });
            updateFloatingActionButtonCount();
        } else {
            floatingActionButton.setVisibility(View.GONE);
        }


        SmartListView guestsListView = (SmartListView) view.findViewById(R.id.broadcast_likes_listview);
        guestsListView.setAdapter(likesAdapter);

        refresh();
    }

    /**
     * Marks every loaded liker as selected, including likers already in invitedMap, then sends the
     * same request as the floating action button. The cast holds because loadGuestsTask only adds
     * UserItem objects.
     */
    public void inviteAll(){
        for(Item item : likeItems){
            //mark every liker as selected
            ((UserItem)item).setSelected(true);
        }
        //rebroadcast status
        rebroadcastStatus(getActivity());
        dismiss();
    }
    public void refresh() {
        //load the users who liked the status
        loadGuestsTask(statusId);

    }


    /**
     * Results are collected into a local list and only appended to likeItems in onNext. The
     * loading indicator is shown only when the view has been inflated.
     */
    public void loadGuestsTask(final long broadcastId) {
        //show loading
        if (view != null)
        {
            View loading =  view.findViewById(R.id.broadcast_likes_progress);
            loading.setVisibility(View.VISIBLE);
        }

        // The database reads run on the computation scheduler, and the UI is only touched after
        // onNext is delivered on the main thread. The likers are handed to the adapter's list
        // there too, as a ListView needs its adapter's content changed on the main thread.
        final ArrayList<Item> loadedItems = new ArrayList<>();
        Observable<Void> loadObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override public void call(Subscriber<? super Void> subscriber) {

                //clear the already invited users before reloading them
                invitedMap.clear();

                Cursor invitesCursor = InviteRecipientContract.fetchInviteRecipientIds(broadcastId);
                // On an empty cursor, moveToFirst leaves it after the last row, so isAfterLast is
                // true at once and no id is added.
                for (invitesCursor.moveToFirst(); !invitesCursor.isAfterLast(); invitesCursor.moveToNext()) {
                    String userId = invitesCursor.getString(invitesCursor.getColumnIndex("user_id"));
                    invitedMap.put(userId,true);
                }

                Cursor guestsCursor = PollRecipientsContract.fetchLikes(broadcastId);
                for (guestsCursor.moveToFirst(); !guestsCursor.isAfterLast(); guestsCursor.moveToNext()) {
                    String id = guestsCursor.getString(guestsCursor.getColumnIndex("user_id"));
                    String name = guestsCursor.getString(guestsCursor.getColumnIndex("name"));
                    // Rows whose name is null produce no item. The header count can therefore be
                    // lower than the number of like rows.
                    if (name != null) {
                        String last_name = guestsCursor.getString(guestsCursor.getColumnIndex("last_name"));
                        String profile_picture = "";
                        String profile_picture_thumb = "";
                        String birthday = guestsCursor.getString(guestsCursor.getColumnIndex("birthday"));
                        int isContact = guestsCursor.getInt(guestsCursor.getColumnIndex("is_contact"));
                        if (isContact == 1) {
                        }

                        String subt = "";
                        if (birthday != null && birthday.length() != 0) {
                            subt += "Age " + AgeUtil.getAgeInYears(birthday);
                        }

                        double distance = guestsCursor.getDouble(guestsCursor.getColumnIndex("distance"));

                        int lastOnline = guestsCursor.getInt(guestsCursor.getColumnIndex("time_updated"));

                        // Each liker becomes a UserItem with empty picture strings and the fixed
                        // source value "user". The lastOnline value is read from the time_updated
                        // column.
                        UserItem item = new UserItem(id, name, last_name, profile_picture, profile_picture_thumb
                                , "user", 0, true, "",1, lastOnline);
                        loadedItems.add(item);
                    }
                }

                // Emits no data, only a signal. The likers travel through the captured loadedItems
                // list, which onNext reads only after this emission.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());

        Subscription subscription = loadObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
            @Override public void onCompleted() {
            }

            @Override public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }

            @Override public void onNext(Void aVoid) {
                // Appended in place so the adapter's list reference stays valid. Because the list
                // is not cleared first, a second load adds its rows after the rows already
                // present.
                likeItems.addAll(loadedItems);
                likesAdapter.notifyDataSetChanged();

                if (view != null) {
                    //remove loading icon and update the header
                    View loading =  view.findViewById(R.id.broadcast_likes_progress);
                    loading.setVisibility(View.GONE);
                    TextView headerText = ((TextView) view.findViewById(R.id.broadcast_likes_header_title));
                    // The header string is formatted with the current list size. For example,
                    // three likers fill the format's placeholder with 3.
                    headerText.setText(String.format(getResources().getString(R.string.my_likes_header_text), likeItems.size()));
                    if (likeItems.size() == 0) {
                        TextView tv = (TextView) view.findViewById(R.id.broadcast_likes_invite_all);
                        tv.setVisibility(View.GONE);
                    }
                }
                final TextView inviteAll = (TextView) view.findViewById(R.id.broadcast_likes_invite_all);

                if (!fromMainFeed) {
                    // "invite all" stays active while at least one liker is not invited yet
                    for (int i = 0; i < likeItems.size(); i++) {
                        UserItem friendItem = (UserItem) likeItems.get(i);
                        if (!invitedMap.containsKey(friendItem.getUserId())) {
                            inviteAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    inviteAll();
                                }
                            });
                            break;
                        }
                        if (i == likeItems.size() - 1) {
                            inviteAll.setVisibility(View.GONE);
                        }
                    }
                } else {
                    inviteAll.setVisibility(View.GONE);
                }
            }
        });

        addSubscription(subscription);
    }

    /**
     * Builds the request body from the user's id, the status id, the username, the device id
     * prefixed with "and|", the recipients, an always-empty contacts array, myfriends=true and the
     * stored location. It then posts the body with the user's token.
     */
    private void rebroadcastStatus(final Context context) {
        //build the rebroadcast request
        JSONObject jsonObject = new JSONObject();
        try {
            UserUtil userData = UserUtil.getInstance();
            jsonObject.put("id", Integer.valueOf(userData.mId));
            jsonObject.put("status_id", statusId);
            jsonObject.put("username", userData.mUsername);
            jsonObject.put("deviceid", "and|" + Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

            JSONArray contacts = new JSONArray();
            JSONArray broadcastRecipients = new JSONArray();

            // Copies the selection at call time, so later changes to the adapter do not alter this
            // request.
            final ArrayList<Item> items = new ArrayList<Item>(likesAdapter.getSelected());

            for (Item item : items) {
                // A recipient whose id is not numeric is logged and skipped, and the remaining
                // recipients are still sent.
                try {
                    JSONObject jsonUser = new JSONObject();
                    UserItem friendItem = (UserItem) item;
                    jsonUser.put("id", Integer.valueOf(friendItem.getUserId()));
                    jsonUser.put("src", friendItem.getUserSource());
                    broadcastRecipients.put(jsonUser);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The key is left out entirely, rather than sent as an empty array, when no liker is
            // selected.
            if (broadcastRecipients.length() != 0) {
                jsonObject.put("broadcast_recipients", broadcastRecipients);
            }
            jsonObject.put("contacts", contacts);
            jsonObject.put("myfriends", true);
            jsonObject.put("longitude", UserUtil.getInstance().lng);
            jsonObject.put("latitude", UserUtil.getInstance().lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Timber.d("Rebroadcast Request: %s", jsonObject.toString());

        Api api = ApiUtil.getApi(getActivity());

        Observable<String> stringObservable = api.rebroadcastStatus(
                new TypedJsonString(jsonObject.toString()), UserUtil.getInstance().mToken
        ).map(new Func1<Response, String>() {
            @Override
            public String call(Response response) {
                String result = null;
                if (response != null) {
                    String jsonString = ApiUtil.toString(response);
                    if (jsonString != null) {
                        try {
                            JSONObject responseObj = new JSONObject(jsonString);
                            Timber.d("Rebroadcast Response: %s", responseObj.toString());
                            result = responseObj.getString("result");
                            if (!result.equals("ok")) {
                                result = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return result;
            }
        });

        // Delivered on the main thread because the follow-up shows a toast. A null result is
        // dropped here, so a failed rebroadcast produces no toast and no status reload.
        Subscription subscription = stringObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(String result) {
                if (result != null) {
                    rebroadcastPostExecute(context, result);
                }
            }
        });

        addSubscription(subscription);
    }

    /**
     * For a non-null result, starts FetchStatusTask to reload this status and shows the success
     * toast. The application context is used for the toasts, as the dialog closes right after the
     * request is sent.
     */
    private void rebroadcastPostExecute(Context context, String result) {
        if(result != null) {
            new FetchStatusTask(context, statusId)
                    .execute(context)
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                        }

                        @Override
                        public void onNext(Void aVoid) {
                        }
                    });
            Toast.makeText(context.getApplicationContext(), "Your friends have been successfully invited", Toast.LENGTH_SHORT).show();
        } else  {
            Toast.makeText(context.getApplicationContext(), "Your friends couldn't be invited. Please, try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only toggles whether the button is enabled: disabled when zero users are selected, enabled
     * for any other count. The count itself is not shown.
     */
    public void updateFloatingActionButtonCount() {
            int count = this.likesAdapter.getSelected().size();
            if (count == 0) {
                floatingActionButton.setEnabled(false);
            } else {
                floatingActionButton.setEnabled(true);
            }
    }
}
