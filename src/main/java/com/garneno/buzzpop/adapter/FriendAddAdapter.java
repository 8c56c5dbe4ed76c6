/*
 * Fills the friend-add list: received friend requests come first, then the results of the tab the
 * activity reports as current, with lists 0, 1 and 2 of the bottom data used for ID search,
 * Twitter and Facebook. getView binds the recycled cell's widgets into adapter fields.
 * setDataToView then sets the title bar, resets the cell to a normal row, and fills it from a
 * request or a result. A null result shows a message row instead. The add and delete icons carry
 * the row position as a tag. Clicks turn that position back into a request or result index and
 * call into the activity. Row heights scale from screen height over 1136.
 */
package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.FriendAddActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;

import java.util.ArrayList;

public class FriendAddAdapter extends BaseAdapter {
    /**
     * Row body weights: 115 for a normal row and 455 for a message row; the title bar adds 45 on
     * section starts.
     */
    private final int LLY_REQUEST_WEIGHT = 45;
    private final int LLY_LIST_DATA_WEIGHT = 115;
    private final int LLY_LIST_MESSAGE_WEIGHT = 455;

    /**
     * Status codes arrive as strings and are compared with equals.
     */
    private final String STATUS_NEW_USER = "0";
    private final String STATUS_FRIEND = "1";
    private final String STATUS_SENT_REQUEST = "2";
    private final String STATUS_RECIEVED_REQUEST = "3";

    /**
     * Indexed by procGetTabIndex, so this order must match the activity's tab indexes.
     */
    private final int[] TAB_NAME_IDS = {R.string.ID_SEARCH, R.string.TWITTER_SEARCH_RESULT,
            R.string.FACEBOOK_SEARCH_RESULT};

    private FriendAddActivity mContext;
    private LayoutInflater m_inflater;
    private ArrayList<ArrayList<FriendRequestTwitterFacebookItemInfo>> m_arrBottomDataList;
    private ArrayList<FriendRequestTwitterFacebookItemInfo> m_arrFriendRequestRecieveList;

    private LinearLayout m_llyRequest;
    private LinearLayout m_llyListCell;
    private LinearLayout m_llyData;
    private TextView m_tvName, m_tvSearchFailMessage;
    private CircleImageView m_ivAvatar;
    private ImageView m_ivAdd, m_ivDelete;
    private Button m_btnLink;
    private TextView m_tvRequest;

    public FriendAddAdapter(Context con, ArrayList<FriendRequestTwitterFacebookItemInfo> arrFriendRequestRecieveList,
                            ArrayList<ArrayList<FriendRequestTwitterFacebookItemInfo>> arrBottomDataList) {

        // The context must be a FriendAddActivity, or this cast throws.
        mContext = (FriendAddActivity) con;
        m_arrBottomDataList = arrBottomDataList;
        m_arrFriendRequestRecieveList = arrFriendRequestRecieveList;
        m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int size = m_arrFriendRequestRecieveList.size();
        // The count follows the current tab. For example, 1 request and 3 Twitter results give 4
        // rows. A null result entry still counts as a row.
        return size + m_arrBottomDataList.get(mContext.procGetTabIndex()).size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Add and delete tags hold the row position set in setDataToView; it is read back
            // through toString and Integer.valueOf.
            switch (v.getId()) {
                case R.id.iv_friendadd_listcell_delete:
                    procDelete(Integer.valueOf(v.getTag().toString()));
                    break;
                case R.id.iv_friendadd_listcell_plus:
                    procPlus(Integer.valueOf(v.getTag().toString()));
                    break;
                case R.id.btn_friendadd_listcell_link:
                      mContext.procGoToSetting();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_friendadd, parent, false);
        }

        // Widget fields are shared across rows, so they are rebound to this cell before any data
        // is set.
        inflateWidgets(convertView);
        setDataToView(position);
        return convertView;
    }


    private void inflateWidgets(View convertView) {
        m_llyRequest = (LinearLayout) convertView.findViewById(R.id.lly_friendadd_listcell_request);
        m_llyListCell = (LinearLayout) convertView.findViewById(R.id.lly_friendadd_listcell);
        m_llyData = (LinearLayout) convertView.findViewById(R.id.lly_friendadd_listcell_userinfo);
        m_tvName = (TextView) convertView.findViewById(R.id.tv_friendadd_listcell_name);
        m_tvRequest = (TextView) convertView.findViewById(R.id.tv_friendadd_listcell_request);
        m_ivAvatar = (CircleImageView) convertView.findViewById(R.id.civ_friendadd_listcell_avatar);
        m_ivAdd = (ImageView) convertView.findViewById(R.id.iv_friendadd_listcell_plus);
        m_ivDelete = (ImageView) convertView.findViewById(R.id.iv_friendadd_listcell_delete);
        m_tvSearchFailMessage = (TextView) convertView.findViewById(R.id.tv_friendadd_listcell_searchfail);
        m_btnLink = (Button) convertView.findViewById(R.id.btn_friendadd_listcell_link);

        // Each icon gets both a touch listener and the shared click listener.
        m_ivAdd.setOnTouchListener(Util.touchListener );
        m_ivDelete.setOnTouchListener(Util.touchListener);
        m_ivAdd.setOnClickListener(mOnClickListener);
        m_ivDelete.setOnClickListener(mOnClickListener);
        m_btnLink.setOnClickListener(mOnClickListener);

        procSetTextSize();
    }

    private void procSetTextSize(){
        Util.setFontSize(m_tvName, 6.0F);
        Util.setFontSize(m_tvRequest, 6.0F);
        Util.setFontSize(m_tvSearchFailMessage, 6.0F);
        Util.setFontSize(m_btnLink, 6.0F);
    }

    /**
     * Sets a row's total height from the body weight plus the title weight already set by
     * procSetTitleBar, so that call must come first. For example, a message header row is 455 + 45
     * = 500, giving SCREENHEIGHT * 500 / 1136.
     */
    private void procSetListCellHeight(int weight){
        LinearLayout.LayoutParams llyListCellParams = (LinearLayout.LayoutParams) m_llyListCell.getLayoutParams();
        LinearLayout.LayoutParams llyRequestParams = (LinearLayout.LayoutParams) m_llyRequest.getLayoutParams();
        LinearLayout.LayoutParams llyDatatParams = (LinearLayout.LayoutParams) m_llyData.getLayoutParams();

        float updateWeightSum = weight + llyRequestParams.weight;
        llyListCellParams.height = (int) (Constant.SCREENHEIGHT * updateWeightSum / 1136.0F);
        m_llyListCell.setWeightSum(updateWeightSum);
        m_llyListCell.setLayoutParams(llyListCellParams);
        llyDatatParams.weight = weight;
        m_llyData.setLayoutParams(llyDatatParams);
    }

    /**
     * Recycled cells may still show a message-row layout, so visibility, background, divider color
     * and height are restored to a normal row first.
     */
    private void procInitializeWidgets(){
        m_ivAdd.setVisibility(View.VISIBLE);
        m_ivDelete.setVisibility(View.VISIBLE);
        m_ivAvatar.setVisibility(View.VISIBLE);
        m_tvName.setVisibility(View.VISIBLE);
        m_tvSearchFailMessage.setVisibility(View.INVISIBLE);
        m_btnLink.setVisibility(View.INVISIBLE);
        m_llyData.setBackgroundResource(R.drawable.messagemain_friend_listcell_base);
        mContext.procSetListDividerColor(mContext.getResources().getColor(R.color.timebar_color2));

        procSetListCellHeight(LLY_LIST_DATA_WEIGHT);
    }

    private void procSetTitleBar(int paramPosition){
        LinearLayout.LayoutParams llyRequestParams = (LinearLayout.LayoutParams) m_llyRequest.getLayoutParams();

        if (paramPosition == 0) {
            // With requests present, the title shows their count, for example the title followed
            // by "(2)".
            if (m_arrFriendRequestRecieveList.size() > 0)
                m_tvRequest.setText( mContext.getResources().getString(R.string.FRIEND_REQUEST_RECIEVE_TITLE)
                        + "(" + m_arrFriendRequestRecieveList.size() + ")");
            else
                m_tvRequest.setText(R.string.FRIEND_REQUEST_RECIEVE_TITLE);
        }
        // With no received requests, position 0 matches both checks and the tab name wins.
        if (paramPosition == m_arrFriendRequestRecieveList.size()) {
            m_tvRequest.setText(TAB_NAME_IDS[mContext.procGetTabIndex()]);
        }

        // Only the first cell of each section shows the section title bar
        if (paramPosition == 0 || paramPosition == m_arrFriendRequestRecieveList.size())
            llyRequestParams.weight = LLY_REQUEST_WEIGHT;
        else
            llyRequestParams.weight = 0;

        m_llyRequest.setLayoutParams(llyRequestParams);
    }

    /**
     * Received request rows always show delete and an enabled add.
     */
    private void procSetRequestRecivedList(int paramPosition){
        m_ivDelete.setVisibility(View.VISIBLE);
        Util.setEnableState(m_ivAdd, true);

        FriendRequestTwitterFacebookItemInfo w_objUser = m_arrFriendRequestRecieveList.get(paramPosition);
        m_tvName.setText(w_objUser.name);

        if (!w_objUser.avatar_url.trim().equals("")) {
            ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mContext, false);
            objThumbnailLoader.loadThumbnail(w_objUser.avatar_url, m_ivAvatar);
        } else
            m_ivAvatar.setImageResource(R.drawable.photo);
    }

    private void procSetBottomList(int paramPosition){
        int friendIndex = paramPosition - m_arrFriendRequestRecieveList.size();
        FriendRequestTwitterFacebookItemInfo w_objUser = m_arrBottomDataList
                .get(mContext.procGetTabIndex()).get(friendIndex);
        // Received requests (3) keep delete and an enabled add. Sent requests (2) and friends (1)
        // hide delete and disable add. Any other status, such as new user (0), hides delete and
        // enables add.
        if(!w_objUser.status.equals(STATUS_RECIEVED_REQUEST)){
            m_ivDelete.setVisibility(View.INVISIBLE);
            if(w_objUser.status.equals(STATUS_SENT_REQUEST) || w_objUser.status.equals(STATUS_FRIEND))
                Util.setEnableState(m_ivAdd, false);
             else
                Util.setEnableState(m_ivAdd, true);
        }else{
            m_ivDelete.setVisibility(View.VISIBLE);
            Util.setEnableState(m_ivAdd, true);
        }
        m_tvName.setText(w_objUser.name);

        if(!w_objUser.avatar_url.trim().equals("")){
            ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mContext, false);
            objThumbnailLoader.loadThumbnail(w_objUser.avatar_url, m_ivAvatar);
        }else
            m_ivAvatar.setImageResource(R.drawable.photo);
    }

    /**
     * Shows the not-linked message for a social tab. The link button to settings appears only off
     * the ID-search tab. The background and list divider are cleared with color 0, which is
     * transparent.
     */
    private void procShowSearchFailMessageFbTw(String message){
        m_ivAdd.setVisibility(View.INVISIBLE);
        m_ivDelete.setVisibility(View.INVISIBLE);
        m_ivAvatar.setVisibility(View.INVISIBLE);
        m_tvName.setVisibility(View.INVISIBLE);
        m_tvSearchFailMessage.setVisibility(View.VISIBLE);
        if(!mContext.isIdSearchTab()){
            m_btnLink.setVisibility(View.VISIBLE);
        }
        m_tvSearchFailMessage.setText(message);
        m_llyData.setBackgroundColor(0);
        mContext.procSetListDividerColor(0);

        procSetListCellHeight(LLY_LIST_MESSAGE_WEIGHT);
    }

    /**
     * Shows the activity's no-user text over a cleared row, with no link button.
     */
    private void procShowSearchFailMessage(){
        m_ivAdd.setVisibility(View.INVISIBLE);
        m_ivDelete.setVisibility(View.INVISIBLE);
        m_ivAvatar.setVisibility(View.INVISIBLE);
        m_tvName.setVisibility(View.INVISIBLE);
        m_tvSearchFailMessage.setVisibility(View.VISIBLE);
        m_tvSearchFailMessage.setText(mContext.procGetNonUserString());
        m_llyData.setBackgroundColor(0);
        mContext.procSetListDividerColor(0);

        procSetListCellHeight(LLY_LIST_MESSAGE_WEIGHT);
    }

    private void setDataToView(int paramPosition) {
        procSetTitleBar(paramPosition);

        procInitializeWidgets();
        if (paramPosition < m_arrFriendRequestRecieveList.size())
            procSetRequestRecivedList(paramPosition);
        else{
            int friendIndex =  paramPosition - m_arrFriendRequestRecieveList.size();
            FriendRequestTwitterFacebookItemInfo w_objUser = m_arrBottomDataList
                    .get(mContext.procGetTabIndex()).get(friendIndex);

            // A null entry marks an empty search result
            if(w_objUser == null){
                // A missing link flag reads as false, which shows the not-linked message.
                SharedPreferencesMgr prefMgr = new SharedPreferencesMgr(mContext);
                if(mContext.isTwitterSearchTab()){
                    boolean isTwitterLink = prefMgr.getBooleanData("TWITTER_LINK", false);
                    if(!isTwitterLink) {
                        procShowSearchFailMessageFbTw(mContext.getString(R.string.ADDFRIEND_TWITTER_FAIL_NOALLOWED));
                        // Returning here skips the tag setting below; both icons are hidden on
                        // this row.
                        return;
                    }
                    else
                        procShowSearchFailMessage();
                }else if(mContext.isFacebookSearchTab()){
                    boolean isFacebookLink = prefMgr.getBooleanData("FACEBOOK_LINK", false);
                    if(!isFacebookLink) {
                        procShowSearchFailMessageFbTw(mContext.getString(R.string.ADDFRIEND_FACEBOOK_FAIL_NOALLOWED));
                        return;
                    }
                    else
                        procShowSearchFailMessage();
                }else{
                    procShowSearchFailMessage();
                }
            }
            else
                procSetBottomList(paramPosition);
        }

        // Both icons record the row position for the click handler.
        m_ivAdd.setTag(paramPosition);
        m_ivDelete.setTag(paramPosition);
    }

    /**
     * Rows within the received list call accept with their own index. Twitter and Facebook rows
     * pass the result index; for example, with 2 requests, row 4 gives 2.
     */
    private void procPlus(int index){
        if (index < m_arrFriendRequestRecieveList.size()) {
            mContext.procRequestForAcceptFriendRequestRecieved(index);
        }
        else {
            int bottomIndex = index - m_arrFriendRequestRecieveList.size();
            if(mContext.isIdSearchTab()){
                // The ID-search tab reads the first entry of list 0 whatever row was tapped. A new
                // user sends a request; any other status calls accept with the row position.
                FriendRequestTwitterFacebookItemInfo objUser =
                        m_arrBottomDataList.get(0).get(0);
                if(objUser != null){
                    if(objUser.status.equals(STATUS_NEW_USER)){
                        mContext.procRequestForSendFriendRequest();
                    }
                    else{
                        mContext.procRequestForAcceptFriendRequestRecieved(index);
                    }
                }
            }else if(mContext.isTwitterSearchTab()){
                mContext.procAddTwitter(bottomIndex);
            }else{
                mContext.procAddFacebook(bottomIndex);
            }
        }
    }

    /**
     * Received rows are refused by index. For result rows, refuse is called with the row position
     * only when the tab's entry is non-null; the ID-search tab checks its first entry.
     */
    private void procDelete(int index){

        if (index < m_arrFriendRequestRecieveList.size()) {
            mContext.procRequestForRefuseFriendRequestRecieved(index);
        }
        else{
            int bottomIndex = index - m_arrFriendRequestRecieveList.size();
            if(mContext.isIdSearchTab()){
                FriendRequestTwitterFacebookItemInfo objUser =
                        m_arrBottomDataList.get(0).get(0);
                if(objUser != null)
                    mContext.procRequestForRefuseFriendRequestRecieved(index);
            }
            else if(mContext.isFacebookSearchTab()){
                FriendRequestTwitterFacebookItemInfo objUser =
                        m_arrBottomDataList.get(2).get(bottomIndex);
                if(objUser != null)
                    mContext.procRequestForRefuseFriendRequestRecieved(index);
            }else if(mContext.isTwitterSearchTab()){
                FriendRequestTwitterFacebookItemInfo objUser =
                        m_arrBottomDataList.get(1).get(bottomIndex);
                if(objUser != null)
                    mContext.procRequestForRefuseFriendRequestRecieved(index);
            }
        }
    }
}
