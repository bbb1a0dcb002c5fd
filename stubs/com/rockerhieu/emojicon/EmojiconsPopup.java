/*
 * Stand-in for EmojiconsPopup of the emojicon popup API, which the served emojicon 1.3.1 lacks:
 * a PopupWindow laid over the soft keyboard's area showing 1.3.1's People emojis
 * (com.rockerhieu.emojicon.emoji.People.DATA) in an EmojiconGridView, with a backspace key. It
 * watches the root view's layout to tell when the soft keyboard opens or closes and takes the
 * keyboard's height as its own.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.People;

public class EmojiconsPopup extends PopupWindow {
    /**
     * Height used until the keyboard has been seen, and the least a layout change must hide of
     * the window to count as an open keyboard.
     */
    private static final int DEFAULT_HEIGHT_DP = 250;
    private static final int KEYBOARD_MIN_DP = 100;

    private final View rootView;
    private final Context context;
    private final float density;
    private boolean pendingOpen = false;
    private boolean isOpened = false;

    private EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        setContentView(createContentView());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (DEFAULT_HEIGHT_DP * density));
    }

    private View createContentView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.keyboard_background_holo);

        ImageView backspace = new ImageView(context);
        backspace.setImageResource(R.drawable.sym_keyboard_delete_holo_dark);
        int padding = (int) (8 * density);
        backspace.setPadding(padding, padding, padding, padding);
        // One tap gives one backspace; the popup library's key repeats while held.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.RIGHT;
        layout.addView(backspace, backspaceParams);

        EmojiconGridView gridView = new EmojiconGridView(context, People.DATA,
                new EmojiconGridView.OnEmojiconClickedListener() {
                    @Override
                    public void onEmojiconClicked(Emojicon emojicon) {
                        if (onEmojiconClickedListener != null) {
                            onEmojiconClickedListener.onEmojiconClicked(emojicon);
                        }
                    }
                });
        layout.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }

    /**
     * Watches the root view: when the visible part of the window shrinks by a keyboard's height
     * the popup takes that height, reports the opening and shows itself if a show is pending;
     * when it grows back it reports the closing.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int keyBoardHeight = rootView.getRootView().getHeight() - r.bottom;
                if (keyBoardHeight > KEYBOARD_MIN_DP * density) {
                    setHeight(keyBoardHeight);
                    if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    }
                    isOpened = true;
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else {
                    boolean wasOpened = isOpened;
                    isOpened = false;
                    if (wasOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return isOpened;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows now if the keyboard is open, else as soon as it opens.
     */
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        this.onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }
}
