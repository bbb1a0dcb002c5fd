/*
 * Represents one entry of a notify list, identified by userId, with optional name, distance and
 * timestamps. Its nested Gson deserializer turns a JSON object holding a notifylist array into a
 * map from uid to Notifee, filling in only the ids, the source and the created stamp. Fields a
 * constructor skips keep their defaults: empty names, zero stamps and zero distance.
 */
package com.evtetia.groupup.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evtetia.groupup.constants.USER_SOURCE;

import java.lang.reflect.Type;
import java.util.HashMap;

public class Notifee {
    String userId;
    String notifieeId;
    String firstName = "";
    String lastName = "";
    long createdStamp = 0;
    double distance = 0.0;
    int source;
    /**
     * Kept as an int, unlike the long createdStamp, and set by no constructor and not by the
     * deserializer, so it reads 0 until setImageTimestamp runs.
     */
    private int imageTimestamp;

    public Notifee(String userId, String notifieeId, int source) {
        this.userId = userId;
        this.notifieeId = notifieeId;
        this.source = source;
    }

    public Notifee(String userId, String firstName, String lastName, String notifieeId, int source) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.notifieeId = notifieeId;
        this.source = source;
    }

    /**
     * Used when only a contact id and a distance are known: notifieeId becomes an empty string and
     * source takes the value of USER_SOURCE.SourceUnknown.
     */
    public Notifee(String contactId, double distance) {
        this.userId = contactId;
        this.notifieeId = "";
        this.source = USER_SOURCE.SourceUnknown.getValue();
        this.distance = distance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNotifieeId() {
        return notifieeId;
    }

    public void setNotifieeId(String notifieeId) {
        this.notifieeId = notifieeId;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getCreatedStamp() {
        return createdStamp;
    }

    public void setCreatedStamp(long createdStamp) {
        this.createdStamp = createdStamp;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setImageTimestamp(int timestamp) {
        this.imageTimestamp = timestamp;
    }

    public int getImageTimestamp() {
        return this.imageTimestamp;
    }

    public static class NotifyListDeserializer implements JsonDeserializer<HashMap<String, Notifee>> {

        @Override
        public HashMap<String, Notifee> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            HashMap<String, Notifee> notifyList = new HashMap<>();
            JsonObject object = json.getAsJsonObject();
            if (object.has("notifylist")) {
                JsonArray notifyListArray = object.getAsJsonArray("notifylist");
                for (JsonElement element : notifyListArray) {
                    // Each element must be an object holding uid, notifiee_id, source and created.
                    // A missing key makes get return null and the next call throws
                    // NullPointerException, which aborts the whole map.
                    JsonObject notifeeObj = element.getAsJsonObject();
                    String userId = notifeeObj.get("uid").getAsString();
                    String notifieeId = notifeeObj.get("notifiee_id").getAsString();
                    int source = notifeeObj.get("source").getAsInt();
                    long createdStamp = notifeeObj.get("created").getAsLong();
                    Notifee notifee = new Notifee(userId, notifieeId, source);
                    notifee.setCreatedStamp(createdStamp);
                    // Keyed by uid, so a uid that appears twice keeps only its last entry.
                    notifyList.put(userId, notifee);
                }
            }
            return notifyList;
        }
    }

}
