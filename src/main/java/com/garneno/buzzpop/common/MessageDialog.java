/*
 * Modal message box built from the dialog_message layout. The constructor hides the title bar,
 * sets the layout and turns off cancelling, then procInitial fills the texts, sets font sizes and
 * sizes the box to the screen. The OK button dismisses it; the back key does not.
 */
package com.garneno.buzzpop.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.R;

/**
 * Simple dialog showing a title, a message and an OK button.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    
    private LinearLayout m_llyDlg;
    
    /**
     * Width in units of a 640-wide reference screen; scaled to the real screen in procInitial.
     */
    private final int FINAL_WEIGHT_DIALOG_WIDTH = 450;
    
    private final int FINAL_WEIGHT_DIALOG_HEIGHT = 250;

    /**
     * constructor
     * @param context
     * @param message
     * @param title
     */
    public MessageDialog(Context context,String message,String title) {
        super(context);
        mContext = context;
        // requestFeature has to run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(false);
        procInitial(message,title);
    }
    
    /**
     * proc initial
     * @param message
     * @param title
     */
    private void procInitial(String message,String title){
    	m_llyDlg = (LinearLayout)findViewById(R.id.lly_messagedlg);
    	
		TextView w_tvMessage = (TextView)findViewById(R.id.tv_dlgmsg_message);
		TextView w_tvTitle = (TextView)findViewById(R.id.tv_dlgmsg_title);
		// When title is null, the layout's default title text stays.
		if(title != null)
			w_tvTitle.setText(title);
		Button w_btnOk = (Button)findViewById(R.id.btn_dlgmsg_ok);
		w_tvMessage.setText(message);
		
		w_btnOk.setOnClickListener(this);
		Util.setFontSize(w_tvTitle,8.f);
		Util.setFontSize(w_tvMessage,5.5f);
		Util.setFontSize(w_btnOk,8.f);
		
        // Scale the dialog from a 640x1136 reference layout
        LinearLayout.LayoutParams dlgParam = (LinearLayout.LayoutParams)m_llyDlg.getLayoutParams();
        // Multiplying before dividing keeps precision in int math: a 1080x1920 screen gives
        // 1080*450/640 = 759 wide and 1920*250/1136 = 422 high.
        dlgParam.width  = Constant.SCREENWIDTH*FINAL_WEIGHT_DIALOG_WIDTH/640;
        dlgParam.height = Constant.SCREENHEIGHT*FINAL_WEIGHT_DIALOG_HEIGHT/1136;
    	
    }
    
    /* (non-Javadoc)
     * Override onClick
     */
    @Override
	public void onClick(View p_view){
    	switch(p_view.getId()){
    	case R.id.btn_dlgmsg_ok:
    		dismiss();
    		break;
    		
    	}
    }
}
