/*
 * Stand-in for Google Play services' Google+ entry point: the API and login scope to build a client
 * with, the current person of a connected client (the stand-in account's profile) and its account
 * name. Both answer null before the client connects.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

public final class Plus {

	public static final Api API = new Api("plus");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			String accountName = client.getConnectedAccountName();
			if (accountName == null) return null;
			String id = String.valueOf(UUID.nameUUIDFromBytes(accountName.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
			// A .invalid host: the stand-in has no photo to serve, and the lookup fails at once.
			return new Person(id, "Stand-in User", "https://photos.stand-in.invalid/" + id + ".png");
		}
	}

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			return client.getConnectedAccountName();
		}
	}
}
