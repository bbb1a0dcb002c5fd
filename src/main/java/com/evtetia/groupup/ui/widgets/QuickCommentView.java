/*
 * Lays out a short vertical list of comment previews with a footer line, and provides static
 * helpers that build the HTML preview strings it displays. initialize precomputes the shared
 * layout parameters and the grey text colour; setText then clears the view and adds one TextView
 * per comment, parsed with Html.fromHtml, followed by either an "Add a Comment" or a "View all
 * comments" footer. The format methods shorten the last name to its initial, HTML-escape each
 * inserted value and fill one of the three format strings, returning null if formatting throws.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.ScalingUtil;

import java.util.ArrayList;
import java.util.IllegalFormatException;

import timber.log.Timber;

public class QuickCommentView extends LinearLayout {

    /**
     * Arguments are first name, last-name initial and comment body; the bold markup is rendered by
     * Html.fromHtml in setText, which is why the inserted values go through htmlEncode first.
     */
    public final static String FORMAT_COMMENT = "<b color='#616568'>%s %s.</b> %s";
    public final static String FORMAT_PLACE_COMMENT_PREVEW = "<b color='#616568'>%s %s.</b> Suggested a place";
    public final static String FORMAT_IMAGE_COMMENT_PREVEW = "<b color='#616568'>%s %s.</b> Added a photo \uD83D\uDCF7";
    public static final String VIEW_ALL_COMMENTS = "View all comments";
    int textColor;
    LayoutParams layoutParams;
    InputFilter[] filterArray = new InputFilter[1];
    LayoutParams footerLayoutParams;

    public QuickCommentView(Context context) {
        super(context);
        initialize();
    }

    public QuickCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public QuickCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        //Limit the number of characters in a comment
        filterArray[0] = new InputFilter.LengthFilter(140);

        layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every comment and footer row shares this one params object, with a bottom margin taken
        // from the quick_comment_margin dimension and passed through ScalingUtil.getPixels.
        layoutParams.bottomMargin = ScalingUtil.getInstance().getPixels(getResources().getDimension(R.dimen.quick_comment_margin));

        footerLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerLayoutParams.topMargin = ScalingUtil.getInstance().getPixels(getResources().getDimension(R.dimen.footer_quick_comment_margin));
        footerLayoutParams.bottomMargin = ScalingUtil.getInstance().getPixels(getResources().getDimension(R.dimen.footer_quick_comment_margin));
        textColor = getResources().getColor(R.color.middle_gray);
    }

    public void setText(int color, @Nullable ArrayList<String> comments) {
        // Rows from a previous call are removed first, so calling setText again replaces the list
        // rather than appending to it.
        removeAllViews();
        String comm;
        // A null list and an empty list both produce only the "Add a Comment" footer, in the
        // default grey.
        if (comments == null) {
            TextView footerTextview = new TextView(getContext());
            footerTextview.setGravity(Gravity.START);
            footerTextview.setLayoutParams(layoutParams);

            String footerComment = "Add a Comment";
            footerTextview.setTextColor(textColor);
            footerTextview.setText(footerComment);
            addView(footerTextview);
        } else {
            for (int i = 0, s = comments.size(); i < s; i++) {
                comm = comments.get(i);
                // Null entries are skipped but still count in comments.size(), so a list holding
                // only nulls shows no comment rows yet gets the "View all comments" footer.
                if (comm != null) {
                    TextView commentTextView = new TextView(getContext());
                    commentTextView.setGravity(Gravity.START);
                    commentTextView.setLayoutParams(layoutParams);
                    commentTextView.setTextColor(textColor);
                    // Long comments are cut to four lines with an ellipsis at the end.
                    commentTextView.setMaxLines(4);
                    commentTextView.setEllipsize(TextUtils.TruncateAt.END);
                    commentTextView.setText(Html.fromHtml(comm));
                    addView(commentTextView);
                }
            }

            //make footer
            if (comments.size() == 0) {
                TextView footerTextview = new TextView(getContext());
                footerTextview.setGravity(Gravity.START);
                footerTextview.setLayoutParams(layoutParams);

                String footerComment = "Add a Comment";
                footerTextview.setTextColor(textColor);
                footerTextview.setText(footerComment);
                addView(footerTextview);
            } else {
                TextView footerTextview = new TextView(getContext());
                footerTextview.setGravity(Gravity.START);
                footerTextview.setLayoutParams(layoutParams);

                String footerComment = VIEW_ALL_COMMENTS;
                // Only this footer uses the color argument; comment rows and "Add a Comment" stay
                // middle_gray.
                footerTextview.setTextColor(color);
                footerTextview.setText(footerComment);
                addView(footerTextview);
            }
        }
    }

    /**
     * Formats the quick comment for the horizontal quickCommentView above the action buttons
     *
     * @param comment   The text to add, such as the body of the comment
     * @param firstName The first name to add
     * @param lastName  The last name, shortened to its initial
     * @return          The text to insert into the view as a string, null if error
     */
    @Nullable
    public static String formatComment(@NonNull String comment, @NonNull String firstName, @Nullable String lastName) {
        String formattedComment = null;
        String truncatedLastName = "";
        // A null or empty last name gives an empty initial; otherwise only the first character is
        // kept, so a last name of any length yields one letter before the period.
        if(!(lastName == null || lastName.length() == 0)) {
            truncatedLastName = lastName.substring(0,1);
        }
        try {
           // Example: a comment "a<b" is escaped to "a&lt;b" and follows the bold "first-name
           // initial." prefix, so user text shows as literal characters rather than being read as
           // markup.
           formattedComment = String.format(FORMAT_COMMENT, htmlEncode(firstName), htmlEncode(truncatedLastName), htmlEncode(comment));
        } catch (IllegalFormatException | NullPointerException e){
            Timber.e(e, e.getMessage());
        }
        return formattedComment;
    }

    @Nullable
    public static String formatImageComment(@NonNull String firstName, @Nullable String lastName) {
        String formattedComment = null;
        String truncatedLastName = "";
        if(!(lastName == null || lastName.length() == 0)) {
            truncatedLastName = lastName.substring(0,1);
        }
        try {
            // Same name handling as formatComment, but the text after the name is the fixed photo
            // message from FORMAT_IMAGE_COMMENT_PREVEW.
            formattedComment = String.format(FORMAT_IMAGE_COMMENT_PREVEW, htmlEncode(firstName), htmlEncode(truncatedLastName));
        } catch (IllegalFormatException | NullPointerException e){
            Timber.e(e, e.getMessage());
        }
        return formattedComment;
    }

    @Nullable
    public static String formatPlaceComment(@NonNull String firstName, @Nullable String lastName) {
        String formattedComment = null;
        String truncatedLastName = "";
        if(!(lastName == null || lastName.length() == 0)) {
            truncatedLastName = lastName.substring(0,1);
        }
        try {
           // Same as formatImageComment, with the fixed "Suggested a place" text.
           formattedComment = String.format(FORMAT_PLACE_COMMENT_PREVEW, htmlEncode(firstName), htmlEncode(truncatedLastName));
        } catch (IllegalFormatException | NullPointerException e) {
            Timber.e(e, e.getMessage());
        }
        return formattedComment;
    }

    private static String htmlEncode(@Nullable String text) {
        // Null passes through unchanged, and String.format renders a null argument as the text
        // null; TextUtils.htmlEncode escapes characters such as <, >, & and quotes.
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
