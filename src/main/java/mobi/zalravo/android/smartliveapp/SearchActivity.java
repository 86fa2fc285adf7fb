/*
 * Shows a searchable list of locally stored companies, lets the user star live ones as favourites,
 * and opens a screen for adding a company. onCreate reads all companies from the local database,
 * then init loads the favourite IDs, builds the list with a fixed footer row and wires the click
 * and text listeners. Each change to the search text swaps in a new adapter over either the prefix
 * matches or the full list, and switches the corner button between cross and plus, with the state
 * kept in its tag. Starring writes to the favourites table, then reloads the IDs and redraws the
 * rows shown.
 */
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
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zalravo.android.model.Company;
import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.CheckLiveNonLive;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

public class SearchActivity extends Activity {
	

	/**
	 * Full company list read once in onCreate; it stays empty if that read fails, so only the
	 * footer row is shown.
	 */
	private List<ServerCompany> companies = new ArrayList<ServerCompany>();
	/**
	 * Reused buffer for the current prefix matches, cleared on every text change; the adapter
	 * built from it holds this same list.
	 */
	private List<ServerCompany> matchCompanies = new ArrayList<ServerCompany>();
	private EditText searchEditText;
	private ImageView cross_plus_btn;
	private ImageLoaderPublishGenie imgLoaderClass;
	ListView lv;
	private MyAdapter adapter;
	/**
	 * IDs of favourite companies, read by getView to pick each row's star image.
	 */
	private ArrayList<String> favoriteCompaniesIDs = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.search_window);
		
		
		try{  
            DataManipulator dm = new DataManipulator(getApplicationContext());
            companies = dm.selectAllFromCompaniesTable();
            dm.close();
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
		
		// Runs after the company load, so the first adapter already sees the loaded list.
		init();
	}

	
	
	public void init() {
		
		searchEditText = (EditText) findViewById(R.id.search_bar_ed);
		
		int wd = searchEditText.getWidth();
		int ht = searchEditText.getHeight();
		
		searchEditText.setWidth(wd);
		searchEditText.setHeight(ht);	
		
		
		
        // Loaded before any adapter exists, so the first rows drawn already show the right stars.
        getFavoriteCompaniesIDs();
		
		
		imgLoaderClass = new ImageLoaderPublishGenie(getApplicationContext());

		lv = (ListView) findViewById(R.id.lv_list);
		
		 adapter = new MyAdapter(companies);
		// The footer is added before setAdapter, so the list wraps every adapter in a
		// HeaderViewListAdapter, which the casts in the click listener and in
		// updateFavoriteCompanysIDs depend on.
		lv.addFooterView(createNotHereView());
	
		lv.setAdapter(adapter);
		
		cross_plus_btn = (ImageView) findViewById(R.id.croos_plus_btn);
		
		
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	
              // the list view wraps the adapter because of the footer view
              MyAdapter shownAdapter = (MyAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
     		  // Reads from the adapter shown now, which may be a filtered one, so the position
     		  // indexes the filtered list rather than the full one.
     		  ServerCompany selectedAccount = shownAdapter.companysData.get(position);
    		  
    		  // Passes this activity, the "directory" label and the chosen company to
    		  // CheckLiveNonLive.
    		  new CheckLiveNonLive (SearchActivity.this, "directory", selectedAccount);
            }
        });
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					String searchText = searchEditText.getText().toString();
					int searchTextLength = searchText.length();
					
					// For non-empty text, the tag becomes 1 (cross) and goRemoveOrAdd will then
					// clear the search.
					if(searchTextLength > 0)
					{
						cross_plus_btn.setImageResource(R.drawable.cross_btn);
						cross_plus_btn.setTag(1);
						matchCompanies.clear();
						// keep the companies whose name starts with the typed text
						for (ServerCompany company : companies) {
							// The length check keeps subSequence in range. Empty text takes the
							// branch below, which shows all companies and the plus button.
							if (searchTextLength <= company.getName().length()
									&& searchTextLength > 0) {
								// Case-insensitive prefix test: typing "ab" matches "Abc Ltd"
								// because its first two characters "Ab" equal "ab" ignoring case,
								// while a name "A" is skipped by the length check.
								if (searchText.equalsIgnoreCase((String) company.getName().subSequence(
										0, searchTextLength)))
									matchCompanies.add(company);
							}
						}	
						
						// A new adapter is set instead of notifying the old one, so the list is
						// rebuilt from the matches each time.
						lv.setAdapter(new MyAdapter(matchCompanies));
					}
					
					else
					{
						  cross_plus_btn.setTag(0);
						  cross_plus_btn.setImageResource(R.drawable.plus_btn);
						  lv.setAdapter(new MyAdapter(companies));
					}
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		TextView comp_name_tv;
		TextView comp_name_desc;
		ImageView img;
		ImageView starIcon;
        TextView live_nonLive;
	}

	/**
	 * Binds rows to the list reference it is given, without copying it; the no-argument form
	 * starts with an empty list.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater inflator;
		List<ServerCompany> companysData;

		MyAdapter() {
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			companysData = new ArrayList<>();
		}

		MyAdapter(List<ServerCompany> companys) {
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View customView = convertView;
			final ViewHolder holder;

			if (customView == null) {
				customView = inflator.inflate(R.layout.custom_list_row, null);
				holder = new ViewHolder();

				holder.comp_name_tv = (TextView) customView.findViewById(R.id.comp_name);
                holder.comp_name_desc = (TextView) customView.findViewById(R.id.comp_name_description);
                holder.img = (ImageView) customView.findViewById(R.id.comp_icon);
                holder.starIcon = (ImageView) customView.findViewById(R.id.star_icon);
                holder.live_nonLive = (TextView) customView.findViewById(R.id.comp_status);

				customView.setTag(holder);
			} else
				holder = (ViewHolder) customView.getTag();

		   // Set again on every bind, so a recycled row's star acts on this row's position and
		   // company rather than an earlier one.
		   holder.starIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Marks a favourite only when the star's tag is "0" and the company is live;
					// every other tap unmarks it, so tapping a selected star (tag "1") removes the
					// favourite.
					if(holder.starIcon.getTag().toString().equals("0") && companysData.get(position).getLive()){
						holder.starIcon.setTag("1");
						holder.starIcon.setImageResource(R.drawable.favsel);
						markAsFavourite(companysData.get(position));
					}else{
						holder.starIcon.setTag("0");
						holder.starIcon.setImageResource(R.drawable.fav);
						unMarkAsFavourite(companysData.get(position));
					}
					
				}
			});
		   
		   // Three cases: favourite and live gives the selected star with tag "1"; neither
		   // favourite nor live gives the invite image and leaves the tag as it was; any other mix
		   // gives the plain star with tag "0".
		   if (favoriteCompaniesIDs.contains(companysData.get(position).getId()) && companysData.get(position).getLive()) {
			   holder.starIcon.setTag("1");
			   holder.starIcon.setImageResource(R.drawable.favsel);
			} else if(! favoriteCompaniesIDs.contains(companysData.get(position).getId()) && ! companysData.get(position).getLive()){
				holder.starIcon.setImageResource(R.drawable.invite_text);
		   }else{
			   holder.starIcon.setTag("0");
			   holder.starIcon.setImageResource(R.drawable.fav);
		   }

            holder.comp_name_tv.setText(companysData.get(position).getName());
            // Non-live companies get an empty status text.
            holder.live_nonLive.setText(companysData.get(position).getLive() ? "Live" : "");
			holder.comp_name_desc.setText(companysData.get(position).getDescription());

			try{
			// The icon URL is a fixed prefix plus the company's icon file name; a failure is only
			// printed and the row is still returned.
			imgLoaderClass.DisplayImage("https://media.example/avatars/"+companysData.get(position).getIconFileName(), holder.img);
			}catch(Exception e){
				e.printStackTrace();
			}
			return customView;
		}

	}
	
	
	/**
	 * Appends to favoriteCompaniesIDs without clearing it, so calls after the first must go
	 * through updateFavoriteCompanysIDs; if the read fails, no IDs are added.
	 */
	public void getFavoriteCompaniesIDs(){

		List<Company> favorites = new ArrayList<Company>();
        
        try{  
            DataManipulator dm = new DataManipulator(getApplicationContext());
            favorites = dm.selectAllFromFavouritesCompaniesTable();
            dm.close();
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
        
        for(Company company: favorites ){
        	this.favoriteCompaniesIDs.add(company.getId());
        }
	
	}
	
	public void updateFavoriteCompanysIDs(){
		
		this.favoriteCompaniesIDs.clear();
		
		getFavoriteCompaniesIDs();

		// Notifies whichever adapter is shown now, full or filtered, so its rows rebind and pick
		// up the new star states.
		MyAdapter adapterCopy = (MyAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		adapterCopy.notifyDataSetChanged();
	}
	
	
	/**
	 * Builds the footer from the same row layout as the companies, with fixed texts and images;
	 * tapping it opens AddComapanyActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private  View createNotHereView() {
	    final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_list_row, null);
	     
		 TextView comp_name_tv = (TextView) view.findViewById(R.id.comp_name); 
         TextView comp_name_desc= (TextView) view.findViewById(R.id.comp_name_description); 
         ImageView img = (ImageView) view.findViewById(R.id.comp_icon); 
         ImageView star_btn = (ImageView) view.findViewById(R.id.star_icon); 
         
         comp_name_tv.setText(getResources().getString(R.string.not_here));
         comp_name_desc.setText(getResources().getString(R.string.not_here_invite));
         img.setImageResource(R.drawable.invite_crate);
         star_btn.setImageResource(R.drawable.arrow);
	    
	   view.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent i = new Intent(SearchActivity.this ,AddComapanyActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
		}
	});
	   
	     return view;
	}
	

	/**
	 * Saves the company as a favourite, then reloads IDs and redraws; a failed write is only
	 * printed, and the redraw then shows the stars as stored.
	 */
	public void markAsFavourite(ServerCompany company){
		
		try{  
            DataManipulator dm = new DataManipulator(getApplicationContext());
            dm.insertToFavouritesCompaniesTable(company);
            dm.close();
        }catch(Exception e){
            e.printStackTrace();
        }
		
		updateFavoriteCompanysIDs();
	
	}

	/**
	 * Deletes the favourite row by company ID, then reloads IDs and redraws the same way as
	 * markAsFavourite.
	 */
	public void unMarkAsFavourite(ServerCompany company){
	
		try{  
            DataManipulator dm = new DataManipulator(getApplicationContext());
            dm.deleteRowFavouritesCompaniesTable(company.getId());
            dm.close();
        }catch(Exception e){
            e.printStackTrace();
        }
		
		updateFavoriteCompanysIDs();
	
	}


    /**
     * Acts on the tag set by the text listener: "0" (plus) opens the add-company screen and "1"
     * (cross) clears the search.
     */
    public void goRemoveOrAdd (View v)
    {
        if(cross_plus_btn.getTag().toString().equals("0"))
        {
            Intent i = new Intent(SearchActivity.this ,AddComapanyActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        else if(cross_plus_btn.getTag().toString().equals("1"))
        {
            // Clearing the text fires onTextChanged, which already shows the plus button and all
            // companies; the two lines below set the same state.
            searchEditText.setText("");
            cross_plus_btn.setTag(0);
            cross_plus_btn.setImageResource(R.drawable.plus_btn);
        }
    }

    /**
     * Closes this screen.
     */
    public void goFinish (View v)
    {
        finish();
    }
	
	
}
