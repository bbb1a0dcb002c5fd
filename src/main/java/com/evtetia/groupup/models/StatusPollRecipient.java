/*
 * Records one user's answer to a poll status: the status id, the answer value, the user, a contact
 * flag and a user source; getType reports TYPE_POLL_RECIPIENT through StatusResponse.
 */
package com.evtetia.groupup.models;

import com.evtetia.groupup.interfaces.StatusResponse;

public class StatusPollRecipient implements StatusResponse {

    long statusId;
    /**
     * The answer is held in value and is read and written through getPollResponse and
     * setPollResponse.
     */
    Integer value;
    User user;
    Integer isContacts;
    Integer userSource;

    public StatusPollRecipient() {}

    public StatusPollRecipient(long statusId, Integer value, User user, Integer isContacts) {
        this.statusId = statusId;
        this.user = user;
        this.value = value;
        this.isContacts = isContacts;
    }

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
    }

    public Integer getPollResponse() {
        return value;
    }

    public void setPollResponse(Integer value) {
        this.value = value;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Integer getIsContacts() {
        return isContacts;
    }

    /**
     * As in the broadcast recipient, true is stored as 1 and false as 0; the no-argument
     * constructor leaves this flag and userSource null.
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
        return TYPE_POLL_RECIPIENT;
    }
}
