/*
 * Records one person's reply to a broadcast status: the status id, their response code, the user,
 * a contact flag and a user source. It implements StatusResponse and reports
 * TYPE_BROADCAST_RECIPIENT from getType, so its kind can be checked through the interface.
 */
package com.evtetia.groupup.models;

import com.evtetia.groupup.interfaces.StatusResponse;

// The objects representing people who receive the broadcast of the initial status from the sender
public class StatusBroadcastRecipient implements StatusResponse {

    long statusId;
    Integer statusResponse;
    User user;
    Integer isContacts;
    /**
     * userSource is left null by both constructors and is only set through setUserSource.
     */
    Integer userSource;

    public StatusBroadcastRecipient() {}

    public StatusBroadcastRecipient(long statusId, Integer statusResponse, User user, Integer isContacts) {
        this.statusId = statusId;
        this.statusResponse = statusResponse;
        this.user = user;
        this.isContacts = isContacts;
    }

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public Integer getStatusResponse() {
        return statusResponse;
    }

    public void setStatusResponse(Integer statusResponse) {
        this.statusResponse = statusResponse;
    }

    public Integer getIsContacts() {
        return isContacts;
    }

    /**
     * The flag is stored as 1 or 0 here, while the constructor accepts any Integer and the
     * no-argument constructor leaves it null, so getIsContacts can return null.
     */
    public void setIsContacts(boolean isContacts) {
        this.isContacts = isContacts ? 1 : 0;
    }

    public Integer getUserSource() {
        return userSource;
    }

    public void setUserSource(Integer userSource) {
        this.userSource = userSource;
    }

    @Override
    public int getType() {
        return TYPE_BROADCAST_RECIPIENT;
    }
}
