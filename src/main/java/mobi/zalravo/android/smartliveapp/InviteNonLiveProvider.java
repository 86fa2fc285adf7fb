/*
 * Shows a company that is not live yet and lets the user invite it, with an optional personal note
 * and an optional wall post. onCreate looks up the company in the local database by the "company"
 * extra and reads the login status and device token extras, then init fills the views. sendMSG
 * either starts sign-up for a result or runs BGTaskRegisterCompany, which posts the device,
 * company ID and note to the company's host and reads a "success" flag from the JSON reply. The
 * status and pDialog fields are shared between that task's three callbacks.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import mobi.zalravo.android.dialog.InviteCompanyDialog;
import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.services.FBPost;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteNonLiveProvider extends Activity {
	private ProgressDialog pDialog;
	private String userLoginStatus;
	private String lastActivity;
	private EditText edText;
	private TextView inviteCompText;
	private TextView comName;
	private ServerCompany company;
	private ImageView compICON;
	private TextView bckActivity;
	private ImageLoaderPublishGenie imgLoaderClass;
	private String deviceID;
	private UiLifecycleHelper uiHelper;
	private ImageView check_btn;
	/**
	 * Request code for the sign-up screen, matched again in onActivityResult.
	 */
	static final int SIGN_UP = 1;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread.
	 * It is reset to false at the start of every run, so any failed request leaves it false.
	 */
	boolean status = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_non_live_provider);
		// The callback field is set by a field initializer, so it is already non-null here; it
		// only logs session state changes.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String companyID = bundle.getString("company");
			lastActivity = bundle.getString("lastActivity");
			try {
				DataManipulator dm = new DataManipulator(getApplicationContext());
				// Any exception from the lookup is printed and swallowed, and company keeps its
				// previous value.
				company = dm.selectSingleRowFromCompaniesTable(companyID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			userLoginStatus = bundle.getString("userLoginStatus");
			// A device token of the literal string "false" means no device is registered; sendMSG
			// checks for it.
			deviceID = bundle.getString("deviceToken");
		}
		init();
	}
	/**
	 * Only a RESULT_OK from SIGN_UP replaces deviceID, and userLoginStatus is left as it is. For
	 * example, with both values "false", the first send opens sign-up; if it returns token "abc",
	 * the next send sees "abc" and goes on to the upload.
	 */
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent intent ) {
	    switch( requestCode ) {
	        case SIGN_UP:
	            if( resultCode == Activity.RESULT_OK ) {
	                deviceID = intent.getStringExtra("deviceToken");
	            }
	            break;
	    }
	}
	public void init() {
		imgLoaderClass = new ImageLoaderPublishGenie(getApplicationContext());
		bckActivity = (TextView)findViewById(R.id.back_btn_text);
		comName = (TextView)findViewById(R.id.comapny_name_text);
		inviteCompText = (TextView)findViewById(R.id.text_view);
		compICON  = (ImageView)findViewById(R.id.company_img_img);
		edText = (EditText)findViewById(R.id.text_view_view);
		// The back label matches one of four origin screens; any other value keeps the layout's
		// text.
		if (lastActivity.equals("directory")) {
			bckActivity.setText(R.string.directory_text);
		}else if (lastActivity.equals("favorites")) {
			bckActivity.setText(R.string.fav_text);
		}else if (lastActivity.equals("conversation")) {
			bckActivity.setText(R.string.con_text);
		} else if (lastActivity.equals("fastSearch")) {
			bckActivity.setText(R.string.fastSearch_text);
		}
		check_btn = (ImageView)findViewById(R.id.check_btn_non_live);
		// The checkbox state lives in the view's tag. Only a tag equal to "0" turns it on; any
		// other tag turns it off and resets the tag to "0".
		check_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				if (check_btn.getTag().equals("0")) {
					check_btn.setImageResource(R.drawable.checkbox_on);
					check_btn.setTag("1");
				} else {
					check_btn.setImageResource(R.drawable.checkbox_off);
					check_btn.setTag("0");
				}
				
			}
		});
		
		comName.setText(company.getName());
		inviteCompText.setText("An invitation to join the Zalravo Program will be sent to "+ company.getName()+ " thanks to you!");
		// The avatar address is a fixed base path followed by the company's icon file name.
		// Loading errors are printed and ignored.
		try {
			String url = "https://device.vendor.example/avatars/"
					+ company.getIconFileName();
			Log.i("ImageURL","......" + url);
			imgLoaderClass.DisplayImage("https://device.vendor.example/avatars/"
					+ company.getIconFileName(), compICON);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void goFinish(View v) {
		finish();
		
	}
	public void sendMSG(View v) {
		Log.i("sendMSG","start");
		
		// Sign-up is needed only when both the login status and the device token are "false"; if
		// either one differs, the invite goes out.
		if (this.userLoginStatus.equals("false") && this.deviceID.equals("false")) {
            Intent i = new Intent(this, SignUPActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,SIGN_UP);
        } else {
            // The wall post runs first and separately: fbTextShare catches its own errors, so a
            // failed post does not stop the upload.
            if (check_btn.getTag().toString().equals("1")){
				fbTextShare();
			}
            new BGTaskRegisterCompany().execute();
			
		}
	}
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.i("onSessionStateChange","start");
	    if (state.isOpened()) {
	        Log.i("onSessionStateChange","Logged in...");
	    } else if (state.isClosed()) {
	        Log.i("onSessionStateChange","Logged out...");
	    }
	}
	public void fbTextShare() {
		Log.i("fbTextShare","start");
		try {
			// The post is the fixed sentence, a blank line, the user's note and a final newline.
			// For example, the note "Great" gives "...should! \n\nGreat\n".
			String msg = "I've invite "+company.getName()+" to connect to Zalravo. Like this if you think they should! ";
			StringBuilder messageData = new StringBuilder(msg).append('\n')
					.append('\n').append(edText.getText().toString())
					.append('\n');
			new FBPost().postOnWall(messageData.toString(),
					company.getIconFileName());
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground sends the request,
	 * and onPostExecute shows InviteCompanyDialog on success and then dismisses the progress
	 * dialog in both cases.
	 */
	public class BGTaskRegisterCompany extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPostExecute(Void result) {
			
			if (status==true) {
				new InviteCompanyDialog(InviteNonLiveProvider.this);
			}
			pDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("doInBackground","start");
			status = false;
			try {
				Charset chars = Charset.forName("UTF-8");
				// A new client is built on every run: HTTP/1.1, UTF-8 content, and plain and TLS
				// schemes on ports 80 and 443.
				SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
				HttpParams params2 = new BasicHttpParams();
				HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params2, "UTF-8");

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslFactory, 443));
				org.apache.http.conn.ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
						params2, registry);

				org.apache.http.client.HttpClient client = new DefaultHttpClient(
						clientConnectionManager, params2);

				// The host is the company's host value used as a subdomain of a fixed domain.
				org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(
						"https://" + company.getHost() + ".vendor.example/webservices/2/suggestCompany.do");
																					
																							
				// The three form fields are sent as UTF-8 text parts.
				MultipartEntity me = new MultipartEntity();
				
				me.addPart("device", new  StringBody(deviceID, chars));
				me.addPart("company", new  StringBody(company.getId(), chars));
				me.addPart("experience", new  StringBody(edText.getText().toString(), chars));
				
				post.setEntity(me);

				org.apache.http.client.ResponseHandler<String> responseStringHandler = new org.apache.http.impl.client.BasicResponseHandler();
				JSONObject parentObject;

				// BasicResponseHandler returns the body as a string for 2xx replies and throws for
				// status codes of 300 and above. A missing "success" key raises JSONException.
				// Either way the catches below leave status false.
				parentObject = new JSONObject(client.execute(post,
						responseStringHandler)); 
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
			loadTask();
			super.onPreExecute();
		}
	}

	public void loadTask() {
		// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it through
		// this field.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.Wait));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
}
