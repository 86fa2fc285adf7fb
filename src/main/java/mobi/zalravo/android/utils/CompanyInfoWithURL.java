/*
 * Starts a GET for the company-info URL on a background task as soon as the object is built, and
 * keeps the reply's "url" value in a field that webURL() reads. Nothing signals completion. A
 * caller polling webURL() gets null in every one of these cases: the request is still pending, it
 * failed, or the reply had no url.
 */
package mobi.zalravo.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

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

/**
 * Fetches the company-info JSON (getCompanyInfo.do) in the background as soon as it is made.
 * webURL() gives the company's website from its "url" field.
 */
public class CompanyInfoWithURL {

	private String companyInfoURL;
	/**
	 * Volatile because the background thread writes it while other threads read it through
	 * webURL().
	 */
	private volatile String webURL = null;

	public CompanyInfoWithURL(String companyInfoURL) {
		this.companyInfoURL = companyInfoURL;
		// The request starts here, so the URL must be given to the constructor; there is no later
		// way to set it or to repeat the request.
		new BGTask().execute();
	}

	/*
	 * The "url" field, or null while the answer has not arrived or had none
	 */
	public String webURL() {
		return webURL;
	}

	class BGTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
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
				HttpGet get = new HttpGet(companyInfoURL);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for a status of 300 or more. The IOException catch
				// logs it, and webURL stays null.
				String jsonInfo = client.execute(get, responseHandler);

				// A reply without a url leaves webURL null.
				JSONObject parentObject = new JSONObject(jsonInfo);
				if (parentObject.has("url")) {
					// getString also turns a non-string value into text.
					webURL = parentObject.getString("url");
				}
			} catch (IOException e) {
				Log.i("CompanyInfoWithURL", "IOException");
				e.printStackTrace();
			} catch (JSONException e) {
				Log.i("CompanyInfoWithURL", "JSONException");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
