package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import mobi.zalravo.android.model.Company;
import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.CheckLiveNonLive;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

/**
 * Search screen that filters the locally stored companies by name prefix as the user types. Each
 * row has a favourite star, and a footer row leads to adding a missing company.
 */
public class FastSearchActivity extends Activity {
	private ListView lv;
	private TextView conUnread;
	private ImageView signLogo;
	private MyAdapter adapter;
	private EditText searchEditText;
	private String lng_locale;
	private View notHereView;
	private NotificationCenter NC = NotificationCenter.getInstance();
	private ImageLoaderPublishGenie imgLoaderClass;
	private List<ServerCompany> serverCompanies = new ArrayList<ServerCompany>();
	private List<ServerCompany> matchCompanies = new ArrayList<ServerCompany>();
	private ArrayList<String> favoriteCompaniesIDs = new ArrayList<String>();

	private Observer toolbarObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The notification center must pass an Integer count here, or the cast throws
			// ClassCastException.
			Integer num = (Integer) data;
			updateNum(num);
		}
	};

	//Method to toolBar UI change 
	public void updateNum(final Integer num) {
		// Observers can be notified from any thread, but views may only be changed on the UI
		// thread, so the update is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A count of zero clears the badge rather than showing "0".
				if(num.equals(0)){
					conUnread.setText("");
				} else{
					conUnread.setText(num.toString());
				}
			}
		});
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fast_search_activity);

		// If the query fails, serverCompanies keeps its empty initial list and no search matches
		// anything.
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			serverCompanies = dm.selectAllFromCompaniesTable();
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//set the fast search observer in notification center
		NC.setFastSearchObserver(toolbarObserver);
		// init() assigns conUnread. An observer update posted from another thread is queued behind
		// this onCreate call, so it finds conUnread set.
		init();
	}

	@Override
	protected void onResume() {
		// Polling is started on every resume, including the first one after onCreate.
		PollingManager pollingManager = PollingManager.getInstance(getApplicationContext());
		pollingManager.startAll();
		super.onResume();
	}

	//init the activity
	public void init() {
		((TextView) findViewById(R.id.title)).setText(R.string.fastSearch_text);
		((ImageView) findViewById(R.id.fastSearch_img)).setBackgroundResource(R.drawable.tab1_hover);
		conUnread = (TextView) findViewById(R.id.conversations_notification_counter);
		//if exist unread msgs show them on a toolBar
		Integer num = NC.getNumberOfUnreadConversations();
		if(num.equals(0))
			conUnread.setText("");
		else
			conUnread.setText(num.toString());
		signLogo = (ImageView) findViewById(R.id.sign_logo);
		searchEditText = (EditText) findViewById(R.id.search_companys);
		// Favourite IDs are loaded before any row is drawn, so stars show the right state from the
		// first bind.
		getFavoriteCompaniesIDs();
		imgLoaderClass=new ImageLoaderPublishGenie(getApplicationContext());
		lv = (ListView) findViewById(R.id.list_view);

		// This adapter starts empty, so no rows show until text is typed.
		adapter = new MyAdapter();

		//footer row inviting to add a missing company
		notHereView = createNotHereView();
		//setting the adapter to the listView
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Position indexes matchCompanies, the list the current adapter was built on.
				ServerCompany company = matchCompanies.get(position);
				new CheckLiveNonLive(FastSearchActivity.this, "fastSearch", company);
			}										
		});

		//set observer to the editTxt
		searchEditText.addTextChangedListener(new TextWatcher() {
			String searchText;
			int searchTextLength;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = searchEditText.getText().toString();
				searchTextLength = searchText.length();
				// The footer is removed first so it is never added twice. It is re-added only
				// while the search text is non-empty.
				lv.removeFooterView(notHereView);
				matchCompanies.clear();
				if (!(searchTextLength == 0)){
					for (ServerCompany company : serverCompanies){
						// Case-insensitive prefix match: "sm" matches "ZalraVo". The length
						// check skips names shorter than the text, such as "ZalraVo" for
						// "zalravo2", so subSequence stays in range.
						if ((searchTextLength <= company.getName().length()) &&
								(searchText.equalsIgnoreCase((String) company.getName().subSequence(0, searchTextLength))))
							matchCompanies.add(company);
					}
					// The logo is hidden while searching and shown again when the field is empty.
					signLogo.setVisibility(View.INVISIBLE);
					lv.addFooterView(notHereView);
				} else{
					signLogo.setVisibility(View.VISIBLE);
				}
				// A new adapter is made on each change. It wraps matchCompanies itself, which is
				// cleared and refilled in place on the next change, and is kept in adapter so a star
				// tap refreshes the rows shown.
				lv.setAdapter(adapter = new MyAdapter(matchCompanies));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		}); 
	}

	//get all favorite companys from data base 
	public void getFavoriteCompaniesIDs() {
		// Appends IDs without clearing. Callers that reload must clear first, as
		// updateFavoriteCompanysIDs does.
		List <Company> favorites = new ArrayList<Company>();
		//Query the data base
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			favorites = dm.selectAllFromFavouritesCompaniesTable();
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//loop over the data and fill  "favoriteCompaniesIDs" arrayList 
		for (Company company : favorites)
			favoriteCompaniesIDs.add(company.getId());
	}

	//update the favoriteCompaniesIDs array list
	public void updateFavoriteCompanysIDs() {
		// Clear before reloading so IDs are not duplicated.
		favoriteCompaniesIDs.clear();
		getFavoriteCompaniesIDs();
		//Notify the change in data
		adapter.notifyDataSetChanged();
	}

	//Footer display
	private View createNotHereView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer reuses the result row layout so it looks like a result.
		View footerView = inflater.inflate(R.layout.custom_list_row,null);
		TextView comp_name_tv = (TextView) footerView.findViewById(R.id.comp_name);
		TextView comp_name_desc = (TextView) footerView.findViewById(R.id.comp_name_description);
		ImageView img = (ImageView) footerView.findViewById(R.id.comp_icon);
		ImageView star_btn = (ImageView) footerView.findViewById(R.id.star_icon);
		comp_name_tv.setText(getResources().getString(R.string.not_here));
		comp_name_desc.setText(getResources().getString(R.string.not_here_invite));
		img.setImageResource(R.drawable.invite_crate);
		star_btn.setImageResource(R.drawable.arrow);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FastSearchActivity.this, AddComapanyActivity.class);
				// Activities above an existing instance of the target in the task are closed.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		return footerView;
	}

	//moving item to favorite object from all companies list
	public void markAsFavourite(ServerCompany company) {
		//Add company data to the favCompanies table
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			dm.insertToFavouritesCompaniesTable(company);
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// IDs are reloaded from the table whether or not the insert succeeded.
		updateFavoriteCompanysIDs();
	}

	//moving item from favorite object to all companies list
	public void unMarkAsFavourite(ServerCompany company) {
		//delete the company object from favCompanies table
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			dm.deleteRowFavouritesCompaniesTable(company.getId());
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateFavoriteCompanysIDs();
	}

	//Clear the searchTxt 
	public void clearSearch(View v) {
		// Setting empty text fires onTextChanged, which clears the results and shows the logo
		// again.
		searchEditText.setText("");
	}


	/* Reacting footer buttons clicks */
	public void goDirectory(View v) {
		Intent i = new Intent(this, DirectoryActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * Already on this screen.
	 */
	public void goFastSearch(View v) {
	}
	public void goConversation(View v) {
		Intent i = new Intent(this, ConversationActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	public void goFavourite(View v) {
		Intent i = new Intent(this, FavouriteListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	public void goSetting(View v) {
		Intent i = new Intent(this, SettingActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("lastActivity", "fastSearch");
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}


	//inner class for display data
	class MyAdapter extends BaseAdapter {

		/**
		 * Rows come from companysData. The star state comes from the activity's
		 * favoriteCompaniesIDs.
		 */
		LayoutInflater inflator;
		List<ServerCompany> companysData;
		MyAdapter() {
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			companysData = new ArrayList<ServerCompany>();
		}
		MyAdapter(List<ServerCompany> companys) {
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Keeps the caller's list itself, not a copy, so changes to that list show after
			// notifyDataSetChanged.
			companysData = companys;
		}

		//setData method
		public void setCompaniesData (List<ServerCompany> companies) {
			companysData = companies;
			adapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return companysData.size();
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh;
			// Child views are looked up only when a row is first inflated. Recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = inflator.inflate(R.layout.custom_list_row,null);
				vh = new ViewHolder();
				vh.comp_name_tv = (TextView) convertView
						.findViewById(R.id.comp_name);
				vh.comp_name_desc = (TextView) convertView
						.findViewById(R.id.comp_name_description);
				vh.img = (ImageView) convertView.findViewById(R.id.comp_icon);
				vh.starIcon = (ImageView) convertView
						.findViewById(R.id.star_icon);
				vh.live_nonLive = (TextView) convertView
						.findViewById(R.id.comp_status);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final ViewHolder holder = vh;
			//setting an observer to  favorite icon -> for change status
			vh.starIcon.setOnClickListener(new View.OnClickListener() {
				// Tag "0" means not a favourite, and only live companies can be starred. Every
				// other case unstars.
				@Override
				public void onClick(View v) {
					//if starIcon tag ==0 that means it isn't a favorite company
					if (holder.starIcon.getTag().toString().equals("0") && companysData.get(position).getLive()) {
						holder.starIcon.setTag("1");
						holder.starIcon.setImageResource(R.drawable.favsel);
						markAsFavourite(companysData.get(position));
					} else { //means Selected, for unselecting 
						holder.starIcon.setTag("0");
						holder.starIcon.setImageResource(R.drawable.fav);
						unMarkAsFavourite(companysData.get(position));
					}
				}
			});

			//checks for presence of the company in the favorite ArrayList and whether it is live
			if (favoriteCompaniesIDs.contains(companysData.get(position).getId()) && companysData.get(position).getLive()) {
				//changing the UI button
				vh.starIcon.setTag("1");
				// Favourite and live: filled star with tag "1", which the click handler reads.
				vh.starIcon.setImageResource(R.drawable.favsel);
			} else if (!favoriteCompaniesIDs.contains(companysData.get(position).getId()) && !companysData.get(position).getLive()) {
				// Neither favourite nor live: invite image, and the tag is left as it was.
				vh.starIcon.setImageResource(R.drawable.invite_text);
			} else {
				//changing the UI button
				vh.starIcon.setTag("0");
				// Any other combination: empty star with tag "0".
				vh.starIcon.setImageResource(R.drawable.fav);
			}

			vh.comp_name_tv.setText(companysData.get(position).getName());
			// Non-live rows get an empty label so recycled views do not keep "Live".
			vh.live_nonLive.setText(companysData.get(position).getLive() ? "Live" : "");
			vh.comp_name_desc.setText(companysData.get(position).getDescription());
			//Image load operation 
			try {
				// The icon URL is the file name appended to a fixed base. Errors are caught so a
				// failed image does not stop the row from binding.
				String imgURL="https://media.example/avatars/"+companysData.get(position).getIconFileName();
				imgLoaderClass.DisplayImage(imgURL,vh.img);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
    //Used by the Adapter
	class ViewHolder {
		TextView comp_name_tv;
		TextView comp_name_desc;
		TextView live_nonLive;
		ImageView img;
		ImageView starIcon;
	}
}
