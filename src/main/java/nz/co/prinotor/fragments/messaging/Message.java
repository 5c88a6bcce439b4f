/*
 * A plain holder for one message's details, with every value kept as a String. All fields are set
 * once by the constructor and read through accessors. The only change after construction is
 * setRead, which overwrites the unread flag.
 */
package nz.co.prinotor.fragments.messaging;

/**
 * Holds the details of a single message
 * 
 *
 */
public class Message {
	private String messageContents;
	private String senderId;
	private String receiverId;
	private String createdOn;
	private String receiverFirstName;
	private String receiverLastName;
	/**
	 * Kept as a String like every other field, so callers must parse it themselves to use it as a
	 * number.
	 */
	private String count;
	private String messageId;
	private String senderFirstName;
	private String senderLastName;
	private String otherUserId;
	private String senderPictureThumb;
	/**
	 * A textual flag rather than a boolean; setRead writes "0" here, and no method in the class
	 * sets it to any other value.
	 */
	private String unread;

	/**
	 * Constructs a new instance with the specified values
	 */
	public Message(String messageContents, String senderId, String receiverId, String createdOn, String receiverFirstName, String receiverLastName, String count, String messageId, String senderFirstName, String senderLastName, String otherUserId, String senderPictureThumb, String unread) {
		this.messageContents = messageContents;
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.createdOn = createdOn;
		this.receiverFirstName = receiverFirstName;
		this.receiverLastName = receiverLastName;
		this.count = count;
		this.messageId = messageId;
		this.senderFirstName = senderFirstName;
		this.senderLastName = senderLastName;
		this.otherUserId = otherUserId;
		this.senderPictureThumb = senderPictureThumb;
		this.unread = unread;
	}

	public String getMessageContents() {
		return messageContents;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getReceiverFirstName() {
		return receiverFirstName;
	}

	public String getReceiverLastName() {
		return receiverLastName;
	}

	public String getCount() {
		return count;
	}

	/**
	 * Unlike the other accessors this one has no "get" prefix, so callers must use messageId() to
	 * read the id.
	 */
	public String messageId() {
		return this.messageId;
	}

	public String getSenderFirstName() {
		return this.senderFirstName;
	}

	public String getSenderLastName() {
		return this.senderLastName;
	}

	public String getOtherUserId() {
		return this.otherUserId;
	}

	public String getSenderPictureThumb() {
		return this.senderPictureThumb;
	}

	public String getUnread() {
		return unread;
	}

	/**
	 * Marks the message read by storing "0" in unread; a later getUnread() returns "0".
	 */
	public void setRead() {
		unread = "0";
	}

}
