/*
 * Holds one group event and its settings; apart from addHostInfo there are no setters. It is built
 * in two steps: the constructor stores the event's own fields exactly as passed, and addHostInfo
 * later adds the host's name, position and celebrity flag. Until addHostInfo runs, the host name
 * getters return empty strings, the host coordinates read 0.0 and getHostCelebrity returns null.
 * No field is validated or converted, so every Integer or Double getter can return null when a
 * null was passed in.
 */
package com.evtetia.groupup.models;

public class GroupUp {
    String description;
    Integer guId;
    Integer start;
    Integer end;
    String accepted;
    String pending;
    String invitees;
    String host;
    /**
     * lat and lng are boxed and may be null, unlike hostLat and hostLng, which are primitives that
     * default to 0.0.
     */
    Double lat;
    Double lng;
    String status;
	String follower;
    /**
     * This field and the other Integer fields are boxed, so a caller that unboxes one into an int
     * throws NullPointerException when the object was constructed with null.
     */
    Integer others;
    Integer hostEnd;
    Integer autoAccept;
    Integer hostFollow;
    Integer allowFollowers;
    String type;
    Integer privacy;
    String location;
    String address;
    Integer noLocation;
    Integer minAge;
    Integer maxAge;
    Integer male;
    Integer female;
    String hostFirst;
    String hostLast;
    double hostLat;
    double hostLng;
    Integer hostCelebrity;
    String guStatus;
    Integer thread;
    Integer timeReceived;
    Integer savePhotos;
    Integer pushNotifications;
    
    /**
     * Argument order matches the field order above, except that the host name, coordinate and
     * celebrity fields are skipped. Many adjacent parameters share a type, so a swapped pair still
     * compiles without complaint.
     */
    public GroupUp(String description, Integer guId, Integer start, Integer end,
			String accepted, String pending, String invitees, String host,
			Double lat, Double lng, String status, String follower, Integer others,
			Integer hostEnd, Integer autoAccept, Integer hostFollow,
			Integer allowFollowers, String type, Integer privacy,
			String location, String address, Integer noLocation,
			Integer minAge, Integer maxAge, 
			Integer male, Integer female, String guStatus,
			Integer thread, Integer timeReceived, Integer savePhotos, Integer pushNotifications) {
		super();
		this.description = description;
		this.guId = guId;
		this.start = start;
		this.end = end;
		this.accepted = accepted;
		this.pending = pending;
		this.invitees = invitees;
		this.host = host;
		this.lat = lat;
		this.lng = lng;
		this.status = status;
		this.follower = follower;
		this.others = others;
		this.hostEnd = hostEnd;
		this.autoAccept = autoAccept;
		this.hostFollow = hostFollow;
		this.allowFollowers = allowFollowers;
		this.type = type;
		this.privacy = privacy;
		this.location = location;
		this.address = address;
		this.noLocation = noLocation;
		this.minAge = minAge;
		this.maxAge = maxAge;
		this.male = male;
		this.female = female;
		this.guStatus = guStatus;
		this.thread = thread;
		this.timeReceived = timeReceived;
		this.savePhotos = savePhotos;
		this.pushNotifications = pushNotifications;
	}

    /**
     * The int hostCelebrity is boxed into the Integer field, so after this call getHostCelebrity
     * is never null. Calling this method again overwrites all five host fields.
     */
    public void addHostInfo(String hostFirst, String hostLast, double hostLat, double hostLng, int hostCelebrity) {
        this.hostFirst = hostFirst;
        this.hostLast = hostLast;
        this.hostLat = hostLat;
        this.hostLng = hostLng;
        this.hostCelebrity = hostCelebrity;
    }

	public String getDescription() {
		return description;
	}

	public Integer getGuId() {
		return guId;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getEnd() {
		return end;
	}

	public String getAccepted() {
		return accepted;
	}

	public String getPending() {
		return pending;
	}

	public String getInvitees() {
		return invitees;
	}

	public String getHost() {
		return host;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getStatus() {
		return status;
	}

	public String getFollower() {
		return follower;
	}

	public Integer getOthers() {
		return others;
	}

	public Integer getHostEnd() {
		return hostEnd;
	}

	public Integer getAutoAccept() {
		return autoAccept;
	}

	public Integer getHostFollow() {
		return hostFollow;
	}

	public Integer getAllowFollowers() {
		return allowFollowers;
	}

	public String getType() {
		return type;
	}

	public Integer getPrivacy() {
		return privacy;
	}

	public String getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public Integer getNoLocation() {
		return noLocation;
	}

	public Integer getMinAge() {
		return minAge;
	}

	public Integer getMaxAge() {
		return maxAge;
	}

	public Integer getMale() {
		return male;
	}

	public Integer getFemale() {
		return female;
	}

	/**
	 * Null maps to an empty string, here and in getHostLast, so callers can join first and last
	 * names without null checks.
	 */
	public String getHostFirst() {
		return hostFirst == null ? "" : hostFirst;
	}

	public String getHostLast() {
		return hostLast == null ? "" : hostLast;
	}

	public double getHostLat() {
		return hostLat;
	}
	
	public double getHostLng() {
		return hostLng;
	}

    public Integer getHostCelebrity() {
        return hostCelebrity;
    }

	public String getGuStatus() {
		return guStatus;
	}

	public Integer getThread() {
		return thread;
	}

	public Integer getTimeReceived() {
		return timeReceived;
	}

	public Integer getSavePhotos() {
		return savePhotos;
	}

	public Integer getPushNotifications() {
		return pushNotifications;
	}

}
