/*
 * Gathers the app's shared fixed values in one holder class: input-validation regular expressions,
 * storage keys, server act codes and POST field names, activity request and result codes, intent
 * extra keys, analytics labels, file-system paths and UI sizes. Most members are compile-time
 * constants that javac copies into each caller. The storage paths and APPVERSION_13 are computed
 * instead, once, when the class is first initialised, from Environment and the PackageManager. A
 * few fields are non-final and act as global mutable state that any class can overwrite:
 * PUSH_MODE, the screen metrics, MSG_FONT_SIZES, the MESSAGE_TYPE_ strings and the camera message
 * ids. getQnAUrl and getAgreementUrl choose a Japanese or a default web page from the locale in
 * effect at each call.
 */
package com.garneno.buzzpop.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.garneno.buzzpop.BuzzPopApplication;
import com.garneno.buzzpop.R;

import java.io.File;
import java.util.Locale;

/**
 * Class initialisation runs the static initialisers in textual order, and APPVERSION_13 calls
 * getPackageVersion, which asks BuzzPopApplication.getContext() for a PackageManager. The first
 * use of any non-constant member must therefore come after that context is available. Reading a
 * compile-time constant such as TRUE does not initialise the class, because javac inlines its
 * value at the use site.
 */
public class Constant {
	//共用資訊
	//----------------------------------------------------
	public static final int TRUE = 1;
	/**
	 * TRUE and SUCCESS share 1, and FALSE and FAIL share 0, so an int flag written with one pair
	 * compares equal to the other pair.
	 */
	public static final int FALSE = 0;
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;
	/**
	 * DEFAULT_VALUE and FAIL_VALUE are both -1, so a stored -1 cannot show whether the value was
	 * never set or a lookup failed.
	 */
	public static final int DEFAULT_VALUE = -1;
	public static final int FAIL_VALUE = -1;
	public static final String SPACE = " ";
	public static final String BRACHET_LEFT = "(";
	public static final String BRACHET_RIGHT = ")";
	public static final String COMMA = ", ";
	public static final String SUSPENSION_POINTS = "...";
	public static final char SYMBOL_ENTER = '\n';
	public static final String SLASH = "/";
	public static final String FINAL_FRACTION_STRING = "1/";
	public static final String FINAL_EMPTY_STRING = "";
	public static final String POSTKEY_FOR_ACT = "ACT";
	
	//input validation patterns
	public static final String PATTERN_ALPHA_NUMBER = "^[a-zA-Z0-9]{5,20}$";
	public static final String PATTERN_EMAIL = "^(.+)@([^@]+[^.]).([^@]+[^.])$";
	/**
	 * The first character must be an ASCII letter or digit, followed by 2 to 19 characters from \w
	 * (letters, digits, underscore) or the hyphen, for a total length of 3 to 20. "a_b" and "9-x"
	 * match, while "ab" and "_abc" do not. PATTERN_ALPHA_NUMBER above is stricter: it allows only
	 * 5 to 20 letters or digits, with no underscore or hyphen.
	 */
	public static final String PATTERN_NICKNAME = "^[a-zA-Z0-9][\\w-]{2,19}$";
	/**
	 * The text must start with the case-sensitive literal BZ_ followed by at least one \w or
	 * hyphen character. With String.matches the whole string must fit, so "BZ_" alone and "bz_abc"
	 * fail while "BZ_abc-1" passes. With Matcher.find only the start is anchored, and anything may
	 * follow.
	 */
	public static final String PATTERN_NICKNAME_PREFIX = "^BZ_[\\w-]+";
	
	//顯示資訊
	//----------------------------------------------------	
	public final static String DEFAULT_DATE_FORMAT  = "yyyy/MM/dd";
	public final static String HOUR_DATE_FORMAT  = "HH:mm";
	public final static String SIMPLE_DATE_FORMAT  = "yyyy/MM/dd HH:mm";
	/**
	 * These are offsets into a string laid out like SIMPLE_DATE_FORMAT. Index 5 is the first
	 * character after "yyyy/" and index 11 the first after "yyyy/MM/dd ", so substring(5, 10)
	 * yields the "MM/dd" part and substring(11) yields the "HH:mm" part.
	 */
	public final static int DATE_POSITION_IN_TIMESTAMP = 5;
	public final static int TIME_POSITION_IN_TIMESTAMP = 11;
	public final static String TIME_UNIT = ":00";
	
	//--------------------------------------------------
	public final static String TAG_USERID = "LOGIN_USER_ID";//登入的用戶名稱
	/**
	 * The stored key is the string text, not the field name. Changing a value loses access to
	 * anything saved under the old text, while renaming the field is harmless.
	 */
	public final static String TAG_UID_HID = "AUTO_LOGIN";//登入uid
	public final static String TAG_TWITTER_UNIQUE_ID = "TWITTER_UNIQUE_ID";//推特暱稱
	public final static String TAG_TWITTER_ID = "TWITTER_ID";//推特Id
	public final static String TAG_TWITTER_LOGIN = "TWITTER_LOGIN";//推特登入
	public final static String TAG_TWITTER_LINK = "TWITTER_LINK";//推特連結
	public final static String TAG_FACEBOOK_ID = "FACEBOOK_ID";//facebook Id
	public final static String TAG_FACEBOOK_LINK = "FACEBOOK_LINK";//facebook連結
	public final static String TAG_EMAIL_ADDRESS = "EMAIL_ADDRESS";//EMail
	public final static String TAG_REQUEST_FRIEND = "REQUEST_FRIEND";//好友請求tab是否有過點擊過
	public final static String TAG_MODIFIABLE_USERID = "MODIFIABLE_USERID";//是否可修改用戶名稱
	public final static String TAG_MODIFIABLE_EMAIL = "MODIFIABLE_EMAIL";//是否可修改Email
	public final static String TAG_CURRENT_CHATROOM_HID = "CUR_CHATROOM_HID";//目前的ChatroomId
	public final static String TAG_SERVER_URL = "SERVER_URL";//服務器URL
	public final static String TAG_SERVERTIME = "SERVER_TIME";//服務器時間
	public final static String TAG_AVARTIMAGE_PATH = "AVART_IMAGE_PATH";//即時通訊的頭像路徑
	public final static String TAG_HID = "TAB_HID";//必要的hid資訊
	public final static String TAG_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";//Twitter Oauth_Token
	public final static String TAG_TWITTER_OAUTH_SECRET = "TWITTER_OAUTH_SECRET";//Twitter Oauth_Secret
	public final static String TAG_BGM_INDEX = "BGM_INDEX";	//背景音樂index
	public final static String TAG_RECORD_DURATION = "RECORD_DURATION";
	public final static String TAG_EFFECT_EXIST = "EFFECT_EXIST";
	public final static String TAG_NEW_MSG_TOTAL_COUNT = "NEW_MSG_TOTAL_COUNT";//NEW_MSG 最新總數字key
	public final static String TAG_NEW_MESSAGE = "NEWMSG_";
	public final static String TAG_NOTIFY = "NOTIFY_";
	public final static String TAG_DEFAUTL_BGM_INDEX = "DEFAULT_BGM_IDX";//默認的BGM
	//--------------------------------------------------	
	public final static String LANGUAGE_JAPAN_NO = "1";//日本語情報1
	public final static String LANGUAGE_JAPAN_YES = "2";//日本語情報2
	/**
	 * 30000 milliseconds is 30 seconds.
	 */
	public final static int MESSAGE_DISAPPEAR_TIME = 30000;//message 消失時刻(毫秒)

	//GCM
	public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";	
	/**
	 * Custom broadcast actions carry the package name as a prefix, the usual way to keep them from
	 * clashing with other apps' Intent actions.
	 */
	public final static String GCM_DISPLAY_MSG_ACTION = "com.garneno.buzzpop.DISPLAY_MESSAGE";
	public final static String GCM_DEVICE_REGISTER_FINISHED_ACTION = "com.garneno.buzzpop.DEVICE_REGISTER_FINISHED";
	public final static String GCM_EXTRA_MESSAGE = "message";
	public final static String GCM_TAG = "BZP_GCM";

	//----------------------------------------------------

	public static final String APPVERSION_13 = getPackageVersion();
	/**
	 * APPVERSION_13 above is read from the installed package during class initialisation and is ""
	 * if that lookup fails. These two are fixed literals and therefore compile-time constants.
	 */
	public static final String APPVERSION_12 = "1.2.0";
	public static final String APPVERSION_11 = "1.1.0";

	//版本號
	public final static String POSTKEY_FOR_VERSION = "ver";
	public final static String POSTKEY_FOR_KEYWORD = "keyword";
	//server domain
	public static final String SERVER_DOMAIN = "m.server.example";
	//app server url 
	public final static String SERVER_URL = "http://" + SERVER_DOMAIN + "/videobomb";	
	//api url	
	public final static String API_URL = Constant.SERVER_URL + "/api.php";	
	//server download url
	public final static String SERVER_DOWNLOAD_URL = "http://" + SERVER_DOMAIN + "/vs";	
	//multipart form data uri
	public final static String POSTKEY_FOR_VIDEODATA = "data[0]";
	/**
	 * PHP, which serves API_URL, turns a multipart field name such as data[0] or thumb[0] into
	 * element 0 of an array named data or thumb.
	 */
	public final static String POSTKEY_FOR_VIDEOTHUMBNAIL = "thumb[0]";
	public final static String POSTKEY_FOR_PLATFORM = "platform";
	public final static String POSTKEY_FOR_MODEL = "model";
	public final static String POSTKEY_FOR_VIDEOCATEGORY = "cat_id"; //video cateogory id
	public final static String POSTKEY_FOR_UPLOAD_CONTENT_TITLE= "title";//upload title
	public final static String POSTKEY_FOR_UID = "uid";//接受到的uid
	public final static String POSTKEY_FOR_SERVER_TIME = "server_time"; //timestamp
	public final static String POSTKEY_FOR_EFFECT_ID = "eff_id"; //effect id
	public final static String POSTKEY_FOR_PUSH_TOKEN = "push_token"; //push token(for Android is register id)
	public final static String POSTKEY_FOR_MEDIA_HID = "v_hid"; //video media hid
	public final static String API_POST_VALUE_PLATFORM = "Android";
	public final static String POSTKEY_FOR_NICKNAME = "nick"; //user nick name
	public final static String POSTKEY_FOR_TYPE = "type"; //additional type
	public final static String POSTKEY_FOR_INFO = "info"; //additional info
	public final static String POSTKEY_FOR_FRIEND_HID = "friend_hid";
	public final static String API_POST_VALUE_BLOCK_ADD = "1";	//add block
	public final static String API_POST_VALUE_BLOCK_RELEASE = "2";	//release block
	public final static String API_POST_VALUE_BLOCK_DELETE = "3";	//delete block
	public final static String POSTKEY_FOR_PAGE_NO = "page_no";//page_no
	public final static String POSTKEY_FOR_LOCAL = "local";//app current language (ja)  
	public final static String POSTKEY_FOR_FRIENDREQUEST_OP = "op";
	public final static String API_POST_VALUE_FRIENDREQUEST_SET = "1";
	public final static String API_POST_VALUE_FRIENDREQUEST_SEND = "1";
	public final static String API_POST_VALUE_FRIENDREQUEST_DELETE = "2";
	public final static String API_POST_VALUE_FRIENDREQUEST_RECIEVE = "2";
	public final static String API_POST_VALUE_FRIENDREQUEST_ACCEPT = "3";
	public final static String API_POST_VALUE_FRIENDREQUEST_REFUSE = "4";
	public final static String POSTKEY_FOR_FRIENDREQUEST_HID = "freq_hid";
	public final static String API_POST_VALUE_ACCOUNT_USERID = "1";
	public final static String API_POST_VALUE_ACCOUNT_AVATAR_IMAGE = "2";
	public final static String API_POST_VALUE_ACCOUNT_EMAIL = "3";
	public final static String API_POST_VALUE_ACCOUNT_TWITTER = "4";
	public final static String API_POST_VALUE_ACCOUNT_FACEBOOK= "5";
	public final static String POSTKEY_FOR_CHATTINGROOM_USERS = "users";
	public final static String POSTKEY_FOR_CHATTINGROOM_HID = "cr_id";	
	public final static String POSTKEY_FOR_CHATTINGROOM_LIMIT = "limit";
	public final static String POSTKEY_FOR_CHATTINGROOM_MESSAGE_ID = "msg_id";
	public final static String POSTKEY_FOR_CHATTINGROOM_UPLOAD_STATUS = "up_status";
	public final static String POSTKEY_FOR_CHATTINGROOM_MEDIA_HID = "m_hid";
	public final static String POSTKEY_FOR_CHATTINGROOM_FONTSIZE = "font_sz";
	public final static String POSTKEY_FOR_CHATTINGROOM_BODY = "body";
	public final static String POSTKEY_FOR_CHATTINGROOM_USER_COUNT = "user_cnt";
	public final static String POSTKEY_FOR_CHATTINGROOM_NEW_USERS = "new_users";
	public final static String POSTKEY_FOR_CHATTINGROOM_NEW_USER_COUNT = "new_user_cnt";
	public final static String POSTKEY_FOR_ID_CNT = "id_cnt";
	public final static String POSTKEY_FOR_ID_ARR = "id_arr";
	public final static String POSTKEY_FOR_LAST_MSG_ID = "req_id";
	public final static String POSTKEY_FOR_HID = "hid";	
	public final static String POSTKEY_FOR_FRIEND_FLAG = "flag";
	
	/**
	 * The array holds fifteen thumbnail names in a fixed order, with the no-effect image at index
	 * 0. Any code that picks a thumbnail by position depends on this order, so inserting a name
	 * shifts every later index by one.
	 */
	public static final String[] FINAL_EFFECT_THUMB_FILENAMES = new String[] {
		"aftereffect_effect_none.png", "aftereffect_effect_explode.png", 
		"aftereffect_effect_lovely.png", "aftereffect_effect_fadeout.png", 
		"aftereffect_effect_repeat.png", "aftereffect_effect_hanap.png",
		"aftereffect_effect_hanaw.png", "aftereffect_effect_balloon.png",
		"aftereffect_effect_ironball.png", "aftereffect_effect_ironball2.png",
		"aftereffect_effect_smoke.png", "aftereffect_effect_marv.png", 
		"aftereffect_effect_missile.png", "aftereffect_effect_shutter.png",
		"aftereffect_effect_horror.png"
		};
	
	//bgm type
	public static final String ASSET_BGM_DIRECTORY = "bgm";	
	//alarm type
	public static final String ASSET_ALARM_DIRECTORY = "alarm";	
	//effect type
	public static final String ASSET_DEFAULT_EFFECT_THUMB_DIRECTORY = "default_effect_thumbs";
	/**
	 * These are folder names relative to the assets root, given without a leading slash as
	 * AssetManager expects. They are not file-system paths, unlike the FILE_ constants further
	 * down.
	 */
	public static final String ASSET_EFFECT_DIRECTORY = "effect";
	//filter type
	public static final String ASSET_FILTER_DIRECTORY = "filter";

	public static final String CAMERA_PHOTO_EXTENSION = ".jpg";
	public static final int MESSENGER_CHATROOM_TITLE_MAX_LENGTH = 20;
	public static final String SETTING_TERM_OF_USE_WEB_URL = "http://portal.example/user_agreement_eng.html";
	public static final String SETTING_TERM_OF_USE_WEB_URL_JA = "http://portal.example/user_agreement_jpn.html";
	/**
	 * The contact and term-of-use pages are written as full literal URLs, so changing
	 * SERVER_DOMAIN does not move them. getQnAUrl chooses between the two contact pages, and
	 * getAgreementUrl between the two term-of-use pages.
	 */
	public static final String SETTING_CONTACT_US_WEB_URL = "http://m.server.example/videobomb/user/web/bbs.php";
	public static final String SETTING_CONTACT_US_WEB_URL_JA = "http://m.server.example/videobomb/user/web/bbs_ja.php";
	public static final String SETTING_SEND_REPORT_MAIL_TEMPLATE = "support@company.example";
	public static final String INTENT_CHATTINGROOM_MEMBER_HIDS = "chattingroom_hids";	
	
	
	
	/**
	 * The effect base paths further down end without an extension. Adding EFFECT_240_FILE_SUFFIX
	 * to the Hanap base path, for example, would give a name ending in af_hanap_240.mp4.
	 */
	public static final String EFFECT_240_FILE_SUFFIX = "_240.mp4";
	public static final String EFFECT_RGB_FILE_SUFFIX = "_480_rgb.mp4";
	public static final String PHOTO_FILE_FORMAT = "_Bomb.png";
	public static final String VIDEO_FILE_FORMAT = "_Bomb.mp4";
	public static final String TEMP_THUMB_FILE_FORMAT = ".jpg";
	public static final String BGM_SOUND_FILE_FORMAT = ".mp3";
	public static final String USE_CODEC_TYPE = ".mp4";
	public static final int SNS_TYPE_GET_FRIENDS = 1;
	public static final int SNS_TYPE_GET_ID = 0;
	//for share
	public static final String SNS_DEFAULT_MESSAGE = "BUZZ POP!";
	// disable box alpha (25%)
	public static final float DISABLE_ALPHA = 0.25F;
	// enable box alpha (100%)
	public static final float ENABLE_ALPHA = 1.0F;
	
	/**
	 * ENABLE is "0" and DISABLE is "1", the reverse of the int TRUE = 1 and FALSE = 0 above, and
	 * NOTIFY_ON and NOTIFY_OFF follow the same rule that "0" means on. Mixing the two schemes
	 * flips the meaning of a flag.
	 */
	public static final String ENABLE = "0";
	public static final String DISABLE = "1";
	//notification on/off flags
	public static final String NOTIFY_ON = "0";
	public static final String NOTIFY_OFF = "1";
	//set ALPHA_EFFECT240 = false to disable the alpha effect
	public static final boolean ALPHA_EFFECT240 = true;  
	//recording screen for SNS friends selection type ui
	public static final int FINAL_INTENT_FROM_FRIEND = 1;
	//recording screen for Messenger selection type ui
	public static final int FINAL_INTENT_FROM_MESSENGER = 2;
	//voc upload tab menu
	public static final int FINAL_INTENT_FROM_VIDEO_UPLOAD = 3;	 
	//voc output video history history
	public static final int FINAL_INTENT_FROM_VIDEO_HISTORY = 4;
	//send video to sns(gmail, facebook, whatsapp...etc)
	public static final int FINAL_INTENT_FROM_SEND_VIDEO= 5;	 
	//send video via messenger
	public static final int FINAL_INTENT_FROM_CHATTING_LIST= 6;		 
	//to upload video function, choose friend to pass for receiver hid
	public static final int FINAL_INTENT_FROM_UPLOAD_FRIEND= 7;
	//video camera function, video recording and 3rd party video selecting for Buzzpop
	public static final int FINAL_INTENT_FROM_MAKE_VIDEO= 8;
	public static final String INTENT_NEW_MESSAGE = "new_message";
	//server status
	public static final int SERVER_STATUS_OK = 1;
	/**
	 * Status values start at 1, so an int left at its default 0 matches none of them.
	 * SERVER_RESPONSE_OK further down is the string "0", a different encoding of success from
	 * SERVER_STATUS_OK.
	 */
	public static final int SERVER_STATUS_FAIL = 2;
	public static final int SERVER_STATUS_BADUSER = 3;
	public static final int SERVER_STATUS_NEWVERSION = 4;
	public static final int SERVER_STATUS_MAINTENANCE = 5;
	/*Request Code*/
	public static final int FINAL_REQUEST_CODE_SET_PLAYTIME = 400;
	/**
	 * Request codes occupy 400 to 428 and result codes 500 to 517, so a request code never equals
	 * a result code. All of them fit in the lower 16 bits, which FragmentActivity requires of
	 * request codes.
	 */
	public static final int FINAL_REQUEST_CODE_ROLL_ACTIVITY = 401;
	public static final int FINAL_REQUEST_CODE_VIDEOCUT_ACTIVITY = 402;
	public static final int FINAL_REQUEST_CODE_PHOTOCUT_ACTIVITY = 403;
	public static final int FINAL_REQUEST_CODE_SELECT_AVATAR_MODE = 404;
	public static final int FINAL_REQUEST_CODE_CAPTURE_AVATAR_IMAGE = 405;
	public static final int FINAL_REQUEST_CODE_PICK_FROM_ALBUM = 406;
	public static final int FINAL_REQUEST_CODE_PICK_FROM_CAMERA = 407;
	public static final int FINAL_REQUEST_CODE_CROP_FROM_CAMERA = 408;
	public static final int FINAL_REQUEST_CODE_AFTEREFFECT_ACTIVITY = 409;
	public static final int FINAL_REQUEST_CODE_RECORDRESTART_DLG = 410;
	public static final int FINAL_REQUEST_CODE_HISTORYSENDACTIVITY = 411;
	public static final int FINAL_REQUEST_CODE_OFFICICAL_BGM = 412;
	public static final int FINAL_REQUEST_CODE_DUBBING = 413;
	public static final int FINAL_REQUEST_CODE_ADR_DUBBING = 414;
	public static final int FINAL_REQUEST_CODE_VIDEO_HISTORY = 415;
	public static final int FINAL_REQUEST_CODE_MESSENGER = 416;
	public static final int FINAL_REQUEST_CODE_OPEN_MEIDA = 417;
	public static final int FINAL_REQUEST_CODE_MAKE_VIDEO = 418;
	public static final int FINAL_REQUEST_CODE_ALBUM_SELECT_MEDIA = 419;
	public static final int FINAL_REQUEST_CODE_PHOTO_VERIFY = 420;
	public static final int FINAL_REQUEST_CODE_HOME = 421;
	public static final int FINAL_REQUEST_CODE_DEFAULT = 422;	
	public static final int FINAL_REQUEST_CODE_SNS = 423;
	public static final int FINAL_REQUEST_CODE_UPLOAD = 424;
	public static final int FINAL_REQUEST_CODE_EFFECTADD = 425;
	public static final int FINAL_REQUEST_CODE_PROFILE = 426;
	public static final int FINAL_REQUEST_CODE_MESSENGER_INVITEFRIEND = 427;
	public static final int FINAL_REQUEST_CODE_CAMERAROLL = 428;
	
	/*Result Code*/
	public static final int FINAL_RESULT_CODE_SET_PLAYTIME = 500;
	public static final int FINAL_RESULT_CODE_VIDEO_CLIP = 501;
	public static final int FINAL_RESULT_CODE_INSERT_PICTURE = 502;
	public static final int FINAL_RESULT_CODE_AVATAR_CAPTURE_OK = 503;
	public static final int FINAL_RESULT_CODE_AVATAR_SELECT_OK = 504;
	public static final int FINAL_RESULT_CODE_AFTEREFFECT_ACTIVITY = 505;
	public static final int FINAL_RESULT_CODE_RECORDRESTART_OK = 506;
	public static final int FINAL_RESULT_CODE_HISTORY_DELETEVIDEO = 507;
	public static final int FINAL_RESULT_CODE_BGM = 508;
	public static final int FINAL_RESULT_CODE_DEFAULT = 509;
	public static final int FINAL_RESULT_CODE_VIDEO_MESSAGE_SEND = 510;
	public static final int FINAL_RESULT_CODE_ALBUM_SELECT_MEDIA = 511;
	public static final int FINAL_RESULT_CODE_PHOTO_VERIFY = 512;	
	public static final int FINAL_RESULT_CODE_EFFECTADD = 513;
	public static final int FINAL_RESULT_CODE_PROFILE = 514;
	public static final int FINAL_RESULT_CODE_MESSENGER_INVITEFRIEND = 515;
	public static final int FINAL_RESULT_CODE_MAKE_VIDEO = 515;
	public static final int FINAL_RESULT_CODE_UPLOAD = 516;	
	public static final int FINAL_RESULT_CODE_CAMERAROLL = 517;
	
	/*GCM Service Push Mode */
	public static boolean PUSH_MODE =  false; 
	
	/*App Config */  
	/** server connection timeout */
	public static final long SERVER_RECONNECT_TIMEOUT = 5000L;
	public static final long CM_SERVER_REQUEST_INTERVAL_TIME = 1000L;
	public static final int CM_SERVER_REQUEST_RETRY_COUNT = 5;
	public static final long CM_MIN_MEDIA_FILE_LENGTH = 100L;
	public static final int CM_DEFAULT_EFFECT_TAG = 20000;
	public static final int CM_MESSAGE_THUMB_SIZE = 120;
	public static final float RECORD_MAX_PERCENT = 99.5F;
	
	/**
	 * GOING_RECORD_SCREEN_BY_SNS and MORE_VISIBLE, like ALPHA_EFFECT240 above and
	 * Config.DEVELOPER_MODE, are compile-time boolean switches. javac inlines them into each use,
	 * so flipping one takes effect only after every dependent class is rebuilt.
	 */
	public static final boolean GOING_RECORD_SCREEN_BY_SNS = true;
	public static final boolean MORE_VISIBLE = false; // more menu visibility
	public static final int MESSAGEMAIN_TAB_INDEX_MESSAGE = 1;
	public static final int MESSAGEMAIN_TAB_INDEX_FRIEND = 2;
	public static final int SORT_MAX = 10000000;
	public static final int DEFAULT_RECORD_DURATION_TIME = 600;
	public static final int MIN_SELECT_TIME = 100;
	public static final int MIN_MEDIA_FILE_SIZE = 5;
	
	//screen metrics, set at runtime
	public static int SCREENWIDTH;
	/**
	 * SCREENWIDTH, SCREENHEIGHT and SCREENDENSITYDPI are plain mutable statics that hold 0 until
	 * some code assigns them. Any size computed from them before that point comes out as 0.
	 */
	public static int SCREENHEIGHT;
	public static int SCREENDENSITYDPI;
	//reference screen size for layout weights
	public static final int WEIGHTSUM_SCREEN_WIDTH = 640;
	/**
	 * The reference size is 640 by 1136. Measured against it, a 1080-pixel-wide screen is 1080 /
	 * 640 = 1.6875 times the reference width.
	 */
	public static final int WEIGHTSUM_SCREEN_HEIGHT = 1136;
	
	/*Media Files/Directory  */
	public static final long CM_MAX_PHOTOCAPACITY = 4194304L;
	/**
	 * The external storage root is read once, during class initialisation. FILE_OUTPUT_DIRECTORY
	 * and every path built from it below then stay fixed strings for the life of the process.
	 */
	public static final String FILE_ROOT_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * This path is built from the system data directory, "data" and a literal package name rather
	 * than from a Context. Only FILE_AVATAR_IMAGE_DIRECTORY and FILE_AVATAR_IMAGE build on it; the
	 * other FILE_ paths build on external storage.
	 */
	public static final String FILE_DATA_DIRECTORY =  Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + "com.garneno.buzzpop";	
	/**
	 * The leading dot in .VBomb marks a hidden folder by Unix naming convention. The temp,
	 * download, upload, sound, photo, filter and effect paths below all build on this folder, so
	 * renaming it moves all of them.
	 */
	public static final String FILE_OUTPUT_DIRECTORY = FILE_ROOT_DIRECTORY + File.separator + ".VBomb";
	public static final String FILE_TEMP_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator + "Temp";
	public static final String FILE_DOWNLOAD_VIDEO_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator +  "VideoDownload";	
	public static final String FILE_DOWNLOAD_PHOTO_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator +  "PhotoDownload";	
	public static final String FILE_AVATAR_TEMP_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator + "TempAvatarImage";
	public static final String FILE_BGM_SOUND_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator + "BgmSound";
	public static final String FILE_ALARM_SOUND_DIRECTORY =  FILE_OUTPUT_DIRECTORY + File.separator + "alarm";	
	public static final String FILE_PUSH_ALARM_SOUND = FILE_ALARM_SOUND_DIRECTORY + File.separator + "buzzpush.mp3";
	public static final String FILE_MESSAGESEND_ALARM_SOUND_ = FILE_ALARM_SOUND_DIRECTORY + File.separator + "SendMessage.mp3";
	public static final String FILE_EFFECT_REFERENCE_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator +  "EffectReference";
	public static final String FILE_NEW_EFFECT_DIRECTORY = FILE_EFFECT_REFERENCE_DIRECTORY + File.separator +  "NewEffect";
	public static final String FILE_FILTER_REFERENCE_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator +  "FilterReference";	
	public static final String FILE_PHOTO_TEMP_DIRECTORY = FILE_OUTPUT_DIRECTORY + File.separator +  "TempPhotoMessage";
	
	public static final String FILE_EFFECT_DEFAULT_DIRECTORY = FILE_EFFECT_REFERENCE_DIRECTORY + File.separator +  "Default";
	public static final String FILE_FILTER_DEFAULT_DIRECTORY = FILE_FILTER_REFERENCE_DIRECTORY + File.separator +  "Default";
	
	public static final String FILE_AVATAR_IMAGE_DIRECTORY = FILE_DATA_DIRECTORY + File.separator +  "RealAvatarImage";
	public static final String FILE_AVATAR_IMAGE = FILE_AVATAR_IMAGE_DIRECTORY + File.separator + "avatarimage.png";	
	/**
	 * The temporary avatar sits on external storage under .VBomb, while FILE_AVATAR_IMAGE above
	 * sits under FILE_DATA_DIRECTORY. The two files are therefore in different storage areas.
	 */
	public static final String FILE_AVATAR_TEMP_IMAGE = FILE_AVATAR_TEMP_DIRECTORY + File.separator + "avatartempimage.png";
	public static final String FILE_MESSAGE_PHOTO_ORIGINAL = FILE_PHOTO_TEMP_DIRECTORY + File.separator + "original_messagephoto.png";
	public static final String FILE_MESSAGE_PHOTO_THUMBNAIL = FILE_PHOTO_TEMP_DIRECTORY + File.separator + "thumbnail_messagephoto.png";
	
	//output video floder
	public static final String FILE_MOVIE_CLIP_TITLE = "Clip";
	public static final String FILE_MOVIE_FILTER_CLIP_TITLE = "ClipFiltered";
	public static final String FILE_MOVIE_FILTER_TITLE = "VBombFiltered.mp4";
	public static final String FILE_MOVIE_EFFECT_TITLE = "Effect.mp4";
	public static final String FILE_MOVIE_FINAL_TITLE = "VBombMovie.mp4"; 
	/**
	 * FILE_MOVIE_CLIP_PATH and FILE_MOVIE_FILTER_CLIP_PATH have no extension, unlike the other
	 * movie paths here, which end in .mp4.
	 */
	public static final String FILE_MOVIE_CLIP_PATH = FILE_TEMP_DIRECTORY + File.separator + FILE_MOVIE_CLIP_TITLE;	
	public static final String FILE_MOVIE_FILTER_CLIP_PATH = FILE_TEMP_DIRECTORY + File.separator + FILE_MOVIE_FILTER_CLIP_TITLE;
	public static final String FILE_MOVIE_FILTER_PATH = FILE_TEMP_DIRECTORY + File.separator  + FILE_MOVIE_FILTER_TITLE;
	public static final String FILE_MOVIE_AUDIO_PLAY_PATH = FILE_TEMP_DIRECTORY + File.separator  + "VBombAudioPlay.mp4";
	public static final String FILE_MOVIE_EFFECT_PATH = FILE_TEMP_DIRECTORY + File.separator  + FILE_MOVIE_EFFECT_TITLE;
	public static final String FILE_MOVIE_FINAL_PATH = FILE_TEMP_DIRECTORY + File.separator  + FILE_MOVIE_FINAL_TITLE;
	/**
	 * FILE_TEMP_PATH and FILE_MOVIE_TEMP_PATH differ only by the .mp4 ending. The $ is an ordinary
	 * file-name character, but Matcher.replaceAll treats it as a group reference if either path is
	 * used as a replacement string.
	 */
	public static final String FILE_TEMP_PATH = FILE_TEMP_DIRECTORY + File.separator + "$Temp";
	public static final String FILE_MOVIE_TEMP_PATH = FILE_TEMP_DIRECTORY + File.separator + "$Temp.mp4";
	
	
	//Upload folder
	public static final String FILE_UPLOAD_MP4_TITLE = "VBombMovie.mp4";	
	public static final String FILE_UPLOAD_DIRECTORY_ROOT = FILE_OUTPUT_DIRECTORY + File.separator + "Upload";
	public static final String FILE_UPLOAD_DIRECTORY_VIDEO = FILE_UPLOAD_DIRECTORY_ROOT + File.separator + "Video";
	public static final String FILE_UPLOAD_DIRECTORY_THUMB_IMAGE = FILE_UPLOAD_DIRECTORY_ROOT + File.separator + "ThumbImage";
	public static final String FILE_UPLOAD_THUMB_IMAGE =  FILE_UPLOAD_DIRECTORY_THUMB_IMAGE + File.separator + "thumb.png";
	/**
	 * The upload copy uses the same VBombMovie.mp4 name as FILE_MOVIE_FINAL_PATH but sits in
	 * Upload/Video instead of Temp, so both files can exist at the same time.
	 */
	public static final String FILE_UPLOAD_MP4_PATH = FILE_UPLOAD_DIRECTORY_VIDEO + File.separator + FILE_UPLOAD_MP4_TITLE;
	
	//effect reference paths
	public static final String EFFECT_DEFAULT_THUMB_DIRECTORY = FILE_EFFECT_REFERENCE_DIRECTORY + File.separator + "Thumbnail";
	/**
	 * This path ends with a separator so that an effect folder name can be appended directly. The
	 * other directory constants end without one.
	 */
	public static final String EFFECT_EFFECT_REF_ROOTPAHT = Constant.FILE_EFFECT_REFERENCE_DIRECTORY + File.separator;
	/**
	 * These base paths mix File.separator with literal slashes. On Android both are "/", so each
	 * forms one consistent path ending at a file-name stem without an extension.
	 */
	public static final String EFFECT_HANAP_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "HanaP/video/af_hanap";
	public static final String EFFECT_HANAW_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "HanaW/video/af_hanaw";
	public static final String EFFECT_IRONBALL_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "IronBall/video/af_ironball";
	public static final String EFFECT_IRONBALLS_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "IronBallS/video/af_ironball_s";
	public static final String EFFECT_GUSBOTTLE_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "GusBottle/video/af_gusbottle";
	public static final String EFFECT_FLINGMISSILE_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "FlingMissile/video/af_flingmissile";
	public static final String EFFECT_MISSILEBOMB_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "MissileBomb/video/af_missilebomb";
	public static final String EFFECT_SHUTTER_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "Shutter/video/af_shutter";
	public static final String EFFECT_HORROR_VIDEOPATH = Constant.FILE_EFFECT_REFERENCE_DIRECTORY+ File.separator + "Horror/video/af_horror2";
	
	
	/*google anaylstic  */
	//Upload BZP
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_BZP = "upload a video to buzzpop";
	/**
	 * Analytics reports group events by the exact label text, so editing a label splits its
	 * history under two names.
	 */
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_BZP_FROM_HISTORY = "upload a video in history to buzzpop";
	//Send photo
	public static final String CM_GOOGLE_ANALYTICS_SEND_PHOTO = "Send photo";
	//Send video
	public static final String CM_GOOGLE_ANALYTICS_SEND_VIDEO = "Send video";
	//Send message
	public static final String CM_GOOGLE_ANALYTICS_SEND_MESSAGE = "Send message";
	//Upload Line
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_LINE = "upload a video to line";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_LINE_FROM_HISTORY = "upload a video in history to line";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_TWITTER = "upload a video to twitter";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_TWITTER_FROM_HISTORY = "upload a video in history to twitter";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_WHATSAPP = "upload a video to WhatsApp";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_WHATSAPP_FROM_HISTORY = "upload a video in history to WhatsApp";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_EMAIL = "upload a video to EMail";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_EMAIL_FROM_HISTORY = "upload a video in history to EMail";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_SMS = "upload a video to sms";
	public static final String CM_GOOGLE_ANALYTICS_UPLOAD_SMS_FROM_HISTORY = "upload a video in history to sms";
	//Filter
	public static final String CM_GOOGLE_ANALYTICS_FILTER_ORIGINAL= "Original filter";
	public static final String CM_GOOGLE_ANALYTICS_FILTER_SEPIA= "Sepia filter";
	public static final String CM_GOOGLE_ANALYTICS_FILTER_SLOWFAST= "SlowFast filter";
	public static final String CM_GOOGLE_ANALYTICS_FILTER_CHAPLIN= "Chaplin filter";
	public static final String CM_GOOGLE_ANALYTICS_FILTER_REVERSE= "Reverse filter";
	public static final String CM_GOOGLE_ANALYTICS_FILTER_MOSAIC= "Mosaic filter";
	public static final String CM_GOOGLE_ANALYTICS_FILTER_SOFTFOCUS= "SoftFocus filter";
	
	//Effect
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_NONE= "None Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_EXPLOSION= "Explosion Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_HEART= "Heart Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_FADEOUT= "Fadeout Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_REPEAT3= "Repeat3 Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_HANAP= "HanaP Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_HANAW= "HanaW Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_BALLOON= "Balloon Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_IRONBALL= "IronBall Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_IRONBALLS= "IronBallS Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_GUSBOTTLE= "GusBottle Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_FLINGMISSILE= "FlingMissile Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_MISSILEBOMB= "MissileBomb Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_SHUTTER= "Shutter Effect";
	public static final String CM_GOOGLE_ANALYTICS_EFFECT_HORROR= "Horror Effect";
	
	
	
	//字體大小
	public static final float FONT_SIZE_TITLE = 8.0F;
	public static final float FONT_SIZE_GENERAL1 = 6.0F;
	public static final float FONT_SIZE_GENERAL2 = 5.0F;
	public static final float FONT_SIZE_DIALOG_CONTENT = 5.5F;
	/**
	 * The array lists FONT_SIZE_GENERAL2, FONT_SIZE_GENERAL1, FONT_SIZE_GENERAL1 + 1 and
	 * FONT_SIZE_TITLE, giving 5.0, 6.0, 7.0 and 8.0 at indexes 0 to 3 in ascending order. It is
	 * non-final, so any code can replace it or overwrite its elements at run time.
	 */
	public static float MSG_FONT_SIZES[] = {FONT_SIZE_GENERAL2, FONT_SIZE_GENERAL1, FONT_SIZE_GENERAL1 + 1, FONT_SIZE_TITLE};
	
	public static final float GENERAL_ALPHA = 0.75F;
	
	//emojicon
	public static final int EMOJICON_COUNT = 675;
	/**
	 * With 675 icons at 36 per page, paging needs ceil(675 / 36) = 19 pages: 18 full pages hold
	 * 648 icons and the last page holds 27.
	 */
	public static final int EMOJICON_COUNT_IN_ONE_PAGE = 36;
	public static final int EMOJICON_LENGTH = 5;
	public static final String EMOJICON_PREFIX = "/s";
	public static final int FIRST_EMOJICON_ID = R.drawable.emojicon_001;
	
	/*programming notice 
	ex: Send Msg with Message Type    
		Last Message Display in chattingroom
		Save send message	 */	
	public static String MESSAGE_TYPE_TEXT = "1";		
	/**
	 * The message types are non-final Strings, so any class can reassign them at run time, and
	 * they cannot serve as switch case labels. Compare received type fields against them with
	 * equals.
	 */
	public static String MESSAGE_TYPE_VIDEO = "2";
    public static String MESSAGE_TYPE_PHOTO = "5";
    public static String MESSAGE_TYPE_HIGHLIGHT= "10";
	public static String MESSAGE_SEND = "s";
	
	///broad cast
	public static int MESSAGE_CAMERA_START = 0x9001;
	/**
	 * MESSAGE_CAMERA_START above and this id are non-final ints, so they are not constant
	 * expressions. A switch on Message.what cannot use them as case labels and must test them with
	 * if instead.
	 */
	public static int MESSAGE_CAMERA_STOP = 0x9002;
	
	
	public static final String INTENT_EFFECT_ID = "effect_id";
	public static final String INTENT_ALBUM_MEDIA_PATH = "album_media_path";
	public static final String INTENT_CAPUTRE_IMAGE_PATH = "capture_image_path";
	public static final String INTENT_SELECTED_BGM_PATH = "bgm path";
	public static final String INTENT_INVITE_FROM_MESSAGEMAIN = "invite_from_messagesend";
	public static final String INTENT_VIDEO_LIKES = "likes";
	public static final String INTENT_VIDEO_PVS = "pvs";
	public static final String INTENT_VIDEO_TIME = "time";	
	public static final String INTENT_MESSAGEMAIN_TAB_INDEX = "messagemain_tabindex";
	public static final String INTENT_ACCOUNT_DATA_TYPE = "account_data_type";
	public static final String INTENT_ACTION_CAMERA_START = "camera.start";
	public static final String INTENT_VIDEO_HID = "video_hid";
	public static final String INTENT_MEDIA_HID = "media_hid";
	public static final String INTENT_VIDEO_THUMBNAIL_URL = "video_thumbnail_url";
	public static final String INTENT_CHATTING_TITLE = "chat_title";
	public static final String INTENT_CHATRROM_TITLE = "chatroom_title";
	public static final String INTENT_CHATTING_ROOM_ID  = "chatroom_id";	
	public static final String INTENT_FROM_INDEX = "from_idx";
	public static final String INTENT_WEB_PAGE_TYPE = "web_page_type";
	public static final int SETTING_WEB_PAGE_CONTACT_US= 0;
	public static final int SETTING_WEB_PAGE_TUTORIAL= 1;
	public static final int SETTING_WEB_PAGE_TERMSOFUSE= 2;
	
	public static final String INTENT_ACTION_CAMERA_STOP = "camera.stop";	
	
	public static final String INTENT_SELECTED_INDEX = "selected_idx";
	public static final String INTENT_PLAYTIME = "playtime";
	public static final String INTENT_BGM_INDEX = "bgm_index";
	
	public static final String DEFAULT_EFFECT_ID = "0";
	
	
	/**
	 * The notification names are distinct from one another, but CM_NOTIFICATION_NEW_MESSAGE has
	 * the same text "new_message" as INTENT_NEW_MESSAGE further up.
	 */
	public static final String CM_NOTIFICATION_CHECK_SERVER_STATUS = "check_server_status";
	public static final String CM_NOTIFICATION_EFFECT_DOWNLOAD_PROGRESS = "effectdownload_progress";
	public static final String CM_NOTIFICATION_EFFECT_DOWNLOAD_COMPLETE = "effectdownload_complete";
	public static final String CM_NOTIFICATION_HIGHLIGHT_MESSAGE = "highlight_message";
	public static final String CM_NOTIFICATION_THUMB_DOWNLOAD_COMPLETE = "thumbdownload_complete";
	public static final String CM_NOTIFICATION_IMAGE_DOWNLOAD_COMPLETE = "imagedownload_complete";
	public static final String CM_NOTIFICATION_IMAGE_DOWNLOAD_FAIL = "imagedownload_fail";
	public static final String CM_NOTIFICATION_VIDEO_DOWNLOAD_COMPLETE = "videodownload_complete";
	public static final String CM_NOTIFICATION_VIDEO_DOWNLOAD_FAIL = "videodownload_fail";
	public static final String CM_NOTIFICATION_VIDEO_UPLOAD_COMPLETE = "videoupload_complete";
	public static final String CM_NOTIFICATION_NEW_MESSAGE= "new_message";
	/**
	 * The type codes "1" to "10" are strings. Compare them with equals, and note that sorted as
	 * text "10" comes before "2".
	 */
	public static final String CM_NOTIFICATION_NEW_MESSAGE_TYPE= "1";
	public static final String CM_NOTIFICATION_TYPING_STATUS_TYPE= "2";
	public static final String CM_NOTIFICATION_ADD_TO_CHATROOM_TYPE= "3";
	public static final String CM_NOTIFICATION_EXIT_FROM_CHATTROOM_TYPE= "4";
	public static final String CM_NOTIFICATION_INVITE_NEW_CHATROOM_TYPE= "5";	
	public static final String CM_NOTIFICATION_PHOTO_UPLOAD_FINISH_TYPE= "6";
	public static final String CM_NOTIFICATION_ACCEPT_FRIEND_TYPE= "7";
	public static final String CM_NOTIFICATION_REJECT_FRIEND_TYPE= "8";
	public static final String CM_NOTIFICATION_ADD_FRIEND_REQUEST_TYPE= "9";
	public static final String CM_NOTIFICATION_REMOVE_FRIEND_REQUEST_TYPE= "10";	

	/**
	 * Act codes are zero-padded three-digit strings. "035" and "35" are different text, so the
	 * leading zeros are part of each value.
	 */
	public static final String CM_REQUEST_CHECK_NOTIFICATION_ACT= "035";
	public static final String CM_REQUEST_CHECK_NOTIFICATION_OFF_ACT= "036";

	public static final String CM_NOTIFICATION_NEW_MESSAGE_FOR_BZP = "new_message_for_bzp";
	public static final String CM_NOTIFICATION_NEW_MESSAGE_FOR_PUSH = "new_message_for_push";
	
	public static final String CM_NOTIFICATION_UPDATE_TEXT_MESSAGE = "update_text_message";
	public static final String CM_NOTIFICATION_UPDATE_PHOTO_MESSAGE = "update_photo_message";
	public static final String CM_NOTIFICATION_UPDATE_VIDEO_MESSAGE = "update_video_message";
	public static final String CM_NOTIFICATION_UPDATE_MULTIMEDIA_MESSAGE = "update_multimedia_message";
	
	public static final String CM_NOTIFICATION_GET_FRIENDLIST_COMPLETE = "get_friendlist_complete";
	
	
	//Push To Server
	public static final String CM_REQUEST_NEWDEVICE_ACT = "001";
	public static final String CM_REQUEST_UPLOADPHOTO_ACT = "002";
	public static final String CM_REQUEST_UPLOADVIDEO_ACT= "002";
	public static final String CM_REQUEST_DELETEVIDEO_ACT = "003";
	public static final String CM_REQUEST_DELETE_ALL_VIDEO_ACT = "045";
	public static final String CM_REQUEST_VIDEOHISTORY_ACT = "004";
	public static final String CM_REQUEST_GETMEDIAINFO_ACT = "005";
	public static final String CM_REQUEST_USERINFO_ACT = "009";
	public static final String CM_REQUEST_OPEN_MULTIMEDIA_MSG_ACT = "043";
	public static final String CM_REQUEST_FINDFRIEND_ACT = "010";
	public static final String CM_REQUEST_FINDMYFRIEND_ACT = "011";
	public static final String CM_REQUEST_SEARCHFRIENDBYUSERID_ACT = "018";
	public static final String CM_REQUEST_CHECKFBTWFRIEND_ACT = "020";
	public static final String CM_REQUEST_ADDFRIEND_ACT = "019";
	public static final String CM_REQUEST_SETFAVORITEFRIEND_ACT = "017";
	public static final String CM_REQUEST_GET_NEW_MESSAGE = "021";
	public static final String CM_REQUEST_RECENTCHATTINGROOMLIST_ACT = "022";	
	public static final String CM_REQUEST_GETALLMESSAGE_ACT = "023";	
	public static final String CM_REQUEST_SENDMESSAGE_ACT = "024";	
	public static final String CM_REQUEST_PUSHTOKEN_ACT = "025";	
	public static final String CM_REQUEST_CREATENEWCHATTINGROOM_ACT = "031";		
	public static final String CM_REQUEST_ADDFRIENDTOCHATTINGROOM_ACT = "032";
	public static final String CM_REQUEST_EXITCHATTINGROOM_ACT = "033";
	public static final String CM_REQUEST_DOWNLOAD_EFFECT = "052";
	public static final String CM_REQUEST_NOTIFY_EFFECT_DOWNLOAD_FINISH = "053";
	public static final String CM_REQUEST_NOTIFY_TYPING_STATE = "034";
	public static final String CM_REQUEST_UPDATEAVATARURL_ACT = "037";	
	public static final String CM_REQUEST_UPLOADSTATUS_ACT = "038";	
	public static final String CM_REQUEST_GETMESSAGEINFO_ACT = "039";	
	public static final String CM_REQUEST_EFFECTDOWNLOAD_ACT = "040";	
	public static final String CM_REQUEST_CHECK_SERVERSTATUS_ACT = "044";	
	public static final String CM_REQUEST_FRIENDREQUEST_ACT = "047";	
	public static final String CM_REQUEST_SET_FRIENDREQUEST = "046";	
	public static final String CM_REQUEST_SET_FRIENDBLOCK = "048";	
	public static final String CM_REQUEST_SEARCH_FRIENDBLOCK = "049";	
	public static final String CM_REQUEST_SEARCH_EFFECT_LIST = "051";	
	public static final String CM_REQUEST_DELETE_CHATTINGROOM = "050";	
	public static final String CM_REQUEST_DOWNLOADED_EFFECT_LIST = "054";	
	public static final String CM_REQUEST_DELETE_DOWNLOADED_EFFECT = "055";	

	/*Common Access Interface*/
	public static final int CM_WHAT_NETWORK_NOT_AVAILABLE = 10000;
	public static final int CM_WHAT_HTTP_FAIL = 10002;
	public static final int CM_WHAT_VERSION_ERR = 10003;
	
	public static final int CM_WHAT_WAITING_START = 10004;
	public static final int CM_WHAT_WAITING_END = 10005;
	//for Download
	public static final int CM_WHAT_DOWNLOAD_PROGRESS = 10001;
	
	//for Upload
	public static final int CM_WHAT_UPLOAD_PROGRESS = 10000;
	public static final int CM_WHAT_UPLOAD_SUCCESS = 10001;
	
	//for Register New Device
	public static final int CM_WHAT_REGISTER_NEW_DEVICE = 10100;
	public static final int CM_WHAT_GET_EFFECT_LIST = 10101;
	
	
	// API Server Response Data format	
	public static final String SERVER_RESPONSE_NODE_SEPARATOR = "\t";
	/**
	 * The three separators are one, two and three tabs, so each longer separator contains the
	 * shorter ones. Splitting "a\t\t\tb" on "\t" first yields a, two empty strings and b. Split on
	 * the header separator first, then the group separator, then the node separator.
	 */
	public static final String SERVER_RESPONSE_HEADER_SEPARATOR = "\t\t\t";
	public static final String SERVER_RESPONSE_GROUP_SEPARATOR = "\t\t";
	public static final String SERVER_RESPONSE_OK = "0";
	
	// colors for timebar in recording mode
	public static final int[] TIMEBAR_COLORS = {
		R.color.timebar_color1,
		R.color.timebar_color2,
		R.color.timebar_color3,
		R.color.timebar_color4
	};
	
	
	/**
	 * Returns the Japanese contact page when the default locale's language is "ja" and the other
	 * page for every other language. Locale.getDefault() is read on each call, so a locale change
	 * shows up on the next call.
	 */
	public static String getQnAUrl(){
		// Exactly one branch below always replaces this empty value, so the method never returns
		// "".
		String w_strUrl = "";
		// getLanguage gives the lowercase ISO 639 code, for example "ja" for ja_JP, so every
		// regional variant of Japanese takes the Japanese branch.
		String w_strLanguage = Locale.getDefault().getLanguage();
		// Because equals is called on the literal, a null language simply takes the else branch.
		if(("ja").equals(w_strLanguage)){
			w_strUrl = Constant.SETTING_CONTACT_US_WEB_URL_JA;
		}else{
			w_strUrl = Constant.SETTING_CONTACT_US_WEB_URL;
		}
		return w_strUrl;
	}
	
	/**
	 * Uses the same locale test as getQnAUrl to choose between the two term-of-use pages. Any
	 * non-Japanese setting, for example en_US or fr_FR, gets the English-named page.
	 */
	public static String getAgreementUrl(){
		String w_strUrl = "";
		String w_strLanguage = Locale.getDefault().getLanguage();
		if(("ja").equals(w_strLanguage)){
			w_strUrl = Constant.SETTING_TERM_OF_USE_WEB_URL_JA;
		}else{
			w_strUrl = Constant.SETTING_TERM_OF_USE_WEB_URL;
		}
		return w_strUrl;
	}
	
	/**
	 * DEVELOPER_MODE is a compile-time false, so javac folds away any branch guarded by it in the
	 * classes that read it.
	 */
	public static class Config {
		public static final boolean DEVELOPER_MODE = false;
	}
	
	//----------------------------------------------------
	// Returns the installed package's version name, or "" if it cannot be found.
	
	public static String getPackageVersion(){
		
		// Callers get this empty string when the package lookup fails.
		String version = "";
		// The application context must already be set up here. APPVERSION_13 calls this method
		// during class initialisation, so the same requirement applies to the first non-constant
		// use of Constant.
		PackageManager manager = BuzzPopApplication.getContext().getPackageManager();
		PackageInfo info;
		try {
			// Flag 0 asks only for the basic PackageInfo, without extra sections such as
			// activities or signatures; versionName is part of that basic information.
			info = manager.getPackageInfo(BuzzPopApplication.getContext().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return version;
	}
}
