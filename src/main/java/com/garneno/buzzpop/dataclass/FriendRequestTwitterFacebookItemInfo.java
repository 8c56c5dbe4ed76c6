/*
 * Plain holder for one Twitter or Facebook friend entry's hid, name, status and avatar url.
 */
package com.garneno.buzzpop.dataclass;

public class FriendRequestTwitterFacebookItemInfo {
    public String hid = "";
    public String name = "";
    public String status  = "";
    public String avatar_url = "";
}
