/*
 * Lets the user choose one of four directories, each marked by its own check image. init loads the
 * four localized names and the check views, then marks the region saved in the "directory_url"
 * preferences. Each goDirectory handler shows one check, hides the other three and stores that
 * choice's localized name. goFinish returns that name as the activity result.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Lets the user pick France, South Africa, Israel or US and returns the shown name as the
 * "select_Directory" extra. This screen does not write the preference itself.
 */
public class SettingsDirectoryListActivity extends Activity {
	
	private ImageView check_btnOne;
	private ImageView check_btnTwo;
	private ImageView check_btnThree;
	private ImageView check_btnFour;
	/**
	 * Localized names read from resources in init, so the returned extra differs with the device
	 * language.
	 */
	private String france, southAfrica, israel, us;
	/**
	 * goFinish checks for this marker; init replaces it, because getAlreadySelectedDirectory
	 * always calls one of the four handlers.
	 */
	private String directorySelected = "None";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, which Android rejects once content is set, and
        // before init, whose findViewById calls need this layout.
        setContentView(R.layout.directory_selection);
        init();        
    }
	
	 public void init() {
		 // Names are loaded before getAlreadySelectedDirectory runs, so the handler it calls
		 // stores a real name, not null.
		 france = getResources().getString(R.string.dir_france);
		 southAfrica = getResources().getString(R.string.dir_south_africa);
		 israel = getResources().getString(R.string.dir_israel);
		 us = getResources().getString(R.string.dir_us);
		 // The views must be found first, because getAlreadySelectedDirectory sets their
		 // visibility.
		 check_btnOne = (ImageView)findViewById(R.id.dir_check_btn);
		 check_btnTwo = (ImageView)findViewById(R.id.dir_check_btn2);
		 check_btnThree = (ImageView)findViewById(R.id.dir_check_btn3);
		 check_btnFour = (ImageView)findViewById(R.id.dir_check_btn4);
		 getAlreadySelectedDirectory();
	 }
	 /**
	  * Marks the saved region, which stays the same in every language (the stored name does not).
	  * Anything else falls back to Israel, as Settings does.
	  */
	 public void getAlreadySelectedDirectory() {
		 // A missing key gives "", which falls to the last branch (Israel); for example, "ZA"
		 // marks the second check.
		 String region = getSharedPreferences("directory_url", Context.MODE_PRIVATE).getString("region", "");
		 if (region.equals("FR")) {
			// The handlers never read their View argument, so null is accepted.
			goDirectoryOne(null);
		} else if (region.equals("ZA")) {
			goDirectoryTwo(null);
		} else if (region.equals("US")) {
			goDirectoryFour(null);
		} else {
			goDirectoryThree(null);
		}
	 }
	 /**
	  * Hides the other three checks, so at most one check shows at a time.
	  */
	 public void goDirectoryOne(View v)
		{
			check_btnOne.setVisibility(View.VISIBLE);
			check_btnTwo.setVisibility(View.INVISIBLE);
			check_btnThree.setVisibility(View.INVISIBLE);
			check_btnFour.setVisibility(View.INVISIBLE);
			directorySelected = france;
		}
	 public void goDirectoryTwo(View v)
		{
			check_btnOne.setVisibility(View.INVISIBLE);
			check_btnTwo.setVisibility(View.VISIBLE);
			check_btnThree.setVisibility(View.INVISIBLE);
			check_btnFour.setVisibility(View.INVISIBLE);
			directorySelected = southAfrica;
		}
	 public void goDirectoryThree(View v)
		{
			check_btnOne.setVisibility(View.INVISIBLE);
			check_btnTwo.setVisibility(View.INVISIBLE);
			check_btnThree.setVisibility(View.VISIBLE);
			check_btnFour.setVisibility(View.INVISIBLE);
			directorySelected = israel;
		}
	 public void goDirectoryFour(View v)
		{
			check_btnOne.setVisibility(View.INVISIBLE);
			check_btnTwo.setVisibility(View.INVISIBLE);
			check_btnThree.setVisibility(View.INVISIBLE);
			check_btnFour.setVisibility(View.VISIBLE);
			directorySelected = us;
		}
	 public void goFinish(View v)
		{
			// Cancels with no extra; otherwise it returns RESULT_OK with the shown name under
			// "select_Directory".
			if (directorySelected.equals("None")) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED,returnIntent);
				finish();
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("select_Directory",directorySelected);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}				
		}	 	 	 	
}
