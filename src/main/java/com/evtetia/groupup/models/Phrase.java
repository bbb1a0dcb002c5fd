/*
 * Holds one phrase with its id, text, optional keywords and category, and a foreground and
 * background color string, all set by the constructor; only the text can change afterwards,
 * through setPhraseString.
 */
package com.evtetia.groupup.models;

import android.support.annotation.Nullable;

public class Phrase {
    int phraseId; // Phrase Id
    String phraseString; // Phrase String
    String keywords; // Keywords
    String category; // Category
    String fgColor;
    String bgColor;

    public Phrase(int phraseId, String phraseString, @Nullable String keywords, @Nullable String category,
                  String fgColor, String bgColor) {
        this.phraseId = phraseId;
        this.phraseString = phraseString;
        this.keywords = keywords;
        this.category = category;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
    }

    public int getPhraseId() { return phraseId; }

    public String getPhraseString() { return phraseString; }

    /**
     * A null keywords value from the constructor reads back as an empty string, so callers need no
     * null check; getCategory does the same for category.
     */
    public String getKeywords() { return keywords != null ? keywords : ""; }

    public String getCategory() { return category != null ? category : ""; }

    public String getFgColor() {
        return fgColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setPhraseString(String phraseString) {
        this.phraseString = phraseString;
    }
}
