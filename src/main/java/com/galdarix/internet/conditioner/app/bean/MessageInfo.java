package com.galdarix.internet.conditioner.app.bean;

/**
 * A message or alarm as the message screens show it; mirrors a row of HaierProvider.Message
 * (type 1 = alarm, 0 = common; isRead 1 = read). The id is the row's _id.
 */
public class MessageInfo extends Entity {

	private String messageTitle;
	private String messagContent;
	private String messagTime;
	private int isRead;
	private int msgType;
	private String mac;

	public MessageInfo() {
	}

	public MessageInfo(String messageTitle, String messagContent, String messagTime, int isRead,
			int msgType, String mac) {
		this.messageTitle = messageTitle;
		this.messagContent = messagContent;
		this.messagTime = messagTime;
		this.isRead = isRead;
		this.msgType = msgType;
		this.mac = mac;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessagContent() {
		return messagContent;
	}

	public void setMessagContent(String messagContent) {
		this.messagContent = messagContent;
	}

	public String getMessagTime() {
		return messagTime;
	}

	public void setMessagTime(String messagTime) {
		this.messagTime = messagTime;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getMac() {
		return mac;
	}
}
