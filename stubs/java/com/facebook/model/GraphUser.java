/*
 * Stand-in for the Facebook SDK 3 Graph user: the user's JSON (id, name).
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
	JSONObject getInnerJSONObject();
}
