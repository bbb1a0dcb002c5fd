/*
 * Stand-in for Twitter Kit's Tweet model: a posted status.
 */
package com.twitter.sdk.android.core.models;

/**
 * Holds only id, idStr and text, unlike Twitter Kit's Tweet, which carries many more fields.
 */
public class Tweet {

    public final long id;
    public final String idStr;
    public final String text;

    public Tweet(long id, String idStr, String text) {
        this.id = id;
        this.idStr = idStr;
        this.text = text;
    }
}
