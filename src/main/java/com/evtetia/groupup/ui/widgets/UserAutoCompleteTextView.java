/*
 * Keeps picked people in an ordered map from key to name and rebuilds the whole text from it as
 * mention spans whenever the map changes. A text watcher takes the search text from what follows
 * the last span. It runs the shared Filter when that text differs from the last one and toggles
 * the progress bar around the call. Touch and backspace are intercepted to find the span under the
 * tap or before the cursor, and its key goes to the click callback, which decides what happens
 * next.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;

import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.ui.widgets.CommentEditText.MentionSpannable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search box of the invite dialog. Picked people are shown at the start of the text as name
 * links ("Ann Lee, Bob, "); whatever is typed after the last link is the search text, and each
 * change of it filters the given Filterable (the invite list) while the loading indicator shows.
 * Tapping a link, or backspace right after one, reports the person's key to the
 * UserClickableSpan. Keys are the user id for "user" items, the email/phone otherwise.
 */
public class UserAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Appended after every name, so the text always ends with it while links exist; the backspace
     * handling allows for its length.
     */
    private static final String SEPARATOR = ", ";

    /**
     * Key to shown name, in the order the people were added.
     */
    private final LinkedHashMap<String, String> hyperlinks = new LinkedHashMap<>();
    private ProgressBar loadingIndicator;
    private Filter filter;
    private UserClickableSpan userClickableSpan;
    /**
     * Starts empty, so an empty box raises no filter call at first.
     */
    private String lastQuery = "";

    public UserAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText in showHyperlinks.
                filterQuery();
            }
        });
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        this.loadingIndicator = progressBar;
    }

    /**
     * One Filter is kept, so a newer search replaces a pending one.
     */
    public void setFilterable(Filterable filterable) {
        this.filter = filterable.getFilter();
    }

    public void setOnUserClickableSpan(UserClickableSpan userClickableSpan) {
        this.userClickableSpan = userClickableSpan;
    }

    /**
     * Adds the person as a link unless already shown. The typed search text is dropped, which
     * ends the search.
     */
    public void addHyperlink(Item item) {
        UserItem userItem = (UserItem) item;
        // An argument that is not a UserItem fails the cast with ClassCastException.
        String key = userItem.getType().equals("user") ? userItem.getUserId() : userItem.getEmailPhone();
        if (hyperlinks.containsKey(key)) {
            // A duplicate returns before any rebuild, so the typed search text stays.
            return;
        }
        hyperlinks.put(key, displayName(userItem));
        showHyperlinks();
    }

    /**
     * Removes the link with this key; the typed search text is dropped too.
     */
    public void removeHyperlink(String key) {
        if (hyperlinks.remove(key) != null) {
            showHyperlinks();
        }
    }

    private static String displayName(UserItem userItem) {
        String first = userItem.getFirstName() == null ? "" : userItem.getFirstName().trim();
        String last = userItem.getLastName() == null ? "" : userItem.getLastName().trim();
        String name = (first + " " + last).trim();
        // Example: first " Ann " and last null give "Ann"; when both are missing or blank, the
        // email/phone is used.
        return name.isEmpty() ? userItem.getEmailPhone() : name;
    }

    private void showHyperlinks() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Map.Entry<String, String> entry : hyperlinks.entrySet()) {
            int start = builder.length();
            builder.append(entry.getValue());
            // Exclusive at both edges, so characters typed right after a name never join its span.
            builder.setSpan(new MentionSpannable(entry.getKey(), MentionSpannable.TYPE_PERSON),
                    start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(SEPARATOR);
        }
        // Replacing the whole text discards any search text after the links.
        setText(builder);
        // The cursor is moved to the end so typing continues after the last separator.
        setSelection(builder.length());
    }

    /**
     * End of the last link, or 0 when there is none.
     */
    private int linksEnd() {
        Editable text = getText();
        int end = 0;
        // The order of spans from getSpans is not relied on; the largest end is taken.
        for (MentionSpannable span : text.getSpans(0, text.length(), MentionSpannable.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return end;
    }

    /**
     * Filters only when the search text really changed, so rebuilding the links does not
     * restart a search.
     */
    private void filterQuery() {
        Editable text = getText();
        // Example: "Ann Lee, bo" has links ending at 7; the rest, ", bo", loses its leading comma
        // and spaces, giving "bo".
        String query = text.subSequence(linksEnd(), text.length()).toString()
                .replaceFirst("^[,\\s]+", "").trim();
        if (query.equals(lastQuery)) {
            return;
        }
        lastQuery = query;
        // lastQuery is updated even without a filter, so a later setFilterable does not replay the
        // current text.
        if (filter == null) {
            return;
        }
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // The progress bar is hidden in the completion callback, after the filter has published
        // its results.
        filter.filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        });
    }

    private MentionSpannable linkAt(int offset) {
        Editable text = getText();
        for (MentionSpannable span : text.getSpans(0, text.length(), MentionSpannable.class)) {
            // Both ends are inclusive, so an offset just after a name's last character still
            // counts as that name.
            if (text.getSpanStart(span) <= offset && offset <= text.getSpanEnd(span)) {
                return span;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && userClickableSpan != null) {
            // Only the finger lifting is checked; a hit consumes the event, so the base class does
            // not handle it.
            MentionSpannable span = linkAt(getOffsetForPosition(event.getX(), event.getY()));
            if (span != null) {
                userClickableSpan.onUserClick(span.getId());
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wrapped so that keyboards sending backspace through the input connection are caught too.
        return new LinkInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * Backspace with the cursor in the links part reports the link before the cursor instead of
     * deleting its text.
     */
    private class LinkInputConnection extends InputConnectionWrapper {

        public LinkInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                int cursor = getSelectionEnd();
                // Only a bare cursor counts, not a selection; the range reaches past the trailing
                // separator, e.g. links ending at 7 allow cursors 1 to 9.
                if (getSelectionStart() == cursor && cursor > 0 && cursor <= linksEnd() + SEPARATOR.length()) {
                    MentionSpannable span = linkBefore(cursor);
                    if (span != null) {
                        if (userClickableSpan != null) {
                            userClickableSpan.onUserClick(span.getId());
                        }
                        // Consumed whether or not a callback is set, so the link's text is not
                        // deleted here.
                        return true;
                    }
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Soft keyboards often send backspace this way.
            if (beforeLength == 1 && afterLength == 0) {
                // Only the down event is intercepted; the up event always goes to the wrapped
                // connection, and true is returned only if both report handled.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        private MentionSpannable linkBefore(int cursor) {
            Editable text = getText();
            MentionSpannable before = null;
            int beforeStart = -1;
            for (MentionSpannable span : text.getSpans(0, text.length(), MentionSpannable.class)) {
                int start = text.getSpanStart(span);
                // Picks the span with the largest start before the cursor, which is the nearest
                // link to its left.
                if (start < cursor && start > beforeStart) {
                    before = span;
                    beforeStart = start;
                }
            }
            return before;
        }
    }

    public interface UserClickableSpan {
        void onUserClick(String key);
    }
}
