/*
 * Mutable holder for one address-book contact and its matched account data. Phone numbers,
 * original phone strings and phone types grow through the append methods, each of which joins
 * values into a single comma-separated string. The other fields use plain setters. Each
 * constructor fills a different subset of fields: fields it skips stay null, and the numeric
 * stamps and the distance start at zero.
 */
package com.evtetia.groupup.models;

public class Contact {

    String name;
    String last;
    String phone;
    String originalPhone;
    String phoneType;

    int status;
    String userType;
    String userId;
    String abRecord;
    String contactImage;
    String rhash;

    /**
     * Both stamps default to 0 and no constructor sets them, so they read 0 until their setters
     * run.
     */
    long imageTimeStamp = 0;
    long joinedStamp = 0;

    double distance = 0.0;
    

    public Contact(String abRecord) {
        this.abRecord = abRecord;
    }

    public Contact(String name, String abRecord, String contactImage) {
        this.name = name;
        this.abRecord = abRecord;
        this.contactImage = contactImage;
    }

    /**
     * This is the only constructor that sets last, and it sets it to an empty string; the other
     * two leave it null, so getLast can return null.
     */
    public Contact(String name, String phone, String type, String abRecord, String phoneType, String contactImage) {
        this.name = name;
        this.last = "";
        this.phone = phone;
        this.userType = type;
        this.abRecord = abRecord;
        this.phoneType = phoneType;
        this.contactImage = contactImage;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    } 

    public String getLast() {
        return last;
    }
    
    public void setLast(String last) {
        this.last = last;
    }
    
    public String getPhone() {
        return phone;
    }
    
    /**
     * A null or empty phone is replaced outright; otherwise the new value is joined after a comma
     * and a space, so appending 555 and then 777 gives "555, 777". Nothing checks for duplicates,
     * so appending the same number twice stores it twice.
     */
    public void appendPhone(String phone) {
        if (this.phone != null && this.phone.length() != 0) {
            this.phone = this.phone + ", " + phone;
        } else {
            this.phone = phone;
        }
    }
    
    /**
     * Same joining rule as appendPhone, applied to the separate originalPhone string, which every
     * constructor leaves null.
     */
    public void appendOriginalPhone(String phone) {
        if (this.originalPhone != null && this.originalPhone.length() != 0) {
            this.originalPhone = this.originalPhone + ", " + phone;
        } else {
            this.originalPhone = phone;
        }
    }
    
    public String getOriginalPhone() {
        return originalPhone;
    }
    
    public String getUserType() {
        return userType;
    }
    
    public void setUserType(String type) {
        this.userType = type;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String id) {
        this.userId = id;
    }
    
    public String getAbRecord() {
        return abRecord;
    }
    
    public void setAbRecord(String record) {
        this.abRecord = record;
    }

    public String getPhoneType() {
    	return phoneType;
    }

    /**
     * Same joining rule as appendPhone; the six-argument constructor seeds this string and the
     * others leave it null.
     */
    public void appendPhoneType(String phoneType) {
        if (this.phoneType != null && this.phoneType.length() != 0) {
            this.phoneType = this.phoneType + ", " + phoneType;
        } else {
            this.phoneType = phoneType;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContactImage() { return contactImage; }

    public void setContactImage(String image) {
        this.contactImage = image;
    }

    public String getRhash() {
        return rhash;
    }

    public void setRhash(String rhash) {
        this.rhash = rhash;
    }

    public void setImageTimeStamp(long timestamp) {
        this.imageTimeStamp = timestamp;
    }

    public long getImageTimeStamp() {
        return this.imageTimeStamp;
    }

    public long getJoinedStamp() {
        return joinedStamp;
    }

    public void setJoinedStamp(long joinedStamp) {
        this.joinedStamp = joinedStamp;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return this.distance;
    }

}
