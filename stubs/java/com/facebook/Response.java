/*
 * Stand-in for the Facebook SDK 3 response: what a stand-in Graph request answered, or its error.
 */
package com.facebook;

import org.json.JSONObject;

public class Response {

	private final JSONObject body;
	private final String error;

	Response(JSONObject body, String error) {
		this.body = body;
		this.error = error;
	}

	@Override
	public String toString() {
		return error != null ? "{Response: error: " + error + "}" : "{Response: " + body + "}";
	}
}
