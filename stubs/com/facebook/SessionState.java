// Stand-in for the Facebook SDK's session states (Facebook sign-in is not rebuilt here): only the
// states the app names, plus OPENED.
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
