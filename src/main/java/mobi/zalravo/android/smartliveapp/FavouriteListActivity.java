/*
 * Shows the user's favourite companies from the local database in a list, with a toolbar counter
 * of unread conversations and footer tabs that switch to the other screens. onCreate loads the
 * favourites once, registers an observer with the notification center, then init binds the list
 * and its row clicks. The same favouriteCompanies list is handed to the adapter, so a row removed
 * through its star icon also disappears from what the row click listener reads by position.
 * Tapping a row looks for a stored conversation with that company and opens either the live chat
 * or the conversation start screen.
 */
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
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

public class FavouriteListActivity extends Activity {
    private ListView lv;
    private TextView conUnread;
    private MyAdapter adapter;
    private String lng_locale;
    private NotificationCenter NC = NotificationCenter.getInstance();
    private ImageLoaderPublishGenie imgLoaderClass;
    private List<Company> favouriteCompanies = new ArrayList<Company>();

    /**
     * Receives the unread-conversation count from the notification center; the data is cast to
     * Integer and passed on to updateNum, which does the view change on the UI thread.
     */
    private Observer toolBarObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Integer num = (Integer) data;
            updateNum(num); // UI update

        }
    };

    /**
     * Runs on the UI thread because views may only be changed there; a count of zero clears the
     * label, so the toolbar never shows "0".
     */
    public void updateNum(final Integer num) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (num.equals(0))
                    conUnread.setText("");
                else
                    conUnread.setText(num.toString());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorites_conversations);
        //Load the favourite companies from the data base 
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            favouriteCompanies = dm.selectAllFromFavouritesCompaniesTable();
            dm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers this screen's observer so later unread-count changes reach updateNum; init
        // then shows the current count once.
        NC.setFavObserver(toolBarObserver);
        init();
    }

    @Override
    protected void onResume() {
        PollingManager pollingManager = PollingManager.getInstance(getApplicationContext());
        // Polling is started on every resume, not only on first creation, before the superclass
        // call.
        pollingManager.startAll();
        super.onResume();
    }

    public void init() {
        ((TextView) findViewById(R.id.title)).setText(R.string.fav_text);
        ((ImageView) findViewById(R.id.fav_img)).setBackgroundResource(R.drawable.tab2_hover);
        conUnread = (TextView) findViewById(R.id.conversations_notification_counter);
        // Same zero rule as updateNum, but applied directly because onCreate already runs on the
        // UI thread.
        Integer num = NC.getNumberOfUnreadConversations();
        if (num.equals(0))
            conUnread.setText("");
        else
            conUnread.setText(num.toString());
        imgLoaderClass = new ImageLoaderPublishGenie(getApplicationContext());
        lv = (ListView) findViewById(R.id.list_view);
        // The adapter keeps a reference to favouriteCompanies rather than a separate list, so
        // positions given to the click listener index the same rows the adapter shows, even after
        // a removal.
        adapter = new MyAdapter(favouriteCompanies);
        lv.setAdapter(adapter);
        //open the conversation with the tapped company, or start a new one
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
            	Company company = favouriteCompanies.get(pos);
                ConversationCompany companyWithConversation = null;
                try {
                    DataManipulator dm = new DataManipulator(getApplicationContext());
                    // A null result, including the case where the query throws and the variable
                    // stays null, sends the user to BeginningConversationViewFliperActivity
                    // instead of the chat.
                    companyWithConversation = dm.selectSingleRowFromConversationsTable(company.getId());
                    dm.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //checks if the company has conversation or not
                if (companyWithConversation != null) {
                    Intent i = new Intent(FavouriteListActivity.this, LiveChatWithCompany.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("company", company.getId());
                    i.putExtra("lastActivity", "favorites");
                    startActivity(i);
                } else {
                    // Unlike the chat intent, this one sets no FLAG_ACTIVITY_CLEAR_TOP, so any
                    // existing instance of that screen is not brought back in place of a new one.
                    Intent i = new Intent(FavouriteListActivity.this, BeginningConversationViewFliperActivity.class);
                    i.putExtra("company", company.getId());
                    i.putExtra("lastActivity", "favorites");
                    startActivity(i);
                }
            }

        });
    }
	    
    
    /*Reacting footer buttons clicks*/
    public void goDirectory(View v) {
        Intent i = new Intent(this, DirectoryActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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

    /**
     * Left empty because this screen is already the favourites tab.
     */
    public void goFavourite(View v) {
    }

    public void goSetting(View v) {
        Intent i = new Intent(this, SettingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passes "favorites" as lastActivity, the same value the row clicks send to the chat
        // screens.
        i.putExtra("lastActivity", "favorites");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }



    //Used by the Adapter
    class ViewHolder {
        TextView compName;
        TextView compDescription;
        ImageView iconImage;
        ImageView favStatus;
    }


    //inner class for display data
    class MyAdapter extends BaseAdapter {

        LayoutInflater inflator;
        List<Company> companysData;

        MyAdapter() {
            inflator = (LayoutInflater) FavouriteListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            companysData = new ArrayList<Company>();
        }

        MyAdapter(List<Company> companys) {
            inflator = (LayoutInflater) FavouriteListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            companysData = companys;
        }

        @Override
        public int getCount() {
            return companysData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.fav_comp_row, null);
                //ViewHolder object
                holder = new ViewHolder();
                holder.compName = (TextView) convertView.findViewById(R.id.fav_comp_name);
                holder.compDescription = (TextView) convertView.findViewById(R.id.fav_comp_name_description);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.fav_comp_icon);
                holder.favStatus = (ImageView) convertView.findViewById(R.id.fav_status);
                //storing  the holder in  convert view
                convertView.setTag(holder);
            } else {
                //retrieving the holder with the data
                holder = (ViewHolder) convertView.getTag();
            }

            // A fresh listener is attached on every bind because recycled row views are reused for
            // other positions; the captured position is the one this row was just bound to.
            holder.favStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Remove the favorite object from the data base and from the ArrayList
                    try {
                        DataManipulator dm = new DataManipulator(getApplicationContext());
                        dm.deleteRowFavouritesCompaniesTable(companysData.get(position).getId());
                        dm.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Removing from the shared list and notifying drops the row at once without a
                    // new query; this runs even when the database delete threw, so the screen and
                    // the table can then disagree until the next load.
                    companysData.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });

            
            holder.compName.setText(companysData.get(position).getName());
            	holder.compDescription.setText(companysData.get(position).getDescription());
            try {
            	// The icon address is the fixed avatar base plus the company's icon file name; any
            	// exception while starting the load is printed and the row is still returned.
            	String imgURL="https://media.example/avatars/"+companysData.get(position).getIconFileName();
            	imgLoaderClass.DisplayImage(imgURL,holder.iconImage);
            } catch (Exception e) { 
                e.printStackTrace();
            }

            return convertView;
        }
    }

}
