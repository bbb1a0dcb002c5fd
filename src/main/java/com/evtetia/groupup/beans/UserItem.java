/*
 * Models a user or phone contact as a list-view row and as a user-type suggestion. It can be
 * passed between Android components as a Parcelable, whose constructor must read fields in exactly
 * the order writeToParcel writes them. The nested Gson deserializer turns a search response into a
 * list of user-type items built with the four-argument constructor. Most fields stay mutable
 * through setters after construction.
 */
package com.evtetia.groupup.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evtetia.groupup.constants.SuggestionEnum;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.interfaces.SuggestionItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserItem implements Parcelable, Item, SuggestionItem{

    /**
     * Values meant for the type field; the search deserializer always uses TYPE_USER.
     */
    public static final String TYPE_USER = "user";
    public static final String TYPE_CONTACT = "phone";

    @Retention(RetentionPolicy.SOURCE)
    public @interface UserType {}

    /**
     * Only userSource has an initializer here; abRecordId and status start at 0, and no public
     * constructor changes userSource, so it stays unknown until setUserSource.
     */
    int abRecordId, status, userSource = USER_SOURCE.SourceUnknown.getValue();
    long imageStamp, joinedStamp = 0;
    String firstName, lastName, emailPhone, label, type, image, guId;
    boolean hasImage;
    double distance = 0;
    /**
     * isNearby starts true, so items built without a parcel count as nearby until
     * setIsNearby(false).
     */
    boolean isSelected = false, isNearby = true;

    /**
     * Reads ints, longs, the double, three flag bytes and then seven strings in the same order
     * writeToParcel uses; moving one read or write without the other shifts every later value into
     * the wrong field.
     */
    protected UserItem(Parcel in) {
        abRecordId = in.readInt();
        status = in.readInt();
        userSource = in.readInt();
        imageStamp = in.readLong();
        joinedStamp = in.readLong();
        distance = in.readDouble();
        isSelected = in.readByte() != 0;
        isNearby = in.readByte() != 0;
        hasImage = in.readByte() != 0;
        firstName = in.readString();
        lastName = in.readString();
        emailPhone = in.readString();
        label = in.readString();
        type = in.readString();
        image = in.readString();
        guId = in.readString();
    }

    /**
     * Only the id is set: the other strings stay null, numbers 0 and flags at their defaults.
     */
    public UserItem(String id){
        guId = id;
    }

    /**
     * Sets the contact fields only; userSource, joinedStamp, distance, isSelected and isNearby
     * keep their defaults.
     */
    public UserItem(String id, String first, String last, String email, String label, String typ, int recordId, boolean hasImage, String aImageFromContact, int status, long imageStamp){
        this.firstName = first;
        this.lastName = last;
        this.emailPhone = email;
        this.label = label;
        this.type = typ;
        this.abRecordId = recordId;
        this.image = aImageFromContact;
        this.guId = id;
        this.status = status;
        this.hasImage = hasImage;
        this.imageStamp = imageStamp;
    }

    /**
     * Same as the full constructor with an empty label; the int imageStamp is widened to long.
     */
    public UserItem(String id, String first, String last, String email, String typ, int recordId, boolean hasImage, String aImageFromContact, int status, int imageStamp){
        this(id, first, last, email, "", typ, recordId, hasImage, aImageFromContact, status, imageStamp);
    }

    /**
     * Minimal form used by the search deserializer: empty email, label and image, record 0, no
     * image, status 0 and image stamp 0.
     */
    public UserItem(String id, String first, String last, String typ){
        this(id, first, last, "", "", typ, 0, false, "", 0, 0);
    }

    /**
     * Falls back to "0" when guId is null, so new UserItem((String) null).getUserId() returns "0".
     */
    public String getUserId(){
        return guId!=null?guId:"0";
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirst(String first) {
        this.firstName = first;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLast(String last) {
        this.lastName = last;
    }

    public String getEmailPhone() {
        return emailPhone;
    }

    public void setEmailPhone(String mail) { this.emailPhone = mail; }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public void setType(String typ) {
        this.type = typ;
    }

    public int getRecord() {
        return abRecordId;
    }

    public void setRecord(int recordId) {
        this.abRecordId = recordId;
    }

    public String getImage() {
        return image;
    }

    public boolean hasImage(){
        return hasImage;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getStatus(){
        return status;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public long getImageStamp() {
        return imageStamp;
    }

    public void setSelected(boolean selected) { this.isSelected = selected; }

    public boolean isSelected() { return isSelected; }

    public void setUserSource(int userSource) { this.userSource = userSource; }

    public int getUserSource(){ return userSource; }

    public long getJoinedStamp() { return joinedStamp; }

    public void setJoinedStamp(long joinedStamp) { this.joinedStamp = joinedStamp; }

    public void setIsNearby(boolean isNearby){ this.isNearby = isNearby; }

    public boolean isNearby() {return isNearby; }

    public void setDistance(double distance) { this.distance = distance; }

    public double getDistance() { return distance; }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSectionWithToggle() {
        return false;
    }

    @Override
    public boolean isListview() {
        return true;
    }

    @Override
    public boolean isDismissableHeader() {
        return false;
    }

    @Override
    public boolean isGridview() {
        return false;
    }

    @Override
    public SuggestionEnum getSuggestionType() {
        return SuggestionEnum.USER;
    }

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(abRecordId);
        dest.writeInt(status);
        dest.writeInt(userSource);
        dest.writeLong(imageStamp);
        dest.writeLong(joinedStamp);
        dest.writeDouble(distance);
        // Booleans travel as bytes 1 or 0, and the parcel constructor treats any nonzero byte as
        // true.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isNearby ? 1 : 0));
        dest.writeByte((byte) (hasImage ? 1 : 0));
        // Strings may be null; Parcel writes and restores null strings as null.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(emailPhone);
        dest.writeString(label);
        dest.writeString(type);
        dest.writeString(image);
        dest.writeString(guId);
    }

    /**
     * Parcelable looks up this field by the name CREATOR to rebuild items and typed arrays.
     */
    public static final Creator<UserItem> CREATOR = new Creator<UserItem>() {
        @Override
        public UserItem createFromParcel(Parcel in) {
            return new UserItem(in);
        }

        @Override
        public UserItem[] newArray(int size) {
            return new UserItem[size];
        }
    };

    /**
     * Expects a JSON object and returns an empty list when it has no "hits" key. For input
     * {"hits":[{"id":7,"first_name":"A","last_name":"B"}]} it yields one item with id "7", names A
     * and B, type "user" and every other field at its default.
     */
    public static class SearchUsersDeserializer implements JsonDeserializer<List<UserItem>> {
        @Override
        public List<UserItem> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            ArrayList<UserItem> userItems = new ArrayList<>();
            // Gson's getAsJsonObject throws IllegalStateException when the root or a hit is not an
            // object.
            JsonObject jsonObject = json.getAsJsonObject();

            if(jsonObject.has("hits")){
                JsonArray hits = jsonObject.getAsJsonArray("hits");

                for (JsonElement hit : hits) {
                    JsonObject hitObject = hit.getAsJsonObject();

                    // A missing key makes get return null and the following getAsString throws,
                    // failing the whole list; a numeric id such as 7 comes back as the text "7".
                    String id = hitObject.get("id").getAsString();
                    String firstName = hitObject.get("first_name").getAsString();
                    String lastName = hitObject.get("last_name").getAsString();

                    UserItem userItem = new UserItem(id, firstName, lastName, UserItem.TYPE_USER);
                    userItems.add(userItem);
                }
            }

            return userItems;
        }
    }
}
