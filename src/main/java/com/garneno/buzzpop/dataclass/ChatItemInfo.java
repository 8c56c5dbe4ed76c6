/*
 * Plain holder for one chat room entry: its type, id, name, members string, creation time, last
 * message details and notify flag, plus a member list that starts empty.
 */
package com.garneno.buzzpop.dataclass;

import java.util.ArrayList;

// Chat item data
public class ChatItemInfo {
    public String cr_type = "";
    public String cr_id = "";
    public String cr_name = "";
    public String cr_mems = "";
    public String created = "";
    public String last_msg = "";
    public String last_msg_time = "";
    public String last_msg_type = "";
    public String send_or_recv = "";
    public String notify_off = "";
    public ArrayList<ChatroomMemberItemInfo> ChatroomMemberList = new ArrayList<>();
}
