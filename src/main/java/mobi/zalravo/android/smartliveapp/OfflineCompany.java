/*
 * Shows a company that is currently unavailable, together with its hours. onCreate loads the
 * company row from the local database by the "company" extra and reads the origin screen and the
 * "hours" text from the extras. init then sets the back label, the company name in two places, the
 * hours text and the avatar. goFinish simply closes the screen.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

public class OfflineCompany extends Activity {
	private String lastActivity;
	private ServerCompany company;
	private String hours;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unavailibility_live_provider);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String companyID = bundle.getString("company");
			lastActivity = bundle.getString("lastActivity");
			DataManipulator dm;
			try {
				dm = new DataManipulator(getApplicationContext());
				company = dm.selectSingleRowFromCompaniesTable(companyID);
				// The database helper is closed right after the single lookup; if the lookup
				// throws, the exception is printed and company keeps its previous value.
				dm.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A missing "hours" extra shows the fixed text "no information".
			hours = (bundle.getString("hours") != null) ? bundle
					.getString("hours") : "no information";
		}
		init();
	}

	public void init() {
		ImageLoaderPublishGenie imgLoaderClass = new ImageLoaderPublishGenie(
				getApplicationContext());
		TextView lastActivityText = (TextView) findViewById(R.id.back_btn_text);
		TextView compName = (TextView) findViewById(R.id.comapny_name_text);
		TextView compNameset = (TextView) findViewById(R.id.comapny_name_name);
		ImageView compICON = (ImageView) findViewById(R.id.comp_icon);
		TextView commingSoon = (TextView) findViewById(R.id.comming_soon);
		// Same four-way back-label mapping as the invite screen; any other origin keeps the
		// layout's text.
		if (lastActivity.equals("directory")) {
			lastActivityText.setText(R.string.directory_text);
		} else if (lastActivity.equals("favorites")) {
			lastActivityText.setText(R.string.fav_text);
		} else if (lastActivity.equals("conversation")) {
			lastActivityText.setText(R.string.con_text);
		} else if (lastActivity.equals("fastSearch")) {
			lastActivityText.setText(R.string.fastSearch_text);
		}

		compName.setText(company.getName());
		compNameset.setText(company.getName());
		commingSoon.setText(hours);
		try {
			// The avatar address is a fixed base path followed by the icon file name; load errors
			// are printed and ignored.
			imgLoaderClass.DisplayImage("https://device.vendor.example/avatars/"
					+ company.getIconFileName(), compICON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goFinish(View v) {
		finish();
	}
}
