// Stand-in for the cloud server: the XML-over-HTTP API under /uhome/webservice/ on 127.0.0.1:80, the files it serves
// under /uhome/download/, and the voice server (haierubic/semanticrecognization) on 127.0.0.1:6082.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudState.Curve;
import standin.CloudState.Dev;
import standin.CloudState.Feedback;
import standin.CloudState.Group;
import standin.CloudState.User;

public class CloudServer {
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final String API = "/uhome/webservice/", FILES = "/uhome/download/";
	private static final String[] CITY_IDS = { "101010100", "101020100", "101030100", "101040100", "101280101", "101280601",
			"101210101", "101120201" };
	private static final String[] CITY_NAMES = { "北京", "上海", "天津", "重庆", "广州", "深圳", "杭州", "青岛" };
	/** Voice phrases → the command words the app acts on; longer phrases first so they win over their parts. */
	private static final String[][] WORDS = { { "空调状态", "空调状态" }, { "状态", "空调状态" }, { "自动风", "自动风" },
			{ "云适应", "云适应" }, { "云模式", "云适应" }, { "自动", "云适应" }, { "开机", "开机" }, { "打开", "开机" }, { "开空调", "开机" },
			{ "关机", "关机" }, { "关闭", "关机" }, { "关掉", "关机" }, { "关空调", "关机" }, { "制冷", "制冷" }, { "冷气", "制冷" },
			{ "制热", "制热" }, { "暖气", "制热" }, { "取暖", "制热" }, { "除湿", "除湿" }, { "抽湿", "除湿" }, { "高风", "高风" },
			{ "大风", "高风" }, { "强风", "高风" }, { "中风", "中风" }, { "低风", "低风" }, { "小风", "低风" }, { "弱风", "低风" },
			{ "有点冷", "+1" }, { "调高一度", "+1" }, { "升高一度", "+1" }, { "高一度", "+1" }, { "+1", "+1" }, { "有点热", "-1" },
			{ "调低一度", "-1" }, { "降低一度", "-1" }, { "低一度", "-1" }, { "-1", "-1" }, { "太冷", "+3" }, { "很冷", "+3" },
			{ "+3", "+3" }, { "太热", "-3" }, { "很热", "-3" }, { "-3", "-3" } };
	private static final String NUMERALS = "零一二三四五六七八九";

	private static CloudState state;
	private static volatile boolean reachable = true;

	/** Starts both HTTP servers and the clock that drives running sleep curves; once per JVM. */
	public static synchronized void start() throws IOException {
		if (state != null) {
			return;
		}
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer api = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		HttpServer voice = HttpServer.create(new InetSocketAddress(lo, 6082), 0);
		api.createContext("/", CloudServer::serve);
		voice.createContext("/", CloudServer::serve);
		api.setExecutor(Executors.newCachedThreadPool(CloudServer::daemon));
		voice.setExecutor(Executors.newCachedThreadPool(CloudServer::daemon));
		state = new CloudState();
		api.start();
		voice.start();
		ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(CloudServer::daemon);
		clock.scheduleAtFixedRate(CloudServer::tick, 60, 60, TimeUnit.SECONDS);
	}

	/** The server's state, for tests that check what the app left on the server. */
	public static CloudState state() {
		return state;
	}

	/** A network outage between phone and server: while unreachable every request fails with HTTP 503. */
	public static void setReachable(boolean on) {
		reachable = on;
	}

	/** Whether the user of that session may see the unit (owner or granted member). */
	static boolean sees(String session, String mac) {
		synchronized (state) {
			User u = state.user(state.sessions.get(session));
			return u != null && may(u, mac, null);
		}
	}

	/** The codes of FUNCTIONS that the session's user may not change on the unit: none for its owner or an unknown session. */
	static Set<String> denied(String session, String mac) {
		Set<String> denied = new HashSet<String>();
		synchronized (state) {
			User u = state.user(state.sessions.get(session));
			if (u != null && state.devs.containsKey(mac)) {
				for (String code : CloudState.FUNCTIONS) {
					if (!may(u, mac, code)) {
						denied.add(code);
					}
				}
			}
		}
		return denied;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "cloud-standin");
		t.setDaemon(true);
		return t;
	}

	private static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String info) {
			super(info);
			this.code = code;
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] out;
			if (!reachable) {
				ex.sendResponseHeaders(503, -1);
				return;
			} else if ("GET".equals(ex.getRequestMethod()) && path.startsWith(FILES)) {
				synchronized (state) {
					out = state.files.get(path.substring(FILES.length()));
				}
				if (out == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else if ("POST".equals(ex.getRequestMethod())
					&& (path.startsWith(API) || path.equals("/haierubic/semanticrecognization"))) {
				String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String host = ex.getRequestHeaders().getFirst("Host");
				List<String[]> cmds = new ArrayList<String[]>();
				out = handle(path.startsWith(API) ? path.substring(API.length()) : "voice", xml,
						host == null ? InetAddress.getLoopbackAddress().getHostAddress() : host, cmds)
						.getBytes(StandardCharsets.UTF_8);
				command(cmds);
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	/** Sends the collected unit commands through the server link, outside the state lock. */
	private static void command(List<String[]> cmds) {
		for (String[] c : cmds) {
			try {
				DeviceNet.command(c[0], c[1], c[2]);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Once a minute: each running curve sets its unit to the temperature of the point now in force. */
	private static void tick() {
		List<String[]> cmds = new ArrayList<String[]>();
		synchronized (state) {
			for (String mac : state.running.keySet()) {
				follow(mac, cmds);
			}
		}
		command(cmds);
	}

	private static void follow(String mac, List<String[]> cmds) {
		Curve c = state.curves.get(state.running.get(mac));
		int i = c == null ? -1 : CloudState.point(c, LocalDateTime.now());
		if (i < 0) {
			state.applied.remove(mac);
			return;
		}
		String t = c.data.split(",")[2 * i + 1].trim();
		if (!t.equals(state.applied.put(mac, t))) {
			cmds.add(new String[] { mac, "20e002", t });
		}
	}

	static String handle(String path, String xml, String host, List<String[]> cmds) {
		Matcher m = Pattern.compile("<([A-Za-z_][\\w.-]*)").matcher(xml.replaceAll("<\\?.*?\\?>", ""));
		String root = m.find() ? m.group(1) : "reply";
		StringBuilder p = new StringBuilder();
		String error = "ERROR_OK", info = "";
		try {
			synchronized (state) {
				call(path, xml, host, p, cmds);
			}
		} catch (Fail f) {
			error = f.code;
			info = f.getMessage();
			p.setLength(0);
			cmds.clear();
		} catch (RuntimeException e) {
			e.printStackTrace();
			error = "ERROR_SERVER";
			info = "服务器内部错误";
			p.setLength(0);
			cmds.clear();
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + "_ack>\n" + el("error", error) + el("error_info", info)
				+ p + "</" + root + "_ack>\n";
	}

	private static void call(String path, String x, String host, StringBuilder p, List<String[]> cmds) {
		CloudState s = state;
		switch (path) {
		case "voice": {
			String text = v(x, "asr_text");
			if (text.isEmpty()) {
				throw new Fail("ERROR_PARAM", "没有识别到语音内容");
			}
			p.append(el("cmd", words(text)));
			return;
		}
		case "userauth/register": {
			String name = v(x, "user"), pass = b64(v(x, "pass"));
			if (name.isEmpty() || pass.isEmpty()) {
				throw new Fail("ERROR_PARAM", "用户名和密码不能为空");
			}
			if (s.user(name) != null) {
				throw new Fail("ERROR_USER_EXIST", "用户名已存在");
			}
			User u = new User();
			u.name = name;
			u.pass = pass;
			u.mobile = opt(x, "mobile");
			u.email = opt(x, "email");
			User master = s.user(v(x, "masteruser"));
			if ("2".equals(v(x, "usertype")) && master != null && master.master == null) {
				u.master = master.name;
			}
			s.users.put(name.toLowerCase(Locale.ROOT), u);
			return;
		}
		case "userauth/login": {
			String name = v(x, "user");
			if (name.matches(".*%[0-9A-Fa-f]{2}.*")) {
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
			}
			User u = s.user(name);
			if (u == null) {
				throw new Fail("ERROR_USER_NOT_EXIST", "用户不存在");
			}
			if (!u.pass.equals(b64(v(x, "pass")))) {
				throw new Fail("ERROR_PASSWORD", "密码错误");
			}
			u.token = v(x, "token");
			u.phoneMac = v(x, "mac");
			String session = UUID.randomUUID().toString().replace("-", "");
			s.sessions.put(session, u.name);
			List<Dev> mine = visible(u);
			String hostName = host.replaceAll(":\\d+$", "");
			p.append(el("session", session)).append(el("num", "" + mine.size()))
					.append(el("province", mine.isEmpty() ? "" : mine.get(0).province))
					.append(el("city", mine.isEmpty() ? "" : mine.get(0).city)).append(el("server", hostName))
					.append(el("ip", InetAddress.getLoopbackAddress().getHostAddress())).append(el("port", "56801"))
					.append(el("url", "http://" + host + API)).append(el("name", u.name))
					.append(el("familyid", u.master == null ? "" : u.master));
			return;
		}
		case "familyauth/add_familyuser":
		case "familyauth/get_family_user":
		case "familyauth/get_main_fun":
		case "familyauth/start_main_fun":
		case "familyauth/stop_main_fun":
		case "familyauth/assign_equipment":
		case "familyauth/unassign_equipment":
			family(path.substring(11), x, me(x), p);
			return;
		case "electric/get_electric":
		case "electric/get_electric_week":
			energy(path.endsWith("week"), x, me(x), p);
			return;
		default:
		}
		User me = me(x);
		switch (path) {
		case "userauth/logout":
			s.sessions.remove(v(x, "session"));
			return;
		case "userauth/change_info": {
			if (!me.pass.equals(b64(v(x, "ori_pass")))) {
				throw new Fail("ERROR_PASSWORD", "原密码错误");
			}
			String pass = b64(v(x, "new_pass")), nick = v(x, "nickname");
			if (pass.isEmpty()) {
				throw new Fail("ERROR_PARAM", "新密码不能为空");
			}
			me.pass = pass;
			if (!nick.isEmpty() && !"null".equals(nick)) {
				me.nickname = nick;
			}
			return;
		}
		case "userauth/get_info":
			p.append(el("user", me.name)).append(el("nickname", me.nickname));
			if (me.mobile != null) {
				p.append(el("mobile", me.mobile));
			}
			if (me.email != null) {
				p.append(el("email", me.email));
			}
			return;
		case "device/get_info":
			deviceList(me, p);
			return;
		case "device/dev_bind": {
			String cls = block(x, "class"), dx = block(x, "dev"), mac = mac(v(dx, "id"));
			if (!mac.matches("[0-9A-F]{12}")) {
				throw new Fail("ERROR_PARAM", "设备MAC地址不正确");
			}
			Dev d = s.devs.get(mac);
			if (d != null && !d.owner.equals(me.name)) {
				throw new Fail("ERROR_DEV_BOUND", "该空调已被其他用户绑定");
			}
			if (d == null) {
				d = new Dev();
				d.mac = mac;
				d.owner = me.name;
				s.devs.put(mac, d);
			}
			d.name = v(dx, "name");
			d.type = v(dx, "type");
			d.mname = v(dx, "mname");
			d.province = v(dx, "province");
			d.city = v(dx, "city");
			Group g = s.groups.get(v(cls, "id"));
			d.group = g != null && g.owner.equals(me.name) ? g.id : groupNamed(me, v(cls, "name"));
			s.prune(me.name);
			return;
		}
		case "device/dev_unbind": {
			Dev d = owned(me, v(x, "mac"));
			s.devs.remove(d.mac);
			s.running.remove(d.mac);
			s.applied.remove(d.mac);
			s.cloud.remove(d.mac);
			for (User u : s.users.values()) {
				if (u.grants.remove(d.mac) != null) {
					s.message(u, "设备解绑", "空调" + d.name + "已被" + me.name + "解绑");
				}
			}
			s.prune(me.name);
			return;
		}
		case "device/change_class": {
			Dev d = owned(me, v(x, "mac"));
			String id = v(x, "after_id");
			if (!id.isEmpty()) {
				Group g = s.groups.get(id);
				if (g == null || !g.owner.equals(me.name)) {
					throw new Fail("ERROR_NOT_FOUND", "分组不存在");
				}
			} else {
				id = groupNamed(me, v(x, "after_name"));
			}
			d.group = id;
			s.prune(me.name);
			p.append(el("classid", id));
			return;
		}
		case "device/change_classname": {
			String cls = block(x, "class"), name = v(cls, "name");
			Group g = group(me, v(cls, "id"));
			if (name.isEmpty()) {
				throw new Fail("ERROR_PARAM", "组名不能为空");
			}
			for (Group o : s.groups.values()) {
				if (o != g && o.owner.equals(me.name) && o.name.equals(name)) {
					throw new Fail("ERROR_PARAM", "组名已存在");
				}
			}
			g.name = name;
			return;
		}
		case "device/del_class": {
			Group g = group(me, v(x, "classid"));
			for (Dev d : s.devs.values()) {
				if (d.group.equals(g.id)) {
					d.group = "";
				}
			}
			s.groups.remove(g.id);
			return;
		}
		case "device/change_city": {
			String mac = mac(v(x, "mac")), province = v(x, "province"), city = v(x, "city");
			if (!may(me, mac, null)) {
				throw new Fail("ERROR_NO_PERMISSION", "无权操作该空调");
			}
			if (!province.matches("\\d+") || !city.matches("\\d+")) {
				throw new Fail("ERROR_PARAM", "城市不正确");
			}
			s.devs.get(mac).province = province;
			s.devs.get(mac).city = city;
			return;
		}
		case "device/get_active_info":
			for (String mac : macs(me, v(x, "mac"))) {
				Curve c = s.curves.get(s.running.get(mac));
				if (c != null) {
					String[] f = c.data.split(",");
					int i = CloudState.point(c, LocalDateTime.now());
					p.append("<active_info>").append(el("id", c.id)).append(el("mac", mac))
							.append(el("time", f[2 * Math.max(i, 0)])).append("</active_info>\n");
				}
			}
			return;
		case "message_receive/message_not_receive":
			for (String[] msg : me.messages) {
				p.append("<message>").append(el("content", msg[0])).append(el("time", msg[1])).append("</message>\n");
			}
			me.messages.clear();
			return;
		case "sleepline/get_info":
			p.append("<custom_list>\n");
			for (Curve c : s.curves.values()) {
				if (me.name.equals(c.owner)) {
					curve(c, null, p);
				}
			}
			p.append("</custom_list>\n<system_list>\n");
			for (Curve c : s.curves.values()) {
				if (c.owner == null) {
					curve(c, null, p);
				}
			}
			p.append("</system_list>\n");
			return;
		case "sleepline/add_sleep":
		case "sleepline/update_sleep": {
			String cx = block(x, "curve");
			Curve c;
			if (path.endsWith("add_sleep")) {
				c = new Curve();
				c.owner = me.name;
			} else {
				c = s.curves.get(v(cx, "id"));
				mayEdit(me, c);
			}
			c.name = v(cx, "name");
			c.data = v(cx, "data").replace(" ", "");
			c.week = v(cx, "week").replace(" ", "");
			checkCurve(c);
			if (c.id == null) {
				c.id = s.newId();
				s.curves.put(c.id, c);
				p.append(el("curve_id", c.id));
			}
			return;
		}
		case "sleepline/del_sleep": {
			Curve c = s.curves.get(v(x, "curve_id"));
			mayEdit(me, c);
			s.curves.remove(c.id);
			return;
		}
		case "sleepline/sleep_execute": {
			Curve c = curveFor(me, v(x, "sleepid"));
			String id = v(x, "classid");
			if (!id.isEmpty() && !"SYSGRPID".equals(id)) {
				group(me, id);
			}
			for (Dev d : visible(me)) {
				if (d.group.equals("SYSGRPID".equals(id) ? "" : id) && may(me, d.mac, "spc001")) {
					run(d.mac, c, cmds);
				}
			}
			return;
		}
		case "sleepline/sleep_exec_by_mac": {
			Curve c = curveFor(me, v(x, "curve_id").split(",")[0]);
			for (String mac : allowed(me, v(x, "mac"), "spc001")) {
				run(mac, c, cmds);
			}
			return;
		}
		case "sleepline/sleep_unexecute":
		case "sleepline/sleep_unexec_by_mac": {
			List<String> ids = Arrays.asList(v(x, "curve_id").replace(" ", "").split(","));
			for (String mac : allowed(me, v(x, "mac"), "spc001")) {
				if (ids.contains(s.running.get(mac))) {
					s.running.remove(mac);
					s.applied.remove(mac);
				}
			}
			return;
		}
		case "sleepline/get_active":
		case "sleepline/sleep_select": {
			Map<String, List<String>> byCurve = new LinkedHashMap<String, List<String>>();
			for (String mac : macs(me, v(x, path.endsWith("active") ? "device_id" : "mac"))) {
				String id = s.running.get(mac);
				if (id != null) {
					byCurve.computeIfAbsent(id, k -> new ArrayList<String>()).add(mac);
				}
			}
			for (Map.Entry<String, List<String>> e : byCurve.entrySet()) {
				curve(s.curves.get(e.getKey()), String.join(",", e.getValue()), p);
			}
			return;
		}
		case "air/get_extra": {
			List<String> cloud = new ArrayList<String>(), sleep = new ArrayList<String>();
			for (String mac : macs(me, v(x, "mac"))) {
				if (s.cloud.contains(mac)) {
					cloud.add(mac);
				}
				if (s.running.containsKey(mac)) {
					sleep.add(mac);
				}
			}
			p.append(el("cloudStrs", String.join(",", cloud))).append(el("sleepStrs", String.join(",", sleep)));
			return;
		}
		case "air/auto_set":
			autoSet(me, x, p, cmds);
			return;
		case "AppUpdateService/getApp":
			p.append(el("appversion", "" + s.appVersion)).append(el("ismust", "" + s.appMust))
					.append(el("apppath", "http://" + host + FILES + s.apkName()));
			return;
		case "AppUpdateService/setupdatelog": {
			String version = v(x, "appversion");
			if (!version.matches("\\d+")) {
				throw new Fail("ERROR_PARAM", "版本号不正确");
			}
			me.updatedTo = Integer.parseInt(version);
			return;
		}
		case "suggestion/send_suggestion": {
			Feedback f = new Feedback();
			f.type = "0";
			f.content = v(x, "suggestion_content");
			f.time = LocalDateTime.now().format(MINUTE);
			if (f.content.isEmpty()) {
				throw new Fail("ERROR_PARAM", "反馈内容不能为空");
			}
			Map<String, byte[]> pics = new LinkedHashMap<String, byte[]>();
			for (String node : blocks(x, "suggestion_pic_node")) {
				try {
					pics.put("fb" + s.newId() + ".jpg", Base64.getMimeDecoder().decode(v(node, "pic_base64")));
				} catch (IllegalArgumentException e) {
					throw new Fail("ERROR_PARAM", "图片数据不正确");
				}
			}
			for (Map.Entry<String, byte[]> e : pics.entrySet()) {
				s.files.put(e.getKey(), e.getValue());
				f.pics.add("http://" + host + FILES + e.getKey());
			}
			me.feedback.add(f);
			Feedback reply = new Feedback();
			reply.type = "1";
			reply.time = f.time;
			reply.content = "您的反馈“" + (f.content.length() > 20 ? f.content.substring(0, 20) + "…" : f.content)
					+ "”" + (f.pics.isEmpty() ? "" : "及" + f.pics.size() + "张图片") + "已收到，我们会尽快处理。";
			me.feedback.add(reply);
			s.message(me, "意见反馈", "您的意见反馈已收到回复");
			return;
		}
		case "suggestion/get_feedback":
			for (Feedback f : me.feedback) {
				p.append("<message_info>").append(el("type", f.type)).append(el("suggestion_content", f.content));
				for (String url : f.pics) {
					p.append("<suggestion_pic_node>").append(el("pic_url", url)).append("</suggestion_pic_node>");
				}
				p.append(el("time", f.time)).append("</message_info>\n");
			}
			return;
		case "suggestion/get_suggestion_pic": {
			String url = v(x, "pic_url");
			for (Feedback f : me.feedback) {
				if (f.pics.contains(url)) {
					byte[] pic = s.files.get(url.substring(url.lastIndexOf('/') + 1));
					p.append(el("pic_base64", Base64.getEncoder().encodeToString(pic)));
					return;
				}
			}
			throw new Fail("ERROR_NOT_FOUND", "图片不存在");
		}
		default:
			throw new Fail("ERROR_NOT_FOUND", "未知的请求：" + path);
		}
	}

	private static User me(String x) {
		String name = state.sessions.get(v(x, "session"));
		User u = state.user(name);
		if (u == null) {
			throw new Fail("ERROR_SESSION_VOID", "会话已失效，请重新登录");
		}
		return u;
	}

	// ---- devices and groups

	/** The user's own devices, then the master's devices granted to the user. */
	private static List<Dev> visible(User u) {
		List<Dev> l = new ArrayList<Dev>();
		for (Dev d : state.devs.values()) {
			if (d.owner.equals(u.name) || u.grants.containsKey(d.mac)) {
				l.add(d);
			}
		}
		return l;
	}

	/** Owner: any function; member: the device granted, and the function among its grants (fun null = any). */
	private static boolean may(User u, String mac, String fun) {
		Dev d = state.devs.get(mac);
		Set<String> g = u.grants.get(mac);
		return d != null && (d.owner.equals(u.name) || g != null && (fun == null || g.contains(fun)));
	}

	private static Dev owned(User u, String mac) {
		Dev d = state.devs.get(mac(mac));
		if (d == null) {
			throw new Fail("ERROR_NOT_FOUND", "空调不存在");
		}
		if (!d.owner.equals(u.name)) {
			throw new Fail("ERROR_NO_PERMISSION", "只有绑定该空调的用户可以操作");
		}
		return d;
	}

	private static Group group(User u, String id) {
		Group g = state.groups.get(id);
		if (g == null || !g.owner.equals(u.name)) {
			throw new Fail(id.isEmpty() ? "ERROR_PARAM" : "ERROR_NOT_FOUND", id.isEmpty() ? "默认分组不能修改" : "分组不存在");
		}
		return g;
	}

	/** Id of the user's group of that name, created when missing; "" (the default group) for an empty name. */
	private static String groupNamed(User u, String name) {
		if (name.isEmpty()) {
			return "";
		}
		for (Group g : state.groups.values()) {
			if (g.owner.equals(u.name) && g.name.equals(name)) {
				return g.id;
			}
		}
		Group g = new Group();
		g.id = state.newId();
		g.owner = u.name;
		g.name = name;
		state.groups.put(g.id, g);
		return g.id;
	}

	private static void deviceList(User me, StringBuilder p) {
		Map<String, List<Dev>> byGroup = new LinkedHashMap<String, List<Dev>>();
		byGroup.put("", new ArrayList<Dev>());
		for (Group g : state.groups.values()) {
			byGroup.put(g.id, new ArrayList<Dev>());
		}
		for (Dev d : visible(me)) {
			byGroup.get(d.group).add(d);
		}
		for (Map.Entry<String, List<Dev>> e : byGroup.entrySet()) {
			if (e.getValue().isEmpty()) {
				continue;
			}
			Group g = state.groups.get(e.getKey());
			p.append("<class>").append(el("id", e.getKey())).append(el("name", g == null ? "" : g.name)).append('\n');
			for (Dev d : e.getValue()) {
				Set<String> fun = d.owner.equals(me.name) ? new LinkedHashSet<String>(CloudState.FUNCTIONS)
						: me.grants.get(d.mac);
				p.append("<dev>").append(el("id", d.mac)).append(el("name", d.name)).append(el("type", d.type))
						.append(el("mname", d.mname)).append(el("province", d.province)).append(el("city", d.city))
						.append(el("online", DeviceNet.isOnline(d.mac) ? "1" : "0"))
						.append(el("funid", String.join(",", fun))).append("</dev>\n");
			}
			p.append("</class>\n");
		}
	}

	/** The listed MACs the user can see (reads skip the others). */
	private static List<String> macs(User u, String list) {
		List<String> l = new ArrayList<String>();
		for (String mac : list.split(",")) {
			if (may(u, mac(mac), null) && !l.contains(mac(mac))) {
				l.add(mac(mac));
			}
		}
		return l;
	}

	/** The listed MACs, each of which the user must be allowed to use the function on. */
	private static List<String> allowed(User u, String list, String fun) {
		List<String> l = new ArrayList<String>();
		for (String mac : list.split(",")) {
			if (mac.trim().isEmpty()) {
				continue;
			}
			if (!may(u, mac(mac), fun)) {
				throw new Fail("ERROR_NO_PERMISSION", "无权操作空调" + mac.trim());
			}
			l.add(mac(mac));
		}
		if (l.isEmpty()) {
			throw new Fail("ERROR_PARAM", "没有指定空调");
		}
		return l;
	}

	// ---- family

	private static void family(String action, String x, User me, StringBuilder p) {
		if (me.master != null) {
			throw new Fail("ERROR_NO_PERMISSION", "家庭成员不能管理家庭成员");
		}
		if (action.equals("get_family_user")) {
			for (User u : state.users.values()) {
				if (me.name.equals(u.master)) {
					p.append("<user>").append(el("userid", u.name)).append('\n');
					for (Map.Entry<String, Set<String>> e : u.grants.entrySet()) {
						p.append("<dev>").append(el("mac", e.getKey())).append(el("name", state.devs.get(e.getKey()).name))
								.append(el("funid", String.join(",", e.getValue()))).append("</dev>\n");
					}
					p.append("</user>\n");
				}
			}
			return;
		}
		User u = state.user(v(x, "userid").trim());
		if (action.equals("add_familyuser")) {
			if (u == null) {
				throw new Fail("ERROR_USER_NOT_EXIST", "用户不存在");
			}
			if (u == me) {
				throw new Fail("ERROR_PARAM", "不能添加自己");
			}
			if (u.master != null) {
				throw new Fail("ERROR_USER_EXIST", "该用户已是家庭成员");
			}
			for (User o : state.users.values()) {
				if (u.name.equals(o.master)) {
					throw new Fail("ERROR_PARAM", "该用户已有家庭成员");
				}
			}
			u.master = me.name;
			state.message(u, "家庭成员", me.name + "已将您添加为家庭成员");
			return;
		}
		if (u == null || !me.name.equals(u.master)) {
			throw new Fail("ERROR_USER_NOT_EXIST", "该用户不是您的家庭成员");
		}
		Dev d = owned(me, v(x, "mac"));
		Set<String> g = u.grants.get(d.mac);
		if (action.equals("assign_equipment")) {
			if (g == null) {
				u.grants.put(d.mac, new LinkedHashSet<String>(CloudState.FUNCTIONS));
				state.message(u, "设备授权", me.name + "为您分配了空调" + d.name);
			}
			return;
		}
		if (g == null) {
			throw new Fail("ERROR_NOT_FOUND", "该空调未分配给此成员");
		}
		if (action.equals("unassign_equipment")) {
			u.grants.remove(d.mac);
			state.message(u, "设备授权", me.name + "取消了您对空调" + d.name + "的使用权限");
		} else if (action.equals("get_main_fun")) {
			p.append(el("funid", String.join(",", g)));
		} else {
			List<String> ids = new ArrayList<String>();
			for (String f : v(x, "funid").split(",")) {
				if (!f.trim().isEmpty()) {
					ids.add(f.trim());
				}
			}
			if (ids.isEmpty() || !CloudState.FUNCTIONS.containsAll(ids)) {
				throw new Fail("ERROR_PARAM", "功能编号不正确");
			}
			if (action.equals("start_main_fun")) {
				g.addAll(ids);
			} else {
				g.removeAll(ids);
			}
			state.message(u, "功能授权", me.name + "修改了您对空调" + d.name + "的功能权限");
		}
	}

	// ---- sleep curves

	private static void curve(Curve c, String macs, StringBuilder p) {
		p.append("<curve>").append(el("id", c.id)).append(el("name", c.name)).append(el("data", c.data))
				.append(el("week", c.week));
		if (macs != null) {
			p.append(el("mac", macs));
		}
		p.append("</curve>\n");
	}

	private static Curve curveFor(User me, String id) {
		Curve c = state.curves.get(id);
		if (c == null || c.owner != null && !c.owner.equals(me.name)) {
			throw new Fail("ERROR_NOT_FOUND", "睡眠曲线不存在");
		}
		return c;
	}

	private static void mayEdit(User me, Curve c) {
		curveFor(me, c == null ? "" : c.id);
		if (c.owner == null) {
			throw new Fail("ERROR_NO_PERMISSION", "系统曲线不能修改");
		}
		if (state.running.containsValue(c.id)) {
			throw new Fail("ERROR_CURVE_RUNNING", "该曲线正在执行，不可修改");
		}
	}

	private static void checkCurve(Curve c) {
		if (c.name.isEmpty()) {
			throw new Fail("ERROR_PARAM", "睡眠曲线名字不能为空");
		}
		String[] f = c.data.split(",");
		boolean ok = f.length >= 2 && f.length % 2 == 0 && c.week.matches("([1-7](,[1-7])*)?");
		for (int i = 0; ok && i < f.length; i += 2) {
			ok = f[i].matches("([01]?\\d|2[0-3]):(00|30)") && f[i + 1].matches("\\d{2}")
					&& Integer.parseInt(f[i + 1]) >= 16 && Integer.parseInt(f[i + 1]) <= 30;
		}
		if (!ok) {
			throw new Fail("ERROR_PARAM", "睡眠曲线数据不正确");
		}
	}

	/** Runs the curve on the unit (one curve per unit; it ends cloud mode) and sets the temperature now in force, if any. */
	private static void run(String mac, Curve c, List<String[]> cmds) {
		state.running.put(mac, c.id);
		state.cloud.remove(mac);
		state.applied.remove(mac);
		follow(mac, cmds);
	}

	// ---- cloud mode

	private static void autoSet(User me, String x, StringBuilder p, List<String[]> cmds) {
		String id = v(x, "classid");
		List<String> targets = new ArrayList<String>();
		if (id.isEmpty()) {
			targets = allowed(me, v(x, "mac"), "20e007");
		} else {
			String gid = "SYSGRPID".equals(id) ? "" : id;
			if (!gid.isEmpty() && state.groups.get(gid) == null) {
				throw new Fail("ERROR_NOT_FOUND", "分组不存在");
			}
			for (Dev d : visible(me)) {
				if (d.group.equals(gid) && may(me, d.mac, "20e007")) {
					targets.add(d.mac);
				}
			}
			if (targets.isEmpty()) {
				throw new Fail("ERROR_NO_PERMISSION", "分组中没有可操作的空调");
			}
		}
		Dev first = state.devs.get(mac(v(x, "mac")));
		if (first == null || !targets.contains(first.mac)) {
			first = state.devs.get(targets.get(0));
		}
		String cityId = first.city == null || first.city.isEmpty() ? CITY_IDS[0] : first.city;
		LocalDateTime now = LocalDateTime.now();
		long h = CloudState.mix(cityId.hashCode() * 100000L + now.toLocalDate().toEpochDay()) >>> 1;
		double season = 15 - 12 * Math.cos(2 * Math.PI * (now.getMonthValue() - 1) / 12);
		int temp = (int) Math.round(season + h % 7 - 3 - 4 * Math.cos(2 * Math.PI * (now.getHour() - 3) / 24));
		String set = temp >= 24 ? "26" : temp <= 12 ? "22" : "24";
		int city = Arrays.asList(CITY_IDS).indexOf(cityId);
		p.append(el("time", now.format(DateTimeFormatter.ofPattern("HH:mm"))))
				.append(el("wd", new String[] { "北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风" }[(int) ((h >> 8) % 8)]))
				.append(el("sd", (30 + (h >> 16) % 60) + "%")).append(el("ws", (1 + (h >> 24) % 4) + "级"))
				.append(el("weather", new String[] { "晴", "多云", "阴", "小雨", "阵雨" }[(int) (h % 5)]))
				.append(el("city", city >= 0 ? CITY_NAMES[city] : "本地")).append(el("temp", "" + temp))
				.append(el("cityid", cityId)).append(el("wse", "" + (1 + (h >> 24) % 4))).append(el("radar", ""));
		for (String mac : targets) {
			state.cloud.add(mac);
			state.applied.remove(mac);
			state.running.remove(mac);
			cmds.add(new String[] { mac, "20e007", "30e0M1" });
			cmds.add(new String[] { mac, "20e002", set });
		}
	}

	// ---- energy

	private static void energy(boolean week, String x, User me, StringBuilder p) {
		List<Dev> ds = new ArrayList<Dev>();
		for (String mac : macs(me, v(x, "mac"))) {
			ds.add(state.devs.get(mac));
		}
		int[] a = nums(v(x, week ? "date" : "start")), b = week ? a : nums(v(x, "end"));
		String step = week ? "STEP_WEEK" : v(x, "step");
		try {
			if (week) {
				LocalDate d = LocalDate.of(a[0], a[1], a[2]).with(DayOfWeek.MONDAY);
				for (int i = 0; i < 7; i++, d = d.plusDays(1)) {
					electric(p, d.toString(), ds, d.atStartOfDay(), 24);
				}
			} else if (step.equals("STEP_HOUR")) {
				LocalDateTime t = LocalDateTime.of(a[0], a[1], a[2], a[3], 0), end = LocalDateTime.of(b[0], b[1], b[2], b[3], 0);
				for (int i = 0; !t.isAfter(end) && i < 24 * 31; i++, t = t.plusHours(1)) {
					electric(p, t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH")), ds, t, 1);
				}
			} else if (step.equals("STEP_DAY")) {
				LocalDate d = LocalDate.of(a[0], a[1], a[2]);
				YearMonth last = YearMonth.of(b[0], b[1]);
				LocalDate end = last.atDay(Math.min(b[2], last.lengthOfMonth()));
				for (int i = 0; !d.isAfter(end) && i < 366; i++, d = d.plusDays(1)) {
					electric(p, d.toString(), ds, d.atStartOfDay(), 24);
				}
			} else if (step.equals("STEP_MONTH")) {
				YearMonth m = YearMonth.of(a[0], a[1]), end = YearMonth.of(b[0], b[1]);
				for (int i = 0; !m.isAfter(end) && i < 24; i++, m = m.plusMonths(1)) {
					electric(p, m.toString(), ds, m.atDay(1).atStartOfDay(), m.lengthOfMonth() * 24);
				}
			} else {
				throw new Fail("ERROR_PARAM", "不支持的统计步长：" + step);
			}
		} catch (java.time.DateTimeException | ArrayIndexOutOfBoundsException e) {
			throw new Fail("ERROR_PARAM", "日期不正确");
		}
	}

	private static void electric(StringBuilder p, String date, List<Dev> ds, LocalDateTime from, int hours) {
		double kwh = 0, on = 0;
		for (Dev d : ds) {
			for (int i = 0; i < hours; i++) {
				double[] u = CloudState.usage(d, from.plusHours(i));
				kwh += u[0];
				on += u[1];
			}
		}
		p.append("<electric>").append(el("date", date)).append(el("value", String.format(Locale.US, "%.2f", kwh)))
				.append(el("time", String.format(Locale.US, "%.1f", on))).append("</electric>\n");
	}

	private static int[] nums(String s) {
		String[] f = s.trim().split("\\D+");
		int[] n = new int[f.length];
		for (int i = 0; i < f.length; i++) {
			n[i] = f[i].isEmpty() ? -1 : Integer.parseInt(f[i]);
		}
		return n;
	}

	// ---- voice

	/** The command words found in the phrase, in the app's vocabulary; the phrase itself when it holds none. */
	static String words(String phrase) {
		String rest = phrase;
		Set<String> found = new LinkedHashSet<String>();
		Matcher m = Pattern.compile("([一二三]?十[一二三四五六七八九]?|[1-3]\\d)度").matcher(rest);
		while (m.find()) {
			String n = m.group(1);
			int t = Character.isDigit(n.charAt(0)) ? Integer.parseInt(n)
					: (n.startsWith("十") ? 1 : NUMERALS.indexOf(n.charAt(0))) * 10
							+ (n.endsWith("十") ? 0 : NUMERALS.indexOf(n.charAt(n.length() - 1)));
			if (t >= 16 && t <= 30) {
				found.add(t + "度");
			}
		}
		rest = m.replaceAll(" ");
		for (String[] w : WORDS) {
			if (rest.contains(w[0])) {
				found.add(w[1]);
				rest = rest.replace(w[0], " ");
			}
		}
		return found.isEmpty() ? phrase.trim() : String.join(",", found);
	}

	// ---- XML

	/** Raw inner text of the first element of that name, or "". */
	static String block(String xml, String tag) {
		List<String> l = blocks(xml, tag);
		return l.isEmpty() ? "" : l.get(0);
	}

	static List<String> blocks(String xml, String tag) {
		List<String> l = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + tag + "\\s*>(.*?)</" + tag + "\\s*>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			l.add(m.group(1));
		}
		return l;
	}

	/** Trimmed, unescaped text of the first element of that name; "" when missing or empty. */
	static String v(String xml, String tag) {
		return block(xml, tag).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Text of an element the request may leave out: null when absent. */
	private static String opt(String xml, String tag) {
		return blocks(xml, tag).isEmpty() ? null : v(xml, tag);
	}

	static String el(String tag, String value) {
		String t = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + t + "</" + tag + ">\n";
	}

	private static String mac(String s) {
		return s.trim().replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
	}

	private static String b64(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail("ERROR_PARAM", "密码格式不正确");
		}
	}
}
