/*
 * Plain holder for one blocked friend's hid, name and avatar url.
 */
package com.garneno.buzzpop.dataclass;

// Block friend information
public class FriendBlockItemInfo {
    public String hid = "";
    public String name = "";
    public String avatar_url = "";
}
