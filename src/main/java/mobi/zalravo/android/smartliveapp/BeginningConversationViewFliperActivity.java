/*
 * Starts a conversation with one company. onCreate loads the company by ID from the local database
 * and shows its name and icon on a two-sided flip view, restoring any draft kept per company in
 * the "BeginText" preferences. sendMSG either opens SignUPActivity for a result when neither a
 * login status nor a device is stored, or starts BGTaskStartChat directly. A successful sign-up
 * returns through onActivityResult with a device token and starts the same task. When the task
 * succeeds, startLiveChat stores the conversation and first chat locally, registers the chat with
 * PollingManager, clears the draft and opens LiveChatWithCompany. goFinish saves the current text
 * as the draft and closes the screen.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import mobi.zalravo.android.anim.AnimationFactory;
import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.services.FBPost;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.CompanyInfoWithURL;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;


import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class BeginningConversationViewFliperActivity extends Activity{
	
	/**
	 * conversationID, msgID and militime are filled by the background task and read by
	 * startLiveChat; msg is captured in sendMSG before the task starts.
	 */
	private String deviceID, comp_info_url, conversationID ,msgID, militime, msg, lastActivity,userLoginStatus;

	/**
	 * Set on the background thread in doInBackground and read on the UI thread in onPostExecute.
	 */
	private boolean status = false;
	private ProgressDialog pDialog;
	private CompanyInfoWithURL webSiteURLClass;
	private EditText conText;
	private ServerCompany company;
	private PollingManager pollingManager;
	/**
	 * Request code that matches the sign-up result in onActivityResult.
	 */
	static final int SIGN_UP_FOR_LIVECHAT = 1;
	
	private Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.i("onSessionStateChange", "start");
	    if (state.isOpened()) {
	        Log.i("onSessionStateChange", "Logged in...");
	    } else if (state.isClosed()) {
	        Log.i("onSessionStateChange","Logged out...");
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.beginning_conversation_view_flipper);
		
		//extract the company from the bundle
		Bundle bundle = getIntent().getExtras();
		// The "company" extra is a company ID used for the database lookup; "lastActivity" names
		// the calling screen, selects the back label and is passed on to the chat screen.
		String companyID = bundle.getString("company");
		lastActivity = bundle.getString("lastActivity");
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			company = dm.selectSingleRowFromCompaniesTable(companyID);
			// The database helper is closed right after the single read.
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		UiLifecycleHelper uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		// Shared polling instance, built with the application context so it does not hold this
		// activity.
		pollingManager = PollingManager.getInstance(getApplicationContext());
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SIGN_UP_FOR_LIVECHAT: 
			// Only a successful sign-up continues. The returned token replaces deviceID, and the
			// task starts at once with the msg already captured by sendMSG.
			if(resultCode == Activity.RESULT_OK) {
				deviceID = data.getStringExtra("deviceToken");
				new BGTaskStartChat().execute();
	        } 
			break;
 
		default:
			break;
		}
	}

	//INIT METHOD
	public void init(){

		SharedPreferences prfs = getSharedPreferences("BeginText",Context.MODE_PRIVATE);
		// Drafts are keyed by company ID, and an empty string means no draft, in which case a hint
		// is shown instead.
		String savedMSG = prfs.getString(company.getId(), "");
		Log.i("begining - init" , "savedMSG - "+ savedMSG);
		
		final ViewAnimator viewAnimator = (ViewAnimator)this .findViewById(R.id.viewFlipper);
		
		SharedPreferences settingSharedPref = getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
		// The string "false" means no value is stored, for both the device and the login status.
		deviceID = settingSharedPref.getString("device", "false");
		userLoginStatus = settingSharedPref.getString("success", "false");
		
		ImageLoaderPublishGenie imgLoaderClass = new ImageLoaderPublishGenie(getApplicationContext());
		
		ImageView goBack = (ImageView) findViewById(R.id.back_btn_info);
		TextView compNameTv = (TextView) findViewById(R.id.comapny_name_text);
		ImageView ref_btn = (ImageView) findViewById(R.id.ref_btn);
		ImageView infoCompICON = (ImageView) findViewById(R.id.comp_icon_info);
		TextView com_name_info = (TextView) findViewById(R.id.com_name_info);
		TextView back_btn_text = (TextView) findViewById(R.id.back_btn_text);
		ImageView companyImg = (ImageView) findViewById(R.id.company_img);
		conText = (EditText) findViewById(R.id.text_view);
		
		// Any other lastActivity value keeps the layout's default back label.
		if(lastActivity.equals("directory")){
			back_btn_text.setText(R.string.directory_text);
		}else if(lastActivity.equals("favorites")){
			back_btn_text.setText(R.string.fav_text);
		}else if(lastActivity.equals("conversation")){
			back_btn_text.setText(R.string.con_text);
		}else if(lastActivity.equals("fastSearch")){
			back_btn_text.setText(R.string.fastSearch_text);
		}
		
		compNameTv.setText(company.getName());
		com_name_info.setText(company.getName());
		if(savedMSG.equals("")){
			conText.setHint(getResources().getString(R.string.first_question_1) + " " + company.getName() + getResources().getString(R.string.first_question_2));
		}else{
			conText.setText(savedMSG);
		}
		try{
			// Both image views load the same icon, built from the avatars path plus the company's
			// icon file name; load errors are only printed.
			imgLoaderClass.DisplayImage("https://device.chatwise.example/avatars/" + company.getIconFileName(), companyImg);
			imgLoaderClass.DisplayImage("https://device.chatwise.example/avatars/" + company.getIconFileName(), infoCompICON);
		}catch(Exception e){
			e.printStackTrace();
		}
		goBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(conText, InputMethodManager.SHOW_IMPLICIT);
				// The back button also asks for the soft keyboard on the message field while
				// flipping between the two sides.
				AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
			}
		});
		
		ref_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// webSiteURLClass is set by createURLForCompanyInfo at the end of init, before
					// any click can reach here; a null URL opens nothing.
					String url = webSiteURLClass.webURL();
					if(url != null){
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		// Must run after deviceID is read above, because the URL embeds it.
		this.createURLForCompanyInfo();
	}
	
	public void createURLForCompanyInfo(){

		comp_info_url = "https://"+ company.getHost() + ".chatwise.example/webservices/2/getCompanyInfo.do?device=" + deviceID + 
				"&company=" + company.getId() + "&favorite=1";

		webSiteURLClass = new CompanyInfoWithURL(comp_info_url);
	}
	
	//Method for clicking send button and move to next page
	public void sendMSG(View v){
		
		ImageView send_btn = (ImageView) findViewById(R.id.send_btn);

		msg = conText.getText().toString();

		// Empty text sends nothing and blinks the send button instead.
		if(!msg.equals("")){
			Log.i("begining - sendMSG", "userLoginStatus = " + userLoginStatus  + " deviceID set = " + !deviceID.equals("false"));
			//User need to sign in
			if(userLoginStatus.equals("false") && deviceID.equals("false")){
				Intent signUpIntent = new Intent(this, SignUPActivity.class);
				signUpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Boolean share = false;
				// Tells the sign-up screen not to share on Facebook.
				signUpIntent.putExtra("shareOnFB", share);
				startActivityForResult(signUpIntent, SIGN_UP_FOR_LIVECHAT);
				
			//If user already is logged in
			}else{
				//Send to server request to startConversation
				Log.i("beginning - sendMSG", "sending the msg");
				new BGTaskStartChat().execute();
			}
		}else{
			AlphaAnimation blinkanimation= new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
			blinkanimation.setDuration(500); // duration - half a second
			
			AlphaAnimation blinkntanimation= new AlphaAnimation(0, 1); // Change alpha from invisible to fully visible
			blinkntanimation.setDuration(1000); // duration - one second
			
			send_btn.startAnimation(blinkanimation);
	        send_btn.startAnimation(blinkntanimation);
		}
	}
	
	public void startLiveChat(){
		Log.i("beginning - nextPageChatifAuthenticationTrue", "start");
		ChatInfo chat = null;
		
		//Insert company and chat for storing
		try{
			DataManipulator dm = new DataManipulator(getApplicationContext());
			
			ConversationCompany companyWithConversation = new ConversationCompany(company, 0,  msg);
			dm.insertToConversationsTable(companyWithConversation);
			// The conversation ID, message ID and time come from the server response parsed by
			// BGTaskStartChat.
			chat = new ChatInfo(company.getId(), conversationID, msgID, msg, militime, "", "user", null, company.getHost(), false);
			dm.insertToChatsTable(chat);
			dm.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The chat is handed to the polling manager after the local inserts.
		pollingManager.addNewConversation(chat);
		
		SharedPreferences prfs = getSharedPreferences("BeginText",Context.MODE_PRIVATE);
		Log.i("begining - nextPageChatifAuthenticationTrue", "compID - " + company.getId() + " conText - " + conText.getText().toString());
		Editor mEditor = prfs.edit();
		// Clears the draft, so the next visit to this company shows the hint.
		mEditor.putString(company.getId(), ""); 
		mEditor.commit();

		Intent chatIntent = new Intent(this,LiveChatWithCompany.class );
		// Finishing right after the start means Back from the chat does not return to this screen.
		chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		chatIntent.putExtra("company", company.getId());
		chatIntent.putExtra("lastActivity", lastActivity);
		startActivity(chatIntent);
		finish();
		Log.i("beginning - nextPageChatifAuthenticationTrue", "end");
	}
	
	//Method goFinish for finishing this activity
	public void goFinish(View v){
	
		Log.i("begining - goFinish", "start");
		SharedPreferences prfs = getSharedPreferences("BeginText",Context.MODE_PRIVATE);
		Log.i("begining - goFinish", "compID - "+ company.getId()+" conText - "+conText.getText().toString());
		Editor mEditor = prfs.edit();
		// Saves the current text as the company's draft; init restores it on the next visit.
		mEditor.putString(company.getId(), conText.getText().toString() ); 
		mEditor.commit();
		
		this.finish();
		Log.i("begining - goFinish", "end");
	}
	
	public void fbTextShare(){
		try{
			// Posts a fixed sentence with the company name, plus the company's icon file name as
			// the second argument.
			String msg = "I've started a conversation with " + company.getName() + " on Chatwise.";
			new FBPost().postOnWall(msg, company.getIconFileName());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public class BGTaskStartChat extends AsyncTask<Void, Void, Void>{
		
		@Override
	    protected void onPostExecute(Void result) {
			
			Log.i("beginning - onPostExecute", "start");
			if(status){
				Log.i("beginning - onPostExecute", "status = true");
				// The field is cleared before startLiveChat, which also clears the stored draft.
				conText.setText("");
				startLiveChat();
			}
	
			// Dismissed on both outcomes; on failure the user stays here with the typed text
			// intact.
			pDialog.dismiss();
	        super.onPostExecute(result);
	        Log.i("beginning - onPostExecute", "end");
	    }
	    
		@Override
		protected Void doInBackground(Void... params) {
			//Parameters: device, company, message, favorite.
		
			JSONObject parentObject;
			SSLSocketFactory sslSocketFactory;
			
			try {
				Charset chars = Charset.forName("UTF-8");
				
				sslSocketFactory = SSLSocketFactory.getSocketFactory();
				
				// Set the http parameters
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
		
				// Initiate the client
				HttpClient client = new DefaultHttpClient(ccm, httpParams);
				// The request goes to the company's own host, taken from the database row.
				HttpPost post = new HttpPost("https://" + company.getHost()+".chatwise.example/webservices/2/startConversation.do");
				
				// Multipart post
				MultipartEntity entity = new MultipartEntity();
					
				entity.addPart("device", new StringBody(deviceID, chars));
				entity.addPart("company", new StringBody(company.getId(), chars));
				entity.addPart("message", new StringBody(msg, chars));
				// Always sends favorite "0", while the company info URL uses favorite=1.
				entity.addPart("favorite", new StringBody("0", chars));
				post.setEntity(entity);
				
				
				//Send request
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				parentObject = new JSONObject(client.execute(post, responseHandler));
				
				// The "success" value is read as a string. Boolean.valueOf is true only for "true"
				// in any case, so "TRUE" gives true and "1" gives false.
				status = Boolean.valueOf(parentObject.getString("success"));
				if(status){
					// The conversation ID and the nested message's id and time are read only on
					// success; a missing key throws and is caught below.
					conversationID = parentObject.getString("conversation");
					
						JSONObject subJObject = parentObject.getJSONObject("message");
							msgID = subJObject.getString("id");
							militime = subJObject.getString("time");
				}
				Log.i("BeginningConversation", "startChat "+msgID+"\n"+militime);
				
	      	} catch (IOException e) { 
	      		e.printStackTrace();
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    	
			return null;
		}
	
		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the UI thread before the request starts.
			loadTask();
			super.onPreExecute();
		}
	}
	
	//Method LOAD TASK
	public void loadTask(){
	    this.pDialog = new ProgressDialog(BeginningConversationViewFliperActivity.this);
	    pDialog.setMessage(getResources().getString(R.string.Wait));
	    pDialog.setIndeterminate(false);
	    // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
	    pDialog.setCancelable(false);
	    pDialog.show();
	}
}
