/*
 * Activity shown as a centred, transparent, title-less dialog that keeps the screen on; tapping OK
 * returns result code 506 to the caller and closes it.
 */
package com.garneno.buzzpop.common;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.garneno.buzzpop.R;

/**
 * Dialog-styled activity asking the user to restart recording.
 */
public class RecordRestartDialog extends Activity implements View.OnClickListener 
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable of 0 is fully transparent, so only the layout's own content is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dialog_recordrestart);
		procInitial();
	}
	
	private void procInitial()
	{
		Button w_btnOK = (Button) findViewById(R.id.btn_dlgrecordrestart_ok);
		w_btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.btn_dlgrecordrestart_ok)
		{
			// The starting activity gets 506 in onActivityResult; leaving with the back key
			// instead finishes with the default RESULT_CANCELED.
			setResult(506);
			finish();
		}
	}
}
