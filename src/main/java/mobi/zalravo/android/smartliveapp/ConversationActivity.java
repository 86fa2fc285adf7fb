/*
 * Rows come from DataManipulator.selectAllFromConversationsTable into conversationCompanies, and
 * MyAdapter reads that field directly on every getCount and getView call. A reload therefore works
 * by replacing the list and calling notifyDataSetChanged. Two observers feed the screen: the
 * NotificationCenter slot drives the footer's unread counter, and the PollingManager slot triggers
 * a list reload; both move their work onto the UI thread. onCreate registers both observers, then
 * init builds the views, and onResume restarts polling and reloads. The footer buttons switch tabs
 * with FLAG_ACTIVITY_CLEAR_TOP and a slide animation.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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

import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

/**
 * Lists the open conversations from the local table with their last message and unread count.
 * Polling refreshes the list, and tapping a row opens its chat.
 */
public class ConversationActivity extends Activity {
    private ListView lv;
    private TextView conUnread;
    private MyAdapter adapter;
    /**
     * The same shared instance used by the other tab screens; each setConversationObserver call
     * replaces this slot's previous observer, so only the most recently created screen of this
     * kind gets the counts.
     */
    private NotificationCenter NC = NotificationCenter.getInstance();
    private ImageLoaderPublishGenie imgLoaderClass;
    /**
     * Reassigned, not changed in place, on each reload; the click handler and the adapter both
     * index this field, so a tapped position maps to the row being shown.
     */
    private List<ConversationCompany> conversationCompanies = new ArrayList<ConversationCompany>();

    private Observer toolBarObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The notification center passes the Integer count of unread conversations.
            Integer num = (Integer) data;
            updateNum(num); // UI update
        }
    };

    // Notified by the polling manager after new messages were stored.
    private Observer conversationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Polling runs on its own thread, so the list is reloaded on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshConversations();
                }
            });
        }
    };

    /**
     * A count of 0 clears the counter and any other value is shown as digits, e.g. 3 shows "3";
     * the change is posted to the UI thread because notifications may arrive from the polling
     * thread.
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

    /**
     * The conversations are loaded before init creates the adapter, so the adapter's first
     * getCount already sees the stored rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorites_conversations);
        conversationCompanies = loadConversations();
        NC.setConversationObserver(toolBarObserver);
        PollingManager.getInstance(getApplicationContext()).setConversationObserver(conversationObserver);
        init();
    }

    /**
     * Polling is started before the reload; refreshConversations uses the adapter that init
     * created, which onCreate has always done before onResume runs.
     */
    @Override
    protected void onResume() {
        PollingManager pollingManager = PollingManager.getInstance(getApplicationContext());
        pollingManager.startAll();
        // A chat opened from this screen may have read or ended conversations.
        refreshConversations();
        super.onResume();
    }

    /**
     * The counter is seeded from the last stored count, because the observer only fires on the
     * next updateObservers call.
     */
    public void init() {
        ((TextView) findViewById(R.id.title)).setText(R.string.con_text);
        findViewById(R.id.conversation_tab).setBackgroundResource(R.drawable.tab5_hover);
        conUnread = (TextView) findViewById(R.id.conversations_notification_counter);
        Integer num = NC.getNumberOfUnreadConversations();
        if (num.equals(0))
            conUnread.setText("");
        else
            conUnread.setText(num.toString());
        imgLoaderClass = new ImageLoaderPublishGenie(getApplicationContext());
        lv = (ListView) findViewById(R.id.list_view);
        adapter = new MyAdapter();
        lv.setAdapter(adapter);
        //open the chat of the tapped conversation
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // CLEAR_TOP closes any activities above an existing chat screen in the task; the chat
            // receives the company id and "conversation" as the screen to return to.
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                // pos indexes the list the adapter currently shows.
                ConversationCompany company = conversationCompanies.get(pos);
                Intent i = new Intent(ConversationActivity.this, LiveChatWithCompany.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("company", company.getId());
                i.putExtra("lastActivity", "conversation");
                startActivity(i);
            }
        });
    }

    //Load the conversations from the data base; on failure the list is empty
    public List<ConversationCompany> loadConversations() {
        List<ConversationCompany> list = new ArrayList<ConversationCompany>();
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            list = dm.selectAllFromConversationsTable();
            dm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    //reload the rows from the data base and redraw them
    public void refreshConversations() {
        conversationCompanies = loadConversations();
        adapter.notifyDataSetChanged();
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

    /**
     * Left empty because this screen is already the conversations tab.
     */
    public void goConversation(View v) {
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
        // Tells the settings screen which tab opened it.
        i.putExtra("lastActivity", "conversation");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    //Used by the Adapter
    class ViewHolder {
        TextView compName;
        TextView lastMsg;
        TextView unread;
        ImageView iconImage;
    }


    //inner class for display data; it always shows the activity's current conversation list
    class MyAdapter extends BaseAdapter {

        LayoutInflater inflator;

        MyAdapter() {
            inflator = (LayoutInflater) ConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return conversationCompanies.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A recycled convertView keeps its holder, and each call overwrites every field, so no
         * text from an earlier row remains.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.custom_list_row_for_conversation, null);
                holder = new ViewHolder();
                holder.compName = (TextView) convertView.findViewById(R.id.con_comp_name);
                holder.lastMsg = (TextView) convertView.findViewById(R.id.con_comp_name_description);
                holder.unread = (TextView) convertView.findViewById(R.id.con_notification_counter);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.con_comp_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ConversationCompany company = conversationCompanies.get(position);
            holder.compName.setText(company.getName());
            // The last message is rendered as HTML, so markup such as bold tags shows as
            // formatting instead of raw tags.
            holder.lastMsg.setText(Html.fromHtml(company.getLastMsg()));
            // A count of zero shows no number.
            Integer num = company.getNotificationUnread();
            if (num.equals(0))
                holder.unread.setText("");
            else
                holder.unread.setText(num.toString());
            try {
                // The icon URL is the fixed avatar base followed by the company's icon file name;
                // a loading error is only logged, and the row still shows its text.
                String imgURL="https://media.example/avatars/"+company.getIconFileName();
                imgLoaderClass.DisplayImage(imgURL,holder.iconImage);
            } catch (Exception e) { 
                e.printStackTrace();
            }

            return convertView;
        }
    }

}
