/*
 * Fetches the company directory from the chat server on a background task and, when the whole
 * response parses, stores its hash in preferences and rebuilds the companies table from it.
 * getCompanysFromServerAndUpdateDB stores the contexts and starts the task. doInBackground fills
 * the companies list and hashTagVal. onPostExecute then reads them on the main thread to decide
 * whether to save. The observer set through addObserver is told when each fetch ends, whether or
 * not it succeeded.
 */
package mobi.zalravo.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import mobi.zalravo.android.model.ServerCompany;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService 
{
	/**
	 * Set by each call to getCompanysFromServerAndUpdateDB before the task starts; the task reads
	 * preferences and opens the database through it.
	 */
	Context context;
	Context activity;
	
	/**
	 * Keys of the directory response: DIRECTORY_TAG names the array of companies, and the rest
	 * name the fields that companyFromJson reads from each entry.
	 */
	private static final String DIRECTORY_TAG = "directory";
	private static final String COMPANY_NAME = "name";
	private static final String COMPANY_DESCRIPTION = "desc";
	private static final String HOST_NAME = "host";
	private static final String COMPANY_ICON = "icon";
	private static final String CODE = "code";
	private static final String COMPANY_STATUS = "live";
	/**
	 * Non-null only after a fetch has read every entry and the hash, so onPostExecute uses it as
	 * the success flag and stores it under "hash".
	 */
	private String hashTagVal;
	
	/**
	 * Cleared at the start of each fetch, so it holds only the companies of the latest one.
	 */
	private ArrayList<ServerCompany> companies = new ArrayList<ServerCompany>();
	private ReadyObservable readyObservable = new ReadyObservable();
	
	/**
	 * Returns at once; the database and the observer are updated only later, in onPostExecute on
	 * the main thread.
	 */
	public void getCompanysFromServerAndUpdateDB(Context context, Context activity)
	{
		this.context = context;
		this.activity = activity;
		new BGTask().execute();
	}
	
	class BGTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.i("WebService", "doInBackground - start");
			// Resetting hashTagVal here makes onPostExecute skip the save when this fetch fails,
			// even if an earlier fetch on this instance succeeded.
			companies.clear();
			hashTagVal = null;
			
			String URL = getDirectoryURL();
			Log.i("WebService", "doInBackground - url = " + URL);
			try {
				// Registers plain sockets on port 80 and the default SSL factory on port 443, so
				// the client can open either scheme; a new client and connection manager are built
				// for each fetch.
				SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

                SchemeRegistry registry = new SchemeRegistry();

                registry.register(new Scheme(
                		"http",
                		PlainSocketFactory.getSocketFactory(),
                		80));
                
                registry.register(new Scheme(
                		"https",
                		sslFactory,
                		443));
                
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
				

				
				SharedPreferences settingSharedPref = context.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
				HttpGet get = null;
				// An account name in setting_page_details that begins with DEMO fetches the demo
				// region instead of the stored one; the URL logged below is still the regional
				// one.
				if (settingSharedPref.getString("name", "").startsWith("DEMO"))
					get = new HttpGet(
						"https://device.chatportal.example/webservices/2/getDirectory.do?region=demo");
				else
					get = new HttpGet(URL);
				
				Log.i("WebService", "doInBackground URL = " + URL);
				// BasicResponseHandler throws for any HTTP status of 300 or above, so only a
				// successful response body reaches the JSON parse.
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
																							
				//Executes it
				String respString = client.execute(get, responseHandler);
				JSONObject parentObject = new JSONObject(respString);                     
				JSONArray directory = parentObject.getJSONArray(DIRECTORY_TAG);
				
				for(int index = 0; index < directory.length(); index++){
					
	                JSONObject json = (JSONObject) directory.get(index);
	                ServerCompany company = companyFromJson(json);
	                companies.add(company) ;
	                
				}
				
				// This is read only after every entry parses. If any read above fails, hashTagVal
				// stays null and nothing is saved.
				hashTagVal = parentObject.getString("hash");
				
			} 
			catch (IOException e)
			{
				Log.i("WebService", "doInBackground - IOException");
				e.printStackTrace();
			} 
			catch (JSONException e) 
			{
				Log.i("WebService", "doInBackground - JSONException");
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.i("WebService", "doInBackground - JSONException");
				e.printStackTrace();
			}
			Log.i("WebService", "doInBackground - end");
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) 
		{
	        Log.i("WebService", "onPostExecute");
	        // The companies table is rebuilt only when the whole directory was read; after a failed
	        // request the stored companies stay. The observer is told either way.
	        if (hashTagVal != null) {
	        	saveDirectoryURLData();
	        	saveCompaniesInDB();
	        }
			readyObservable.change();
			super.onPostExecute(result);
	    }
	}
	
	/**
	 * With the region IL the result is getDirectory.do?region=IL&since=, because the HASH
	 * placeholder is always replaced with an empty string.
	 */
	private String getDirectoryURL(){
		
		String region = getCurrentRegion();
		
		String url = "https://device.chatportal.example/webservices/2/getDirectory.do" + 
				"?region={REGION}" + 
				"&since={HASH}";
		
		url = url.replaceAll("\\{REGION\\}", region);
		url = url.replaceAll("\\{HASH\\}", "");
		
		Log.i("WebService", "getDirectoryURL - url = " + url);
		
		return url;
	}
	
	/**
	 * Reads the same preferences file that saveDirectoryURLData writes the hash to; this class
	 * never writes the region key itself.
	 */
	private String getCurrentRegion(){
		
		return context.getSharedPreferences("directory_url",
				Context.MODE_PRIVATE).getString("region", "IL"); // IL is the default region
	}
	
	/**
	 * All six keys are required, or JSONException is thrown. live is true only for the string "1",
	 * ignoring case, so "0" or "true" both give false.
	 */
	private ServerCompany companyFromJson(JSONObject jo) throws JSONException{
		
		return new ServerCompany(
				jo.getString(CODE),
				jo.getString(COMPANY_NAME), 
				jo.getString(COMPANY_DESCRIPTION), 
				jo.getString(COMPANY_ICON),
				jo.getString(HOST_NAME),
				jo.getString(COMPANY_STATUS).equalsIgnoreCase("1"));
	}
	
	private void saveDirectoryURLData(){
		
		SharedPreferences sf = context.getSharedPreferences("directory_url",Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor  = sf.edit();
		mEditor.putString("hash", hashTagVal);
		mEditor.commit();
		
	}
	
	/**
	 * Deletes every stored company before inserting, so the table mirrors the latest directory. An
	 * exception partway stops the inserts and leaves only the rows written so far.
	 */
	private void saveCompaniesInDB(){
		
		try {

			DataManipulator dm = new DataManipulator(context);
			dm.deleteCompaniesTable();
			
			for(ServerCompany company : companies){
				
				//String code, String name,String description,String iconUrl,String host, b live
				dm.insertToCompaniesTable(
						company.getId(),
						company.getName(),
						company.getDescription(), 
						company.getIconFileName(),
						company.getHost(),
						company.getLive().toString());
			}

			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * setChanged must come before notifyObservers, otherwise java.util.Observable sends nothing.
	 */
	public class ReadyObservable extends Observable{
		
		public void change()
		{
			setChanged();
			notifyObservers();
		}
		
	}

	/**
	 * Replaces any earlier observer, so only the latest one is told when a fetch ends.
	 */
	public void addObserver(Observer observer) {
		readyObservable.deleteObservers();
		readyObservable.addObserver(observer);
	}
}
