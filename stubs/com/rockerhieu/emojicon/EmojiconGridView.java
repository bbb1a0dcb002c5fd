/*
 * Stand-in for EmojiconGridView of the emojicon popup API, which the served emojicon 1.3.1 lacks:
 * a GridView of emojicons drawn with 1.3.1's own EmojiAdapter; a tap reports the Emojicon to the
 * OnEmojiconClickedListener. Used by the EmojiconsPopup stand-in.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public EmojiconGridView(Context context, Emojicon[] emojicons, final OnEmojiconClickedListener listener) {
        super(context);
        // 40dp columns, as in 1.3.1's emojicon_grid layout.
        setColumnWidth((int) (40 * context.getResources().getDisplayMetrics().density + 0.5f));
        setNumColumns(AUTO_FIT);
        setAdapter(new EmojiAdapter(context, emojicons));
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
            }
        });
    }
}
