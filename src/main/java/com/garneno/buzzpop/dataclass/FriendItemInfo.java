/*
 * Plain holder for one friend's details; the favorite, notify and checked flags all start false.
 */
package com.garneno.buzzpop.dataclass;

// Friend information
public class FriendItemInfo {
    public String hid = "";
    public String name = "";
    public String status  = "";
    public String avatar_url = "";
    public String chatroom_id = "";
    public boolean favorite  = false;
    public boolean notify  = false;
    public boolean checked  = false;
}
