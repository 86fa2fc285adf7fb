/*
 * Keeps a local SQLite database of four tables (companies, favourite companies, conversations and
 * chat messages) and turns model objects into rows and rows back into model objects. The
 * constructor opens the database through the nested helper. The helper creates the tables on first
 * use and drops and rebuilds them when the version changes. The constructor then compiles one
 * insert statement per table, and every method shares these statements and the one handle.
 * Booleans and unread counts are stored as text and parsed back on read. Single-row selects return
 * the last row the cursor gives, or null when nothing matches.
 */
package mobi.zalravo.android.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.model.Company;
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.model.ServerCompany;

public class DataManipulator{
	/**
	 * Raising this number makes the helper's onUpgrade run on the next open, and that drops all
	 * four tables along with every stored row.
	 */
	private static final int DATABASE_VERSION = 8;
	private static final String DATABASE_NAME = "zalraVoDB.db";
	private static final String COMPANIES_TABLE = "CompaniesTable";
	private static final String FAVOURITES_TABLE = "FavouritesCompaniesTable";
	private static final String CONVERSATIONS_TABLE = "ConversatiosTable";
	private static final String CHATS_TABLE = "ChatsTable";
	
	/**
	 * The column order in each insert string fixes the bind indices used by the matching insert
	 * method; the id column is left out so SQLite assigns it.
	 */
	private static final String INSERT_COMPANIES = "insert into "+ COMPANIES_TABLE + " (compID,compName,compDesc,iconURL,host,isLive) values (?,?,?,?,?,?)";
	/**
	 * Compiled once in the constructor and reused by every call, so each insert must rebind all of
	 * its parameters before executing.
	 */
	private SQLiteStatement insertCompanies;
	private static final String INSERT_FAVOURITES_COMPANIES = "insert into "+ FAVOURITES_TABLE + " (compID,compName,compDesc,iconURL) values (?,?,?,?)";
	private SQLiteStatement insertFavouritesCompanies;
	private static final String INSERT_CONVERSATIONS = "insert into "+ CONVERSATIONS_TABLE + " (compID,compName,compDesc,iconURL,notificationUnread,lastMsg) values (?,?,?,?,?,?)";
	private SQLiteStatement insertConversations;
	private static final String INSERT_CHATS = "insert into "+ CHATS_TABLE + " (compID,conversationID,msgID,chatMSG,chatTime,agentName,senderType,sendingImg,host,isTerminated) values (?,?,?,?,?,?,?,?,?,?)";
	private SQLiteStatement insertChats;
	
	/**
	 * Each instance opens and closes its own handle, so the polling thread and the screens each
	 * work on their own connection.
	 */
	private Context context;
	/**
	 * Every method works through this one handle, and the four compiled statements belong to it,
	 * so nothing on this instance may be used after close().
	 */
	private SQLiteDatabase db;
	
//	constructor
	public DataManipulator(Context context) {
		this.context = context;
//		create the OpenHelper
		OpenHelper openHelper = new OpenHelper(this.context);
//		create writeable database
		this.db = openHelper.getWritableDatabase();
//		pre-compile sql statements
		this.insertCompanies = this.db.compileStatement(INSERT_COMPANIES);
		this.insertFavouritesCompanies = this.db.compileStatement(INSERT_FAVOURITES_COMPANIES);
		this.insertConversations = this.db.compileStatement(INSERT_CONVERSATIONS);
		this.insertChats = this.db.compileStatement(INSERT_CHATS);
	}
	
//	close the database
	public void close() {
		// Closes the handle the constructor opened; the compiled inserts depend on it, so call
		// this last.
		db.close();
	}

//	insert into companies table
	public long insertToCompaniesTable(String compID, String compName, String compDesc, String iconURL, String host, String isLive) {
		// bindString rejects null with IllegalArgumentException, so every argument must be
		// non-null. Because compID and compName are both unique with ON CONFLICT REPLACE, a row
		// sharing either value is deleted first and the new row id is returned.
		this.insertCompanies.bindString(1, compID);
		this.insertCompanies.bindString(2, compName);
		this.insertCompanies.bindString(3, compDesc);
		this.insertCompanies.bindString(4, iconURL);
		this.insertCompanies.bindString(5, host);
		this.insertCompanies.bindString(6, isLive);
        // executeInsert returns the new row's id, or -1 if the insert did not succeed.
        return this.insertCompanies.executeInsert();
    }

    public long insertToCompaniesTable(ServerCompany serverCompany){
        // isLive is stored as Boolean.toString text: true becomes "true" and is read back by
        // Boolean.valueOf in the selects. getLive() must be non-null or toString throws.
        return insertToCompaniesTable(serverCompany.getId(), serverCompany.getName(), serverCompany.getDescription(), serverCompany.getIconFileName(), serverCompany.getHost(), serverCompany.getLive().toString());
    }
	
	/**
	 * Same replacement rule as the companies table: an existing compID or compName is replaced
	 * rather than duplicated.
	 */
	public long insertToFavouritesCompaniesTable(String compID, String compName, String compDesc, String iconURL) {
		this.insertFavouritesCompanies.bindString(1, compID);
		this.insertFavouritesCompanies.bindString(2, compName);
		this.insertFavouritesCompanies.bindString(3, compDesc);
		this.insertFavouritesCompanies.bindString(4, iconURL);
        return this.insertFavouritesCompanies.executeInsert();
    }

    public long insertToFavouritesCompaniesTable(Company company){
        return insertToFavouritesCompaniesTable(company.getId(), company.getName(), company.getDescription(), company.getIconFileName());
    }
	
	/**
	 * All six values must be non-null; an existing compID or compName replaces the older
	 * conversation row.
	 */
	public long insertToConversationsTable(String compID, String compName, String compDesc, String iconURL, String notificationUnread, String lastMsg) {
		this.insertConversations.bindString(1, compID);
		this.insertConversations.bindString(2, compName);
		this.insertConversations.bindString(3, compDesc);
		this.insertConversations.bindString(4, iconURL);
		this.insertConversations.bindString(5, notificationUnread);
		this.insertConversations.bindString(6, lastMsg);
        return this.insertConversations.executeInsert();
    }

    public long insertToConversationsTable(ConversationCompany conversationCompany){
        // The unread count is stored as decimal text, so 3 becomes "3" and Integer.valueOf turns
        // it back into 3 on read; a null count throws here.
        return insertToConversationsTable(conversationCompany.getId(), conversationCompany.getName(), conversationCompany.getDescription(), conversationCompany.getIconFileName(), conversationCompany.getNotificationUnread().toString(), conversationCompany.getLastMsg());
    }
	
//	insert into chats table
	public long insertToChatsTable(String compID, String conversationID, String msgID, String chatMSG, String chatTime, String agentName, String senderType, byte[] sendingImg, String host, Boolean isTerminated) {
		// The chats table has no unique constraint, so every call adds a new row even when the
		// same msgID was stored before.
		this.insertChats.bindString(1, compID);
		this.insertChats.bindString(2, conversationID);
		this.insertChats.bindString(3, msgID);
		this.insertChats.bindString(4, chatMSG);
		this.insertChats.bindString(5, chatTime);
		this.insertChats.bindString(6, agentName);
		this.insertChats.bindString(7, senderType);
		// Slot 8 is bound on every call, to either the image or null, so the reused statement
		// never carries an earlier message's image into a row that has none.
		if(sendingImg != null)
		this.insertChats.bindBlob(8, sendingImg);
		else
		this.insertChats.bindNull(8);
		this.insertChats.bindString(9, host);
		// isTerminated must be non-null; it is stored as "true" or "false" text.
		this.insertChats.bindString(10, isTerminated.toString());
        return this.insertChats.executeInsert();
    }

    public long insertToChatsTable(ChatInfo chatInfo){
        return insertToChatsTable(chatInfo.getCompId(), chatInfo.getConversationId(), chatInfo.getMsgId(), chatInfo.getChatMsg(), chatInfo.getChatTime(), chatInfo.getAgentName(), chatInfo.getSenderType(), chatInfo.getSendingImg(), chatInfo.getHost(), chatInfo.getIsTerminated());
    }
	
	public void deleteCompaniesTable() {
		// A null where clause deletes every row, but the table itself stays.
		db.delete(COMPANIES_TABLE, null, null);
	}

	/**
	 * compID is unique in this table, so at most one row is removed.
	 */
	public void deleteRowCompaniesTable(String compID) {
//		delete row from companies table
		db.delete(COMPANIES_TABLE, "compID = ?", new String[] {compID});
	}
	
	public void deleteRowFavouritesCompaniesTable(String compID) {
//		delete row from favourites companies table
		db.delete(FAVOURITES_TABLE, "compID = ?", new String[] {compID});
	}
	
	public void deleteRowConversationsTable(String compID) {
//		delete row from conversations table
		db.delete(CONVERSATIONS_TABLE, "compID = ?", new String[] {compID});
	}
	
	/**
	 * Removes every message stored under this compID, since chat rows are not unique per company.
	 */
	public void deleteRowChatsTable(String compID) {
//		delete rows from chats table
		db.delete(CHATS_TABLE, "compID = ?", new String[] {compID});
	}
	
	
//	select all from companies table
	public List<ServerCompany> selectAllFromCompaniesTable() {
		List<ServerCompany> list = new ArrayList<ServerCompany>();
		// Column 0 is the row id and is never read; indices 1 to 6 are passed to the constructor
		// in the order listed.
		Cursor cursor = db.query(COMPANIES_TABLE,
				new String[] {"id","compID","compName","compDesc","iconURL","host","isLive"},
				null, null, null, null, null);
		if(cursor.moveToFirst()){
			do{
				// Boolean.valueOf gives true only for "true" in any letter case, so null or any
				// other text becomes false.
				ServerCompany obj = new ServerCompany(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), Boolean.valueOf(cursor.getString(6)));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		return list;
	}
	
	
//	select single row from companies table
	public ServerCompany selectSingleRowFromCompaniesTable(String compId) {
		// compID is unique in this table, so the loop collects at most one object.
		List<ServerCompany> list = new ArrayList<ServerCompany>();
		String[] myCompId = {compId};
		Cursor cursor = db.query(COMPANIES_TABLE,
				new String[] {"id","compID","compName","compDesc","iconURL","host","isLive"},
				"compID = ?", myCompId, null, null, null);
		if(cursor.moveToFirst()){
			do{
				ServerCompany obj = new ServerCompany(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), Boolean.valueOf(cursor.getString(6)));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		// Returns null when no row has this compID.
		return ((list.isEmpty()) ? null : list.get(list.size()-1));
	}
	
//	select all from favourites companies table
	public List<Company> selectAllFromFavouritesCompaniesTable() {
		List<Company> list = new ArrayList<Company>();
		Cursor cursor = db.query(FAVOURITES_TABLE,
				new String[] {"id","compID","compName","compDesc","iconURL"},
				null, null, null, null, null);
		if(cursor.moveToFirst()){
			do{
				Company obj = new Company(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		return list;
	}
	
	
//	select single row from favourites companies table
	public Company selectSingleRowFromFavouritesCompaniesTable(String compId) {
		// At most one row can match, because compID is unique in the favourites table.
		List<Company> list = new ArrayList<Company>();
		String[] myCompId = {compId};
		Cursor cursor = db.query(FAVOURITES_TABLE,
				new String[] {"id","compID","compName","compDesc","iconURL"},
				"compID = ?", myCompId, null, null, null);
		if(cursor.moveToFirst()){
			do{
				Company obj = new Company(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		// Returns null when the company is not among the favourites.
		return ((list.isEmpty()) ? null : list.get(list.size()-1));
	}
	
	
//	select all from conversations table
	public List<ConversationCompany> selectAllFromConversationsTable() {
		List<ConversationCompany> list = new ArrayList<ConversationCompany>();
		Cursor cursor = db.query(CONVERSATIONS_TABLE,
				new String[] {"id","compID","compName","compDesc","iconURL","notificationUnread","lastMsg"},
				null, null, null, null, null);
		if(cursor.moveToFirst()){
			do{
				// Integer.valueOf throws NumberFormatException when the stored count is null or
				// not numeric, so one such row makes the whole call fail.
				ConversationCompany obj = new ConversationCompany(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), Integer.valueOf(cursor.getString(5)), cursor.getString(6));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		return list;
	}
	
//	select single row from conversations table
	public ConversationCompany selectSingleRowFromConversationsTable(String compId) {
		List<ConversationCompany> list = new ArrayList<ConversationCompany>();
		String[] myCompId = {compId};
		Cursor cursor = db.query(CONVERSATIONS_TABLE,
				new String[] {"id","compID","compName","compDesc","iconURL","notificationUnread","lastMsg"},
				"compID = ?", myCompId, null, null, null);
		if(cursor.moveToFirst()){
			do{
				ConversationCompany obj = new ConversationCompany(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), Integer.valueOf(cursor.getString(5)), cursor.getString(6));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		// Returns null when there is no conversation row for this compID.
		return ((list.isEmpty()) ? null : list.get(list.size()-1));
	}
	
//	select all from chats table
	public List<ChatInfo> selectAllFromChatsTable() {
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		// Grouping by compID returns one row per company, its newest (max(id) makes SQLite take the
		// other columns from that row), and the groups are listed by that row's id, highest first.
		Cursor cursor = db.query(CHATS_TABLE,
				new String[] {"max(id)","compID","conversationID","msgID","chatMSG","chatTime","agentName","senderType","sendingImg","host","isTerminated"},
				null, null, "compID", null, "id DESC");
		if(cursor.moveToFirst()){
			do{
				// Column 0 here holds max(id) and is skipped. getBlob at 8 returns null for
				// messages that were stored without an image.
				ChatInfo obj = new ChatInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getBlob(8), cursor.getString(9), Boolean.valueOf(cursor.getString(10)));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		return list;
	}
	

//	select company conversation from chats table
	public List<ChatInfo> selectCompanyRowsFromChatsTable(String compId) {
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		String[] myCompId = {compId};
		// No ORDER BY is given, so the messages come back in whatever order SQLite returns them.
		Cursor cursor = db.query(CHATS_TABLE,
				new String[] {"id","compID","conversationID","msgID","chatMSG","chatTime","agentName","senderType","sendingImg","host","isTerminated"},
				"compID = ?", myCompId, null, null, null);
		if(cursor.moveToFirst()){
			do{
				ChatInfo obj = new ChatInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getBlob(8), cursor.getString(9), Boolean.valueOf(cursor.getString(10)));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		// An empty list, never null, is returned when the company has no messages.
		cursor.close();
		return list;
	}
	
	
//	select last row of company conversation from chats table
	public ChatInfo selectLastRowFromChatsTable(String compId) {
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		String[] myCompId = {compId};
		// Loads every message for the company but keeps only the last row the cursor yields. With
		// no ORDER BY, that is whichever row SQLite returns last.
		Cursor cursor = db.query(CHATS_TABLE,
				new String[] {"id","compID","conversationID","msgID","chatMSG","chatTime","agentName","senderType","sendingImg","host","isTerminated"},
				"compID = ?", myCompId, null, null, null);
		if(cursor.moveToFirst()){
			do{
				ChatInfo obj = new ChatInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getBlob(8), cursor.getString(9), Boolean.valueOf(cursor.getString(10)));
				list.add(obj);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();			
		}
		cursor.close();
		// Returns null when the company has no stored messages.
		return ((list.isEmpty()) ? null : list.get(list.size()-1));
	}
	
	
//	open helper for the local database (sqlite)
	private static class OpenHelper extends SQLiteOpenHelper{

			
		/**
		 * Passes the fixed name and version: SQLiteOpenHelper calls onCreate for a new database
		 * file and onUpgrade when the stored version is older than DATABASE_VERSION.
		 */
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
	    public void onCreate(SQLiteDatabase db) {
	        // Both compID and compName are unique with REPLACE. For example, inserting compID "A"
	        // named "X" and then compID "B" named "X" leaves only the "B" row.
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + COMPANIES_TABLE + " (id INTEGER PRIMARY KEY, compID TEXT not null unique ON CONFLICT REPLACE, compName TEXT not null unique ON CONFLICT REPLACE, compDesc TEXT, iconURL TEXT, host TEXT, isLive TEXT)");
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + FAVOURITES_TABLE + " (id INTEGER PRIMARY KEY, compID TEXT not null unique ON CONFLICT REPLACE, compName TEXT not null unique ON CONFLICT REPLACE,\tcompDesc TEXT, iconURL TEXT)");
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + CONVERSATIONS_TABLE + " (id INTEGER PRIMARY KEY, compID TEXT not null unique ON CONFLICT REPLACE, compName TEXT not null unique ON CONFLICT REPLACE,\tcompDesc TEXT, iconURL TEXT, notificationUnread TEXT, lastMsg TEXT)");
	        // id INTEGER PRIMARY KEY makes id the rowid, so new messages normally get larger ids
	        // than existing ones. The max(id) grouping in selectAllFromChatsTable relies on this
	        // to find each company's newest row.
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + CHATS_TABLE + " (id INTEGER PRIMARY KEY, compID TEXT, conversationID TEXT, msgID TEXT, chatMSG TEXT, chatTime TEXT,\tagentName TEXT, senderType TEXT, sendingImg BLOB, host TEXT, isTerminated Text)");
	        Log.i("DM","tables has been created");
	    }
		/**
		 * Every version change, whatever the old version was, drops all four tables and loses
		 * their rows; onCreate then rebuilds them empty.
		 */
		@Override
	    public void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {
//			drop tables if already exist
			db.execSQL("DROP TABLE IF EXISTS " + COMPANIES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAVOURITES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CONVERSATIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CHATS_TABLE);
			// Rebuilds the tables with the current schema in the same upgrade transaction.
			onCreate(db);
		}
		
	}

}
