/*
 * Stand-in for the app's back end (device.chatportal.example, device.appservice.example,
 * device.chatwise.example, device.chatservice.example, device.vendor.example, media.example and the
 * per-company <host>.chatprovider/.vendor/.chatwise/.chatservice.example names), for the tests and
 * the start command only. It is an HTTPS server on 127.0.0.1:443 (the names are pointed here by
 * stubs/hosts) that holds real state in memory: devices, details, suggestions, conversations and
 * their messages. The companies come from stubs/directory.txt, the avatars from stubs/*.png. The
 * agents' side (a reply, an end, a change of availability) is a Java call made by a test.
 */
package mobi.zalravo.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one server of the JVM lives in a System properties slot: Robolectric loads this class again
 * in every sandbox, so the static methods below reach the running server only through JDK types
 * (it is a BiFunction of a command name and its arguments). Results are JDK types too.
 */
public final class Backend {

	private static final String SLOT = "mobi.zalravo.android.stub.Backend";

	private Backend() {
	}

	/** Boots the server once per JVM and returns it. */
	@SuppressWarnings("unchecked")
	public static BiFunction<String, Object[], Object> start() {
		Properties props = System.getProperties();
		synchronized (props) {
			Object server = props.get(SLOT);
			if (server == null) {
				try {
					server = new Server();
				} catch (Exception e) {
					throw new IllegalStateException("back-end replacement did not start", e);
				}
				props.put(SLOT, server);
			}
			return (BiFunction<String, Object[], Object>) server;
		}
	}

	private static Object call(String command, Object... args) {
		return start().apply(command, args);
	}

	/** An agent of the conversation's company answers; returns the new message id. */
	public static String agentReply(String conversation, String agentName, String text) {
		return (String) call("agentReply", conversation, agentName, text);
	}

	/** The agent ends the conversation: the next poll reports it terminated. */
	public static void endConversation(String conversation) {
		call("endConversation", conversation);
	}

	/** Sets what checkAvailability.do answers for the company; hours null leaves them out. */
	public static void setAvailable(String company, boolean available, String hours) {
		call("setAvailable", company, available, hours);
	}

	/** The newest conversation id of the company, or null. */
	public static String lastConversation(String company) {
		return (String) call("lastConversation", company);
	}

	/**
	 * A copy of a conversation: id, device, company, favorite, terminated, closed, rating and
	 * messages (each: id, from "user" or "agent", name, type, text, time, pic bytes), or null.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> conversation(String id) {
		return (Map<String, Object>) call("conversation", id);
	}

	/** A copy of what a device sent at sign-up and in its updates, or null when unknown. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> device(String id) {
		return (Map<String, String>) call("device", id);
	}

	/** The suggestions and invitations received, each as the fields sent. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> suggestions() {
		return (List<Map<String, String>>) call("suggestions");
	}

	/** The conversation ids whose transcript was asked for. */
	@SuppressWarnings("unchecked")
	public static List<String> transcripts() {
		return (List<String>) call("transcripts");
	}

	/** While refused, the service answers with a server error, as one that is down (until reset). */
	public static void refuse(String service, boolean refused) {
		call("refuse", service, refused);
	}

	/** Forgets devices, conversations, suggestions, transcripts and refused services and reloads the companies. */
	public static void reset() {
		call("reset");
	}

	static final class Server implements BiFunction<String, Object[], Object>, HttpHandler {

		private final File stubsDir;
		private long nextId = 1000;

		// companies by code, each the fields of its data line; regions keep the file order
		private final Map<String, Map<String, String>> companies = new HashMap<String, Map<String, String>>();
		private final Map<String, List<String>> regions = new LinkedHashMap<String, List<String>>();
		private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
		private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
		private final List<Map<String, String>> suggestions = new ArrayList<Map<String, String>>();
		private final List<String> transcripts = new ArrayList<String>();
		private final Set<String> refused = new HashSet<String>();

		Server() throws Exception {
			String dir = System.getProperty("stub.dir");
			String hosts = System.getProperty("jdk.net.hosts.file");
			if (dir == null && hosts != null)
				dir = new File(hosts).getAbsoluteFile().getParent();
			stubsDir = new File(dir != null ? dir : "stubs");
			loadCompanies();

			char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("stub.keyStore", "target/stub-server.p12"));
			try {
				keyStore.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-backend");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}

		private void loadCompanies() throws Exception {
			companies.clear();
			regions.clear();
			String[] keys = {"region", "code", "name", "desc", "icon", "host", "live", "available", "hours", "url"};
			for (String line : Files.readAllLines(new File(stubsDir, "directory.txt").toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] values = line.split("\\|", -1);
				Map<String, String> company = new HashMap<String, String>();
				for (int i = 0; i < keys.length; i++)
					company.put(keys[i], values[i].trim());
				companies.put(company.get("code"), company);
				regions.computeIfAbsent(company.get("region"), r -> new ArrayList<String>()).add(company.get("code"));
			}
		}

		// ---- the agents' side and the getters, called through apply ----

		@Override
		public synchronized Object apply(String command, Object[] args) {
			try {
				switch (command) {
				case "agentReply": {
					Conversation c = conversations.get((String) args[0]);
					if (c == null || c.terminated || c.closed)
						throw new IllegalStateException("no open conversation " + args[0]);
					return c.add("agent", (String) args[1], "text", (String) args[2], null).get("id");
				}
				case "endConversation": {
					Conversation c = conversations.get((String) args[0]);
					if (c == null)
						throw new IllegalStateException("no conversation " + args[0]);
					c.terminated = true;
					return null;
				}
				case "setAvailable": {
					Map<String, String> company = companies.get((String) args[0]);
					if (company == null)
						throw new IllegalStateException("no company " + args[0]);
					company.put("available", ((Boolean) args[1]) ? "1" : "0");
					company.put("hours", args[2] == null ? "" : (String) args[2]);
					return null;
				}
				case "lastConversation": {
					String last = null;
					for (Conversation c : conversations.values())
						if (c.company.equals(args[0]))
							last = c.id;
					return last;
				}
				case "conversation": {
					Conversation c = conversations.get((String) args[0]);
					return c == null ? null : c.copy();
				}
				case "device": {
					Map<String, String> device = devices.get((String) args[0]);
					return device == null ? null : new LinkedHashMap<String, String>(device);
				}
				case "suggestions": {
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					for (Map<String, String> s : suggestions)
						list.add(new LinkedHashMap<String, String>(s));
					return list;
				}
				case "transcripts":
					return new ArrayList<String>(transcripts);
				case "refuse":
					if ((Boolean) args[1])
						refused.add((String) args[0]);
					else
						refused.remove(args[0]);
					return null;
				case "reset":
					refused.clear();
					devices.clear();
					conversations.clear();
					suggestions.clear();
					transcripts.clear();
					loadCompanies();
					return null;
				default:
					throw new IllegalArgumentException("unknown command " + command);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		// ---- HTTP ----

		@Override
		public void handle(HttpExchange exchange) {
			int status = 200;
			String type = "application/json; charset=UTF-8";
			byte[] body;
			try {
				byte[] request = exchange.getRequestBody().readAllBytes();
				String path = exchange.getRequestURI().getPath();
				if (path.startsWith("/avatars/")) {
					String file = path.substring("/avatars/".length());
					File png = new File(stubsDir, file);
					if (file.matches("[A-Za-z0-9._-]+\\.png") && png.isFile()) {
						type = "image/png";
						body = Files.readAllBytes(png.toPath());
					} else {
						status = 404;
						body = json(fail("no such avatar")).getBytes(StandardCharsets.UTF_8);
					}
				} else {
					Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
					String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
					if (contentType != null && contentType.startsWith("multipart/form-data"))
						params.putAll(parseMultipart(contentType, request));
					String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
					String name = path.substring(path.lastIndexOf('/') + 1);
					Object answer;
					synchronized (this) {
						if (refused.contains(name))
							throw new IllegalStateException(name + " is down");
						answer = answer(name, params, host);
					}
					if (answer == null) {
						status = 404;
						answer = fail("unknown service " + path);
					}
					body = json(answer).getBytes(StandardCharsets.UTF_8);
				}
			} catch (Throwable e) {
				status = 500;
				body = json(fail(String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
			}
			try {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		}

		private Object answer(String service, Map<String, String> p, String host) throws Exception {
			switch (service) {
			case "getDirectory.do": {
				List<String> codes = regions.get(p.get("region"));
				if (codes == null)
					return fail("unknown region");
				List<Object> directory = new ArrayList<Object>();
				for (String code : codes) {
					Map<String, String> c = companies.get(code);
					Map<String, Object> entry = new LinkedHashMap<String, Object>();
					for (String key : new String[] {"code", "name", "desc", "icon", "host", "live"})
						entry.put(key, c.get(key));
					directory.add(entry);
				}
				byte[] sha = MessageDigest.getInstance("SHA-1").digest(json(directory).getBytes(StandardCharsets.UTF_8));
				StringBuilder hash = new StringBuilder();
				for (byte b : sha)
					hash.append(String.format("%02x", b));
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("directory", directory);
				reply.put("hash", hash.toString());
				return reply;
			}
			case "checkAvailability.do": {
				Map<String, String> c = company(p.get("company"), host);
				if (c == null)
					return fail("unknown company");
				Map<String, Object> reply = ok();
				reply.put("available", String.valueOf(c.get("live").equals("1") && c.get("available").equals("1")));
				if (!c.get("hours").isEmpty())
					reply.put("hours", c.get("hours"));
				return reply;
			}
			case "signup.do": {
				String id = "dev" + (++nextId);
				Map<String, String> device = new LinkedHashMap<String, String>(p);
				devices.put(id, device);
				Map<String, Object> reply = ok();
				reply.put("device", id);
				return reply;
			}
			case "updateDetails.do": {
				Map<String, String> device = devices.get(p.get("device"));
				if (device == null)
					return fail("unknown device");
				device.putAll(p);
				return ok();
			}
			case "suggestCompany.do": {
				// a suggestion may come from a user who has not signed up; an invitation may not
				if (p.containsKey("company")) {
					if (!devices.containsKey(p.get("device")))
						return fail("unknown device");
					if (company(p.get("company"), host) == null)
						return fail("unknown company");
				} else if (p.getOrDefault("name", "").isEmpty()) {
					return fail("name missing");
				}
				suggestions.add(new LinkedHashMap<String, String>(p));
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("success", true);
				return reply;
			}
			case "getCompanyInfo.do": {
				// asked for before sign-up too (the first-message screen's info side)
				Map<String, String> c = company(p.get("company"), host);
				if (c == null)
					return fail("unknown company");
				Map<String, Object> reply = ok();
				reply.put("url", c.get("url"));
				return reply;
			}
			case "startConversation.do": {
				if (!devices.containsKey(p.get("device")))
					return fail("unknown device");
				Map<String, String> c = company(p.get("company"), host);
				if (c == null || !c.get("live").equals("1"))
					return fail("unknown company");
				if (p.getOrDefault("message", "").isEmpty())
					return fail("message missing");
				Conversation conversation = new Conversation(String.valueOf(++nextId), p.get("device"), c.get("code"), p.get("favorite"));
				conversations.put(conversation.id, conversation);
				Map<String, Object> reply = ok();
				reply.put("conversation", conversation.id);
				reply.put("message", idAndTime(conversation.add("user", "", "text", p.get("message"), null)));
				return reply;
			}
			case "sendMessage.do": {
				if (!devices.containsKey(p.get("device")))
					return fail("unknown device");
				Conversation open = null;
				for (Conversation c : conversations.values())
					if (c.device.equals(p.get("device")) && c.company.equals(p.get("company")) && !c.closed)
						open = c;
				if (open == null || open.terminated)
					return fail("no open conversation");
				if (p.getOrDefault("message", "").isEmpty())
					return fail("message missing");
				Map<String, Object> reply = ok();
				reply.put("message", idAndTime(open.add("user", "", "text", p.get("message"), null)));
				return reply;
			}
			case "sendPicture.do": {
				Conversation c = ownConversation(p);
				if (c == null || c.closed || c.terminated)
					return fail("no open conversation");
				byte[] pic = Base64.getMimeDecoder().decode(p.getOrDefault("pic", ""));
				if (pic.length == 0)
					return fail("picture missing");
				Map<String, Object> reply = ok();
				reply.put("message", idAndTime(c.add("user", "", "picture", "", pic)));
				return reply;
			}
			case "requestTranscript.do": {
				Conversation c = ownConversation(p);
				if (c == null)
					return fail("unknown conversation");
				transcripts.add(c.id);
				return ok();
			}
			case "closeConversation.do": {
				Conversation c = ownConversation(p);
				if (c == null)
					return fail("unknown conversation");
				c.closed = true;
				c.rating = p.get("rating");
				return ok();
			}
			case "pollMessagesMulti.do": {
				if (!devices.containsKey(p.get("device")))
					return fail("unknown device");
				List<Object> list = new ArrayList<Object>();
				for (String item : p.getOrDefault("conversations", "").split(",")) {
					String[] idAndLast = item.split(":", -1);
					Conversation c = conversations.get(idAndLast[0].trim());
					// only the device's own conversations that it has not closed itself
					if (c == null || c.closed || !c.device.equals(p.get("device")))
						continue;
					long last = idAndLast.length > 1 && idAndLast[1].trim().matches("\\d+") ? Long.parseLong(idAndLast[1].trim()) : 0;
					List<Object> messages = new ArrayList<Object>();
					for (Map<String, Object> m : c.messages) {
						if (m.get("from").equals("agent") && Long.parseLong((String) m.get("id")) > last) {
							Map<String, Object> msg = new LinkedHashMap<String, Object>();
							for (String key : new String[] {"type", "text", "id", "name", "time"})
								msg.put(key, m.get(key));
							messages.add(msg);
						}
					}
					Map<String, Object> entry = new LinkedHashMap<String, Object>();
					entry.put("id", c.id);
					entry.put("terminated", c.terminated ? "true" : "");
					entry.put("messages", messages);
					list.add(entry);
				}
				Map<String, Object> reply = ok();
				reply.put("conversations", list);
				return reply;
			}
			default:
				return null;
			}
		}

		/** The company of the code, if the request came to its own host (or a device.* name). */
		private Map<String, String> company(String code, String host) {
			Map<String, String> c = code == null ? null : companies.get(code);
			if (c == null)
				return null;
			String label = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
			if (!label.equals("device") && !host.equals(label + ".example") && !label.equals(c.get("host")))
				return null;
			return c;
		}

		/** The conversation named "id:lastMessageId" in the request, if it is the device's own. */
		private Conversation ownConversation(Map<String, String> p) {
			String id = p.getOrDefault("conversation", "").split(":")[0];
			Conversation c = conversations.get(id);
			return c != null && c.device.equals(p.get("device")) ? c : null;
		}

		private Map<String, Object> idAndTime(Map<String, Object> message) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", message.get("id"));
			m.put("time", message.get("time"));
			return m;
		}

		private static Map<String, Object> ok() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("success", "true");
			return m;
		}

		private static Map<String, Object> fail(String error) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("success", "false");
			m.put("error", error);
			return m;
		}

		private final class Conversation {
			final String id, device, company, favorite;
			boolean terminated, closed;
			String rating;
			final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

			Conversation(String id, String device, String company, String favorite) {
				this.id = id;
				this.device = device;
				this.company = company;
				this.favorite = favorite;
			}

			/** Ids come from the server's one counter; times are seconds since the epoch. */
			Map<String, Object> add(String from, String name, String type, String text, byte[] pic) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", String.valueOf(++nextId));
				m.put("from", from);
				m.put("name", name);
				m.put("type", type);
				m.put("text", text);
				m.put("time", String.valueOf(System.currentTimeMillis() / 1000));
				m.put("pic", pic);
				messages.add(m);
				return m;
			}

			Map<String, Object> copy() {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", id);
				m.put("device", device);
				m.put("company", company);
				m.put("favorite", favorite);
				m.put("terminated", terminated);
				m.put("closed", closed);
				m.put("rating", rating);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> msg : messages)
					list.add(new LinkedHashMap<String, Object>(msg));
				m.put("messages", list);
				return m;
			}
		}

		// ---- request parsing and JSON ----

		private static Map<String, String> parseQuery(String raw) throws Exception {
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (raw == null)
				return params;
			for (String pair : raw.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8").trim(), URLDecoder.decode(value, "UTF-8"));
			}
			return params;
		}

		private static Map<String, String> parseMultipart(String contentType, byte[] body) {
			Map<String, String> params = new LinkedHashMap<String, String>();
			String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				if (headersEnd < 0)
					continue;
				String headers = part.substring(0, headersEnd);
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (!name.find())
					continue;
				String value = part.substring(headersEnd + 4);
				if (value.endsWith("\r\n"))
					value = value.substring(0, value.length() - 2);
				params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
			return params;
		}

		@SuppressWarnings("unchecked")
		static String json(Object value) {
			if (value == null)
				return "null";
			if (value instanceof Boolean || value instanceof Number)
				return value.toString();
			if (value instanceof Map) {
				StringBuilder s = new StringBuilder("{");
				for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
					if (s.length() > 1)
						s.append(',');
					s.append(json(e.getKey())).append(':').append(json(e.getValue()));
				}
				return s.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder s = new StringBuilder("[");
				for (Object o : (List<Object>) value) {
					if (s.length() > 1)
						s.append(',');
					s.append(json(o));
				}
				return s.append(']').toString();
			}
			StringBuilder s = new StringBuilder("\"");
			for (char ch : value.toString().toCharArray()) {
				if (ch == '"' || ch == '\\')
					s.append('\\').append(ch);
				else if (ch < 0x20)
					s.append(String.format("\\u%04x", (int) ch));
				else
					s.append(ch);
			}
			return s.append('"').toString();
		}
	}
}
