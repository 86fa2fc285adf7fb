package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
 * Lists every company of the region's directory with the same rows as Fast Search. A row runs the
 * availability check, and the search control opens the Search screen.
 */
public class DirectoryActivity extends Activity {
	private ListView lv;
	private TextView conUnread;
	private MyAdapter adapter;
	private NotificationCenter NC = NotificationCenter.getInstance();
	private ImageLoaderPublishGenie imgLoaderClass;
	private List<ServerCompany> serverCompanies = new ArrayList<ServerCompany>();
	private ArrayList<String> favoriteCompaniesIDs = new ArrayList<String>();

	private Observer toolbarObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The notification center passes the Integer count of unread conversations.
			Integer num = (Integer) data;
			updateNum(num);
		}
	};

	//Method to toolBar UI change 
	public void updateNum(final Integer num) {
		// Observers are notified from the polling thread, so the view is changed on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory_activity);

		// If the query fails, the list stays empty.
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			serverCompanies = dm.selectAllFromCompaniesTable();
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//set the directory observer in notification center
		NC.setDirectoryObserver(toolbarObserver);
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
		((TextView) findViewById(R.id.title)).setText(R.string.directory_text);
		((ImageView) findViewById(R.id.directory_img)).setBackgroundResource(R.drawable.tab3_hover);
		conUnread = (TextView) findViewById(R.id.conversations_notification_counter);
		//if exist unread msgs show them on a toolBar
		Integer num = NC.getNumberOfUnreadConversations();
		if(num.equals(0))
			conUnread.setText("");
		else
			conUnread.setText(num.toString());
		// Favourite IDs are loaded before any row is drawn, so stars show the right state from the
		// first bind.
		getFavoriteCompaniesIDs();
		imgLoaderClass=new ImageLoaderPublishGenie(getApplicationContext());
		lv = (ListView) findViewById(R.id.list_view);
		adapter = new MyAdapter(serverCompanies);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ServerCompany company = serverCompanies.get(position);
				new CheckLiveNonLive(DirectoryActivity.this, "directory", company);
			}										
		});
	}

	//get all favorite companys from data base 
	public void getFavoriteCompaniesIDs() {
		// Appends IDs without clearing. Callers that reload must clear first, as
		// updateFavoriteCompanysIDs does.
		List <Company> favorites = null;     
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

	//open the search screen over all companies
	public void goSearch(View v) {
		Intent i = new Intent(this, SearchActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}


	/* Reacting footer buttons clicks */
	/**
	 * Already on this screen.
	 */
	public void goDirectory(View v) {
	}
	public void goFastSearch(View v) {
		Intent i = new Intent(this, FastSearchActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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
		i.putExtra("lastActivity", "directory");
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
		MyAdapter(List<ServerCompany> companys) {
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Keeps the caller's list itself, not a copy.
			companysData = companys;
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
				vh.starIcon.setTag("1");
				vh.starIcon.setImageResource(R.drawable.favsel);
			} else if (!favoriteCompaniesIDs.contains(companysData.get(position).getId()) && !companysData.get(position).getLive()) {
				// Neither favourite nor live: invite image, and the tag is left as it was.
				vh.starIcon.setImageResource(R.drawable.invite_text);
			} else {
				vh.starIcon.setTag("0");
				vh.starIcon.setImageResource(R.drawable.fav);
			}

			vh.comp_name_tv.setText(companysData.get(position).getName());
			// Non-live rows get an empty label so recycled views do not keep "Live".
			vh.live_nonLive.setText(companysData.get(position).getLive() ? "Live" : "");
			vh.comp_name_desc.setText(companysData.get(position).getDescription());
			//Image load operation 
			try {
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
