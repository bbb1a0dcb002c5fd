/*
 * Carries a GCM extras Bundle as given, tagged with the fixed action "view_comment_thread".
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class CommentEvent implements GCMEvent {

	public Bundle payload;

	public CommentEvent(Bundle extras) {
		payload = extras;
	}

	@Override
	public String getGuAction() {
		return "view_comment_thread";
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
