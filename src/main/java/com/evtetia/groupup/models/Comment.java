/*
 * Holds one comment of a thread. Every field is final except the sender, which can be replaced
 * after construction. The constructor turns a null mentions string into an empty one, so
 * getMentions never returns null. The nested PlaceComment is filled separately by fromJson from a
 * place JSON object and derives a static map image URL from its coordinates.
 */
package com.evtetia.groupup.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One comment of a GroupUp thread: text, or an image/GIF whose URL (or local path while it is
 * still being sent) is the comment text.
 */
public class Comment {

    private final long statusId;
    private final long commentId;
    /**
     * This is the only non-final field, so setSender can attach or replace the user after the
     * comment exists.
     */
    private User sender;
    /** Seconds. */
    private final long timestamp;
    private final String comment;
    /** Mentions JSON as text; "" when there are none. */
    private final String mentions;
    /** "text", "image/jpeg" or "image/gif". */
    private final String type;
    /** True for a local row that the server has not confirmed yet. */
    private final boolean sending;

    public Comment(long statusId, long commentId, User sender, long timestamp, String comment,
                   String mentions, String type, boolean sending) {
        this.statusId = statusId;
        this.commentId = commentId;
        this.sender = sender;
        this.timestamp = timestamp;
        this.comment = comment;
        this.mentions = mentions != null ? mentions : "";
        this.type = type;
        this.sending = sending;
    }

    public long getStatusId() {
        return statusId;
    }

    public long getCommentId() {
        return commentId;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getComment() {
        return comment;
    }

    public String getMentions() {
        return mentions;
    }

    public String getType() {
        return type;
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * The place a comment mentions, read from the place JSON (Places text-search result) stored in
     * the comment's mentions under places[0].detail.
     */
    public static class PlaceComment {

        /**
         * Each of %1$f and %2$f appears twice, once for the centre and once for the marker, so the
         * marker sits at the map centre. For example, lat 40.5 and lng -3.25 give
         * center=40.500000,-3.250000.
         */
        private static final String MAP_URL_FORMAT = "https://maps.googleapis.com/maps/api/staticmap"
                + "?center=%1$f,%2$f&zoom=15&size=640x320&markers=%1$f,%2$f";

        private String placeIcon;
        private String placeName;
        private String placeAddress;
        private double latitude;
        private double longitude;
        private String mapUrl;

        public PlaceComment() {
        }

        /**
         * Fills target from the place JSON: icon, name, formatted_address and
         * geometry.location. Without a location there is no map (getMapUrl() stays null).
         */
        public static void fromJson(PlaceComment target, JSONObject detail) throws JSONException {
            // has() chooses between null and a value here, while the two optString calls below
            // fall back to an empty string when the key is missing.
            target.placeIcon = detail.has("icon") ? detail.getString("icon") : null;
            target.placeName = detail.optString("name");
            target.placeAddress = detail.optString("formatted_address");
            // optJSONObject returns null instead of throwing when the key is absent or not an
            // object, so a place without geometry is accepted.
            JSONObject geometry = detail.optJSONObject("geometry");
            JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
            if (location != null) {
                // Unlike the optional fields above, lat and lng are required once a location
                // object exists: getDouble throws JSONException if either is missing.
                target.latitude = location.getDouble("lat");
                target.longitude = location.getDouble("lng");
                // Locale.US keeps the decimal separator a dot, so a device set to a comma locale
                // still gets a valid URL.
                target.mapUrl = String.format(Locale.US, MAP_URL_FORMAT, target.latitude, target.longitude);
            }
        }

        public String getPlaceIcon() {
            return placeIcon;
        }

        public String getPlaceName() {
            return placeName;
        }

        public String getPlaceAddress() {
            return placeAddress;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * A map image URL centred on the place, or null when the place has no location.
         */
        public String getMapUrl() {
            return mapUrl;
        }
    }
}
