package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.server.AsyncMdnPolicy;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.StationConfig;

import branevik.server.ServerStatus;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Parsed, validated view of the AS2 v2 stations and partners kept in the
 * prefs.
 *
 * Anything with an error switches its station or partner off; an invalid
 * station also switches off its partners. Registry-wide problems (duplicate
 * IDs, the caps) show up in problems().
 *
 * The validate entry points check a single record for the admin tools and
 * answer with problem lines; lines starting with "warning:" switch nothing
 * off.
 */
public class As2V2Registry {
	/** Keys of a canonical station record. */
	public static final String[] STATION_KEYS = {"station_id", "as2_id", "enabled", "description", "mdn_sign_digest", "reporting_ua", "message_id_domain", "mdn_key_is_decrypt_key"};
	public static final String[] STATION_VECTOR_KEYS = {"decrypt_keys", "legacy_aliases"};
	public static final String[] STATION_PROPERTIES_KEYS = {"mdn_key"};
	public static final String[] KEY_KEYS = {"keystore_path", "keystore_format", "keystore_pass", "alias", "key_pass"};
	/** legacy_aliases: alias users with their PBKDF2SHA256 verifiers;
	 * entries without a user or such a verifier are skipped. */
	public static final String[] ALIAS_KEYS = {"alias_user", "verifier", "expires", "created"};
	public static final String[] PARTNER_KEYS = {"partner_id", "station_id", "as2_id", "enabled", "description", "pin_by_key", "crypto_policy", "require_signed", "require_encrypted", "max_message_mb", "allow_large_without_prebody_auth", "mic_include_headers_bare", "lenient_recipient_match", "async_mdn_policy", "async_mdn_url", "async_allow_private", "async_ack_status", "prefer_signer_digest_mic", "unwrap_legacy_mixed", "legacy_branevik", "basic_user", "basic_verifier", "claim_on_shared_url", "allow_shared_cert"};
	public static final String[] PARTNER_STRING_VECTOR_KEYS = {"sign_certs", "receipt_certs", "async_mdn_allow", "allowed_ports", "tls_client_sha256"};
	public static final String[] PARTNER_VECTOR_KEYS = {"ip_allow", "routes"};
	public static final String[] IP_KEYS = {"type", "start_ip", "stop_ip"};
	/** Keys of one route entry. */
	public static final String[] ROUTE_KEYS = {"target", "user_group", "username", "path", "filename_regex", "content_type_regex", "min_bytes", "max_bytes", "collision", "continue", "hold_reason"};

	/** <id>: 1 to 64 of A-Z, a-z, 0-9, '_' and '-'. */
	public static final Pattern ID = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
	/** At most 500 partners. */
	public static final int MAX_PARTNERS = 500;
	/** At most 100 stations. */
	public static final int MAX_STATIONS = 100;

	/**
	 * A validated station: the canonical prefs record, the built config
	 * (null when loading failed or was not done) and the problems found.
	 */
	public static final class Station {
		public String id = "";
		public String as2_id = "";
		public boolean enabled = false;
		public String description = "";
		public StationConfig config = null;
		public Vector errors = new Vector(); // of String
		public Vector aliases = new Vector(); // of Alias
		public Properties raw = new Properties(); // canonical prefs record
	}

	/**
	 * A validated partner: record, config and problems. Any error switches
	 * the partner off. allowed_ports are port scopes: a server item name, or
	 * ip:port.
	 */
	public static final class Partner {
		public String id = "";
		public String station_id = "";
		public String as2_id = "";
		public boolean enabled = false;
		public String description = "";
		public PartnerConfig config = null;
		public Vector errors = new Vector(); // of String
		public Vector allowed_ports = new Vector(); // of String scopes
		public Vector ip_allow = new Vector(); // of Properties (type, start_ip, stop_ip), entry order
		public String basic_user = ""; // optional HTTP Basic login for the sending system
		public String basic_verifier = ""; // PBKDF2SHA256 verifier of the Basic password
		public Vector tls_pins = new Vector(); // of String (SHA-256 hex, deduplicated)
		public Vector routes = new Vector(); // of Route (order of appearance)
		/** Kept beside the config; not part of PartnerConfig. */
		public boolean claim_on_shared_url = false;
		/** Needs the station to sign receipts with its decryption key; also
		 * turns on prefer_signer_digest_mic and unwrap_legacy_mixed. */
		public boolean legacy_branevik = false;
		public Properties raw = new Properties(); // canonical prefs record
	}

	/**
	 * One router entry. target: user_vfs (delivery to user_group/username
	 * under path) or hold.
	 */
	public static final class Route {
		public String target = "user_vfs";
		public String user_group = "";
		public String username = "";
		public String path = "/";
		public Pattern filename_regex = null;
		public Pattern content_type_regex = null;
		public long min_bytes = 0;
		public long max_bytes = -1; // -1: no upper limit
		public String collision = "unique"; // unique / overwrite / reject
		public boolean cont = false; // the "continue" key
		public String hold_reason = "";
	}

	/** One legacy_aliases entry of a station. */
	public static final class Alias {
		public String alias_user = "";
		public String verifier = "";
		public long expires = 0;
		public long created = 0;
	}

	/** Validated stations, in prefs order. */
	Vector station_list = new Vector();
	/** Validated partners, in prefs order. */
	Vector partner_list = new Vector();
	/** Registry-wide problems (duplicate IDs, the caps). */
	Vector problems = new Vector(); // of String

	private static final long MIB = 1024 * 1024;
	private static final String VERIFIER_PREFIX = "PBKDF2SHA256:";

	/** Station defaults; anything missing from the record reads as its default. */
	private static final String[][] STATION_DEFAULTS = {
			{"enabled", "true"},
			{"mdn_sign_digest", ""},
			{"mdn_key_is_decrypt_key", "false"}};

	/** Partner defaults, same rule. */
	private static final String[][] PARTNER_DEFAULTS = {
			{"enabled", "true"},
			{"pin_by_key", "false"},
			{"crypto_policy", "compat"},
			{"require_signed", "true"},
			{"require_encrypted", "false"},
			{"max_message_mb", "2048"},
			{"allow_large_without_prebody_auth", "false"},
			{"mic_include_headers_bare", "false"},
			{"lenient_recipient_match", "false"},
			{"async_mdn_policy", "reject"},
			{"async_mdn_url", ""},
			{"async_allow_private", "false"},
			{"async_ack_status", "200"},
			{"prefer_signer_digest_mic", "false"},
			{"unwrap_legacy_mixed", "false"},
			{"legacy_branevik", "false"},
			{"basic_user", ""},
			{"basic_verifier", ""},
			{"claim_on_shared_url", "false"},
			{"allow_shared_cert", "false"}};

	private static final String[][] ROUTE_DEFAULTS = {
			{"target", "user_vfs"},
			{"path", "/"},
			{"collision", "unique"},
			{"continue", "false"},
			{"min_bytes", "0"},
			{"max_bytes", ""}};

	/**
	 * Reads the stored stations and partners and validates them. Entries
	 * with problems are switched off. The whole parse is guarded: on any
	 * failure everything is off and the registry says so in its problems.
	 */
	public static As2V2Registry parse(Vector stations, Vector partners, As2V2Keys keys) {
		As2V2Registry r = new As2V2Registry();
		try {
			r.build(stations, partners, keys);
		}
		catch (Throwable t) {
			As2V2Log.log(1, t);
			r = new As2V2Registry();
			r.problems.add("the registry could not be read ("+t.getClass().getName()+"); every station and partner is off");
		}
		return r;
	}

	/** An empty registry (knows no stations and no partners). */
	public static As2V2Registry empty() {
		return new As2V2Registry();
	}

	public Station station(String station_id) {
		if (station_id==null) return null;
		for (int x=0; x<station_list.size(); x++) {
			Station s = (Station)station_list.elementAt(x);
			if (station_id.equals(s.id)) return s;
		}
		return null;
	}

	public Partner partner(String partner_id) {
		if (partner_id==null) return null;
		for (int x=0; x<partner_list.size(); x++) {
			Partner p = (Partner)partner_list.elementAt(x);
			if (partner_id.equals(p.id)) return p;
		}
		return null;
	}

	/** Station by our AS2 ID. */
	public Station stationByAs2Id(String as2_id) {
		if (as2_id==null) return null;
		for (int x=0; x<station_list.size(); x++) {
			Station s = (Station)station_list.elementAt(x);
			if (as2_id.equals(s.as2_id)) return s;
		}
		return null;
	}

	/** Partner of a station by the sender's AS2 ID. */
	public Partner partnerFor(String station_id, String as2_from) {
		if (station_id==null || as2_from==null) return null;
		for (int x=0; x<partner_list.size(); x++) {
			Partner p = (Partner)partner_list.elementAt(x);
			if (station_id.equals(p.station_id) && as2_from.equals(p.as2_id))
				return p;
		}
		return null;
	}

	public Vector stations() {
		return new Vector(station_list);
	}

	public Vector partners() {
		return new Vector(partner_list);
	}

	/** Registry-wide problems (duplicate IDs, the caps). */
	public Vector problems() {
		return new Vector(problems);
	}

	// ---------- canonical form ----------

	/**
	 * Copies one station record into the canonical shape: every known key,
	 * defaults for missing ones, key records normalized, unknown keys
	 * dropped.
	 */
	public static Properties canonicalStation(Properties in) {
		if (in==null) in = new Properties();
		Properties out = new Properties();
		strings(in, out, STATION_KEYS, STATION_DEFAULTS);
		out.put("decrypt_keys", propertiesVector(get(in, "decrypt_keys"), KEY_KEYS, null));
		out.put("legacy_aliases", propertiesVector(get(in, "legacy_aliases"), ALIAS_KEYS, null));
		out.put("mdn_key", properties(get(in, "mdn_key"), KEY_KEYS, null));
		return out;
	}

	/** Copies one partner record into the canonical shape: every known key,
	 * string lists, ip_allow entries and routes normalized, unknown keys
	 * dropped. */
	public static Properties canonicalPartner(Properties in) {
		if (in==null) in = new Properties();
		Properties out = new Properties();
		strings(in, out, PARTNER_KEYS, PARTNER_DEFAULTS);
		for (int x=0; x<PARTNER_STRING_VECTOR_KEYS.length; x++)
			out.put(PARTNER_STRING_VECTOR_KEYS[x], stringVector(get(in, PARTNER_STRING_VECTOR_KEYS[x])));
		out.put("ip_allow", propertiesVector(get(in, "ip_allow"), IP_KEYS, null));
		out.put("routes", propertiesVector(get(in, "routes"), ROUTE_KEYS, ROUTE_DEFAULTS));
		return out;
	}

	// ---------- validation entry points ----------

	/**
	 * Validates one station record and loads its keys; returns the problems
	 * found. Never throws: any exception becomes a problem line.
	 */
	public static Vector validateStation(Properties station, As2V2Keys keys) {
		Vector problems = new Vector();
		try {
			Properties raw = canonicalStation(station);
			Station s = readStation(raw);
			loadStation(s, keys!=null ? keys : new As2V2Keys());
			problems.addAll(s.errors);
			if (!s.as2_id.equals(s.as2_id.trim())) problems.add("as2_id must not start or end with a space (prefs.XML trims every value)");
			if (((Vector)raw.get("decrypt_keys")).size()==0) problems.add("warning: no decrypt_keys: encrypted messages to this station cannot be read");
			if (! bool(raw, "mdn_key_is_decrypt_key", false, null)) {
				if (str(properties(raw.get("mdn_key"), KEY_KEYS, null), "keystore_path").trim().equals("")) problems.add("warning: no mdn_key: receipts are not signed (partners that ask for signed receipts may refuse them)");
			}
			String domain = str(raw, "message_id_domain");
			if (! domain.equals("") && !Pattern.compile("[A-Za-z0-9.\\-]+").matcher(domain).matches())
				problems.add("warning: message_id_domain keeps only A-Z, a-z, 0-9, '.' and '-'; the rest is left out of Message-IDs");
			// Certificate expiry is only checked here, not when the keys are loaded.
			if (s.config!=null) {
				Vector seen = new Vector();
				for (int x=0; x<s.config.decryptionKeys().size(); x++)
					expiry(((DecryptionKey)s.config.decryptionKeys().get(x)).certificate(), "decryption certificate", seen, problems);
				if (s.config.mdnSignCert()!=null) expiry(s.config.mdnSignCert(), "receipt signing certificate", seen, problems);
			}
		}
		catch (Throwable t) {
			problems.add("the station could not be validated ("+t.getClass().getName()+")");
		}
		return problems;
	}

	/**
	 * Validates one partner record with its certificates against the
	 * stations and partners of the current registry (null: an empty one)
	 * and the listener ports; returns the problems found.
	 */
	public static Vector validatePartner(Properties partner, As2V2Registry current, As2V2Keys keys) {
		if (current==null) current = empty();
		Vector problems = new Vector();
		Properties raw = canonicalPartner(partner);
		PartnerWork w = readPartner(raw, true);
		Partner p = w.p;
		problems.addAll(p.errors);
		if (!p.as2_id.equals(p.as2_id.trim())) problems.add("as2_id must not start or end with a space (prefs.XML trims every value)");
		Station st = current.station(p.station_id);
		if (st==null) problems.add("station "+As2V2Log.clean(p.station_id)+" does not exist");
		else if (st.errors.size()>0) problems.add("warning: station "+st.id+" is invalid, so this partner stays off until it is fixed");
		else if (!st.enabled) problems.add("warning: station "+st.id+" is switched off, so this partner stays off");
		boolean known = false;
		Vector others = current.partners();
		for (int x=0; x<others.size(); x++) {
			Partner o = (Partner)others.elementAt(x);
			if (o.id.equals(p.id)) known = true;
			else if (o.station_id.equals(p.station_id) && o.as2_id.equals(p.as2_id))
				problems.add("partner "+o.id+" of station "+o.station_id+" already has the AS2 ID "+As2V2Log.clean(p.as2_id));
		}
		// The cap only counts for a partner the registry does not know yet.
		if (!known && others.size()>=MAX_PARTNERS) problems.add("at most "+MAX_PARTNERS+" partners");
		if (p.legacy_branevik && st!=null && !legacyReceiptKey(st))
			problems.add("legacy_branevik needs station "+st.id+" to sign receipts with its decryption key (mdn_key_is_decrypt_key=true)");
		sharedCertificates(w, raw, others, problems);
		Vector sign = (Vector)raw.get("sign_certs");
		if (sign.size()==0)
			problems.add("warning: no sign_certs: signed messages and receipts from this partner cannot be verified");
		if (bool(raw, "allow_large_without_prebody_auth", false, null))
			problems.add("warning: allow_large_without_prebody_auth lets a sender that passed no pre-body check send up to max_message_mb before its signature is checked");
		ports(p, bool(raw, "require_signed", true, null), bool(raw, "require_encrypted", false, null), problems);
		for (int x=0; x<p.ip_allow.size(); x++) {
			Properties ip = (Properties)p.ip_allow.elementAt(x);
			String start = ip.getProperty("start_ip", "");
			if (start.indexOf(':')>=0 && !start.equals(ip.getProperty("stop_ip", ""))
					&& !Character.isDigit(start.charAt(0)))
				problems.add("warning: ip_allow entry "+(x+1)+": Common.check_ip matches an IPv6 range whose start begins with a letter as its start address only");
		}
		if (p.routes.size()==0) problems.add("warning: no routes: every message of this partner is held");
		for (int x=0; x<p.routes.size(); x++) {
			Route r = (Route)p.routes.elementAt(x);
			if (r.target.equals("user_vfs") && !r.user_group.equals("") && !r.username.equals("")) {
				Vector v = As2V2Delivery.checkDeliveryUser(r.user_group, r.username);
				for (int y=0; v!=null && y<v.size(); y++)
					problems.add("route "+(x+1)+": "+v.elementAt(y));
			}
		}
		return problems;
	}

	// ---------- build ----------

	/**
	 * Two passes: stations first (records, duplicates, then keys), then
	 * partners (records, duplicates, their station, shared certificates).
	 * Anything with errors ends up switched off.
	 */
	private void build(Vector stations, Vector partners, As2V2Keys keys) {
		// Without keys only the records are checked; keys and configs are not loaded.
		boolean full = keys!=null;
		if (stations==null) stations = new Vector();
		if (partners==null) partners = new Vector();
		Vector flags = new Vector();
		for (int x=0; x<stations.size(); x++) {
			Object o = stations.elementAt(x);
			if (!(o instanceof Properties)) {problems.add("as2v2_stations entry "+(x+1)+" is not a properties entry; ignored"); continue;}
			Station s = readStation(canonicalStation((Properties)o));
			if (station_list.size()>=MAX_STATIONS)
				s.errors.add("more than "+MAX_STATIONS+" stations; this one is ignored");
			flags.addElement(Boolean.valueOf(s.enabled));
			station_list.addElement(s);
		}
		if (station_list.size()>MAX_STATIONS) problems.add("more than "+MAX_STATIONS+" stations: the ones after the first "+MAX_STATIONS+" are off");
		Properties id_count = new Properties();
		Properties as2_count = new Properties();
		for (int x=0; x<station_list.size(); x++) {
			Station s = (Station)station_list.elementAt(x);
			count(id_count, s.id);
			count(as2_count, s.as2_id);
		}
		for (int x=0; x<station_list.size(); x++) {
			Station s = (Station)station_list.elementAt(x);
			if (count(id_count, s.id, 0)>1) {s.errors.add("station_id "+s.id+" is used by more than one station"); addOnce(problems, "duplicate station_id "+s.id);}
			if (count(as2_count, s.as2_id, 0)>1) {s.errors.add("AS2 ID "+As2V2Log.clean(s.as2_id)+" is used by more than one station"); addOnce(problems, "duplicate station AS2 ID "+As2V2Log.clean(s.as2_id));}
		}
		for (int x=0; x<station_list.size(); x++) {
			Station s = (Station)station_list.elementAt(x);
			if (full && s.errors.size()==0) loadStation(s, keys);
			// An invalid station keeps no config.
			if (s.errors.size()>0) s.config = null;
			s.enabled = ((Boolean)flags.elementAt(x)).booleanValue() && s.errors.size()==0 && (!full || s.config!=null);
		}
		// Partners: duplicate IDs and AS2 ID pairs put an error on every entry involved.
		Vector work = new Vector();
		for (int x=0; x<partners.size(); x++) {
			Object o = partners.elementAt(x);
			if (!(o instanceof Properties)) {problems.add("as2v2_partners entry "+(x+1)+" is not a properties entry; ignored"); continue;}
			PartnerWork w = readPartner(canonicalPartner((Properties)o), full);
			if (work.size()>=MAX_PARTNERS)
				w.p.errors.add("more than "+MAX_PARTNERS+" partners; this one is ignored");
			work.addElement(w);
			partner_list.addElement(w.p);
		}
		if (partner_list.size()>MAX_PARTNERS) problems.add("more than "+MAX_PARTNERS+" partners: the ones after the first "+MAX_PARTNERS+" are off");
		Properties pid_count = new Properties();
		Properties pair_count = new Properties();
		for (int x=0; x<work.size(); x++) {
			Partner p = ((PartnerWork)work.elementAt(x)).p;
			count(pid_count, p.id);
			String pair = pairKey(p);
			if (pair!=null) count(pair_count, pair);
		}
		for (int x=0; x<work.size(); x++) {
			PartnerWork w = (PartnerWork)work.elementAt(x);
			Partner p = w.p;
			if (count(pid_count, p.id, 0)>1) {p.errors.add("partner_id "+p.id+" is used by more than one partner"); addOnce(problems, "duplicate partner_id "+p.id);}
			String pair = pairKey(p);
			if (pair!=null && count(pair_count, pair, 0)>1) {
				p.errors.add("another partner of station "+p.station_id+" has the AS2 ID "+As2V2Log.clean(p.as2_id));
				addOnce(problems, "duplicate AS2 ID pair "+As2V2Log.clean(pair.replace('\n', '/')));
			}
			Station st = station(p.station_id);
			if (st==null) p.errors.add("station "+As2V2Log.clean(p.station_id)+" does not exist");
			else if (st.errors.size()>0) p.errors.add("station "+st.id+" is invalid");
			else if (full && p.legacy_branevik && !legacyReceiptKey(st))
				// readPartner does not know the station, so this is checked here.
				p.errors.add("legacy_branevik needs station "+st.id+" to sign receipts with its decryption key (mdn_key_is_decrypt_key=true)");
		}
		if (full) sharedCertificates(work);
		for (int x=0; x<work.size(); x++) {
			PartnerWork w = (PartnerWork)work.elementAt(x);
			Partner p = w.p;
			Station st = station(p.station_id);
			p.enabled = w.flag && p.errors.size()==0 && st!=null && st.enabled && (!full || w.config!=null);
			p.config = null;
			if (full && p.errors.size()==0 && w.config!=null) p.config = w.config.withEnabled(p.enabled);
		}
		// Invalid entries are logged with their errors.
		for (int x=0; full && x<station_list.size(); x++) {
			Station s = (Station)station_list.elementAt(x);
			if (s.errors.size()>0) As2V2Log.log(1, "AS2 v2 station "+text(s.id)+" is invalid: "+text(s.errors.toString()));
		}
		for (int x=0; full && x<partner_list.size(); x++) {
			Partner p = (Partner)partner_list.elementAt(x);
			if (p.errors.size()>0) As2V2Log.log(1, "AS2 v2 partner "+text(p.id)+" is invalid: "+text(p.errors.toString()));
		}
	}

	/** Reads and checks one station record (no keys). */
	private static Station readStation(Properties raw) {
		Station s = new Station();
		s.raw = raw;
		s.id = str(raw, "station_id");
		s.as2_id = str(raw, "as2_id");
		s.description = str(raw, "description");
		if (!ID.matcher(s.id).matches())
			s.errors.add("station_id must be 1 to 64 of A-Z, a-z, 0-9, '_' and '-'");
		if (!As2Ids.isValid(s.as2_id))
			s.errors.add("as2_id must be 1 to 128 printable US-ASCII characters");
		s.enabled = bool(raw, "enabled", true, s.errors);
		bool(raw, "mdn_key_is_decrypt_key", false, s.errors);
		String digest = str(raw, "mdn_sign_digest").trim();
		if (!digest.equals("") && DigestAlg.fromName(digest)==null)
			s.errors.add("mdn_sign_digest "+As2V2Log.clean(digest)+" is not a known digest (sha-256, sha-384, sha-512, ...)");
		Vector aliases = (Vector)raw.get("legacy_aliases");
		for (int x=0; x<aliases.size(); x++) {
			Properties a = (Properties)aliases.elementAt(x);
			Alias alias = new Alias();
			alias.alias_user = str(a, "alias_user").trim();
			alias.verifier = str(a, "verifier").trim();
			if (alias.alias_user.equals("") || !alias.verifier.startsWith(VERIFIER_PREFIX)) continue;
			alias.expires = epoch(str(a, "expires"), 1);
			alias.created = epoch(str(a, "created"), 0);
			s.aliases.addElement(alias);
		}
		return s;
	}

	/** Loads the station's keys and builds its config; every problem is
	 * added to s.errors. Decryption keys must be RSA. With
	 * mdn_key_is_decrypt_key the first decryption key signs the receipts. */
	private static void loadStation(Station s, As2V2Keys keys) {
		Properties raw = s.raw;
		List<DecryptionKey> decryption = new ArrayList<DecryptionKey>();
		Vector dk = (Vector)raw.get("decrypt_keys");
		for (int x=0; x<dk.size(); x++) {
			Properties k = (Properties)dk.elementAt(x);
			if (str(k, "keystore_path").trim().equals("")) {
				s.errors.add("decrypt_keys entry "+(x+1)+": keystore_path is empty");
				continue;
			}
			try {
				As2V2Keys.Entry e = keys.load(k);
				if (! "RSA".equalsIgnoreCase(e.key.getAlgorithm()))
					s.errors.add("decrypt_keys entry "+(x+1)+": the key is "+e.key.getAlgorithm()+", but AS2 decryption keys must be RSA");
				else
					decryption.add(new DecryptionKey(e.certificate, e.key));
			}
			catch (Exception e) {
				s.errors.add("decrypt_keys entry "+(x+1)+": "+text(e.getMessage()));
			}
		}
		PrivateKey sign_key = null;
		X509Certificate sign_cert = null;
		if (bool(raw, "mdn_key_is_decrypt_key", false, null)) {
			if (decryption.size()>0) {
				sign_key = decryption.get(0).privateKey();
				sign_cert = decryption.get(0).certificate();
			}
			else if (dk.size()==0)
				s.errors.add("mdn_key_is_decrypt_key=true needs a decryption key");
		}
		else {
			Properties mk = (Properties)raw.get("mdn_key");
			if (!str(mk, "keystore_path").trim().equals("")) {
				try {
					As2V2Keys.Entry e = keys.load(mk);
					sign_key = e.key;
					sign_cert = e.certificate;
				}
				catch (Exception e) {
					s.errors.add("mdn_key: "+text(e.getMessage()));
				}
			}
		}
		// Empty mdn_sign_digest leaves the sign options to StationConfig.
		SignOptions options = null;
		String digest = str(raw, "mdn_sign_digest").trim();
		if (!digest.equals("")) {
			DigestAlg d = DigestAlg.fromName(digest);
			if (d!=null) options = SignOptions.defaults(d);
		}
		if (s.errors.size()>0) return;
		String ua = str(raw, "reporting_ua").trim();
		String domain = str(raw, "message_id_domain").trim();
		try {
			StationConfig c = new StationConfig(s.id, s.as2_id, decryption, sign_key, sign_cert,
					options, ua.equals("") ? null : ua, domain.equals("") ? null : domain);
			c.validate();
			s.config = c;
		}
		catch (As2Exception e) {s.errors.add(text(e.getMessage()));}
		catch (IllegalArgumentException e) {s.errors.add(text(e.getMessage()));}
	}

	/** Result of reading one partner record. */
	private static final class PartnerWork {
		Partner p = null;
		boolean flag = true;
		boolean allow_shared = false; // explicitly admitted shared signing certificate
		Vector sign_fingerprints = new Vector(); // of String (SHA-256 hex)
		PartnerConfig config = null;
	}

	/** Reads and checks one partner record; with full, also its
	 * certificates and config. */
	private static PartnerWork readPartner(Properties raw, boolean full) {
		PartnerWork w = new PartnerWork();
		Partner p = new Partner();
		w.p = p;
		p.raw = raw;
		Vector errors = p.errors;
		p.id = str(raw, "partner_id");
		p.station_id = str(raw, "station_id");
		p.as2_id = str(raw, "as2_id");
		p.description = str(raw, "description");
		if (!ID.matcher(p.id).matches())
			errors.add("partner_id must be 1 to 64 of A-Z, a-z, 0-9, '_' and '-'");
		if (!ID.matcher(p.station_id).matches())
			errors.add("station_id must name a station (1 to 64 of A-Z, a-z, 0-9, '_' and '-')");
		if (!As2Ids.isValid(p.as2_id))
			errors.add("as2_id must be 1 to 128 printable US-ASCII characters");
		w.flag = bool(raw, "enabled", true, errors);
		boolean pin_by_key = bool(raw, "pin_by_key", false, errors);
		boolean require_signed = bool(raw, "require_signed", true, errors);
		boolean require_encrypted = bool(raw, "require_encrypted", false, errors);
		boolean allow_large = bool(raw, "allow_large_without_prebody_auth", false, errors);
		boolean mic_bare = bool(raw, "mic_include_headers_bare", false, errors);
		boolean lenient = bool(raw, "lenient_recipient_match", false, errors);
		boolean allow_private = bool(raw, "async_allow_private", false, errors);
		boolean prefer_signer = bool(raw, "prefer_signer_digest_mic", false, errors);
		boolean unwrap = bool(raw, "unwrap_legacy_mixed", false, errors);
		p.legacy_branevik = bool(raw, "legacy_branevik", false, errors);
		p.claim_on_shared_url = bool(raw, "claim_on_shared_url", false, errors);
		w.allow_shared = bool(raw, "allow_shared_cert", false, errors);
		CryptoPolicy policy = CryptoPolicy.COMPAT;
		try {policy = CryptoPolicy.parse(str(raw, "crypto_policy"));}
		catch (IllegalArgumentException e) {errors.add("crypto_policy must be modern, compat or legacy");}
		long max_mb = number(raw, "max_message_mb", 2048, 1, 8796093022207L, errors);
		long ack = number(raw, "async_ack_status", 200, 200, 299, errors);
		AsyncMdnPolicy async = asyncPolicy(raw, allow_private, errors);
		for (Object o : (Vector)raw.get("allowed_ports")) {
			String scope = o.toString().trim();
			if (!scope.equals("") && p.allowed_ports.indexOf(scope)<0) p.allowed_ports.addElement(scope);
		}
		// An allow-all entry makes the IP gate weak, whatever else is listed.
		boolean ip_strong = false;
		Vector ips = (Vector)raw.get("ip_allow");
		for (int x=0; x<ips.size(); x++) {
			Properties ip = ipEntry((Properties)ips.elementAt(x), x+1, errors);
			if (ip!=null) {
				p.ip_allow.addElement(ip);
				if (! allowsAll(ip)) ip_strong = true;
			}
		}
		if (ip_strong) for (int x=0; x<p.ip_allow.size(); x++)
			if (allowsAll((Properties)p.ip_allow.elementAt(x))) ip_strong = false;
		String basic_user = str(raw, "basic_user");
		String verifier = str(raw, "basic_verifier").trim();
		if (!basic_user.equals("")) {
			// ':' separates user and password in HTTP Basic.
			if (basic_user.indexOf(':')>=0) errors.add("basic_user must not contain ':'");
			if (!verifier.startsWith(VERIFIER_PREFIX) || verifier.length()<=VERIFIER_PREFIX.length())
				errors.add("basic_user needs a basic_verifier (set the Basic password)");
			p.basic_user = basic_user;
			p.basic_verifier = verifier;
		}
		Vector pins = (Vector)raw.get("tls_client_sha256");
		for (int x=0; x<pins.size(); x++) {
			String pin = pin(pins.elementAt(x).toString());
			if (pin.equals("")) continue;
			if (!Pattern.compile("[0-9a-f]{64}").matcher(pin).matches()) errors.add("tls_client_sha256 entry "+(x+1)+" is not a SHA-256 hex value");
			else if (p.tls_pins.indexOf(pin)<0) p.tls_pins.addElement(pin);
		}
		// Unsigned messages only behind a strong pre-body gate and with encryption.
		if (!require_signed) {
			boolean strong = ip_strong || !p.basic_user.equals("") || p.tls_pins.size()>0;
			if (!strong) errors.add("require_signed=false needs a strong pre-body gate: ip_allow (not allow-all), basic_user or tls_client_sha256");
			if (!require_encrypted) errors.add("require_signed=false needs require_encrypted=true");
		}
		Vector routes = (Vector)raw.get("routes");
		for (int x=0; x<routes.size(); x++) {
			Route r = route((Properties)routes.elementAt(x), x+1, errors);
			if (r!=null) p.routes.addElement(r);
		}
		if (!full) return w;
		List<X509Certificate> sign = certificates(raw, "sign_certs", errors);
		List<X509Certificate> receipt = certificates(raw, "receipt_certs", errors);
		for (int x=0; x<sign.size(); x++) {
			try {w.sign_fingerprints.addElement(As2V2Keys.sha256Hex(sign.get(x).getEncoded()));}
			catch (Exception e) {errors.add("sign_certs: a certificate cannot be encoded");}
		}
		if (errors.size()>0 || async==null) return w;
		try {
			w.config = new PartnerConfig(p.id, p.as2_id, sign, pin_by_key, policy, require_signed, require_encrypted,
					max_mb*MIB, allow_large, mic_bare, lenient, async, true, (int)ack, receipt,
					prefer_signer || p.legacy_branevik, unwrap || p.legacy_branevik);
			p.config = w.config;
		}
		catch (IllegalArgumentException e) {errors.add(text(e.getMessage()));}
		return w;
	}

	/** Async MDN policy from the partner record: reject (default),
	 * allowlist or configured. null after an error. */
	private static AsyncMdnPolicy asyncPolicy(Properties raw, boolean allow_private, Vector errors) {
		String mode = str(raw, "async_mdn_policy").trim().toLowerCase();
		try {
			if (mode.equals("") || mode.equals("reject")) return AsyncMdnPolicy.reject();
			if (mode.equals("allowlist")) {
				List<String> prefixes = new ArrayList<String>();
				for (Object o : (Vector)raw.get("async_mdn_allow")) {
					String s = o.toString().trim();
					if (!s.equals("")) prefixes.add(s);
				}
				if (prefixes.size()==0) {
					errors.add("async_mdn_policy=allowlist needs at least one async_mdn_allow prefix");
					return null;
				}
				if (allow_private)
					return new AsyncMdnPolicy(AsyncMdnPolicy.Mode.ALLOWLIST, new DestinationGuard(prefixes, true), null);
				return AsyncMdnPolicy.allowlist(prefixes);
			}
			if (mode.equals("configured"))
				return AsyncMdnPolicy.configured(str(raw, "async_mdn_url").trim(), allow_private);
			errors.add("async_mdn_policy must be reject, allowlist or configured");
		}
		catch (IllegalArgumentException e) {
			errors.add("async_mdn_policy "+text(mode)+": "+text(e.getMessage()));
		}
		return null;
	}

	/** One ip_allow entry: type A/D and start_ip/stop_ip IP address
	 * literals, returned in canonical text form (stop_ip defaults to
	 * start_ip). null after an error. */
	private static Properties ipEntry(Properties in, int n, Vector errors) {
		String type = str(in, "type").trim().toUpperCase();
		String start = str(in, "start_ip").trim();
		String stop = str(in, "stop_ip").trim();
		if (stop.equals("")) stop = start;
		if (!type.equals("A") && !type.equals("D")) {
			errors.add("ip_allow entry "+n+": type must be A (allow) or D (deny)");
			return null;
		}
		byte[] a = ipLiteral(start);
		byte[] b = ipLiteral(stop);
		if (a==null || b==null) {
			errors.add("ip_allow entry "+n+": start_ip and stop_ip must be IP address literals (no host names, no CIDR)");
			return null;
		}
		if (a.length!=b.length) {
			errors.add("ip_allow entry "+n+": start_ip and stop_ip must both be IPv4 or both IPv6");
			return null;
		}
		if (compare(a, b)>0) {
			errors.add("ip_allow entry "+n+": start_ip is after stop_ip");
			return null;
		}
		Properties out = new Properties();
		out.put("type", type);
		out.put("start_ip", format(a));
		out.put("stop_ip", format(b));
		return out;
	}

	/** An allow entry covering every address: start all zero bytes, stop all 0xff bytes. */
	private static boolean allowsAll(Properties ip) {
		if (! ip.getProperty("type", "").equals("A")) return false;
		byte[] a = ipLiteral(ip.getProperty("start_ip", ""));
		byte[] b = ipLiteral(ip.getProperty("stop_ip", ""));
		if (a==null || b==null) return false;
		for (int x=0; x<a.length; x++) if (a[x]!=0) return false;
		for (int x=0; x<b.length; x++) if (b[x]!=(byte)0xff) return false;
		return true;
	}

	/** Parses an IPv4 (4 bytes) or IPv6 (16 bytes) address literal; null
	 * when the text is no literal (no host names, no CIDR). */
	static byte[] ipLiteral(String s) {
		if (s==null || s.equals("")) return null;
		if (s.indexOf(':')<0) {
			// IPv4: 4 groups of 1-3 decimal digits, each at most 255
			String[] parts = s.split("\\.", -1);
			if (parts.length!=4) return null;
			byte[] b = new byte[4];
			for (int x=0; x<4; x++) {
				if (parts[x].length()<1 || parts[x].length()>3) return null;
				for (int y=0; y<parts[x].length(); y++)
					if (!Character.isDigit(parts[x].charAt(y)) || parts[x].charAt(y)>'9') return null;
				int n = Integer.parseInt(parts[x]);
				if (n>255) return null;
				b[x] = (byte)n;
			}
			return b;
		}
		// IPv6: only hex digits, ':' and '.' reach InetAddress, so no host name is looked up
		char first = s.charAt(0);
		if (Character.digit(first, 16)<0 && first!=':') return null;
		for (int x=0; x<s.length(); x++) {
			char c = s.charAt(x);
			if (Character.digit(c, 16)<0 && c!=':' && c!='.') return null;
			if (c>'f' && c!=':') return null;
		}
		try {
			return java.net.InetAddress.getByName(s).getAddress();
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Canonical text form of an address: dotted quad for IPv4, eight
	 * zero-padded lowercase hex groups for IPv6. */
	private static String format(byte[] b) {
		StringBuffer sb = new StringBuffer();
		if (b.length==4) {
			for (int x=0; x<4; x++) sb.append(x==0 ? "" : ".").append(b[x] & 0xff);
			return sb.toString();
		}
		for (int x=0; x<b.length; x+=2) {
			if (x>0) sb.append(':');
			String h = Integer.toHexString(((b[x] & 0xff)<<8) | (b[x+1] & 0xff));
			for (int y=h.length(); y<4; y++) sb.append('0');
			sb.append(h);
		}
		return sb.toString();
	}

	/** Unsigned byte-wise comparison; the shorter array first on a common prefix. */
	private static int compare(byte[] a, byte[] b) {
		for (int x=0; x<a.length && x<b.length; x++) {
			int c = (a[x] & 0xff)-(b[x] & 0xff);
			if (c!=0) return c;
		}
		return a.length-b.length;
	}

	/** tls_client_sha256 entry: colons and blanks removed, lowercased. */
	private static String pin(String s) {
		StringBuffer sb = new StringBuffer();
		for (int x=0; x<s.length(); x++) {
			char c = s.charAt(x);
			if (c==':' || c==' ' || c=='\t' || c=='\r' || c=='\n') continue;
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/** One route entry; null after an error. */
	private static Route route(Properties in, int n, Vector errors) {
		int before = errors.size();
		String where = "route "+n+": ";
		Route r = new Route();
		String target = str(in, "target").trim().toLowerCase();
		if (target.equals("")) target = "user_vfs";
		if (!target.equals("user_vfs") && !target.equals("hold"))
			errors.add(where+"target must be user_vfs or hold");
		r.target = target;
		r.user_group = str(in, "user_group").trim();
		r.username = str(in, "username").trim();
		if (target.equals("user_vfs") && (r.user_group.equals("") || r.username.equals("")))
			errors.add(where+"a user_vfs route needs user_group and username");
		String path = str(in, "path").trim().replace('\\', '/');
		if (path.equals("")) path = "/";
		if (path.indexOf('%')>=0 || path.indexOf("!!!")>=0)
			errors.add(where+"path must not contain '%' or '!!!'");
		for (String seg : path.split("/"))
			if (seg.equals("..") || seg.equals("."))
				errors.add(where+"path must not contain '.' or '..' segments");
		if (!path.startsWith("/")) path = "/"+path;
		if (!path.endsWith("/")) path = path+"/";
		r.path = path;
		String fr = str(in, "filename_regex");
		if (!fr.equals("")) {
			try {r.filename_regex = Pattern.compile(fr);}
			catch (Exception e) {errors.add(where+"filename_regex does not compile: "+text(e.getMessage()));}
		}
		String cr = str(in, "content_type_regex");
		if (!cr.equals("")) {
			try {r.content_type_regex = Pattern.compile(cr, Pattern.CASE_INSENSITIVE);}
			catch (Exception e) {errors.add(where+"content_type_regex does not compile: "+text(e.getMessage()));}
		}
		r.min_bytes = number(in, "min_bytes", 0, 0, Long.MAX_VALUE, errors);
		String max = str(in, "max_bytes").trim();
		if (max.equals("")) r.max_bytes = -1; else {
			r.max_bytes = number(in, "max_bytes", -1, 0, Long.MAX_VALUE, errors);
			if (r.max_bytes>=0 && r.max_bytes<r.min_bytes) errors.add(where+"max_bytes is below min_bytes");
		}
		String collision = str(in, "collision").trim().toLowerCase();
		if (collision.equals("")) collision = "unique";
		if (!collision.equals("unique") && !collision.equals("overwrite") && !collision.equals("reject"))
			errors.add(where+"collision must be unique, overwrite or reject");
		r.collision = collision;
		r.cont = bool(in, "continue", false, errors);
		r.hold_reason = str(in, "hold_reason");
		return errors.size()==before ? r : null;
	}

	// ---------- helpers ----------

	/** Parses a vector of PEM strings into certificates; a bad PEM block
	 * becomes a field error, no exception. */
	private static List<X509Certificate> certificates(Properties raw, String key, Vector errors) {
		List<X509Certificate> out = new ArrayList<X509Certificate>();
		try {
			List l = As2V2Keys.parsePems((Vector)raw.get(key));
			for (int x=0; x<l.size(); x++) out.add((X509Certificate)l.get(x));
		}
		catch (Exception e) {
			errors.add(key+": "+text(e.getMessage()));
		}
		return out;
	}

	/** Does the station sign its receipts with one of its decryption
	 * certificates? With a loaded config the certificates decide, else the
	 * raw record. */
	private static boolean legacyReceiptKey(Station st) {
		if (st.config!=null) {
			if (st.config.mdnSignCert()==null) return false;
			for (int x=0; x<st.config.decryptionKeys().size(); x++)
				if (((DecryptionKey)st.config.decryptionKeys().get(x)).certificate().equals(st.config.mdnSignCert()))
					return true;
			return false;
		}
		if (bool(st.raw, "mdn_key_is_decrypt_key", false, null)) return true;
		Properties mk = properties(st.raw.get("mdn_key"), KEY_KEYS, null);
		String path = str(mk, "keystore_path").trim();
		if (path.equals("")) return false;
		// an mdn_key naming the same keystore and alias as a decrypt_keys entry counts too
		Vector dk = propertiesVector(st.raw.get("decrypt_keys"), KEY_KEYS, null);
		for (int x=0; x<dk.size(); x++) {
			Properties k = (Properties)dk.elementAt(x);
			if (str(k, "keystore_path").trim().equals(path)
					&& str(k, "alias").trim().equals(str(mk, "alias").trim()))
				return true;
		}
		return false;
	}

	/** A signing certificate shared by partners with different AS2 IDs is
	 * an error unless both set allow_shared_cert. */
	private static void sharedCertificates(Vector work) {
		Properties by_fp = new Properties();
		for (int x=0; x<work.size(); x++) {
			PartnerWork w = (PartnerWork)work.elementAt(x);
			for (int y=0; y<w.sign_fingerprints.size(); y++) {
				String fp = w.sign_fingerprints.elementAt(y).toString();
				Vector v = (Vector)by_fp.get(fp);
				if (v==null) by_fp.put(fp, v = new Vector());
				if (v.indexOf(w)<0) v.addElement(w);
			}
		}
		for (int x=0; x<work.size(); x++) {
			PartnerWork w = (PartnerWork)work.elementAt(x);
			Vector reported = new Vector();
			for (int y=0; y<w.sign_fingerprints.size(); y++) {
				String fp = w.sign_fingerprints.elementAt(y).toString();
				Vector v = (Vector)by_fp.get(fp);
				for (int z=0; z<v.size(); z++) {
					PartnerWork o = (PartnerWork)v.elementAt(z);
					if (o==w) continue;
					if (o.p.as2_id.equals(w.p.as2_id)) continue;
					if (w.allow_shared && o.allow_shared) continue;
					if (reported.indexOf(o)>=0) continue;
					reported.addElement(o);
					w.p.errors.add("signing certificate "+fp.substring(0, 16)+" is also used by partner "
							+As2V2Log.clean(o.p.id)+" (allowed only when both set allow_shared_cert)");
				}
			}
		}
	}

	/** The same check for one partner against the registry's other
	 * partners; findings go to problems. */
	private static void sharedCertificates(PartnerWork w, Properties raw, Vector others, Vector problems) {
		if (w.sign_fingerprints.size()==0) return;
		for (int x=0; x<others.size(); x++) {
			Partner o = (Partner)others.elementAt(x);
			if (o.id.equals(w.p.id) || o.as2_id.equals(w.p.as2_id)) continue;
			boolean other_allows = bool(o.raw, "allow_shared_cert", false, null);
			if (w.allow_shared && other_allows) continue;
			Vector fps = new Vector();
			if (o.config!=null) {
				for (int y=0; y<o.config.signingCertificates().size(); y++) {
					try {fps.addElement(As2V2Keys.sha256Hex(((X509Certificate)o.config.signingCertificates().get(y)).getEncoded()));}
					catch (Exception e) {} // a certificate that cannot be encoded is skipped
				}
			}
			else {
				List<X509Certificate> certs = certificates(o.raw.get("sign_certs") instanceof Vector ? o.raw : canonicalPartner(o.raw), "sign_certs", new Vector());
				for (int y=0; y<certs.size(); y++) {
					try {fps.addElement(As2V2Keys.sha256Hex(certs.get(y).getEncoded()));}
					catch (Exception e) {} // a certificate that cannot be encoded is skipped
				}
			}
			for (int y=0; y<w.sign_fingerprints.size(); y++) {
				if (fps.indexOf(w.sign_fingerprints.elementAt(y))>=0) {
					problems.add("signing certificate "+w.sign_fingerprints.elementAt(y).toString().substring(0, 16)
							+" is also used by partner "+As2V2Log.clean(o.id)+(w.allow_shared
							? ", which does not set allow_shared_cert"
							: " (set allow_shared_cert on both partners if that is intended)"));
					break;
				}
			}
		}
	}

	/** Checks the partner against the server items that take AS2 v2
	 * (as2v2_allowed or as2v2_only), limited to its allowed_ports. */
	private static void ports(Partner p, boolean require_signed, boolean require_encrypted, Vector problems) {
		Vector list = null;
		try {list = ServerStatus.VG("server_list");}
		catch (Exception e) {list = null;}
		if (list==null) list = new Vector();
		Vector mine = new Vector();
		Vector scopes = new Vector();
		for (int x=0; x<list.size(); x++) {
			if (! (list.elementAt(x) instanceof Properties)) continue;
			Properties item = (Properties)list.elementAt(x);
			boolean opted = item.getProperty("as2v2_allowed", "false").equalsIgnoreCase("true")
					|| item.getProperty("as2v2_only", "false").equalsIgnoreCase("true");
			if (! opted) continue;
			String scope = portScope(item);
			if (p.allowed_ports.size()>0 && p.allowed_ports.indexOf(scope)<0) continue;
			mine.addElement(item);
			scopes.addElement(scope);
		}
		for (int x=0; x<p.allowed_ports.size(); x++) {
			if (scopes.indexOf(p.allowed_ports.elementAt(x))<0)
				problems.add("warning: allowed_ports entry "+As2V2Log.clean(p.allowed_ports.elementAt(x).toString())+" names no port with as2v2_allowed or as2v2_only");
		}
		for (int x=0; x<mine.size(); x++) {
			Properties item = (Properties)mine.elementAt(x);
			if (! item.getProperty("as2v2_allow_plain_http", "false").equalsIgnoreCase("true")) continue;
			String scope = As2V2Log.clean(scopes.elementAt(x).toString());
			if (!require_signed || !require_encrypted)
				problems.add("port "+scope+" allows plain HTTP: a partner there must require signed and encrypted messages (limit allowed_ports to TLS ports otherwise)");
			if (!p.basic_user.equals(""))
				problems.add("port "+scope+" allows plain HTTP, where Basic would send the password in clear: Basic is refused there (limit allowed_ports to TLS ports)");
		}
		if (p.tls_pins.size()==0) return;
		if (p.allowed_ports.size()==0) {
			problems.add("tls_client_sha256 needs allowed_ports naming the as2v2_only HTTPS ports that ask for client certificates");
			return;
		}
		int good = 0;
		for (int x=0; x<mine.size(); x++) {
			Properties item = (Properties)mine.elementAt(x);
			if (pinPort(item)) good++;
			else problems.add("port "+As2V2Log.clean(scopes.elementAt(x).toString())+" cannot check client certificates: it needs serverType HTTPS, as2v2_only, its own customKeystore and needClientAuth");
		}
		if (good==0 && mine.size()==0)
			problems.add("tls_client_sha256: none of allowed_ports is an AS2 v2 port that asks for client certificates");
	}

	/** Can this server item check client certificates? */
	private static boolean pinPort(Properties item) {
		if (! item.getProperty("serverType", "").equalsIgnoreCase("HTTPS")) return false;
		if (! item.getProperty("as2v2_only", "false").equalsIgnoreCase("true")) return false;
		if (item.getProperty("customKeystore", "").trim().equals("")) return false;
		boolean need = ServerStatus.BG("needClientAuth");
		if (! item.getProperty("needClientAuth", "false").equals("false"))
			need = item.getProperty("needClientAuth", "").equals("true");
		return need;
	}

	/** Port scope of one item: its name when given, else ip:port. */
	private static String portScope(Properties item) {
		String name = item.getProperty("server_item_name", "");
		if (!name.equals("")) return name;
		return item.getProperty("ip", "")+":"+item.getProperty("port", "");
	}

	/** Certificate expiry as a warning: already expired, or less than 30
	 * days left. A certificate already in seen is not reported again. */
	private static void expiry(X509Certificate c, String what, Vector seen, Vector problems) {
		if (seen.indexOf(c)>=0) return;
		seen.addElement(c);
		long now = System.currentTimeMillis();
		long end = c.getNotAfter().getTime();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(end));
		String name = As2V2Log.clean(c.getSubjectX500Principal().getName());
		if (end<now) problems.add("warning: "+what+" "+name+" expired on "+date);
		else if (end-now<30L*24*60*60*1000) problems.add("warning: "+what+" "+name+" expires on "+date);
	}

	/** Station AS2 ID and partner AS2 ID as one key; null without a station. */
	private String pairKey(Partner p) {
		Station st = station(p.station_id);
		if (st==null) return null;
		return st.as2_id+"\n"+p.as2_id;
	}

	/** Text for problems and logs: user info stripped, cleaned. */
	private static String text(String s) {
		return As2V2Log.clean(As2V2Log.stripUserInfo(s==null ? "" : s));
	}

	// ---------- tolerant readers ----------

	private static Object get(Properties in, String key) {
		Object o = in.get(key);
		if (o==null) o = in.getProperty(key);
		return o;
	}

	/** Copies the string values of the known keys; anything else reads as
	 * the default. */
	private static void strings(Properties in, Properties out, String[] keys, String[][] defaults) {
		for (int x=0; x<keys.length; x++) {
			Object o = get(in, keys[x]);
			out.put(keys[x], o instanceof String ? (String)o : def(keys[x], defaults));
		}
	}

	private static String def(String key, String[][] defaults) {
		for (int x=0; defaults!=null && x<defaults.length; x++)
			if (defaults[x][0].equals(key)) return defaults[x][1];
		return "";
	}

	/** Like strings(), for a nested properties record (the mdn_key blob):
	 * accepts Properties directly or as the first entry of a Vector. */
	private static Properties properties(Object o, String[] keys, String[][] defaults) {
		if (o instanceof Vector && ((Vector)o).size()>0 && ((Vector)o).elementAt(0) instanceof Properties)
			o = ((Vector)o).elementAt(0);
		Properties in = o instanceof Properties ? (Properties)o : new Properties();
		Properties out = new Properties();
		strings(in, out, keys, defaults);
		return out;
	}

	/** Record vector: a bare Properties counts as a one-entry vector; entries
	 * of other types are dropped. */
	private static Vector propertiesVector(Object o, String[] keys, String[][] defaults) {
		Vector out = new Vector();
		if (o instanceof Properties) out.addElement(properties(o, keys, defaults));
		else if (o instanceof Vector) {
			Vector v = (Vector)o;
			for (int x=0; x<v.size(); x++)
				if (v.elementAt(x) instanceof Properties)
					out.addElement(properties(v.elementAt(x), keys, defaults));
		}
		return out;
	}

	/** String vector: a non-blank String counts as a one-entry vector;
	 * entries of other types are dropped. */
	private static Vector stringVector(Object o) {
		Vector out = new Vector();
		if (o instanceof String) {if (!((String)o).trim().equals("")) out.addElement(o);}
		else if (o instanceof Vector) {
			Vector v = (Vector)o;
			for (int x=0; x<v.size(); x++)
				if (v.elementAt(x) instanceof String) out.addElement(v.elementAt(x));
		}
		return out;
	}

	private static String str(Properties p, String key) {
		Object o = p.get(key);
		return o instanceof String ? (String)o : "";
	}

	/** Empty or not a string = default; other text than true/false = error. */
	private static boolean bool(Properties p, String key, boolean def, Vector errors) {
		String s = str(p, key).trim();
		if (s.equals("")) return def;
		if (s.equalsIgnoreCase("true")) return true;
		if (s.equalsIgnoreCase("false")) return false;
		if (errors!=null) errors.add(key+" must be true or false");
		return def;
	}

	/** Empty or not a string = default; broken or out of range = error
	 * and default. */
	private static long number(Properties p, String key, long def, long min, long max, Vector errors) {
		String s = str(p, key).trim();
		if (s.equals("")) return def;
		try {
			long n = Long.parseLong(s);
			if (n<min || n>max) throw new NumberFormatException();
			return n;
		}
		catch (NumberFormatException e) {
			if (errors!=null) errors.add(key+" must be a whole number from "+min+" to "+max);
			return def;
		}
	}

	/** Empty = 0; negative or not a number = bad. */
	private static long epoch(String s, long bad) {
		s = s.trim();
		if (s.equals("")) return 0;
		try {
			long n = Long.parseLong(s);
			return n<0 ? bad : n;
		}
		catch (NumberFormatException e) {
			return bad;
		}
	}

	private static void count(Properties counts, String key) {
		if (key==null || key.equals("")) return;
		counts.put(key, count(counts, key, 0)+1);
	}

	private static int count(Properties counts, String key, int def) {
		if (key==null || key.equals("")) return def;
		Object o = counts.get(key);
		return o instanceof Integer ? ((Integer)o).intValue() : def;
	}

	private static void addOnce(Vector v, String s) {
		if (v.indexOf(s)<0) v.addElement(s);
	}
}
