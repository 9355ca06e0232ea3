/*
 * Turns the cloud server's XML replies into the app's beans, lists and maps. Each public parser
 * first calls read, which pulls the whole stream into a tree of Node objects and hands back the
 * reply's root element. The parser then takes child texts by lower-case name, and result copies
 * the shared error fields into Result beans. No state is kept between calls, so each parser stands
 * alone and uses up its stream. Missing elements read as "", and only number turns text into a
 * value that can fail the parse.
 */
package com.galdarix.internet.conditioner.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.util.Xml;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.bean.ActiveInfo;
import com.galdarix.internet.conditioner.app.bean.AutoSetResult;
import com.galdarix.internet.conditioner.app.bean.BoundDevFuncResult;
import com.galdarix.internet.conditioner.app.bean.ChangeGroupResult;
import com.galdarix.internet.conditioner.app.bean.CloudInfoResult;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.DevUserBoundInfo;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.bean.FamilyMember;
import com.galdarix.internet.conditioner.app.bean.FeedBack;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.MessageInfo;
import com.galdarix.internet.conditioner.app.bean.RegistResult;
import com.galdarix.internet.conditioner.app.bean.Result;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Update;
import com.galdarix.internet.conditioner.app.bean.User;

/**
 * Reads the cloud server's replies: root element (any name) holding error, error_info and the payload.
 * Element names match case-insensitively, missing text reads as "".
 */
public class XMLParserUtil {

	/**
	 * The error text that ok() accepts; getGroupDevice and parseUpadateApp give an empty list or
	 * null for any other value, including a missing error element, which reads as "".
	 */
	private static final String OK = "ERROR_OK";

	/** One element of a reply: lower-case name, trimmed text and child elements. */
	private static final class Node {
		/**
		 * Lower-cased by read with Locale.US, so lookups ignore case and do not depend on the
		 * device locale; every name passed to child, get, opt or all must therefore be lower case.
		 */
		final String name;
		/**
		 * Starts as "" so read can append text pieces with += and an element without text reads as
		 * "".
		 */
		String text = "";
		/**
		 * Kept in document order, which child, all and the parsers' lists follow.
		 */
		final ArrayList<Node> kids = new ArrayList<Node>();

		Node(String name) {
			this.name = name;
		}

		/**
		 * Looks only at direct children, never deeper, and the first match wins; later elements
		 * with the same name are ignored here.
		 */
		Node child(String n) {
			for (Node k : kids) {
				if (k.name.equals(n)) {
					return k;
				}
			}
			return null;
		}

		/**
		 * A missing element and an empty one both give "", so callers cannot tell them apart.
		 */
		String get(String n) {
			Node k = child(n);
			return k == null ? "" : k.text;
		}

		/** Text of a child element, or null when there is none. */
		String opt(String n) {
			Node k = child(n);
			return k == null ? null : k.text;
		}

		/**
		 * Every direct child with that name, in document order; an empty list, never null, when
		 * there is none.
		 */
		ArrayList<Node> all(String n) {
			ArrayList<Node> l = new ArrayList<Node>();
			for (Node k : kids) {
				if (k.name.equals(n)) {
					l.add(k);
				}
			}
			return l;
		}

		/**
		 * Exact, case-sensitive comparison of the error text against OK.
		 */
		boolean ok() {
			return OK.equals(get("error"));
		}

		/**
		 * Values come back in argument order with "" for missing ones, so callers read them by
		 * position: index 0 is error, 1 error_info.
		 */
		ArrayList<String> list(String... names) {
			ArrayList<String> l = new ArrayList<String>();
			for (String n : names) {
				l.add(get(n));
			}
			return l;
		}

		/**
		 * Keys are the names exactly as passed; a missing element still gets a key, mapped to "".
		 */
		Map<String, String> map(String... names) {
			Map<String, String> m = new HashMap<String, String>();
			for (String n : names) {
				m.put(n, get(n));
			}
			return m;
		}
	}

	/** Reads the whole reply into a tree and returns its root element; closes the stream. */
	private static Node read(InputStream in) throws AppException {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			ArrayList<Node> stack = new ArrayList<Node>();
			// A nameless sentinel at the bottom of the stack means there is always a top, and the
			// document's top-level elements become its kids.
			stack.add(new Node(""));
			// Starting from getEventType lets the START_DOCUMENT event pass through the loop
			// without effect.
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				Node top = stack.get(stack.size() - 1);
				if (ev == XmlPullParser.START_TAG) {
					Node n = new Node(p.getName().toLowerCase(Locale.US));
					top.kids.add(n);
					stack.add(n);
				} else if (ev == XmlPullParser.TEXT) {
					// Text is appended, so text before and after a nested child all lands in the
					// enclosing element.
					top.text += p.getText();
				} else if (ev == XmlPullParser.END_TAG) {
					// Trimmed only when the element closes, so just the outer whitespace goes: " x
					// <b/> y " becomes "x  y".
					top.text = top.text.trim();
					stack.remove(stack.size() - 1);
				}
			}
			// Only the first top-level element is returned; a reply without any element raises
			// XmlPullParserException, which the catch below turns into AppException.xml.
			Node doc = stack.get(0);
			if (doc.kids.isEmpty()) {
				throw new XmlPullParserException("empty reply");
			}
			return doc.kids.get(0);
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} catch (RuntimeException e) {
			// Unchecked exceptions from parsing are reported the same way as malformed XML.
			throw AppException.xml(e);
		} finally {
			// The stream is closed on every path, success or failure; a failing close is swallowed
			// so it cannot replace the parse result or the first exception.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Fills the two fields every Result shares and returns the same object; the type parameter
	 * keeps the concrete type, so callers can go on setting their own fields.
	 */
	private static <T extends Result> T result(T r, Node n) {
		r.error = n.get("error");
		r.error_info = n.get("error_info");
		return r;
	}

	private static float number(String s) throws AppException {
		try {
			// "" gives 0, so a missing number does not fail; "12.5" gives 12.5f, while text such
			// as "abc" aborts the whole parse with AppException.xml.
			return s.length() == 0 ? 0 : Float.parseFloat(s);
		} catch (NumberFormatException e) {
			throw AppException.xml(e);
		}
	}

	/**
	 * One curve element becomes a SleepLine; system records which list it came from.
	 */
	private static SleepLine curve(Node c, boolean system) {
		SleepLine line = new SleepLine();
		line.setId(c.get("id"));
		line.setName(c.get("name"));
		line.setData(c.get("data"));
		line.setWeek(c.get("week"));
		line.isSystemSleepLine = system;
		return line;
	}

	private static ArrayList<SleepLine> curves(Node parent, boolean system) {
		ArrayList<SleepLine> l = new ArrayList<SleepLine>();
		// A missing list element gives an empty list, so parseGetAllSleepCurveInfo always fills
		// both keys.
		if (parent != null) {
			for (Node c : parent.all("curve")) {
				l.add(curve(c, system));
			}
		}
		return l;
	}

	public static LoginResult getLoginResult(InputStream in) throws AppException {
		// No ok() check: on an error reply every field is simply "", and the caller must inspect
		// error.
		Node r = read(in);
		LoginResult l = result(new LoginResult(), r);
		l.setSession(r.get("session"));
		l.setNum(r.get("num"));
		l.setProvince(r.get("province"));
		l.setCity(r.get("city"));
		l.setServer(r.get("server"));
		l.setIp(r.get("ip"));
		l.setPort(r.get("port"));
		l.setUrl(r.get("url"));
		l.setName(r.get("name"));
		l.setFamilyId(r.get("familyid"));
		return l;
	}

	public static RegistResult getRegistResult(InputStream in) throws AppException {
		return result(new RegistResult(), read(in));
	}

	public static ArrayList<String> parseBoundAirInfo(InputStream in) throws AppException {
		// Index 0 is error, index 1 error_info.
		return read(in).list("error", "error_info");
	}

	public static ArrayList<String> parseChangePassword(InputStream in) throws AppException {
		return read(in).list("error", "error_info");
	}

	public static ArrayList<String> sendFeedBackResult(InputStream in) throws AppException {
		return read(in).list("error", "error_info");
	}

	public static ArrayList<String> parseChangeClass(InputStream in) throws AppException {
		// Index 2 is classid, or "" when the reply has none.
		return read(in).list("error", "error_info", "classid");
	}

	public static ChangeGroupResult parseChangeGroup(InputStream in) throws AppException {
		Node r = read(in);
		ChangeGroupResult c = result(new ChangeGroupResult(), r);
		c.classId = r.get("classid");
		return c;
	}

	/** Groups of devices; the default group has the id "" and gets its display name here. */
	public static ArrayList<Group> getGroupDevice(InputStream in, Context ctx) throws AppException {
		Node r = read(in);
		ArrayList<Group> groups = new ArrayList<Group>();
		// An error reply gives the same empty list as a reply without groups.
		if (!r.ok()) {
			return groups;
		}
		// The cast needs the application context to be an AppContext; every device built below
		// gets that context.
		AppContext app = (AppContext) ctx.getApplicationContext();
		for (Node c : r.all("class")) {
			Group g = new Group();
			g.setId(c.get("id"));
			String name = c.get("name");
			// The fallback is chosen by an empty or missing name, not by the id.
			g.setGroupName(name.length() == 0 ? ctx.getString(R.string.default_group_name) : name);
			for (Node d : c.all("dev")) {
				DevStInfo dev = new DevStInfo();
				// The reply's id is stored as the device's mac and mname as its typeID.
				dev.mac = d.get("id");
				dev.nickName = d.get("name");
				dev.devType = d.get("type");
				dev.typeID = d.get("mname");
				dev.province = d.get("province");
				dev.city = d.get("city");
				// Online only when the text is exactly "1"; anything else, "" included, is
				// offline.
				dev.setOnline("1".equals(d.get("online")));
				dev.userPermissions = d.get("funid");
				// Copied after the fallback, so devices of the default group carry the display
				// name.
				dev.groupName = g.getGroupName();
				dev.context = app;
				g.addDev(dev);
			}
			groups.add(g);
		}
		return groups;
	}

	/** Items of an energy reply; shortDate keeps only the last part of each date (hour or day). */
	public static Energy getEnergyConsumption(InputStream in, String step, boolean shortDate) throws AppException {
		Node r = read(in);
		ArrayList<EnergyItem> items = new ArrayList<EnergyItem>();
		// No ok() check here; error and error_info are passed to Energy for the caller to judge.
		for (Node e : r.all("electric")) {
			String date = e.get("date");
			if (shortDate) {
				// The text after the last space or dash is kept: with a space at index 5 and a
				// dash at 2 the text from index 6 on remains, and with neither, max is -1 and the
				// whole string stays.
				date = date.substring(Math.max(date.lastIndexOf(' '), date.lastIndexOf('-')) + 1);
			}
			// Goes through number, so an empty value counts as 0 and a bad one fails the whole
			// reply.
			items.add(new EnergyItem(date, number(e.get("value")), e.get("time")));
		}
		return new Energy(r.get("error"), r.get("error_info"), items);
	}

	/** Members and their devices; a member without devices keeps one entry with a null mac. */
	public static FamilyMember parseFamilyMember(InputStream in) throws AppException {
		FamilyMember family = new FamilyMember();
		for (Node u : read(in).all("user")) {
			String uid = u.get("userid");
			ArrayList<DevUserBoundInfo> devs = new ArrayList<DevUserBoundInfo>();
			for (Node d : u.all("dev")) {
				DevUserBoundInfo info = new DevUserBoundInfo(uid, d.get("mac"), d.get("name"));
				info.mainFuncStr = d.get("funid");
				devs.add(info);
			}
			if (devs.isEmpty()) {
				// The placeholder keeps a member without devices in the family.
				devs.add(new DevUserBoundInfo(uid, null, null));
			}
			family.updateUserDevMap(uid, devs);
		}
		return family;
	}

	public static BoundDevFuncResult parseDevMainFunc(InputStream in) throws AppException {
		Node r = read(in);
		BoundDevFuncResult f = result(new BoundDevFuncResult(), r);
		f.funcId = r.get("funid");
		return f;
	}

	public static ArrayList<MessageInfo> parseMessage(InputStream in) throws AppException {
		ArrayList<MessageInfo> l = new ArrayList<MessageInfo>();
		// Messages are read from the root without an error check, so an error reply yields an
		// empty list.
		for (Node m : read(in).all("message")) {
			MessageInfo info = new MessageInfo();
			info.setMessagContent(m.get("content"));
			info.setMessagTime(m.get("time"));
			l.add(info);
		}
		return l;
	}

	/** Account data; mobile and email stay null when the reply has none. */
	public static User parseUserInfo(InputStream in) throws AppException {
		Node r = read(in);
		User u = new User();
		u.setUser(r.get("user"));
		u.setNickname(r.get("nickname"));
		u.setMobile(r.opt("mobile"));
		u.setEmail(r.opt("email"));
		return u;
	}

	public static Map<String, ArrayList<SleepLine>> parseGetAllSleepCurveInfo(InputStream in) throws AppException {
		Node r = read(in);
		Map<String, ArrayList<SleepLine>> m = new HashMap<String, ArrayList<SleepLine>>();
		// The two keys are always present; only system_list curves are marked as system lines.
		m.put("custom_list", curves(r.child("custom_list"), false));
		m.put("system_list", curves(r.child("system_list"), true));
		return m;
	}

	public static Map<String, String> parserAddSleepCurveInfo(InputStream in) throws AppException {
		// curve_id is "" when the reply carries none, for instance on an error.
		return read(in).map("error", "error_info", "curve_id");
	}

	public static Map<String, String> parserUpdateSleepCurveInfo(InputStream in) throws AppException {
		return read(in).map("error", "error_info");
	}

	public static Map<String, String> parserUpdateLog(InputStream in) throws AppException {
		return read(in).map("error", "error_info");
	}

	/** The running curves of a sleep_select or get_active reply. */
	public static ArrayList<SleepLine> parserGetExecuteSleepCurve(InputStream in) throws AppException {
		// The root itself is the parent here, so only curve elements directly under it count.
		return curves(read(in), false);
	}

	/** Each running curve with the comma list of MACs it runs on. */
	public static HashMap<SleepLine, String> parserGetExecuteSleepCurveForMac(InputStream in) throws AppException {
		HashMap<SleepLine, String> m = new HashMap<SleepLine, String>();
		for (Node c : read(in).all("curve")) {
			// The mac text is taken from the same curve element as the line itself.
			m.put(curve(c, false), c.get("mac"));
		}
		return m;
	}

	public static ArrayList<ActiveInfo> parserGetActiveInfo(InputStream in) throws AppException {
		ArrayList<ActiveInfo> l = new ArrayList<ActiveInfo>();
		for (Node a : read(in).all("active_info")) {
			// Entries with an empty or missing id are skipped.
			if (a.get("id").length() > 0) {
				ActiveInfo info = new ActiveInfo();
				info.setId(a.get("id"));
				info.mac = a.get("mac");
				info.time = a.get("time");
				l.add(info);
			}
		}
		return l;
	}

	public static AutoSetResult parseExtra(InputStream in) throws AppException {
		Node r = read(in);
		AutoSetResult a = result(new AutoSetResult(), r);
		a.cloudStrs = r.get("cloudstrs");
		a.sleepStrs = r.get("sleepstrs");
		return a;
	}

	public static CloudInfoResult parseCloudInfo(InputStream in) throws AppException {
		Node r = read(in);
		CloudInfoResult c = result(new CloudInfoResult(), r);
		c.time = r.get("time");
		c.wd = r.get("wd");
		c.sd = r.get("sd");
		c.ws = r.get("ws");
		c.weather = r.get("weather");
		c.city = r.get("city");
		c.temp = r.get("temp");
		c.cityid = r.get("cityid");
		c.wse = r.get("wse");
		c.radar = r.get("radar");
		return c;
	}

	/** The version on offer, or null when the server reports an error. */
	public static Update parseUpadateApp(InputStream in) throws AppException {
		Node r = read(in);
		// A missing error element also counts as an error and gives null.
		if (!r.ok()) {
			return null;
		}
		Update u = new Update();
		// Read as a float, then truncated: "" gives 0 and "12.7" gives 12.
		u.appversion = (int) number(r.get("appversion"));
		u.ismust = r.get("ismust");
		u.apppath = r.get("apppath");
		return u;
	}

	public static FeedBack getFeedBackResult(InputStream in) throws AppException {
		Node r = read(in);
		FeedBack f = result(new FeedBack(), r);
		// Each message_info becomes one item, with its picture URLs in document order.
		for (Node m : r.all("message_info")) {
			FeedBack.Item item = new FeedBack.Item();
			item.type = m.get("type");
			item.content = m.get("suggestion_content");
			item.time = m.get("time");
			for (Node p : m.all("suggestion_pic_node")) {
				item.picUrls.add(p.get("pic_url"));
			}
			f.message_info_list.add(item);
		}
		return f;
	}

	public static String parseFeedBackPicture(InputStream in) throws AppException {
		// "" when the reply has no pic_base64 element.
		return read(in).get("pic_base64");
	}

	public static String parseVoiceCommand(InputStream in) throws AppException {
		// "" when the reply has no cmd element.
		return read(in).get("cmd");
	}
}
