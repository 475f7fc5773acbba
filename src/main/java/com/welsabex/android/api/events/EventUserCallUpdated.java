/*
 * Marker event with no fields; only its type carries meaning to receivers.
 */
package com.welsabex.android.api.events;

public class EventUserCallUpdated {

}
