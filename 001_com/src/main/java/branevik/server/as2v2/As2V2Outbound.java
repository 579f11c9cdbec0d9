package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.SendResult;
import com.branevik.as2core.compat.LegacyItemProperties;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.mdn.MdnParser;
import com.branevik.as2core.mdn.ParsedMdn;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.Resolution;
import com.branevik.as2core.server.StationConfig;
import com.branevik.as2core.store.MessageStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/*
 * The outbound half of the AS2 v2 RPC bridge. The sending task records each outbound
 * message before it is sent, reports the result of every attempt, polls for settled
 * asynchronous receipts and fetches archived receipts. Records are scoped to the job
 * that created them. Messages sent to a pair of AS2 names without a configured partner
 * get an implicit partner whose receipt trust comes from the task; an in-memory index
 * of those records answers implicit partner lookups.
 */
public class As2V2Outbound {
	/* The AS2 names of the message, stored masked. */
	public static final String ATTR_AS2_FROM = "as2v2.as2_from";
	public static final String ATTR_AS2_TO = "as2v2.as2_to";
	/* The task's receipt trust for an implicit partner: up to MAX_TRUST_CERTS certificates,
	   verification flags and the receipt crypto policy. */
	public static final String ATTR_TRUST_CERT_COUNT = "as2v2.trust.cert_count";
	public static final String ATTR_TRUST_CERT = "as2v2.trust.cert.";// 0..N-1, base64 X.509
	public static final String ATTR_TRUST_PIN_BY_KEY = "as2v2.trust.pin_by_key";
	public static final String ATTR_TRUST_POLICY = "as2v2.trust.policy";
	public static final String ATTR_TRUST_ACCEPT_UNSIGNED = "as2v2.trust.accept_unsigned";
	public static final String ATTR_TRUST_REQUIRE_MIC = "as2v2.trust.require_mic";
	public static final String ATTR_TRUST_LENIENT_OMID = "as2v2.trust.lenient_omid";
	/* Record context: implicit partner or not, owning job, task and item, the async
	   receipt deadline and the hashed AS2 name pair. */
	public static final String ATTR_IMPLICIT = "as2v2.implicit";
	public static final String ATTR_JOB = "as2v2.job";
	public static final String ATTR_TASK = "as2v2.task";
	public static final String ATTR_TASK_ITEM = "as2v2.task_item";
	public static final String ATTR_ASYNC_DEADLINE = "as2v2.async_deadline";
	public static final String ATTR_PAIR = "as2v2.pair";
	/* The journal: the last recorded attempt and whether the task reported its final attempt. */
	public static final String ATTR_ATTEMPT = "as2v2.attempt";
	public static final String ATTR_FINAL = "as2v2.final";
	/* Host-side terminal states set by the maintenance. */
	public static final String STATE_ABANDONED = "ABANDONED";// no task result came back
	public static final String STATE_EXPIRED = "EXPIRED";// the async receipt never came back
	public static final String STATE_GAVE_UP = "GAVE_UP";// the last attempt failed
	/* Limits. */
	static final int MAX_TRUST_CERTS = 4;
	static final int MAX_PAIR_CERTS = 32;
	static final int MAX_CERT_BYTES = 8 * 1024;// per trust certificate
	static final int MAX_RECORD_BYTES = 60 * 1024;// one outbound message record
	static final int MAX_CONTEXT_CHARS = 1024;// task and item
	static final int MAX_HEADERS = 200;
	static final int MAX_HEADER_LINE_BYTES = 8 * 1024;
	static final int MAX_DETAIL_CHARS = 4096;
	static final int MAX_RAW_BYTES = 1024 * 1024;// one raw receipt offered by the task
	static final long MAX_DEADLINE_MS = 30L * 24 * 60 * 60 * 1000;// clamp far async deadlines
	static final long ABANDON_MS = 24L * 60 * 60 * 1000;// no task result for this long
	static final long EXPIRE_MS = 3L * 24 * 60 * 60 * 1000;// past the async deadline
	static final int MAX_ANSWER_KEYS = 2000;// keys of one poll answer
	static final long MAX_ANSWER_BYTES = 4L * 1024 * 1024;// characters of one poll answer
	static final int ALERT_IDS = 20;// ids listed in one maintenance alert

	static final String IMPLICIT_PARTNER = "task:";
	static final String IMPLICIT_STATION = "task-station:";
	static final String TRUST_PREFIX = "trust.";

	static final Pattern UUID_PATTERN = Pattern.compile("[A-Za-z0-9._-]{1,128}");
	static final Pattern JOB_PATTERN = Pattern.compile("[A-Za-z0-9_.:-]{1,160}");

	private final As2V2Service svc;
	private final Object index_lock = new Object();
	private Index index = null;// guarded by index_lock

	public As2V2Outbound(As2V2Service svc) {
		this.svc = svc;
	}

	// ===================================================================== dispatch

	public Properties rpc(Properties request) {
		String op = "";
		String what = "";
		try {
			op = request == null ? "" : request.getProperty("op", "");
			what = subject(op, request);
			Properties answer;
			if ("gate".equals(op))
				answer = gate();
			else if ("out_record".equals(op))
				answer = outRecord(request);
			else if ("out_result".equals(op))
				answer = outResult(request);
			else if ("out_poll".equals(op))
				answer = outPoll(request);
			else if ("out_receipt".equals(op))
				answer = outReceipt(request);
			else
				throw new Refused("unknown AS2 v2 RPC op");
			As2V2Log.log(level(op), "RPC " + what + ": " + outcomeOf(op, answer));
			return answer;
		} catch (Refused e) {
			As2V2Log.log(level(op), "RPC " + what + ": refused");
			return failed(e.getMessage());
		} catch (Throwable t) {
			As2V2Log.log(1, "RPC " + what + " failed: " + As2V2Log.describe(t));
			return failed(errorFor(t));
		}
	}

	static Properties failed(String error) {
		Properties p = new Properties();
		p.put("ok", "false");
		p.put("error", error == null ? "" : error);
		return p;
	}

	private static Properties ok() {
		Properties p = new Properties();
		p.put("ok", "true");
		return p;
	}

	private static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String message) {
			super(message);
		}
	}

	private static String errorFor(Throwable t) {
		if (t instanceof IllegalStateException)
			return "the AS2 v2 message store is not available";
		if (t instanceof IOException)
			return "the AS2 v2 message store failed";
		return "the AS2 v2 server could not process the request (" + t.getClass().getSimpleName() + ")";
	}

	private static String subject(String op, Properties request) {
		String o = As2V2Log.clean(op);
		if ("out_record".equals(op) || "out_result".equals(op) || "out_receipt".equals(op)) {
			String uuid = request.getProperty("uuid", "");
			return o + " " + (UUID_PATTERN.matcher(uuid).matches() ? uuid : "(no valid uuid)");
		}
		if ("out_poll".equals(op))
			return o + " (" + uuidList(request.getProperty("uuids", "")).size() + " uuids)";
		return o;
	}

	private static int level(String op) {
		// one record per message, one result per attempt: log the flow at a useful level
		return ("out_record".equals(op) || "out_result".equals(op)) ? 1 : 2;
	}

	private static String outcomeOf(String op, Properties answer) {
		if ("out_result".equals(op))
			return answer.getProperty("outcome", "") + " (" + answer.getProperty("state", "") + ")";
		if ("gate".equals(op))
			return "ready " + answer.getProperty("ready", "");
		if ("out_record".equals(op))
			return "recorded (" + answer.getProperty("state", "") + ")";
		if ("out_receipt".equals(op))
			return "true".equals(answer.getProperty("ok")) ? "archived receipt answered" : "no archived receipt";
		return "ok";
	}

	// ===================================================================== gate

	Properties gate() {
		As2V2Config cfg = svc.config();
		String state = svc.state();
		boolean ready = cfg.gate() && "READY".equals(state) && svc.store() != null;
		String reason = "";
		if (!ready) {
			// config gate first: report why the subsystem is off, not how far the bring-up got
			reason = cfg.gateReason();
			if (reason.equals(""))
				reason = svc.stateReason();
			if (reason.equals(""))
				reason = "the AS2 v2 service is " + state;
		}
		Properties p = ok();
		p.put("ready", ready ? "true" : "false");
		p.put("reason", As2V2Log.clean(reason));
		p.put("path", svc.path());
		// task compatibility handshake
		p.put("task_version", cfg.task_version);
		p.put("policy_floor", cfg.task_policy_floor);
		p.put("product_version", As2V2Config.branevikVersion());
		return p;
	}

	// ===================================================================== out_record

	/* The validated outbound record before it is stored. */
	private static final class Draft {
		String message_id = null;
		String partner_id = null;// the registry partner id, or task:<pair> for an implicit partner
		boolean implicit = false;
		String pair = null;
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		boolean pin = false;
		CryptoPolicy policy = null;
		Map<String, String> attrs = null;// the whole record attribute set
	}

	Properties outRecord(Properties req) throws Exception {
		MessageStore store = ready();
		As2V2Config cfg = svc.config();
		if (!cfg.gate())
			throw new Refused("AS2 v2 is not available on the server: " + As2V2Log.clean(cfg.gateReason()));
		String uuid = uuidOf(req);
		String job = jobOf(req);
		String message_id = req.getProperty("pm.message_id", "");
		synchronized (lockFor(uuid)) {
			MessageStore.Message existing = store.get(uuid);
			if (existing != null)
				return repeated(store, existing, uuid, message_id, job);

			Draft d = draft(req, cfg, uuid, job);
			/* A Message-ID belongs to one outbound message only: a receipt for it must not
			   be captured for a different record. */
			MessageStore.Message other = store.findOutbound(MessageIds.normalize(d.message_id));
			if (other != null && !uuid.equals(other.uuid()))
				throw new Refused("this Message-ID is already recorded for another message");
			IndexRec reserved = d.implicit ? reserve(store, uuid, d) : null;
			boolean created = false;
			try {
				MessageStore.Message rec;
				try {
					rec = store.create(MessageStore.Direction.OUTBOUND, uuid, d.partner_id, d.message_id, null,
							"SENDING", d.attrs, true);
				} catch (IllegalStateException e) {
					// lost the race to a twin request with the same uuid: converge on its record
					MessageStore.Message again = store.get(uuid);
					if (again == null)
						throw e;
					if (reserved != null)
						unreserve(reserved);
					reserved = null;
					return repeated(store, again, uuid, message_id, job);
				}
				created = true;
				if (reserved != null)
					confirm(store, reserved);
				return recorded(rec);
			} finally {
				// any other exit undoes the in-memory reservation
				if (!created && reserved != null)
					unreserve(reserved);
			}
		}
	}

	/* A repeated uuid converges: the stored record for the same Message-ID and job,
	   a refusal for anything else. */
	private Properties repeated(MessageStore store, MessageStore.Message rec, String uuid, String message_id,
			String job) throws Refused {
		boolean same = rec.direction() == MessageStore.Direction.OUTBOUND && job.equals(rec.attributes().get(ATTR_JOB))
				&& sameMessageId(rec.messageId(), message_id);
		if (!same)
			throw new Refused("the message uuid " + uuid + " is already recorded for another message");
		// the record may exist without its index entry
		if ("true".equals(rec.attributes().get(ATTR_IMPLICIT)))
			ensureIndexed(store, rec);
		return recorded(rec);
	}

	private static Properties recorded(MessageStore.Message rec) {
		Properties p = ok();
		p.put("partner_id", rec.partnerId() == null ? "" : rec.partnerId());
		p.put("state", rec.state());
		return p;
	}

	private static boolean sameMessageId(String a, String b) {
		String na = MessageIds.normalize(a);
		return na != null && na.length() > 0 && na.equals(MessageIds.normalize(b));
	}

	private Draft draft(Properties req, As2V2Config cfg, String uuid, String job) throws Refused {
		Draft d = new Draft();
		String pm = "pm.";
		d.message_id = req.getProperty(pm + "message_id", "");
		if (!MessageIds.isValid(d.message_id))
			throw new Refused(pm + "message_id is not a valid Message-ID");
		if (!uuid.equals(req.getProperty(pm + "uuid", "")))
			throw new Refused(pm + "uuid differs from uuid");
		String mode = req.getProperty(pm + "mdn_mode", "");
		if (!mode.equals(MdnMode.SYNC.name()) && !mode.equals(MdnMode.ASYNC.name()))
			throw new Refused(pm + "mdn_mode must be SYNC or ASYNC");
		boolean async = mode.equals(MdnMode.ASYNC.name());

		String as2_from = req.getProperty("as2_from", "");
		String as2_to = req.getProperty("as2_to", "");
		if (!As2Ids.isValid(as2_from))
			throw new Refused("as2_from is not a valid AS2 name");
		if (!As2Ids.isValid(as2_to))
			throw new Refused("as2_to is not a valid AS2 name");

		// the posted header lines arrive base64 encoded, one per index
		int count = number(req.getProperty(pm + "header_count"), 0, MAX_HEADERS, pm + "header_count");
		List<String[]> headers = new ArrayList<String[]>();
		for (int x = 0; x < count; x++)
			headers.add(headerLine(req.getProperty("pm_header_b64." + x), x));
		// the headers must not contradict message_id, as2_from and as2_to
		if (!sameMessageId(header(headers, "Message-ID"), d.message_id))
			throw new Refused("the Message-ID header differs from " + pm + "message_id");
		if (!sameName(header(headers, "AS2-From"), as2_from))
			throw new Refused("the AS2-From header differs from as2_from");
		if (!sameName(header(headers, "AS2-To"), as2_to))
			throw new Refused("the AS2-To header differs from as2_to");

		// the packaged message attributes, with the header lines taken from the decoded list
		Map<String, String> a = new LinkedHashMap<String, String>();
		for (Object key0 : req.keySet()) {
			if (!(key0 instanceof String))
				continue;
			String key = (String) key0;
			if (!key.startsWith(pm) || key.startsWith(pm + "header."))
				continue;
			String value = req.getProperty(key);
			if (value != null)
				a.put(key, value);
		}
		// the body is never stored
		a.put(pm + "body", "");
		for (int x = 0; x < headers.size(); x++) {
			String[] h = headers.get(x);
			a.put(pm + "header." + x, h[0] + ": " + redactHeader(h[0], h[1]));
		}
		PackagedMessage message;
		try {
			message = PackagedMessage.fromAttributes(a);
		} catch (IllegalArgumentException e) {
			throw new Refused("the packaged message does not rebuild: " + As2V2Log.clean(e.getMessage()));
		}

		trust(req, cfg, d);

		String task = req.getProperty("task", "");
		String item = req.getProperty("item", "");
		if (task.length() > MAX_CONTEXT_CHARS)
			throw new Refused("task is longer than " + MAX_CONTEXT_CHARS + " characters");
		if (item.length() > MAX_CONTEXT_CHARS)
			throw new Refused("item is longer than " + MAX_CONTEXT_CHARS + " characters");

		String deadline_text = req.getProperty("async_deadline", "").trim();
		long deadline = 0;
		if (async) {
			long v;
			try {
				v = Long.parseLong(deadline_text);
			} catch (NumberFormatException e) {
				throw new Refused("async_deadline is not a time");
			}
			long now = System.currentTimeMillis();
			deadline = Math.max(now, Math.min(v, now + MAX_DEADLINE_MS));
		} else if (!deadline_text.equals(""))
			throw new Refused("async_deadline is only for an asynchronous receipt");

		/* A configured station and partner for the pair take the record; a disabled one
		   refuses the send, since its receipts would be refused. Without a configured
		   partner the record gets an implicit partner. */
		As2V2Registry reg = svc.registry();
		As2V2Registry.Station st = reg.stationByAs2Id(as2_from);
		if (st != null) {
			if (!st.enabled || st.config == null)
				throw new Refused("station " + As2V2Log.clean(st.id) + " is disabled; its receipts would be refused");
			As2V2Registry.Partner p = reg.partnerFor(st.id, as2_to);
			if (p != null) {
				if (!p.enabled || p.config == null)
					throw new Refused(
							"partner " + As2V2Log.clean(p.id) + " is disabled; its receipts would be refused");
				d.partner_id = p.id;
			}
		}
		d.pair = pairOf(as2_from, as2_to);
		d.implicit = d.partner_id == null;
		if (d.implicit)
			d.partner_id = IMPLICIT_PARTNER + d.pair;

		Map<String, String> rec = message.toAttributes();
		// AS2 names are stored masked
		rec.put(ATTR_AS2_FROM, masked(as2_from));
		rec.put(ATTR_AS2_TO, masked(as2_to));
		rec.put(ATTR_PAIR, d.pair);
		rec.put(ATTR_JOB, job);
		rec.put(ATTR_TASK, As2V2Log.clean(As2V2Log.stripUserInfo(task)));
		rec.put(ATTR_TASK_ITEM, As2V2Log.clean(As2V2Log.stripUserInfo(item)));
		if (async)
			rec.put(ATTR_ASYNC_DEADLINE, Long.toString(deadline));
		rec.put(ATTR_IMPLICIT, d.implicit ? "true" : "false");
		if (d.implicit) {
			rec.put(ATTR_TRUST_CERT_COUNT, Integer.toString(d.certs.size()));
			for (int x = 0; x < d.certs.size(); x++)
				rec.put(ATTR_TRUST_CERT + x, encoded(d.certs.get(x)));
			rec.put(ATTR_TRUST_POLICY, d.policy.name().toLowerCase(Locale.ROOT));
			rec.put(ATTR_TRUST_PIN_BY_KEY, req.getProperty("trust.pin_by_key"));
			rec.put(ATTR_TRUST_ACCEPT_UNSIGNED, req.getProperty("trust.accept_unsigned"));
			rec.put(ATTR_TRUST_REQUIRE_MIC, req.getProperty("trust.require_mic"));
			rec.put(ATTR_TRUST_LENIENT_OMID, req.getProperty("trust.lenient_omid"));
		}

		long size = utf8(uuid) + utf8(d.partner_id) + utf8(d.message_id);
		for (Map.Entry<String, String> e : rec.entrySet())
			size += utf8(e.getKey()) + utf8(e.getValue()) + 4;
		if (size > MAX_RECORD_BYTES)
			throw new Refused("the message record would be larger than " + (MAX_RECORD_BYTES / 1024) + " KiB");
		d.attrs = rec;
		return d;
	}

	private static void trust(Properties req, As2V2Config cfg, Draft d) throws Refused {
		// every trust key must be present: a missing key must not degrade to a default
		String[] six = new String[] { "trust.cert_count", "trust.pin_by_key", "trust.policy", "trust.accept_unsigned",
				"trust.require_mic", "trust.lenient_omid" };
		for (int x = 0; x < six.length; x++)
			if (req.getProperty(six[x]) == null)
				throw new Refused("the trust key " + six[x] + " is missing");
		int n = number(req.getProperty("trust.cert_count"), 0, MAX_TRUST_CERTS, "trust.cert_count");
		for (Object key0 : req.keySet()) {
			if (!(key0 instanceof String) || !((String) key0).startsWith(TRUST_PREFIX))
				continue;
			String key = (String) key0;
			boolean known = false;
			for (int x = 0; x < six.length && !known; x++)
				known = six[x].equals(key);
			for (int x = 0; x < n && !known; x++)
				known = ("trust.cert." + x).equals(key);
			if (!known)
				throw new Refused("unexpected trust key " + As2V2Log.clean(key));
		}
		for (int x = 1; x < six.length; x++) {
			if (six[x].equals("trust.policy"))
				continue;
			String v = req.getProperty(six[x]);
			if (!v.equals("true") && !v.equals("false"))
				throw new Refused("the trust key " + six[x] + " must be true or false");
		}
		d.pin = "true".equals(req.getProperty("trust.pin_by_key"));
		String pol = req.getProperty("trust.policy").trim();
		if (pol.equals(""))
			throw new Refused("trust.policy is empty");
		try {
			d.policy = CryptoPolicy.parse(pol);
		} catch (IllegalArgumentException e) {
			throw new Refused("trust.policy is not modern, compat or legacy");
		}
		// a task policy more permissive than the server's floor is refused
		CryptoPolicy floor = floor(cfg);
		if (d.policy.ordinal() > floor.ordinal())
			throw new Refused("the trust policy " + d.policy.name().toLowerCase(Locale.ROOT)
					+ " is below this server's as2v2_task_policy_floor " + floor.name().toLowerCase(Locale.ROOT));

		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			throw new Refused("no X.509 certificate factory");
		}
		for (int x = 0; x < n; x++) {
			String b64 = req.getProperty("trust.cert." + x);
			if (b64 == null)
				throw new Refused("trust.cert." + x + " is missing");
			if (b64.length() > MAX_CERT_BYTES * 4)
				throw new Refused("trust.cert." + x + " is empty or larger than " + MAX_CERT_BYTES + " bytes");
			byte[] der;
			try {
				der = Base64.getMimeDecoder().decode(b64.trim());
			} catch (IllegalArgumentException e) {
				throw new Refused("trust.cert." + x + " is not base64");
			}
			if (der.length == 0 || der.length > MAX_CERT_BYTES)
				throw new Refused("trust.cert." + x + " is empty or larger than " + MAX_CERT_BYTES + " bytes");
			try {
				X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
				if (!d.certs.contains(c))
					d.certs.add(c);
			} catch (Exception e) {
				throw new Refused("trust.cert." + x + " is not an X.509 certificate");
			}
		}
	}

	private static String[] headerLine(String b64, int x) throws Refused {
		if (b64 == null)
			throw new Refused("header line " + x + " is missing");
		if (b64.length() > MAX_HEADER_LINE_BYTES * 2)
			throw new Refused("header line " + x + " is longer than " + MAX_HEADER_LINE_BYTES + " bytes");
		byte[] raw;
		try {
			raw = Base64.getMimeDecoder().decode(b64.trim());
		} catch (IllegalArgumentException e) {
			throw new Refused("header line " + x + " is not base64");
		}
		if (raw.length > MAX_HEADER_LINE_BYTES)
			throw new Refused("header line " + x + " is longer than " + MAX_HEADER_LINE_BYTES + " bytes");
		String line = new String(raw, StandardCharsets.UTF_8);
		// "name: value" with no control characters other than tab
		int colon = line.indexOf(':');
		boolean controls = false;
		for (int y = 0; y < line.length(); y++) {
			char c = line.charAt(y);
			if (c < 0x20 && c != '\t' || c == 0x7f)
				controls = true;
		}
		if (!(colon > 0 && line.startsWith(": ", colon) && !controls))
			throw new Refused("header line " + x + " is not a header line");
		return new String[] { line.substring(0, colon), line.substring(colon + 2) };
	}

	private static String header(List<String[]> headers, String name) {
		for (int x = 0; x < headers.size(); x++)
			if (headers.get(x)[0].trim().equalsIgnoreCase(name))
				return headers.get(x)[1];
		return null;
	}

	/* Whether a header value names the given AS2 name: parsed, formatted or masked. */
	static boolean sameName(String header_value, String clear) {
		if (header_value == null || clear == null || !As2Ids.isValid(clear))
			return false;
		String parsed = null;
		try {
			parsed = As2Ids.parse(header_value);
		} catch (As2Exception e) {
			parsed = null;// fall through to the raw compares
		}
		if (parsed != null && (parsed.equals(clear) || parsed.equals(masked(clear))))
			return true;
		String raw = header_value.trim();
		String f = As2Ids.format(clear);
		if (raw.equals(f) || raw.equals(masked(f)))
			return true;
		// the formatted name masked without its closing quote
		int x = f.indexOf("-_-");
		return x >= 0 && raw.equals(f.substring(0, x) + "-_-***");
	}

	/* Masks everything after the first "-_-": "partner-_-secret" -> "partner-_-***"; a
	   quoted name keeps its closing quote; a name without the marker stays unchanged. */
	static String masked(String as2_name) {
		if (as2_name == null)
			return "";
		int x = as2_name.indexOf("-_-");
		if (x < 0)
			return as2_name;
		return as2_name.substring(0, x) + "-_-***" + (as2_name.startsWith("\"") ? "\"" : "");
	}

	/* Header values before they reach the stored record: X- headers, authorization and
	   cookies are hidden, receipt addresses keep only scheme, host and path, the AS2 names
	   are masked. */
	static String redactHeader(String name, String value) {
		String n = name.trim().toLowerCase(Locale.ROOT);
		if (n.startsWith("x-") || n.equals("authorization") || n.equals("cookie"))
			return "***";
		if (n.equals("Receipt-Delivery-Option".toLowerCase(Locale.ROOT))
				|| n.equals("Disposition-Notification-To".toLowerCase(Locale.ROOT)))
			return urlOnly(value);
		if (n.equals("AS2-From".toLowerCase(Locale.ROOT)) || n.equals("AS2-To".toLowerCase(Locale.ROOT)))
			return masked(value);
		return value;
	}

	/* A return URL keeps its scheme, host and path; user info, query and fragment go. */
	static String urlOnly(String value) {
		if (value == null)
			return "";
		String v = As2V2Log.stripUserInfo(value.trim());
		int s = v.indexOf("://");
		if (s <= 0)
			return masked(v);
		String head = v.substring(0, s + 3);
		String rest = v.substring(s + 3);
		if (rest.startsWith("***@"))
			rest = rest.substring(4);
		int q = rest.indexOf('?');
		int f = rest.indexOf('#');
		if (f >= 0 && (q < 0 || f < q))
			q = f;
		if (q >= 0)
			rest = rest.substring(0, q);
		return head + rest;
	}

	// ===================================================================== out_result

	/* The task's result of one send attempt. Attempt N is journaled only after N-1. */
	private static final class Result {
		int attempt = 0;
		Outcome outcome = null;
		int status = 0;
		String detail = "";
		Duration retry_after = null;
		boolean body_sent = false;
		boolean last = false;
		byte[] raw = null;
		String raw_ct = null;
	}

	Properties outResult(Properties req) throws Exception {
		MessageStore store = running();
		String uuid = uuidOf(req);
		String job = jobOf(req);
		Result f = resultOf(req);
		synchronized (lockFor(uuid)) {
			MessageStore.Message rec = store.get(uuid);
			if (!owned(rec, job))
				throw new Refused(unknown(uuid));

			int stored = count(rec.attributes().get(ATTR_ATTEMPT));
			if (f.attempt > stored + 1)
				throw new Refused("attempt " + f.attempt + " of AS2 v2 message " + uuid
						+ " comes before attempt " + (stored + 1));
			PackagedMessage pm;
			try {
				pm = PackagedMessage.fromAttributes(rec.attributes());
			} catch (IllegalArgumentException e) {
				throw new Refused("the record of AS2 v2 message " + uuid + " cannot be rebuilt");
			}
			SendResult r = rebuild(rec, pm, f);
			/* A final FATAL attempt that sent no body and brought no receipt does not
			   overwrite a record that already left the open states or was already
			   closed: only the attempt and the final flag are journaled. */
			boolean close = f.last && f.outcome == Outcome.FATAL && !f.body_sent && f.raw == null;
			boolean keep = close && ((!"SENDING".equals(rec.state())
					&& !OutboundRecords.RETRYABLE.equals(rec.state()))
					|| "true".equals(rec.attributes().get(ATTR_FINAL)));
			MessageStore.Message after = rec;
			if (f.attempt == stored + 1 && keep) {
				Map<String, String> attrs = new LinkedHashMap<String, String>();
				attrs.put(ATTR_ATTEMPT, Integer.toString(f.attempt));
				attrs.put(ATTR_FINAL, "true");
				after = store.transition(uuid, null, attrs, true);
				return closeAnswer(after);
			} else if (f.attempt == stored + 1) {
				after = OutboundRecords.applyResult(store, uuid, r);
				Map<String, String> attrs = new LinkedHashMap<String, String>();
				attrs.put(ATTR_ATTEMPT, Integer.toString(f.attempt));
				attrs.put(ATTR_FINAL, f.last ? "true" : null);
				// a final attempt that leaves the record open gives it up
				String state = null;
				if (f.last) {
					MessageStore.Message now = store.get(uuid);
					if (now != null && open(now.state()))
						state = STATE_GAVE_UP;
				}
				after = store.transition(uuid, state, attrs, true);
				if ("true".equals(after.attributes().get(ATTR_IMPLICIT)))
					moved(uuid, after);
			} else if (f.last && open(rec.state()) && !"true".equals(rec.attributes().get(ATTR_FINAL))) {
				/* A repeated final attempt against a record that is still open and not yet
				   closed: the record gives up. */
				Map<String, String> attrs = new LinkedHashMap<String, String>();
				attrs.put(ATTR_FINAL, "true");
				after = store.transition(uuid, STATE_GAVE_UP, attrs, true);
				if ("true".equals(after.attributes().get(ATTR_IMPLICIT)))
					moved(uuid, after);
			}
			return resultAnswer(after, pm, r);// answered from the stored record either way
		}
	}

	private static Result resultOf(Properties req) throws Refused {
		Result f = new Result();
		f.attempt = number(req.getProperty("attempt"), 1, 1000000, "attempt");
		try {
			f.outcome = Outcome.valueOf(req.getProperty("outcome", "").trim());
		} catch (IllegalArgumentException e) {
			throw new Refused("outcome is not an AS2 outcome");
		}
		f.status = number(req.getProperty("http_status"), 0, 599, "http_status");
		if (f.status > 0 && f.status < 100)
			throw new Refused("http_status must be 0 or 100..599");
		String detail = req.getProperty("detail", "");
		if (detail.length() > MAX_DETAIL_CHARS)
			throw new Refused("detail is longer than " + MAX_DETAIL_CHARS + " characters");
		f.detail = As2V2Log.clean(As2V2Log.stripUserInfo(detail));
		String ra = req.getProperty("retry_after_secs", "").trim();
		if (!ra.equals(""))
			f.retry_after = Duration.ofSeconds(number(ra, 0, 86400, "retry_after_secs"));
		f.body_sent = flag(req.getProperty("body_sent"), "body_sent", false);
		f.last = flag(req.getProperty("final"), "final", true);
		String b64 = req.getProperty("raw_b64", "").trim();
		if (!b64.equals("")) {
			if (b64.length() > MAX_RAW_BYTES * 2)
				throw new Refused("the raw receipt is larger than " + (MAX_RAW_BYTES / 1024 / 1024) + " MiB");
			try {
				f.raw = Base64.getMimeDecoder().decode(b64);
			} catch (IllegalArgumentException e) {
				throw new Refused("raw_b64 is not base64");
			}
			if (f.raw.length > MAX_RAW_BYTES)
				throw new Refused("the raw receipt is larger than " + (MAX_RAW_BYTES / 1024 / 1024) + " MiB");
			if (f.raw.length == 0)
				f.raw = null;
		}
		String ct = req.getProperty("raw_ct");
		f.raw_ct = ct == null || ct.trim().equals("") ? null : ct;
		return f;
	}

	/* Turns the task's result into a SendResult. A raw synchronous receipt is parsed and
	   verified here with the record's receipt trust; outcomes that need a verified receipt
	   are refused without one. Parser failures are reported by failure class. */
	SendResult rebuild(MessageStore.Message rec, PackagedMessage pm, Result f) throws Refused {
		MdnTrust trust = trustFor(rec);
		if (trust == null)
			// verify nothing without a trust
			return new SendResult(Outcome.MDN_INVALID, f.status, null,
					"no receipt trust is configured for partner " + As2V2Log.clean(rec.partnerId()), null,
					f.body_sent);
		MdnMode mode = pm.mdnMode();
		String message_id = pm.messageId() != null ? pm.messageId() : rec.messageId();
		if (f.raw != null) {
			if (mode != MdnMode.SYNC)
				throw new Refused("a raw receipt does not fit a message that asked for no synchronous receipt");
			if (f.status >= 200 && f.status <= 299) {
				ContentType ct = contentType(f.raw_ct);
				if (f.body_sent) {
					ParsedMdn mdn;
					try {
						mdn = MdnParser.parse(ct, f.raw, trust.partnerCertificates(), trust.pinByKey(),
								trust.policy(), trust.limits());
					} catch (As2Exception e) {
						return new SendResult(Outcome.MDN_INVALID, f.status, null,
								"HTTP " + f.status + ": the receipt " + receiptProblem(e), null, true);
					} catch (RuntimeException e) {
						return new SendResult(Outcome.MDN_INVALID, f.status, null, "HTTP " + f.status
								+ ": the receipt is unreadable (" + e.getClass().getSimpleName() + ")", null, true);
					}
					SendResult v = As2Client.evaluateMdn(message_id, pm.expectedMics(),
							As2Client.signedReceiptRequested(pm), mdn, trust, f.status);
					return new SendResult(v.outcome(), f.status, v.mdn(), "HTTP " + f.status + ": " + v.detail(),
							null, true);
				}
				// the body was never sent: only the strict early evaluation applies
				return early(pm, message_id, trust, ct, f);
			}
			throw new Refused("a raw receipt comes only with a 2xx status");
		}
		Outcome o = f.outcome;
		if (o == Outcome.DELIVERED || o == Outcome.DELIVERED_WITH_WARNING || o == Outcome.REJECTED
				|| o == Outcome.MIC_MISMATCH || o == Outcome.MDN_INVALID)
			throw new Refused("the outcome " + o.name() + " needs the raw receipt");
		if (o == Outcome.ACCEPTED && mode != MdnMode.NONE)
			throw new Refused("ACCEPTED does not fit a message that asked for a receipt");
		if (o == Outcome.ASYNC_PENDING && mode != MdnMode.ASYNC)
			throw new Refused("ASYNC_PENDING does not fit a message that asked for no asynchronous receipt");
		if (o == Outcome.NO_MDN && mode != MdnMode.SYNC)
			throw new Refused("NO_MDN does not fit a message that asked for no synchronous receipt");
		return new SendResult(o, f.status, null, f.detail, f.retry_after, f.body_sent);
	}

	/* A receipt that arrived before the body was sent: it counts only as a signed replay of
	   the partner's receipt for this Message-ID; anything short of a delivered verdict
	   becomes RETRYABLE. */
	private static SendResult early(PackagedMessage pm, String message_id, MdnTrust trust, ContentType ct,
			Result f) {
		String head = "HTTP " + f.status + " arrived before 100 Continue, so the body was never sent";
		// no unsigned receipts and an exact Original-Message-ID
		MdnTrust strict = trust.withAcceptUnsignedMdn(false).withLenientOriginalMessageId(false);
		ParsedMdn mdn;
		try {
			mdn = MdnParser.parse(ct, f.raw, strict.partnerCertificates(), strict.pinByKey(), strict.policy(),
					strict.limits());
		} catch (As2Exception e) {
			return new SendResult(Outcome.RETRYABLE, f.status, null,
					head + ", and its receipt proves nothing (" + Outcome.MDN_INVALID + ": the receipt "
							+ receiptProblem(e) + ")",
					null, false);
		} catch (RuntimeException e) {
			return new SendResult(Outcome.RETRYABLE, f.status, null,
					head + ", and its receipt proves nothing (" + Outcome.MDN_INVALID + ": the receipt is unreadable)",
					null, false);
		}
		// the receipt must be signed and verifiable by a partner certificate
		String unsigned = strict.partnerCertificates() == null ? "no partner certificate is configured to verify it"
				: mdn.signed() ? null : "it is unsigned";
		SendResult v = unsigned != null
				? new SendResult(Outcome.MDN_INVALID, f.status, mdn,
						"an early receipt must be signed by the partner, but " + unsigned, null, false)
				: As2Client.evaluateMdn(message_id, pm.expectedMics(), true, mdn, strict, f.status);
		if (v.outcome() != Outcome.DELIVERED && v.outcome() != Outcome.DELIVERED_WITH_WARNING)
			return new SendResult(Outcome.RETRYABLE, f.status, v.mdn(),
					head + ", and its receipt proves nothing (" + v.outcome() + ": " + v.detail() + ")", null, false);
		return new SendResult(v.outcome(), f.status, v.mdn(),
				"HTTP " + f.status + " before 100 Continue: the partner replayed its signed receipt for this "
						+ "Message-ID, so the body was not sent again: " + v.detail(),
				null, false);
	}

	private static ContentType contentType(String raw_ct) {
		if (raw_ct == null)
			return null;
		try {
			return ContentType.parse(raw_ct);
		} catch (Exception e) {
			return null;
		}
	}

	/* A fixed phrase per failure class, followed by the cleaned exception message. */
	private static String receiptProblem(As2Exception e) {
		Failure f = e.failure();
		String what = "is unreadable";
		if (f == Failure.AUTHENTICATION_FAILED)
			what = "signature does not verify or its signer is not trusted";
		else if (f == Failure.INTEGRITY_CHECK_FAILED)
			what = "was changed after it was signed";
		else if (f == Failure.INSUFFICIENT_SECURITY)
			what = "uses an algorithm the policy does not receive";
		else if (f == Failure.LIMIT_EXCEEDED)
			what = "exceeds a size cap";
		return what + " (" + As2V2Log.clean(e.getMessage()) + ")";
	}

	private static Properties resultAnswer(MessageStore.Message after, PackagedMessage pm, SendResult r) {
		Properties p = ok();
		/* A record already settled that the result would not settle keeps its state: the
		   answer is ASYNC_PENDING and carries no message items. */
		String state = after.state();
		boolean kept = OutboundRecords.isSettled(state)
				&& !OutboundRecords.isSettled(OutboundRecords.stateFor(r.outcome()));
		Outcome answered = kept ? Outcome.ASYNC_PENDING : r.outcome();
		p.put("state", state);
		p.put("outcome", answered.name());
		p.put("disposition", attr(after, "disposition"));
		p.put("detail", answerText(attr(after, "detail")));
		if (answered != Outcome.ASYNC_PENDING) {
			String message_id = pm.messageId() != null ? pm.messageId() : after.messageId();
			putItems(p, "", LegacyItemProperties.forResult(message_id, pm.expectedMics(), false, r.mdn(),
					r.isDelivered(), As2V2Receipts.errorText(r.mdn(), r.detail(), r.outcome())));
		}
		return p;
	}

	/* The answer to a kept final attempt: the stored state, outcome ASYNC_PENDING. */
	private static Properties closeAnswer(MessageStore.Message after) {
		Properties p = ok();
		p.put("state", after.state());
		p.put("outcome", Outcome.ASYNC_PENDING.name());
		p.put("disposition", attr(after, "disposition"));
		p.put("detail", answerText(attr(after, "detail")));
		return p;
	}

	private static void putItems(Properties p, String prefix, Map<String, String> items) {
		for (Map.Entry<String, String> e : items.entrySet())
			p.put(prefix + "item." + e.getKey(), As2V2Receipts.itemValue(e.getKey(), e.getValue()));
	}

	/* A stored text as answered to the task: user info stripped, aliases masked, cleaned. */
	private static String answerText(String s) {
		return As2V2Log.clean(As2V2Receipts.maskAliases(As2V2Log.stripUserInfo(s)));
	}

	// ===================================================================== out_poll

	/* The states of a list of the job's records, keyed r.<uuid>.*; settled records also
	   answer their message items. Records that would push the answer over its key or size
	   cap are left out. */
	Properties outPoll(Properties req) throws Exception {
		MessageStore store = running();
		String job = jobOf(req);
		List<String> uuids = uuidList(req.getProperty("uuids", ""));
		if (uuids.size() > 100)
			throw new Refused("at most 100 uuids per poll");
		for (int x = 0; x < uuids.size(); x++)
			if (!UUID_PATTERN.matcher(uuids.get(x)).matches())
				throw new Refused("the uuid list holds an invalid uuid");
		Properties p = ok();
		long bytes = 0;
		for (int x = 0; x < uuids.size(); x++) {
			Properties one = pollOne(store, uuids.get(x), job);
			long size = 0;
			for (Map.Entry<Object, Object> e : one.entrySet())
				size += String.valueOf(e.getKey()).length() + String.valueOf(e.getValue()).length();
			if (p.size() + one.size() < MAX_ANSWER_KEYS && bytes + size <= MAX_ANSWER_BYTES) {
				p.putAll(one);
				bytes += size;
			}
		}
		return p;
	}

	private static Properties pollOne(MessageStore store, String uuid, String job) {
		Properties p = new Properties();
		String k = "r." + uuid + ".";
		MessageStore.Message m = store.get(uuid);
		if (!owned(m, job)) {
			// unknown and foreign records get one uniform answer
			p.put(k + "state", "UNKNOWN");
			p.put(k + "settled", "true");
			p.put(k + "disposition", "");
			p.put(k + "detail", "");
			p.put(k + "item.mdn_result", unknown(uuid));
			return p;
		}
		String state = m.state();
		String detail = answerText(attr(m, "detail"));
		p.put(k + "state", state);
		p.put(k + "disposition", attr(m, "disposition"));
		p.put(k + "detail", detail);
		if (OutboundRecords.isOpen(state)) {
			p.put(k + "settled", "false");
			return p;
		}
		if (OutboundRecords.isSettled(state)) {
			boolean items = m.attributes().containsKey("as2v2.item.mdn_result");
			p.put(k + "settled", items ? "true" : "false");
			// the stored message items, without their prefix
			if (items) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (Map.Entry<String, String> e : m.attributes().entrySet())
					if (e.getKey().startsWith("as2v2.item."))
						map.put(e.getKey().substring("as2v2.item.".length()), e.getValue());
				putItems(p, k, map);
			}
			return p;
		}
		// neither open nor settled: the record ended in another state, answered as a failure item
		String message_id = m.messageId();
		List<Mic> mics = null;
		try {
			PackagedMessage pm = PackagedMessage.fromAttributes(m.attributes());
			if (pm.messageId() != null)
				message_id = pm.messageId();
			mics = pm.expectedMics();
		} catch (IllegalArgumentException e) {
			mics = null;
		}
		p.put(k + "settled", "true");
		putItems(p, k, LegacyItemProperties.forResult(message_id, mics, true, null, false,
				"AS2 v2 message " + uuid + " ended " + state + ": " + detail));
		return p;
	}

	// ===================================================================== out_receipt

	// The archived asynchronous receipt of one of the job's records, as raw bytes and
	// content type. Unknown and foreign records get the same refusal.
	Properties outReceipt(Properties req) throws Exception {
		MessageStore store = running();
		String uuid = uuidOf(req);
		String job = jobOf(req);
		As2V2Receipts.Archived a;
		synchronized (lockFor(uuid)) {
			if (!owned(store.get(uuid), job))
				throw new Refused(unknown(uuid));
			a = As2V2Receipts.archived(store, uuid);
		}
		if (a == null)
			throw new Refused("no asynchronous receipt is archived for AS2 v2 message " + uuid);
		Properties p = ok();
		p.put("raw_b64", Base64.getEncoder().encodeToString(a.body));
		if (a.content_type != null)
			p.put("raw_ct", a.content_type);
		return p;
	}

	private static List<String> uuidList(String text) {
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		String[] parts = (text == null ? "" : text).split(",");
		for (int x = 0; x < parts.length; x++)
			if (parts[x].trim().length() > 0)
				set.add(parts[x].trim());
		return new ArrayList<String>(set);
	}

	// ===================================================================== shared

	private MessageStore running() throws Refused {
		MessageStore store = svc == null ? null : svc.store();
		if (store == null)
			throw new Refused("AS2 v2 is not running on the server");
		return store;
	}

	private MessageStore ready() throws Refused {
		MessageStore store = running();
		String state = svc.state();
		if (!"READY".equals(state))
			throw new Refused("AS2 v2 is not ready on the server (" + As2V2Log.clean(state) + ")");
		return store;
	}

	// a record still waiting for a result of the sending task
	private static boolean open(String state) {
		return "SENDING".equals(state) || OutboundRecords.RETRYABLE.equals(state);
	}

	private static String uuidOf(Properties req) throws Refused {
		String uuid = req.getProperty("uuid", "");
		if (!UUID_PATTERN.matcher(uuid).matches())
			throw new Refused("uuid must be 1 to 128 of A-Z a-z 0-9 . _ -");
		return uuid;
	}

	private static String jobOf(Properties req) throws Refused {
		String job = req.getProperty("job", "");
		if (!JOB_PATTERN.matcher(job).matches())
			throw new Refused("job must be 1 to 160 of A-Z a-z 0-9 _ . : -");
		return job;
	}

	private static boolean owned(MessageStore.Message m, String job) {
		return m != null && m.direction() == MessageStore.Direction.OUTBOUND
				&& job.equals(m.attributes().get(ATTR_JOB));
	}

	private static String unknown(String uuid) {
		return "AS2 v2 message " + uuid + " is not known to the server";
	}

	private static String attr(MessageStore.Message m, String key) {
		String v = m.attributes().get(key);
		return v == null ? "" : v;
	}

	private static int number(String v, int min, int max, String key) throws Refused {
		try {
			long n = Long.parseLong(v == null ? "" : v.trim());
			if (n >= min && n <= max)
				return (int) n;
		} catch (NumberFormatException e) {
		}
		throw new Refused(key + " must be a number from " + min + " to " + max);
	}

	private static boolean flag(String v, String key, boolean optional) throws Refused {
		if (v == null || v.equals(""))
			if (optional)
				return false;
			else
				throw new Refused(key + " is missing");
		if (v.equals("true"))
			return true;
		if (v.equals("false"))
			return false;
		throw new Refused(key + " must be true or false");
	}

	private static int count(String v) {
		try {
			return v == null ? 0 : Math.max(0, Integer.parseInt(v.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long utf8(String s) {
		return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
	}

	private static String encoded(X509Certificate c) {
		try {
			return Base64.getEncoder().encodeToString(c.getEncoded());
		} catch (Exception e) {
			throw new IllegalArgumentException("a certificate cannot be encoded");
		}
	}

	// ===================================================================== policy

	// the configured task policy floor; an unknown value falls back to LEGACY
	private static CryptoPolicy floor(As2V2Config cfg) {
		try {
			return CryptoPolicy.parse(cfg.task_policy_floor);
		} catch (IllegalArgumentException e) {
			return CryptoPolicy.LEGACY;
		}
	}

	// the more permissive of two policies (the higher ordinal); null counts as absent
	private static CryptoPolicy permissive(CryptoPolicy a, CryptoPolicy b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return b.ordinal() > a.ordinal() ? b : a;
	}

	// direction-bound pair id over the masked AS2 names
	static String pairOf(String task_as2_from, String task_as2_to) {
		return h(new String[] { masked(task_as2_from), masked(task_as2_to) });
	}

	// the implicit station id over the masked sender name
	static String stationOf(String task_as2_from) {
		return h(new String[] { masked(task_as2_from) });
	}

	// the first 8 bytes of the SHA-256 of the newline-joined ids, in hex
	static String h(String[] ids) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < ids.length; x++)
			sb.append(x == 0 ? "" : "\n").append(ids[x]);
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuffer hex = new StringBuffer();
			for (int x = 0; x < 8; x++)
				hex.append(Character.forDigit((d[x] >> 4) & 0xf, 16)).append(Character.forDigit(d[x] & 0xf, 16));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("SHA-256 is not available");
		}
	}

	// per-uuid lock shared with As2V2Receipts
	private static Object lockFor(String uuid) {
		return As2V2Receipts.lockFor(uuid);
	}

	// ===================================================================== implicit partner index

	/* One implicit outbound record in the index: its pair and receipt trust. */
	private static final class IndexRec {
		final String uuid;
		final String pair;
		final List<X509Certificate> certs;
		final boolean pin;
		final CryptoPolicy policy;
		/* pending: reserved in memory, the record is not created yet.
		   known_final: the record has left the open states. */
		volatile boolean pending = false;
		volatile boolean known_final = false;

		IndexRec(String uuid, String pair, List<X509Certificate> certs, boolean pin, CryptoPolicy policy) {
			this.uuid = uuid;
			this.pair = pair;
			this.certs = certs == null ? new ArrayList<X509Certificate>() : new ArrayList<X509Certificate>(certs);
			this.pin = pin;
			this.policy = policy == null ? CryptoPolicy.COMPAT : policy;
		}
	}

	/* Per-store index: pair -> uuid -> entry, plus uuid -> entry. Accessed under index_lock. */
	private static final class Index {
		final MessageStore store;
		final Map<String, LinkedHashMap<String, IndexRec>> pairs = new HashMap<String, LinkedHashMap<String, IndexRec>>();
		final Map<String, IndexRec> uuids = new HashMap<String, IndexRec>();

		Index(MessageStore store) {
			this.store = store;
		}

		void put(IndexRec r) {
			remove(uuids.get(r.uuid));
			uuids.put(r.uuid, r);
			LinkedHashMap<String, IndexRec> m = pairs.get(r.pair);
			if (m == null) {
				m = new LinkedHashMap<String, IndexRec>();
				pairs.put(r.pair, m);
			}
			m.put(r.uuid, r);
		}

		void remove(IndexRec r) {
			if (r == null)
				return;
			if (uuids.get(r.uuid) != r)
				return;// another entry owns the uuid
			uuids.remove(r.uuid);
			LinkedHashMap<String, IndexRec> m = pairs.get(r.pair);
			if (m == null)
				return;
			m.remove(r.uuid);
			if (m.isEmpty())
				pairs.remove(r.pair);
		}
	}

	private Index indexFor(MessageStore store) {
		if (index == null || index.store != store)
			index = build(store, index);
		return index;
	}

	/* Builds the index from the store's implicit outbound records, oldest first. Entries of
	   an old index for the same store are reused, and its pending reservations carried over. */
	private static Index build(MessageStore store, Index old) {
		Index ix = new Index(store);
		boolean same = old != null && old.store == store;
		List<MessageStore.Message> all = store.list(new Predicate<MessageStore.Message>() {
			@Override
			public boolean test(MessageStore.Message m) {
				return m.direction() == MessageStore.Direction.OUTBOUND
						&& "true".equals(m.attributes().get(ATTR_IMPLICIT));
			}
		}, 0);
		for (int x = all.size() - 1; x >= 0; x--) {
			MessageStore.Message m = all.get(x);
			IndexRec r = same ? old.uuids.get(m.uuid()) : null;
			if (r == null)
				r = fromRecord(m);
			if (r != null) {
				r.pending = false;
				ix.put(r);
			}
		}
		if (same) {
			for (IndexRec r : old.uuids.values())
				if (r.pending && !ix.uuids.containsKey(r.uuid))
					ix.put(r);
		}
		return ix;
	}

	private static IndexRec fromRecord(MessageStore.Message m) {
		String pair = m.attributes().get(ATTR_PAIR);
		if (pair == null || pair.equals(""))
			return null;
		try {
			MdnTrust t = implicitTrust(m.attributes());
			if (t == null)
				return null;
			IndexRec r = new IndexRec(m.uuid(), pair, t.partnerCertificates(), t.pinByKey(), t.policy());
			r.known_final = !OutboundRecords.isOpen(m.state());
			return r;
		} catch (Throwable t) {
			As2V2Log.log(1, "outbound message " + m.uuid()
					+ ": its receipt trust does not parse (" + t.getClass().getName()
					+ "); no receipt for it is admitted");
			return null;
		}
	}

	/* Reserves the index entry before the record is created. The open records of a pair
	   may carry at most MAX_PAIR_CERTS distinct certificates. */
	private IndexRec reserve(MessageStore store, String uuid, Draft d) throws Refused {
		IndexRec r;
		synchronized (index_lock) {
			Index ix = indexFor(store);
			if (!d.certs.isEmpty()) {
				List<X509Certificate> open = new ArrayList<X509Certificate>();
				LinkedHashMap<String, IndexRec> m = ix.pairs.get(d.pair);
				if (m != null)
					for (IndexRec r1 : m.values())
						if (openNow(store, r1))
							addCerts(open, r1.certs, Integer.MAX_VALUE);
				int fresh = 0;
				for (int x = 0; x < d.certs.size(); x++)
					if (!open.contains(d.certs.get(x)))
						fresh++;// reusing a certificate is free even at the cap
				if (fresh > 0 && open.size() + fresh > MAX_PAIR_CERTS)
					throw new Refused("too many partner certificates are in flight for this pair of AS2 names (at most "
							+ MAX_PAIR_CERTS + ")");
			}
			r = new IndexRec(uuid, d.pair, d.certs, d.pin, d.policy);
			r.pending = true;
			ix.put(r);
		}
		return r;
	}

	/* Whether an entry's record is still open; a pending entry without a record counts as
	   open. Once found closed, the entry remembers it. */
	private static boolean openNow(MessageStore store, IndexRec r) {
		if (r.known_final)
			return false;
		MessageStore.Message rec = store.get(r.uuid);
		if (rec == null) {
			if (r.pending)
				return true;
			r.known_final = true;
			return false;
		}
		if (OutboundRecords.isOpen(rec.state()))
			return true;
		r.known_final = true;
		return false;
	}

	// marks an entry final once its record left the open states
	private void moved(String uuid, MessageStore.Message after) {
		synchronized (index_lock) {
			IndexRec r = index == null ? null : index.uuids.get(uuid);
			if (r != null)
				r.known_final = after == null || !OutboundRecords.isOpen(after.state());
		}
	}

	// the record is created: the entry leaves the pending state
	private void confirm(MessageStore store, IndexRec r) {
		synchronized (index_lock) {
			r.pending = false;
			Index ix = indexFor(store);
			if (ix.uuids.get(r.uuid) == null)
				ix.put(r);
		}
	}

	private void unreserve(IndexRec r) {
		synchronized (index_lock) {
			if (index != null)
				index.remove(r);
		}
	}

	// adds a stored record that is missing from the index
	private void ensureIndexed(MessageStore store, MessageStore.Message rec) {
		synchronized (index_lock) {
			Index ix = indexFor(store);
			if (ix.uuids.containsKey(rec.uuid()))
				return;
			IndexRec r = fromRecord(rec);
			if (r != null)
				ix.put(r);
		}
	}

	private static void addCerts(List<X509Certificate> to, List<X509Certificate> from, int max) {
		for (int x = 0; x < from.size() && to.size() < max; x++)
			if (!to.contains(from.get(x)))
				to.add(from.get(x));
	}

	/* The implicit station and partner for an incoming receipt's AS2 pair, built from the
	   indexed outbound records of that pair, newest first. Certificates of open records
	   come first, then those of finished ones, up to MAX_PAIR_CERTS; the policy is the most
	   permissive of the open records, else of the finished ones, clamped to the server floor. */
	public Resolution implicitResolution(String as2_to, String as2_from) {
		try {
			if (!As2Ids.isValid(as2_to) || !As2Ids.isValid(as2_from) || svc == null)
				return null;
			MessageStore store = svc.store();
			if (store == null)
				return null;
			String pair = pairOf(as2_to, as2_from);
			List<IndexRec> recs;
			synchronized (index_lock) {
				LinkedHashMap<String, IndexRec> m = indexFor(store).pairs.get(pair);
				if (m == null || m.isEmpty())
					return null;
				recs = new ArrayList<IndexRec>(m.values());
			}
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			List<IndexRec> finals = new ArrayList<IndexRec>();
			boolean pin = false;
			boolean any = false;
			CryptoPolicy open_policy = null;
			CryptoPolicy final_policy = null;
			for (int x = recs.size() - 1; x >= 0; x--) {
				IndexRec r = recs.get(x);
				if (r.pending)
					continue;// not created yet - see reserve()
				any = true;
				if (openNow(store, r)) {
					addCerts(certs, r.certs, MAX_PAIR_CERTS);
					pin |= r.pin;
					open_policy = permissive(open_policy, r.policy);
				} else {
					finals.add(r);
					final_policy = permissive(final_policy, r.policy);
				}
			}
			if (!any)
				return null;
			for (int x = 0; x < finals.size() && certs.size() < MAX_PAIR_CERTS; x++) {
				IndexRec r = finals.get(x);
				if (r.certs.isEmpty())
					continue;
				addCerts(certs, r.certs, MAX_PAIR_CERTS);
				pin |= r.pin;
			}
			CryptoPolicy floor = floor(svc.config());
			CryptoPolicy segment = open_policy != null ? open_policy : final_policy != null ? final_policy : floor;
			if (segment.ordinal() > floor.ordinal()) {
				segment = floor;
			}
			StationConfig station = new StationConfig(IMPLICIT_STATION + stationOf(as2_to), as2_to, null, null,
					null, null, null, null);
			PartnerConfig partner = PartnerConfig.of(IMPLICIT_PARTNER + pair, as2_from, null)
					.withReceiptCertificates(certs)
					.withPinByKey(pin)
					.withPolicy(segment);
			return new Resolution(station, partner);
		} catch (Throwable t) {
			As2V2Log.log(1, "the implicit partner lookup failed: " + As2V2Log.describe(t));
			return null;
		}
	}

	// ===================================================================== receipt trust

	/* The receipt trust of a record: its configured partner's, else the implicit trust
	   stored on the record. */
	public MdnTrust trustFor(MessageStore.Message record) {
		if (record == null)
			return null;
		try {
			MdnTrust t = registryTrust(record.partnerId());
			return t != null ? t : implicitTrust(record.attributes());
		} catch (Throwable t) {
			As2V2Log.log(1, "no receipt trust for outbound message " + As2V2Log.clean(record.uuid())
					+ ": " + As2V2Delivery.describe(t));
			return null;
		}
	}

	/* The trust of a configured partner, or null when there is none. */
	MdnTrust registryTrust(String partner_id) {
		if (partner_id == null || partner_id.length() == 0 || svc == null)
			return null;
		As2V2Registry.Partner p = svc.registry().partner(partner_id);
		if (p == null || p.config == null)
			return null;
		return trustOf(p.config);
	}

	/* A partner's receipt and signing certificates, its pinning and policy, with a lenient
	   Original-Message-ID check. */
	static MdnTrust trustOf(PartnerConfig c) {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		addAll(certs, c.receiptCertificates());
		addAll(certs, c.signingCertificates());
		return MdnTrust.of(certs).withPinByKey(c.pinByKey()).withPolicy(c.policy())
				.withLenientOriginalMessageId(true);
	}

	private static void addAll(List<X509Certificate> to, List<X509Certificate> from) {
		if (from == null)
			return;
		for (int x = 0; x < from.size(); x++)
			if (from.get(x) != null && !to.contains(from.get(x)))
				to.add(from.get(x));
	}

	/* The implicit trust stored on a record: null without trust attributes, an exception
	   for broken ones. */
	static MdnTrust implicitTrust(Map<String, String> a) throws Exception {
		if (a == null)
			return null;
		String count_text = a.get(ATTR_TRUST_CERT_COUNT);
		if (count_text == null)
			return null;
		int count;
		try {
			count = Integer.parseInt(count_text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("attribute " + ATTR_TRUST_CERT_COUNT + " is not a number");
		}
		if (count < 0 || count > MAX_TRUST_CERTS)
			throw new IllegalArgumentException("attribute " + ATTR_TRUST_CERT_COUNT + " is out of range");
		List<X509Certificate> certs = null;// stays null without certificates
		if (count > 0) {
			certs = new ArrayList<X509Certificate>();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (int x = 0; x < count; x++) {
				String b64 = a.get(ATTR_TRUST_CERT + x);
				if (b64 == null || b64.trim().length() == 0)
					throw new IllegalArgumentException("attribute " + ATTR_TRUST_CERT + x + " is missing");
				byte[] der;
				try {
					der = Base64.getMimeDecoder().decode(b64.trim());
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("attribute " + ATTR_TRUST_CERT + x + " is not base64");
				}
				try {
					certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
				} catch (Exception e) {
					throw new IllegalArgumentException("attribute " + ATTR_TRUST_CERT + x
							+ " is not an X.509 certificate");
				}
			}
		}
		CryptoPolicy policy;
		try {
			policy = CryptoPolicy.parse(a.get(ATTR_TRUST_POLICY));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("attribute " + ATTR_TRUST_POLICY + " is not a crypto policy");
		}
		boolean pin = "true".equalsIgnoreCase(trim(a.get(ATTR_TRUST_PIN_BY_KEY)));
		boolean accept_unsigned = "true".equalsIgnoreCase(trim(a.get(ATTR_TRUST_ACCEPT_UNSIGNED)));
		boolean require_mic = !"false".equalsIgnoreCase(trim(a.get(ATTR_TRUST_REQUIRE_MIC)));
		boolean lenient = "true".equalsIgnoreCase(trim(a.get(ATTR_TRUST_LENIENT_OMID)));
		return MdnTrust.of(certs)
				.withPinByKey(pin)
				.withPolicy(policy)
				.withAcceptUnsignedMdn(accept_unsigned)
				.withRequireMicOnSuccess(require_mic)
				.withLenientOriginalMessageId(lenient);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	// ===================================================================== sweeps

	public void rebuildIndex() {
		try {
			MessageStore store = svc == null ? null : svc.store();
			synchronized (index_lock) {
				index = store == null ? null : build(store, index);
			}
		} catch (Throwable t) {
			As2V2Log.log(1, "the implicit partner index could not be rebuilt: " + As2V2Log.describe(t));
		}
	}

	/* Periodic maintenance: moves stale records to the host states, forgets finished
	   records older than outbound_retention_days, sweeps their archived receipts and
	   rebuilds the index. */
	public void maintenance(long now) {
		try {
			MessageStore store = svc == null ? null : svc.store();
			if (store == null)
				return;
			As2V2Config cfg = svc.config();
			List<MessageStore.Message> all = store.list(new Predicate<MessageStore.Message>() {
				@Override
				public boolean test(MessageStore.Message m) {
					return m.direction() == MessageStore.Direction.OUTBOUND;
				}
			}, 0);

			List<String> abandoned = new ArrayList<String>();
			List<String> expired = new ArrayList<String>();
			for (int x = 0; x < all.size(); x++) {
				MessageStore.Message m = all.get(x);
				if (hostState(m, now) == null)
					continue;
				// re-checked under the record's lock: it may have moved since the listing
				MessageStore.Message cur;
				String to;
				synchronized (lockFor(m.uuid())) {
					cur = store.get(m.uuid());
					to = cur == null ? null : hostState(cur, now);
					if (to == null)
						continue;
					Map<String, String> attrs = new LinkedHashMap<String, String>();
					if (to.equals(STATE_ABANDONED))
						attrs.put("detail", "no result from the sending task for 24 hours; it was " + cur.state());
					else if (to.equals(STATE_EXPIRED))
						attrs.put("detail", "no asynchronous receipt arrived by 72 hours after the deadline");
					else
						attrs.put("detail", "the sending task gave up; it was " + cur.state());
					store.transition(cur.uuid(), to, attrs, true);
				}
				String id = cur.uuid() + " (partner " + As2V2Log.clean(cur.partnerId()) + ")";
				As2V2Log.log(1, "outbound message " + id + " is now " + to);
				if (to.equals(STATE_ABANDONED))
					abandoned.add(id);
				else if (to.equals(STATE_EXPIRED))
					expired.add(id);
			}
			if (abandoned.size() > 0)
				As2V2Log.alert("AS2 v2: " + abandoned.size()
						+ " outbound message(s) got no result from their sending task for 24 hours and are now "
						+ STATE_ABANDONED + " (was the task stopped or its job process killed?): " + ids(abandoned));
			if (expired.size() > 0)
				As2V2Log.alert("AS2 v2: " + expired.size()
						+ " outbound message(s) got no asynchronous receipt within 72 hours after their deadline and are now "
						+ STATE_EXPIRED + ": " + ids(expired));

			long cutoff = now - (long) cfg.outbound_retention_days * 24 * 60 * 60 * 1000;
			int n = store.forget(new Predicate<MessageStore.Message>() {
				@Override
				public boolean test(MessageStore.Message m) {
					return m.direction() == MessageStore.Direction.OUTBOUND
							&& !OutboundRecords.isOpen(m.state())
							&& m.updated() < cutoff;
				}
			});
			if (n > 0)
				As2V2Log.log(1, "forgot " + n + " finished outbound record(s) not updated for "
						+ cfg.outbound_retention_days + " days");
			// archived receipts follow their records out
			try {
				int r = As2V2Receipts.sweepReceipts(store);
				if (r > 0)
					As2V2Log.log(2, "deleted " + r + " archived receipt file(s) of forgotten outbound records");
			} catch (Throwable t) {
				As2V2Log.log(1, "the archived receipts could not be swept: " + As2V2Log.describe(t));
			}
			rebuildIndex();
		} catch (Throwable t) {
			As2V2Log.server("outbound_maintenance", "the outbound maintenance failed: " + t.getClass().getName());
			As2V2Log.log(1, t);
		}
	}

	static String hostState(MessageStore.Message m, long now) {
		String s = m.state();
		boolean last = "true".equals(m.attributes().get(ATTR_FINAL));
		if ("SENDING".equals(s) || OutboundRecords.RETRYABLE.equals(s)) {
			if (m.updated() <= now - ABANDON_MS)
				// a reported final attempt makes it GAVE_UP rather than ABANDONED
				return last ? STATE_GAVE_UP : STATE_ABANDONED;
			return null;
		}
		if (OutboundRecords.ASYNC_PENDING.equals(s)) {
			long deadline = m.updated();// no deadline recorded - fall back to the last update
			try {
				deadline = Long.parseLong(attr(m, ATTR_ASYNC_DEADLINE).trim());
			} catch (NumberFormatException e) {
			}
			if (deadline <= now - EXPIRE_MS)
				return STATE_EXPIRED;
		}
		return null;
	}

	private static String ids(List<String> ids) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < ids.size() && x < ALERT_IDS; x++)
			sb.append(x == 0 ? "" : ", ").append(ids.get(x));
		if (ids.size() > ALERT_IDS)
			sb.append(" and ").append(ids.size() - ALERT_IDS).append(" more");
		return sb.toString();
	}
}
