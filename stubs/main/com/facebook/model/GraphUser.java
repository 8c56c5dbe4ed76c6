// Stand-in for the Facebook Android SDK 3.x (not served by any registry): a Graph API user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();
}
