/*
 * Shows the comments of one status and lets the user write comments with @ user and # place
 * suggestions, edit or delete comments, attach a photo, and refresh the thread. The fragment reads
 * the status id, the highlighted comment and the current flag from its arguments, and looks up
 * visibility and sender in local tables. Only then, in onActivityCreated, does it build the Dagger
 * component that injects it. A CommentsPresenter loads, sends and uploads, and calls back through
 * the CommentsView methods near the end. A NetworkStatePresenter toggles the controls on
 * connectivity changes. Typing is tracked by a TextWatcher that remembers where a mention began
 * and debounces suggestion lookups through two Handlers.
 */
package com.evtetia.groupup.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.SuggestionEnum;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.di.CommentsModule;
import com.evtetia.groupup.di.components.DaggerCommentsComponent;
import com.evtetia.groupup.events.CommentEvent;
import com.evtetia.groupup.interfaces.SuggestionItem;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.presenters.CommentsPresenter;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.tasks.StatusInboxTask;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.adapters.ArrayAdapterWithIcon;
import com.evtetia.groupup.ui.adapters.ChatSuggestionAdapter;
import com.evtetia.groupup.ui.adapters.CommentsAdapter;
import com.evtetia.groupup.ui.base.MediaFragment;
import com.evtetia.groupup.ui.views.CommentsView;
import com.evtetia.groupup.ui.widgets.CommentEditText;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.utils.NotificationsUtil;
import com.evtetia.groupup.utils.ScalingUtil;
import com.evtetia.groupup.utils.UserUtil;
import com.melnykov.fab.FloatingActionButton;
import com.rockerhieu.emojicon.EmojiconGridView;
import com.rockerhieu.emojicon.EmojiconsPopup;
import com.rockerhieu.emojicon.emoji.Emojicon;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import timber.log.Timber;

public class CommentsActivityFragment extends MediaFragment implements CommentsView {

    public static final String EXTRA_COMMENT_ID = "comment_id";
    public static final String EXTRA_IS_CURRENT = "is_current";
    public static final String EXTRA_THREAD_EDITED = "thread_edited";
    /**
     * This key is read from the hosting activity's intent, not from the fragment arguments.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_STATUS_ID = "status_id";
    /**
     * Set when '@' or '#' is typed as the last character. Cleared when a suggestion is picked,
     * when the trigger is deleted, or when the text after it no longer holds a trigger.
     * onSetSuggestions hides results while this is false.
     */
    public boolean mentionStarted = false;
    /**
     * A value of 0 means no comment is highlighted. Refreshing clears the adapter's highlight by
     * passing 0.
     */
    public long highlightCommentId;
    /**
     * Defaults to true when the argument is missing. When false, the input container is hidden and
     * the history empty message is used.
     */
    public boolean isCurrent;
    public boolean isPublic;
    @Bind(R.id.comment_fragment_rootview)
    RelativeLayout rootLayout;
    @Bind(R.id.comments_recyclerview)
    RecyclerView commentRecyclerView;
    @Bind(R.id.comment_action_button)
    FloatingActionButton sendButton;
    @Bind(R.id.comment_action_container)
    FrameLayout commentActionContainer;
    @Bind(R.id.comment_suggestion_framelayout)
    FrameLayout suggestionFrameLayout;
    @Bind(R.id.comment_suggestion_recyclerview)
    RecyclerView suggestionRecyclerView;
    @Bind(R.id.comment_fragment_empty_message)
    TextView emptyMessageView;
    @Bind(R.id.comment_message)
    CommentEditText messageEditText;
    @Bind(R.id.upload_layout_framelayout)
    FrameLayout uploadContainer;
    @Bind(R.id.upload_layout_preview_image)
    ProgressImageView preview;
    @Bind(R.id.upload_layout_upload_button)
    Button uploadButton;
    @Bind(R.id.upload_layout_cancel_button)
    Button cancelButton;
    @Bind(R.id.network_state_view)
    View networkStateView;
    /**
     * Both views come from the refresh menu item's action view, so they stay null until
     * onCreateOptionsMenu runs. For that reason every access outside the menu code checks
     * refreshView first.
     */
    ProgressBar refreshProgress;
    ImageView refreshView;
    /**
     * Index of the most recently typed '@' or '#'. The link for a picked suggestion is inserted
     * starting here. For example, typing "hi @" sets it to 3.
     */
    public int mentionPosition;
    public boolean isRefreshing = false;     //flag to indicate whether refreshing is being done or not
    /**
     * Stays empty for a current thread. checkStatusVisibility fills it from the history table for
     * a past thread, and it is then passed into the CommentsModule.
     */
    public String senderId = "";
    /**
     * Both patterns are compiled in onCreateView. The handlers below dereference them, so no
     * lookup can be posted before that point.
     */
    Pattern mentionPattern;
    Pattern placePattern;
    CommentsPresenter presenter;
    NetworkStatePresenter networkStatePresenter;
    CommentsAdapter commentsAdapter;
    CommentsAdapter.CommentOverflowClickListener overflowClickListener;
    /**
     * Dispatches a tapped suggestion by comparing the numeric value of its SuggestionEnum type.
     * USER and PLACE items are cast to their bean classes and inserted into the text at once.
     * EVERYONE asks the presenter for the member list, and the answer arrives later through
     * everyoneMentioned. Items of any other type are ignored.
     */
    ChatSuggestionAdapter.OnItemClickListener suggestionClickListener = new ChatSuggestionAdapter.OnItemClickListener() {
        @Override
        public void onClick(SuggestionItem suggestionItem) {

            if (suggestionItem.getSuggestionType().getValue() == SuggestionEnum.USER.getValue()) {
                UserItem friendItem = (UserItem) suggestionItem;
                friendMentioned(friendItem);
            } else if (suggestionItem.getSuggestionType().getValue() == SuggestionEnum.PLACE.getValue()) {
                PlaceAutoComplete placeAutoComplete = (PlaceAutoComplete) suggestionItem;
                placeMentioned(placeAutoComplete);
            } else if (suggestionItem.getSuggestionType().getValue() == SuggestionEnum.EVERYONE.getValue()) {
                presenter.getEveryoneMention(getActivity());
            }

        }
    };
    /**
     * Any reload, insertion or removal in the comments adapter asks the presenter to recheck
     * whether the thread is empty. Changes to existing items (onItemRangeChanged) are not
     * overridden and trigger no check. The observer is registered in initCommentsAdapter and
     * unregistered in onDestroyView.
     */
    RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            check();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            check();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            check();
        }

        void check() {
            presenter.checkForEmptyState();
        }
    };
    private ChatSuggestionAdapter suggestionAdapter;

    long statusId;
    /**
     * Shared "what" code for both handlers. removeMessages with this code drops a pending lookup,
     * so only the last keystroke within the delay sends a request.
     */
    private static final int SUGGESTION_TEXT_CHANGED = 100;
    @SuppressLint("HandlerLeak")
    private final Handler mentionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Matcher mat = mentionPattern.matcher(msg.obj.toString());
            String matchedString = null;
            while (mat.find()) {
                matchedString = mat.group();
            }
            if (matchedString != null) {
                String matchedStr = matchedString.replace("@", "");
                presenter.getMentions(getActivity(), matchedStr);
            }

        }
    };
    @SuppressLint("HandlerLeak")
    private final Handler placeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Matcher mat = placePattern.matcher(msg.obj.toString());
            String matchedString = null;
            while (mat.find()) {
                matchedString = mat.group();
            }
            if (matchedString != null) {
                String matchedStr = matchedString.replace("#", "");
                presenter.getPlaceSuggestions(getActivity(), matchedStr);
            }

        }
    };

    public CommentsActivityFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the values that onCreateView reads back. A highlighted comment id of 0 means no
     * comment is highlighted.
     */
    public static CommentsActivityFragment newInstance(long statusId, long highlitedCommentId, boolean isCurrent) {
        CommentsActivityFragment fragment = new CommentsActivityFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_STATUS_ID, statusId);
        arguments.putLong(EXTRA_COMMENT_ID, highlitedCommentId);
        arguments.putBoolean(EXTRA_IS_CURRENT, isCurrent);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds the Dagger component from a CommentsModule that carries this view and the thread's
     * state, then injects this fragment. It is called from onActivityCreated, after onCreateView
     * and checkStatusVisibility have filled statusId, senderId, isCurrent and isPublic, so the
     * module receives final values.
     */
    @Override
    public void setUpComponent(long statusId, String senderId, boolean isCurrent, boolean isPublic) {
        DaggerCommentsComponent.builder()
                .commentsModule(new CommentsModule(this, statusId, senderId, isCurrent, isPublic))
                .build().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each pattern needs the trigger followed by at least one letter, digit, underscore or
        // hyphen. A bare "@" or "#" never matches, and matching stops at a space.
        mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        placePattern = Pattern.compile("#([A-Za-z0-9_-]+)");
        Bundle b = getArguments();
        if (b != null) {
            // Without arguments, statusId stays 0, no comment is highlighted and the thread counts
            // as current.
            statusId = b.getLong(EXTRA_STATUS_ID, 0);
            highlightCommentId = b.getLong(EXTRA_COMMENT_ID, 0);
            isCurrent = b.getBoolean(EXTRA_IS_CURRENT, true);
        }
        // A value of 0 means the screen was not opened from a notification, so nothing is marked
        // read.
        long notificationId = getActivity().getIntent().getLongExtra(EXTRA_NOTIFICATION_ID, 0);
        if (notificationId != 0) {
            NotificationsContract.markNotificationRead(notificationId);
        }
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        // Fills the @Bind fields. onViewCreated and every view callback after it depend on this.
        ButterKnife.bind(this, view);
        checkStatusVisibility();
        return view;
    }

    /**
     * Reads is_public from the local broadcast row: an integer 1 means public, any other value
     * private, and a missing row counts as public. Both cursors are closed on every path. For a
     * past thread with no history row, senderId keeps its empty default.
     */
    private void checkStatusVisibility() {
        Cursor tmp = BroadcastContract.getBroadcastById(statusId);
        if (tmp.moveToFirst()) {
            this.isPublic = tmp.getInt(tmp.getColumnIndex("is_public")) == 1;
        } else {
            this.isPublic = true;
        }
        tmp.close();
        // A thread no longer current is registered with its sender, read from the history row.
        if (!isCurrent) {
            Cursor history = HistoryContract.getBroadcastById(statusId);
            if (history.moveToFirst()) {
                senderId = history.getString(history.getColumnIndex("sender_id"));
            }
            history.close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and refreshView and
        // refreshProgress stay null.
        setHasOptionsMenu(true);

        // Tapping a user link inside the input removes that link, found by its id, through
        // removeFromHyperlink.
        messageEditText.setOnUserClickableSpan(new CommentEditText.UserClickableSpan() {
            @Override
            public void onUserClick(String id) {
                removeFromHyperlink(id);
            }
        });

        LinearLayoutManager suggestionLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        suggestionRecyclerView.setLayoutManager(suggestionLayoutManager);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is visible whenever its cancel button can be tapped, so the
                // frameUpload toggle hides it here.
                frameUpload();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The presenter receives all three inherited selection fields and works out which
                // source the chosen image came from.
                presenter.uploadPhoto(selectedPath, selectedFlickrPhoto, selectedGiphyUrl);
            }
        });
        setUpEmojis(messageEditText);

        // The field starts empty, so the button first acts as the inherited photo picker.
        // onTextChanged swaps it once text is entered.
        sendButton.setOnClickListener(uploadPhotoClickListener);

        // Sends the text together with the mention positions kept by CommentEditText, then clears
        // the field. Clearing fires the TextWatcher, which switches the button back to photo mode.
        final View.OnClickListener sendMessage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = messageEditText.getText().toString();

                presenter.sendComment(message, messageEditText.getMentionsPositions());
                messageEditText.setText("");
            }
        };

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that trims to empty counts as empty, so a field holding only spaces keeps
                // the photo button and cannot be sent.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    sendButton.setImageResource(R.drawable.ic_editor_insert_photo);
                    sendButton.setOnClickListener(uploadPhotoClickListener);
                } else {
                    sendButton.setImageResource(R.drawable.ic_content_send);
                    sendButton.setOnClickListener(sendMessage);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = messageEditText.getText().toString();

                // Only a trigger typed as the last character starts a mention. For example, "hi @"
                // sets mentionPosition to 3 and mentionStarted to true. Every later edit goes
                // through checkCommand until the flag is cleared.
                if (input.length() != 0 && (String.valueOf(input.charAt(input.length() - 1)).equals("@")
                        || String.valueOf(input.charAt(input.length() - 1)).equals("#"))) {
                    mentionPosition = input.length() - 1;
                    mentionStarted = true;
                }

                if (mentionStarted) {
                    checkCommand(input);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest comments at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        commentRecyclerView.setLayoutManager(layoutManager);

        // A thread that is no longer current is read-only, so its input area is removed from the
        // layout.
        if (!isCurrent) {
            commentActionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The component must exist before the two presenter calls below. It is built here because
        // its inputs are only known after onCreateView.
        setUpComponent(statusId, senderId, isCurrent, isPublic);
        presenter.onActivityCreated();
        networkStatePresenter.onActivityCreated();
        // Clears any system notifications already posted for this status, since the user is now
        // viewing it.
        NotificationsUtil.removeCommentNotifications(statusId);
    }

    @Override
    public ProgressImageView setPreviewImageView() {
        return preview;
    }

    @Override
    public void OnImageSelected() {

        // Uses the frameUpload toggle. The panel is hidden when an image is chosen, so it slides
        // in here.
        frameUpload();

    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
        networkStatePresenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
        networkStatePresenter.onResume();
        // onEvent receives events only between onResume and onPause. Register and unregister must
        // stay paired, because registering twice makes EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        presenter.onPause();
        networkStatePresenter.onPause();
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        presenter.onStop();
        networkStatePresenter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroyView();
        networkStatePresenter.onDestroyView();
        // The presenters are told first so they stop using the view before its fields are cleared
        // by unbind.
        ButterKnife.unbind(this);
        if (commentsAdapter != null) {
            commentsAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both checks cover a fragment destroyed before onActivityCreated ran and injected it.
        if(presenter != null){
            presenter.onDestroy();
        }
        if(networkStatePresenter != null){
            networkStatePresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_comments, menu);
        MenuItem item = menu.findItem(R.id.action_refresh);
        // The refresh item uses a custom action view holding an image and a progress bar. Tapping
        // the image hides it and shows the spinner until setRefreshing(false) swaps them back.
        refreshView = (ImageView) item.getActionView().findViewById(R.id.refresh_image_view);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefreshing = true;
                if (commentsAdapter != null) {
                    // Clears any highlighted comment so the reloaded list shows none.
                    commentsAdapter.setHighlightedComment(0);
                }
                v.setVisibility(View.GONE);
                refreshProgress.setVisibility(View.VISIBLE);
                presenter.refreshThread();
            }
        });
        // This is assigned after the listener because the listener reads it only when a click
        // happens.
        refreshProgress = (ProgressBar) item.getActionView().findViewById(R.id.refresh_progress);
    }

    //Subscription method for comment events
    public void onEvent(CommentEvent commentEvent) {

        Bundle data = commentEvent.getExtras();
        String msg;
        try {
            if (data != null) {
                msg = null;
                String updateType = null;
                if (data.containsKey("gu_action")) {
                    updateType = data.getString("gu_action");
                }
                // The status id arrives as a string, and a missing value becomes "0". A
                // non-numeric value makes Long.valueOf throw, and the catch at the end absorbs it,
                // so no refresh or notification happens.
                final long broadcastId = Long.valueOf(data.getString("status_id", "0"));

                //Checking if the notification was for the same status
                if (broadcastId == statusId) {

                    // Set before the posted refresh runs. setRefreshing and onCommentsLoaded reset
                    // the views and this flag once the reload finishes.
                    isRefreshing = true;            //flag to handle consecutive refresh presses

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView.setVisibility(View.GONE);
                                refreshProgress.setVisibility(View.VISIBLE);

                                presenter.refreshThread();
                            }
                        });
                    }
                }
                //Checking if this was a comment notification and it
                // wasn't received for the same status
                else {
                    // An event for another thread acts only when it carries both a message and a
                    // gu_action. It then updates the status inbox and posts a system notification
                    // for it.
                    if ((msg = data.getString("message")) != null && updateType != null) {

                        //Updating the status inbox
                        if (getActivity() != null) {
                            StatusInboxTask archive = new StatusInboxTask(getActivity(), "noCallback");
                            archive.execute(getActivity()).subscribe();
                        }

                        NotificationsUtil.showCommentNotification(getContext(), data);
                    }
                }
            }
        } catch (Exception p) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both presenters see the result first. frameUpload then toggles the panel, so after an
        // image is picked the hidden panel slides in.
        presenter.onActivityResult(requestCode, resultCode);
        networkStatePresenter.onActivityResult(requestCode, resultCode);
        frameUpload();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toggles the upload panel. When the panel is hidden, it plays the pullup animation and sets
     * the panel visible as the animation starts. When the panel is shown, it hides it at once with
     * no animation. If the activity is gone while the panel is hidden, nothing happens.
     */
    public void frameUpload() {
        if (uploadContainer.getVisibility() != View.VISIBLE) {
            if (getActivity() != null) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.pullup);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        uploadContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                uploadContainer.startAnimation(anim);
            }
        } else {
            uploadContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showEmptyState(boolean shown) {
        // The message depends on isCurrent. Visibility is only set when it actually differs from
        // the current state.
        if (shown) {
            if (isCurrent) {
                emptyMessageView.setText("Be the first one to comment \ud83d\ude0e!");
            } else {
                emptyMessageView.setText(R.string.comment_empty_state_history);
            }

            if (emptyMessageView.getVisibility() != View.VISIBLE) {
                emptyMessageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyMessageView.getVisibility() != View.GONE) {
                emptyMessageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an EmojiconsPopup anchored on the root view and sized to the soft keyboard. Picking
     * an emoji appends it to the given field, the popup's backspace emulates the delete key, and
     * the emoji button toggles the popup. Both the root view and the emoji button are looked up
     * through the activity, so this must run after the layout is attached.
     */
    private void setUpEmojis(final EditText chatEditText) {

        final View rootView = getActivity().findViewById(R.id.comment_fragment_rootview);
        final ImageView emojiButton = (ImageView) getActivity().findViewById(R.id.emoji_btn);
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, getActivity());

//Will automatically set size according to the soft keyboard size
        popup.setSizeForSoftKeyboard();

        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic KEYCODE_DEL event makes the field delete as if the hardware key were
                // pressed, so it follows the cursor and removes whole characters.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                chatEditText.dispatchKeyEvent(event);
            }
        });

        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also closes the popup, so it never lingers without the
                // keyboard beneath it.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

//On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                Timber.d("EMOJI ICON CLICKED");
                chatEditText.append(emojicon.getEmoji());
            }
        });

//On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                chatEditText.dispatchKeyEvent(event);
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the keyboard is already open, the popup covers it at once. Otherwise the
                // field is focused, the popup is queued with showAtBottomPending, and the keyboard
                // is requested. The icon shows a keyboard while the popup is open and an emoticon
                // after it is dismissed.
                if (!popup.isShowing()) {

                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                    } else {
                        chatEditText.setFocusableInTouchMode(true);
                        chatEditText.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(chatEditText, InputMethodManager.SHOW_IMPLICIT);
                    }

                    emojiButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_hardware_keyboard));
                } else {
                    emojiButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_editor_insert_emoticon));
                    popup.dismiss();
                }
            }

        });
    }

    private void checkCommand(String input) {
        if (mentionPosition < input.length()) {
            String matchPattern = input.substring(mentionPosition);
            if (matchPattern.contains("@") && matchPattern.length() > 1) {
                mentionHandler.removeMessages(SUGGESTION_TEXT_CHANGED);
                mentionHandler.sendMessageDelayed(mentionHandler.obtainMessage(SUGGESTION_TEXT_CHANGED, input), 250);
            } else if (matchPattern.contains("#") && matchPattern.length() > 1) {
                placeHandler.removeMessages(SUGGESTION_TEXT_CHANGED);
                placeHandler.sendMessageDelayed(placeHandler.obtainMessage(SUGGESTION_TEXT_CHANGED, input), 500);
            } else if (!matchPattern.contains("@") && !matchPattern.contains("#")) {
                mentionStarted = false;
                mentionHandler.removeMessages(SUGGESTION_TEXT_CHANGED);
                if (suggestionFrameLayout.getVisibility() != View.GONE) {
                    suggestionFrameLayout.setVisibility(View.GONE);
                    if (suggestionAdapter != null) {
                        suggestionAdapter.notifyDataSetChanged();
                    }
                    sendButton.setEnabled(true);
                }
            }
        } else {
            mentionStarted = false;
            mentionHandler.removeMessages(SUGGESTION_TEXT_CHANGED);
            if (suggestionFrameLayout.getVisibility() != View.GONE) {
                suggestionFrameLayout.setVisibility(View.GONE);
                if (suggestionAdapter != null) {
                    suggestionAdapter.notifyDataSetChanged();
                }
                sendButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onClearSuggestions() {
        // Hides the panel and refreshes the adapter. This relies on the adapter having been
        // created by an earlier onSetSuggestions.
        suggestionFrameLayout.setVisibility(View.GONE);
        suggestionAdapter.notifyDataSetChanged();
        sendButton.setEnabled(true);
    }

    @Override
    public void onSetSuggestions(ArrayList<SuggestionItem> suggestionItems) {
        // Results that arrive after the mention has ended only hide the panel.
        if (mentionStarted) {
            // The adapter is created on the first call and keeps that list. Later calls only
            // notify it, so new results appear only if the presenter refills that same list
            // object. An empty list leaves the panel unchanged.
            if (suggestionAdapter == null) {
                initSuggestionsAdapter(suggestionItems);
            }
            if (suggestionItems.size() != 0) {
                if (suggestionFrameLayout.getVisibility() != View.VISIBLE) {
                    suggestionFrameLayout.setVisibility(View.VISIBLE);
                }
                suggestionAdapter.notifyDataSetChanged();
            }
        } else {
            hideSuggestions(true);
        }
    }

    public void hideSuggestions(boolean itemPicked) {
        // Only the panel's visibility changes. The adapter keeps its items for the next mention.
        if (suggestionFrameLayout.getVisibility() != View.GONE) {
            suggestionFrameLayout.setVisibility(View.GONE);
        }
    }

    public void friendMentioned(UserItem userItem) {
        // Clearing the flag first makes any late suggestion results hide the panel instead of
        // reopening it. The link is inserted at mentionPosition, where the '@' was typed.
        mentionStarted = false;
        messageEditText.addUserHyperlink(mentionPosition, userItem);
        hideSuggestions(true);
    }

    @Override
    public void everyoneMentioned(ArrayList<UserItem> userIdList) {
        mentionStarted = false;
        // Called by the presenter after an EVERYONE suggestion is tapped. The link covering all
        // listed users is placed where the '@' was typed.
        messageEditText.addEveryoneHyperlink(mentionPosition, userIdList);
        hideSuggestions(true);
    }

    public void placeMentioned(PlaceAutoComplete placeAutoComplete) {
        mentionStarted = false;

        // Places reuse the user link call, inserted at the position of the '#'.
        messageEditText.addUserHyperlink(mentionPosition, placeAutoComplete);
        hideSuggestions(false);
    }

    public void removeFromHyperlink(String id) {
        messageEditText.removeUserHyperlink(id);
    }

    /**
     * A long press shows a two-row list: row 0 edits and row 1 deletes. It relies on
     * overflowClickListener, which initCommentsAdapter assigns before the adapter is attached, so
     * a long press cannot arrive while it is still null.
     */
    private void showCommentContextMenu(final int position, final Comment comment) {

        String[] osArray = {"Edit comment", "Delete comment"};
        Integer[] imageArray = {android.R.drawable.ic_menu_edit, android.R.drawable.ic_delete};
        ListAdapter adapter = new ArrayAdapterWithIcon(getActivity(), osArray, imageArray);

        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_GroupUp_AlertDialog))
                .setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                // The same edit and delete as the row's overflow menu.
                                if (item == 0) {
                                    overflowClickListener.onCommentOverflowClick(R.id.menu_item_edit, position, comment);
                                } else if (item == 1) {
                                    overflowClickListener.onCommentOverflowClick(R.id.menu_item_delete, position, comment);
                                }
                            }
                        }).show();
    }


    /*
     * Method called when back button is pressed
     */
    public boolean onBackPressed() {
        //close suggestions layout if visible
        boolean isConsumed = false;
        // Returns true only while a mention is in progress, so the host skips its default back
        // handling. The panel is hidden but mentionStarted stays set.
        if (mentionStarted) {
            hideSuggestions(false);
            isConsumed = true;
        }
        return isConsumed;
    }

    @Override
    public GroupUpApplication getApplication() {
        // Uses the activity's application context, so it needs the fragment to be attached.
        return (GroupUpApplication) getActivity().getApplicationContext();
    }

    @Override
    public void initSuggestionsAdapter(ArrayList<SuggestionItem> suggestionItems) {
        // Each call replaces the adapter. The statusId and the click listener above go to the
        // adapter with the items.
        suggestionAdapter = new ChatSuggestionAdapter(getActivity(), statusId, suggestionItems, suggestionClickListener);
        suggestionRecyclerView.setAdapter(suggestionAdapter);
        suggestionAdapter.notifyDataSetChanged();
    }

    @Override
    public void initCommentsAdapter(boolean isHost, ArrayList<Comment> comments) {
        // Called once from onCommentsLoaded with the first comment list. It wires the long-press
        // menu, the overflow actions and the empty-state observer, and attaches the adapter only
        // after all three are set.
        commentsAdapter = new CommentsAdapter(getActivity(), statusId, isHost, comments);
        if (highlightCommentId != 0) {
            commentsAdapter.setHighlightedComment(highlightCommentId);
        }
        commentsAdapter.setOnCommentLongClickListener(new CommentsAdapter.CommentLongClickListener() {
            @Override
            public void onCommentLongClick(int position, Comment comment) {
                showCommentContextMenu(position, comment);
            }
        });
        overflowClickListener = new CommentsAdapter.CommentOverflowClickListener() {
            @Override
            public void onCommentOverflowClick(int id, final int commentPosition, final Comment comment) {
                switch (id) {
                    case R.id.menu_item_invite:
                        // Asks the presenter to re-invite the commenter by their user id. The
                        // outcome comes back through onStatusRebroadcasted.
                        presenter.rebroadcastStatus(comment.getSender().getUserId());
                        break;

                    case R.id.menu_item_edit:

                        final LinearLayout linearLayout = new LinearLayout(getActivity());

                        // The edit dialog wraps a black-text EditText in a LinearLayout padded on
                        // every side by ScalingUtil's pixel value for 8. The text is the plain
                        // comment when there are no mentions; otherwise it is the formatted text
                        // from CommentsAdapter.setMentions.
                        int margincal = ScalingUtil.getInstance().getPixels(8);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        linearLayout.setLayoutParams(params);
                        linearLayout.setPadding(margincal, margincal, margincal, margincal);
                        final EditText commentEditText = new EditText(getActivity());
                        commentEditText.setLayoutParams(params);
                        commentEditText.setTextColor(Color.BLACK);
                        linearLayout.addView(commentEditText);

                        if (comment.getMentions().isEmpty()) {
                            commentEditText.setText(comment.getComment());
                        } else {
                            commentEditText.setText(CommentsAdapter.setMentions(comment));
                        }

                        final AlertDialog.Builder commentEditAlertBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog)
                                .setTitle("Edit")
                                .setView(linearLayout).setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The edited text is sent with the comment's existing
                                        // mentions list, keyed by the comment id.
                                        presenter.updateComment(comment.getCommentId(), commentEditText.getText().toString(), comment.getMentions());
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        commentEditAlertBuilder.show();
                        break;
                    case R.id.menu_item_delete:

                        AlertDialog.Builder deleteCommentAlertBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog)
                                .setTitle("Delete comment")
                                .setMessage("Are you sure you want to delete this comment?")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        // Both the adapter position and the comment go to the
                                        // presenter, so it can remove the right row.
                                        presenter.deleteComment(commentPosition, comment);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        deleteCommentAlertBuilder.show();

                        break;
                }
            }
        };
        commentsAdapter.setOnCommentOverflowClickListener(overflowClickListener);
        // The observer is registered before the adapter is attached, so the first layout already
        // triggers empty-state checks.
        commentsAdapter.registerAdapterDataObserver(adapterDataObserver);
        commentRecyclerView.setAdapter(commentsAdapter);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Passing true hides the refresh icon and shows the spinner; false does the opposite. The
        // null check covers a call before the menu exists. refreshProgress is created together
        // with refreshView, so it is set whenever refreshView is.
        int visibility = refreshing == true ? View.GONE : View.VISIBLE;
        int progressVisibility = refreshing == true ? View.VISIBLE : View.GONE;
        if (refreshView != null) {
            refreshView.setVisibility(visibility);
            refreshProgress.setVisibility(progressVisibility);
        }
    }

    @Override
    public void onCommentsLoaded(ArrayList<Comment> comments) {
        if (commentsAdapter == null) {
            // Whether the current user hosts the status is read from the local broadcast table
            // using UserUtil's id. Later loads reuse the adapter, so the presenter must update the
            // list object it first passed.
            boolean isHost = BroadcastContract.isHost(statusId, UserUtil.getInstance().mId);
            initCommentsAdapter(isHost, comments);
        }
        commentsAdapter.notifyDataSetChanged();
        // Scrolls to the last index. With 5 comments, that is position 4.
        commentRecyclerView.scrollToPosition(comments.size() - 1);

        isRefreshing = false;
        setRefreshing(false);
        // An empty current thread focuses the input and requests the keyboard to invite the first
        // comment. Flag 1 has the same value as InputMethodManager.SHOW_IMPLICIT.
        if (comments.size() == 0 && isCurrent) {
            messageEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(messageEditText, 1);
        }
    }

    @Override
    public void onCommentInserted(int commentPosition) {
        final int position = commentPosition;
        // Posting to the UI thread lets the presenter report an insert from a background thread.
        // The fragment must still be attached, or getActivity returns null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentsAdapter.notifyItemInserted(position);
                commentRecyclerView.scrollToPosition(position);
            }
        });
    }

    @Override
    public void showRetrySnackBar(final JSONObject commentRequest) {
        Snackbar.make(rootLayout, "Sorry! Your comment couldn't be sent.", Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.onRetrySendCommentClicked(commentRequest);
                    }
                }).show();

    }

    @Override
    public void onCommentDeleted(int position, int count) {
        // After removing the row, the range change from that position makes the rows that shifted
        // up rebind with their new positions.
        commentsAdapter.notifyItemRemoved(position);
        commentsAdapter.notifyItemRangeChanged(position, count);
    }

    @Override
    public void showErrorToast() {
        Toast.makeText(getApplication(), R.string.request_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setThreadChangedResult() {
        Intent result = new Intent();
        // Marks the hosting activity's result as RESULT_OK with EXTRA_THREAD_EDITED, so whatever
        // started it can tell the thread was edited.
        result.putExtra(EXTRA_THREAD_EDITED, true);
        getActivity().setResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onStatusRebroadcasted(String response) {
        // A null response means the invite failed. Any other value counts as success, and when the
        // host is GroupUpMain the presenter also refetches.
        if (response != null) {
            Context context = getActivity();
            if (context instanceof GroupUpMain) {
                presenter.fetchGroupUp();
            }

            Toast.makeText(getApplication(), "Your friends has been successfully invited", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplication(), "Your friends couldn't be invited. Please, try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showUploadNotification() {
        // Posts an indeterminate progress notification (setProgress with 0, 0 and true) under a
        // fixed id, and hides the upload panel. onFinishUploadNotification reuses that id, so it
        // replaces this notification. The launcher drawable is cast to BitmapDrawable for the
        // large icon.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_launcher);
        NotificationManager mNotifyManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder;
        mBuilder = new Notification.Builder(getActivity());
        mBuilder.setContentTitle("Uploading Picture to GroupUp")
                .setContentText("Upload in progress")
                .setTicker("Uploading Picture to GroupUp")
                .setLargeIcon(((BitmapDrawable) drawable).getBitmap())
                .setSmallIcon(android.R.drawable.stat_sys_upload);
        mBuilder.setProgress(0, 0, true);
        mNotifyManager.notify(777, mBuilder.build());
        uploadContainer.setVisibility(View.GONE);
    }

    @Override
    public void onFinishUploadNotification(String response) {
        // Posts under the same id as showUploadNotification, so it replaces the progress entry.
        // setProgress with 0, 0 and false removes the progress bar.
        NotificationManager mNotifyManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(getApplication());
        Drawable notificationIcon = getApplication().getResources().getDrawable(R.drawable.ic_marker_activity);

        if (response != null) {

            if (!response.equals("ok")) {
                mBuilder.setContentTitle("Picture Uploaded")
                        .setContentText("Upload complete")
                        .setTicker("Picture Uploaded Succesfully")
                        .setSmallIcon(R.drawable.ic_marker_activity)
                        .setLargeIcon(((BitmapDrawable) notificationIcon).getBitmap())
                        .setProgress(0, 0, false);
                mNotifyManager.notify(777, mBuilder.build());
            } else {
                mBuilder.setContentTitle("Picture upload failed.")
                        .setContentText("Upload failed. Please try again.")
                        .setTicker("Picture upload unsuccesful")
                        .setSmallIcon(R.drawable.ic_marker_activity)
                        .setLargeIcon(((BitmapDrawable) notificationIcon).getBitmap())
                        .setProgress(0, 0, false);
                mNotifyManager.notify(777, mBuilder.build());
                Toast.makeText(getApplication(), "Your Photo couldn't be uploaded. Please try again.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null response counts as a failure, with both a failure notification and a toast.
            mBuilder.setContentTitle("Picture upload failed.")
                    .setContentText("Upload failed. Please try again.")
                    .setTicker("Picture upload unsuccesful")
                    .setSmallIcon(R.drawable.ic_marker_activity)
                    .setLargeIcon(((BitmapDrawable) notificationIcon).getBitmap())
                    .setProgress(0, 0, false);
            mNotifyManager.notify(777, mBuilder.build());
            Toast.makeText(getApplication(), "Your Photo couldn't be uploaded. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public SuggestionItem getSuggestionItem(String userId) {
        // Asks the input field for the suggestion item it stored under this user id.
        return messageEditText.getSuggestionItem(userId);
    }

    @Override
    public void hidePreviewDialog() {
        uploadContainer.setVisibility(View.GONE);
    }

    @Override
    public void onConnected() {
        // Re-enables sending and refreshing and hides the offline banner. refreshView is checked
        // because the menu may not exist yet.
        sendButton.setEnabled(true);
        if (refreshView != null) {
            refreshView.setEnabled(true);
        }
        networkStateView.setVisibility(View.GONE);
    }

    @Override
    public void onNoConnection() {
        // Disables sending and refreshing and shows the offline banner until onConnected runs.
        sendButton.setEnabled(false);
        if (refreshView != null) {
            refreshView.setEnabled(false);
        }
        networkStateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void networkAvailable() {
        // Delegates to onConnected, so both connectivity callbacks share one code path.
        onConnected();

    }

    @Override
    public void networkUnavailable() {
        // Delegates to onNoConnection, keeping the offline handling in one place.
        onNoConnection();

    }
}
