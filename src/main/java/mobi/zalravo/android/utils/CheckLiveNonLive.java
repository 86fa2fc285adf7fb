/*
 * Decides which screen to open for a company. The constructor builds an availability URL from the
 * company's host and id. A live company gets a background check; any other company goes straight
 * to the invite screen. The nested task shows a progress dialog and fetches and parses the JSON
 * reply off the UI thread. Back on the UI thread it opens the chat, a new conversation or the
 * offline screen, then dismisses the dialog. The fields availability and finalResponse are written
 * in doInBackground and read afterwards in onPostExecute. The company id and lastActivity go as
 * extras to every screen started here.
 */
package mobi.zalravo.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.smartliveapp.BeginningConversationViewFliperActivity;
import mobi.zalravo.android.smartliveapp.InviteNonLiveProvider;
import mobi.zalravo.android.smartliveapp.LiveChatWithCompany;
import mobi.zalravo.android.smartliveapp.OfflineCompany;
import mobi.zalravo.android.smartliveapp.R;
import mobi.zalravo.android.sql.DataManipulator;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckLiveNonLive {

	private ProgressDialog pDialog = null;
	private String liveCompCheckURL = null;
	/**
	 * Stays false unless the reply parses and its "available" value reads as "true". False routes
	 * the user to the offline screen.
	 */
	private boolean availability = false;
	private Context context;
	private ServerCompany company;
	private String lastActivity;
	/**
	 * Set only when the server reports success and the company is unavailable. Otherwise it stays
	 * null and is passed as a null "hours" extra.
	 */
	private String finalResponse;
	/**
	 * Filled by loadUserLoginStatus from the saved settings before each screen that reads it is
	 * started.
	 */
	private String userLoginStatus;

	public CheckLiveNonLive(Context context, String lastActivity, ServerCompany company) {
		this.context = context;
		this.lastActivity = lastActivity;
		this.company = company;
		liveCompCheckURL = "https://" + company.getHost() + ".chatprovider.example" + "/webservices" + "/2" + "/checkAvailability.do?company=" + company.getId();
		Log.i("CheckLiveNonLive", "URL" + liveCompCheckURL);
		// All the work starts inside the constructor, so creating the object is what triggers the
		// check and the navigation.
		if (company.getLive()) {
			new BGTask().execute();
		} else {
			inviteNonLiveProvider();
		}

	}

	/**
	 * Runs from onPreExecute, so pDialog is non-null by the time onPostExecute dismisses it.
	 * Because the dialog is not cancelable, the user waits for the result.
	 */
	public void loadTask() {
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(context.getResources().getString(R.string.Wait));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	// company is live: open the existing chat or start a new conversation
	public void CompanyOnline() {
		loadUserLoginStatus();
		ConversationCompany companyWithConversation = null;
		try {
			DataManipulator dm = new DataManipulator(context);
			companyWithConversation = dm.selectSingleRowFromConversationsTable(company.getId());
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A saved conversation row means the chat is resumed. If the database lookup throws, the
		// row stays null and a new conversation is started instead.
		if(companyWithConversation != null){
			Intent i = new Intent(context, LiveChatWithCompany.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("company", company.getId());
			i.putExtra("lastActivity", lastActivity);
			context.startActivity(i);
		}else{
			Intent i = new Intent(context, BeginningConversationViewFliperActivity.class);
			i.putExtra("company", company.getId());
			i.putExtra("lastActivity", lastActivity);
			context.startActivity(i);
		}
		
	}

	// company is offline: show the offline screen with its hours
	public void companyOffline() {
		Intent i = new Intent(context, OfflineCompany.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("company", company.getId());
		i.putExtra("lastActivity", lastActivity);
		// May be null when the request or parsing failed, or when the server did not report
		// success.
		i.putExtra("hours", finalResponse);
		context.startActivity(i);
	}

	// open the invite screen for a non live provider
	public void inviteNonLiveProvider() {
		loadUserLoginStatus();
		Intent i = new Intent(context, InviteNonLiveProvider.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("company", company.getId());
		i.putExtra("lastActivity", lastActivity);
		i.putExtra("userLoginStatus", userLoginStatus);
		// The device token is read from the same settings file and falls back to the text "false"
		// when nothing is stored.
		i.putExtra("deviceToken", context.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE).getString("device", "false"));
		context.startActivity(i);
	}

	// read the saved login status from the settings
	public void loadUserLoginStatus() {
		SharedPreferences shared = context.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
		// The status is kept as text, not a boolean, and is "false" when the key is absent.
		userLoginStatus = shared.getString("success", "false");
	}

	class BGTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			// check the status of availability

			if (availability) {
				CompanyOnline();
			} else {
				companyOffline();
			}
			// Dismissed after the next activity has been requested, so the dialog covers the whole
			// wait.
			pDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any failure in this block leaves availability false, so the user is sent to the
			// offline screen rather than left waiting.
			try {
				SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
				sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslFactory, 443));
				ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, registry);

				HttpClient client = new DefaultHttpClient(connectionManager, httpParams);
				HttpGet get = new HttpGet(liveCompCheckURL);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as text and throws on an error status.
				// That exception is caught below, leaving availability false.
				String jsoncheckLive = client.execute(get, responseHandler);

				// get the values from JSon
				JSONObject parentObject = new JSONObject(jsoncheckLive);
				// Boolean.valueOf is true only for "true" in any case, so any other text counts as
				// false. If "success" or "available" is missing, getString throws and availability
				// keeps its false default.
				boolean status = Boolean.valueOf(parentObject.getString("success"));
				availability = Boolean.valueOf(parentObject.getString("available"));
				// The hours are read only for a successful but unavailable reply. If "hours" is
				// missing, getString throws JSONException, availability is already false, and the
				// offline screen opens with null hours.
				if (status && availability == false) {
					finalResponse = parentObject.getString("hours");
				}
			} catch (IOException e) {
				Log.i("CheckLiveNonLive", "IOException");
				e.printStackTrace();
			} catch (JSONException e) {
				Log.i("CheckLiveNonLive", "JSONException");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is unused; onPostExecute reads the fields set above instead.
			return null;
		}

		@Override
		protected void onPreExecute() {
			loadTask();
			super.onPreExecute();
		}
	}
}
