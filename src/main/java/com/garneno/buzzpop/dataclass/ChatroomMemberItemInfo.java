/*
 * Plain holder for one chat room member's name, hid and avatar url.
 */
package com.garneno.buzzpop.dataclass;

// Chatroom member information
public class ChatroomMemberItemInfo {
    public String mem_name = "";
    public String mem_hid = "";
    public String mem_avatar_url = "";
}
