/*
 * Lazily creates and returns one shared FriendList instance; the class holds no data of its own.
 */
package com.garneno.buzzpop.dataclass;

// Friend list
public class FriendList {
    private static FriendList friendList = null;

    public static FriendList getInstance() {
        if (friendList == null) {
            friendList = new FriendList();
        }
        return friendList;
    }
}
