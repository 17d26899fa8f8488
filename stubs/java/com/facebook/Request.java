/*
 * Stand-in for the Facebook SDK 3 Graph request: the /me request answers from the session's local
 * stand-in account (id, name) on the main looper; without an open session the user is null.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				Response response;
				try {
					if (session == null || !session.isOpened()) {
						throw new IllegalStateException("no open session");
					}
					final JSONObject json = new JSONObject();
					json.put("id", session.getUserId());
					json.put("name", session.getUserName());
					user = new GraphUser() {
						@Override
						public JSONObject getInnerJSONObject() {
							return json;
						}
					};
					response = new Response(json, null);
				} catch (Exception e) {
					response = new Response(null, e.getMessage());
				}
				if (callback != null) callback.onCompleted(user, response);
			}
		});
	}
}
