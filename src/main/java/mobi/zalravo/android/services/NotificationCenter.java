package mobi.zalravo.android.services;

import android.content.Context;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.sql.DataManipulator;

/**
 * Counts the conversations that hold unread messages and hands the count (an Integer) to the
 * tab screens. Each screen has one observer slot; setting it again replaces the screen's previous
 * observer. updateObservers may run on the polling thread, so the screens post to the UI thread.
 */
public class NotificationCenter {

	private static NotificationCenter NC = new NotificationCenter();

	private volatile Integer numberOfUnreadConversations = 0;

	private ScreenObservable fastSearchObservable = new ScreenObservable();
	private ScreenObservable favObservable = new ScreenObservable();
	private ScreenObservable directoryObservable = new ScreenObservable();
	private ScreenObservable conversationObservable = new ScreenObservable();

	private NotificationCenter() {
	}

	public static NotificationCenter getInstance() {
		return NC;
	}

	/*
	 * Recount the conversations with unread messages and notify every screen with the count
	 */
	public synchronized void updateObservers(Context context) {
		// A failed read keeps the previous count.
		try {
			DataManipulator dm = new DataManipulator(context);
			List<ConversationCompany> conversations = dm.selectAllFromConversationsTable();
			dm.close();
			int count = 0;
			for (ConversationCompany conversation : conversations) {
				Integer unread = conversation.getNotificationUnread();
				if (unread != null && unread > 0)
					count++;
			}
			numberOfUnreadConversations = count;
		} catch (Exception e) {
			e.printStackTrace();
		}
		fastSearchObservable.change(numberOfUnreadConversations);
		favObservable.change(numberOfUnreadConversations);
		directoryObservable.change(numberOfUnreadConversations);
		conversationObservable.change(numberOfUnreadConversations);
	}

	/*
	 * The count of the last updateObservers call, 0 before the first one
	 */
	public Integer getNumberOfUnreadConversations() {
		return numberOfUnreadConversations;
	}

	public void setFastSearchObserver(Observer ob) {
		fastSearchObservable.set(ob);
	}

	public void setFavObserver(Observer ob) {
		favObservable.set(ob);
	}

	public void setDirectoryObserver(Observer ob) {
		directoryObservable.set(ob);
	}

	public void setConversationObserver(Observer ob) {
		conversationObservable.set(ob);
	}

	/*
	 * One screen's observer slot
	 */
	private class ScreenObservable extends Observable {
		public void set(Observer ob) {
			deleteObservers();
			addObserver(ob);
		}

		public void change(Integer num) {
			setChanged();
			notifyObservers(num);
		}
	}
}
