/*
 * Shows the signed-in user's blocked users in a list and lets each one be unblocked. When the view
 * is created, fetchBlockedUsers requests the user's settings, and parseBlockedResponse and
 * readSettingsArray keep only the entries marked as blocked. getProfiles then fills in their names
 * with a second, blocking bulk-profile request, and only after that does the result reach the main
 * thread. The fragment and BlockedUserAdapter share one ArrayList of BlockedUser: the fragment
 * refills it after a fetch, and the adapter removes a row after a successful unblock call. The
 * adapter reports its size through DataCountListener each time its count is read, and the fragment
 * uses that to show or hide the empty-state view.
 */
package com.evtetia.groupup.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxFragment;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import timber.log.Timber;

public class BlockedUsersActivityFragment extends RxFragment {

    /**
     * These three views are assigned by the generated ViewBinder during ButterKnife.bind in
     * onCreateView and cleared by ButterKnife.unbind in onDestroy.
     */
    @Bind(R.id.blocked_users_recyclerview) RecyclerView recyclerView;
    @Bind(R.id.progress_layout) FrameLayout progressLayout;
    @Bind(R.id.blocked_empty_state) FrameLayout blockedEmptyState;

    /**
     * Passed by reference to BlockedUserAdapter, so both sides see the same list; it is changed
     * only in callbacks that run after observeOn(mainThread).
     */
    ArrayList<BlockedUser> blockedUsers = new ArrayList<>();

    BlockedUserAdapter blockedUserAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_blocked_users, container, false);
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter and its listener are created before setAdapter, so the first count
        // RecyclerView reads already drives the empty-state view.
        blockedUserAdapter = new BlockedUserAdapter(blockedUsers);
        blockedUserAdapter.setDataCountListener(new BlockedUserAdapter.DataCountListener() {
            @Override
            public void onDataCountChanged(int count) {
                // A count of 0 shows the empty-state layout and any other count hides it;
                // visibility is only set when it actually differs.
                if (count == 0) {
                    if (blockedEmptyState.getVisibility() != View.VISIBLE) blockedEmptyState.setVisibility(View.VISIBLE);
                } else {
                    if (blockedEmptyState.getVisibility() != View.GONE) blockedEmptyState.setVisibility(View.GONE);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(blockedUserAdapter);

        // The application context is what the parsing and profile-lookup steps use later, off the
        // main thread.
        fetchBlockedUsers(getActivity().getApplicationContext());
    }

    /**
     * Fetch user's blocked list from API.
     *
     * @param appContext A context from {@link Activity#getApplicationContext()}.
     */
    private void fetchBlockedUsers(final Context appContext) {
        Api api = ApiUtil.getApi(getActivity().getApplicationContext());

        // The spinner stays visible until the subscriber's onCompleted or onError hides it.
        progressLayout.setVisibility(View.VISIBLE);
        Observable<HashMap<String, BlockedUsersActivityFragment.BlockedUser>> blockedList = api.getBlockedUsers(UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .map(new Func1<retrofit.client.Response, HashMap<String, BlockedUser>>() {
                    @Override
                    public HashMap<String, BlockedUser> call(retrofit.client.Response response) {
                        if (response != null) {
                            try {
                                return parseBlockedResponse(appContext, response);
                            } catch (IOException e) {
                                Timber.e(e, e.getMessage());
                            }
                        }
                        return null;
                    }
                });
        Subscription blockedListSubscription = blockedList
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, BlockedUser>>() {
                    @Override
                    public void onCompleted() {
                        // The spinner is hidden on completion and on error.
                        progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(HashMap<String, BlockedUser> blockedUserHashMap) {
                        // A null or empty map leaves the list as it was, so with no blocked
                        // entries the count stays 0 and the empty state remains visible.
                        if (blockedUserHashMap != null && blockedUserHashMap.size() != 0) {
                            blockedUsers.clear();
                            blockedUsers.addAll(blockedUserHashMap.values());
                            blockedUserAdapter.notifyDataSetChanged();
                        }
                    }
                });
        // Registered with the base class's addSubscription.
        addSubscription(blockedListSubscription);
    }

    /**
     * Parses the response from the API and returns a list of blocked users.
     * @param appContext    A context from {@link Activity#getApplicationContext()}.
     * @param response  Retrofit response object.
     * @return  A list of the users that you have blocked.
     * @throws IOException
     */
    private HashMap<String, BlockedUser> parseBlockedResponse(Context appContext, @NonNull retrofit.client.Response response) throws IOException {
        // Remains null when the body has no "settings" key or that key is null; onNext treats null
        // the same as an empty result.
        HashMap<String, BlockedUser> blockedList = null;
        InputStream in = new BufferedInputStream(response.getBody().in());
        JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            // Unknown top-level keys are skipped so the reader stays aligned with the object's
            // structure before endObject.
            switch (name) {
                case "result":
                    if (jsonReader.peek() != JsonToken.NULL)
                        jsonReader.nextString(); // You can ignore this
                    else jsonReader.skipValue();
                    break;
                case "settings":
                    if (jsonReader.peek() != JsonToken.NULL)
                        blockedList = readSettingsArray(appContext, jsonReader);
                    else jsonReader.skipValue();
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return blockedList;
    }

    /**
     * Read the settings from the response. Only the blocked entries are kept.
     *
     * @param appContext A context object from {@link Activity#getApplicationContext()}.
     * @param jsonReader The JSONReader object.
     * @return A list of blocked users.
     * @throws IOException
     */
    private HashMap<String, BlockedUser> readSettingsArray(Context appContext, JsonReader jsonReader) throws IOException {
        // Walks the settings array and keeps only blocked entries keyed by uid. For example,
        // [{"uid":"42","kind":-1},{"uid":"7","kind":1}] yields a map holding only "42". A repeated
        // uid replaces the earlier entry under the same key.
        HashMap<String, BlockedUser> blockedList = new HashMap<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            String uid = null;
            // Defaults to 0, so an entry with no kind or a null kind is not kept.
            int kind = 0;
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                switch (name) {
                    case "uid":
                        if (jsonReader.peek() != JsonToken.NULL)
                            uid = jsonReader.nextString();
                        else jsonReader.skipValue();
                        break;
                    case "kind":
                        if (jsonReader.peek() != JsonToken.NULL)
                            kind = jsonReader.nextInt();
                        else
                            jsonReader.skipValue();
                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            // Only kind -1 with a uid present counts as blocked.
            if (kind == -1 && uid != null) {
                BlockedUser blockedUser = new BlockedUser(uid);
                blockedList.put(uid, blockedUser);
            }
        }
        jsonReader.endArray();
        // Runs once after the whole array is read, so a single bulk request covers every blocked
        // uid.
        getProfiles(appContext, blockedList);
        return blockedList;
    }

    /**
     * Fetch a user's profile from the API and insert names and last names to the current blocked
     * list.
     * @param appContext    A context from {@link Activity#getApplicationContext()}.
     * @param blockedList   The current list of blocked users.
     */
    private void getProfiles(Context appContext, HashMap<String, BlockedUser> blockedList) {
        // Builds the id list for the bulk request in the map's iteration order. A uid that is not
        // an integer is left out of the request and stays in the map with no names.
        JSONArray ids = new JSONArray();
        for (BlockedUser user : blockedList.values()) {
            try {
                ids.put(Integer.valueOf(user.getUserId()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //Build JSONObject params
        JSONObject updateParams = new JSONObject();
        try {
            UserUtil userUtil = UserUtil.getInstance();
            updateParams.put("id", userUtil.mId);
            updateParams.put("username", UserUtil.getInstance().mUsername);
            // The device id sent is the literal prefix "and|" followed by the device's ANDROID_ID
            // setting.
            String androidId = "and|" + Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            updateParams.put("deviceid", androidId);
            updateParams.put("exclude_birthday", true);
            updateParams.put("exclude_distance", true);

            updateParams.put("ids", ids);

            Api profileApi = ApiUtil.getApi(appContext);
            Timber.d("Blocked List Profiles Bulk Request %s", updateParams);
            InputStream in = null;
            try {
                // toBlocking().first() waits on the current thread for the single response. Any
                // failure is only logged, which leaves in null, so the map is returned with names
                // unset.
                Response response = profileApi.getProfileBulk(new TypedJsonString(updateParams.toString()), userUtil.mToken)
                        .toBlocking()
                        .first();
                in = response.getBody().in();
            } catch (Exception e) {
                Timber.e(e, e.getMessage());
            }
            if (in != null) {
                String id, firstName, lastName;
                JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                jsonReader.isLenient();

                try {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String key = jsonReader.nextName();
                        if (key.equals("profiles")) {
                            jsonReader.beginArray();
                            // pos counts the profile objects read so far. It picks the fallback id
                            // from the ids array at the same index: if the second profile object
                            // has no "id" key, its id defaults to ids.getInt(1).
                            int pos = 0;

                            while (jsonReader.hasNext()) {
                                // Reset for each profile object so a missing first_name or
                                // last_name does not carry over from the previous one.
                                id = firstName = lastName = "";
                                jsonReader.beginObject();
                                id = String.valueOf(ids.getInt(pos));
                                while (jsonReader.hasNext()) {
                                    String keyParams = jsonReader.nextName();
                                    switch (keyParams) {
                                        case "id":
                                            // nextString also accepts a numeric JSON value and
                                            // returns its text, so 42 and "42" both match the map
                                            // key "42".
                                            id = jsonReader.nextString();
                                            break;
                                        case "first_name":
                                            firstName = jsonReader.nextString();
                                            break;
                                        case "last_name":
                                            lastName = jsonReader.nextString();
                                            break;
                                        default:
                                            jsonReader.skipValue();
                                            break;
                                    }
                                }
                                jsonReader.endObject();
                                // A profile with the signed-in user's own id is skipped.
                                if (!id.equals(userUtil.mId)) {
                                    BlockedUser user = blockedList.get(id);
                                    // Users whose profile came back without a first name are dropped
                                    if (!firstName.isEmpty()) {
                                        user.setFirstName(firstName);
                                        user.setLastName(lastName);
                                        // Puts the same object back under its own key, so the map
                                        // ends up holding only named users plus any uids that were
                                        // never requested.
                                        blockedList.put(id, user);
                                    } else {
                                        blockedList.remove(id);
                                    }
                                }
                                ++pos;
                            }
                            jsonReader.endArray();
                        } else jsonReader.skipValue();
                    }
                    jsonReader.endObject();
                } finally {
                    jsonReader.close();
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static adapter that renders each BlockedUser with the friend-item layout and sends the
     * unblock request when its toggle is clicked.
     */
    private static class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.BlockHolder> {

        /**
         * Optional; getItemCount only reports to it when it is non-null.
         */
        DataCountListener dataCountListener;
        public void setDataCountListener(DataCountListener dataCountListener) {
            this.dataCountListener = dataCountListener;
        }

        public interface DataCountListener {
            void onDataCountChanged(int count);
        }

        /**
         * The fragment's own list instance, not a copy, so the fragment's clear/addAll followed by
         * notifyDataSetChanged is what refreshes the rows.
         */
        ArrayList<BlockedUser> blockedUsers;

        public BlockedUserAdapter(ArrayList<BlockedUser> blockedUsers) {
            this.blockedUsers = blockedUsers;
        }

        @Override
        public BlockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_findfriend, parent, false);
            return new BlockHolder(v);
        }

        @Override
        public void onBindViewHolder(BlockHolder holder, final int position) {
            final BlockedUser blockedUser = blockedUsers.get(position);
            Context context = holder.avatarView.getContext();

            // Holders are recycled, so the toggle is unchecked on every bind rather than keeping a
            // previous row's state.
            holder.toggleButton.setChecked(false);

            LetterTileProvider mTileProvider = new LetterTileProvider(context);
            // The letter tile built from the user's names and id is used as both the placeholder
            // and the error image while Glide loads the profile picture URL.
            Bitmap bitmap = mTileProvider.getLetterTile(blockedUser.getFirstName(), blockedUser.getLastName(), blockedUser.getUserId());
            BitmapDrawable avatarDrawable = new BitmapDrawable(context.getResources(), bitmap);
            Glide.with(context)
                    .load(ImageLoaderUtil.getProfileUrl(context, blockedUser.getUserId()))
                    .asBitmap()
                    .error(avatarDrawable)
                    .placeholder(avatarDrawable)
                    .into(holder.avatarView);

            holder.name.setText(blockedUser.getFirstName() + " " + blockedUser.getLastName());

            // The listener captures the BlockedUser bound at this moment, so a click always
            // unblocks the user shown in the row.
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBlockedUser(v.getContext().getApplicationContext(), blockedUser);
                }
            });
        }

        @Override
        public int getItemCount() {
            // RecyclerView reads the count often, and each read calls the listener, so
            // onDataCountChanged must stay cheap.
            int currentSize = blockedUsers.size();
            if (dataCountListener != null) dataCountListener.onDataCountChanged(currentSize);

            return currentSize;
        }

        /**
         * Sends an unblock request for one user and removes that user's row once the request
         * completes. The params carry the signed-in user's id, username, device id and a
         * one-element "uids" array.
         */
        public void removeBlockedUser(Context appContext, final BlockedUser blockedUser) {
            Api api = ApiUtil.getApi(appContext);

            JSONObject params = new JSONObject();
            try {
                params.put("id", UserUtil.getInstance().mId);
                params.put("username", UserUtil.getInstance().mUsername);
                params.put("deviceid", UserUtil.getInstance().deviceId);

                JSONArray uids = new JSONArray();
                uids.put(blockedUser.getUserId());

                params.put("uids", uids);

            } catch (JSONException e) {
                Timber.e(e, e.getMessage());
            }

            // The row is removed only once the server call completes; errors are logged.
            Observable emptyObservable = api.removeBlockedUser(new TypedJsonString(params.toString()), UserUtil.getInstance().mToken);
            emptyObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                    // BlockedUser does not override equals, so this removes the exact object
                    // captured at bind time from the shared list.
                    blockedUsers.remove(blockedUser);
                    BlockedUserAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, e.getMessage());
                }

                @Override
                public void onNext(Object o) {
                }
            });
        }

        /**
         * Reuses the friend-item layout: the phone text and user label are hidden, and the toggle
         * reads "Unblock" whether it is checked or not.
         */
        public class BlockHolder extends RecyclerView.ViewHolder {

            private TextView name;
            private RoundedImageView avatarView;
            private TextView phone;
            private ImageView userLabel;
            private ToggleButton toggleButton;

            public BlockHolder(View itemView) {

                super(itemView);
                this.name = (TextView) itemView.findViewById(R.id.friend_name);
                this.avatarView = (RoundedImageView) itemView.findViewById(R.id.add_friend_avatar);
                this.phone = (TextView) itemView.findViewById(R.id.contact_phone);
                this.userLabel = (ImageView) itemView.findViewById(R.id.addfriend_user_label);
                this.toggleButton = (ToggleButton) itemView.findViewById(R.id.section_toggle);
                this.toggleButton.setTextOn("Unblock");
                this.toggleButton.setTextOff("Unblock");
                userLabel.setVisibility(View.GONE);
                phone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner class with one uid per instance; the first and last names stay null until getProfiles
     * sets them from a profile that has a non-empty first name.
     */
    private class BlockedUser {
        String userId;
        String firstName;
        String lastName;

        public BlockedUser(String uid) {
            this.userId = uid;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }
    }
}
