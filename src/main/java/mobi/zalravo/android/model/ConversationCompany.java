/*
 * Adds a conversation's unread count and last message to a directory company, with setters so both
 * can change after creation. The second constructor copies the four company fields from an
 * existing Company.
 */
package mobi.zalravo.android.model;

/**
 * A company with an open conversation: the number of unread messages and the last message.
 */
public class ConversationCompany extends Company {

	/**
	 * Boxed, so it may be null; the unread-conversation count skips null and counts only values
	 * above zero.
	 */
	private Integer notificationUnread;
	private String lastMsg;

	public ConversationCompany(String id, String name, String description, String iconFileName, Integer notificationUnread, String lastMsg) {
		super(id, name, description, iconFileName);
		this.notificationUnread = notificationUnread;
		this.lastMsg = lastMsg;
	}

	/**
	 * company must not be null, since its getters are read at once.
	 */
	public ConversationCompany(Company company, Integer notificationUnread, String lastMsg) {
		this(company.getId(), company.getName(), company.getDescription(), company.getIconFileName(), notificationUnread, lastMsg);
	}

	public Integer getNotificationUnread() {
		return notificationUnread;
	}

	public void setNotificationUnread(Integer notificationUnread) {
		this.notificationUnread = notificationUnread;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}
}
