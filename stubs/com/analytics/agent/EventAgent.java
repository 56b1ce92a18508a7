/*
 * Stand-in for the analytics agent's event call (com.analytics.agent.EventAgent, outside code
 * that no registry serves). It records nothing.
 */
package com.analytics.agent;

import android.content.Context;

public class EventAgent {
	public static void onEvent(Context context, String eventId) {
	}
}
