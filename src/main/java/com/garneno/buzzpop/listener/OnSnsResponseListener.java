/*
 * Callback with four methods. Two take a Twitter or Facebook id string, and two take a list of
 * that service's friend entries.
 */
package com.garneno.buzzpop.listener;

import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;

import java.util.ArrayList;

public interface OnSnsResponseListener {
    void registerTwitterId(String txt_sns_id);
    void registerFacebookId(String txt_sns_id);
    void setMyTwitterFriends(ArrayList<FriendRequestTwitterFacebookItemInfo> list);
    void setMyFacebookFriends(ArrayList<FriendRequestTwitterFacebookItemInfo> list);
}
