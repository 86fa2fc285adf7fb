/*
 * Lets the user pick one of three interface languages by language code ("iw", "en" or "fr") and
 * hands the choice back to the caller. On start it reads the stored choice from the
 * "setting_page_details" preferences and shows that option's checkmark. Each goLanguage handler
 * shows only its own mark and records its code. goFinish returns the code as "select_Language"
 * with RESULT_OK and does not save it itself.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class LanguageListActivity extends Activity {
	
	private ImageView check_btnOne;
	private ImageView check_btnTwo;
	private ImageView check_btnThree;
	/**
	 * Sentinel value: goFinish sends RESULT_CANCELED only while it is still in place.
	 */
	private String languageSelected = "None";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.language_xml);
        init();        
    }
	
	 public void init() {
		 check_btnOne = (ImageView)findViewById(R.id.check_btn);
		 check_btnTwo = (ImageView)findViewById(R.id.check_btn2);
		 check_btnThree = (ImageView)findViewById(R.id.check_btn3);
		 getAlreadySelectedLanguage();
	 }
	 /**
	  * Marks the stored language. Anything else, including an empty value, falls back to "en", so
	  * after init languageSelected is never "None".
	  */
	 public void getAlreadySelectedLanguage() {
		 final SharedPreferences prefs = getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
		 String lng = prefs.getString("selectLanguage", "");
		 if (lng.equals("iw")) {
			check_btnOne.setVisibility(View.VISIBLE);
		} else if (lng.equals("en")) {
			check_btnTwo.setVisibility(View.VISIBLE);
		} else if (lng.equals("fr")) {
			check_btnThree.setVisibility(View.VISIBLE);
		} else {
			check_btnTwo.setVisibility(View.VISIBLE);
			languageSelected = "en";
			return;
		}
		 languageSelected = lng;
	 }
	 /**
	  * Each of the three handlers hides the other two marks, so exactly one mark is visible after
	  * any tap.
	  */
	 public void goLanguageOne(View v)
		{
			check_btnOne.setVisibility(View.VISIBLE);
			check_btnTwo.setVisibility(View.INVISIBLE);
			check_btnThree.setVisibility(View.INVISIBLE);
			languageSelected = "iw";
		}
	 public void goLanguageTwo(View v)
		{
			check_btnOne.setVisibility(View.INVISIBLE);
			check_btnTwo.setVisibility(View.VISIBLE);
			check_btnThree.setVisibility(View.INVISIBLE);
			languageSelected = "en";
		}
	 public void goLanguageThree(View v)
		{
			check_btnOne.setVisibility(View.INVISIBLE);
			check_btnTwo.setVisibility(View.INVISIBLE);
			check_btnThree.setVisibility(View.VISIBLE);
			languageSelected = "fr";
		}
	 public void goFinish(View v)
		{
			// Both branches return a fresh Intent; only the RESULT_OK one carries the language
			// code.
			if (languageSelected.equals("None")) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED,returnIntent);
				finish();
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("select_Language",languageSelected);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}				
		}	 	 	 	
}
