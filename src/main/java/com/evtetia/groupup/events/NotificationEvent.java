/*
 * Carries a GCM extras Bundle as given, tagged with the fixed action "notification_center_event".
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class NotificationEvent implements GCMEvent {

	public Bundle payload;

	public NotificationEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "notification_center_event";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
