/*
 * Carries a GCM extras Bundle as given, tagged with the fixed action "gu_friend_request".
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class FavoriteRequestEvent implements GCMEvent {

	public Bundle payload;

	public FavoriteRequestEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "gu_friend_request";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
