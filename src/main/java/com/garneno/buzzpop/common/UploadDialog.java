/*
 * Shows a full-screen dialog with six share targets and an upload progress wheel, and reports the
 * chosen target to whichever of two activities created it. The constructor flag decides whether
 * the Context is cast to UploadActivity or VideoHistoryUploadActivity, and later calls go only to
 * that activity. Each button's tag holds its list position, 0 to 5, which onClick passes to
 * procUpload or procResend. While procShowProgressMessage(true) is in effect, the buttons are
 * disabled and the close icon asks for confirmation. Confirming cancels the upload in the host
 * activity and hides the progress rather than closing the dialog.
 */
package com.garneno.buzzpop.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.UploadActivity;
import com.garneno.buzzpop.VideoHistoryUploadActivity;
import com.garneno.buzzpop.customize.ProgressWheel;

import java.util.ArrayList;

public class UploadDialog extends Dialog implements View.OnClickListener {
    private UploadActivity m_actUpload;
    private VideoHistoryUploadActivity m_actVideoHistoryUpload;

    private FrameLayout m_flyDialog;
    private LinearLayout m_llyProgressMessage;

    private ProgressWheel m_progressWheel;
    private ImageView m_ivClose;
    private TextView m_tvMessage;

    private boolean m_bUploadingState;
    private boolean m_bFromVideoHistoryUpload;

    // upload button list
    private ArrayList<ImageView> m_arrUploadBtns;

    // 押したボタンの種類を判別するため
    private int m_iUploadIndex;


    private final int FINAL_STATUSBAR_WEIGHT = 38;

    /**
     * The context must be an UploadActivity when bFromVideoHistoryUpload is false and a
     * VideoHistoryUploadActivity when it is true; otherwise procInitial throws ClassCastException.
     */
    public UploadDialog(Context context, boolean bFromVideoHistoryUpload) {
        super(context);

        // Android requires requestFeature to run before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background, so only the layout's own drawing is visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        this.setContentView(R.layout.dialog_upload);

        // Stops the dialog from being cancelled by the system; the back key is handled separately
        // by onBackPressed.
        setCancelable(false);

        procInitial(context, bFromVideoHistoryUpload);
    }

    private void procInitial(Context context, boolean bFromVideoHistoryUpload) {
        m_arrUploadBtns = new ArrayList<ImageView>();

        m_bFromVideoHistoryUpload = bFromVideoHistoryUpload;

        if (!bFromVideoHistoryUpload) {
            m_actUpload = (UploadActivity) context;
        }else{
            m_actVideoHistoryUpload = (VideoHistoryUploadActivity)context;
        }

        m_flyDialog = (FrameLayout) findViewById(R.id.fly_uploaddialog);
        m_llyProgressMessage = (LinearLayout) findViewById(R.id.lly_uploaddialog_progress);
        m_ivClose = (ImageView) findViewById(R.id.iv_dialog_upload_close);
        m_tvMessage = (TextView) findViewById(R.id.tv_uploaddlialog_progress_message);
        m_progressWheel = (ProgressWheel) findViewById(R.id.progwheel_upload_dialog);

        // 메세지 처리
        m_llyProgressMessage.setVisibility(View.INVISIBLE);

        // 버튼 리스너

        //   Upload Dialog 닫기
        m_ivClose.setOnTouchListener(Util.touchListener);
        m_ivClose.setOnClickListener(this);
        Util.setFontSize(m_tvMessage, 8.0F);

        // Upload Button
        m_arrUploadBtns.add((ImageView) findViewById(R.id.iv_dialog_upload_buzzpopt));
        m_arrUploadBtns.add((ImageView) findViewById(R.id.iv_dialog_upload_line));
        m_arrUploadBtns.add((ImageView) findViewById(R.id.iv_dialog_upload_twitter));
        m_arrUploadBtns.add((ImageView) findViewById(R.id.iv_dialog_upload_sms));
        m_arrUploadBtns.add((ImageView) findViewById(R.id.iv_dialog_upload_email));
        m_arrUploadBtns.add((ImageView) findViewById(R.id.iv_dialog_upload_whatsapp));

        // The order of the adds above fixes the index each target reports: 0 buzzpopt, 1 line, 2
        // twitter, 3 sms, 4 email, 5 whatsapp. Reordering them changes what the activities
        // receive.
        for (int i = 0; i < m_arrUploadBtns.size(); i++) {
            m_arrUploadBtns.get(i).setTag(i);
            m_arrUploadBtns.get(i).setOnTouchListener(Util.touchListener);
            m_arrUploadBtns.get(i).setOnClickListener(this);
        }

        m_ivClose = (ImageView) findViewById(R.id.iv_dialog_upload_close);
        procSetDialogSize();

    }

    /**
     * Sets the width to the full screen and the height to the screen height minus a status-bar
     * share scaled from a 1136 base. With SCREENHEIGHT 1920, the integer math gives 1920*38/1136 =
     * 64, so the height becomes 1856.
     */
    private void procSetDialogSize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_flyDialog.getLayoutParams();
        layoutParams.width = Constant.SCREENWIDTH;

        // ステータスバー分の高さを除く（1136 基準）
        layoutParams.height = Constant.SCREENHEIGHT - Constant.SCREENHEIGHT * FINAL_STATUSBAR_WEIGHT / 1136;

        m_flyDialog.setLayoutParams(layoutParams);

    }



    public int getUploadIndex() {
        return m_iUploadIndex;
    }

    /**
     * True only when the progress block is VISIBLE; both other visibility states count as hidden.
     */
    public boolean isShowWaitCursor() {
        return m_llyProgressMessage.getVisibility() != View.GONE
                && m_llyProgressMessage.getVisibility() != View.INVISIBLE;
    }

    // upload 진행상태 애니메이션
    public void procShowProgressMessage(boolean bVisible) {
        // Recorded so that onClick and the confirm listener know whether closing should ask first.
        m_bUploadingState = bVisible;

        for (int i = 0; i < m_arrUploadBtns.size(); i++) {
            // The buttons are disabled while progress shows, so a second send cannot start during
            // a transfer.
            Util.setEnableState(m_arrUploadBtns.get(i), !bVisible);
        }

        if (bVisible) {
            // The wheel is restarted each time it is shown, so an earlier upload's count does not
            // carry over.
            m_progressWheel.resetCount();
            m_llyProgressMessage.setVisibility(View.VISIBLE);
        } else {
            m_llyProgressMessage.setVisibility(View.INVISIBLE);
        }

    }

    public void setProgress(int iProgress) {
        m_progressWheel.setProgress(iProgress);
    }

   
    public void resetCount() {
        m_progressWheel.resetCount();
    }

    @Override
    public void onClick(View v) {
        // When idle, the close icon dismisses at once; during an upload it opens a confirmation
        // instead.
        if (v.getId() == R.id.iv_dialog_upload_close) {
            if (!m_bUploadingState) {
                dismiss();
            }else{
                if (!m_bFromVideoHistoryUpload) {
                    m_dlgConfirm = new ConfirmDialog(m_actUpload, m_actUpload.getString(R.string.MESSAGE_TITLE), m_actUpload.getString(R.string.MESSAGE_UPLOAD_VIDEO_CANCEL));
                }else{
                    m_dlgConfirm = new ConfirmDialog(m_actVideoHistoryUpload, m_actVideoHistoryUpload.getString(R.string.MESSAGE_TITLE), m_actVideoHistoryUpload.getString(R.string.MESSAGE_UPLOAD_VIDEO_CANCEL));

                }

                // A new ConfirmDialog is built on each press, and its dismissal, whatever the
                // answer, is routed to m_listenerDialogDismiss.
                m_dlgConfirm.setOnDismissListener(m_listenerDialogDismiss);
                m_dlgConfirm.show();
            }
        } else {
            // The tag is the Integer set in procInitial, read back through its string form.
            int w_iUploadIndex = Integer.valueOf(v.getTag().toString());

            if (!m_bFromVideoHistoryUpload) {
                m_actUpload.procUpload(w_iUploadIndex);
            } else {
                m_actVideoHistoryUpload.procResend(w_iUploadIndex);

            }
        }
    }

    /**
     * Kept in a field so the dismiss listener can read the answer of the dialog it was attached
     * to.
     */
    ConfirmDialog m_dlgConfirm;
    private DialogInterface.OnDismissListener m_listenerDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

            // A negative answer does nothing. The uploading state is checked again because the
            // upload may have finished while the confirmation was open; in that case the dialog
            // simply closes.
            if (m_dlgConfirm.isOk()) {
                if (m_bUploadingState) {

                    if (!m_bFromVideoHistoryUpload) {
                        m_actUpload.procCancelUpload();
                    }else{
                        m_actVideoHistoryUpload.procCancelUpload();


                    }
                    // After the host cancels, this dialog stays open with its buttons enabled
                    // again.
                    procShowProgressMessage(false);
                } else {
                    dismiss();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Closes the dialog directly, skipping the confirmation and the cancel call that the close
        // icon uses during an upload.
        dismiss();
    }
}
