/*
 * Holds the numeric result codes the server returns and turns raw response text into them and into
 * user-facing messages. A response line is split on a separator, tab by default. The plain parser
 * expects the tag in field 0 and the code in field 1. The "WithType" parser expects one extra
 * leading field, so the tag is field 1 and the code field 2. A parsed code can be passed to
 * getErrorString, which maps it to a string resource by name; every member is static and no state
 * is kept between calls.
 */
package com.garneno.buzzpop.common;

import android.content.Context;
import android.text.TextUtils;

import com.garneno.buzzpop.R;

// サーバレスポンス処理
public class ServerResponse {
    /**
     * Codes 0 to 58 and 98 to 102 each have a case in getErrorString that names a string resource;
     * a code added here without a matching case and resource falls back to the generic
     * connection-error message.
     */
    public static final int  EServerResponseOK                      = 0 ;                               //成功
    public static final int  EServerResponseInvalidParamErr         = 1 ;                               //パラメータエラー
    public static final int  EServerResponseHIDNoExistErr           = 2 ;                               //HIDが登録されていない
    public static final int  EServerResponseHIDDupExistErr          = 3 ;                               //HIDが重複登録されている
    public static final int  EServerResponseUIDDupExistErr          = 4 ;                               //UIDが重複登録されている
    public static final int  EServerResponseModelUpdateErr          = 5 ;                               //端末にたいし、モデルの更新に失敗した
    public static final int  EServerResponseUIDRegistErr            = 6 ;                               //新規登録に失敗した
    public static final int  EServerResponseHIDUpdateErr            = 7 ;                               //モデルの更新に失敗した
    public static final int  EServerResponseVideoThumbNeqErr        = 8 ;                               //動画が一致しない
    public static final int  EServerResponseVideoInsertErr          = 9 ;                               //動画テーブルに挿入に失敗した
    public static final int  EServerResponseCreateFolderErr         =10 ;                               //服裏名のフォルダーにつくりに失敗した
    public static final int  EServerResponseVideoNoFilesErr         =11 ;                               //UIDのフォルダーに動画が存在しない。
    public static final int  EServerResponseThumbNoFilesErr         =12 ;                               //UIDのフォルダーに動画サムネイルが存在しない。
    public static final int  EServerResponseVideoUpdateErr          =13 ;                               //動画更新に失敗した
    public static final int  EServerResponseVideoDeleteErr          =14 ;                               //動画削除に失敗した
    public static final int  EServerResponseVideoNoErr              =15 ;                               //該当する動画はない
    public static final int  EServerResponseHIDArrEmptyErr          =16 ;                               //HIDPacketDataの配列が空かを調べる
    public static final int  EServerResponseVideoOnceLikeErr        =17 ;                               //一度だけに「いいね」
    public static final int  EServerResponseVideoOwnErr             =18 ;                               //自分の動画はNG
    public static final int  EServerResponseUserNoErr               =19 ;                               //該当するユーザはない。
    public static final int  EServerResponseFriendInsertErr         =20 ;                               //友達挿入エラー
    public static final int  EServerResponseProfileUpdateErr        =21 ;                               //ユーザプロフィールの更新に失敗した
    public static final int  EServerResponseFriendStatusUpdateErr   =22 ;                               //友達の承認状態変更に失敗した
    public static final int  EServerResponseFriendRelationErr       =23 ;                               //既に友達関係だ
    public static final int  EServerResponseSetPushTokenErr         =24 ;                               //Push token情報の設定に失敗
    public static final int  EServerResponseNewGroupErr             =25 ;                               //グループの作成に失敗した時
    public static final int  EServerResponseNewGroupMemberErr       =26 ;                               //グループメンバーの挿入に失敗した
    public static final int  EServerResponseNewGroupAvatarErr       =27 ;                               //グループアバタの作成中に
    public static final int  EServerResponseGroupNoErr              =28 ;                               //該当するグループが存在しない。
    public static final int  EServerResponseGroupPermitErr          =29 ;                               //グループの権限がない（管理者のみので権限がある）
    public static final int  EServerResponseGroupAddMemberErr       =30 ;                               //グループメンバー追加と友達ではないメンバーを追加の場合エラー
    public static final int  EServerResponseGroupRemoveMemberErr    =31 ;                               //グループメンバー削除でメンバーの管理者を削除の場合エラー
    public static final int  EServerResponseGroupUpdateErr          =32 ;                               //グループ更新に失敗した
    public static final int  EServerResponseGroupDeleteErr          =33 ;                               //グループ削除に失敗した
    public static final int  EServerResponseChatRoomCreateErr       =34 ;                               //チャットルームの作成に失敗した
    public static final int  EServerResponseChatRoomUpdateErr       =35 ;                               //チャットルーム更新に失敗した
    public static final int  EServerResponseChatRoomRemoveErr       =36 ;                               //チャットルーム削除に失敗した
    public static final int  EServerResponseChatRoomMemCreateErr    =37 ;                               //チャットルームメンバー作成に失敗した
    public static final int  EServerResponseChatRoomMemUpdateErr    =38 ;                               //チャットルームメンバー更新に失敗した
    public static final int  EServerResponseChatRoomMemRemoveErr    =39 ;                               //チャットルームメンバー削除に失敗した
    public static final int  EServerResponseChatRoomNoErr           =40 ;                               //チャットルーム存在しない（退会した時削除されたから）
    public static final int  EServerResponseChatRoomMemNoErr        =41 ;                               //チャットルームメンバー存在しない
    public static final int  EServerResponseChatRoomNotifyErr       =42 ;                               //チャットルームの管理者のみ権限がある
    public static final int  EserverResponseProfileDuplicateErr     =43 ;                               //ログイン情報重複エラー
    /**
     * Codes 44 to 49 and 55 to 58 are named by number only, so their meaning is carried solely by
     * the comment beside each and by the matching SERVERRESPONSE_COMMUNICATION resources.
     */
    public static final int  EServerResponseCommunication44Err      =44 ;                               //バイラル送信の際にmailはnull値のエラー
    public static final int  EServerResponseCommunication45Err      =45 ;                               //バイラル送信の際にphoneNoはnull値のエラー
    public static final int  EServerResponseCommunication46Err      =46 ;                               //バイラル送信の際にFriendIDはnull値のエラー
    public static final int  EServerResponseCommunication47Err      =47 ;                               //バイラル送信の際にFriendIDはNG
    public static final int  EServerResponseCommunication48Err      =48 ;                               //バイラル送信の際にFriendIDの友達なった
    public static final int  EServerResponseCommunication49Err      =49 ;                               //承認済みの場合にはFriend(申請支援)を行う
    public static final int  EServerResponseMsgInsertErr            =50 ;                               //メッセージ登録失敗
    public static final int  EServerResponseMsgNoExistErr           =51 ;                               //メッセージデータが存在しない
    public static final int  EServerResponseMsgUpdateErr            =52 ;                               //メッセージ更新失敗
    public static final int  EServerResponseMsgChatNoErr            =53 ;                               //チャットが存在しない
    public static final int  EServerResponseNotificationNoErr       =54 ;                               //NOTIFICATIONが存在しない場合
    public static final int  EServerResponseCommunication55Err      =55 ;                               //ID重複以上でのプロフイールが存在しない
    public static final int  EServerResponseCommunication56Err      =56 ;                               //ID重複以上でのプロフイールが存在しない
    public static final int  EServerResponseCommunication57Err      =57 ;                               //チャット中ではないエラー
    public static final int  EServerResponseCommunication58Err      =58 ;                               //送信チャット者ではないエラー
    public static final int  EServerResponseCommunication98Err      =98 ;                               //サーバのロジック処理以外の例外エラー
    public static final int  EServerResponseCommunication99Err      =99 ;                               //Server Response データのFormatErr
    public static final int  EServerResponseCommunication100Err     =100;                               //データ通信エラー
    /**
     * Shares the value 100 with EServerResponseCommunication100Err, so the two are
     * indistinguishable once parsed, and getErrorString resolves 100 to the
     * SERVERRESPONSE_BAD_USER resource for both.
     */
    public static final int  EServerResponseBadUser                 =100;                               //ユーザ不正（鍵ID）
    public static final int  EServerResponseExistNewVersion         =101;                               //最新バージョンある

    public static final int  EServerResponseMaintenance             =102;                               //メンテアップ

    /**
     * Returned by both multi-field parsers when the response has too few fields or its tag field
     * does not match. This lets callers tell a foreign or truncated response (MIN_VALUE) from a
     * matched response whose code field is not a number (-1).
     */
    public static final int  EServerResponseInvalidResponseCode     = Integer.MIN_VALUE ;               //無効コード
    /**
     * Equals Integer.MIN_VALUE + 1, so it never collides with EServerResponseInvalidResponseCode
     * or with any non-negative server code.
     */
    public static final int  EServerResponseParsingError            = -Integer.MAX_VALUE;
    /**
     * Number of leading characters the single-argument parseResponseHearder takes as the header.
     */
    public static final int  SERVER_RESPONSE_HEADER_LENGTH          = 3 ;
    /**
     * Returned by the single-argument parsers when the response is too short to hold a header.
     */
    public static final String STRING_EMPTY                         = "";

    /**
     * Splits on a tab by delegating to the three-argument overload, which logs the response again,
     * so each call writes two log lines.
     */
    public static int parseResponseHearder(String strHeader, String strTag) {

        LogUtils.LogCat("BZP SERVER: ACT : " + strTag + ", RESPONSE : " + strHeader);
        return parseResponseHearder(strHeader, "\t", strTag);

    }

    /**
     * strSplit is passed to String.split, so it is read as a regular expression, and characters
     * such as "|" or "." must be escaped. With a tab separator and tag LOGIN:
     * "LOGIN<tab>0<tab>abc" gives 0, "LOGIN<tab>x" gives -1, and "OTHER<tab>0" or plain "LOGIN"
     * gives Integer.MIN_VALUE.
     */
    public static int parseResponseHearder(String strHeader, String strSplit, String strTag) {

        LogUtils.LogCat("BZP SERVER: ACT : " + strTag + ", RESPONSE : " + strHeader);
        // A null strHeader throws NullPointerException here, outside the try block. split drops
        // trailing empty fields, so "LOGIN<tab>" yields one element and is treated as unmatched.
        String[] arrResults = strHeader.split(strSplit);

        int nRetCode = EServerResponseInvalidResponseCode;
        // 先頭の要素がタグと一致する場合のみ解析する
        if (arrResults.length >= 2 && arrResults[0].equals(strTag)) {
            // From here on a failure yields -1 rather than the invalid sentinel, which marks that
            // the tag did match.
            nRetCode = -1;
            // レスポンスコード
            try {
                // Integer.valueOf rejects surrounding whitespace and values outside the int range;
                // each such case lands in the catch and yields -1.
                nRetCode = Integer.valueOf(arrResults[1]);
            } catch (Exception ex) {
                nRetCode = -1;
            }
        }
        return nRetCode;

    }


    /**
     * Works like the tab overload of parseResponseHearder, for responses with one extra leading
     * field; it also logs once here and once in the overload it calls.
     */
    public static int parseResponseHearderWithType(String strHeader, String strTag) {

        LogUtils.LogCat("BZP SERVER: ACT : " + strTag + ", RESPONSE : " + strHeader);
        return parseResponseHearderWithType(strHeader, "\t", strTag);
    }

    /**
     * Field 0 is not examined; only field 1 is compared with strTag, and only field 2 is parsed.
     * With tag LOGIN: "A<tab>LOGIN<tab>3" gives 3, "A<tab>LOGIN" gives Integer.MIN_VALUE because
     * there are fewer than three fields, and "A<tab>LOGIN<tab>NG" gives -1.
     */
    public static int parseResponseHearderWithType(String strHeader, String strSplit, String strTag) {

        LogUtils.LogCat("BZP SERVER: ACT : " + strTag + ", RESPONSE : " + strHeader);
        String[] arrResults = strHeader.split(strSplit);

        int nRetCode = EServerResponseInvalidResponseCode;
        // 2番目の要素がタグと一致する場合のみ解析する
        if (arrResults.length >= 3 && arrResults[1].equals(strTag)) {
            nRetCode = -1;
            // レスポンスコード
            try {
                nRetCode = Integer.valueOf(arrResults[2]);
            } catch (Exception ex) {
                nRetCode = -1;
            }
        }
        return nRetCode;

    }


    /**
     * Returns the first SERVER_RESPONSE_HEADER_LENGTH characters, but only when the response is
     * strictly longer than that. "OK<tab>data" gives "OK<tab>", while a response of exactly three
     * characters such as "000" gives the empty string. A null response throws
     * NullPointerException.
     */
    public static String parseResponseHearder(String strReponse) {

        String strHeader = STRING_EMPTY;
        if(strReponse.length() > SERVER_RESPONSE_HEADER_LENGTH)
            strHeader = strReponse.substring(0, SERVER_RESPONSE_HEADER_LENGTH);
        return strHeader ;


    }

    /**
     * Returns just the first character, or the empty string for an empty response. Unlike the
     * three-character variant, a response of exactly that length is returned whole.
     */
    public static String parseResponseHearderWithType(String strReponse) {

        String strHeader = STRING_EMPTY;
        if(strReponse.length() > 0)
            strHeader = strReponse.substring(0, 1);
        return strHeader ;

    }


    /**
     * Builds a user-facing message for a server code. The connection-error message is loaded first
     * as the fallback. Known codes replace it with a resource looked up by name at runtime, so the
     * current locale's translation is used. Codes 59 to 97, anything above 102, and negative
     * values such as -1 or Integer.MIN_VALUE from the parsers return the fallback. Code 0 also
     * maps to a resource, so callers get a message even on success.
     */
    public static String getErrorString(Context context, int nErrorCode){
        // ex. SERVERRESPONSE_VIDEONO
        String w_strErrorCode = "";

        String w_strReturn;

        // Loaded on every call, even when a specific message replaces it below.
        w_strReturn = context.getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION);


        // The case labels are literals rather than the constants above, so changing a constant's
        // value does not update this table.
        switch(nErrorCode){
            case 0:
                w_strErrorCode = "SERVERRESPONSE_SUCCESS";
                break;
            case 1:
                w_strErrorCode = "SERVERRESPONSE_INVALIDPARAM";
                break;
            case 2:
                w_strErrorCode = "SERVERRESPONSE_HIDNOEXIST";
                break;
            case 3:
                w_strErrorCode = "SERVERRESPONSE_HIDDUPEXIST";
                break;
            case 4:
                w_strErrorCode = "SERVERRESPONSE_UIDDUPEXIST";
                break;
            case 5:
                w_strErrorCode = "SERVERRESPONSE_MODELUPDATE";
                break;
            case 6:
                w_strErrorCode = "SERVERRESPONSE_UIDREGIST";
                break;
            case 7:
                w_strErrorCode = "SERVERRESPONSE_HIDUPDATE";
                break;
            case 8:
                w_strErrorCode = "SERVERRESPONSE_VIDEOTHUMBNEQ";
                break;
            case 9:
                w_strErrorCode = "SERVERRESPONSE_VIDEOINSERT";
                break;
            case 10:
                w_strErrorCode = "SERVERRESPONSE_CREATEFOLDER";
                break;
            case 11:
                w_strErrorCode = "SERVERRESPONSE_VIDEONOFILES";
                break;
            case 12:
                w_strErrorCode = "SERVERRESPONSE_THUMBNOFILES";
                break;
            case 13:
                w_strErrorCode = "SERVERRESPONSE_VIDEOUPDATE";
                break;
            case 14:
                w_strErrorCode = "SERVERRESPONSE_VIDEODELETE";
                break;
            case 15:
                w_strErrorCode = "SERVERRESPONSE_VIDEONO";
                break;
            case 16:
                w_strErrorCode = "SERVERRESPONSE_HIDARREMPTY";
                break;
            case 17:
                w_strErrorCode = "SERVERRESPONSE_VIDEOONCELIKE";
                break;
            case 18:
                w_strErrorCode = "SERVERRESPONSE_VIDEOOWN";
                break;
            case 19:
                w_strErrorCode = "SERVERRESPONSE_USERNO";
                break;
            case 20:
                w_strErrorCode = "SERVERRESPONSE_FRIENDINSERT";
                break;
            case 21:
                w_strErrorCode = "SERVERRESPONSE_PROFILEUPDATE";
                break;
            case 22:
                w_strErrorCode = "SERVERRESPONSE_FRIENDSTATUSUPDATE";
                break;
            case 23:
                w_strErrorCode = "SERVERRESPONSE_FRIENDRELATION";
                break;
            case 24:
                w_strErrorCode = "SERVERRESPONSE_SETPUSHTOKEN";
                break;
            case 25:
                w_strErrorCode = "SERVERRESPONSE_NEWGROUP";
                break;
            case 26:
                w_strErrorCode = "SERVERRESPONSE_NEWGROUPMEMBER";
                break;
            case 27:
                w_strErrorCode = "SERVERRESPONSE_NEWGROUPAVATAR";
                break;
            case 28:
                w_strErrorCode = "SERVERRESPONSE_GROUPNO";
                break;
            case 29:
                w_strErrorCode = "SERVERRESPONSE_GROUPPERMIT";
                break;
            case 30:
                w_strErrorCode = "SERVERRESPONSE_GROUPADDMEMBER";
                break;
            case 31:
                w_strErrorCode = "SERVERRESPONSE_GROUPREMOVEMEMBER";
                break;
            case 32:
                w_strErrorCode = "SERVERRESPONSE_GROUPUPDATE";
                break;
            case 33:
                w_strErrorCode = "SERVERRESPONSE_GROUPDELETE";
                break;
            case 34:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMCREATE";
                break;
            case 35:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMUPDATE";
                break;
            case 36:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMREMOVE";
                break;
            case 37:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMMEMCREATE";
                break;
            case 38:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMMEMUPDATE";
                break;
            case 39:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMMEMREMOVE";
                break;
            case 40:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMNO";
                break;
            case 41:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMMEMNO";
                break;
            case 42:
                w_strErrorCode = "SERVERRESPONSE_CHATROOMNOTIFY";
                break;
            case 43:
                w_strErrorCode = "SERVERRESPONSE_PROFILEDUPLICATE";
                break;
            case 44:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION44";
                break;
            case 45:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION45";
                break;
            case 46:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION46";
                break;
            case 47:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION47";
                break;
            case 48:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION48";
                break;
            case 49:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION49";
                break;
            case 50:
                w_strErrorCode = "SERVERRESPONSE_MSGINSERT";
                break;
            case 51:
                w_strErrorCode = "SERVERRESPONSE_MSGNOEXIST";
                break;
            case 52:
                w_strErrorCode = "SERVERRESPONSE_MSGUPDATE";
                break;
            case 53:
                w_strErrorCode = "SERVERRESPONSE_MSGCHATNO";
                break;
            case 54:
                w_strErrorCode = "SERVERRESPONSE_NOTIFICATIONNO";
                break;
            case 55:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION55";
                break;
            case 56:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION56";
                break;
            case 57:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION57";
                break;
            case 58:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION58";
                break;
            case 98:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION98";
                break;
            case 99:
                w_strErrorCode = "SERVERRESPONSE_COMMUNICATION99";
                break;
            // Covers both EServerResponseCommunication100Err and EServerResponseBadUser, which
            // share this value.
            case 100:
                w_strErrorCode = "SERVERRESPONSE_BAD_USER";
                break;
            case 101:
                w_strErrorCode = "SERVERRESPONSE_EXIST_NEW_VERSION";
                break;
            case 102:
                w_strErrorCode = "SERVERRESPONSE_MAINTENANCE";
                break;
            default:
                break;
        }

        // 言語に合わせて動的に変換
        if(!TextUtils.isEmpty(w_strErrorCode)) {
            // getIdentifier returns 0 when no string resource has this name, and getString(0) then
            // throws Resources.NotFoundException. Every name in the switch must therefore exist
            // among the app's string resources, a link the compiler does not check.
            int resId = context.getResources().getIdentifier(w_strErrorCode, "string", context.getPackageName());
            w_strReturn = context.getResources().getString(resId);
        }

        return w_strReturn;
    }

}
