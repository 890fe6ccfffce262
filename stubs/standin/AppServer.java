package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app maker's web server (which cannot be had), bound to 127.0.0.1 only. Serves:
 * <ul>
 * <li>POST /servPush/controller, form field "cmd": validatePhone, registerv3, resendValidationCode,
 * validateUserCode, getAppContacts, getFavoritosInApp, getConfigGeneral, getDailyRetributions,
 * getEstadosPago2, getPregYFundacion, setSegmentacion2, paymentRequest, updateUserPersonalInfo,
 * updatePushAlerts, areUsersConnected, resendFile, updateToken, deleteUser (see Commands);</li>
 * <li>POST /servPush/controller?cmd=uploadFile|uploadAudioFile&amp;..., multipart parts
 * "image"/"audio" and "image.thumb";</li>
 * <li>GET of the stored files under /uploads, /uploads/groups, /uploads/avatar,
 * /uploads/groups/avatar, /voicenotes, /voicenotes/groups and /foundations;</li>
 * <li>GET /sms/&lt;phone&gt;: the last SMS code sent to that phone (what the phone would receive).</li>
 * </ul>
 * Beside it, in the same process, runs the stand-in chat server (ChatServer: XMPP over STARTTLS on
 * 127.0.0.1:getXmppPort(), for the app's -Dcysavik.xmpp.port=...).
 * All state is in memory. Start: java standin.AppServer [port [xmppPort]] (or -Dstandin.port=...,
 * -Dstandin.xmpp.port=..., default 8080 and 5222), prints the base URL to give the app as
 * -Dcysavik.server=... and the XMPP port.
 */
public class AppServer implements HttpHandler {

	static final int MAX_UPLOAD = 32 * 1024 * 1024;
	static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM-yyyy");

	private HttpServer http;
	private ExecutorService executor;
	private ChatServer chat;
	final SecureRandom random = new SecureRandom();

	/* State (guarded by this). */
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	int nextUserId = 1;
	long nextSequentialId = 1;
	final Map<String, Object> config = new LinkedHashMap<String, Object>();
	int configVersion = 1;
	/** Value of one ad impression per month "MM-yyyy": {valorPubli, valorPubliAmp}. */
	final TreeMap<YearMonth, double[]> impactValues = new TreeMap<YearMonth, double[]>();
	final Map<Integer, Map<String, Object>> paymentStates = new LinkedHashMap<Integer, Map<String, Object>>();
	final List<Map<String, Object>> foundations = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
	/** Answer id → question id. */
	final Map<Integer, Integer> answerQuestion = new HashMap<Integer, Integer>();
	int nextAnswerId = 1;
	/** Stored files by URL path, e.g. "/uploads/7-1700000000000.jpg". */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private final Commands commands = new Commands(this);

	public AppServer() {
		config.put("textoCompartirApp", "Hola,<br/>Te invito a chatear conmigo con esta app: cada mes gano dinero solo por usarla."
				+ "<br/>Descárgala y regístrate con tu número de teléfono.");
		config.put("textoCompartirAppNormal", "Hola, te invito a chatear conmigo con esta app: cada mes gano dinero solo por usarla.");
		config.put("textoCompartirAppShort", "Chatea conmigo y gana dinero cada mes.");
		config.put("textoCompartirSaldo", "Este mes llevo ganado");
		config.put("saldoTotal", Double.valueOf(100.0));
		config.put("maxGroupComponents", "20");
		config.put("requestLowerInterval", Integer.valueOf(1));
		config.put("requestUpperInterval", Integer.valueOf(10));
		config.put("lastAppVersion", "1.0");
		config.put("mandatoryUpgrade", Integer.valueOf(0));
		config.put("debugApp", Integer.valueOf(0));
		config.put("debugTestFlight", Integer.valueOf(0));
		config.put("canSleepServer", Integer.valueOf(1));
		config.put("campanasLocalizables", Integer.valueOf(0));
		impactValues.put(YearMonth.now(), new double[] { 0.002, 0.005 });

		addPaymentState(0, "Mes en curso", 0, "808080");
		addPaymentState(1, "Pendiente de solicitar", 1, "2E7D32");
		addPaymentState(2, "Pago solicitado", 0, "EF6C00");
		addPaymentState(3, "Donación solicitada", 0, "6A1B9A");
		addPaymentState(4, "Pagado", 0, "1565C0");
		addPaymentState(5, "Donado", 0, "00838F");
		addPaymentState(7, "Fuera del periodo de solicitud", 0, "C62828");

		addFoundation("Fundación Infancia y Salud", null);
		addFoundation("Fundación Agua para Todos", null);
		addFoundation("Fundación Bosques Vivos", null);
		addQuestion("edad", "¿Cuál es tu franja de edad?", "Menos de 18", "18 a 30", "31 a 45", "46 a 65", "Más de 65");
		addQuestion("ocio", "¿Qué prefieres en tu tiempo libre?", "Deporte", "Cine y series", "Viajar", "Leer", "Videojuegos");
		addQuestion("compras", "¿Dónde haces la mayoría de tus compras?", "En tiendas", "Por internet", "Ambos por igual");
	}

	/** Starts a server on 127.0.0.1:port and its chat server on a free port (0 = a free port). */
	public static AppServer start(int port) throws IOException {
		return start(port, 0);
	}

	/** Starts a server on 127.0.0.1:port and its chat server on 127.0.0.1:xmppPort (0 = a free port). */
	public static AppServer start(int port, int xmppPort) throws IOException {
		AppServer server = new AppServer();
		server.chat = ChatServer.start(server, xmppPort);
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server);
		server.executor = Executors.newCachedThreadPool();
		server.http.setExecutor(server.executor);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Base URL for the app's "cysavik.server" setting, e.g. "http://127.0.0.1:8080". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public int getXmppPort() {
		return chat.getPort();
	}

	/** The chat server, for tests that look at what it holds (groups, stored messages). */
	public ChatServer getChatServer() {
		return chat;
	}

	public void stop() {
		chat.stop();
		http.stop(0);
		executor.shutdownNow();
	}

	/* ---------- API for tests ---------- */

	/** The last SMS code issued to that phone (digits with country code), or null. */
	public synchronized String lastSmsCode(String phone) {
		User user = userByPhone(phone);
		return user == null ? null : user.smsCode;
	}

	public synchronized User userByPhone(String phone) {
		for (User user : users.values()) {
			if (user.phone.equals(phone)) return user;
		}
		return null;
	}

	public synchronized User userById(int id) {
		return users.get(Integer.valueOf(id));
	}

	/** Adds a validated user (as one who signed up on another phone), with a profile avatar if given. */
	public synchronized User addUser(String phone, String name, byte[] avatar) {
		User user = new User(nextUserId++);
		user.phone = phone;
		user.name = name;
		user.country = "es";
		user.currency = "EUR";
		user.sequentialId = String.valueOf(nextSequentialId++);
		user.validated = true;
		if (avatar != null) {
			user.avatarKey = Http.md5(avatar);
			files.put("/uploads/avatar/" + user.id + "." + user.avatarKey + ".jpg", avatar);
		}
		users.put(Integer.valueOf(user.id), user);
		return user;
	}

	/** Adds value to the user's payout of that day. */
	public synchronized void addDailyPayout(int userId, LocalDate date, double value) {
		User user = users.get(Integer.valueOf(userId));
		Double old = user.payouts.get(date);
		user.payouts.put(date, Double.valueOf(value + (old == null ? 0 : old.doubleValue())));
	}

	/** Adds a foundation; image is a path under /foundations/ (or null). Returns its id. */
	public synchronized int addFoundation(String name, String image) {
		int id = foundations.size() + 1;
		Map<String, Object> f = Http.obj("id", Integer.valueOf(id), "name", name);
		if (image != null) f.put("image", image);
		foundations.add(f);
		return id;
	}

	/** Adds a quiz question with its answers (ids given in order from the answer counter). Returns its id. */
	public synchronized int addQuestion(String codigo, String pregunta, String... respuestas) {
		int id = questions.size() + 1;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String contenido : respuestas) {
			answerQuestion.put(Integer.valueOf(nextAnswerId), Integer.valueOf(id));
			list.add(Http.obj("idRespuesta", Integer.valueOf(nextAnswerId++), "codPregunta", codigo, "contenido", contenido));
		}
		questions.add(Http.obj("idPregunta", Integer.valueOf(id), "codigo", codigo, "pregunta", pregunta, "tipo", Integer.valueOf(1),
				"respuestas", list));
		return id;
	}

	/** Sets a config value (String, Integer or Double; null removes it) and raises the config version. */
	public synchronized void setConfig(String key, Object value) {
		if (value == null) {
			config.remove(key);
		} else {
			config.put(key, value);
		}
		configVersion++;
	}

	/** Sets the value of one ad impression (normal / amplified) for the month "MM-yyyy". */
	public synchronized void setImpactValue(String grupo, double valorPubli, double valorPubliAmp) {
		impactValues.put(YearMonth.parse(grupo, MONTH), new double[] { valorPubli, valorPubliAmp });
	}

	public synchronized int getConfigVersion() {
		return configVersion;
	}

	/** State code of the user's month "MM-yyyy" as getEstadosPago2 reports it. */
	public synchronized int getPaymentState(int userId, String grupo) {
		return commands.paymentState(users.get(Integer.valueOf(userId)), grupo);
	}

	/** Sets the state of a requested payment (e.g. 4 paid, 5 donated). */
	public synchronized void setPaymentState(int userId, String grupo, int estado) {
		Map<String, User.Payment> payments = users.get(Integer.valueOf(userId)).payments;
		if (!payments.containsKey(grupo)) payments.put(grupo, new User.Payment());
		payments.get(grupo).estado = estado;
	}

	public synchronized byte[] getFile(String path) {
		return files.get(path);
	}

	/** Stores a file served by GET at path (e.g. "/foundations/1.png"). */
	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	private void addPaymentState(int code, String description, int requestable, String color) {
		paymentStates.put(Integer.valueOf(code), Http.obj("code", Integer.valueOf(code), "description", description,
				"requestable", Integer.valueOf(requestable), "color", color));
	}

	/* ---------- HTTP ---------- */

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod())) {
				byte[] data;
				synchronized (this) {
					// The phone network's side: the last SMS code sent to /sms/<phone>
					String code = path.startsWith("/sms/") ? lastSmsCode(path.substring(5)) : null;
					data = code != null ? code.getBytes(StandardCharsets.UTF_8) : files.get(path);
				}
				if (data == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(path), data);
				}
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod()) || !"/servPush/controller".equals(path)) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Http.Params params = new Http.Params();
			Http.parse(exchange.getRequestURI().getRawQuery(), false, params);
			byte[] body = Http.readAll(exchange.getRequestBody(), MAX_UPLOAD);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String reply;
			if (body == null) {
				reply = Http.json(Http.obj("code", Integer.valueOf(-9)));
			} else if (type != null && type.startsWith("multipart/form-data")) {
				reply = commands.upload(params, Http.multipart(body, type));
			} else {
				Http.parse(new String(body, StandardCharsets.UTF_8), true, params);
				reply = commands.run(params);
			}
			send(exchange, 200, reply.startsWith("{") || reply.startsWith("[") ? "application/json; charset=UTF-8"
					: "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", Http.json(Http.obj("code", Integer.valueOf(-3))).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String contentType(String path) {
		return path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
				: "application/octet-stream";
	}

	static LocalDate parseDay(String text, DateTimeFormatter format) {
		try {
			return text == null ? null : LocalDate.parse(text.trim(), format);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** Starts the stand-in on the ports given as arguments or -Dstandin.port / -Dstandin.xmpp.port. */
	public static void main(String[] args) throws IOException {
		String port = args.length > 0 ? args[0] : System.getProperty("standin.port", "8080");
		String xmppPort = args.length > 1 ? args[1] : System.getProperty("standin.xmpp.port", "5222");
		AppServer server = start(Integer.parseInt(port.trim()), Integer.parseInt(xmppPort.trim()));
		System.out.println(server.getBaseUrl());
		System.out.println("xmpp port " + server.getXmppPort());
	}
}
