/*
 * Feeds a ListView from two lists: sent friend requests fill the first rows and friends fill the
 * rest, and the first row of each section carries a title bar. getView reuses or inflates a cell,
 * binds its widgets into adapter fields, and then sizes and fills that cell. These fields hold
 * only the cell currently being bound, so the binding step must run before the filling step. Sizes
 * scale from Constant.SCREENHEIGHT over 1136 and Constant.SCREENWIDTH over 640. A row with a blank
 * avatar URL shows a stock photo; otherwise a new ThumbnailLoader loads the avatar.
 */
package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.MessageMainActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.dataclass.FriendItemInfo;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter {
    /**
     * Layout weights: 45 for the title bar and 115 for the row body; 800 is a width in units of
     * screen width over 640.
     */
    private final int LLY_FAVORITE_WEIGHT = 45;
    private final int LLY_LIST_DATA_H_WEIGHT = 115;
    private final int LLY_FRIEND_INFO_W_WEIGHT = 800;

    private MessageMainActivity mContext;
    private LayoutInflater m_inflater;
    private int m_layout;
    private ArrayList<FriendItemInfo> m_arrFriendList;
    private ArrayList<FriendRequestTwitterFacebookItemInfo> m_arrFriendRequestSendList;
    private int m_nThumbBoundSize;
    private ThumbnailLoader m_objThumbnailLoader;
    private LinearLayout m_llyRequest;
    private TextView m_tvRequest;
    private LinearLayout m_llyListCell;
    private LinearLayout m_llyFriendInfo;
    private TextView m_tvNick;
    private CircleImageView m_ivAvatar;

    public FriendAdapter(Context con, ArrayList<FriendRequestTwitterFacebookItemInfo> arrFriendRequestSendList,
                         ArrayList<FriendItemInfo> arrFriendList) {
        // The context must be a MessageMainActivity, or this cast throws.
        mContext = (MessageMainActivity) con;
        m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both lists are kept as given, so later edits by the caller change what getCount and
        // getView see.
        m_arrFriendList = arrFriendList;
        m_arrFriendRequestSendList = arrFriendRequestSendList;
    }

    @Override
    public int getCount() {
        // For example, 2 sent requests and 3 friends give 5 rows: positions 0–1 are requests and
        // 2–4 are friends.
        return m_arrFriendList.size() + m_arrFriendRequestSendList.size();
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

        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_friendmain, parent, false);
        }

        // The widget fields are shared across rows, so they are looked up again on every call to
        // point at this cell.
        inflateWidgets(convertView, position);
        setDataToView(position);
        return convertView;
    }

    private void inflateWidgets(View convertView, int postion) {
        m_llyRequest = (LinearLayout) convertView.findViewById(R.id.lly_messagemain_friend_listcell_request);
        m_tvRequest = (TextView) convertView.findViewById(R.id.tv_messagemain_friend_listcell_request);
        m_llyListCell = (LinearLayout) convertView.findViewById(R.id.lly_messagemain_friend_listcell);
        m_llyFriendInfo = (LinearLayout) convertView.findViewById(R.id.lly_messagemain_friend_listcell_friendinfo);
        m_tvNick = (TextView) convertView.findViewById(R.id.tv_messagemain_friend_listcell_name);
        m_ivAvatar = (CircleImageView) convertView.findViewById(R.id.civ_messagemain_friend_listcell_avatar);

        procSetTextSize();
    }

    private void procSetTextSize(){
        Util.setFontSize(m_tvRequest, 6.0F);
        Util.setFontSize(m_tvNick, 6.0F);
    }

    private void setDataToView(int position) {
        LinearLayout.LayoutParams llyFavoriteParams = (LinearLayout.LayoutParams) m_llyRequest.getLayoutParams();
        LinearLayout.LayoutParams llyListCellParams = (LinearLayout.LayoutParams) m_llyListCell.getLayoutParams();

        if (position == 0) {
            m_tvRequest.setText(R.string.FRIEND_REQUEST_SEND_TITLE);
        }
        // With no sent requests, position 0 matches both checks, and this later text (the friend
        // title with the count) wins.
        if (position == m_arrFriendRequestSendList.size()) {
            String title = mContext.getString(R.string.FRIEND) + "(" + m_arrFriendList.size() + ")";
            m_tvRequest.setText(title);
        }

        // Only the first cell of each section shows the section title bar
        if (position == 0 || position == m_arrFriendRequestSendList.size()) {
            llyFavoriteParams.weight = LLY_FAVORITE_WEIGHT;
        } else {
            llyFavoriteParams.weight = 0;
        }

        // This is negative for request rows, but it is only read in the friend branch below.
        int friendIndex = position - m_arrFriendRequestSendList.size();
        // A header row sums to 45 + 115 = 160, so on a 1136-pixel-high screen it is 160 px tall;
        // other rows are 115 px.
        float updateWeightSum = LLY_LIST_DATA_H_WEIGHT + llyFavoriteParams.weight;
        llyListCellParams.height = (int) (Constant.SCREENHEIGHT * updateWeightSum / 1136.0F);
        // Setting the weight sum to the same total gives the title bar 45/160 of a header row and
        // nothing elsewhere.
        m_llyListCell.setWeightSum(updateWeightSum);
        m_llyListCell.setLayoutParams(llyListCellParams);
        m_llyRequest.setLayoutParams(llyFavoriteParams);

        LinearLayout.LayoutParams llyFriendInfoParams = (LinearLayout.LayoutParams) m_llyFriendInfo.getLayoutParams();
        // Integer math multiplies first: a 1080-pixel width gives 1080 * 800 / 640 = 1350.
        llyFriendInfoParams.width = Constant.SCREENWIDTH * LLY_FRIEND_INFO_W_WEIGHT / 640;
        m_llyFriendInfo.setLayoutParams(llyFriendInfoParams);

        if (position < m_arrFriendRequestSendList.size()){
            m_tvNick.setText(m_arrFriendRequestSendList.get(position).name);
            // A whitespace-only URL counts as blank.
            if (!m_arrFriendRequestSendList.get(position).avatar_url.trim().equals("")) {
                ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mContext, false);
                objThumbnailLoader.loadThumbnail(m_arrFriendRequestSendList.get(position).avatar_url, m_ivAvatar);
            }
            else {
                // Setting the stock image also replaces any avatar left in a recycled cell.
                m_ivAvatar.setImageResource(R.drawable.photo);
            }
        }
        else {
            m_tvNick.setText(m_arrFriendList.get(friendIndex).name);
            if (!m_arrFriendList.get(friendIndex).avatar_url.trim().equals("")) {
                ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mContext, false);
                objThumbnailLoader.loadThumbnail(m_arrFriendList.get(friendIndex).avatar_url, m_ivAvatar);
            }
            else {
                m_ivAvatar.setImageResource(R.drawable.photo);
            }
        }
    }
}
