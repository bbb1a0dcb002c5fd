/*
 * Shows a full-screen dialog for one broadcast status, identified by the id and activity text
 * passed to newInstance. onViewCreated reads that status row from the local database into fields,
 * then picks a view. If the current user sent it, the user gets a tappable set of phrase tags
 * loaded from the API. Anyone else gets a read-only sentence describing the activity. Choosing a
 * tag sets selectedPhrase and reveals the save button, which writes the phrase locally, asks the
 * main activity's presenter to push the status, and closes the dialog once that finishes.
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
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.models.Phrase;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.base.RxDialogFragment;
import com.evtetia.groupup.ui.widgets.PhraseView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.UserUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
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

/**
 * The dialog has two layouts, chosen by whether the current user sent the status. Every tag click
 * handler and the save button share the selectedPhrase field.
 */
public class BroadcastActivityFragment extends RxDialogFragment {

    private static final String[] COLORS = { "#2d8ef6", "#d13bb0", "#37b2cd", "#f85b01", "#9543da", "#41b048", "#f04e40" };

    /**
     * Filled by the response parser in getPhrases and read by phrasesPostExecute, which builds one
     * tag per entry. getPhrases replaces the list with a new one on each call.
     */
    private ArrayList<Phrase> phrasesArray = new ArrayList<>();
    /**
     * Set in the same step that makes the save button visible, so the save handler can read it
     * after any tag has been chosen.
     */
    public Phrase selectedPhrase;

    int coverImageId;

    /**
     * Copied from the status row by the observable in onViewCreated. showGuestLayout and the owner
     * check read these fields only after that observable has emitted.
     */
    String senderId;
    String senderFirstName;
    String senderLastName;
    String message;
    LatLng placeLocation;
    String statusPlaceName;
    String statusPlaceAddress;
    int startTime;
    long statusId;
    String currentActivity;

    View view;
    private FrameLayout progressLayout;
    private FlowLayout flowLayout;
    private Button saveButton;

    /**
     * Pairs with onCreateView, which reads the same "status_id" and "activity" keys back. The
     * defaults there are 0 and the empty string.
     */
    public static BroadcastActivityFragment newInstance (long statusId, String activity) {

        BroadcastActivityFragment f = new BroadcastActivityFragment();

        Bundle args = new Bundle();
        args.putLong("status_id", statusId);
        args.putString("activity", activity);
        f.setArguments(args);

        return f;

    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // resize runs only when a dialog window exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // The status id selects which broadcast row is loaded. The activity text becomes the
        // starting label of the "add my own" tag and prefills its edit box.
        statusId = args.getLong("status_id",0);
        currentActivity = args.getString("activity", "");
        view = inflater.inflate(R.layout.fragment_mad_activity, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // No subscribeOn is applied, so the database read runs synchronously on the subscribing
        // thread, which here is the main thread. If the row is missing, nothing is emitted, so
        // neither the owner layout nor the guest layout is shown.
        Observable<Void> bcStatus = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                Cursor status = BroadcastContract.getBroadcastById(statusId);

                if (status.moveToFirst()) {


                    senderId = status.getString(status.getColumnIndex("sender_id"));
                    senderFirstName = status.getString(status.getColumnIndex("name"));
                    senderLastName = status.getString(status.getColumnIndex("last_name"));
                    message = status.getString(status.getColumnIndex("message"));

                    double statusLat = status.getDouble(status.getColumnIndex("place_lat"));
                    double statusLong = status.getDouble(status.getColumnIndex("place_lng"));

                    placeLocation = new LatLng(statusLat, statusLong);

                    statusPlaceName = status.getString(status.getColumnIndex("place_name"));
                    statusPlaceAddress = status.getString(status.getColumnIndex("place_address"));
                    startTime = status.getInt(status.getColumnIndex("start_time"));
                    coverImageId = status.getInt(status.getColumnIndex("image_id"));

                    // The cursor is closed on both branches, before anything is emitted.
                    status.close();

                    // The Void item only signals that the fields are filled. The subscriber reads
                    // the fields rather than the emitted value.
                    subscriber.onNext(null);
                    subscriber.onCompleted();

                } else {
                    status.close();
                }
            }
        });

        Subscription subscription = bcStatus
                .observeOn(AndroidSchedulers.mainThread())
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
                        // Compares the signed-in user's id with the status sender. For example, a
                        // sender_id of "42" and a user mId of "42" load the phrase picker. Any
                        // other user gets the read-only guest text.
                        if (UserUtil.getInstance().mId.equals(senderId)) {
                            getPhrases();
                        } else {
                            showGuestLayout();
                        }
                    }
                });

        addSubscription(subscription);


        progressLayout = (FrameLayout) view.findViewById(R.id.mad_libs_activity_progress);
        flowLayout = (FlowLayout) view.findViewById(R.id.mad_libs_phrases_container);

        ImageView dismissButon = (ImageView) view.findViewById(R.id.mad_libs_dismiss_button);
        // Tints the close icon white with SRC_IN, which keeps the icon's shape and replaces its
        // color. The null check skips tinting when the ImageView has no drawable.
        Drawable closeDrawable = dismissButon.getDrawable();
        if ( closeDrawable != null ) {
            closeDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN));
        }

        dismissButon.setImageDrawable(closeDrawable);

        dismissButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton = (Button) view.findViewById(R.id.broadcast_activity_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUpMain activity = (GroupUpMain) getActivity();

                // Writes the chosen phrase into the local broadcast row first. The presenter then
                // pushes the status by id, and the dialog is dismissed only from the presenter's
                // callback, so the progress overlay covers the wait.
                BroadcastContract.updateBroadcast(statusId, selectedPhrase.getPhraseString(), 0, null, null, null,null);

                progressLayout.setVisibility(View.VISIBLE);
                activity.presenter.updateStatus(statusId, new GroupUpMain.StatusUpdateListener() {
                    @Override
                    public void onStatusUpdated() {
                        dismiss();
                    }
                });

            }
        });

        setStyle(STYLE_NORMAL, android.R.style.Theme);

        // Removes the title bar, gives the window a white background and stretches it to full
        // screen, matching the sizing done in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.WHITE));

        getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    }

    /**
     * Builds an HTML sentence with the activity shown in color and appends the place when there is
     * one. For example, "Ann", "Lee", message "hike" and place "Park" give "Ann Lee wants to hike
     * at Park." with "hike" colored. With an empty message, only the empty-state view is shown.
     */
    public void showGuestLayout () {

        View frameLayout = view.findViewById(R.id.mad_libs_activity_guest);

        TextView activityTextView = (TextView) view.findViewById(R.id.mad_libs_activity_guest_textview);

        StringBuilder messageBuilder = new StringBuilder();
        if (!message.isEmpty()) {

            if (statusPlaceName.isEmpty()) {
                messageBuilder.append(senderFirstName).append(" ").append(senderLastName).append(" wants to ");
                String activity = "<font color='#d13bb0'>" + message + "</font>.";
                messageBuilder.append(activity);

            } else {
                messageBuilder.append(senderFirstName).append(" ").append(senderLastName).append(" wants to ");
                String activity = "<font color='#d13bb0'>" + message + "</font> ";
                messageBuilder.append(activity);

                messageBuilder.append(" at ").append(statusPlaceName).append(".");
            }
            // Html.fromHtml turns the font tag into colored text. Fields are inserted without
            // escaping, so any markup in the names or the message is rendered as HTML.
            activityTextView.setText(Html.fromHtml(messageBuilder.toString()));

            frameLayout.setVisibility(View.VISIBLE);

            // Hides the empty-state view because there is an activity to show.
            view.findViewById(R.id.dashboard_activity_empty_state).setVisibility(View.GONE);

        } else {
            //No activity set
            view.findViewById(R.id.dashboard_activity_empty_state).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Requests the phrase list and parses it inside map, filling phrasesArray as a side effect.
     * The string passed on is the response's "result" field, and phrasesPostExecute treats only
     * "ok" as success.
     */
    private void getPhrases () {



        phrasesArray = new ArrayList<>();
        Api api = ApiUtil.getApi(getActivity().getApplicationContext());

        Observable<String> phrase = api.getPhrasesWithCustom(UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        // A null response, a null body, or bad JSON all emit null.
                        // phrasesPostExecute then shows only the "add my own" tag.
                        if (response == null) {
                            return null;
                        }
                        String res = ApiUtil.toString(response);
                        if (res == null) {
                            return null;
                        }
                        try {
                            JSONObject root = new JSONObject(res);

                            JSONArray phrases = root.getJSONArray("phrases");
                            int phraseCount = phrases.length();

                            // Visits indices 0 through count minus 1. For 3 phrases, that means 0,
                            // 1 and 2.
                            for (int i = 0; i <= phraseCount - 1; i++) {
                                JSONObject phrase = phrases.getJSONObject(i);

                                int phraseId = phrase.getInt("phrase_id");
                                String phraseString = phrase.getString("phrase");

                                String keywords = phrase.getString("keywords");
                                String category = "";

                                // The API colors carry no leading hash, so one is added. For
                                // example, "ffffff" becomes "#ffffff".
                                String fgColor = "#" + phrase.getString("fgcolor");
                                String bgColor = "#" + phrase.getString("bgcolor");

                                Phrase p = new Phrase(phraseId,phraseString,keywords,category, fgColor, bgColor);

                                phrasesArray.add(p);

                            }

                            // If a JSONException occurs partway through the list, phrases parsed
                            // before it stay in phrasesArray, but null is returned, so none of
                            // them are shown.
                            return root.getString("result");

                        } catch (JSONException e) {
                            Timber.e(e, e.getMessage());
                        }
                        return null;
                    }
                });

        Subscription subscription = phrase
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        // A failed request is handled like a bad response: with null, the picker
                        // still gets its "add my own" tag.
                        phrasesPostExecute(null);
                    }

                    @Override
                    public void onNext(String result) {
                        phrasesPostExecute(result);
                    }
                });

        addSubscription(subscription);

    }

    private void phrasesPostExecute (@Nullable String result) {

        // getActivity() is null once the fragment is detached, and this callback can arrive after
        // that. The check skips all view work in that case.
        if (getActivity() != null) {
            progressLayout.setVisibility(View.GONE);
            // Server phrases are added only when the result is "ok". The "add my own" tag is added
            // on any result, including null.
            if ("ok".equals(result)) {

                for (Phrase phrase : phrasesArray) {

                    // One tag per parsed phrase, appended in server order. Tags inserted later at
                    // index 0 end up in front of these.
                    PhraseView tagView = new PhraseView(getActivity(),phrase,true);

                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Selection rule shared by every tag: all children are faded and
                            // shrunk to 0.9 scale, then the clicked tag is unfaded, restored to
                            // 1.0, animated and stored as selectedPhrase.
                            flowLayout.invalidate();

                            for (int i = 0; i <= flowLayout.getChildCount() - 1; i++) {
                                final View view = flowLayout.getChildAt(i);

                                ((PhraseView)view).setFaded(true);
                                view.clearAnimation();

                                ViewHelper.setScaleX(view,0.9f);
                                ViewHelper.setScaleY(view,0.9f);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    v.setElevation(0);
                                }

                            }

                            Animation blinkAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.scale);
                            ((PhraseView)v).setFaded(false);
                            v.startAnimation(blinkAnim);

                            ViewHelper.setScaleX(v,1.0f);
                            ViewHelper.setScaleY(v,1.0f);

                            selectedPhrase = ((PhraseView)v).getPhrase();
                            saveButton.setVisibility(View.VISIBLE);


                        }
                    });

                    flowLayout.addView(tagView);

                }

            }

            // The "add my own" tag starts with the activity text passed to newInstance. It uses id
            // 0 and white text on a light-blue background, with null keywords and category.
            Phrase addMyOwn = new Phrase(0,currentActivity,null,null,"#FFFFFF","#3fcbeb");
            PhraseView tagView = new PhraseView(getActivity(),addMyOwn, true, true);

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    flowLayout.invalidate();

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // The edit box is prefilled with the current activity, and the cursor is
                    // placed at its end.
                    final View dialogView = inflater.inflate(R.layout.simple_edittext, null);
                    final EditText input = (EditText) dialogView.findViewById(R.id.editText);

                    input.setText(currentActivity);
                    input.setSelection(input.length());

                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog);

                    // charAt(0) throws on an empty last name, which falls back to a title without
                    // the initial. For example, "Ann" and "Lee" give "Ann L. would like to...",
                    // while "Ann" and "" give "Ann would like to...".
                    try {
                        alert.setTitle(UserUtil.getInstance().firstName + " "+ UserUtil.getInstance().lastName.charAt(0) + ". would like to...");
                    } catch (StringIndexOutOfBoundsException e) {
                        alert.setTitle(UserUtil.getInstance().firstName + " would like to...");
                    }

                    alert.setView(dialogView);

                    alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String value = input.getText().toString();

                            // An empty entry leaves the current selection unchanged. The keyboard
                            // is still hidden below.
                            if (!value.isEmpty()) {

                                for (int i = 0; i <= flowLayout.getChildCount() - 1; i++) {
                                    View view = flowLayout.getChildAt(i);

                                    ((PhraseView)view).setFaded(true);
                                    view.clearAnimation();

                                    ViewHelper.setScaleX(view, 0.9f);
                                    ViewHelper.setScaleY(view,0.9f);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        v.setElevation(0);
                                    }

                                }

                                Animation blinkAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.scale);
                                ((PhraseView)v).setFaded(false);
                                ((PhraseView)v).setText(value);
                                ((PhraseView)v).setTextColor(getResources().getColor(android.R.color.white));
                                v.startAnimation(blinkAnim);

                                ViewHelper.setScaleX(v,1.0f);
                                ViewHelper.setScaleY(v,1.0f);

                                // Edits the text of the phrase held by this tag, so the save
                                // handler sends what was typed rather than the original activity
                                // text.
                                selectedPhrase = ((PhraseView)v).getPhrase();
                                selectedPhrase.setPhraseString(value);
                                saveButton.setVisibility(View.VISIBLE);


                            }
                            // Hides the soft keyboard, using whichever view in the host activity
                            // currently has focus.
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // check if no view has focus:
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            dialog.cancel();

                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // check if no view has focus:
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    });

                    // The focus listener is attached after show(), so the dialog window it adjusts
                    // already exists. It forces the keyboard open when the edit box gains focus.
                    final Dialog dialog = alert.show();

                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (b) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                }
            });
            // Inserted at index 0, so it comes before every server phrase.
            flowLayout.addView(tagView,0);


            // The host activity's launch extras decide whether an extra tag is offered. With
            // "fb_event_id" present, a tag labeled with the "description" extra is added,
            // defaulting to "Add my own".
            final Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null && bundle.containsKey("fb_event_id")) {
                //Starting from a facebook event
                String description = bundle.getString("description","Add my own");
                Phrase fbPhrase = new Phrase(0,description ,"","","#FFFFFF","#6f99fc");
                PhraseView fbtagView = new PhraseView(getActivity(), fbPhrase, true);

                fbtagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        flowLayout.invalidate();

                        for (int i = 0; i <= flowLayout.getChildCount() - 1; i++) {
                            final View view = flowLayout.getChildAt(i);

                            ((PhraseView) view).setFaded(true);
                            view.clearAnimation();

                            ViewHelper.setScaleX(view, 0.9f);
                            ViewHelper.setScaleY(view, 0.9f);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                v.setElevation(0);
                            }

                        }

                        Animation blinkAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
                        ((PhraseView)v).setFaded(false);
                        v.startAnimation(blinkAnim);

                        ViewHelper.setScaleX(v,1.0f);
                        ViewHelper.setScaleY(v,1.0f);

                        selectedPhrase = ((PhraseView) v).getPhrase();
                        saveButton.setVisibility(View.VISIBLE);


                    }
                });

                // Inserted at index 0 after the "add my own" tag, so the final order is this tag,
                // then "add my own", then the server phrases. performClick selects it at once,
                // which sets selectedPhrase and shows the save button.
                flowLayout.addView(fbtagView,0);
                fbtagView.performClick();

            }

            // Hides the progress overlay again. Both paths through this method end with it hidden.
            progressLayout.setVisibility(View.GONE);
        }
    }




}
