/*
 * Backend: a small in-memory replacement of the app's own backend server, for the tests and the
 * README's start command (it is no part of the app). It answers every call in shared/API.md on
 * 127.0.0.1 at a free port with the JDK's com.sun.net.httpserver, routing by path alone; its state
 * is seeded at start from stubs/backend/data.json and the PNGs in stubs/backend/img/.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend implements HttpHandler {
	static final String DIR = "stubs/backend/";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	// A size the app inserts before the extension: _720x320, _s, _m or _l.
	static final Pattern SIZED = Pattern.compile("_(\\d+x\\d+|s|m|l)(\\.\\w+)$");

	// State; account ids are public ids, an account's "key" is its session key (account_id).
	public final List<Map<String, String>> meetings = new ArrayList<>(), adverts = new ArrayList<>(),
			experts = new ArrayList<>(), halls = new ArrayList<>(), accounts = new ArrayList<>(),
			messages = new ArrayList<>(), requests = new ArrayList<>(), feedback = new ArrayList<>(),
			closings = new ArrayList<>(), upgrades = new ArrayList<>(), groups = new ArrayList<>();
	public final List<List<Map<String, String>>> subs = new ArrayList<>();
	public final List<String[]> friends = new ArrayList<>();
	/** account id -> collected conference ids; conference id -> signed-up account ids */
	public final Map<String, Set<String>> collected = new HashMap<>(), signed = new HashMap<>();
	/** device id -> client_id, openLogId -> client_id, client_id -> push client id */
	public final Map<String, String> clients = new HashMap<>(), opens = new HashMap<>(), pushIds = new HashMap<>();
	public final Map<String, String> config = new LinkedHashMap<>(), version = new LinkedHashMap<>();
	/** images (seeded and uploaded) and the update file, by file name */
	public final Map<String, byte[]> files = new HashMap<>();
	/** paths answered with an empty body */
	public final Set<String> empty = Collections.synchronizedSet(new HashSet<String>());

	private HttpServer server;
	private ExecutorService pool;
	private int next = 1000;

	public static Backend start() throws IOException {
		Backend b = new Backend();
		b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		b.server.createContext("/", b);
		b.pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		});
		b.server.setExecutor(b.pool);
		b.load();
		b.server.start();
		return b;
	}

	/** Start command: prints the address and serves until the process ends. */
	public static void main(String[] args) throws IOException {
		System.out.println("Backend replacement at " + start().url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void load() throws IOException {
		String text = new String(Files.readAllBytes(new File(DIR + "data.json").toPath()), StandardCharsets.UTF_8);
		JsonObject d = JsonParser.parseString(text.replace("{url}", url())).getAsJsonObject();
		config.putAll(strs(d.getAsJsonObject("config")));
		version.putAll(strs(d.getAsJsonObject("version")));
		for (JsonObject o : expand(d, "groups")) {
			groups.add(strs(o));
			List<Map<String, String>> l = new ArrayList<>();
			for (JsonObject s : expand(o, "subs"))
				l.add(strs(s));
			subs.add(l);
		}
		for (JsonObject o : expand(d, "meetings"))
			meetings.add(strs(o));
		for (JsonObject o : expand(d, "adverts"))
			adverts.add(strs(o));
		for (JsonObject o : expand(d, "experts"))
			experts.add(strs(o));
		for (JsonObject o : expand(d, "halls"))
			halls.add(strs(o));
		for (JsonObject o : expand(d, "accounts")) {
			Map<String, String> a = strs(o);
			accounts.add(a);
			for (JsonElement c : o.getAsJsonArray("collect"))
				set(collected, a.get("id")).add(c.getAsString());
			for (JsonElement c : o.getAsJsonArray("signed"))
				set(signed, c.getAsString()).add(a.get("id"));
		}
		for (JsonObject o : expand(d, "friends"))
			friends.add(new String[] { o.get("a").getAsString(), o.get("b").getAsString() });
		for (JsonObject o : expand(d, "requests"))
			requests.add(strs(o));
		for (JsonObject o : expand(d, "messages")) {
			Map<String, String> m = strs(o);
			m.put("nickname", find(accounts, "id", m.remove("account")).get("nick_name"));
			messages.add(m);
		}
		for (File f : new File(DIR + "img").listFiles())
			files.put(f.getName(), Files.readAllBytes(f.toPath()));
		String u = version.get("update_file_url");
		byte[] update = new byte[Integer.parseInt(version.get("file_size"))];
		Arrays.fill(update, (byte) 'u');
		files.put(u.substring(u.lastIndexOf('/') + 1), update);
	}

	/** The array under key; an entry with a count stands for that many copies, {n}/{nn} numbered. */
	static List<JsonObject> expand(JsonObject d, String key) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : d.getAsJsonArray(key)) {
			JsonObject o = e.getAsJsonObject();
			if (!o.has("count")) {
				r.add(o);
				continue;
			}
			int n = o.remove("count").getAsInt();
			for (int i = 1; i <= n; i++)
				r.add(JsonParser.parseString(o.toString().replace("{nn}", String.format("%02d", i))
						.replace("{n}", "" + i)).getAsJsonObject());
		}
		return r;
	}

	static Map<String, String> strs(JsonObject o) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (e.getValue().isJsonPrimitive())
				m.put(e.getKey(), e.getValue().getAsString());
		return m;
	}

	static Set<String> set(Map<String, Set<String>> m, String k) {
		Set<String> s = m.get(k);
		if (s == null)
			m.put(k, s = new LinkedHashSet<>());
		return s;
	}

	public void handle(HttpExchange x) throws IOException {
		try {
			String p = x.getRequestURI().getPath();
			if (p.length() > 1 && p.endsWith("/"))
				p = p.substring(0, p.length() - 1);
			Map<String, String> q = params(x.getRequestURI().getRawQuery(), new HashMap<String, String>());
			Map<String, byte[]> up = new HashMap<>();
			byte[] body = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(body, type, q, up);
			else if (body.length > 0)
				params(new String(body, StandardCharsets.UTF_8), q);
			int code = 200;
			String ct = "application/json; charset=utf-8";
			byte[] out;
			synchronized (this) {
				if (p.startsWith("/img/") || p.startsWith("/download/")) {
					String name = p.substring(p.lastIndexOf('/') + 1);
					out = files.get(name);
					if (out == null)
						out = files.get(SIZED.matcher(name).replaceFirst("$2"));
					ct = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
				} else if (p.startsWith("/mp/")) {
					out = page(p, q).getBytes(StandardCharsets.UTF_8);
					ct = "text/html; charset=utf-8";
				} else {
					Object r;
					try {
						r = route(p, q, up);
					} catch (RuntimeException e) {
						code = 400;
						r = ok(false, "Bad request: " + e);
					}
					if (r == null)
						code = 404;
					out = GSON.toJson(r == null ? ok(false, "No such path") : r).getBytes(StandardCharsets.UTF_8);
				}
			}
			if (empty.contains(p))
				out = new byte[0];
			if (out == null) {
				code = 404;
				ct = "text/plain";
				out = "Not found".getBytes(StandardCharsets.UTF_8);
			}
			x.getResponseHeaders().set("Content-Type", ct);
			x.sendResponseHeaders(code, out.length);
			x.getResponseBody().write(out);
		} finally {
			x.close();
		}
	}

	private Object route(String p, Map<String, String> q, Map<String, byte[]> up) {
		String[] s = p.split("/");
		Map<String, String> me = find(accounts, "key", q.get("account_id"));
		String meId = me == null ? null : me.get("id");
		Map<String, String> con = find(where(meetings, "type", "1"), "id", q.get("con_id"));
		if (p.startsWith("/rest/app/init/") && p.endsWith("/client")) {
			String device = s[s.length - 2];
			if (!clients.containsKey(device))
				clients.put(device, "c" + next++);
			return map("client_id", clients.get(device));
		} else if (p.startsWith("/rest/app/init/") && p.endsWith("/getappconfig")) {
			return config;
		} else if (p.startsWith("/rest/app/upgradeto/") && s.length == 7) {
			upgrades.add(rec("client_id", q.get("client_id"), "client_os", s[4], "version", s[5], "to_market", s[6]));
			return ok(true, "");
		} else if (p.equals("/rest/app/openapp")) {
			String id = "" + next++;
			opens.put(id, q.get("client_id"));
			return map("openLogId", id);
		} else if (p.startsWith("/rest/app/closeapp/") && s.length == 5) {
			closings.add(rec("openLogId", s[4], "client_id", q.get("client_id"), "open_address", q.get("open_address")));
			return ok(opens.containsKey(s[4]), "");
		} else if (p.equals("/rest/app/client/extend")) {
			JsonObject e = JsonParser.parseString(q.get("extend_data")).getAsJsonObject();
			pushIds.put(q.get("client_id"), e.get("getui_client_id").getAsString());
			return ok(true, "");
		} else if (p.equals("/rest/app/upgrade")) {
			return version;
		} else if (p.equals("/rest/app/feedback/post")) {
			if (blank(q.get("content")))
				return ok(false, "Feedback is empty");
			feedback.add(rec("client_id", q.get("client_id"), "content", q.get("content"), "email", q.get("email")));
			return ok(true, "Thank you");
		} else if (p.equals("/rest/passport/login")) {
			Map<String, String> a = find(accounts, "email", q.get("email"));
			if (a == null || !a.get("password").equals(q.get("password")))
				return map("error_code", "101", "error_msg", "Wrong email or password");
			return map("session_key", a.get("key"), "nick_name", a.get("nick_name"));
		} else if (p.equals("/rest/passport/register")) {
			if (blank(q.get("email")) || blank(q.get("password")))
				return map("error_code", "102", "error_msg", "Email and password are required");
			if (find(accounts, "email", q.get("email")) != null)
				return map("error_code", "103", "error_msg", "This email is already registered");
			String nick = blank(q.get("nickname")) ? q.get("email") : q.get("nickname");
			Map<String, String> a = rec("id", "" + next++, "key", UUID.randomUUID().toString().replace("-", ""),
					"email", q.get("email"), "password", q.get("password"), "nick_name", nick, "mobile", q.get("mobile"),
					"desc", "", "avatar", "", "NAME", nick);
			accounts.add(a);
			return map("session_key", a.get("key"), "nick_name", nick);
		} else if (p.equals("/api/my/account/find")) {
			if (me == null)
				return ok(false, "Unknown account");
			Map<String, String> r = new LinkedHashMap<>(me);
			r.remove("password");
			r.remove("key");
			return r;
		} else if (p.equals("/api/my/account/update")) {
			if (me == null)
				return ok(false, "Unknown account");
			if (q.containsKey("remark"))
				me.put("desc", q.get("remark"));
			if (q.containsKey("avatar"))
				me.put("avatar", q.get("avatar"));
			return ok(true, "Saved");
		} else if (p.equals("/api/my/message/uploadImg")) {
			if (!up.containsKey("photo"))
				return ok(false, "No photo");
			String f = q.get("photo"), ext = f != null && f.matches(".*\\.\\w+") ? f.substring(f.lastIndexOf('.')).toLowerCase() : ".jpg";
			String name = "up" + next++ + ext;
			files.put(name, up.get("photo"));
			return map("success", true, "msg_img", url() + "/img/" + name);
		} else if (p.equals("/api/con/allCategary/list")) {
			return map("oneList", groups, "twoList", subs);
		} else if (p.equals("/api/con/categary/list")) {
			List<Map<String, String>> all = new ArrayList<>();
			for (List<Map<String, String>> l : subs)
				all.addAll(l);
			return list("categoryList", all, q);
		} else if (p.equals("/api/con/top")) {
			return list("topList", where(meetings, "top", "true"), q);
		} else if (p.equals("/api/con/list")) {
			return list("noticeList", where(meetings, "cat_id", q.get("cat_id")), q);
		} else if (p.equals("/rest/medapp/conference/adv/list")) {
			return list("advs", adverts, q);
		} else if (p.equals("/api/con")) {
			if (con == null)
				return map("banner", "", "name", "", "date_str", "", "errorCode", "1", "errMsg", "No such conference");
			return map("banner", con.get("banner"), "name", con.get("name"), "date_str", con.get("date_str"), "errorCode", "0", "errMsg", "");
		} else if (p.equals("/api/my/con") || p.equals("/api/my/cancle_con")) {
			if (me == null || con == null)
				return ok(false, "Unknown account or conference");
			if (p.endsWith("/con"))
				set(collected, meId).add(con.get("id"));
			else
				set(collected, meId).remove(con.get("id"));
			return ok(true, p.endsWith("/con") ? "Collected" : "Collection cancelled");
		} else if (p.equals("/api/my/con/list")) {
			List<Map<String, String>> r = new ArrayList<>();
			for (String id : me == null ? new LinkedHashSet<String>() : set(collected, meId))
				r.add(find(meetings, "id", id));
			return list("noticeList", r, q);
		} else if (p.equals("/api/con/hall/list")) {
			Map<String, Object> r = list("hallList", where(halls, "con_id", q.get("con_id")), q);
			for (String k : new String[] { "PROVINCE", "CITY", "AREA", "ADDR" })
				r.put(k, con == null || con.get(k) == null ? "" : con.get(k));
			return r;
		} else if (p.equals("/api/con/hall")) {
			return list("hallPicList", where(where(halls, "con_id", q.get("con_id")), "ID", q.get("hall_id")), q);
		} else if (p.equals("/api/con/expert/list")) {
			return list("expertList", where(experts, "con_id", q.get("con_id")), q);
		} else if (p.equals("/api/my/sign/list")) {
			Set<String> signers = signed.containsKey(q.get("con_id")) ? signed.get(q.get("con_id")) : new LinkedHashSet<String>();
			List<Map<String, Object>> r = new ArrayList<>();
			for (Map<String, String> a : accounts)
				if (signers.contains(a.get("id")) && !a.get("id").equals(meId))
					r.add(person(a, meId));
			return list("conUserList", r, q);
		} else if (p.equals("/api/my/friend/list")) {
			// status 2: the card folder, 1: requests received; none: every card and request
			int status = blank(q.get("status")) ? -1 : Integer.parseInt(q.get("status"));
			List<Map<String, Object>> r = new ArrayList<>();
			for (Map<String, String> a : accounts)
				if (me != null && (status < 0 ? status(meId, a.get("id")) != 3 : status(meId, a.get("id")) == status))
					r.add(person(a, meId));
			return list("friendList", r, q);
		} else if (p.equals("/api/my/friend/req")) {
			Map<String, String> other = find(accounts, "id", q.get("friend_account_id"));
			if (me == null || other == null || other == me)
				return ok(false, "Unknown account");
			int st = status(meId, other.get("id"));
			if (st != 3)
				return ok(false, st == 2 ? "Cards already exchanged" : "A request is already pending");
			requests.add(rec("from", meId, "to", other.get("id"), "con_id", q.get("con_id")));
			return ok(true, "Request sent");
		} else if (p.equals("/api/con/message/list")) {
			List<Map<String, String>> r = where(messages, "con_id", q.get("con_id"));
			Collections.reverse(r);
			return list("messageLogList", r, q);
		} else if (p.equals("/api/my/message/save")) {
			if (me == null || con == null)
				return ok(false, "Unknown account or conference");
			if (blank(q.get("message")) && blank(q.get("picture")))
				return ok(false, "Message or picture required");
			messages.add(rec("con_id", con.get("id"), "message", v(q, "message"), "picture", v(q, "picture"),
					"nickname", me.get("nick_name"), "send_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			return ok(true, "Message saved");
		}
		return null;
	}

	/** 2 cards exchanged, 0 a request from a to b pending, 1 one from b to a, 3 none (as ExpertAdapter reads STATUS) */
	int status(String a, String b) {
		for (String[] f : friends)
			if (f[0].equals(a) && f[1].equals(b) || f[0].equals(b) && f[1].equals(a))
				return 2;
		for (Map<String, String> r : requests) {
			if (r.get("from").equals(a) && r.get("to").equals(b))
				return 0;
			if (r.get("from").equals(b) && r.get("to").equals(a))
				return 1;
		}
		return 3;
	}

	Map<String, Object> person(Map<String, String> a, String meId) {
		return map("ID", a.get("id"), "FRIEND_ACCOUNT", a.get("id"), "NAME", v(a, "NAME"), "AVATAR", v(a, "avatar"),
				"COMPANY", v(a, "COMPANY"), "DEPARTMENT", v(a, "DEPARTMENT"), "POSITION", v(a, "POSITION"),
				"TITLE", v(a, "TITLE"), "STATUS", meId == null ? 3 : status(meId, a.get("id")));
	}

	/** A WebView page (/mp/...): what its parameters name. */
	private String page(String p, Map<String, String> q) {
		StringBuilder b = new StringBuilder("<html><body><h3>" + p.substring(4) + "</h3>");
		Map<String, String> m = find(meetings, "id", q.containsKey("con_id") ? q.get("con_id") : q.get("notice_id"));
		if (m != null)
			b.append("<p>" + m.get("name") + ", " + m.get("date_str") + ", " + v(m, "CITY") + " " + v(m, "ADDR") + "</p>");
		Map<String, String> e = find(experts, "ID", q.get("user_id"));
		if (e != null)
			b.append("<p>" + e.get("NAME") + ", " + e.get("TITLE") + ", " + e.get("COMPANY") + "</p>");
		Map<String, String> a = q.containsKey("friend_id") ? find(accounts, "id", q.get("friend_id")) : find(accounts, "key", q.get("account_id"));
		if (a != null)
			b.append("<p>" + v(a, "NAME").replace("<", "&lt;") + ", " + v(a, "COMPANY") + "</p>");
		return b.append("</body></html>").toString();
	}

	/** One page of items (start, limit) under name, with total, the whole count. */
	static Map<String, Object> list(String name, List<?> items, Map<String, String> q) {
		int n = items.size(), start = Math.min(n, num(q.get("start"), 0));
		return map("total", n, name, items.subList(start, start + Math.min(n - start, num(q.get("limit"), n))));
	}

	static List<Map<String, String>> where(List<Map<String, String>> l, String k, String v) {
		List<Map<String, String>> r = new ArrayList<>();
		for (Map<String, String> m : l)
			if (v == null || v.equals(m.get(k)))
				r.add(m);
		return r;
	}

	static Map<String, String> find(List<Map<String, String>> l, String k, String v) {
		for (Map<String, String> m : l)
			if (v != null && (k.equals("email") ? v.equalsIgnoreCase(m.get(k)) : v.equals(m.get(k))))
				return m;
		return null;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, String> rec(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(boolean success, String msg) {
		return map("success", success, "msg", msg);
	}

	static String v(Map<String, String> m, String k) {
		return m.get(k) == null ? "" : m.get(k);
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static int num(String s, int def) {
		return blank(s) ? def : Math.max(0, Integer.parseInt(s.trim()));
	}

	static Map<String, String> params(String s, Map<String, String> m) {
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** multipart/form-data: text fields into q, a file's bytes into up and its file name into q. */
	static void multipart(byte[] body, String type, Map<String, String> q, Map<String, byte[]> up) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int i = part.indexOf("\r\n\r\n");
			if (i < 0)
				continue;
			String head = part.substring(0, i), data = part.substring(i + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			String name = attr(head, "name"), file = attr(head, "filename");
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (file != null) {
				up.put(name, bytes);
				q.put(name, file);
			} else if (name != null) {
				q.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	static String attr(String head, String a) {
		Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}
