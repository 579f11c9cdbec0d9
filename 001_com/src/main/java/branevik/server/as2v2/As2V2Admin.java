package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.server.As2Endpoint;
import com.branevik.as2core.store.MessageStore;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import branevik.handlers.Common;
import branevik.handlers.PBKDF2WithHmacSHA256;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.time.Instant;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * The admin commands of AS2 v2. Every command answers with a JSON document
 * {"result":"ok|error","message":"...", ...}.
 *
 * Only the station and partner lists of the server settings are written: every
 * save re-reads the live value first, replaces only the entry with the given
 * id, writes prefs.XML and then asks the running service to apply the change.
 *
 * Secrets are accepted in the clear only through the *_plain request fields:
 * keystore and key passwords are stored as encode_pass blobs, Basic and alias
 * passwords as PBKDF2WithHmacSHA256 verifiers. Every secret is shown as ***,
 * and posting *** keeps the stored value.
 *
 * Every command is audited in the AS2 v2 log: who, and what, without secrets.
 */
public class As2V2Admin {
	/**
	 * Serializes the writers of the station and partner lists.
	 */
	private static final Object SAVE_LOCK = new Object();

	/**
	 * The value that stands for a stored secret in everything sent out.
	 */
	static final String REDACTED = "***";

	/**
	 * The prefix of a stored verifier: a verifier only comes from hashing a
	 * password, never from typing one in.
	 */
	static final String VERIFIER_PREFIX = "PBKDF2SHA256:";

	/**
	 * Default and maximum of a message listing.
	 */
	static final int DEFAULT_LIMIT = 100, MAX_LIMIT = 1000;

	/**
	 * The default lifetime, in days, of a generated legacy alias.
	 */
	static final int DEFAULT_ALIAS_DAYS = 90;

	static final String LATER = "available in a later phase";

	static final String NOT_RUNNING = "AS2 v2 is not running";

	static final String REDACTED_PATH = "a keystore_path holds the redacted credentials ***@ and matches no stored keystore: give the path with its user name and password";

	private final As2V2Service svc;

	/**
	 * @param svc the v2 service of this server
	 */
	public As2V2Admin(As2V2Service svc) {
		this.svc = svc;
	}

	/**
	 * Runs one v2 admin command.
	 *
	 * @param command the command name, with the as2v2_ prefix
	 * @param data the posted command data
	 * @param site the site of the session
	 * @param user_info the session info of the admin user (source of the client address)
	 * @param admin_user the name of the admin user
	 * @return the JSON answer of the command
	 */
	public String run(String command, Properties data, String site, Properties user_info, String admin_user) {
		String ans = null, c = command == null ? "" : command.trim();
		try {
			if (data == null)
				data = new Properties();
			if (site == null)
				site = "";
			if (admin_user == null)
				admin_user = "";
			if (svc == null)
				ans = As2V2Json.error("AS2 v2 is not available");
			else
				ans = dispatch(c, data, site, user_info, admin_user);
		} catch (Refused r) {
			ans = As2V2Json.error(r.getMessage());
		} catch (Throwable t) {
			try {
				audit(admin_user, user_info, "command " + As2V2Log.clean(c) + " failed: " + t.getClass().getName());
				As2V2Log.log(2, t);
				ans = As2V2Json.error("the command failed (" + t.getClass().getName() + ")");
			} catch (Throwable t2) {
				ans = null;
			}
		}
		if (ans == null)
			ans = "{\"result\":\"error\",\"message\":\"no answer\"}";
		return ans;
	}

	private String dispatch(String c, Properties data, String site, Properties user_info, String admin_user) throws Exception {
		if (c.equalsIgnoreCase("as2v2_getConfig"))
			return getConfig();
		else if (c.equalsIgnoreCase("as2v2_saveStation"))
			return save(true, data, site, user_info, admin_user, false);
		else if (c.equalsIgnoreCase("as2v2_savePartner"))
			return save(false, data, site, user_info, admin_user, false);
		else if (c.equalsIgnoreCase("as2v2_validate")) {
			String kind = data.getProperty("kind", "").trim().toLowerCase(Locale.ROOT);
			if (!kind.equals("station") && !kind.equals("partner"))
				throw new Refused("kind must be station or partner");
			return save(kind.equals("station"), data, site, user_info, admin_user, true);
		} else if (c.equalsIgnoreCase("as2v2_deleteStation"))
			return delete(true, data.getProperty("station_id", ""), site, user_info, admin_user);
		else if (c.equalsIgnoreCase("as2v2_deletePartner"))
			return delete(false, data.getProperty("partner_id", ""), site, user_info, admin_user);
		else if (c.equalsIgnoreCase("as2v2_health"))
			return health();
		else if (c.equalsIgnoreCase("as2v2_listMessages"))
			return listMessages(data);
		else if (c.equalsIgnoreCase("as2v2_getMessage"))
			return getMessage(data.getProperty("uuid", ""));
		else if (c.equalsIgnoreCase("as2v2_redeliver"))
			return operate("redeliver", data.getProperty("uuid", ""), user_info, admin_user);
		else if (c.equalsIgnoreCase("as2v2_release"))
			return operate("release", data.getProperty("uuid", ""), user_info, admin_user);
		else if (c.equalsIgnoreCase("as2v2_discard"))
			return operate("discard", data.getProperty("uuid", ""), user_info, admin_user);
		else if (c.equalsIgnoreCase("as2v2_reopenOutbound"))
			return As2V2Json.error(LATER);
		else if (c.equalsIgnoreCase("as2v2_importLegacy"))
			return As2V2Json.error(LATER);
		else if (c.equalsIgnoreCase("as2v2_unblock"))
			return unblock(data.getProperty("ip", ""), user_info, admin_user);
		else
			return As2V2Json.error("unknown command");
	}

	// ---- as2v2_getConfig -------------------------------------------------

	/**
	 * Reads the configuration: the gate state, every as2v2_ setting, the
	 * stored lists with their status in the live registry, and the diagnostics.
	 *
	 * @return the JSON answer of the command
	 * @throws Exception on failure to read the settings
	 */
	private String getConfig() throws Exception {
		Properties cfg_settings = new Properties();
		for (Enumeration e = ServerStatus.server_settings.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			String key = k.toString();
			if (!key.startsWith("as2v2_"))
				continue;
			Object v = ServerStatus.server_settings.get(k);
			if (v instanceof String)
				cfg_settings.put(key, secretName(key) ? redactValue((String) v) : stripUserInfo((String) v));
		}
		Vector<String> stored_problems = new Vector<String>();
		As2V2Registry reg = svc.registry();
		Vector stations = new Vector();
		Vector live = liveCopy("as2v2_stations", stored_problems);
		for (int x = 0; x < live.size(); x++) {
			Object o = live.elementAt(x);
			if (!(o instanceof Properties)) {
				stored_problems.addElement("as2v2_stations entry " + x + " is not a station (not a Properties) and is ignored");
				continue;
			}
			Properties canon = As2V2Registry.canonicalStation((Properties) o);
			String id = str(canon, "station_id").trim();
			As2V2Registry.Station s = id.equals("") ? null : reg.station(id);
			As2V2Json j = new As2V2Json().put("id", id).put("config", redact(canon)).put("in_force", s != null).put("enabled_in_force", s != null && s.enabled);
			j.put("errors", (s == null) ? new Vector<String>() : safeTexts(s.errors));
			stations.addElement(j);
		}
		Vector partners = new Vector();
		live = liveCopy("as2v2_partners", stored_problems);
		for (int x = 0; x < live.size(); x++) {
			Object o = live.elementAt(x);
			if (!(o instanceof Properties)) {
				stored_problems.addElement("as2v2_partners entry " + x + " is not a partner (not a Properties) and is ignored");
				continue;
			}
			Properties canon = As2V2Registry.canonicalPartner((Properties) o);
			String id = str(canon, "partner_id").trim();
			As2V2Registry.Partner p = id.equals("") ? null : reg.partner(id);
			As2V2Json j = new As2V2Json().put("id", id).put("config", redact(canon)).put("in_force", p != null).put("enabled_in_force", p != null && p.enabled);
			j.put("errors", (p == null) ? new Vector<String>() : safeTexts(p.errors));
			partners.addElement(j);
		}
		As2V2Config cfg = svc.config();
		As2V2Json j = new As2V2Json().put("result", "ok").put("message", "configuration");
		j.put("gate", cfg.gateReason().equals("") ? "on" : cfg.gateReason());
		String state = "";
		try {
			state = svc.state();
		} catch (Throwable t) {
			state = "";
		}
		j.put("state", state == null ? "" : state);
		j.put("settings", cfg_settings);
		j.put("stations", stations);
		j.put("partners", partners);
		j.put("registry_problems", safeTexts(reg.problems()));
		j.put("settings_problems", safeTexts(new Vector<String>(cfg.problems)));
		j.put("stored_problems", safeTexts(stored_problems));
		return j.toString();
	}

	// ---- as2v2_saveStation / as2v2_savePartner / as2v2_validate ----------

	/**
	 * Validates and saves one station or partner. Under SAVE_LOCK the entry is
	 * found by id in a copy of the live list, the posted secrets are merged
	 * with the stored ones (*** keeps them), the entry is converted through the
	 * prefs format and validated; a partner is validated against a registry
	 * built from the current lists. Only an entry without problems is written:
	 * the list is rebuilt with the entry replaced or added, saved into the live
	 * settings and prefs.XML, announced, and applied by the service.
	 * validate stops after the checks and writes nothing.
	 *
	 * @param station true for a station, false for a partner
	 * @param data the request; its "data" parameter is one Properties as XML
	 * @param dry_run true for as2v2_validate
	 * @return the JSON answer of the command
	 * @throws Exception on failure to read the settings
	 */
	private String save(boolean station, Properties data, String site, Properties user_info, String admin_user, boolean dry_run) throws Exception {
		String kind = station ? "station" : "partner", list_key = station ? "as2v2_stations" : "as2v2_partners", id_key = station ? "station_id" : "partner_id";
		Properties posted = parseData(data.getProperty("data"));
		String id = str(posted, id_key).trim();
		if (!As2V2Registry.ID.matcher(id).matches())
			throw new Refused(id_key + " must be 1 to 64 letters, digits, '_' or '-'");
		synchronized (SAVE_LOCK) {
			Vector warnings = new Vector(), problems = new Vector();
			Vector live = liveCopy(list_key, warnings);
			int index = -1, duplicates = 0, count = 0;
			for (int x = 0; x < live.size(); x++) {
				if (live.elementAt(x) instanceof Properties) {
					count++;
					if (str((Properties) live.elementAt(x), id_key).trim().equals(id)) {
						if (index < 0)
							index = x;
						else
							duplicates++;
					}
				}
			}
			Properties stored = index >= 0 ? (Properties) live.elementAt(index) : null;
			Properties merged = station ? mergeStationSecrets(posted, stored, problems) : mergePartnerSecrets(posted, stored, problems);
			merged.put(id_key, id);
			Properties entry = canonical(station, merged);
			Object back = roundTrip(entry, kind);
			if (!(back instanceof Properties))
				throw new Refused("the " + kind + " could not be converted to the prefs format");
			entry = canonical(station, (Properties) back); // exactly what the live XML will hold
			Vector found = null;
			if (station) {
				if (index < 0 && count >= 100)
					problems.addElement("at most 100 stations");
				duplicateStationAs2Id(entry, live, id, problems);
				// an unresolved redacted keystore path cannot be opened: skip the keystore checks
				found = problems.contains(REDACTED_PATH) ? new Vector() : As2V2Registry.validateStation(entry, svc.keys());
			} else {
				// a throw-away registry of the current lists: the partner must
				// fit into it
				Vector stations_now = liveCopy("as2v2_stations", warnings);
				As2V2Registry current = As2V2Registry.parse(stations_now, copyVector(live), svc.keys());
				found = As2V2Registry.validatePartner(entry, current, svc.keys());
			}
			for (int x = 0; (found != null) && (x < found.size()); x++) {
				String s = String.valueOf(found.elementAt(x));
				if (s.startsWith("warning: "))
					addUnique(warnings, s);
				else
					addUnique(problems, s);
			}
			if (dry_run) {
				As2V2Json j = new As2V2Json().put("result", (problems.size() == 0) ? "ok" : "error");
				j.put("message", (problems.size() == 0) ? kind + " " + id + " is valid" : kind + " " + id + " is not valid: " + problems.size() + " problem(s)");
				j.put("valid", problems.size() == 0).put("id", id).put("problems", safeTexts(problems)).put("warnings", safeTexts(warnings));
				audit(admin_user, user_info, "validated " + kind + " " + id + ": " + ((problems.size() == 0) ? "valid" : problems.size() + " problem(s)"));
				return j.toString();
			}
			if (problems.size() > 0) {
				audit(admin_user, user_info, "save of " + kind + " " + id + " refused: " + problems.size() + " problem(s)");
				As2V2Json j = new As2V2Json().put("result", "error").put("message", kind + " " + id + " was not saved: " + problems.size() + " problem(s)");
				j.put("id", id).put("problems", safeTexts(problems)).put("warnings", safeTexts(warnings));
				return j.toString();
			}
			// the entry takes the place of the first one with the same id;
			// further ones with that id are dropped
			Vector out = new Vector();
			boolean placed = false;
			for (int x = 0; x < live.size(); x++) {
				Object o = live.elementAt(x);
				if (!(o instanceof Properties))
					warnings.addElement("warning: " + list_key + " entry " + x + " was not a Properties and was dropped");
				else if (str((Properties) o, id_key).trim().equals(id)) {
					if (!placed)
						out.addElement(entry);
					placed = true;
				} else {
					out.addElement(canonical(station, (Properties) o));
				}
			}
			if (!placed)
				out.addElement(entry);
			if (duplicates > 0)
				warnings.addElement("warning: " + duplicates + " more " + kind + "(s) with " + id_key + " " + id + " were removed");
			String status = saveVector(list_key, out);
			if ("OK".equals(status)) {
				notifyChange(admin_user, user_info, list_key, kind + " " + id + ((index < 0) ? " added" : " replaced"));
				afterSave(list_key, out, warnings);
				audit(admin_user, user_info, "saved " + kind + " " + id + ((index < 0) ? " (new)" : " (replaced)"));
				As2V2Json j = new As2V2Json().put("result", "ok").put("message", kind + " " + id + " saved").put("id", id).put("created", index < 0);
				return j.put("warnings", safeTexts(warnings)).toString();
			}
			audit(admin_user, user_info, "save of " + kind + " " + id + " failed: " + As2V2Log.clean(status));
			As2V2Json j = new As2V2Json().put("result", "error").put("message", kind + " " + id + " could not be saved: " + As2V2Log.clean(status));
			return j.put("id", id).put("warnings", safeTexts(warnings)).toString();
		}
	}

	// ---- as2v2_deleteStation / as2v2_deletePartner ------------------------

	/**
	 * Deletes one station (refused while partners use it) or one partner,
	 * under SAVE_LOCK. The remaining entries are stored in canonical form.
	 *
	 * @param station true for a station, false for a partner
	 * @param id the id to delete
	 * @return the JSON answer of the command
	 */
	private String delete(boolean station, String id, String site, Properties user_info, String admin_user) throws Exception {
		String kind = station ? "station" : "partner", list_key = station ? "as2v2_stations" : "as2v2_partners", id_key = station ? "station_id" : "partner_id";
		id = (id == null) ? "" : id.trim();
		if (id.equals(""))
			throw new Refused(id_key + " is required");
		synchronized (SAVE_LOCK) {
			Vector warnings = new Vector();
			Vector live = liveCopy(list_key, warnings), out = new Vector();
			int removed = 0;
			for (int x = 0; x < live.size(); x++) {
				Object o = live.elementAt(x);
				if (!(o instanceof Properties))
					warnings.addElement("warning: " + list_key + " entry " + x + " was not a Properties and was dropped");
				else if (str((Properties) o, id_key).trim().equals(id))
					removed++;
				else
					out.addElement(o);
			}
			if (removed == 0)
				throw new Refused("no " + kind + " with " + id_key + " " + As2V2Log.clean(id));
			if (station) {
				Vector users = new Vector();
				Vector partners = liveCopy("as2v2_partners", warnings);
				for (int x = 0; x < partners.size(); x++) {
					Object o = partners.elementAt(x);
					if ((o instanceof Properties) && (str((Properties) o, "station_id").trim().equals(id)))
						users.addElement(str((Properties) o, "partner_id").trim());
				}
				if (users.size() > 0) {
					audit(admin_user, user_info, "delete of station " + As2V2Log.clean(id) + " refused: used by " + users.size() + " partner(s)");
					As2V2Json j = new As2V2Json().put("result", "error").put("message", "station " + As2V2Log.clean(id) + " is used by " + users.size() + " partner(s); delete them or move them to another station first");
					return j.put("partners", safeTexts(users)).toString();
				}
			}
			// as in save, every kept entry is stored in canonical form
			for (int x = 0; x < out.size(); x++)
				out.setElementAt(canonical(station, (Properties) out.elementAt(x)), x);
			if (removed > 1)
				warnings.addElement("warning: " + removed + " " + kind + "s had " + id_key + " " + As2V2Log.clean(id) + "; all were removed");
			String status = saveVector(list_key, out);
			if ("OK".equals(status)) {
				notifyChange(admin_user, user_info, list_key, kind + " " + As2V2Log.clean(id) + " deleted");
				afterSave(list_key, out, warnings);
				audit(admin_user, user_info, "deleted " + kind + " " + As2V2Log.clean(id));
				return new As2V2Json().put("result", "ok").put("message", kind + " " + As2V2Log.clean(id) + " deleted").put("id", id).put("warnings", safeTexts(warnings)).toString();
			}
			audit(admin_user, user_info, "delete of " + kind + " " + As2V2Log.clean(id) + " failed: " + As2V2Log.clean(status));
			return new As2V2Json().put("result", "error").put("message", kind + " " + As2V2Log.clean(id) + " could not be deleted: " + As2V2Log.clean(status)).put("warnings", safeTexts(warnings)).toString();
		}
	}

	/**
	 * Work after a save: the stored list is checked against what was saved,
	 * the downgrade mirror is written and the service is told to apply the
	 * change.
	 *
	 * @param list_key the saved list
	 * @param out the list that was saved
	 * @param warnings filled with diagnostics
	 */
	private void afterSave(String list_key, Vector out, Vector warnings) {
		// a stored value of another type than the saved one is reported here
		try {
			Object expected = (out.size() == 0) ? new Vector() : roundTrip(out, list_key);
			if (!covers(ServerStatus.server_settings.get(list_key), expected))
				warnings.addElement("warning: the stored " + list_key + " do not match the saved list exactly (a value in prefs.XML has another type?); check as2v2_getConfig");
		} catch (Throwable t) {
			warnings.addElement("warning: the stored list could not be checked (" + t.getClass().getName() + ")");
		}
		try {
			if (!As2V2Mirror.write(ServerStatus.server_settings, true))
				warnings.addElement("warning: the downgrade mirror (as2v2_registry.XML) was not written");
		} catch (Throwable t) {
			warnings.addElement("warning: the downgrade mirror could not be written (" + t.getClass().getName() + ")");
		}
		try {
			svc.configChanged();
		} catch (Throwable t) {
			warnings.addElement("warning: the change could not be applied at once (" + t.getClass().getName() + "); it applies within a few seconds");
		}
	}

	/**
	 * A station AS2 ID is unique: two stations cannot answer to one as2_id.
	 * The other stations are read as stored.
	 *
	 * @param entry the entry being saved
	 * @param live the live station list
	 * @param id the id being saved
	 * @param problems filled with the problems
	 */
	static void duplicateStationAs2Id(Properties entry, Vector live, String id, Vector problems) {
		String as2_id = str(entry, "as2_id");
		if (as2_id.equals(""))
			return;
		for (int x = 0; x < live.size(); x++) {
			if (!(live.elementAt(x) instanceof Properties))
				continue;
			Properties p = (Properties) live.elementAt(x);
			String other = str(p, "station_id").trim();
			if (!other.equals(id) && str(p, "as2_id").equals(as2_id))
				addUnique(problems, "station " + As2V2Log.clean(other) + " already has this AS2 ID");
		}
	}

	/**
	 * Reads the "data" of a save command: one Properties as XML.
	 *
	 * @param data the posted parameter
	 * @return the Properties
	 * @throws Refused when the data does not hold exactly one Properties
	 */
	static Properties parseData(String data) throws Refused {
		if (data == null || data.trim().equals(""))
			throw new Refused("data is required (the XML of one Properties)");
		Object o = null;
		try {
			o = Common.readXMLObject(new ByteArrayInputStream(data.getBytes("UTF8")));
		} catch (Throwable t) {
			throw new Refused("data is not valid XML in the prefs format");
		}
		if (!(o instanceof Properties))
			throw new Refused("data must be the XML of one Properties (type=\"properties\")");
		return (Properties) o;
	}

	/**
	 * Merges the secrets of a posted station with the stored one: the keys of
	 * decrypt_keys and mdn_key take their stored passwords when redacted or
	 * empty, the legacy aliases keep their stored verifiers, and an alias
	 * posted through alias_user and alias_password_plain is hashed and added
	 * or replaced.
	 *
	 * @param posted the posted station
	 * @param stored the station that is stored under the id, or null for a new one
	 * @param problems filled with the problems
	 * @return a new Properties, secrets in the stored format
	 */
	static Properties mergeStationSecrets(Properties posted, Properties stored, Vector problems) throws Exception {
		Properties out = copyProperties(posted);
		Object dk = out.get("decrypt_keys");
		if (dk instanceof Vector)
			for (int x = 0; x < ((Vector) dk).size(); x++)
				if (((Vector) dk).elementAt(x) instanceof Properties)
					mergeKey((Properties) ((Vector) dk).elementAt(x), stored, problems);
		if (out.get("mdn_key") instanceof Properties)
			mergeKey((Properties) out.get("mdn_key"), stored, problems);
		// a redacted alias verifier fills from the stored alias of the same name
		Vector stored_aliases = (stored != null && stored.get("legacy_aliases") instanceof Vector)
				? (Vector) stored.get("legacy_aliases") : new Vector();
		Vector aliases = new Vector();
		if (!out.containsKey("legacy_aliases")) {
			// no legacy_aliases posted: the stored aliases are kept
			for (int x = 0; x < stored_aliases.size(); x++)
				if (stored_aliases.elementAt(x) instanceof Properties)
					aliases.addElement(copyProperties((Properties) stored_aliases.elementAt(x)));
		} else if (out.get("legacy_aliases") instanceof Vector) {
			Vector v = (Vector) out.get("legacy_aliases");
			for (int x = 0; x < v.size(); x++) {
				if (!(v.elementAt(x) instanceof Properties))
					continue;
				Properties a = (Properties) v.elementAt(x);
				String user = str(a, "alias_user").trim(), verifier = str(a, "verifier");
				if (verifier.equals("") || verifier.equals(REDACTED)) {
					Properties s = findAlias(stored_aliases, user);
					if (s != null && !str(s, "verifier").equals(""))
						a.put("verifier", str(s, "verifier"));
					else {
						// no stored verifier to keep: only a plain password can set one
						addUnique(problems, "legacy alias " + As2V2Log.clean(user) + " has no password; set it with alias_user and alias_password_plain");
						continue;
					}
				} else if (!verifier.startsWith(VERIFIER_PREFIX)) {
					addUnique(problems, "a legacy alias verifier can only be set through alias_user and alias_password_plain");
					continue;
				}
				aliases.addElement(a);
			}
		}
		// a new alias from alias_user and alias_password_plain
		String plain = str(out, "alias_password_plain"), user = str(out, "alias_user").trim();
		if (!plain.equals("") || !user.equals("")) {
			if (plain.equals(""))
				addUnique(problems, "alias_password_plain is required with alias_user");
			else if (!validAliasUser(user))
				addUnique(problems, "alias_user must be 1 to 128 printable characters without spaces and without '-_-'");
			else {
				long days = aliasDays(str(out, "alias_days"), problems);
				if (days >= 0) {
					long now = System.currentTimeMillis();
					Properties a = new Properties();
					a.put("alias_user", user);
					a.put("verifier", hash(plain));
					a.put("created", String.valueOf(now));
					a.put("expires", (days == 0) ? "0" : String.valueOf(now + days * 86400000));
					Properties old = findAlias(aliases, user);
					if (old != null)
						aliases.setElementAt(a, aliases.indexOf(old));
					else
						aliases.addElement(a);
				}
			}
		}
		out.put("legacy_aliases", aliases);
		// the generator fields are not stored
		out.remove("alias_password_plain");
		out.remove("alias_user");
		out.remove("alias_days");
		return out;
	}

	/**
	 * Fills the secrets of one posted key from the stored station: a redacted
	 * path takes the stored path of the same keystore, a plain password is
	 * encoded as a BraneVik blob, and a redacted or empty password takes the
	 * stored one (keystore password by path, key password by path and alias),
	 * or becomes empty when nothing matches.
	 *
	 * @param k the posted key (one decrypt_keys slot or the mdn_key)
	 * @param stored_station the stored station, or null for a new one
	 * @param problems filled with the problems
	 */
	static void mergeKey(Properties k, Properties stored_station, Vector problems) throws Exception {
		String path = str(k, "keystore_path").trim(), alias = str(k, "alias");
		// the same keystore with other credentials in the URL is still the
		// keystore named here
		Properties same_path = findStoredKey(stored_station, path, null), same_key = findStoredKey(stored_station, path, alias);
		if ((path.indexOf(REDACTED) >= 0) && (same_path != null))
			k.put("keystore_path", str(same_path, "keystore_path")); // the stored path, which holds the real credentials
		else if (path.indexOf("://" + REDACTED + "@") >= 0)
			// saving it would store the three asterisks as credentials
			addUnique(problems, REDACTED_PATH);
		String plain = str(k, "keystore_pass_plain");
		if (!plain.equals(""))
			k.put("keystore_pass", encode(plain)); // a blob, never the plain password
		else if (redactedOrEmpty(str(k, "keystore_pass")))
			k.put("keystore_pass", (same_path == null) ? "" : str(same_path, "keystore_pass"));
		plain = str(k, "key_pass_plain");
		if (!plain.equals(""))
			k.put("key_pass", encode(plain));
		else if (redactedOrEmpty(str(k, "key_pass")))
			k.put("key_pass", (same_key == null) ? "" : str(same_key, "key_pass"));
		k.remove("keystore_pass_plain");
		k.remove("key_pass_plain");
	}

	/**
	 * Fills the secrets of one posted partner from the stored partner: a
	 * redacted or empty basic_verifier keeps the stored verifier, a plain
	 * password is hashed, a basic_user without password is an error, and an
	 * empty basic_user empties the verifier too.
	 *
	 * @param posted the posted partner
	 * @param stored the partner that is stored under the id, or null for a new one
	 * @param problems filled with the problems
	 */
	static Properties mergePartnerSecrets(Properties posted, Properties stored, Vector problems) throws Exception {
		Properties out = copyProperties(posted);
		String user = str(out, "basic_user").trim(), plain = str(out, "basic_password_plain");
		String verifier = str(out, "basic_verifier");
		if (!plain.equals(""))
			verifier = user.equals("") ? "" : hash(plain);
		else if (redactedOrEmpty(verifier))
			verifier = (stored == null) ? "" : str(stored, "basic_verifier");
		else if (!verifier.startsWith(VERIFIER_PREFIX)) {
			// a typed verifier that is not a hash is refused
			addUnique(problems, "basic_verifier can only be set through basic_password_plain");
			verifier = "";
		}
		if (user.equals("")) {
			if (!plain.equals(""))
				addUnique(problems, "basic_password_plain needs basic_user");
			verifier = "";
		} else if (verifier.equals(""))
			addUnique(problems, "basic_user is set but no Basic password was given (basic_password_plain)");
		out.put("basic_verifier", verifier);
		out.remove("basic_password_plain");
		return out;
	}

	/**
	 * Finds the stored key for a posted path (and alias, if not null) in the
	 * stored station. Paths match when equal, or when equal once their user
	 * info is masked.
	 *
	 * @param stored_station the stored station, or null
	 * @param path the posted path
	 * @param alias the posted alias, or null to match the first key of the path
	 * @return the stored key, or null
	 */
	static Properties findStoredKey(Properties stored_station, String path, String alias) {
		if (stored_station == null || path.equals(""))
			return null;
		Vector candidates = new Vector();
		if (stored_station.get("decrypt_keys") instanceof Vector)
			candidates.addAll((Vector) stored_station.get("decrypt_keys"));
		if (stored_station.get("mdn_key") instanceof Properties)
			candidates.addElement(stored_station.get("mdn_key"));
		String posted = null;
		for (int x = 0; x < candidates.size(); x++) {
			if (!(candidates.elementAt(x) instanceof Properties))
				continue;
			Properties c = (Properties) candidates.elementAt(x);
			String cp = str(c, "keystore_path").trim();
			if (cp.equals(""))
				continue;
			if (!cp.equals(path)) {
				if (posted == null)
					posted = withoutUserInfo(path);
				if (!withoutUserInfo(cp).equals(posted))
					continue;
			}
			if (alias == null || str(c, "alias").equals(alias))
				return c;
		}
		return null;
	}

	/**
	 * A keystore path with its user info replaced by ***. The user info ends
	 * at the '@' that is followed by the parsed host and then ':', '/' or the
	 * end of the path. A path where no such '@' is found is returned as it is.
	 *
	 * @param path a keystore path
	 * @return the path without its user info
	 */
	static String withoutUserInfo(String path) {
		if (path == null)
			return "";
		int a = path.indexOf("://");
		if ((a <= 0) || path.startsWith("{") || (path.indexOf('@', a + 3) < 0))
			return path;
		a += 3;
		String host = null;
		try {
			host = VRL.forLogMasking(path).getHost();
		} catch (Throwable t) {
			host = null;
		}
		if ((host == null) || host.equals(""))
			return path; // no host parsed: nothing to mask
		// an '@' inside the user info is skipped: only the one before the host counts
		for (int at = path.indexOf('@', a); at >= 0; at = path.indexOf('@', at + 1)) {
			int end = at + 1 + host.length();
			if (path.regionMatches(true, at + 1, host, 0, host.length())
					&& ((end == path.length()) || (path.charAt(end) == ':') || (path.charAt(end) == '/')))
				return path.substring(0, a) + REDACTED + path.substring(at);
		}
		return path;
	}

	/**
	 * The alias of a user name in an alias list.
	 *
	 * @param aliases the aliases
	 * @param user the alias user name
	 * @return the alias, or null
	 */
	static Properties findAlias(Vector aliases, String user) {
		for (int x = 0; x < aliases.size(); x++)
			if (aliases.elementAt(x) instanceof Properties && str((Properties) aliases.elementAt(x), "alias_user").trim().equals(user))
				return (Properties) aliases.elementAt(x);
		return null;
	}

	/**
	 * An alias user name: 1 to 128 printable characters without spaces and
	 * without the alias separator -_-.
	 *
	 * @param user the alias name
	 * @return true when the name is usable
	 */
	static boolean validAliasUser(String user) {
		if (user.length() < 1 || user.length() > 128 || (user.indexOf("-_-") >= 0))
			return false;
		for (int x = 0; x < user.length(); x++)
			if (user.charAt(x) <= ' ' || user.charAt(x) >= 127)
				return false;
		return true;
	}

	/**
	 * The lifetime of a generated alias: an empty value is the default
	 * lifetime, 0 is "never expires", at most 3650 days.
	 *
	 * @param s the posted alias_days
	 * @param problems filled with the problem
	 * @return the days, or -1 when refused
	 */
	static long aliasDays(String s, Vector problems) {
		s = s.trim();
		if (s.equals(""))
			return DEFAULT_ALIAS_DAYS;
		try {
			long d = Long.parseLong(s);
			if (d >= 0 && d <= 3650)
				return d;
		} catch (NumberFormatException e) {
		}
		addUnique(problems, "alias_days must be a number from 0 (never expires) to 3650");
		return -1;
	}

	/**
	 * Encodes a plain password as BraneVik stores it (an encode_pass blob).
	 *
	 * @param plain the plain password
	 * @return the stored blob
	 * @throws Refused when the password cannot be encoded
	 */
	static String encode(String plain) throws Refused {
		if (ServerStatus.thisObj == null)
			throw new Refused("passwords cannot be stored in this process");
		String s = ServerStatus.thisObj.common_code.encode_pass(plain, "DES");
		if (s == null || s.equals(""))
			throw new Refused("a password could not be stored");
		return s;
	}

	/**
	 * Hashes a plain password into a PBKDF2WithHmacSHA256 verifier.
	 *
	 * @param plain the plain password
	 * @return the verifier
	 * @throws Refused when the password cannot be hashed
	 */
	static String hash(String plain) throws Refused {
		String s = PBKDF2WithHmacSHA256.buildhash(plain);
		if (s == null || !s.startsWith(VERIFIER_PREFIX) || s.endsWith("null") || s.length() < VERIFIER_PREFIX.length() + 64)
			throw new Refused("a password could not be hashed");
		return s;
	}

	static boolean redactedOrEmpty(String s) {
		return s.equals("") || s.equals(REDACTED);
	}

	/**
	 * Applies the registry's canonical form to an entry, so the merge sees the
	 * stored entry the way the registry sees it.
	 *
	 * @param station true for a station, false for a partner
	 * @param p the entry
	 * @return a new Properties
	 */
	static Properties canonical(boolean station, Properties p) {
		return station ? As2V2Registry.canonicalStation(p) : As2V2Registry.canonicalPartner(p);
	}

	/**
	 * Converts a value through the prefs XML format and back, so it has the
	 * form the live settings hold.
	 *
	 * @param o the value
	 * @param root the XML root name
	 * @return the converted value
	 */
	static Object roundTrip(Object o, String root) throws Exception {
		String data = Common.url_encode(Common.getXMLString(o, root, null));
		return Common.readXMLObject(new ByteArrayInputStream(Common.url_decode(data.replace('+', ' ')).getBytes("UTF8")));
	}

	/**
	 * Writes one list into the live settings and into prefs.XML. The list is
	 * converted through the prefs XML format and merged into the live list in
	 * place with updateObjectLog. Before that, each posted item is merged
	 * into a copy of its live counterpart; a live item that fails this trial
	 * merge is replaced by an empty Properties.
	 *
	 * @param list_key the list in server_settings
	 * @param v the complete new list
	 * @return "OK" or an error text
	 */
	static String saveVector(String list_key, Vector v) throws Exception {
		if (ServerStatus.thisObj == null)
			return "the settings cannot be saved in this process";
		Object posted = (v.size() == 0) ? new Vector() : roundTrip(v, list_key);
		if (!(posted instanceof Vector))
			return "the list could not be converted to the prefs format";
		Object live = ServerStatus.server_settings.get(list_key);
		if (!(live instanceof Vector)) {
			live = new Vector();
			ServerStatus.server_settings.put(list_key, live);
			As2V2Log.log(1, list_key + " in prefs was not a list; it was replaced by an empty list before saving");
		}
		Vector list = (Vector) live, source = (Vector) posted;
		// trial merge of every item into a copy; a live item that cannot take
		// the merge is cleared so the real merge below replaces it
		for (int x = 0; x < source.size() && x < list.size(); x++) {
			Object o = list.elementAt(x);
			if (o instanceof Properties || o instanceof Vector) {
				Object copy = com.branevik.client.Common.CLONE(o);
				if (copy == null)
					continue; // not cloneable: no trial merge
				try {
					Common.updateObjectLog(source.elementAt(x), copy, null, true, null);
				} catch (Throwable t) {
					list.setElementAt(new Properties(), x);
				}
			}
		}
		try {
			Common.updateObjectLog(posted, live, null, true, null);
		} catch (Throwable t) {
			return "the list could not be merged into the live settings (" + t.getClass().getName() + ")";
		}
		try {
			ServerStatus.thisObj.save_server_settings(false);
			return "OK";
		} catch (Throwable t) {
			return "the live settings changed, but prefs.XML could not be saved (" + t.getClass().getName() + ")";
		}
	}

	/**
	 * Announces a saved list: a settings log line and update_object alert
	 * through updateObjectLogOnly, and the Change Setting Email with the
	 * summary that call produced. A failed notice is logged; the save stands.
	 *
	 * @param admin_user the changing admin user
	 * @param user_info the session info of the admin user
	 * @param list_key the changed list
	 * @param what a short description of the change (secret-free)
	 */
	static void notifyChange(String admin_user, Properties user_info, String list_key, String what) {
		String keys = "server_settings/" + list_key;
		StringBuffer summary = new StringBuffer();
		try {
			Common.updateObjectLogOnly(changeText(admin_user, user_info, what), keys + ":", summary, null);
		} catch (Throwable t) {
			// the save already happened: a missed notice is logged, not undone
			As2V2Log.log(1, "the SETTINGS line and update_object alert for " + keys + " failed (" + t.getClass().getName() + ")");
		}
		try {
			changeEmail(keys, summary.toString(), As2V2Log.clean(admin_user));
		} catch (Throwable t) {
			As2V2Log.log(1, "the Change Setting Email for " + keys + " was not sent (" + t.getClass().getName() + ")");
		}
	}

	/**
	 * The one-line notice text: what changed, by whom, and from which client
	 * address, without values.
	 *
	 * @param admin_user the changing admin user
	 * @param user_info the session info of the admin user
	 * @param what a short description of the change (secret-free)
	 * @return the notice text
	 */
	static String changeText(String admin_user, Properties user_info, String what) {
		String ip = user_info == null ? "" : user_info.getProperty("user_ip", "");
		return "AS2 v2 " + As2V2Log.clean(what) + " by " + As2V2Log.clean(admin_user) + ((ip.equals("")) ? "" : " (" + As2V2Log.clean(ip) + ")") + " (values are not logged)";
	}

	/**
	 * Sends the server's Change Setting Email to the template's CC address,
	 * with the keys, summary and admin name filled in. Nothing is sent when
	 * the template does not exist.
	 *
	 * @param keys the changed settings
	 * @param summary the update_object summary of the change
	 * @param admin the changing admin user
	 */
	static void changeEmail(String keys, String summary, String admin) throws Exception {
		Properties template = Common.get_email_template("Change Setting Email");
		if (template == null)
			return;
		String body = template.getProperty("emailBody");
		body = Common.replace_str(body, "{keys}", keys);
		body = Common.replace_str(body, "{summary}", summary);
		body = Common.replace_str(body, "{username}", admin);
		body = Common.replace_str(body, "{user_name}", admin);
		String subject = template.getProperty("emailSubject");
		subject = Common.replace_str(subject, "{keys}", keys);
		subject = Common.replace_str(subject, "{summary}", summary);
		subject = Common.replace_str(subject, "{username}", admin);
		subject = Common.replace_str(subject, "{user_name}", admin);
		final Properties email_info = new Properties();
		email_info.put("server", ServerStatus.SG("smtp_server"));
		email_info.put("user", ServerStatus.SG("smtp_user"));
		email_info.put("pass", ServerStatus.SG("smtp_pass"));
		email_info.put("ssl", ServerStatus.SG("smtp_ssl"));
		email_info.put("html", ServerStatus.SG("smtp_html"));
		email_info.put("from", template.getProperty("emailFrom"));
		email_info.put("reply_to", template.getProperty("emailReplyTo"));
		email_info.put("to", template.getProperty("emailCC"));
		email_info.put("subject", subject);
		email_info.put("body", body);
		// own thread: the answer of the command does not wait for the mail
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					ServerStatus.thisObj.sendEmail(email_info);
				} catch (Throwable t) {
					As2V2Log.log(1, t);
				}
			}
		});
	}

	/**
	 * Whether the live value holds every key of the expected value with an
	 * equal String form, recursively; vectors must have the same size.
	 *
	 * @param live the list after the save, from the live settings
	 * @param expected the saved list, converted through the prefs format
	 * @return true when live covers expected
	 */
	static boolean covers(Object live, Object expected) {
		if (expected == null)
			return true;
		// leaves are compared by their String form
		if (expected instanceof Properties) {
			if (!(live instanceof Properties))
				return false;
			for (Enumeration e = ((Properties) expected).keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				if (!covers(((Properties) live).get(k), ((Properties) expected).get(k)))
					return false;
			}
			return true;
		}
		if (expected instanceof Vector) {
			if (!(live instanceof Vector) || ((Vector) live).size() != ((Vector) expected).size())
				return false;
			for (int x = 0; x < ((Vector) expected).size(); x++)
				if (!covers(((Vector) live).elementAt(x), ((Vector) expected).elementAt(x)))
					return false;
			return true;
		}
		return (live != null) && !(live instanceof Properties) && !(live instanceof Vector) && live.toString().equals(expected.toString());
	}

	/**
	 * A copy of a stored list: a missing list is empty, and a value of another
	 * type is reported as a warning and treated as empty.
	 *
	 * @param list_key the list in server_settings
	 * @param problems filled with the non-list value
	 * @return an independent copy, possibly empty
	 */
	static Vector liveCopy(String list_key, Vector problems) throws Refused {
		Object o = ServerStatus.server_settings.get(list_key);
		if (o == null)
			return new Vector();
		if (!(o instanceof Vector)) {
			addUnique(problems, "warning: " + list_key + " in prefs.XML is not a list (type=\"vector\" missing?); it is treated as empty");
			return new Vector();
		}
		Object c = com.branevik.client.Common.CLONE(o);
		if (!(c instanceof Vector))
			throw new Refused(list_key + " could not be read right now; try again");
		return (Vector) c;
	}

	/**
	 * An independent copy of a vector.
	 *
	 * @param v the vector
	 * @return the copy
	 */
	static Vector copyVector(Vector v) throws Refused {
		Object c = com.branevik.client.Common.CLONE(v);
		if (!(c instanceof Vector))
			throw new Refused("the registry could not be copied; try again");
		return (Vector) c;
	}

	/**
	 * An independent copy of a posted Properties, so the posted data is never
	 * changed.
	 *
	 * @param p the posted Properties
	 * @return the copy
	 */
	static Properties copyProperties(Properties p) throws Refused {
		Object c = com.branevik.client.Common.CLONE(p);
		if (!(c instanceof Properties))
			throw new Refused("the posted data could not be copied");
		return (Properties) c;
	}

	// ---- redaction ---------------------------------------------------------

	/**
	 * Copies a value with every secret-named subtree replaced by *** and the
	 * user info stripped from every other String. Only for display.
	 *
	 * @param o the stored value
	 * @return the redacted copy
	 */
	static Object redact(Object o) {
		if (o instanceof Properties) {
			Properties in = (Properties) o, out = new Properties();
			for (Enumeration e = in.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				Object v = in.get(k);
				if (v == null)
					continue;
				out.put(k, secretName(k.toString()) ? redactAll(v) : redact(v));
			}
			return out;
		} else if (o instanceof Vector) {
			Vector in = (Vector) o, out = new Vector();
			for (int x = 0; x < in.size(); x++)
				if (in.elementAt(x) != null)
					out.addElement(redact(in.elementAt(x)));
			return out;
		} else {
			return (o == null) ? "" : stripUserInfo(o.toString());
		}
	}

	/**
	 * Replaces every value of a secret-named subtree with ***, empty stays empty.
	 *
	 * @param o the value of a secret-named key
	 * @return the redacted value
	 */
	static Object redactAll(Object o) {
		if (o instanceof Properties) {
			Properties out = new Properties();
			for (Enumeration e = ((Properties) o).keys(); e.hasMoreElements();) {
				Object k = e.nextElement(), v = ((Properties) o).get(k);
				if (v != null)
					out.put(k, redactAll(v));
			}
			return out;
		} else if (o instanceof Vector) {
			Vector out = new Vector();
			for (int x = 0; x < ((Vector) o).size(); x++)
				if (((Vector) o).elementAt(x) != null)
					out.addElement(redactAll(((Vector) o).elementAt(x)));
			return out;
		} else {
			return redactValue(o == null ? "" : o.toString());
		}
	}

	static String redactValue(String v) {
		return (v == null || v.equals("")) ? "" : REDACTED;
	}

	/**
	 * Whether a settings key holds a secret, by name.
	 *
	 * @param name the key name
	 * @return true when the value must never be shown as stored
	 */
	static boolean secretName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.indexOf("pass") >= 0 || n.indexOf("verifier") >= 0 || n.indexOf("secret") >= 0 || n.indexOf("token") >= 0 || n.indexOf("authorization") >= 0 || n.indexOf("cookie") >= 0 || n.indexOf("credential") >= 0;
	}

	/**
	 * The headers whose values are never shown: every x- header, the
	 * authorization headers, cookies, Receipt-Delivery-Option and
	 * Disposition-Notification-To.
	 *
	 * @param header the header name
	 * @return true when the value must never be shown as stored
	 */
	static boolean secretHeader(String header) {
		String h = header.trim().toLowerCase(Locale.ROOT);
		return h.equals("receipt-delivery-option") || h.equals("disposition-notification-to") || h.startsWith("x-") || h.equals("authorization") || h.equals("proxy-authorization") || h.equals("cookie") || h.equals("set-cookie");
	}

	/**
	 * Redacts one message attribute for display: secret-named attributes are
	 * ***, the alias password part of an as2_to (also in an AS2-To header) is
	 * ***, secret headers are ***, and user info in URLs is stripped.
	 *
	 * @param name the attribute name
	 * @param value the attribute value
	 * @return the displayable value
	 */
	static String redactAttribute(String name, String value) {
		if (value == null)
			return "";
		if (name == null)
			name = "";
		if (secretName(name))
			return redactValue(value);
		String n = name.toLowerCase(Locale.ROOT);
		if (n.equals("as2_to") || n.endsWith(".as2_to"))
			return stripUserInfo(withoutAliasPassword(value));
		if (n.startsWith("pm.header.")) {
			int colon = value.indexOf(':');
			if (colon < 0)
				return stripUserInfo(value);
			String header = value.substring(0, colon);
			if (secretHeader(header))
				return header + ": " + REDACTED;
			// an AS2-To header carries the same alias password as as2_to
			if (header.trim().equalsIgnoreCase("as2-to"))
				return header + ":" + stripUserInfo(withoutAliasPassword(value.substring(colon + 1)));
		}
		return stripUserInfo(value);
	}

	/**
	 * An AS2 name of the form name-_-password with the part after the
	 * separator replaced by ***; other names are returned as they are.
	 *
	 * @param as2_name the as2_to value
	 * @return the value without the alias password
	 */
	static String withoutAliasPassword(String as2_name) {
		int x = as2_name.indexOf("-_-");
		return (x < 0) ? as2_name : as2_name.substring(0, x) + "-_-" + REDACTED;
	}

	/**
	 * A redacted copy of a message attribute map.
	 *
	 * @param attributes the attributes of a Message
	 * @param only a list of names to show, or null for all
	 * @return the redacted copy
	 */
	static Properties redactAttributes(Map attributes, String[] only) {
		Properties out = new Properties();
		if (attributes == null)
			return out;
		if (only != null) {
			for (int x = 0; x < only.length; x++) {
				Object v = attributes.get(only[x]);
				if (v != null)
					out.put(only[x], redactAttribute(only[x], v.toString()));
			}
			return out;
		}
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getKey() != null && e.getValue() != null)
				out.put(e.getKey().toString(), redactAttribute(e.getKey().toString(), e.getValue().toString()));
		}
		return out;
	}

	/**
	 * The attributes shown in a message listing.
	 */
	static final String[] SUMMARY_ATTRIBUTES = {
			"as2_from", "as2_to", "station", "remote_ip", "received_utc", "body_bytes", "size",
			"payload_count", "failure", "abort_reason", "held_reason", "delivery_error", "disposition",
			"released", "discarded", "duplicate_of", "detail", "attempts", "last_outcome", "http_status",
			"retry_after", "receipt_signed", "as2v2.held", "as2v2.delivery_detail", "as2v2.retry_at",
			"as2v2.retry_count", "as2v2.delivered_to", "as2v2.as2_from", "as2v2.as2_to", "as2v2.job",
			"as2v2.task", "as2v2.async_deadline" };

	static String stripUserInfo(String v) {
		return As2V2Log.stripUserInfo(v);
	}

	/**
	 * Strips user info from a list of texts that are echoed into an answer.
	 */
	static Vector safeTexts(Vector v) {
		Vector out = new Vector();
		for (int x = 0; (v != null) && (x < v.size()); x++)
			out.addElement(stripUserInfo(String.valueOf(v.elementAt(x))));
		return out;
	}

	// ---- as2v2_listMessages / as2v2_getMessage ---------------------------

	/**
	 * Lists store messages, filtered by direction, state and partner, up to
	 * a limit. Only the summary attributes are shown.
	 */
	private String listMessages(Properties data) throws Exception {
		MessageStore store = svc.store();
		if (store == null)
			throw new Refused(NOT_RUNNING);
		String direction = data.getProperty("direction", "").trim().toLowerCase(Locale.ROOT);
		final MessageStore.Direction dir;
		if (direction.equals("inbound"))
			dir = MessageStore.Direction.INBOUND;
		else if (direction.equals("outbound"))
			dir = MessageStore.Direction.OUTBOUND;
		else if (direction.equals("") || direction.equals("all"))
			dir = null;
		else
			throw new Refused("direction must be inbound, outbound or all");
		final Vector states = new Vector();
		String[] st = data.getProperty("state", "").split(",");
		for (int x = 0; x < st.length; x++)
			if (!st[x].trim().equals(""))
				states.addElement(st[x].trim().toUpperCase(Locale.ROOT));
		final String partner = data.getProperty("partner_id", "").trim();
		int limit = DEFAULT_LIMIT;
		String l = data.getProperty("limit", "").trim();
		if (!l.equals("")) {
			try {
				limit = Integer.parseInt(l);
			} catch (NumberFormatException e) {
				throw new Refused("limit must be a number from 1 to " + MAX_LIMIT);
			}
			if (limit <= 0)
				limit = DEFAULT_LIMIT;
			if (limit > MAX_LIMIT)
				limit = MAX_LIMIT;
		}
		Predicate<MessageStore.Message> filter = null;
		if ((dir != null) || (states.size() > 0) || (!partner.equals("")))
			filter = new Predicate<MessageStore.Message>() {
				public boolean test(MessageStore.Message m) {
					if (dir != null && m.direction() != dir)
						return false;
					if (states.size() > 0 && !states.contains(m.state().toUpperCase(Locale.ROOT)))
						return false;
					return partner.equals("") || partner.equals(m.partnerId());
				}
			};
		// one more than the limit tells "more" without counting the whole store
		List<MessageStore.Message> found = store.list(filter, limit + 1);
		boolean more = found.size() > limit;
		Vector messages = new Vector();
		for (int x = 0; x < found.size() && x < limit; x++)
			messages.addElement(messageJson(found.get(x), false));
		As2V2Json j = new As2V2Json().put("result", "ok").put("message", messages.size() + " message(s)");
		return j.put("count", messages.size()).put("limit", limit).put("more", more).put("messages", messages).toString();
	}

	/**
	 * One message record with all its attributes, redacted.
	 */
	private String getMessage(String uuid) throws Exception {
		MessageStore store = svc.store();
		if (store == null)
			throw new Refused(NOT_RUNNING);
		uuid = (uuid == null) ? "" : uuid.trim();
		if (uuid.equals(""))
			throw new Refused("uuid is required");
		MessageStore.Message m = store.get(uuid);
		if (m == null)
			throw new Refused("no message with this uuid");
		return new As2V2Json().put("result", "ok").put("message", "message " + m.state()).put("record", messageJson(m, true)).toString();
	}

	/**
	 * The JSON form of one record. Without full only SUMMARY_ATTRIBUTES
	 * appear and the dedupe key is left out.
	 */
	static As2V2Json messageJson(MessageStore.Message m, boolean full) {
		As2V2Json j = new As2V2Json().put("uuid", m.uuid());
		j.put("direction", m.direction() == MessageStore.Direction.INBOUND ? "inbound" : "outbound");
		j.put("partner_id", (m.partnerId() == null) ? "" : m.partnerId());
		j.put("message_id", (m.messageId() == null) ? "" : m.messageId());
		if (full)
			j.put("dedupe_key", (m.dedupeKey() == null) ? "" : m.dedupeKey());
		j.put("state", m.state());
		j.put("created", m.created()).put("created_utc", utc(m.created())).put("updated", m.updated()).put("updated_utc", utc(m.updated()));
		j.put("attributes", redactAttributes(m.attributes(), full ? null : SUMMARY_ATTRIBUTES));
		return j;
	}

	/**
	 * An epoch-ms rendered as an ISO-8601 UTC instant, or empty when it cannot be.
	 */
	static String utc(long ms) {
		try {
			return Instant.ofEpochMilli(ms).toString();
		} catch (Exception e) {
			return "";
		}
	}

	// ---- operator commands ---------------------------------------------------

	/**
	 * Runs an operator command (redeliver, release or discard) through the
	 * As2Endpoint, whose rules decide whether it is allowed.
	 *
	 * @param op the operator command
	 * @param uuid the message id
	 * @return the JSON answer of the command
	 */
	private String operate(String op, String uuid, Properties user_info, String admin_user) throws Exception {
		uuid = (uuid == null) ? "" : uuid.trim();
		if (uuid.equals(""))
			throw new Refused("uuid is required");
		As2Endpoint endpoint = svc.endpoint();
		MessageStore store = svc.store();
		if ((endpoint == null) || (store == null))
			throw new Refused(NOT_RUNNING);
		MessageStore.Message before = store.get(uuid);
		try {
			if (op.equals("redeliver"))
				endpoint.redeliver(uuid);
			else if (op.equals("release"))
				endpoint.release(uuid);
			else
				endpoint.discard(uuid);
		} catch (Exception e) {
			MessageStore.Message after = store.get(uuid);
			audit(admin_user, user_info, op + " " + As2V2Log.clean(uuid) + " failed: " + failureName(e));
			As2V2Json j = new As2V2Json().put("result", "error").put("message", operationError(op, e, before, after)).put("uuid", uuid);
			if (after != null)
				j.put("state", after.state());
			return j.toString();
		}
		MessageStore.Message after = store.get(uuid);
		String state = (after == null) ? "" : after.state();
		audit(admin_user, user_info, op + " " + As2V2Log.clean(uuid) + ": " + state);
		String done = op.equals("redeliver") ? "redelivered" : (op.equals("release") ? "released" : "discarded");
		return new As2V2Json().put("result", "ok").put("message", done + "; the message is " + state).put("uuid", uuid).put("state", state).toString();
	}

	/**
	 * The one-line answer of a failed operator command. When the command made
	 * a delivery attempt that left the message DELIVERY_FAILED, the answer says
	 * so; otherwise it names the failure.
	 *
	 * @param op the operator command
	 * @param t the failure
	 * @param before the message record before the command
	 * @param after the message record after the failure
	 * @return the error text
	 */
	static String operationError(String op, Throwable t, MessageStore.Message before, MessageStore.Message after) {
		// the message changed into (or within) DELIVERY_FAILED during this command
		boolean delivery_failed = !op.equals("discard") && after != null && "DELIVERY_FAILED".equals(after.state())
				&& (before == null || before.updated() != after.updated() || !before.state().equals(after.state()));
		if (delivery_failed)
			return op + ": the delivery failed (" + failureName(t) + "); the message is DELIVERY_FAILED and waits for another redeliver or a discard";
		if (t instanceof IllegalArgumentException)
			return op + ": no inbound message with this uuid";
		if (t instanceof IllegalStateException)
			return op + ": " + As2V2Log.clean(t.getMessage());
		if (t instanceof As2Exception) {
			String f = ((As2Exception) t).failure().name();
			if (f.equals("UNKNOWN_TRADING_RELATIONSHIP"))
				return op + " failed: " + f + " (the message's AS2 names no longer resolve to its partner and station)";
			if (f.equals("UNEXPECTED_PROCESSING_ERROR"))
				return op + " failed: " + f + " (the spooled message or its manifest is gone)";
			return op + " failed: " + f;
		}
		return op + " failed: " + t.getClass().getName();
	}

	/**
	 * A throwable as one token: the failure code of an As2Exception, the
	 * class name of anything else.
	 *
	 * @param t the failure
	 * @return the token
	 */
	static String failureName(Throwable t) {
		return (t instanceof As2Exception) ? ((As2Exception) t).failure().name() : t.getClass().getName();
	}

	// ---- as2v2_health ----------------------------------------------------

	/**
	 * The health summary of the service metrics.
	 */
	private String health() throws Exception {
		As2V2Json h = svc.metrics().health();
		// user info anywhere in the answer is stripped
		return stripUserInfo(new As2V2Json().put("result", "ok").put("message", "health").put("health", h).toString());
	}

	// ---- as2v2_unblock -----------------------------------------------------

	/**
	 * Lifts the throttle block of one IP address (resetting its failure count
	 * too), or of every address: ip=<address> or all.
	 *
	 * @param ip an IP address literal (IPv4 or IPv6), or all
	 * @return the JSON answer of the command
	 */
	private String unblock(String ip, Properties user_info, String admin_user) throws Exception {
		ip = (ip == null) ? "" : ip.trim();
		if (ip.equals(""))
			throw new Refused("ip is required: an IP address, or all");
		As2V2Throttle throttle = svc.throttle();
		if (ip.equalsIgnoreCase("all")) {
			throttle.clear();
			audit(admin_user, user_info, "lifted every throttle block");
			return As2V2Json.ok("every block was lifted");
		}
		String address = ipAddress(ip);
		if (address == null)
			throw new Refused("ip must be an IP address literal (IPv4 or IPv6) or all");
		boolean was_blocked = throttle.blocked(address);
		throttle.unblock(address);
		audit(admin_user, user_info, "lifted the throttle block of " + address + (was_blocked ? "" : " (it was not blocked)"));
		String message = was_blocked ? "the block of " + address + " was lifted" : address + " was not blocked; its failure count was reset";
		return new As2V2Json().put("result", "ok").put("message", message).put("ip", address).put("was_blocked", was_blocked).toString();
	}

	/**
	 * Canonicalizes an IP address literal: surrounding brackets and an IPv6
	 * zone id are dropped.
	 *
	 * @param ip the posted address
	 * @return the canonical address, or null when the input is not an IP literal
	 */
	static String ipAddress(String ip) {
		if (ip == null)
			return null;
		String v = ip.trim();
		if (v.startsWith("[") && v.endsWith("]"))
			v = v.substring(1, v.length() - 1);
		if (v.indexOf(':') >= 0 && v.indexOf('%') >= 0)
			v = v.substring(0, v.indexOf('%'));
		byte[] b = As2V2Registry.ipLiteral(v);
		if (b == null)
			return null;
		try {
			return InetAddress.getByAddress(b).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	// ---- shared ---------------------------------------------------------

	/**
	 * Writes one audit line: the admin user, the client address when known,
	 * and what was done -- never a secret.
	 *
	 * @param admin_user the admin user of the session
	 * @param user_info the session info of the admin user
	 * @param what a short description of the operation
	 */
	static void audit(String admin_user, Properties user_info, String what) {
		String ip = user_info == null ? "" : user_info.getProperty("user_ip", "");
		As2V2Log.log(1, "admin " + As2V2Log.clean(admin_user) + (ip.equals("") ? "" : " (" + As2V2Log.clean(ip) + ")") + ": " + what);
	}

	static String str(Properties p, String key) {
		Object o = (p == null) ? null : p.get(key);
		return (o instanceof String) ? (String) o : "";
	}

	static void addUnique(Vector v, String s) {
		if (!v.contains(s))
			v.addElement(s);
	}

	/**
	 * A refusal to act: its message is the answer text of the command.
	 */
	static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String message) {
			super(message);
		}
	}
}
