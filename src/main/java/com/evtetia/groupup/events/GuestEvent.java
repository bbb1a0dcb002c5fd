/*
 * Carries a GCM extras Bundle as given, under the fixed action "view_status", the same action
 * BroadcastEvent reports.
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class GuestEvent implements GCMEvent {

	public Bundle payload;

	public GuestEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "view_status";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
