/*
 * Holds one status as a plain data object: its message, sender, timestamps, the poster's and a
 * place's location, media links and several int flags, all filled in one call by the long
 * constructor. After construction only the sender, the media URL string and the read flag can
 * change, through their setters; every other field is read back through a getter.
 */
package com.evtetia.groupup.models;

public class Status {

    long statusId;
    String message;
    User sender;
    Integer timeCreated;
    Integer timeUpdated;
    Integer broadcastStatus;
    Double statusLat;
    Double statusLong;
    Double placeLat;
    Double placeLong;
    String placeName;
    String placeAddress;
    String placePhotoRefId;
    int coverImageId;
    String imageUrl;
    String shortUrl;
    int broadcastSource;
    String mediaUrls;
    /**
     * start and end are boxed, but the constructor takes plain ints, so getStart and getEnd never
     * unbox a null for an object built by the constructor.
     */
    Integer start = 0;
    Integer end = 0;
    int muted = 0;
    boolean isPublic = false;
    double placeDistance = 0;
    /**
     * read is the only field the constructor does not set; it stays 0 until setRead is called.
     */
    int read = 0;
    int heartValue = 0;
    int savePhotos = 1;
    int pushNotifications = 1;

    // constructor
    public Status(long statusId,
                  String message,
                  User sender,
                  Integer timeCreated,
                  Integer timeUpdated,
                  Integer broadcastStatus,
                  Double statusLat,
                  Double statusLong,
                  Double placeLat,
                  Double placeLong,
                  String placeName,
                  String placeAddress,
                  String placePhotoRefId,
                  int coverImageId,
                  String imageUrl,
                  int start,
                  int end,
                  String shortUrl,
                  int savePhotos,
                  int pushNotifications,
                  double distance,
                  int source,
                  int muted,
                  int heartValue,
                  String mediaUrls,
                  boolean isPublic) {

        // Parameters are not in field order: start and end come before shortUrl, and the
        // parameters distance and source are stored in placeDistance and broadcastSource, so
        // arguments must be placed by position with care; for example, the 21st argument becomes
        // placeDistance.
        this.statusId = statusId;
        this.message = message;
        this.sender = sender;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        this.broadcastStatus = broadcastStatus;
        this.statusLat = statusLat;
        this.statusLong = statusLong;
        this.placeLat = placeLat;
        this.placeLong = placeLong;
        this.placeName = placeName;
        this.placeAddress = placeAddress;
        this.placePhotoRefId = placePhotoRefId;
        this.coverImageId = coverImageId;
        this.imageUrl = imageUrl;
        this.start = start;
        this.end = end;
        this.shortUrl = shortUrl;
        this.savePhotos = savePhotos;
        this.pushNotifications = pushNotifications;
        this.placeDistance = distance;
        this.broadcastSource = source;
        this.muted = muted;
        this.heartValue = heartValue;
        this.mediaUrls = mediaUrls;
        this.isPublic = isPublic;

    }

    // getters
    public long getStatusId() {
        return this.statusId;
    }
    public String getMessage() {
        return this.message;
    }
    /**
     * The time and broadcast status getters return the boxed values as stored, so they are null
     * whenever the constructor was given null.
     */
    public Integer getTimeCreated() {
        return this.timeCreated;
    }
    public Integer getTimeUpdated() {
        return this.timeUpdated;
    }
    public Integer getBroadcastStatus() {
        return this.broadcastStatus;
    }
    /**
     * Coordinates are boxed Doubles passed straight through; a null given to the constructor comes
     * back as null here.
     */
    public Double getStatusLat() {
        return this.statusLat;
    }
    public Double getStatusLong() {
        return this.statusLong;
    }
    public Double getPlaceLat() {
        return this.placeLat;
    }
    public Double getPlaceLong() {
        return this.placeLong;
    }
    public String getPlaceName() {
        return this.placeName;
    }
    public String getPlaceAddress() {
        return this.placeAddress;
    }
    public String getPlacePhotoRefId() {
        return this.placePhotoRefId;
    }
    public String getImageUrl() {
        return this.imageUrl;
    }
    public String getShortUrl() {
        return this.shortUrl;
    }
    public int getStart() { return this.start; }
    public int getEnd() { return this.end; }
    public void setSender(User sender) {
        this.sender = sender;
    }
    public User getSender() {
        return this.sender;
    }
    public int getSavePhotos() {
        return this.savePhotos;
    }
    public int getPushNotifications() {
        return this.pushNotifications;
    }
    public int getCoverImageId() { return this.coverImageId; }
    public int getBroadcastSource() {
        return this.broadcastSource;
    }
    /**
     * Returns the muted value as the int passed to the constructor, not a boolean.
     */
    public int isMuted() {
        return this.muted;
    }
    public void setRead(int read) {
        this.read = read;
    }
    public int getRead() {
        return this.read;
    }
    public int getHeartValue() { return this.heartValue; }
    public double getPlaceDistance() { return this.placeDistance; }
    public String getMediaUrls() {
        return mediaUrls;
    }

    public void setMediaUrls(String mediaUrls) {
        this.mediaUrls = mediaUrls;
    }

    public boolean isPublic() {
        return isPublic;
    }
}
