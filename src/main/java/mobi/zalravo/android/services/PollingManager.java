package mobi.zalravo.android.services;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.smartliveapp.R;
import mobi.zalravo.android.sql.DataManipulator;


import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollingManager 
{
	/**
	 * The single shared instance. getInstance returns it and runs init only while deviceID is
	 * still null.
	 */
	private static PollingManager PM = new PollingManager();
	
	private static String deviceID = null;

	private static Context context;
	
	private LivechatObservable livechatObservable = new LivechatObservable();
	
	private ConversationsObservable conversationObservable = new ConversationsObservable();
	
	private HashMap<String, Timer> TimerByHost = new HashMap<String, Timer>();
	private HashMap<String, List<ChatInfo>> chatsByHost = new HashMap<String, List<ChatInfo>>();
	private HashMap<String, ChatInfo> chatByConversationID = new HashMap<String, ChatInfo>();
	
	/*
	 * Get the manager instance. If its instrance variables are not set, perform init
	 * Parameter: con - any Context that allow to allocate required resources. 
	 */
	public static PollingManager getInstance(Context con)
	{
		// The context is replaced on every call, so later database, preference and resource access
		// uses the latest one passed in.
		context = con;
		if (deviceID == null)
			PM.init(con);
		return PM;
	}

	/*
	 * Initialize instance's variables
	 * Parameters: anly Context
	 */
	private void init(Context con) 
	{
		// A missing "device" preference comes back as the string "false"; startOne treats that
		// value as unset and reads the preference again.
		deviceID = con.getSharedPreferences("setting_page_details",
				Context.MODE_PRIVATE).getString("device", "false");
		updateChats();
	}
	
	/*
	 * Update the context with the application context of the input context
	 */
	public void updateContext(Context con)
	{
		context = con.getApplicationContext();
	}
	
	/*
	 * Get all not-terminated chats from DB and map it by host. Whenever necessary.
	 */
	private synchronized void updateChats()
	{
		// Both maps are rebuilt from the chats table on each call, so entries added only in memory
		// are replaced. A failed read leaves both maps empty. The maps are read and changed by the
		// hosts' timer threads and the UI thread, so each method that touches them holds this
		// instance's lock.
		chatsByHost.clear();
		chatByConversationID.clear();
		List<ChatInfo> chats = new ArrayList<ChatInfo>();
		try {
			DataManipulator dm = new DataManipulator(context);
			chats = dm.selectAllFromChatsTable();
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (ChatInfo chat : chats)
		{
			// Only chats that are not terminated are mapped, so a terminated conversation stops
			// being polled after the next rebuild.
			if (!chat.getIsTerminated())
			{
				chatByConversationID.put(chat.getConversationId(), chat);
				addChatToChatsByHostMap(chat);
			}
		}
	}
	
	/*
	 * Add the input chat to the chat-by-host map
	 * Parameter: ChatInfo
	 */
	private synchronized void addChatToChatsByHostMap(ChatInfo chat)
	{
		// Each host list holds at most one entry that is equal by ChatInfo's equals.
		List<ChatInfo> list = chatsByHost.get(chat.getHost());
		if (list == null)
		{
			list = new ArrayList<ChatInfo>();
			list.add(chat);
			chatsByHost.put(chat.getHost(), list);
		}
		else if (!list.contains(chat))
		{
			list.add(chat);
			chatsByHost.put(chat.getHost(), list);
		}
	}
	
	/*
	 * Remove the input chat from the chat-by-host map
	 * Parameter: ChatInfo
	 */
	private synchronized void removeChatFromChatsByHostMap(ChatInfo chat)
	{
		List<ChatInfo> list = chatsByHost.get(chat.getHost());
		if (list != null && list.contains(chat))
		{
			list.remove(chat);
			chatsByHost.put(chat.getHost(), list);
		}
	}
	
	/*
	 * If the input chat's host has no more chats in the chat-by-host map, cancel its polling timer
	 * and remove the host from the timer-by-host and chat-by-host maps.
	 * Parameter: ChatInfo
	 */
	private synchronized void removeHostTimerIfNoMoreConversationOpen(ChatInfo chat)
	{
		// A host that still holds other chats keeps its timer and list. Its timer may be null after
		// stopAll.
		if (chatsByHost.get(chat.getHost()) != null && chatsByHost.get(chat.getHost()).isEmpty())
		{
			Timer t = TimerByHost.get(chat.getHost());
			if (t != null)
				t.cancel();
			TimerByHost.remove(chat.getHost());
			chatsByHost.remove(chat.getHost());
		}
	}
	
	/*
	 * Get a unique id for the input chat. The unique id is <ConversationID>:<LastMessageID>.
	 * Parameter: ChatInfo
	 * Returns: String of unique id
	 */
	private String getChatUniqueID(ChatInfo chat)
	{
		// Example: conversation "42" with last message "7" gives "42:7".
		return chat.getConversationId()+":"+chat.getMsgId();
	}
	
	/*
	 * Get a String of comma separated leading with getChatUniqueID for the defined host
	 */
	public synchronized String getUniqueIDList(String host)
	{
		// Example: two chats on the host give "42:7,43:9,", and the trailing comma is cut off
		// before returning.
		String uniqueIDList = "";
		for (ChatInfo chat : chatsByHost.get(host))
		{
			uniqueIDList += getChatUniqueID(chat);
			uniqueIDList += ",";
		}
		return uniqueIDList.substring(0, uniqueIDList.length()-1);
	}
	
	/*
	 * Set the observer for live chat messages reception
	 */
	public void setLiveChatObserver(Observer ob)
	{
		// Only one observer is kept; setting a new one drops the previous one.
		livechatObservable.deleteObservers();
		livechatObservable.addObserver(ob);
	}
	
	/*
	 * Remove the input observer of live chat messages, if it is still the one set
	 */
	public void removeLiveChatObserver(Observer ob)
	{
		livechatObservable.deleteObserver(ob);
	}
	
	/*
	 * Set the observer for conversation messages reception update
	 */
	public void setConversationObserver(Observer ob)
	{
		conversationObservable.deleteObservers();
		conversationObservable.addObserver(ob);
	}
	
	/*
	 * Add the input conversation's data to the needed maps and resume polling with that host to include it.
	 * Used after conversation is started 
	 */
	public synchronized void addNewConversation(ChatInfo chat)
	{
		chatByConversationID.put(chat.getConversationId(), chat);
		addChatToChatsByHostMap(chat);
		startOne(chat.getHost());
	}
	
	/*
	 * Remove the input conversation's data from the needed maps and remove its host job from the maps
	 */
	public synchronized void removeConversation(String companyID)
	{
		ChatInfo chat = null;
		try {
			DataManipulator dm = new DataManipulator(context);
			chat = dm.selectLastRowFromChatsTable(companyID);
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (chat != null)
		{
			removeChatFromChatsByHostMap(chat);
			removeHostTimerIfNoMoreConversationOpen(chat);
			chatByConversationID.remove(chat.getConversationId());
		}
	}
	
	/*
	 * Start the 10 seconds polling on the input host
	 */
	public synchronized void startOne(String newHost)
	{
		// The maps are refreshed first so the id list sent for this host matches the database.
		updateChats();
		if (deviceID.equals("false"))
			deviceID = context.getSharedPreferences("setting_page_details",
					Context.MODE_PRIVATE).getString("device", "false");
		
		// A host that already has a timer keeps its current schedule. stopAll leaves keys in place
		// with null timers, so such a host is rescheduled here.
		for (String host : TimerByHost.keySet())
		{
			if (host.equals(newHost) && TimerByHost.get(host) != null)
				return;
		}
		checkForNewMsg(newHost);
	}
	
	/*
	 * Start the 10 seconds polling on all the hosts 
	 */
	public synchronized void startAll()
	{
		updateChats();
		for (String host : chatsByHost.keySet())
		{
			checkForNewMsg(host);
		}
	}
	
	/*
	 * Stop all the host polling threads, and nulify the timer map values.
	 * The hosts are kept in the timer map.
	 */
	public synchronized void stopAll()
	{
		for (Timer t : TimerByHost.values())
			if (t != null)
				t.cancel();
		
		// Only values of existing keys are replaced, which is not a structural change, so calling
		// put while iterating keySet is allowed.
		for (String host : TimerByHost.keySet())
			TimerByHost.put(host, null);
		
	}
	
	/*
	 * The method cancels any existing timer of the host, starts a new polling timer and adds it to the map.
	 * It also validate the current Activity is the device active activity before triggering the task. 
	 */
	private synchronized void checkForNewMsg(final String host)
	{
		// Any earlier timer for this host is cancelled first, so a host never runs two timers.
		Timer t = TimerByHost.get(host);
		if (t != null)
			t.cancel();

		Timer timer = new Timer();
		TimerByHost.put(host, timer);
		// The first run is after 1 s, then every 10 s, on the Timer's own background thread.
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run()
			{
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				 
		        // get the info from the currently running task
		        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		        boolean isActivityFound = false;
				// Polls only while the top task belongs to this app's package and the screen is
				// on. Otherwise every host timer is cancelled, including the one running this
				// task.
				if( tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName()))
		             isActivityFound = true;
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

				if(isActivityFound && (powerManager.isScreenOn())) {
					connect(host);
				}
				else {
					stopAll();
				}
			}
		
		}, 1000, 10000); //milliseconds
	}
	
	/*
	 * Make the polling to a single host, process the input and insert it to the DB. 
	 */
	public void connect(String host) 
	{
		try {
			
			Charset chars = Charset.forName("UTF-8");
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

	        // A new connection manager and client are built for every poll.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
	        HttpClient client = new DefaultHttpClient(ccm, httpParams);

			HttpPost post = new HttpPost(
				"https://device.chatportal.example/webservices/2/pollMessagesMulti.do");
			
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("device", new StringBody(deviceID,chars));
			entity.addPart("conversations", new StringBody(getUniqueIDList(host),chars));
			
			post.setEntity(entity);
			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			
			String respString = client.execute(post, responseHandler);
		
			JSONObject parentObject = new JSONObject(respString);
			// Boolean.valueOf yields true only for "true", ignoring case; any other value skips
			// processing.
			Boolean Status =  Boolean.valueOf(  parentObject.getString("success") );
			if( Status ) 
			{
				// get the array of all of the conversations 
				// loop over all the conversations that were received 
				// for each id of conversation update the needed sections the the DB for the current conversation
				// each time first check if termination tag is there , if it is its a session close, else its new messages
				JSONArray conversations = parentObject.getJSONArray("conversations");
				
				for (int i=0; i < conversations.length(); i++)
				{
					JSONObject conversation = conversations.getJSONObject(i);
					
					// optString returns "" when the key is missing.
					String conversationID = conversation.optString("id");

					String termination = conversation.optString("terminated");
					
					JSONArray messages = conversation.getJSONArray("messages");
					
					// The conversation id must be in chatByConversationID. Otherwise the exception
					// is caught below and the rest of this response is not processed.
					String compID;
					synchronized (this) {
						compID = chatByConversationID.get(conversationID).getCompId();
					}
					
					// An empty or missing "terminated" value means a normal message update.
					if (termination.isEmpty())
					{
						// With no messages, the database, observers and maps are left untouched
						// for this conversation.
						if (messages.length() == 0)
							continue;
						String lastMsg = "";
						
						// loop over all msgs that were received , and add them one by one to the chats table
						for (int j=0 ; j < messages.length(); j++) 
						{
							JSONObject msg = messages.getJSONObject(j);

							msg.optString("type");

							String text = msg.optString("text");
							String msgID = msg.optString("id");
							String agentName = msg.optString("name");
							String time = msg.optString("time");
		
							ChatInfo chat = new ChatInfo(
									compID, 
									conversationID, 
									msgID, 
									text, 
									time, 
									agentName, 
									"server", 
									null, 
									host, 
									false);
							
							saveChatRowInDB(chat);
							lastMsg = text;
						}
						
						// The unread count grows by the number received. Example: 3 unread plus 2
						// new gives 5.
						Integer newMsgNum = messages.length();
						saveConversationRowInDB(compID, newMsgNum, lastMsg);
						
						//Notify the observer in case the current device's screen is in chat
						livechatObservable.change(new LivechatInfo(compID, false));
					}
					else
					{
						// In case of termination remove the chat from the maps in order to avoid further polling 
						removeConversation(compID);
						
						String terminationMsg = context.getResources().getString(R.string.termination_msg);
						ChatInfo chat = new ChatInfo(
								compID, 
								conversationID, 
								"", 
								terminationMsg, 
								"", 
								"", 
								"server", 
								null, 
								host, 
								true);
												
						saveChatRowInDB(chat);
						// A termination counts as one unread message, and its text becomes the
						// last message.
						saveConversationRowInDB(compID, 1, terminationMsg);
						
						//Notify the observer in case the current device's screen is in chat
						livechatObservable.change(new LivechatInfo(compID, true));
					}
					//updating the tabs's view of number of unread messages
					conversationObservable.change();
					//notifying the notification center observers
					NotificationCenter.getInstance().updateObservers(context);
					// The rebuild after each conversation makes the next poll send the newest
					// message ids and leave out terminated conversations.
					updateChats();
				}
				
				
			}
					
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/*
	 * Save single chat line in the DB
	 * Parameter: ChatInfo
	 */
	public void saveChatRowInDB(ChatInfo chat)
	{
		try 
		{
			DataManipulator dm = new DataManipulator(context);
			dm.insertToChatsTable(chat);
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Update single company conversation in the DB
	 */
	public void saveConversationRowInDB(String compID, Integer newMsgNum, String lastMsg)
	{
		try 
		{
			DataManipulator dm = new DataManipulator(context);

			ConversationCompany company = dm.selectSingleRowFromConversationsTable(compID);
			// A missing company row or a null count throws here, and the exception is caught, so
			// the unread count is not updated.
			Integer num = company.getNotificationUnread();
			num += newMsgNum;
			company.setNotificationUnread(num);
			company.setLastMsg(lastMsg);
			dm.insertToConversationsTable(company);
			
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 	Used to notify the current device observer of live chat message event
	 */
	private class LivechatObservable extends Observable
	{
		public void change(LivechatInfo info)
		{
			// setChanged is required; without it notifyObservers does nothing.
			setChanged();
			notifyObservers(info);
		}
	}
	
	/*
	 * Info class to pass through live chat observer
	 */
	public class LivechatInfo
	{
		private String compID;
		private Boolean termination;
		
		public LivechatInfo(String compid, Boolean termination)
		{
			compID = compid;
			this.termination = termination;
		}
		
		public String getCompID()
		{
			return compID;
		}
		
		public Boolean getTermination()
		{
			return termination;
		}
	}
	
	/*
	 * 	Used for conversation page update when new message is received and handled
	 */
	private class ConversationsObservable extends Observable
	{
		public void change()
		{
			setChanged();
			notifyObservers();
		}
	}

}
