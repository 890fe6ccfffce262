package standin;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the app maker's web server (which cannot be had): one user account as the stand-in
 * AppServer keeps it in memory. Fields are public so that tests can read (and, for flags such as
 * banned, set) them; the server changes them only while holding the AppServer's lock.
 */
public class User {

	/** A payment requested for one month ("MM-yyyy"). */
	public static class Payment {
		public int estado, optionSelected, idFoundation;
		public String saldo, paypal;
		public LocalDate requestedOn;
	}

	public final int id;
	/** Country code + national number, digits only, e.g. "34600111222". */
	public String phone;
	/** ISO country code as the app sends it, e.g. "es". */
	public String country;
	public String name;
	public String sequentialId;
	/** Last SMS code issued; validateUserCode compares against it. */
	public String smsCode;
	public boolean validated, banned;
	/** As sent by registerv3 (device id, model decoded from Base64; the rest plain). */
	public String deviceId, installationId, model, appVersion, capabilities, ambassadorCode, ambassadorPhone;
	public String currency;
	/** MD5 (lower-case hex) of the profile avatar stored under uploads/avatar, or null. */
	public String avatarKey;
	public String pushToken;

	/** Personal info (updateUserPersonalInfo); birthDate null = not given. */
	public String birthDate, sex, postCode, children;

	/** Phones of the last contact list sent (getAppContacts). */
	public final Set<String> contacts = new LinkedHashSet<String>();
	/** Daily payouts (getDailyRetributions). */
	public final TreeMap<LocalDate, Double> payouts = new TreeMap<LocalDate, Double>();
	/** Payment requests by month "MM-yyyy". */
	public final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
	/** Quiz answer ids given (setSegmentacion2). */
	public final Set<Integer> answers = new LinkedHashSet<Integer>();
	/** Push alert settings, key "type:groupName" (groupName "" when none) → value "0"/"1"/"2". */
	public final Map<String, String> pushAlerts = new HashMap<String, String>();

	User(int id) {
		this.id = id;
	}

	public boolean hasPersonalInfo() {
		return birthDate != null;
	}

	public double totalPayouts() {
		double total = 0;
		for (Double value : payouts.values()) {
			total += value.doubleValue();
		}
		return total;
	}
}
