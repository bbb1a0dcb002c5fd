/*
 * Holds a user's id, optional first and last name, an image timestamp, an optional birthday string
 * and a distance; every field can be changed through its setter.
 */
package com.evtetia.groupup.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class User {

    @Nullable
    String birthDay;
    /**
     * distance and birthDay are not set by either constructor, so they start at 0.0 and null until
     * their setters run.
     */
    double distance;
    @NonNull String userId;
    @Nullable String firstName;
    @Nullable String lastName;
    long imageTimestamp;
    /**
     * Builds a user from only an id by delegating to the full constructor with null names and an
     * image timestamp of 0.
     */
    public User(@NonNull String userId) {
        this(userId, null, null, 0L);
    }
    public User(@NonNull String userId, @Nullable String firstName, @Nullable String lastName, long imageTimestamp){
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.imageTimestamp = imageTimestamp;
    }
    public String getUserId(){
        return this.userId;
    }
    public void setUserId(String userId){
        this.userId = userId;
    }
    public String getFirstName(){
        return this.firstName;
    }
    public void setFirstName(String firstName){
        this.firstName = firstName;
    }
    public String getLastName(){
        return this.lastName;
    }
    public void setLastName(String lastName){
        this.lastName = lastName;
    }
    public long getImageTimestamp(){
        return this.imageTimestamp;
    }
    public void setImageTimestamp(long imageTimestamp){
        this.imageTimestamp = imageTimestamp;
    }
    public void setBirthDay(@Nullable String birthDay){ this.birthDay = birthDay; }
    @Nullable
    public String getBirthDay(){ return this.birthDay; }
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
