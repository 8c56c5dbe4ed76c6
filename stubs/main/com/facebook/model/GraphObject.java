// Stand-in for the Facebook Android SDK 3.x (not served by any registry): a Graph API object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
