/*
 * Maps RSVP states to integer codes read through getValue; zero means undetermined, and each
 * negative code marks a state such as rejection, cancellation, leaving or an ended event.
 */
package com.evtetia.groupup.constants;

public enum RSVP_STATUS {
    RSVPStatusAttending(1),
    RSVPStatusNotAttending(-1),
    RSVPStatusMaybe(2),
    RSVPCantGo(3),
    RSVPStatusRejected(-2),
    RSVPStatusUndetermined(0),
    RSVPStatusApprovalPending(2),
    RSVPStatusCanceledByRequester(-4),
    RSVPStatusCanceledBySystem(-9),
    RSVPStatusLeft(-7),
    RSVPStatusGroupUpHasEnded(-11),;

    final int status;

    RSVP_STATUS(int status) {
        this.status = status;
    }

    public int getValue() {
        return status;
    }
}
