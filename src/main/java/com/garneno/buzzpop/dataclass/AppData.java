/*
 * Holds the current user's session data in one lazily created shared instance, reached through
 * getInstance. releaseUserData resets it: most strings become null rather than empty, so code
 * reading them after a release must handle null. avart_url and serverStatus keep their values.
 * Both lists are cleared in place, so any reference to them held elsewhere sees them empty.
 */
package com.garneno.buzzpop.dataclass;

import java.util.ArrayList;

// Current apk information
public class AppData {
    private static AppData appData = null;

    // Current user hid
    public String hid = "";
    public String uid_hid = "";
    public String version = "";
    public String nickname = "";
    public String avart_url = "";

    public String video_url = "";
    public int serverStatus = 1;

    //-----------------------------upload video list----------------------------//

    // Upload video progress data list
    public ArrayList<ProgressItem> progressItemsList = new ArrayList<ProgressItem>();

    // Deletion data list for video message
    public ArrayList<String> alreadyDeletedMsgList = new ArrayList<>();

    public static AppData getInstance() {
        if (appData == null) {
            appData = new AppData();
        }
        return appData;
    }

    public void releaseUserData()
    {
        hid = null;
        uid_hid = null;
        version = null;
        nickname = null;
        video_url = null;
        progressItemsList.clear();
        alreadyDeletedMsgList.clear();
    }
}
