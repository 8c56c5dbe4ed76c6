/*
 * Asks the user to confirm an id change with a title, message and two buttons in an untitled
 * dialog scaled from a 640 by 1136 reference screen. isOk reports true only if the yes button
 * closed it, so callers check it after dismissal; closing by any other route leaves it false.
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
 * It show the dialog when user changed the id.
 *
 */
public class ConfirmIdChangeDialog extends Dialog implements android.view.View.OnClickListener {
	
	private boolean isOk;
	private LinearLayout m_llyDlg;
	private final int FINAL_WEIGHT_DIALOG_WIDTH = 450;
	private final int FINAL_WEIGHT_DIALOG_HEIGHT = 200;

	public ConfirmIdChangeDialog(Context context, String title, String message) {
		super(context);
		// Requesting the feature after setContentView would fail, so this order is required.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirmidchange);
		procInitial(title, message);
	}

	/**
	 * It initials the controls.
	 * @param title
	 * @param message
	 */
	private void procInitial(String title, String message)
	{
		isOk = false;
		TextView w_tvMessage = (TextView)findViewById(R.id.tv_confirmidchangedlg_message);
		TextView w_tvTitle = (TextView)findViewById(R.id.tv_confirmidchangedlg_title);
		m_llyDlg = (LinearLayout)findViewById(R.id.lly_confirmidchangedlg);
		w_tvTitle.setText(title);
		w_tvMessage.setText(message);
		Button w_btnYes = (Button)findViewById(R.id.btn_confirmidchangedlg_no);
		Button w_btnNo = (Button)findViewById(R.id.btn_confirmidchangedlg_yes);

		w_btnYes.setOnClickListener(this);
		w_btnNo.setOnClickListener(this);
		
		Util.setFontSize(w_tvTitle, 8);
		// The message uses size 5, one step smaller than in ConfirmDialog, to fit longer text.
		Util.setFontSize(w_tvMessage, 5);
		Util.setFontSize(w_btnNo, 8);
		Util.setFontSize(w_btnYes, 8);
		
		LinearLayout.LayoutParams dlgParam = (LinearLayout.LayoutParams) m_llyDlg.getLayoutParams();
		// e.g. on 720 × 1280: width 450 × 720 / 640 = 506, height 200 × 1280 / 1136 = 225, with
		// division truncating.
		dlgParam.width = FINAL_WEIGHT_DIALOG_WIDTH * Constant.SCREENWIDTH / 640;
		dlgParam.height = FINAL_WEIGHT_DIALOG_HEIGHT * Constant.SCREENHEIGHT / 1136;
	}
	/**
	 * It returns true if the confirm is yes.
	 */
	public boolean isOk()
	{
		return isOk;
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons close the dialog; only the view with id btn_confirmidchangedlg_yes records
		// a confirmation.
		if (v.getId() == R.id.btn_confirmidchangedlg_yes) {
			isOk = true;
		}
		this.dismiss();
	}
}
