/*
 * Carries a GCM extras Bundle as given, tagged with the fixed action "view_message".
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class ChatEvent implements GCMEvent {

	public Bundle payload;

	public ChatEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "view_message";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
