// Stand-in for the cloud server's data: users, sessions, groups, devices, family grants, sleep curves,
// messages, feedback and the offered app version, with the server's own computations (energy, weather, curve points).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudState {

	/** Function ids a member can be granted (RequestSender sends 20e005 together with 20e006). */
	public static final List<String> FUNCTIONS = Arrays.asList("20e002", "20e007", "20e004", "spc001", "20e005",
			"20e006", "20e00c", "20e00d", "20e00b", "20e00o", "20e00q", "20e00e");

	public static class User {
		public String name, pass, mobile, email, nickname = "", master, token, phoneMac;
		public int updatedTo;
		/** Devices of the master granted to this member: MAC → function ids. */
		public final Map<String, Set<String>> grants = new LinkedHashMap<String, Set<String>>();
		/** Undelivered messages: {"title,body", time}. */
		public final List<String[]> messages = new ArrayList<String[]>();
		public final List<Feedback> feedback = new ArrayList<Feedback>();
	}

	public static class Dev {
		public String mac, owner, name, type, mname, province, city, group = "";
	}

	public static class Group {
		public String id, owner, name;
	}

	public static class Curve {
		public String id, owner, name, data, week;
	}

	public static class Feedback {
		public String type, content, time;
		public final List<String> pics = new ArrayList<String>();
	}

	/** Users by lower-case name. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Session token → user name. */
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final Map<String, Dev> devs = new LinkedHashMap<String, Dev>();
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** System curves (owner null) and custom curves. */
	public final Map<String, Curve> curves = new LinkedHashMap<String, Curve>();
	/** MAC → id of the curve running on that unit. */
	public final Map<String, String> running = new LinkedHashMap<String, String>();
	/** MAC → temperature last set on the unit by its running curve. */
	public final Map<String, String> applied = new HashMap<String, String>();
	/** Units put into cloud mode by air/auto_set. */
	public final Set<String> cloud = new LinkedHashSet<String>();
	/** Files served under /uhome/download/: the app package and feedback pictures. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public int appVersion, appMust = 2;
	private int nextId = 1000;

	CloudState() {
		system("SYS1", "舒适睡眠", "1,2,3,4,5,6,7", 22, 0, 26, 26, 27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, 27, 27, 26, 26);
		system("SYS2", "节能睡眠", "1,2,3,4,5", 22, 30, 27, 27, 28, 28, 29, 29, 29, 29, 29, 29, 29, 29, 28, 28, 27);
		system("SYS3", "儿童睡眠", "1,2,3,4,5,6,7", 21, 0, 26, 26, 26, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27,
				26, 26, 26);
		system("SYS4", "周末睡眠", "6,7", 23, 0, 25, 25, 26, 26, 27, 27, 27, 27, 27, 27, 27, 27, 27, 26, 26, 26, 25);
		offerApp(0, 2);
	}

	private void system(String id, String name, String week, int hour, int minute, int... temps) {
		StringBuilder data = new StringBuilder();
		int m = hour * 60 + minute;
		for (int t : temps) {
			data.append(data.length() > 0 ? "," : "").append(String.format(Locale.US, "%02d:%02d,%d", m / 60 % 24, m % 60, t));
			m += 30;
		}
		Curve c = new Curve();
		c.id = id;
		c.name = name;
		c.data = data.toString();
		c.week = week;
		curves.put(id, c);
	}

	synchronized String newId() {
		return String.valueOf(++nextId);
	}

	/** Offers this app version (ismust 1 = mandatory, 2 = optional) and generates its package file. */
	public synchronized void offerApp(int version, int ismust) {
		appVersion = version;
		appMust = ismust;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"com.galdarix.internet.conditioner\" versionCode=\"" + version + "\"/>\n")
					.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\n".getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		files.put(apkName(), out.toByteArray());
	}

	String apkName() {
		return "app-" + appVersion + ".apk";
	}

	User user(String name) {
		return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
	}

	void message(User u, String title, String body) {
		if (u != null) {
			u.messages.add(new String[] { title + "," + body, LocalDateTime.now().format(CloudServer.MINUTE) });
		}
	}

	/** Removes the owner's groups that hold no device. */
	void prune(String owner) {
		Set<String> used = new HashSet<String>();
		for (Dev d : devs.values()) {
			used.add(d.group);
		}
		groups.values().removeIf(g -> g.owner.equals(owner) && !used.contains(g.id));
	}

	/** Index of the point of the curve in force at t, or -1 when t is outside the curve's night. */
	static int point(Curve c, LocalDateTime t) {
		String[] f = c.data.split(",");
		int begin = minutes(f[0]), now = t.getHour() * 60 + t.getMinute();
		int d = (now - begin + 1440) % 1440, idx = -1;
		LocalDate night = now >= begin ? t.toLocalDate() : t.toLocalDate().minusDays(1);
		if (c.week.length() > 0 && !Arrays.asList(c.week.split(",")).contains("" + night.getDayOfWeek().getValue())) {
			return -1;
		}
		for (int i = 0; i < f.length / 2; i++) {
			if ((minutes(f[2 * i]) - begin + 1440) % 1440 <= d) {
				idx = i;
			}
		}
		return d < (minutes(f[f.length - 2]) - begin + 1440) % 1440 + 30 ? idx : -1;
	}

	static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** Rated power in kW: a vertical unit (C040 in its type id) draws more than a wall unit. */
	static double power(Dev d) {
		String t = d.mname == null ? "" : d.mname.toUpperCase(Locale.ROOT);
		return t.contains("C040") ? 2.2 : t.contains("8080") ? 1.1 : 1.5;
	}

	/** {kWh, hours of use} of the unit in the hour starting at h: seasonal and daily demand, a seeded draw per unit and hour. */
	static double[] usage(Dev d, LocalDateTime h) {
		if (h.isAfter(LocalDateTime.now())) {
			return new double[2];
		}
		int m = h.getMonthValue(), hr = h.getHour();
		double season = m >= 6 && m <= 9 ? 0.8 : m == 12 || m <= 2 ? 0.6 : 0.25;
		double daily = hr >= 22 || hr < 7 ? 1.0 : hr >= 18 ? 0.8 : 0.4;
		long seed = mix(d.mac.hashCode() * 0x100000000L + h.toLocalDate().toEpochDay() * 24 + hr);
		double r = (seed >>> 11) / (double) (1L << 53), r2 = (mix(seed) >>> 11) / (double) (1L << 53);
		if (r >= season * daily) {
			return new double[2];
		}
		double on = Math.round((0.3 + 0.7 * r2) * 10) / 10.0;
		return new double[] { on * power(d) * (0.6 + 0.4 * r), on };
	}

	static long mix(long z) {
		z = (z + 0x9E3779B97F4A7C15L) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
