package mobi.zalravo.android.model;

/**
 * A company as the directory server sends it: the company plus the host that serves its chats and
 * whether it is live.
 */
public class ServerCompany extends Company {

	private String host;
	private Boolean live;

	public ServerCompany(String id, String name, String description, String iconFileName, String host, Boolean live) {
		super(id, name, description, iconFileName);
		this.host = host;
		this.live = live;
	}

	public String getHost() {
		return host;
	}

	public Boolean getLive() {
		return live;
	}
}
