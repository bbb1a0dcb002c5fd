/*
 * Subclasses the emoji-capable EmojiconEditText unchanged; both constructors only pass context and
 * XML attributes upward.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconEditText;

/**
 * A custom GroupUp chat EditText
 */
public class GroupUpChatEditText extends EmojiconEditText {

    public GroupUpChatEditText(Context context) {
        super(context);
    }

    public GroupUpChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
