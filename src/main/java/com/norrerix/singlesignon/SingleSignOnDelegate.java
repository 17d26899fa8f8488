/*
 * Callbacks a login screen implements to learn when sign-in starts, succeeds or fails.
 */
package com.norrerix.singlesignon;

import org.json.JSONObject;

public interface SingleSignOnDelegate {
	public void userLoggedIn(JSONObject authInfo, JSONObject normalizedUser, JSONObject rawUser);
	public void authenticationStarted();
	public void loginFailed();
}
