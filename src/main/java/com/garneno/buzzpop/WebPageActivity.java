/*
 * Shows one of several web pages inside a WebView, picking the address and title from the
 * "web_page_type" intent extra and the device language. onCreate sets up the views and then posts
 * a delayed message to m_hLoadWebPage, which calls loadWebPageToView and then setWebView. Type 0
 * fetches the page through a form POST in LoadPostUrlTask carrying the stored uid and hid; any
 * other type loads the address directly. On every resume after the first, the activity asks the
 * server for its status, and onParseResponse shows an error dialog whose dismissal restarts the
 * app from HomeActivity. New polled messages are shown in the notification view.
 */
package com.garneno.buzzpop;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebPageActivity extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener{
	
	private static final String TAG = WebPageActivity.class.getSimpleName();
	
	/**
	 * {@link WebView}
	 */
	private WebView 	     m_vWebPage = null;
	
	/**
	 * It is the title view.
	 */
	private TextView 		 m_tvTitle;
	
	/**
	 * It is the loading panel shown while the webpage loads.
	 */
	private LinearLayout     m_llProgress = null;
	
	/**
	 * It is the webpage type.
	 */
	private int              m_nWebPageType = 0;
	
	/**
	 * It is the webpage URL.
	 */
	private String           m_strUrl = "";
	
	/**
	 * It is the title of webpage.
	 */
	private String           m_strTitle = "";
	
	/**
	 * It is the uid.
	 */
	private String           m_strUID = "";
	
	/**
	 * It is the hid.
	 */
	private String           m_strHID = "";
	
	/**
	 * It is true once the activity has been resumed at least once.
	 */
	private boolean          m_bHomeKeyDown;
	
	/**
	 * Set in onCreate and filled with the subject and content of each message passed to
	 * onNewMessage.
	 */
	private NotificationView m_viewNotification;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		// The same listener is registered again in onResume on the first resume, after the polling
		// manager is initialised.
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		
		init();
		
		Intent w_intent = getIntent();
		if (w_intent != null) {
			boolean isJapanese = BuzzPopApplication.isJapanese(); 
			
			// A missing extra gives 0, which the default branch treats like any value other than 1
			// or 2. For example, 3 gets the bulletin address and inquiry title but is loaded
			// directly, because only 0 takes the POST path in setWebView.
			m_nWebPageType = w_intent.getIntExtra("web_page_type", 0);
			switch (m_nWebPageType) {
			case 1:
				m_strUrl = "http://m.service.example/user/web/bbs.php";
				if (isJapanese) {
					m_strUrl = "http://m.service.example/user/web/bbs_ja.php";
				}
				m_strTitle = getString(R.string.TUTORIAL);
				break;
			case 2:
				m_strUrl = "http://www.service.example/user_agreement_eng.html";
				if (isJapanese) {
					m_strUrl = "http://www.service.example/user_agreement_jpn.html";
				}
				m_strTitle = getString(R.string.TERMS_OF_USE);
				break;
			default:
				m_strUrl = "http://m.service.example/user/web/bbs.php";
				if (isJapanese) {
					m_strUrl = "http://m.service.example/user/web/bbs_ja.php";
				}
				m_strTitle = getString(R.string.INQUIRY_HISTORY);
				break;
			}
			
			// These become para1 and para2 of the POST body in LoadPostUrlTask; the other page
			// types do not send them.
			m_strUID = AppData.getInstance().uid_hid;
			m_strHID = AppData.getInstance().hid;
			
			m_flSettingHeaderLine.setTitle(m_strTitle);
			m_llProgress.setVisibility(View.VISIBLE);
			

			// Loading runs on a later main-thread message, 100 ms after onCreate, once the
			// progress panel is visible; the message code -1 is never read.
			m_hLoadWebPage.sendEmptyMessageDelayed(-1, 100);
		}
	}
	
	/**
	 * It processes for init view.
	 */
	private void init() {
		
		// false means onResume has not run yet, so the first resume sets up polling instead of
		// checking server status.
		m_bHomeKeyDown = false;
		
		m_vWebPage = (WebView) findViewById(R.id.webview);
		m_llProgress = (LinearLayout) findViewById(R.id.ll_loading_panel_waiting);
		
		setWebProgress();
	}
	
	/**
	 * It processes for setting the progressbar view.
	 */
	protected void setWebProgress() {
		m_vWebPage.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The panel is hidden at 75 percent rather than on completion. It is never shown
				// again here, so later progress events do not change it.
				if (progress >= 75) {
					m_llProgress.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		m_vWebPage.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String fallingUrl) {
				// Hides the panel on a load error as well, so it does not stay on screen when the
				// progress never reaches 75.
				m_llProgress.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * It is the handler for loading the webpage.
	 */
	private Handler m_hLoadWebPage = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.what is ignored; any message on this handler triggers a load.
			loadWebPageToView();
		}
	};
	
	/**
	 * It processes for loading the webpage to view.
	 */
	public void loadWebPageToView() {
		if (m_vWebPage != null) {
			setWebView(m_strUrl, m_strUID, m_strHID);
		}
	}
	
	/**
	 * It processes for setting the webpage view.
	 * @param url 
	 * @param para1 (UID)
	 * @param para2 (HID)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setWebView(String url, String para1, String para2) {
		if (m_vWebPage != null) {
			WebSettings w_settings = m_vWebPage.getSettings();
			// JavaScript is turned on before either loading path, so both the direct page and the
			// posted HTML run scripts.
			if (w_settings != null)
				w_settings.setJavaScriptEnabled(true);
			
			if (m_nWebPageType != 0) {
				m_vWebPage.loadUrl(url);
			} else {
				// The order matters: doInBackground reads the URL from arg[0], UID from arg[1] and
				// HID from arg[2].
				String[] params = {url, para1, para2};
				// It processes for the connecting to server and get response.
				Util.executeAsyncTask(new LoadPostUrlTask(), params);
			}
		}
	}
	
	/**
	 * It is the asynctask instance for load webpage.
	 *
	 */
	public class LoadPostUrlTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute on the main
		 * thread after it returns.
		 */
		String m_Content = "";
		String m_Url = "";
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs whether doInBackground returned true or false. After a failure m_Content still
			// holds its initial empty value, and m_Url serves as the base for resolving relative
			// links.
			m_vWebPage.loadDataWithBaseURL(m_Url, m_Content, "text/html", "UTF-8", null);
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... arg) {
			
			m_Url = arg[0];
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(m_Url);
			HttpResponse response;
			try {
				
				// Set post data...
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("para1", arg[1]));
				nameValuePairs.add(new BasicNameValuePair("para2", arg[2]));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpclient.execute(httppost);

				StringBuilder contentBuilder = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));

				String line = "";
				// readLine strips line endings and each line gets "\n" back. For example, a body
				// "a\r\nb" becomes "a\nb\n".
				while ((line = rd.readLine()) != null) {
					contentBuilder.append(line);
					contentBuilder.append("\n");
				}
				
				m_Content = contentBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in building, sending or reading the request ends up here and returns
				// false.
				return false;
			}

			return true;
		}
		
	}
	
	/**
	 * It processes for requesting the server connection status.
	 */
	private void procRequestForCheckServerStatus() {
		
		// The request is sent only if init returns true. This activity is passed as both
		// arguments, and onParseResponse below handles the "044" reply.
		if (HttpRequestConnection.getInstance().init(this, this)) {
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}
	
	/**
	 * It processes for restart application after the server check failed.
	 */
	private void restartApp() {
		// Closes every tracked activity before opening HomeActivity, so the user returns to a
		// fresh home screen.
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// true on every resume after the first, for example when returning from the background.
		// Only those resumes check the server status.
		if (m_bHomeKeyDown) {
			procRequestForCheckServerStatus();
			
		} else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		
		m_bHomeKeyDown = true;
		
		// The banner is shown again on every resume, including the first.
		AdBanner w_adView = (AdBanner) findViewById(R.id.banner);
		w_adView.show();
	}
	
	@Override
	public void onParseResponse(String responseString) {
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);

	    // An empty header is treated as a failed connection and only shows a message; it does not
	    // restart the app.
	    if (TextUtils.equals(w_strResponseHeader, "")) {

	    	// server connection error.
			MessageDialog dlgMessage = new MessageDialog(this, 
					getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
			
	    } else if (TextUtils.equals(w_strResponseHeader, "044")) {//check server status
		    
	    	// It is service command is check server status.
			// get return data
			int result = ServerResponse.parseResponseHearder(responseString, "044");
			
			// A valid status reply must parse to result 0 and have exactly seven tab-separated
			// fields. For example, result 0 with six fields still shows the error dialog, with the
			// text for code 0.
			String componentArray[] = responseString.split("\t");
			if (result != 0 || componentArray.length != 7) {
				// server connection status error.
				MessageDialog w_dlgServerCheck = new MessageDialog(this, 
						ServerResponse.getErrorString(this, result),
						getResources().getString(R.string.MESSAGE_TITLE_ERROR));
				w_dlgServerCheck.show();
				// Dismissing this dialog, by any means, calls restartApp. Headers other than ""
				// and "044" are ignored.
				w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
				return;
			}
	    }
	}
	
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};
	
	@Override
	public void onNewMessage(String type, String subject, String content,
			String info, String userId) {

		// Guards against the layout lacking the notification view; the subject and content are set
		// before notifyMessage is called.
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
}
