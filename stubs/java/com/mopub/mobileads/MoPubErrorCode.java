/*
 * Stand-in for the MoPub SDK's banner error codes: the reasons a mediated banner load can fail.
 */
package com.mopub.mobileads;

/**
 * MoPub defines many more codes.
 */
public enum MoPubErrorCode {
	NETWORK_NO_FILL,
	ADAPTER_NOT_FOUND,
	UNSPECIFIED
}
