/*
 * Carries a GCM extras Bundle as given, tagged with the fixed action "view_mention".
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class MentionEvent implements GCMEvent {

	public Bundle payload;

	public MentionEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "view_mention";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
