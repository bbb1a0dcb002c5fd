/*
 * Carries a GCM extras Bundle as given, under the fixed action "view_status", the same action
 * GuestEvent reports.
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class BroadcastEvent implements GCMEvent {

	public Bundle payload;

	public BroadcastEvent(Bundle extras) {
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
