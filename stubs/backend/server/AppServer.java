// Replacement for the app's server, which can't be had here: an HTTP server on 127.0.0.1 that
// answers each FUN that DownloadTask posts, keeping its users and sendings in memory while it runs.
// No mail is sent: a sending that falls due goes to the outbox, a CONTACT request to the inbox.
//
// Its own rules:
// - A new user (REG) starts with START_COINS coins; a message may have MAX_CHARS_MAIL characters.
// - A sending costs 10 coins, plus 1 for each started 100 characters of its message, plus 10 for
//   each full year of its time.
// - An active sending refunds half of what was paid (rounded down) when it is deleted or replaced;
//   a sent one refunds nothing.
// - A sending goes out once its time (a year is 365 days) has passed since the user's last life
//   sign, or since it was made if that is later. Due sendings are sent as requests come in.
// - BOUGHTITEM credits the coins that the item names (coins0051 gives 51), once per order id.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	public static final int START_COINS = 100;
	public static final int MAX_CHARS_MAIL = 1000;

	public static class User {
		public final String userId;
		public final String googleId;
		public int coins = START_COINS;
		public long lastSign;
		public String email = "";
		public String password = "";
		public boolean notifyMail = false;
		public boolean notifyNotif = false;
		public String fireToken = "";
		public String topic = "";
		public final Map<Integer, Sending> sendings = new LinkedHashMap<>();

		User(String userId, String googleId, long now) {
			this.userId = userId;
			this.googleId = googleId;
			this.lastSign = now;
		}
	}

	public static class Sending {
		public int id;
		public String as, target, message, time;
		public int paid;
		public long made;
		public long executed = 0;

		boolean active() {
			return executed == 0;
		}

		/** What deleting or replacing it would refund now. */
		int refundNow() {
			return active() ? paid / 2 : 0;
		}
	}

	/** Every request as it came, oldest first. */
	public final List<JSONObject> requests = new ArrayList<>();
	public final List<String> outbox = new ArrayList<>();
	public final List<String> inbox = new ArrayList<>();
	public final Map<String, User> users = new LinkedHashMap<>();
	private final Set<String> orders = new HashSet<>();
	private final HttpServer http;
	private long clockOffset = 0;
	private int nextUserId = 1000;
	private int nextSendingId = 1;

	public AppServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String address() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Moves this server's clock on, as if that many seconds had passed. */
	public synchronized void passTime(long seconds) {
		clockOffset += seconds * 1000;
	}

	public synchronized JSONObject lastRequest(String fun) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).optString("FUN").equals(fun))
				return requests.get(i);
		return null;
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			answer = answer(new JSONObject(body)).toString();
		} catch (JSONException e) {
			answer = "{\"RESULT\":\"ERRORREQUEST\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public synchronized JSONObject answer(JSONObject req) throws JSONException {
		requests.add(req);
		sendDue();
		String fun = req.optString("FUN");
		JSONObject res = new JSONObject();
		if (fun.equals("REG")) {
			User user = new User(String.valueOf(nextUserId++), req.optString("googleId"), now());
			users.put(user.userId, user);
			res.put("RESULT", "OK").put("fun", "REG").put("userId", user.userId);
			return putState(res, user);
		}
		User user = users.get(req.optString("userId"));
		if (fun.equals("LOGIN")) {
			for (User account : users.values()) {
				if (!account.email.isEmpty() && account.email.equals(req.optString("LoginEMail"))
					&& !account.password.isEmpty() && account.password.equals(req.optString("LoginPass")))
					return res.put("RESULT", "OK").put("userId", account.userId);
			}
			return res.put("RESULT", "ERRORLOGIN");
		}
		if (user == null)
			return res.put("RESULT", fun.equals("UPD") ? "USERANDGOOGLENOTFOUND" : "ERRORUSERNOTFOUND");
		res.put("RESULT", "OK");
		switch (fun) {
			case "UPD":
				res.put("fun", "UPD");
				if (user.fireToken.isEmpty())
					res.put("requestFirebaseToken", "1");
				long left = secondsLeft(user);
				res.put("timer", left < 0 ? "-" : String.valueOf(-left));
				return putState(res, user);
			case "SENDSIGN":
				user.lastSign = now();
				long timer = secondsLeft(user);
				res.put("fun", "SENDSIGN").put("timer", timer < 0 ? "-" : String.valueOf(timer));
				return res.put("actTasks", count(user, true)).put("offTasks", count(user, false));
			case "CALCPRICE":
				return res.put("price", price(req)).put("coins", user.coins).put("payBack", refund(user, req.optString("MsgId")));
			case "NEWMSG":
				int price = price(req);
				int refund = refund(user, req.optString("MsgId"));
				if (user.coins + refund < price)
					return res.put("RESULT", "ERRORTOLOWCOINS");
				Sending sending = new Sending();
				Sending replaced = ownSending(user, req.optString("MsgId"));
				sending.id = replaced != null ? replaced.id : nextSendingId++;
				sending.as = req.optString("MsgAs");
				sending.target = req.optString("MsgTarget");
				sending.message = req.optString("MsgContent");
				sending.time = req.optString("MsgTimer").replace("::", ":");
				sending.paid = price;
				sending.made = now();
				user.coins = user.coins + refund - price;
				user.sendings.put(sending.id, sending);
				res.put("coins", user.coins);
				if (user.email.isEmpty())
					res.put("emailreminder", "1");
				if (user.password.isEmpty())
					res.put("passreminder", "1");
				return res;
			case "DELETEMSG":
				Sending deleted = ownSending(user, req.optString("MsgId"));
				if (deleted == null)
					return res.put("RESULT", "ERRORMSGNOTFOUND");
				user.coins += deleted.refundNow();
				user.sendings.remove(deleted.id);
				return res;
			case "GETSETTINGS":
				if (!user.email.isEmpty())
					res.put("email", user.email);
				if (!user.password.isEmpty())
					res.put("pass", "1");
				if (user.notifyNotif)
					res.put("sendNotifs", "1");
				if (user.notifyMail)
					res.put("sendMails", "1");
				return res;
			case "SAVESETTINGS":
				String email = req.optString("EMail");
				for (User other : users.values())
					if (other != user && !email.isEmpty() && other.email.equals(email))
						return res.put("RESULT", "ERROREMAILALREADYINUSE");
				user.email = email;
				if (!req.optString("LoginPass").isEmpty())
					user.password = req.optString("LoginPass");
				user.notifyMail = req.optString("notifyMail").equals("1");
				user.notifyNotif = req.optString("notifyNotif").equals("1");
				return res;
			case "CONTACT":
				inbox.add(user.userId + ": " + req.optString("Request"));
				return res;
			case "SETFIREBASETOKEN":
				user.fireToken = req.optString("FireToken");
				user.topic = req.optString("subscribeInfo");
				return res;
			case "BOUGHTITEM":
				if (orders.add(req.optString("OrderId")))
					user.coins += Integer.parseInt(req.optString("Item").replaceAll("[^0-9]", ""));
				return res;
			default:
				return res.put("RESULT", "ERRORUNKNOWNFUN");
		}
	}

	private JSONObject putState(JSONObject res, User user) throws JSONException {
		StringBuilder tasks = new StringBuilder();
		for (Sending s : user.sendings.values()) {
			if (tasks.length() > 0)
				tasks.append("##NEXTDAT##");
			String[] fields = {String.valueOf(s.id), s.as, s.target, date(s.active() ? dueAt(user, s) : s.executed),
				s.active() ? "1" : "2", s.message, s.time, String.valueOf(s.paid), String.valueOf(s.refundNow()),
				date(s.made), s.active() ? "-" : date(s.executed)};
			tasks.append(String.join("##D##", fields));
		}
		return res.put("coins", user.coins).put("maxCharsMail", MAX_CHARS_MAIL).put("actTasks", count(user, true))
			.put("offTasks", count(user, false)).put("tasks", tasks.toString());
	}

	private void sendDue() {
		long now = now();
		for (User user : users.values()) {
			for (Sending s : user.sendings.values()) {
				if (s.active() && dueAt(user, s) <= now) {
					s.executed = now;
					outbox.add("To: " + s.target + "\n\n" + s.message);
				}
			}
		}
	}

	/** Seconds before the first active sending goes out, or -1 when none is active. */
	private long secondsLeft(User user) {
		long first = -1;
		for (Sending s : user.sendings.values()) {
			if (s.active() && (first < 0 || dueAt(user, s) < first))
				first = dueAt(user, s);
		}
		return first < 0 ? -1 : (first - now()) / 1000;
	}

	private static long dueAt(User user, Sending s) {
		String[] t = s.time.split(":");
		long minutes = ((Long.parseLong(t[0]) * 365 + Long.parseLong(t[1])) * 24 + Long.parseLong(t[2])) * 60 + Long.parseLong(t[3]);
		return Math.max(user.lastSign, s.made) + minutes * 60000;
	}

	private static int price(JSONObject req) {
		int years = Integer.parseInt(req.optString("MsgTimer").split("::")[0]);
		return 10 + (req.optString("MsgContent").length() + 99) / 100 + 10 * years;
	}

	private static int refund(User user, String msgId) {
		Sending s = ownSending(user, msgId);
		return s != null ? s.refundNow() : 0;
	}

	private static Sending ownSending(User user, String msgId) {
		try {
			return user.sendings.get(Integer.parseInt(msgId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int count(User user, boolean active) {
		int n = 0;
		for (Sending s : user.sendings.values())
			if (s.active() == active)
				n++;
		return n;
	}

	private static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
