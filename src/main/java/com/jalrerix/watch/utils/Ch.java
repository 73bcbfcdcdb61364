/*
 * Holds one channel's fields as public strings that Api, DataHelper and the reflective get and set
 * reach by the names in TEXT_FIELDS. Adding a field therefore means adding both the String field
 * and its name.
 */
package com.jalrerix.watch.utils;

/**
 * One channel. Type 1 is a radio channel. A text field the server leaves out is "".
 */
public class Ch {

	/** The text fields, named as the server's JSON and the channels table name them. */
	static final String[] TEXT_FIELDS = { "title", "en_title", "url", "url2",
			"url3", "url4", "logo", "info", "youtube", "twitter", "facebook",
			"soundcloud", "gplus", "instagram", "website" };

	public int id;
	public int type;
	public String title = "", en_title = "", url = "", url2 = "", url3 = "",
			url4 = "", logo = "", info = "", youtube = "", twitter = "",
			facebook = "", soundcloud = "", gplus = "", instagram = "",
			website = "";

	String get(String field) {
		try {
			// getField finds public fields only, and a name the class lacks becomes an
			// IllegalArgumentException.
			return (String) Ch.class.getField(field).get(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(field, e);
		}
	}

	/** A null value is stored as "". */
	void set(String field, String value) {
		try {
			Ch.class.getField(field).set(this, value == null ? "" : value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(field, e);
		}
	}
}
