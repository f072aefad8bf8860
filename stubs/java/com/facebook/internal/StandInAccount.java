// Stand-in Facebook account for the Facebook SDK 4 stand-in, read from the class-path resource
// /facebook-account.properties (stubs/facebook-account.properties).
package com.facebook.internal;

import com.facebook.FacebookException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads the account from the class-path properties resource and trims each value; a missing
 * resource, a blank required field, a read error or a non-numeric friend count throws
 * FacebookException.
 */
public final class StandInAccount {
	public static final String RESOURCE = "/facebook-account.properties";

	public final String id;
	public final String email;
	public final String firstName;
	public final String lastName;
	public final int friendsTotalCount;

	private StandInAccount(Properties p) {
		id = required(p, "id");
		email = required(p, "email");
		firstName = required(p, "first_name");
		lastName = required(p, "last_name");
		String count = required(p, "friends_total_count");
		try {
			friendsTotalCount = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			throw new FacebookException("friends_total_count in " + RESOURCE + " is not a number: " + count);
		}
	}

	private static String required(Properties p, String key) {
		String value = p.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			throw new FacebookException("the stand-in account in " + RESOURCE + " has no " + key);
		}
		return value.trim();
	}

	public static StandInAccount load() {
		InputStream in = StandInAccount.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			throw new FacebookException("stand-in account " + RESOURCE + " not found on the class path");
		}
		try {
			Properties p = new Properties();
			p.load(new InputStreamReader(in, "UTF-8"));
			return new StandInAccount(p);
		} catch (IOException e) {
			throw new FacebookException("cannot read " + RESOURCE + ": " + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
