/*
 * Lets the user suggest a company by name, website and shared experience, and sends the suggestion
 * to a web service as a multipart POST on a background task. goDone reads the three text fields
 * into fields, starts BGTaskRegisterCompany, and calls fbTextShare at once if the checkbox tag is
 * "1". The task shows a blocking progress dialog in onPreExecute and sets the shared status flag
 * from the JSON "success" value. It then shows InviteCompanyDialog only when that flag is true,
 * and dismisses the progress dialog either way. The device ID and directory sent with the request
 * come from the "setting_page_details" preferences read in init, which onCreate runs before any
 * button can be used.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import mobi.zalravo.android.dialog.InviteCompanyDialog;
import mobi.zalravo.android.services.FBPost;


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

public class AddComapanyActivity extends Activity {
	
	private UiLifecycleHelper uiHelper;
	/**
	 * Written by the background task and read in onPostExecute; it is reset to false at the start
	 * of each request, so a failed call never shows the success dialog.
	 */
	boolean status = false;
	private String deviceID, invitedCompName, invitedCompURL, invitedCompSharedEXP, userDirectory;
	private EditText ed_invite_comp, ed_invite_web, ed_invite_share_exp;
	ImageView check_btn;
	ProgressDialog pDialog;
	
	/**
	 * Facebook session changes are only logged; nothing else here depends on the session state.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_a_company);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		init();
	}
	
	public void init(){
		SharedPreferences settingSharedPref = getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
		// The string "false" is the default when no device is stored, and it is then sent as the
		// device part unchanged.
		deviceID = settingSharedPref.getString("device", "false");
		userDirectory = settingSharedPref.getString("selectDirectory", "Israel");
		ed_invite_comp = (EditText) findViewById(R.id.ed_invite_comp);
		ed_invite_web = (EditText) findViewById(R.id.ed_invite_web);
		ed_invite_share_exp = (EditText) findViewById(R.id.ed_invite_share_exp);
		check_btn = (ImageView) findViewById(R.id.check_btn);
		// The tag holds the checkbox state as "0" or "1", and the image is switched with it; any
		// tag other than "0" is switched to off.
		check_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(check_btn.getTag().equals("0")){
					check_btn.setImageResource(R.drawable.checkbox_on);
					check_btn.setTag("1");
				}else{
					check_btn.setImageResource(R.drawable.checkbox_off);
					check_btn.setTag("0");
				}
			}
		});
	}
	
	public void goCancel(View v){
		this.finish();
	}

	public void goDone(View v){
		
		invitedCompName = ed_invite_comp.getText().toString();
		invitedCompURL = ed_invite_web.getText().toString();
		invitedCompSharedEXP = ed_invite_share_exp.getText().toString();
		
		if(invitedCompName.matches(".*\\w.*"))
			invitedCompName.replace(" ", "%20");
		if(invitedCompURL.matches(".*\\w.*"))
			invitedCompURL.replace(" ", "%20");
		if(invitedCompSharedEXP.matches(".*\\w.*"))
			invitedCompSharedEXP.replace(" ", "%20");
		
		// Only an exact empty name is rejected. The upload and the optional share start together,
		// so the share does not wait for the server's answer.
		if(!invitedCompName.equals("")){
			new BGTaskRegisterCompany().execute();
			if(check_btn.getTag().toString().equals("1")){
				fbTextShare();
			}
		}else{
			showToast(getResources().getString(R.string.empty_company_name));
		}
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.i("onSessionStateChange", "start");
	    if (state.isOpened()) {
	        Log.i("onSessionStateChange", "Logged in...");
	    } else if (state.isClosed()) {
	        Log.i("onSessionStateChange","Logged out...");
	    }
	}
	
	public void fbTextShare(){
		try{
			// The post text is the fixed sentence with the name, then two newlines, then the
			// experience text and a trailing newline.
			String msg = "I've invited " + invitedCompName.toString() + " to connect to Chatwise. Like this if you agree! ";
			StringBuilder messageData = new StringBuilder(msg)
					.append('\n')
					.append('\n')
					.append(invitedCompSharedEXP.toString())
					.append('\n');
			// Passes null as the second argument, where the conversation screen passes a company
			// icon file name.
			new FBPost().postOnWall(messageData.toString(), null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public class BGTaskRegisterCompany extends AsyncTask<Void, Void, Void>{
		@Override
	    protected void onPostExecute(Void result) {
			// True only when the server answered with "success": true.
			if(status){
				new InviteCompanyDialog(AddComapanyActivity.this);
			}
			// pDialog was created in onPreExecute on the UI thread, so it exists here on both the
			// success and the failure path.
			pDialog.dismiss();
	        super.onPostExecute(result);
	    }
	    
		@Override
		protected Void doInBackground(Void... params) {
			//Parameters: device, name, directory, url, experience.

			JSONObject parentObject;
			SSLSocketFactory sslSocketFactory;
			status = false;
			try {				            	
				Charset chars = Charset.forName("UTF-8");
				
				sslSocketFactory = SSLSocketFactory.getSocketFactory();
				
				HttpParams httpParams = new BasicHttpParams();
		  		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		  		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		      
		  		SchemeRegistry registry = new SchemeRegistry();
		  		// http is mapped to port 80 and https to port 443 with the default SSL socket
		  		// factory.
		  		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		  		registry.register(new Scheme("https", sslSocketFactory, 443));
		  		
		      	// A new connection manager and client are built for each request and are not
		      	// reused.
		      	ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
		  		HttpClient client = new DefaultHttpClient(ccm, httpParams);
		      
		      	HttpPost post = new HttpPost("https://device.chatwise.example/webservices/2/suggestCompany.do");
		      	MultipartEntity entity = new MultipartEntity();		
			      
		      	// Five text parts are sent, all encoded as UTF-8, in the order listed in the
		      	// comment above.
		      	entity.addPart("device", new StringBody(deviceID, chars));
		      	entity.addPart("name", new StringBody(invitedCompName, chars));
		      	entity.addPart("directory", new StringBody(userDirectory, chars));
		      	entity.addPart("url", new StringBody(invitedCompURL, chars));
		      	entity.addPart("experience", new StringBody(invitedCompSharedEXP, chars));
			    
				post.setEntity(entity);
				
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for HTTP status 300 or above. The catches below
				// absorb that, and status stays false.
				parentObject = new JSONObject(client.execute(post, responseHandler));
				
				// getBoolean throws JSONException if the key is missing or not a boolean value;
				// the catch below then leaves status false.
				status = parentObject.getBoolean("success");
				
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
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// request.
			loadTask();
			super.onPreExecute();
		}
	}
	
	//Method LOAD TASK
	public void loadTask(){
	    this.pDialog = new ProgressDialog(AddComapanyActivity.this);
	    pDialog.setMessage(getResources().getString(R.string.Wait));
	    pDialog.setIndeterminate(false);
	    // Not cancelable, so the user cannot dismiss it while the request runs.
	    pDialog.setCancelable(false);
	    pDialog.show();
	}
	
	//Method showToast
	public void showToast(String ms){
		int duration = Toast.LENGTH_LONG;
		// Uses the application context, so the toast is not tied to this activity's window.
		Toast toast = Toast.makeText(getApplicationContext(), ms, duration);
		toast.show();
	}
}
