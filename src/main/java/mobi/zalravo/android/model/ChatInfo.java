package mobi.zalravo.android.model;

/**
 * One chat line of a conversation. senderType is "user" or "server"; sendingImg holds the bytes
 * of a sent picture, or null.
 */
public class ChatInfo {

	private String compId;
	private String conversationId;
	private String msgId;
	private String chatMsg;
	private String chatTime;
	private String agentName;
	private String senderType;
	private byte[] sendingImg;
	private String host;
	private Boolean isTerminated;

	public ChatInfo(String compId, String conversationId, String msgId, String chatMsg, String chatTime, String agentName, String senderType, byte[] sendingImg, String host, Boolean isTerminated) {
		this.compId = compId;
		this.conversationId = conversationId;
		this.msgId = msgId;
		this.chatMsg = chatMsg;
		this.chatTime = chatTime;
		this.agentName = agentName;
		this.senderType = senderType;
		this.sendingImg = sendingImg;
		this.host = host;
		this.isTerminated = isTerminated;
	}

	public String getCompId() {
		return compId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getChatMsg() {
		return chatMsg;
	}

	public String getChatTime() {
		return chatTime;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getSenderType() {
		return senderType;
	}

	public byte[] getSendingImg() {
		return sendingImg;
	}

	public String getHost() {
		return host;
	}

	public Boolean getIsTerminated() {
		return isTerminated;
	}

	/**
	 * Two chat lines are equal when they belong to the same company and conversation, so a polling
	 * list holds one entry per conversation and any line of it removes that entry.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ChatInfo))
			return false;
		ChatInfo other = (ChatInfo) o;
		return same(compId, other.compId) && same(conversationId, other.conversationId);
	}

	@Override
	public int hashCode() {
		return 31 * (compId == null ? 0 : compId.hashCode()) + (conversationId == null ? 0 : conversationId.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
