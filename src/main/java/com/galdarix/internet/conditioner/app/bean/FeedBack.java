package com.galdarix.internet.conditioner.app.bean;

import java.util.ArrayList;

/**
 * Reply to suggestion/get_feedback: the error fields of Result and the feedback thread, oldest
 * first.
 */
public class FeedBack extends Result {

	public ArrayList<Item> message_info_list = new ArrayList<Item>();

	/**
	 * One entry of the thread: the user's message (type "0") or the service's reply (type "1"), its
	 * text, the urls of its pictures and its time "yyyy-MM-dd HH:mm".
	 */
	public static class Item extends Base {
		public String type;
		public String content;
		public ArrayList<String> picUrls = new ArrayList<String>();
		public String time;
	}
}
