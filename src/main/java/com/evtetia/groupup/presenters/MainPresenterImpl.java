/*
 * Drives the main screen. On create it asks the view to check contacts and set up GCM and
 * location, then starts background fetches of SMS copy text, the notify list and user settings.
 * When the activity is created, an inner helper asks the server for the latest version and has the
 * view show a version gate if the installed one is older. The presenter also registers the device
 * with GCM on an IO thread and sends the ID to the backend. It pushes an edited broadcast from the
 * local database to the server and writes the edit back to the local broadcast and history tables
 * once the server accepts it. Subscriptions are handed to the view through addSubscription, and
 * onDestroy drops the view reference.
 */
package com.evtetia.groupup.presenters;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.tasks.FetchNotifyTask;
import com.evtetia.groupup.tasks.FetchSettingsTask;
import com.evtetia.groupup.tasks.SMSInfoTask;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.views.MainView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ContactUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.util.regex.Pattern;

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

public class MainPresenterImpl implements MainPresenter {


    /**
     * Set in the constructor and cleared in onDestroy; every call that reaches the view, including
     * the async callbacks below, goes through this field.
     */
    MainView view;

    /**
     * Holds a placeholder until onCreate replaces it with the gcm_project_number string resource.
     * registerGCM passes this value to GoogleCloudMessaging.register, so the resource value is
     * only used if onCreate has run first.
     */
    String SENDER_ID = "sender_id";

    public MainPresenterImpl(MainView view){
        this.view = view;
    }

    @Override
    public void onCreate() {
        SENDER_ID = view.getContext().getResources().getString(R.string.gcm_project_number);
        checkForContacts();
        initializeGCM();
        initializeLocation();
        SMSInfoTask.getSMSCopyText(view.getGroupUpApplication());
        FetchNotifyTask.fetchNotifyList(view.getGroupUpApplication());
        // The settings fetch relies on the id, auth map and token held by the UserUtil singleton,
        // so that user state needs to be filled in before onCreate.
        FetchSettingsTask.execute(view.getContext(), UserUtil.getInstance().mId, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken);
    }

    @Override
    public void onActivityCreated() {
        // A new helper is created for each check; its answer arrives on the main thread and may
        // bring up the version gate.
        LatestVersionUtil versionUtil = new LatestVersionUtil();
        versionUtil.checkLatestVersion();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode) {

    }

    @Override
    public void onResume() {
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Facebook app events are activated on every resume with the app_id resource, and the
        // contact check is repeated on each resume as well.
        AppEventsLogger.activateApp(view.getContext(), view.getGroupUpApplication().getResources().getString(R.string.app_id));
        ContactUtil.getInstance().checkNewContacts(view.getContext());
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Releases the view so the presenter no longer holds the destroyed screen.
        view = null;
    }

    @Override
    public void onOptionItemSelected(int id) {

    }

    @Override
    public void onDestroyView() {

    }

    private void initializeLocation(){
        view.initializeLocation();
    }

    private void checkForContacts(){
        view.checkForContacts();
    }

    private void initializeGCM(){
        view.initializeGCM();
    }

    @Override
    public void fetchNewComments(long statusId) {
        // Delegates with showCount set to true.
        this.fetchNewComments(statusId, true);
    }

    @Override
    public void fetchNewComments(long statusId, boolean showCount) {
        // showCount is passed through unchanged to the view.
        view.notifyComentsChanged(statusId, showCount);
    }

    @Override
    public void registerGCM() {
        // register with GCM to obtain a registration ID
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Runs on Schedulers.io because both register and the backend call block.
                GoogleCloudMessaging gcm;
                String regId;
                String msg = "";

                try {
                    gcm = GoogleCloudMessaging.getInstance(view.getContext());
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regId;
                    Timber.d(msg);

                    // send the registration ID to the server and store it locally
                    try{
                        // A failure while sending or storing the ID is printed and swallowed, so
                        // the success message is still emitted. Only an IOException from
                        // getInstance or register turns the message into an error text.
                        sendRegistrationIdToBackend(regId);
                        view.storeRegistrationId(regId);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                // A single message is emitted whether registration worked or not, and the
                // subscriber only logs it.
                subscriber.onNext(msg);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.d(e, e.getMessage());
                    }

                    @Override
                    public void onNext(String s) {
                        Timber.d(s);
                    }
                });
    }

    /**
     * Builds a JSON body of user id, username, device id and the GCM registration ID, then sends
     * it with a blocking putToken call, which is why it runs inside registerGCM's IO-thread block.
     * A null response is simply not logged.
     */
    private void sendRegistrationIdToBackend(String regId) throws JSONException {
        JSONObject request = new JSONObject();

        UserUtil userUtil = UserUtil.getInstance();
        request.put("id", userUtil.mId);
        request.put("username", userUtil.mUsername);
        request.put("deviceid", userUtil.deviceId);
        request.put("android_reg", regId);

        Timber.d("AndroidRegStore Request: %s", request.toString());

        Api api = ApiUtil.getApi(view.getGroupUpApplication());
        Response regStoreRes = api.putToken(userUtil.mId, new TypedJsonString(request.toString()), userUtil.mToken);

        if (regStoreRes != null) {
            Timber.d("AndroidRegStore: %s", ApiUtil.toString(regStoreRes));
        }
    }

    @Override
    public void updateStatus(long statusId) {
        // Same as the two-argument form, with no listener to notify.
        updateStatus(statusId, null);
    }

    @Override
    public void updateStatus(@NonNull final long statusId, @Nullable final GroupUpMain.StatusUpdateListener updateListener) {
        // Loads the edited broadcast from the local table. If no row has that id, the cursor is
        // closed and nothing is sent.
        Cursor status = BroadcastContract.getBroadcastById(statusId);

        if(!status.moveToFirst()){
            status.close();
            return;
        }

        String senderId = status.getString(status.getColumnIndex("sender_id"));
        final String message = status.getString(status.getColumnIndex("message"));

        double placeLat = status.getDouble(status.getColumnIndex("place_lat"));
        double placeLng = status.getDouble(status.getColumnIndex("place_lng"));
        final LatLng placeLocation = new LatLng(placeLat, placeLng);
        final String placeName = status.getString(status.getColumnIndex("place_name"));
        final String placeAddress = status.getString(status.getColumnIndex("place_address"));
        final String placePhotoRef = status.getString(status.getColumnIndex("place_photo_ref_id"));

        // start_time is read as an int and sent unchanged. A cover image id of 0 is treated as no
        // cover and is left out of the request below.
        final int startTime = status.getInt(status.getColumnIndex("start_time"));
        int coverImageId = status.getInt(status.getColumnIndex("image_id"));
        status.close();

        // The body carries the user's own position as latitude/longitude and the place's position
        // as slatitude/slongitude. The photo reference is added only when it is non-null.
        JSONObject toSend = new JSONObject();

        UserUtil userUtil = UserUtil.getInstance();
        try{
            toSend.put("id", userUtil.mId);
            toSend.put("username", userUtil.mUsername);
            toSend.put("deviceid", userUtil.deviceId);
            toSend.put("status_id", statusId);
            toSend.put("message", message);
            toSend.put("longitude", userUtil.lng);
            toSend.put("latitude", userUtil.lat);

            if(placeLocation != null){
                toSend.put("slatitude", placeLocation.latitude);
                toSend.put("slongitude", placeLocation.longitude);
                toSend.put("slocation", placeName);
                toSend.put("saddress", placeAddress);

                if(placePhotoRef != null)
                    toSend.put("photo_reference_id", placePhotoRef);

            }
            toSend.put("start_time", startTime);

            if(coverImageId != 0)
                toSend.put("cover_image_id", coverImageId);

            Timber.d("Update GroupUp request: %s", toSend.toString());

        }catch(JSONException e){

        }

        Api api = ApiUtil.getApi(view.getGroupUpApplication());
        // The map step turns the raw response into "ok" or null. It yields null for a missing or
        // unreadable body, a result other than "ok", or bad JSON. Only on "ok" are the captured
        // values written to the broadcast and history tables, so local data changes only after the
        // server accepts the edit.
        Observable<String> rx =  api.updateStatus(new TypedJsonString(toSend.toString()),
                        userUtil.mToken).map(new Func1<Response, String>() {
            @Override
            public String call(Response response) {
                if(response == null)
                    return null;

                String stringResponse = ApiUtil.toString(response);
                if(stringResponse == null)
                    return null;

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    String result = jsonResponse.getString("result");
                    if(result.equals("ok")){
                        // if successful update the local database too
                        BroadcastContract.updateBroadcast(statusId, message, startTime, placeName, placeAddress, placeLocation, placePhotoRef);
                        HistoryContract.updateBroadcast(statusId, message, startTime, placeName, placeLocation);
                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        });

        // Results are observed on the main thread because the success path refreshes feeds and
        // shows toasts.
        Subscription subscription = rx.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(String result) {
                        // A non-null result means the server answered "ok" and the local tables
                        // were already updated. In that case the feeds are refreshed, the optional
                        // listener is told, and a success toast is shown.
                        if(result != null){
                            if(view != null) {
                                view.notifyFeeds(false);
                            }
                            if(updateListener != null)
                                updateListener.onStatusUpdated();

                            view.showToast("GroupUp successfully updated");
                        }else{
                            view.showToast("GroupUp couldn't be updated. Please try again");
                        }
                    }
                });

        // The view keeps the subscription through addSubscription.
        view.addSubscription(subscription);
    }

    /**
     * Non-static inner class so it can reach the presenter's view field.
     */
    public class LatestVersionUtil{

        private void checkLatestVersion(){
            Api api = ApiUtil.getApi(view.getGroupUpApplication());
            // Maps the response to whether the installed version is at least latest_version. A
            // null response or a body that fails to parse yields true, so the gate appears only on
            // a definite "older" answer.
            Observable<Boolean> rx = api.getLastestVersion().map(new Func1<Response, Boolean>() {
                @Override
                public Boolean call(Response retroResponse) {
                    if (retroResponse != null) {
                        String stringResponse = ApiUtil.toString(retroResponse);
                        try {
                            JSONObject response = new JSONObject(stringResponse);
                            if (response != null) {
                                Timber.d(response.toString());
                                try {
                                    String latest = response.getString("latest_version");
                                    String installed = GroupUpMain.getAppVersion(view.getContext());
                                    return (compare(installed, latest));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) { }
                    }
                    return true;
                }
            });

            Subscription subscription = rx.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                // Request errors are ignored, so a failed check never shows the gate.
                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Boolean isLatest) {
                    //show force update
                    if (!isLatest) view.showVersionGate();
                }
            });

            view.addSubscription(subscription);
        }
        /**
         * Compares the padded forms as plain strings and returns true when v1 is at or above v2.
         * For example, "1.2.10" becomes "   1   2  10" and "1.2.9" becomes "   1   2   9". At the
         * third part, '1' sorts above ' ', so 1.2.10 counts as newer. A version with fewer parts
         * sorts before the same prefix with more parts, so "1.2" sorts below "1.2.0".
         */
        private boolean compare(String v1, String v2) {
            String s1 = normalisedVersion(v1);
            String s2 = normalisedVersion(v2);
            int cmp = s1.compareTo(s2);
            return (cmp >= 0);
        }

        public String normalisedVersion(String version) {
            return normalisedVersion(version, ".", 4);
        }

        /**
         * Splits on sep taken literally, so "." is not a regex wildcard, and right-aligns each
         * part in a field of maxWidth characters. Parts longer than maxWidth are kept whole rather
         * than cut.
         */
        public String normalisedVersion(String version, String sep, int maxWidth) {
            String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
            StringBuilder sb = new StringBuilder();
            for (String s : split) {
                sb.append(String.format("%" + maxWidth + 's', s));
            }
            return sb.toString();
        }

    }
}
