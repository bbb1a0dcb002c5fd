/*
 * Carries a GCM extras Bundle as given, tagged with the fixed action "create_broadcast".
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class CreateEvent implements GCMEvent {

	public Bundle payload;

	public CreateEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "create_broadcast";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
