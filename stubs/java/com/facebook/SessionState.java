/*
 * Stand-in for the Facebook SDK 3 session states: a session is either open or closed.
 */
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED
}
