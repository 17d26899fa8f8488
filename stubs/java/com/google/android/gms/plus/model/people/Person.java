/*
 * Stand-in for Google Play services' Google+ person: id, display name and image URL; toString()
 * gives the person as JSON text.
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play services declares Person and Person.Image as interfaces; here both are plain classes
 * holding fixed values.
 */
public class Person {

	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final String displayName;
	private final Image image;

	public Person(String id, String displayName, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.image = new Image(imageUrl);
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Image getImage() {
		return image;
	}

	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("displayName", displayName);
			json.put("image", new JSONObject().put("url", image.getUrl()));
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "{}";
		}
	}
}
