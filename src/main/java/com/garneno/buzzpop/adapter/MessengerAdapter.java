/*
 * Feeds a chat list with one row per MessageItemInfo, inflating a sent-row or received-row layout
 * depending on whether send_or_recv is "s". getView looks up the row's widgets into member fields
 * and sets m_bIsSendMessage, and setDataToView then reads those same fields, so both must run for
 * one position before the next row is built. Sizes are scaled from Constant.SCREENHEIGHT and
 * SCREENWIDTH against a 640x1136 reference. Photo and video messages show a tappable thumbnail,
 * other types show emoji text, and received messages get a relative time label. The activity can
 * give one row its own alpha by setting its index and value before the list redraws.
 */
package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garneno.buzzpop.MessengerActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.dataclass.MessageItemInfo;
import com.garneno.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class MessengerAdapter extends BaseAdapter {

    /**
     * Held as the concrete activity because rows call its showMediaContent and
     * procGetCurServerTime and read its strings.
     */
    private MessengerActivity mActivity;
    private LayoutInflater m_inflater;

    private ArrayList<MessageItemInfo> m_arrMessageList;

    /**
     * These widget fields are overwritten on every getView call and only describe the row
     * currently being bound.
     */
    private LinearLayout m_llyListCell;
    private LinearLayout m_llyMessage;
    private EmojiconTextView m_etvMessage;
    private TextView m_tvTime;
    private ImageView m_ivMediaThumbImage;
    private FrameLayout m_flyMediaThumbImage;
    private LinearLayout m_llyPlay;

    private CircleImageView m_ivAvatar;
    private TextView m_tvNick;
    private ProgressBar m_progressbar;

    /**
     * Set per row in getView and read again in setDataToView to pick the sent or received branch.
     */
    private boolean m_bIsSendMessage;

    /**
     * Only the row at this index receives m_fAlphaValue; every other row is drawn at full opacity.
     */
    private int m_iDisappearingMsgIndex;

    private float m_fAlphaValue;

    private final int FONT_COUNT = 4;

    /**
     * Layout weights are pixel sizes on a 1136-high or 640-wide reference screen, scaled by
     * integer division, e.g. 1920 * 40 / 1136 = 67.
     */
    private final int NAME_WEIGHT = 50;
    private final int TIME_WEIGHT = 40;
    private final int AVATAR_WEIGHT = 70;

    private final int MINHEIGHT_WEIGHT = 70;
    private final int MAXWIDTH_WEIGHT = 430;

    private final int LLY_THUMBIMAGE_WEIGHT = 150;

    /**
     * Second counts used to bucket a received message's age into minutes, hours or older.
     */
    private final long HOUR_TIMESECOND = 3600;
    private final long MINUTE_TIMESECOND = 60;
    private final long DAY_TIMESECOND = 86400;

    public MessengerAdapter(Context con, ArrayList<MessageItemInfo> messageList) {
        super();

        mActivity = (MessengerActivity)con;

        m_inflater = (LayoutInflater) con.getSystemService(con.LAYOUT_INFLATER_SERVICE);
        m_arrMessageList = messageList;

        // Starting at 1.0 keeps the default index 0 row fully opaque until the activity sets a
        // real value.
        m_fAlphaValue = 1.0f;
    }

    /**
     * Sets only the stored values; the change shows once the list rebuilds its rows.
     */
    public void procSetDisappearMsgIdxAndAlphaValue(int iMsgIdx, float fAlphaValue) {
        m_iDisappearingMsgIndex = iMsgIdx;
        m_fAlphaValue = fAlphaValue;
    }

    @Override
    public int getCount() {
        return m_arrMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new layout is inflated on every call, so the row's sent or received layout always matches
     * its message.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        m_bIsSendMessage = m_arrMessageList.get(position).send_or_recv.equals("s");

        if (m_bIsSendMessage) {

            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_messenger_send, parent, false);
            // The progress bar stays visible until finish_send is true.
            m_progressbar = (ProgressBar) convertView.findViewById(R.id.progressbar_messenger_listcell);

            if (m_arrMessageList.get(position).finish_send) {
                m_progressbar.setVisibility(View.INVISIBLE);
            }
        } else {

            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_messenger_recieve, parent, false);

            m_ivAvatar = (CircleImageView) convertView.findViewById(R.id.civ_messenger_listcell_avatar);
            m_tvNick = (TextView) convertView.findViewById(R.id.tv_messenger_listcell_name);

            // Only received rows have a name label to size.
            Util.setFontSize(m_tvNick, 6);
        }

        // These ids are read from either inflated layout, so both layouts must define them.
        m_llyListCell = (LinearLayout) convertView.findViewById(R.id.lly_messenger_listcell);
        m_llyMessage = (LinearLayout) convertView.findViewById(R.id.lly_messenger_listcell_message);
        m_etvMessage = (EmojiconTextView) convertView.findViewById(R.id.etv_messenger_listcell_message);
        m_tvTime = (TextView) convertView.findViewById(R.id.tv_messenger_listcell_time);

        m_ivMediaThumbImage = (ImageView) convertView.findViewById(R.id.iv_messenger_listcell_thumbImage);
        m_flyMediaThumbImage = (FrameLayout) convertView.findViewById(R.id.fly_messenger_listcell_thumbImage);
        m_llyPlay = (LinearLayout) convertView.findViewById(R.id.lly_messenger_listcell_play);

        // The tag lets code holding the text view recover which message it shows.
        m_etvMessage.setTag(position);

        Util.setFontSize(m_tvTime, 5);

        // Must follow the lookups above, since setDataToView works on the fields they fill.
        setDataToView(position);

        return convertView;
    }

    /**
     * Alpha is reset to 1.0 on non-matching rows so an earlier fade does not linger.
     */
    private void procSetAlpha(int position) {
        if (m_iDisappearingMsgIndex == position) {
            Util.setAlpha(m_llyListCell, m_fAlphaValue);
        }
        else
            Util.setAlpha(m_llyListCell, 1.0f);
    }

    private void setDataToView(int position) {

        procSetAlpha(position);

        // Received messages instead get the relative label from getOffLineMessageTime.
        if (m_bIsSendMessage) {
            // Sent messages show their stored creation time.
            m_tvTime.setText(Util.stringFromTimeStamp(m_arrMessageList.get(position).created, "HH:mm"));
        }
        else
            m_tvTime.setText(getOffLineMessageTime(m_arrMessageList.get(position).created));

        LinearLayout.LayoutParams tvTimeParams = (LinearLayout.LayoutParams)m_tvTime.getLayoutParams();
        tvTimeParams.height = (Constant.SCREENHEIGHT * TIME_WEIGHT / 1136);
        m_tvTime.setLayoutParams(tvTimeParams);

        m_etvMessage.setMinHeight((Constant.SCREENHEIGHT * MINHEIGHT_WEIGHT / 1136));
        // Message text wraps at a scaled width, e.g. 1080 * 430 / 640 = 725 pixels on a 1080-wide
        // screen.
        m_etvMessage.setMaxWidth(Constant.SCREENWIDTH * MAXWIDTH_WEIGHT / 640);

        if (m_bIsSendMessage) {
            // The spinner is a square one thirtieth of screen height, e.g. 1920 / 30 = 64 pixels.
            int progressSize = Constant.SCREENHEIGHT / 30;

            LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams)m_progressbar.getLayoutParams();
            progressParams.width = progressSize;
            progressParams.height = progressSize;

            m_progressbar.setLayoutParams(progressParams);
        }
        else {
            // An empty or whitespace-only URL shows the bundled placeholder photo instead of
            // loading.
            String w_strAvatarUrl = m_arrMessageList.get(position).avatar_url.trim();

            if (!w_strAvatarUrl.equals("")) {
                ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mActivity, false);
                objThumbnailLoader.loadThumbnail(w_strAvatarUrl, m_ivAvatar);
            }
            else {
                m_ivAvatar.setImageResource(R.drawable.photo);
            }

            m_tvNick.setText(m_arrMessageList.get(position).name);

            LinearLayout.LayoutParams flyNameParams = (LinearLayout.LayoutParams)m_tvNick.getLayoutParams();
            flyNameParams.height = (Constant.SCREENHEIGHT * NAME_WEIGHT / 1136);
            m_tvNick.setLayoutParams(flyNameParams);

            LinearLayout.LayoutParams Avatarparams = (LinearLayout.LayoutParams)m_ivAvatar.getLayoutParams();
            int avaterImageHeight = (Constant.SCREENHEIGHT * AVATAR_WEIGHT / 1136);
            Avatarparams.height = avaterImageHeight;
            m_ivAvatar.setLayoutParams(Avatarparams);
        }

        FrameLayout.LayoutParams mediaThumbLayoutParams = (FrameLayout.LayoutParams)m_flyMediaThumbImage.getLayoutParams();

        String w_strMsgType = m_arrMessageList.get(position).type;

        // Photo and video messages hide the text bubble and show a square thumbnail; only video
        // also shows the play overlay.
        if (w_strMsgType.equals(Constant.MESSAGE_TYPE_VIDEO) || w_strMsgType.equals(Constant.MESSAGE_TYPE_PHOTO))
        {
            if (w_strMsgType.equals(Constant.MESSAGE_TYPE_VIDEO)) {
                m_llyPlay.setVisibility(LinearLayout.VISIBLE);
            }
            else
                m_llyPlay.setVisibility(LinearLayout.INVISIBLE);

            m_llyMessage.setVisibility(LinearLayout.INVISIBLE);
            m_flyMediaThumbImage.setVisibility(FrameLayout.VISIBLE);

            // For example, 1920 * 150 / 1136 = 253 pixels per side.
            int imageSize = Constant.SCREENHEIGHT * LLY_THUMBIMAGE_WEIGHT / 1136;
            mediaThumbLayoutParams.width = imageSize;
            mediaThumbLayoutParams.height = imageSize;

            // The listener captures the final position so a tap opens that message's media through
            // the activity.
            m_flyMediaThumbImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mActivity.showMediaContent(position);
                }
            });

            // Info longer than two characters is treated as a thumbnail URL; whitespace-only info
            // falls back to the default photo.
            if (m_arrMessageList.get(position).info.length() > 2) {

                ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mActivity, true);

                if (!m_arrMessageList.get(position).info.trim().equals("")) {
                    objThumbnailLoader.loadThumbnail(m_arrMessageList.get(position).info, m_ivMediaThumbImage);
                }
                else {
                    m_ivMediaThumbImage.setImageResource(R.drawable.default_photo);
                }
            }
            else if (m_bIsSendMessage) {
                // Media not uploaded yet: show the locally held bitmap
                Bitmap bmp = m_arrMessageList.get(position).bitmap;

                if (bmp != null)
                    m_ivMediaThumbImage.setImageBitmap(bmp);
                else
                    m_ivMediaThumbImage.setImageResource(R.drawable.default_photo);
            }
        }
        else
        {
            // A zero height collapses the thumbnail frame so text rows leave no empty gap.
            mediaThumbLayoutParams.height = 0;

            m_llyMessage.setVisibility(LinearLayout.VISIBLE);
            m_flyMediaThumbImage.setVisibility(FrameLayout.INVISIBLE);

            m_etvMessage.setText(m_arrMessageList.get(position).body);

            // font_sz is a one-based size index; values above FONT_COUNT are clamped, so "6"
            // becomes 4 and selects MSG_FONT_SIZES[3].
            int fontIndex = Integer.valueOf(m_arrMessageList.get(position).font_sz);

            if (fontIndex > FONT_COUNT)
                fontIndex = FONT_COUNT;

            Util.setFontSize(m_etvMessage, Constant.MSG_FONT_SIZES[fontIndex-1]);
            // The text view is also given the zero-based index.
            m_etvMessage.setFontIndex(fontIndex-1);
        }

        // Applied after both branches so the square size or zero height takes effect.
        m_flyMediaThumbImage.setLayoutParams(mediaThumbLayoutParams);
    }

    // Relative label for a received message: minutes/hours ago, yesterday, weekday or full date
    private String getOffLineMessageTime(String timestamp) {
        String offLineTime;

        if (Util.isToday(timestamp, mActivity.procGetCurServerTime())) {

            // -1 marks a message stamped later than server time, which skips the minute and hour
            // buckets and prints the full date.
            long w_lDiffSecond = -1;
            long w_lCurServerTime = Long.valueOf(mActivity.procGetCurServerTime());
            long w_lMsgCreateTime = Long.valueOf(timestamp);

            if (w_lCurServerTime >= w_lMsgCreateTime) {
                w_lDiffSecond = w_lCurServerTime - w_lMsgCreateTime;
            }

            if (w_lDiffSecond < HOUR_TIMESECOND && w_lDiffSecond > -1)
            {
                long w_lDiffMinute = w_lDiffSecond / MINUTE_TIMESECOND;

                // Under one minute shows the current clock time, e.g. 59 seconds gives minute 0,
                // while 150 seconds gives "2" plus the minutes-ago text.
                if (w_lDiffMinute == 0) {
                    offLineTime = Util.stringCurTimeFromPattern("HH:mm");
                }
                else
                    offLineTime = String.valueOf(w_lDiffMinute) + mActivity.getString(R.string.MESSENGER_MINUTES_BEFORE);
            }
            else if (w_lDiffSecond < DAY_TIMESECOND && w_lDiffSecond > -1)
            {
                // Integer hours, e.g. 7300 seconds gives "2" followed by the hours-ago text.
                offLineTime = String.valueOf(w_lDiffSecond / HOUR_TIMESECOND) + mActivity.getString(R.string.MESSENGER_HOURS_BEFORE);
            }
            else {
                offLineTime = Util.stringFromTimeStamp(timestamp, "yyyy/MM/dd HH:mm");
            }
        }
        else if (Util.isYesterday(timestamp, mActivity.procGetCurServerTime())) {
            offLineTime = mActivity.getString(R.string.MESSENGER_YESTERDAY);
        }
        else {
            String[] w_arrDayIds = mActivity.getResources().getStringArray(R.array.weekday_names);

            // A value from 1 to the array length picks that weekday name at index minus one; any
            // other value falls back to the full date and time.
            int w_nIndexOfWeek = Util.isSameWeekFromTimeStamp(timestamp, mActivity.procGetCurServerTime());

            if (w_nIndexOfWeek > 0 && w_nIndexOfWeek <= w_arrDayIds.length)
                offLineTime = w_arrDayIds[w_nIndexOfWeek-1];
            else
                offLineTime = Util.stringFromTimeStamp(timestamp, "yyyy/MM/dd HH:mm");
        }

        return offLineTime;
    }
}
