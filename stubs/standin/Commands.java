package standin;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app maker's web server (which cannot be had): the commands of
 * POST /servPush/controller and the multipart uploads, working on the AppServer's in-memory state.
 * Most replies are {"code": n, "respObj": ...} (code 0 = OK, negative = the app's error codes:
 * -1 login failed, -2 sequential id changed, -3 unknown, -4 out of interval, -5 incorrect code,
 * -6 banned, -7 month not closed, -9 file too large, -99 unknown command); getConfigGeneral,
 * getEstadosPago2 and getPregYFundacion answer bare objects, resendValidationCode, setSegmentacion2,
 * updateToken and deleteUser plain text. The caller is identified by userId + userPhone +
 * sequentialId (Base64 of ISO-8859-1 text, as the app encodes them).
 */
final class Commands {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/** A request refused with one of the app's error codes. */
	static final class Refused extends Exception {
		final int code;

		Refused(int code) {
			super("code " + code);
			this.code = code;
		}
	}

	private final AppServer s;

	Commands(AppServer server) {
		this.s = server;
	}

	/** Runs the form command of params and returns the reply body. */
	String run(Http.Params p) {
		String cmd = String.valueOf(p.get("cmd"));
		synchronized (s) {
			try {
				switch (cmd) {
				case "validatePhone":
					return validatePhone(p);
				case "registerv3":
					return register(p);
				case "getConfigGeneral":
					return config(p);
				case "resendValidationCode":
					User pending = caller(p, false);
					if (pending.validated) throw new Refused(-3);
					issueSmsCode(pending);
					return "OK";
				case "validateUserCode":
					User user = caller(p, false);
					String code = p.get("code");
					if (user.smsCode == null || code == null || !code.trim().equals(user.smsCode)) throw new Refused(-5);
					user.validated = true;
					return ok(null);
				default:
					return run(cmd, caller(p, true), p);
				}
			} catch (Refused r) {
				boolean text = Arrays.asList("resendValidationCode", "setSegmentacion2", "updateToken", "deleteUser").contains(cmd);
				return text ? String.valueOf(r.code) : code(r.code);
			}
		}
	}

	private String run(String cmd, User u, Http.Params p) throws Refused {
		switch (cmd) {
		case "getAppContacts":
			return ok(contacts(u, p.get("contactos")));
		case "getFavoritosInApp":
			return Http.json(contacts(u, p.get("contactos")));
		case "getDailyRetributions":
			return dailyPayouts(u, p);
		case "getEstadosPago2":
			return paymentStates(u, p.get("groups"));
		case "getPregYFundacion":
			return quiz(u);
		case "setSegmentacion2":
			return answers(u, p.get("answersCod"));
		case "paymentRequest":
			return paymentRequest(u, p);
		case "updateUserPersonalInfo":
			LocalDate birth = AppServer.parseDay(p.base64("fNacim"), DateTimeFormatter.ISO_LOCAL_DATE);
			if (birth == null) throw new Refused(-3);
			u.birthDate = birth.toString();
			u.sex = p.base64("sexo");
			u.postCode = p.get("codPostal");
			u.children = p.get("hijos");
			return ok(null);
		case "updatePushAlerts":
			String value = p.get("value");
			if (!Arrays.asList("0", "1", "2").contains(value)) throw new Refused(-3);
			String group = p.base64("groupName");
			u.pushAlerts.put(p.get("type") + ":" + (group == null ? "" : group), value);
			return ok(null);
		case "areUsersConnected":
			for (String id : String.valueOf(p.get("recipients")).split(",")) {
				if (id.trim().length() == 0) continue;
				User other = s.users.get(Integer.valueOf(toInt(id, -1)));
				if (other == null || !other.validated || other.banned) throw new Refused(-3);
			}
			return ok(null);
		case "resendFile":
			return resendFile(p);
		case "updateToken":
			u.pushToken = p.get("token");
			return "OK";
		case "deleteUser":
			s.users.remove(Integer.valueOf(u.id));
			return "OK";
		default:
			return code(-99);
		}
	}

	/* ---------- identity and registration ---------- */

	private User caller(Http.Params p, boolean mustBeValidated) throws Refused {
		User u = s.users.get(Integer.valueOf(toInt(p.get("userId"), -1)));
		String phone = digits(p.base64("userPhone"));
		if (u == null || !u.phone.equals(phone)) throw new Refused(-1);
		if (!u.sequentialId.equals(p.base64("sequentialId"))) throw new Refused(-2);
		if (u.banned) throw new Refused(-6);
		if (mustBeValidated && !u.validated) throw new Refused(-1);
		return u;
	}

	private String validatePhone(Http.Params p) throws Refused {
		String phone = digits(p.base64("phone"));
		String country = p.get("country");
		if (phone.length() < 6 || country == null || country.length() == 0) throw new Refused(-3);
		User u = s.userByPhone(phone);
		if (u != null && u.banned) throw new Refused(-6);
		// A validated user coming back on the same device registers at once; anyone else gets an SMS
		int mustValidate = knownDevice(u, p.base64("identificador")) ? 0 : 2;
		return ok(Http.obj("phone", phone, "mustValidate", Integer.valueOf(mustValidate)));
	}

	private boolean knownDevice(User u, String deviceId) {
		return u != null && u.validated && deviceId != null && deviceId.length() > 0 && deviceId.equals(u.deviceId);
	}

	private String register(Http.Params p) throws Refused {
		String phone = digits(p.base64("phone"));
		String country = p.base64("pais");
		if (phone.length() < 6 || country == null || country.length() == 0) throw new Refused(-3);
		User u = s.userByPhone(phone);
		if (u != null && u.banned) throw new Refused(-6);
		String deviceId = p.base64("identificador");
		boolean known = knownDevice(u, deviceId);
		if (u == null) {
			u = new User(s.nextUserId++);
			u.phone = phone;
			s.users.put(Integer.valueOf(u.id), u);
		}
		u.country = country.toLowerCase();
		if (p.base64("nombre") != null) u.name = p.base64("nombre");
		u.deviceId = deviceId;
		u.installationId = p.get("installationID");
		u.model = p.base64("model");
		u.appVersion = p.get("appVersion");
		u.capabilities = p.get("capabilities");
		u.ambassadorCode = p.get("codEmb");
		u.ambassadorPhone = digits(p.base64("phoneEmbajador"));
		if (u.currency == null) u.currency = currencyOf(u.country);
		// A new registration makes the sessions of any other device stale (-2)
		u.sequentialId = String.valueOf(s.nextSequentialId++);
		if (!known) {
			u.validated = false;
			issueSmsCode(u);
		}
		Map<String, Object> resp = Http.obj("result", known ? "LOGIN OK OLD" : "LOGIN OK", "idUser", Integer.valueOf(u.id));
		if (!known) resp.put("code", u.smsCode);
		resp.put("registrado", u.validated ? "1" : "0");
		resp.put("sequentialId", u.sequentialId);
		resp.put("userCurrency", u.currency);
		if (u.avatarKey != null) resp.put("avatarKey", u.avatarKey);
		resp.put("personalInfo", Integer.valueOf(u.hasPersonalInfo() ? 1 : 0));
		resp.put("impactos", new ArrayList<Object>());
		return ok(resp);
	}

	/** Issues a random 5-digit code; the "SMS" is this log line. */
	private void issueSmsCode(User u) {
		u.smsCode = String.format("%05d", Integer.valueOf(s.random.nextInt(100000)));
		System.out.println("standin: SMS to +" + u.phone + ": " + u.smsCode);
	}

	private static String currencyOf(String country) {
		if ("gb".equals(country)) return "GBP";
		if ("us".equals(country)) return "USD";
		if ("uy".equals(country)) return "UYU";
		return "EUR";
	}

	/* ---------- config, contacts, payouts ---------- */

	private String config(Http.Params p) {
		User u = null;
		try {
			u = caller(p, true);
		} catch (Refused r) {
			// Without a known user the general part is still served
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>(s.config);
		out.put("version", Integer.valueOf(s.configVersion));
		// A new month starts with the values of the last one
		if (!s.impactValues.containsKey(YearMonth.now())) s.impactValues.put(YearMonth.now(), s.impactValues.lastEntry().getValue().clone());
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<YearMonth, double[]> e : s.impactValues.entrySet()) {
			YearMonth ym = e.getKey();
			values.add(Http.obj("idValorImpacto", Integer.valueOf(ym.getYear() * 100 + ym.getMonthValue()), "grupo", ym.format(AppServer.MONTH),
					"valorPubli", Double.valueOf(e.getValue()[0]), "valorPubliAmp", Double.valueOf(e.getValue()[1])));
		}
		out.put("valorImpactos", values);
		if (u != null) out.put("userCurrency", u.currency);
		return Http.json(out);
	}

	/** Registered users among the phones sent ("a;b;c;"), remembered as the user's contacts. */
	private List<Object> contacts(User u, String contactos) {
		List<Object> list = new ArrayList<Object>();
		u.contacts.clear();
		for (String phone : String.valueOf(contactos).split(";")) {
			phone = digits(phone);
			if (phone.length() == 0 || phone.equals(u.phone) || !u.contacts.add(phone)) continue;
			User c = s.userByPhone(phone);
			if (c == null || !c.validated || c.banned) continue;
			Map<String, Object> entry = Http.obj("idUser", Integer.valueOf(c.id), "telefono", c.phone);
			if (c.name != null) entry.put("nombre", c.name);
			if (c.capabilities != null) entry.put("capabilities", c.capabilities);
			if (c.avatarKey != null) entry.put("avatarKey", c.avatarKey);
			list.add(entry);
		}
		return list;
	}

	private String dailyPayouts(User u, Http.Params p) {
		LocalDate from = AppServer.parseDay(p.base64("from"), DAY);
		List<Object> rows = new ArrayList<Object>();
		for (Map.Entry<LocalDate, Double> e : u.payouts.entrySet()) {
			// The "from" day itself is sent again: its value may have grown since
			if (from == null || !e.getKey().isBefore(from)) {
				rows.add(Http.obj("date", e.getKey().format(DAY), "value", e.getValue()));
			}
		}
		return ok(rows);
	}

	/* ---------- payments and quiz ---------- */

	private String paymentStates(User u, String groups) {
		Set<String> months = new LinkedHashSet<String>();
		for (String g : String.valueOf(groups).split(",")) {
			if (month(g.trim()) != null) months.add(g.trim());
		}
		months.addAll(u.payments.keySet());
		for (LocalDate day : u.payouts.keySet()) {
			months.add(day.format(AppServer.MONTH));
		}
		List<Object> requested = new ArrayList<Object>();
		for (String m : months) {
			requested.add(Http.obj("grupo", m, "estado", Integer.valueOf(paymentState(u, m))));
		}
		return Http.json(Http.obj("possibleStates", new ArrayList<Object>(s.paymentStates.values()), "requestedPayments", requested));
	}

	/** The requested payment's state, else 0 (current/future month), 1 (can request) or 7 (outside the interval). */
	int paymentState(User u, String grupo) {
		User.Payment p = u.payments.get(grupo);
		if (p != null) return p.estado;
		YearMonth ym = month(grupo);
		if (ym == null || !ym.isBefore(YearMonth.now())) return 0;
		return inPaymentInterval() ? 1 : 7;
	}

	private boolean inPaymentInterval() {
		int day = LocalDate.now().getDayOfMonth();
		return intConfig("requestLowerInterval", 1) <= day && day <= intConfig("requestUpperInterval", 31);
	}

	private String paymentRequest(User u, Http.Params p) throws Refused {
		String grupo = p.get("grupo");
		YearMonth ym = month(grupo);
		if (ym == null) throw new Refused(-3);
		if (!ym.isBefore(YearMonth.now())) throw new Refused(-7);
		if (!inPaymentInterval()) throw new Refused(-4);
		Map<String, Object> state = s.paymentStates.get(Integer.valueOf(paymentState(u, grupo)));
		if (state == null || !Integer.valueOf(1).equals(state.get("requestable"))) throw new Refused(-3);
		int option = toInt(p.get("optionSelected"), -1);
		int foundation = toInt(p.get("idFoundation"), 0);
		if (option != 1 && option != 3 || option == 1 && (foundation < 1 || foundation > s.foundations.size())) {
			throw new Refused(-3);
		}
		if (!String.valueOf(p.get("saldo")).matches("\\d+(\\.\\d+)?(E-?\\d+)?")) throw new Refused(-3);
		User.Payment pay = new User.Payment();
		pay.estado = option == 1 ? 3 : 2;
		pay.saldo = p.get("saldo");
		pay.optionSelected = option;
		pay.paypal = p.get("paypal");
		pay.idFoundation = option == 1 ? foundation : 0;
		pay.requestedOn = LocalDate.now();
		u.payments.put(grupo, pay);
		return ok(null);
	}

	/** Foundations, the questions the user has not answered yet and the foundation last chosen. */
	private String quiz(User u) {
		Set<Integer> answered = new LinkedHashSet<Integer>();
		for (Integer answer : u.answers) {
			answered.add(s.answerQuestion.get(answer));
		}
		List<Object> pending = new ArrayList<Object>();
		for (Map<String, Object> q : s.questions) {
			if (!answered.contains(q.get("idPregunta"))) pending.add(q);
		}
		Map<String, Object> out = Http.obj("fundaciones", s.foundations, "preguntas", pending);
		for (User.Payment pay : u.payments.values()) {
			if (pay.idFoundation > 0) out.put("fundacionActiva", s.foundations.get(pay.idFoundation - 1).get("name"));
		}
		return Http.json(out);
	}

	/** Stores the comma-separated answer ids, replacing earlier answers to the same questions. */
	private String answers(User u, String answersCod) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String id : String.valueOf(answersCod).split(",")) {
			if (id.trim().length() == 0) continue;
			Integer answer = Integer.valueOf(toInt(id, -1));
			if (!s.answerQuestion.containsKey(answer)) return "ERROR";
			ids.add(answer);
		}
		for (Integer answer : ids) {
			Integer question = s.answerQuestion.get(answer);
			for (Integer old : new ArrayList<Integer>(u.answers)) {
				if (question.equals(s.answerQuestion.get(old))) u.answers.remove(old);
			}
			u.answers.add(answer);
		}
		return "OK";
	}

	/* ---------- files ---------- */

	/** Areas (URL path prefixes) of a file by groupMedia: "1" groups, "2" both, else private. */
	private static List<String> areas(boolean audio, String groupMedia) {
		String base = audio ? "/voicenotes" : "/uploads";
		if ("1".equals(groupMedia)) return Arrays.asList(base + "/groups");
		if ("2".equals(groupMedia)) return Arrays.asList(base, base + "/groups");
		return Arrays.asList(base);
	}

	/** code 0 with the file name when the server already holds it with those MD5s (no upload needed). */
	private String resendFile(Http.Params p) throws Refused {
		String name = p.get("fileName");
		String md5 = p.get("md5");
		String md5Thumb = p.get("md5Thumb");
		if (!safeName(name)) throw new Refused(-3);
		boolean audio = md5Thumb == null || md5Thumb.length() == 0;
		for (String area : areas(audio, p.get("groupMedia"))) {
			byte[] file = s.files.get(area + "/" + name);
			if (file == null || md5 != null && !Http.md5(file).equalsIgnoreCase(md5)) throw new Refused(-3);
			byte[] thumb = s.files.get(area + "/" + name + ".thumb.jpg");
			if (!audio && (thumb == null || !Http.md5(thumb).equalsIgnoreCase(md5Thumb))) throw new Refused(-3);
		}
		return ok(name);
	}

	/**
	 * uploadFile (reply: the file name) and uploadAudioFile (reply {"code":0}); the query holds the
	 * command, the identity, fileName, groupMedia/imageGroup and the optional MD5s.
	 */
	String upload(Http.Params q, Map<String, byte[]> parts) {
		synchronized (s) {
			try {
				User u = caller(q, true);
				boolean audio = "uploadAudioFile".equals(q.get("cmd"));
				if (!audio && !"uploadFile".equals(q.get("cmd"))) return code(-99);
				String name = q.get("fileName");
				byte[] data = parts.get(audio ? "audio" : "image");
				byte[] thumb = parts.get("image.thumb");
				if (!safeName(name) || data == null || badMd5(data, q.get("md5File")) || thumb != null && badMd5(thumb, q.get("md5Thumb"))) {
					throw new Refused(-3);
				}
				if ("1".equals(q.get("imageGroup"))) {
					if ("1".equals(q.last("groupMedia"))) {
						s.files.put("/uploads/groups/avatar/" + name, data);
					} else {
						if (u.avatarKey != null) s.files.remove("/uploads/avatar/" + u.id + "." + u.avatarKey + ".jpg");
						u.avatarKey = Http.md5(data);
						s.files.put("/uploads/avatar/" + u.id + "." + u.avatarKey + ".jpg", data);
					}
					return name;
				}
				for (String area : areas(audio, q.get("groupMedia"))) {
					s.files.put(area + "/" + name, data);
					if (thumb != null) s.files.put(area + "/" + name + ".thumb.jpg", thumb);
				}
				return audio ? ok(null) : name;
			} catch (Refused r) {
				return code(r.code);
			}
		}
	}

	private static boolean badMd5(byte[] data, String md5) {
		return md5 != null && md5.length() > 0 && !Http.md5(data).equalsIgnoreCase(md5);
	}

	private static boolean safeName(String name) {
		return name != null && name.matches("[\\w.-]+") && !name.contains("..");
	}

	/* ---------- small helpers ---------- */

	private static String ok(Object respObj) {
		Map<String, Object> out = Http.obj("code", Integer.valueOf(0));
		if (respObj != null) out.put("respObj", respObj);
		return Http.json(out);
	}

	private static String code(int code) {
		return Http.json(Http.obj("code", Integer.valueOf(code)));
	}

	/** Digits only, without a leading international "00"; null gives "". */
	private static String digits(String phone) {
		String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		return d.startsWith("00") ? d.substring(2) : d;
	}

	private static YearMonth month(String grupo) {
		try {
			return grupo == null ? null : YearMonth.parse(grupo, AppServer.MONTH);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int toInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private int intConfig(String key, int fallback) {
		Object value = s.config.get(key);
		return value instanceof Number ? ((Number) value).intValue() : toInt(String.valueOf(value), fallback);
	}
}
