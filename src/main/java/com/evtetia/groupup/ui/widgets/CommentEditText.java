/*
 * Edits a comment in which "@First Last" people, "#Name" places and a single "@Tagged" group
 * mention show as colored spans. Four maps share one key per mention: user id for "user" items,
 * email or phone for other users, and the name for places. They record the chosen item, the
 * mention's start and length, its type and, for places, its coordinates. Each add or remove cuts
 * the text from the mention point to the end. It then rebuilds a plain string and re-applies spans
 * from the maps. A wrapped input connection turns a backspace just after the last span into a
 * callback with that span's key instead of a deletion.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.interfaces.SuggestionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

public class CommentEditText extends EditText {
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;
    /**
     * Maps each mention key to its suggestion item. LinkedHashMap keeps insertion order, so the
     * span loops run in the order mentions were added.
     */
    private final LinkedHashMap<String, SuggestionItem> nameMap = new LinkedHashMap<>();
    /**
     * Start offset and character count of each mention's text. For people and places the count
     * stops before the trailing space.
     */
    private final LinkedHashMap<String, Pair<Integer, Integer>> positionMap = new LinkedHashMap<>();
    /**
     * Holds one MentionSpannable TYPE_ constant per key. The rebuild loops and removeUserHyperlink
     * read it to choose the kind of span.
     */
    private final LinkedHashMap<String, Integer> typeMap = new LinkedHashMap<>();
    /**
     * Filled only for places. In both add methods, any key present here is rebuilt as a place span
     * carrying these coordinates.
     */
    private final LinkedHashMap<String, LatLng> coordMap = new LinkedHashMap<>();
    private final Pattern commaPattern = Pattern.compile(" ");
    /**
     * Receives the key of a mention that a backspace reaches. It may stay null; the backspace is
     * swallowed either way.
     */
    private UserClickableSpan userClickableSpan;
    private int initDownX;
    private int initDownY;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Wraps text onto new lines instead of scrolling sideways, showing at most four lines.
        setHorizontallyScrolling(false);
        setMaxLines(4);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

            /* check if enter is pressed and we want to close keyboard*/
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputManager
                            = (InputMethodManager)getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    result = true;
                }
                return result;
            }
        });
    }

    public void addEveryoneHyperlink(int mentionPosition, ArrayList<UserItem> userItems) {
        // toString drops every existing span. The loop below re-creates one span per recorded
        // mention, so the maps alone decide what is highlighted.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(getText().toString());
        strBuilder.replace(mentionPosition, strBuilder.length(), "");

        StringBuilder taggedStr = new StringBuilder();
        taggedStr.append("@").append("Tagged");
        strBuilder.append(taggedStr.toString()).append(" ");

        for (int i = 0, size = userItems.size(); i < size; i++) {
            UserItem userItem = userItems.get(i);
            String key;
            if (userItem.getType().equals("user")) {
                key = userItem.getUserId();
            } else {
                key = userItem.getEmailPhone();
            }

            if (!nameMap.containsKey(key)) {
                nameMap.put(key, userItem);
                // stored length includes the trailing space
                positionMap.put(key, new Pair<>(mentionPosition, taggedStr.length() + 1));
                typeMap.put(key, MentionSpannable.TYPE_EVERYONE);
            }
        }

        // Spans are re-applied for all recorded mentions, not only the new ones. Keys other than
        // places and people get a span from mentionPosition to the end: in the example, 3 to 11,
        // the same 8 characters as their stored entry.
        for (String key : positionMap.keySet()) {
            Pair<Integer, Integer> pair = positionMap.get(key);

            if (coordMap.containsKey(key)) {
                MentionSpannable span = new MentionSpannable(key, coordMap.get(key));
                strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (typeMap.get(key).equals(MentionSpannable.TYPE_PERSON)) {
                MentionSpannable span = new MentionSpannable(key, MentionSpannable.TYPE_PERSON);
                strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                MentionSpannable span = new MentionSpannable(key, MentionSpannable.TYPE_EVERYONE);
                strBuilder.setSpan(span, mentionPosition, strBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(strBuilder);

        setSelection(strBuilder.length());
    }

    public void addUserHyperlink(int mentionPosition, SuggestionItem suggestionItem) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(getText().toString());

        if (suggestionItem instanceof UserItem) {
            UserItem userItem = (UserItem) suggestionItem;
            String key;
            if (userItem.getType().equals("user")) {
                key = userItem.getUserId();
            } else {
                key = userItem.getEmailPhone();
            }
            // Adding the same key again overwrites its entries, so only the newest occurrence gets
            // a span.
            nameMap.put(key, suggestionItem);

            strBuilder.replace(mentionPosition, strBuilder.length(), "");

            int start = strBuilder.length();

            StringBuilder userStr = new StringBuilder();
            // An empty last name adds nothing, giving "@John" with no inner space.
            String lastName = userItem.getLastName().isEmpty() ? "" : " " + userItem.getLastName();
            userStr.append("@").append(userItem.getFirstName()).append(lastName);

            strBuilder.append(userStr.toString()).append(" ");

            positionMap.put(key, new Pair<>(start, userStr.length()));
            typeMap.put(key, MentionSpannable.TYPE_PERSON);

        } else if (suggestionItem instanceof PlaceAutoComplete) {
            PlaceAutoComplete placeItem = (PlaceAutoComplete) suggestionItem;
            String key = placeItem.getName();
            nameMap.put(key, suggestionItem);
            strBuilder.replace(mentionPosition, strBuilder.length(), "");

            int start = strBuilder.length();

            StringBuilder place = new StringBuilder();
            place.append("#").append(placeItem.getName());

            strBuilder.append(place.toString()).append(" ");

            positionMap.put(key, new Pair<>(start, place.length()));
            typeMap.put(key, MentionSpannable.TYPE_PLACE);
            coordMap.put(key, placeItem.getLocation());
        }

        for (String key : positionMap.keySet()) {
            Pair<Integer, Integer> pair = positionMap.get(key);

            // Keys with coordinates become place spans. Every other key, group entries included,
            // gets a TYPE_PERSON span over its stored range here.
            if (coordMap.containsKey(key)) {
                MentionSpannable span = new MentionSpannable(key, coordMap.get(key));
                strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                MentionSpannable span = new MentionSpannable(key, MentionSpannable.TYPE_PERSON);
                strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(strBuilder);
        setSelection(getText().length());
    }

    /**
     * Drops the mention stored under key and cuts the text from that mention's start to the end.
     * It then re-applies spans for the remaining mentions that still fit inside the shorter text.
     */
    public void removeUserHyperlink(String key) {
        SuggestionItem suggestionItem = nameMap.remove(key);
        int type = typeMap.remove(key);

        // A group key removes every group entry, because all of them share the single "@Tagged"
        // text.
        if (type == MentionSpannable.TYPE_EVERYONE) {
            Pair<Integer, Integer> positionPair = positionMap.remove(key);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(getText().toString());

            strBuilder.replace(positionPair.getLocation(), strBuilder.length(), "");
            nameMap.remove(key);

            // The keys are copied into an array first, so entries can be removed during the loop
            // without a ConcurrentModificationException.
            Set<String> keySet = nameMap.keySet();
            String[] keys = keySet.toArray(new String[keySet.size()]);
            for (String k : keys) {
                if (typeMap.get(k).equals(MentionSpannable.TYPE_EVERYONE)) {
                    typeMap.remove(k);
                    nameMap.remove(k);
                    positionMap.remove(k);
                }
            }

            for (String k : positionMap.keySet()) {
                int spanType = typeMap.get(k);
                Pair<Integer, Integer> pair = positionMap.get(k);
                // Mentions that started at or after the cut no longer fit and get no span.
                // Example: "@Ann @Bob " with Ann removed at 0 leaves empty text, so Bob's (5, 4)
                // is skipped.
                if (pair.getLocation() + pair.getLength() > strBuilder.length()) {
                    continue;
                }

                if (spanType == MentionSpannable.TYPE_PLACE) {
                    MentionSpannable span = new MentionSpannable(k, coordMap.get(k));
                    strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // This compares the current text length, not the truncated builder; the end
                    // check above keeps spans inside the new text.
                    if (getText().toString().length() > pair.getLength()) {
                        MentionSpannable span = new MentionSpannable(k, spanType);
                        strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            setText(strBuilder);
            setSelection(getText().length());
        } else {
            Pair<Integer, Integer> positionPair = positionMap.remove(key);
            // When no item was stored for the key, the text stays as it is and only the position
            // entry is dropped.
            if (suggestionItem != null) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(getText().toString());
                strBuilder.replace(positionPair.getLocation(), strBuilder.length(), "");

                for (String k : positionMap.keySet()) {
                    Pair<Integer, Integer> pair = positionMap.get(k);
                    int spanType = typeMap.get(k);
                    if (pair.getLocation() + pair.getLength() > strBuilder.length()) {
                        continue;
                    }

                    // Each remaining span keeps its own type and coordinates.
                    if (spanType == MentionSpannable.TYPE_PLACE) {
                        MentionSpannable mentionSpan = new MentionSpannable(k, coordMap.get(k));
                        strBuilder.setSpan(mentionSpan, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        if (getText().toString().length() > pair.getLength()) {
                            MentionSpannable span = new MentionSpannable(k, spanType);
                            strBuilder.setSpan(span, pair.getLocation(), pair.getLocation() + pair.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                setText(strBuilder);
                setSelection(getText().length());
            }
        }
    }

    /**
     * The null checks cover calls from the TextView constructor, which run before this class's map
     * fields are initialized. Setting empty text clears the item and position maps.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (text.length() == 0 && nameMap != null && positionMap != null) {
            nameMap.clear();
            positionMap.clear();
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter the recorded mentions.
     */
    public LinkedHashMap<String, Pair<Integer, Integer>> getMentionsPositions() {
        return positionMap;
    }

    public SuggestionItem getSuggestionItem(String key) {
        return nameMap.get(key);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new UserInputConnection(super.onCreateInputConnection(outAttrs),
                true);
    }

    /**
     * Where a mention sits in the text: left is its start offset and right its character count.
     */
    public class Pair<L, R> {
        final L left;
        final R right;

        public Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        <L, R> Pair<L, R> of(L left, R right) {
            return new Pair<L, R>(left, right);
        }

        public L getLocation() {
            return left;
        }

        public R getLength() {
            return right;
        }
    }

    public void setOnUserClickableSpan(UserClickableSpan userClickableSpan) {
        this.userClickableSpan = userClickableSpan;
    }

    private class UserInputConnection extends InputConnectionWrapper {

        public UserInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {

            // On a backspace press, this checks whether the cursor sits one past the end of the
            // last span returned by getSpans, that is, just after its trailing space. If so, the
            // press is consumed and the span's key is reported instead of deleting a character.
            // Example: in "Hi @John Smith " the span ends at 14, so a cursor at 15 matches.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                boolean didDelete = false;
                int selectionEnd = getSelectionEnd();
                MentionSpannable[] spans = getText().getSpans(0,length(), MentionSpannable.class);
                if (spans!=null && spans.length!=0) {
                    MentionSpannable span = spans[spans.length-1];
                    int spanEnd = getText().getSpanEnd(span);
                    if (selectionEnd - 1 == spanEnd)
                        didDelete = true;
                }

                if (didDelete) {
                    if (userClickableSpan != null) {
                        userClickableSpan.onUserClick(spans[spans.length - 1].getId());
                    }
                    // Returning true swallows the press whether or not a listener is set.
                    return true;
                }
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // backspace may arrive as deleteSurroundingText(1, 0); route it through sendKeyEvent
            if (beforeLength == 1 && afterLength == 0) {
                // Because of &&, the release is sent only if the press returned true. An
                // intercepted press still lets its release through to the wrapped connection.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    /**
     * Draws the covered characters in a fixed color and reserves the width the paint measures for
     * them. It carries the mention key, its type and, for places, the coordinates.
     */
    public static class MentionSpannable extends ReplacementSpan {

        public static final int TYPE_PERSON = 0;
        public static final int TYPE_PLACE = 1;
        public static final int TYPE_EVERYONE = 2;

        private final int mForegroundColor;
        private String id;
        private LatLng placeLocation;
        int type;

        public MentionSpannable(String id, LatLng placeLocation) {
            this.mForegroundColor = 0xFF3FCBEB;
            this.id = id;
            this.placeLocation = placeLocation;
            type = TYPE_PLACE;
        }

        /**
         * This constructor leaves id null.
         */
        public MentionSpannable(double lat, double lng) {
            this.mForegroundColor = 0xFF3FCBEB;
            this.placeLocation = new LatLng(lat, lng);
            type = TYPE_PLACE;
        }

        public MentionSpannable(String id, int type) {
            this.mForegroundColor = 0xFF3FCBEB;
            this.id = id;
            this.type = type;
        }


        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public LatLng getPlaceLocation() {
            return placeLocation;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(measureText(paint, text, start, end));
        }

        private float measureText(Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            paint.setColor(mForegroundColor);
            canvas.drawText(text, start, end, x, y, paint);
        }
    }

    /**
     * Receives the mention key: a user id, an email or phone, or a place name, depending on what
     * was mentioned.
     */
    public interface UserClickableSpan {
        void onUserClick(String userId);
    }

}
