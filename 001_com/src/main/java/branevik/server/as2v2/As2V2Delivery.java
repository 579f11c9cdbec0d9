package branevik.server.as2v2;

import com.branevik.as2core.inbound.ReceivedPayload;
import com.branevik.as2core.server.DeliveryHandler;
import com.branevik.as2core.server.ReceivedMessage;
import com.branevik.as2core.store.MessageStore;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.QuickConnect;
import branevik.server.STOR_handler;
import branevik.server.ServerSessionHTTP;
import branevik.server.ServerStatus;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Delivers a received message into the BraneVik VFS: for each payload, the
 * partner's matching routes pick a delivery user (user group + login name,
 * delivered through an in-process HTTPS session so the account's VFS
 * permissions apply), a destination folder expanded from the route's path
 * template ({@code {as2v2_partner}}, {@code {as2v2_station}},
 * {@code {as2v2_from_safe}}, {@code {as2v2_to_safe}},
 * {@code {as2v2_filename}}, {@code {as2v2_uuid}}, {@code {yyyy}},
 * {@code {MM}}, {@code {dd}}) and a collision policy. The message metadata
 * plus the payload's filename, content type and sha256 go into the upload's
 * metadata.
 *
 * <p>Delivery users are checked before any write (no admin role, no
 * disabled or expired account), targets already written by an earlier
 * attempt are recognised by their record and content, and failed deliveries
 * are scheduled for retry, bounded by
 * {@code as2v2_delivery_retry_hours}.</p>
 */
public class As2V2Delivery implements DeliveryHandler {

	/** record attribute: the message is held */
	public static final String ATTR_HELD = "as2v2.held";

	/** record attribute: why delivery was held or failed */
	public static final String ATTR_DETAIL = "as2v2.delivery_detail";

	/** record attribute: epoch millis of the next delivery attempt */
	public static final String ATTR_RETRY_AT = "as2v2.retry_at";

	/** record attribute: delivery attempts so far */
	public static final String ATTR_RETRY_COUNT = "as2v2.retry_count";

	/** record attribute: epoch millis of the first failure */
	public static final String ATTR_FIRST_FAILURE = "as2v2.first_failure";

	/** record attribute: the user:path targets the message was delivered to */
	public static final String ATTR_DELIVERED_TO = "as2v2.delivered_to";

	/** record attribute prefix holding a payload's targets */
	public static final String ATTR_TARGET = "as2v2.target.";

	static final long STOR_WAIT_MS = 600000L;
	static final long STOR_STALL_MS = 600000L;
	static final long STOR_KILL_WAIT_MS = 30000L;
	static final int MAX_UNIQUE = 999;
	static final long TARGET_WAIT_MS = 1800000L;
	static final long SAFETY_RETRY_MS = 900000L;
	static final int TARGETS_MAX_BYTES = 16384;
	static final int MEMORY_TARGETS_MAX = 2000;
	static final int DETAIL_MAX = 500;
	static final int DELIVERED_TO_MAX = 2000;
	static final int META_KEY_MAX = 100;
	static final int META_VALUE_MAX = 2000;
	static final long MINUTE = 60000L;
	static final long HOUR = 3600000L;

	private final As2V2Service svc;

	/**
	 * A delivery failure; hold marks one that holds the message instead of
	 * scheduling a retry.
	 */
	static class DeliveryProblem extends IOException {
		final boolean hold;

		DeliveryProblem(String message, boolean hold) {
			super(message);
			this.hold = hold;
		}
	}

	static class Step {
		ReceivedPayload payload;
		As2V2Registry.Route route;

		Step(ReceivedPayload payload, As2V2Registry.Route route) {
			this.payload = payload;
			this.route = route;
		}
	}

	public As2V2Delivery(As2V2Service svc) {
		if (svc == null) throw new IllegalArgumentException("the service is required");
		this.svc = svc;
	}

	/**
	 * Deliver every payload of a received message along the partner's
	 * routes. A message already delivered by an earlier attempt is not
	 * written again. Failures are recorded on the message record (held, or
	 * scheduled for retry) and thrown as {@link DeliveryProblem}; an
	 * unexpected throwable is caught, logged and turned into a failure.
	 */
	public void deliver(ReceivedMessage message) throws IOException {
		if (message == null) throw new IOException("AS2 v2 delivery: no message");
		String uuid = message.uuid();
		String partner_id = partnerId(message);

		Map attrs = attributes(uuid);
		if (attrs.get(ATTR_DELIVERED_TO) != null) {
			As2V2Log.log(1, "delivered (before): partner=" + As2V2Log.clean(partner_id) + " uuid=" + uuid + " was delivered by an earlier attempt; nothing is written again");
			return;
		}

		Vector delivered = new Vector();
		Vector problems = new Vector();
		boolean held = false;
		try {
			Vector plan = new Vector();
			String hold = plan(message, plan);
			if (hold != null) {
				held = true;
				problems.addElement(hold);
			} else {
				held = run(message, plan, delivered, problems);
			}
		} catch (VirtualMachineError e) {
			throw e;
		} catch (Throwable t) {
			problems.addElement("unexpected " + describe(t));
			As2V2Log.log(1, "delivery: unexpected " + describe(t) + " at " + frames(t, 6));
		}

		if (problems.isEmpty()) {
			succeeded(uuid, delivered);
			return;
		}
		String detail = detail(problems);
		if (held) {
			recordHeld(uuid, detail);
			As2V2Log.log(1, "delivery held: partner=" + As2V2Log.clean(partner_id) + " uuid=" + uuid + " " + detail);
			throw new DeliveryProblem("AS2 v2 delivery held: " + detail, true);
		}
		recordFailure(uuid, partner_id, detail);
		As2V2Log.log(1, "delivery failed: partner=" + As2V2Log.clean(partner_id) + " uuid=" + uuid + " " + detail);
		throw new DeliveryProblem("AS2 v2 delivery failed: " + detail, false);
	}

	/**
	 * Plan every payload's routes before anything is delivered, so a
	 * no-route or hold decision aborts the message with no partial write -
	 * route problems hold the message instead of being retried.
	 *
	 * @return null if every payload is routed, else the reason
	 */
	String plan(ReceivedMessage message, Vector plan) {
		if (message.resolution() == null) return "the message has no partner resolution";
		String partner_id = partnerId(message);
		As2V2Registry.Partner partner = svc.registry().partner(partner_id);
		if (partner == null) return "partner " + As2V2Log.clean(partner_id) + " is not in the registry";
		if (message.payloads().isEmpty()) return "the message has no payload";

		// every payload resolves its routes before anything is delivered,
		// so a no-route or hold decision aborts the message with no partial
		// write
		for (ReceivedPayload p : message.payloads()) {
			String name = p.filename() == null ? "" : p.filename();
			String type = p.contentType() == null ? "" : p.contentType();
			int matched = 0;
			for (int x = 0; x < partner.routes.size(); x++) {
				As2V2Registry.Route r = (As2V2Registry.Route) partner.routes.elementAt(x);
				if (!matches(r, name, type, p.size())) continue;
				matched++;

				String target = r.target == null ? "" : r.target;
				if (target.equals("hold")) return "held by route " + (x + 1) + " for payload " + p.index() + (r.hold_reason == null || r.hold_reason.equals("") ? "" : ": " + As2V2Log.clean(r.hold_reason));
				if (!target.equals("user_vfs")) return "route " + (x + 1) + " has an unknown target '" + As2V2Log.clean(target) + "'";
				plan.addElement(new Step(p, r));
				if (!r.cont) break;
			}
			if (matched == 0) return "no route matches payload " + p.index() + " '" + As2V2Log.clean(name) + "' (" + As2V2Log.clean(type) + ", " + p.size() + " bytes)";
		}
		return null;
	}

	/**
	 * Whether a route's filename, content type and size filters accept a
	 * payload.
	 */
	static boolean matches(As2V2Registry.Route r, String name, String type, long size) {
		if (r.filename_regex != null && !r.filename_regex.matcher(name).find()) return false;
		if (r.content_type_regex != null && !r.content_type_regex.matcher(type).find()) return false;
		if (size < r.min_bytes) return false;
		if (r.max_bytes >= 0 && size > r.max_bytes) return false;
		return true;
	}

	/**
	 * Deliver the planned steps. A user whose session cannot be opened is
	 * skipped for the rest of the message.
	 *
	 * @return true if any problem holds the message
	 */
	boolean run(ReceivedMessage message, Vector plan, Vector delivered, Vector problems) {
		boolean held = false;

		String ip = remoteIp(message);
		Properties sessions = new Properties();
		Properties broken = new Properties();
		try {
			for (int x = 0; x < plan.size(); x++) {
				Step step = (Step) plan.elementAt(x);
				As2V2Registry.Route r = step.route;
				String who = r.user_group + "/" + r.username;
				String key = r.user_group + "\u0000" + r.username;
				if (broken.containsKey(key)) continue;

				try {
					SessionCrush s = (SessionCrush) sessions.get(key);
					if (s == null) {
						s = open(r.user_group, r.username, ip);
						sessions.put(key, s);
					}
					String where = store(s, message, step.payload, r);
					delivered.addElement(who + ":" + where);
				} catch (VirtualMachineError e) {
					throw e;
				} catch (Throwable t) {
					boolean hold = t instanceof DeliveryProblem && ((DeliveryProblem) t).hold;
					String why = t instanceof DeliveryProblem ? t.getMessage() : describe(t);
					// session-phase failure marks the user broken for all
					// of its routes; upload-phase stays per payload
					if (!sessions.containsKey(key)) {
						broken.put(key, "");
						problems.addElement("delivery user " + As2V2Log.clean(who) + ": " + why);
					} else {
						problems.addElement("payload " + step.payload.index() + " to " + As2V2Log.clean(who) + ": " + why);
					}
					if (hold) held = true;
					As2V2Log.log(1, "delivery problem: partner=" + As2V2Log.clean(partnerId(message)) + " uuid=" + message.uuid() + " user=" + As2V2Log.clean(who) + " payload=" + step.payload.index() + ": " + As2V2Log.clean(redact(why)));
					if (!(t instanceof DeliveryProblem)) As2V2Log.log(2, "delivery problem at " + frames(t, 6));
				}
			}
		} finally {
			Enumeration e = sessions.elements();
			while (e.hasMoreElements()) {
				teardown((SessionCrush) e.nextElement());
			}
		}
		return held;
	}

	/**
	 * Create and verify one in-process HTTPS session for a delivery user.
	 * Only a session whose loaded account is the requested one qualifies -
	 * a login that fails, resolves to another account or to the template
	 * account, or has an expired password is rejected.
	 *
	 * @throws DeliveryProblem the user could not be used
	 */
	SessionCrush open(String group, String name, String ip) throws IOException {
		Vector problems = checkDeliveryUser(group, name);
		if (!problems.isEmpty()) throw new DeliveryProblem(problems.elementAt(0).toString(), false);

		Properties item = new Properties();
		item.put("serverType", PROTOCOL);
		item.put("linkedServer", group);
		item.put("ip", "127.0.0.1");
		item.put("port", "0");
		// the session is addressed locally; ip is the request peer
		SessionCrush s = new SessionCrush(null, QuickConnect.getUserLoginNum(), ip, 0, "0.0.0.0", group, item);
		boolean ok = false;
		try {
			s.uiPUT("user_name", name);
			boolean verified = s.verify_user(name, Common.makeBoundary(), true, false);
			if (!verified || s.user == null || s.uVFS == null) throw new DeliveryProblem("the user could not be loaded (logins blocked, a throttled name or a login plugin)", false);
			// the login must resolve to the requested name; a login plugin
			// that substitutes another account is rejected
			if (!Common.usernameMatches(name, s.resolved_account) || "template".equalsIgnoreCase(s.user.getProperty("username", ""))) throw new DeliveryProblem("the user resolved to another account", false);
			if (s.uiBG("password_expired")) throw new DeliveryProblem("the user's password has expired", false);

			// a private copy of the user, so zip streaming is disabled for
			// this session only
			s.user = (Properties) s.user.clone();
			s.user.put("allow_zipstream", "false");
			s.setupRootDir(null, false);

			try {
				ServerStatus.thisObj.statTools.add_login_stat(group, name, ip, true, s.user_info);
			} catch (Throwable t) {
				As2V2Log.log(1, "delivery session stat for " + As2V2Log.clean(group + "/" + name) + " not recorded: " + t.getClass().getName());
			}
			ok = true;
			return s;
		} catch (DeliveryProblem e) {
			throw e;
		} catch (Exception e) {
			throw new DeliveryProblem("the user could not be loaded: " + e.getClass().getName(), false);
		} finally {
			if (!ok) teardown(s);
		}
	}

	/**
	 * Retire a delivery session: mark it disconnected, end its activity and
	 * release its VFS, ignoring failures.
	 */
	static void teardown(SessionCrush s) {
		if (s == null) return;
		try {
			s.uiPUT("didDisconnect", "true");
		} catch (Throwable t) {
		}
		try {
			s.recordActivityEnd();
		} catch (Throwable t) {
		}
		try {
			s.setVFS(null);
		} catch (Throwable t) {
		}
	}

	/**
	 * Store one payload for a route through the account's VFS.
	 *
	 * @return the path written
	 */
	String store(SessionCrush s, ReceivedMessage message, ReceivedPayload p, As2V2Registry.Route r) throws Exception {
		String root = s.SG("root_dir");
		if (root == null || root.equals("")) root = "/";
		if (!root.endsWith("/")) root += "/";

		String name = fileName(s, message, p);
		String folder = expandPath(r.path, vars(message, name));
		// ':' is not allowed in the stored path
		String dir = (root + folder.substring(1)).replace(':', '_');
		String base = STOR_handler.canonical_upload_path(dir + name);
		checkWrite(s, base);

		String parent = Common.all_but_last(base);
		if (s.uVFS.get_item(parent) == null) {
			String made = s.do_MKD(true, parent);
			String invalid_name = SessionCrush.invalidNameText(made);
			if (invalid_name != null) throw new DeliveryProblem("cannot create the folder " + As2V2Log.clean(parent) + " (" + As2V2Log.clean(invalid_name) + ")", true);
			s.uVFS.reset();
			if (s.uVFS.get_item(parent) == null) throw new DeliveryProblem("cannot create the folder " + As2V2Log.clean(parent) + " (" + made + ")", false);
		}

		String collision = r.collision == null ? "unique" : r.collision;
		boolean unique = !collision.equals("overwrite") && !collision.equals("reject");
		String uuid = message.uuid() == null ? "" : message.uuid();
		String who = r.user_group + "/" + r.username;

		// each candidate name is reserved in-process while it is probed and,
		// once chosen, until its upload ends, so two deliveries cannot write
		// the same target at once: unique moves on to numbered names,
		// overwrite/reject wait for the one target
		String full = null;
		String held_key = null;
		try {
			for (int n = 0; n <= MAX_UNIQUE && full == null; n++) {
				String candidate = n == 0 ? base : STOR_handler.canonical_upload_path(parent + numbered(Common.last(base), n));
				String key = targetKey(s, r, candidate);

				int got = reserve(key, uuid, unique ? 0 : TARGET_WAIT_MS, TARGET_WAIT_MS);
				if (got == OWN_BUSY) throw new DeliveryProblem(As2V2Log.clean(candidate) + " is still being written by an earlier delivery of this message", false);
				if (got == TAKEN) {
					// unique moves past a name another delivery holds: no
					// collision-policy decision or overwrite against it
					if (!unique) throw new DeliveryProblem(As2V2Log.clean(candidate) + " is being written by another delivery", false);
					continue;
				}

				try {
					Properties t = s.uVFS.get_item(candidate);
					if (t == null) {
						full = candidate;
						held_key = key;
						continue;
					}
					boolean is_dir = t.getProperty("type", "FILE").equalsIgnoreCase("DIR");
					if (!is_dir && recorded(uuid, p.index(), who + ":" + candidate, targetId(key)) && sameContent(s, t, p)) {
						held_key = key;
						As2V2Log.log(1, "delivered (already there): partner=" + As2V2Log.clean(partnerId(message)) + " uuid=" + message.uuid() + " user=" + As2V2Log.clean(who) + " path=" + As2V2Log.clean(candidate) + " size=" + p.size());
						return candidate;
					}

					if (collision.equals("reject")) throw new DeliveryProblem(As2V2Log.clean(candidate) + " already exists (collision=reject)", true);
					if (collision.equals("overwrite")) {
						if (is_dir) throw new DeliveryProblem("a folder is in the way at " + As2V2Log.clean(candidate), false);
						full = candidate;
						held_key = key;
						continue;
					}
					// unique: another file is there; try the next numbered
					// name
				} catch (Throwable t) {
					release(key, uuid);
					throw t;
				}
				release(key, uuid);
			}
			if (full == null) throw new DeliveryProblem("no free name for " + As2V2Log.clean(base) + " (tried _1 to _" + MAX_UNIQUE + ")", false);
			// a numbered name needs its own permission check
			if (!full.equals(base)) checkWrite(s, full);

			// the target is recorded before the write so a redelivery after
			// a crash recognises it; the id matches it by its target key
			recordTarget(uuid, p.index(), who + ":" + full, targetId(held_key));
			upload(s, message, p, full);
		} finally {
			if (held_key != null) release(held_key, uuid);
		}

		As2V2Log.log(1, "delivered: partner=" + As2V2Log.clean(partnerId(message)) + " uuid=" + message.uuid() + " user=" + As2V2Log.clean(who) + " path=" + As2V2Log.clean(full) + " size=" + p.size());
		return full;
	}

	/**
	 * In-process reservations of write targets: target key to the owning
	 * message uuid.
	 */
	private static final Properties writing = new Properties();

	/**
	 * The write target's key for delivery coordination: the url of its VFS
	 * item when known, else the user and path. Uppercased so case variants
	 * of one target share one key.
	 */
	static String targetKey(SessionCrush s, As2V2Registry.Route r, String full) {
		String key = null;
		try {
			Properties item = s.uVFS.get_item_parent(full);
			if (item != null) key = item.getProperty("url");
		} catch (Exception ignored) {
		}
		if (key == null || key.equals("")) key = r.user_group + "/" + r.username + ":" + full;
		return key.toUpperCase(Locale.ROOT);
	}

	/**
	 * Target id recorded with the entry: the SHA-256 hex of a target key.
	 */
	static String targetId(String key) {
		if (key == null) return null;
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reserve a target key for an owner, waiting up to wait_own_ms while the
	 * same owner holds it and wait_other_ms while another owner does.
	 * Returns RESERVED (the caller then writes and must release), OWN_BUSY
	 * when the same owner still holds it, or TAKEN when another owner does.
	 */
	static final int RESERVED = 0;
	static final int TAKEN = 1;
	static final int OWN_BUSY = 2;

	static int reserve(String key, String owner, long wait_other_ms, long wait_own_ms) throws InterruptedException {
		if (owner == null) owner = "";
		long start = System.currentTimeMillis();
		synchronized (writing) {
			while (true) {
				String holder = writing.getProperty(key);
				if (holder == null) {
					writing.put(key, owner);
					return RESERVED;
				}
				boolean own = holder.equals(owner);
				long left = start + (own ? wait_own_ms : wait_other_ms) - System.currentTimeMillis();
				if (left <= 0) return own ? OWN_BUSY : TAKEN;
				writing.wait(Math.min(left, 1000));
			}
		}
	}

	static void release(String key, String owner) {
		if (owner == null) owner = "";
		synchronized (writing) {
			if (owner.equals(writing.getProperty(key))) writing.remove(key);
			writing.notifyAll();
		}
	}

	/**
	 * Recorded targets per message uuid, kept in memory (least recently
	 * used first out, bounded) so a redelivery in this process recognises
	 * them even when the message record could not hold them.
	 */
	private static final LinkedHashMap memory_targets = new LinkedHashMap(64, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MEMORY_TARGETS_MAX;
		}
	};

	/**
	 * Stripes for the per-message target record: its read-check-write is
	 * serialized by the uuid's lock so overlapping threads lose no entry,
	 * while distinct uuids stay mostly uncontended.
	 */
	private static final Object[] target_locks = new Object[16];

	static {
		for (int x = 0; x < target_locks.length; x++)
			target_locks[x] = new Object();
	}

	static Object targetLock(String uuid) {
		return target_locks[((uuid == null) ? 0 : (uuid.hashCode() & 0x7fffffff)) % target_locks.length];
	}

	/**
	 * Whether this target was already recorded for the payload - in this
	 * process's memory or on the message record.
	 */
	boolean recorded(String uuid, int index, String entry, String id) {
		synchronized (memory_targets) {
			Properties p = (Properties) memory_targets.get(uuid);
			if (p != null && listedTarget(p.getProperty("" + index), entry, id)) return true;
		}
		return listedTarget((String) attributes(uuid).get(ATTR_TARGET + index), entry, id);
	}

	/**
	 * Whether a recorded list holds the target: a line with the same entry
	 * or with the same target id.
	 */
	static boolean listedTarget(String list, String entry, String id) {
		if (list == null) return false;
		String[] lines = list.split("\n");
		for (int x = 0; x < lines.length; x++) {
			String line_id = lineId(lines[x]);
			String line_entry = line_id == null ? lines[x] : lines[x].substring(0, lines[x].length() - line_id.length() - 1);
			if (entry != null && line_entry.equals(entry)) return true;
			if (id != null && id.equals(line_id)) return true;
		}
		return false;
	}

	/**
	 * A recorded target line: the entry, plus a tab and the target id when
	 * known.
	 */
	static String targetLine(String entry, String id) {
		return id == null ? entry : entry + "\t" + id;
	}

	/**
	 * The id on a target line, when present and well formed.
	 */
	static String lineId(String line) {
		int tab = line.lastIndexOf('\t');
		if (tab < 0) return null;
		if (line.length() - tab - 1 != 64) return null;
		for (int x = tab + 1; x < line.length(); x++) {
			char c = line.charAt(x);
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return null;
		}
		return line.substring(tab + 1);
	}

	/**
	 * Whether a newline-joined list already holds this exact line, so
	 * duplicates are never appended.
	 */
	static boolean listed(String list, String item) {
		if (list == null || item == null) return false;
		String[] lines = list.split("\n");
		for (int x = 0; x < lines.length; x++) {
			if (lines[x].equals(item)) return true;
		}
		return false;
	}

	/**
	 * Record a payload's intended target before it is written, so a
	 * redelivery recognises it: on the message record (one attribute per
	 * payload, the newline-joined lines) and in memory.
	 */
	void recordTarget(String uuid, int index, String entry) throws DeliveryProblem {
		recordTarget(uuid, index, entry, null);
	}

	/**
	 * @param id the target's id, recorded beside the entry
	 */
	void recordTarget(String uuid, int index, String entry, String id) throws DeliveryProblem {
		if (uuid == null) uuid = "";
		String line = targetLine(entry, id);
		MessageStore store = svc.store();
		if (store != null && !uuid.equals("")) recordOnStore(store, uuid, index, entry, line);

		synchronized (memory_targets) {
			Properties p = (Properties) memory_targets.get(uuid);
			if (p == null) {
				p = new Properties();
				memory_targets.put(uuid, p);
			}
			String list = p.getProperty("" + index);
			if (!listed(list, line)) p.put("" + index, (list == null) ? line : (list + "\n" + line));
		}
	}

	/**
	 * The record half: merge one target into the record's per-payload list
	 * under the uuid's lock. Kept in memory only when the record is missing,
	 * the list is full or the update does not fit a journal record. A write
	 * failure refuses the delivery - dropping the target silently would
	 * leave it unrecognisable.
	 */
	void recordOnStore(MessageStore store, String uuid, int index, String entry, String line) throws DeliveryProblem {
		synchronized (targetLock(uuid)) {
			MessageStore.Message m = null;
			try {
				m = store.get(uuid);
			} catch (RuntimeException e) {
				throw new DeliveryProblem("the record of " + uuid + " could not be read (" + e.getClass().getName() + "); nothing was written", false);
			}
			if (m == null) {
				As2V2Log.log(2, "delivery: message " + uuid + " has no store record; its target is kept in memory only");
				return;
			}

			String key = ATTR_TARGET + index;
			String list = (String) m.attributes().get(key);
			if (listed(list, line)) return;

			String value = (list == null || list.equals("")) ? line : (list + "\n" + line);
			if (targetBytes(m.attributes(), key, value) > TARGETS_MAX_BYTES) {
				As2V2Log.log(1, "delivery: message " + uuid + " payload " + index + ": the record's target list is full; " + As2V2Log.clean(entry) + " is kept in memory only (a redelivery after a restart may deliver it again)");
				return;
			}

			Map<String, String> updates = new LinkedHashMap<String, String>();
			updates.put(key, value);
			try {
				store.transition(uuid, null, updates, true);
			} catch (IllegalArgumentException e) {
				As2V2Log.log(1, "delivery: message " + uuid + " payload " + index + ": the target does not fit a journal record; kept in memory only");
			} catch (IOException e) {
				throw new DeliveryProblem("the target " + As2V2Log.clean(entry) + " could not be recorded (" + e.getClass().getName() + "); nothing was written", false);
			} catch (RuntimeException e) {
				throw new DeliveryProblem("the target " + As2V2Log.clean(entry) + " could not be recorded (" + e.getClass().getName() + "); nothing was written", false);
			}
		}
	}

	/**
	 * The UTF-8 bytes of every target attribute's key and value if the
	 * candidate value were written.
	 */
	static int targetBytes(Map<String, String> attributes, String key, String value) {
		int n = utf8(key) + utf8(value);
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (e.getKey().startsWith(ATTR_TARGET) && !e.getKey().equals(key)) n += utf8(e.getKey()) + utf8(e.getValue());
		}
		return n;
	}

	static int utf8(String s) {
		return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * STOR privilege on the path plus the U and F filters on its name.
	 */
	static void checkWrite(SessionCrush s, String full) throws Exception {
		String last = Common.last(full);
		if (!s.check_access_privs(full, "STOR") || !s.filter_check("U", last) || !s.filter_check("F", last)) {
			throw new DeliveryProblem("no permission to upload " + As2V2Log.clean(full), false);
		}
	}

	static void upload(SessionCrush s, ReceivedMessage message, ReceivedPayload p, String full) throws Exception {
		Properties meta = metaInfo(message, p);
		s.uiPUT("file_length", "" + p.size());
		s.uiPUT("current_dir", full);

		final Properties r = ServerSessionHTTP.getStorOutputStream(s, full, 0, false, meta, p.size());
		final OutputStream out = (OutputStream) r.remove("out");
		final STOR_handler stor = (STOR_handler) r.remove("stor");
		Properties active = (Properties) r.get("active");

		String copy_error = null;
		boolean stalled = false;
		try {
			if (!stor.inError) {
				s.uVFS.reset();
				InputStream in = null;
				try {
					in = Files.newInputStream(p.file());
					stalled = !copy(in, out, STOR_WAIT_MS, new Runnable() {
						public void run() {
							try {
								stor.kill();
							} catch (Throwable ignored) {
							}
							close(out);
						}
					});
				} catch (IOException e) {
					stor.inError = true;
					copy_error = describe(e);
				} finally {
					close(in);
				}
			}
			if (stalled) {
				// the watchdog killed the upload; give it a short time to end
				stor.inError = true;
				try {
					finished(active, STOR_KILL_WAIT_MS);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
				throw new DeliveryProblem("the upload of " + As2V2Log.clean(full) + " stalled: no data was accepted for " + (STOR_STALL_MS / 60000) + " minutes", false);
			}
			// closing the stream ends the upload; wait for it to finish
			close(out);
			boolean done = false;
			try {
				done = finished(active, STOR_WAIT_MS);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
			if (!done) {
				stor.kill();
				throw new DeliveryProblem("the upload of " + As2V2Log.clean(full) + " did not finish within " + (STOR_WAIT_MS / 60000) + " minutes", false);
			}
			if (stor.inError || (stor.stop_message != null && !stor.stop_message.equals(""))) {
				String why = (stor.stop_message == null || stor.stop_message.equals("")) ? copy_error : stor.stop_message;
				throw new DeliveryProblem("the upload of " + As2V2Log.clean(full) + " failed" + ((why == null || why.equals("")) ? "" : ": " + why), false);
			}
			s.uVFS.reset();
		} finally {
			// error paths close; the clean path closed before waiting
			close(out);
			stor.freeStor();
		}
	}

	static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Copy the stream, giving up if it accepts no data for stall_ms - a
	 * limit on total time would kill a large payload still making steady
	 * progress.
	 *
	 * @return false if the copy stalled (on_stall has then run and the
	 *         stream must not be touched by the caller), else true
	 */
	static boolean copy(InputStream in, OutputStream out, long stall_ms, Runnable on_stall) throws IOException {
		Watchdog w = new Watchdog(stall_ms, on_stall);
		Thread t = new Thread(w, "AS2V2-stor-watchdog");
		t.setDaemon(true);
		t.start();

		IOException failed = null;
		try {
			byte[] b = new byte[65536];
			int n = 0;
			while ((n = in.read(b)) >= 0) {
				out.write(b, 0, n);
				w.progress();
			}
			out.flush();
		} catch (IOException e) {
			failed = e;
		} finally {
			w.end();
		}
		if (w.stalled()) return false;
		if (failed != null) throw failed;
		return true;
	}

	static class Watchdog implements Runnable {
		final long stall_ms;
		final Runnable on_stall;
		long last = System.currentTimeMillis();
		boolean done = false;
		boolean stalled = false;

		Watchdog(long stall_ms, Runnable on_stall) {
			this.stall_ms = stall_ms;
			this.on_stall = on_stall;
		}

		synchronized void progress() {
			last = System.currentTimeMillis();
		}

		synchronized void end() {
			done = true;
			notifyAll();
		}

		synchronized boolean stalled() {
			return stalled;
		}

		public void run() {
			synchronized (this) {
				while (!done) {
					long left = last + stall_ms - System.currentTimeMillis();
					if (left > 0) {
						try {
							wait(Math.min(left, 10000));
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					stalled = true;
					break;
				}
				if (!stalled) return;
			}
			try {
				on_stall.run();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Wait for the upload to report itself inactive, polling with a sleep
	 * that grows by a millisecond per round up to 100 ms.
	 */
	static boolean finished(Properties active, long max_ms) throws InterruptedException {
		long end = System.currentTimeMillis() + max_ms;
		int x = 1;
		while (!"false".equals(active.getProperty("active", ""))) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(x);
			if (x < 100) x++;
		}
		return true;
	}

	/**
	 * Compare the existing target with the payload by size and then by
	 * SHA-256 of the content read back through the user's VFS; any read
	 * failure counts as different.
	 */
	static boolean sameContent(SessionCrush s, Properties item, ReceivedPayload p) {
		try {
			long size = Long.parseLong(item.getProperty("size", "-1").trim());
			if (size != p.size()) return false;

			byte[] want = sha256(p);
			GenericClient c = s.uVFS.getClient(item);
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				InputStream in = c.download(new VRL(item.getProperty("url")).getPath(), 0, -1, true);
				try {
					byte[] b = new byte[65536];
					int n = 0;
					while ((n = in.read(b)) >= 0) {
						md.update(b, 0, n);
					}
				} finally {
					in.close();
				}
				return MessageDigest.isEqual(want, md.digest());
			} finally {
				s.uVFS.releaseClient(c);
			}
		} catch (Exception e) {
			As2V2Log.log(2, "delivery: could not compare " + As2V2Log.clean(item.getProperty("name", "")) + ": " + e.getClass().getName());
			return false;
		}
	}

	static byte[] sha256(ReceivedPayload p) throws Exception {
		byte[] b = p.sha256();
		if (b != null) return b;
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		InputStream in = Files.newInputStream(p.file());
		try {
			byte[] buf = new byte[65536];
			int n = 0;
			while ((n = in.read(buf)) >= 0) {
				md.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return md.digest();
	}

	/**
	 * Filename for a payload: control characters, separators and ':' become
	 * '_', the name is reduced to one canonical segment, '%' and "!!!" are
	 * neutralized, names ending like temporary upload files get a trailing
	 * '_', and as2v2_{uuid}_{index} is the fallback when nothing usable
	 * remains.
	 */
	static String fileName(SessionCrush s, ReceivedMessage message, ReceivedPayload p) {
		String name = (p.filename() == null) ? "" : p.filename().trim();

		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < name.length(); x++) {
			char c = name.charAt(x);
			// control characters, both separators and ':'
			if (c < 0x20 || c == 0x7f || c == '/' || c == '\\' || c == ':') sb.append('_');
			else sb.append(c);
		}
		name = sb.toString();
		if (name.replace('.', ' ').trim().equals("")) name = "as2v2_" + safe(message.uuid()) + "_" + p.index();

		// reduce to the last segment of the canonical upload path
		name = Common.last(STOR_handler.canonical_upload_path("/" + name));

		name = name.replace('%', '_');

		while (name.indexOf("!!!") >= 0)
			name = name.replace("!!!", "!_!");

		// names ending like temporary or streamed uploads are not kept as is
		String lower = name.toLowerCase(Locale.ROOT);
		String temp_ext = (s == null) ? "" : s.SG("temp_upload_ext");
		if (temp_ext == null || temp_ext.equals("temp_upload_ext") || temp_ext.startsWith("!!")) temp_ext = "";
		boolean special = lower.endsWith(".zipstream") || lower.endsWith(".zipchunkstream") || lower.endsWith(".filepart");
		if (!temp_ext.equals("") && lower.endsWith(temp_ext.toLowerCase(Locale.ROOT))) special = true;
		if (special) name = name + "_";

		return name;
	}

	static String numbered(String name, int n) {
		int dot = name.lastIndexOf('.');
		if (dot > 0) return name.substring(0, dot) + "_" + n + name.substring(dot);
		return name + "_" + n;
	}

	/**
	 * The upload's metadata: the message's metadata plus the payload's
	 * filename, content type and sha256, every key and value bounded.
	 */
	static Properties metaInfo(ReceivedMessage message, ReceivedPayload p) throws Exception {
		Properties meta = new Properties();
		Iterator it = message.metadata().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			putMeta(meta, (String) e.getKey(), (String) e.getValue());
		}
		// the per-payload fields are real payload facts - they win over
		// any same-named value sent in the message metadata
		meta.remove("as2v2_filename");
		meta.remove("as2v2_content_type");
		if (p.filename() != null) putMeta(meta, "as2v2_filename", p.filename());
		putMeta(meta, "as2v2_content_type", p.contentType());
		putMeta(meta, "as2v2_sha256", hex(sha256(p)));
		return meta;
	}

	static void putMeta(Properties meta, String key, String value) {
		if (key == null || value == null) return;
		if (key.length() > META_KEY_MAX) return;
		if (value.length() > META_VALUE_MAX) value = value.substring(0, META_VALUE_MAX);
		meta.put(key, value);
	}

	/**
	 * Variables a route path template may use.
	 */
	static final String[] PATH_VARS = {
			"as2v2_partner", "as2v2_station", "as2v2_from_safe", "as2v2_to_safe",
			"as2v2_filename", "as2v2_uuid", "yyyy", "MM", "dd"
	};

	static Properties vars(ReceivedMessage message, String name) {
		Properties v = new Properties();
		Map m = message.metadata();
		String partner = partnerId(message);
		String station = (message.resolution() == null) ? "" : message.resolution().station().id();
		String from = (String) m.get("as2v2_from");
		if (from == null && message.resolution() != null) from = message.resolution().partner().as2Id();
		String to = (String) m.get("as2v2_to");
		if (to == null && message.resolution() != null) to = message.resolution().station().as2Id();

		v.put("as2v2_partner", (partner == null) ? "" : partner);
		v.put("as2v2_station", (station == null) ? "" : station);
		v.put("as2v2_from_safe", (from == null) ? "" : from);
		v.put("as2v2_to_safe", (to == null) ? "" : to);
		v.put("as2v2_filename", (name == null) ? "" : name);
		v.put("as2v2_uuid", (message.uuid() == null) ? "" : message.uuid());
		putDate(v, message.received());
		return v;
	}

	static void putDate(Properties v, Instant when) {
		ZonedDateTime d = ZonedDateTime.ofInstant((when == null) ? Instant.now() : when, ZoneId.systemDefault());
		v.put("yyyy", pad(d.getYear(), 4));
		v.put("MM", pad(d.getMonthValue(), 2));
		v.put("dd", pad(d.getDayOfMonth(), 2));
	}

	static String pad(int n, int len) {
		String s = "" + n;
		while (s.length() < len)
			s = "0" + s;
		return s;
	}

	static String partnerId(ReceivedMessage message) {
		if (message.resolution() == null) return "";
		return message.resolution().partner().id();
	}

	/**
	 * The request peer address for the delivery session and its login stat;
	 * 127.0.0.1 when absent.
	 */
	static String remoteIp(ReceivedMessage message) {
		String ip = message.remoteAddress();
		if (ip == null || ip.trim().equals("")) return "127.0.0.1";
		return As2V2Log.clean(ip.trim());
	}

	/** expire_password_when value that forces a password change */
	static final String FORCED_PASSWORD_CHANGE = "01/01/1978 12:00:00 AM";

	/** the protocol delivery sessions log in with */
	static final String PROTOCOL = "HTTPS";

	/**
	 * Check a user as a delivery target: a non-empty group and name, an
	 * existing group other than ConnectionProfiles, a name that is not
	 * reserved, a stored account matching the name that is not the
	 * template, no administrator role ((CONNECT), (USER_ADMIN) or *_EDIT),
	 * not disabled or expired, no expiring password, HTTPS allowed and not
	 * a virtual user.
	 *
	 * @return the problems found; empty if the user qualifies
	 */
	public static Vector checkDeliveryUser(String user_group, String username) {
		Vector problems = new Vector();
		try {
			if (user_group == null || user_group.trim().equals("")) {
				problems.addElement("no user group is set");
				return problems;
			}
			if (username == null || username.trim().equals("")) {
				problems.addElement("no user name is set");
				return problems;
			}
			String g = As2V2Log.clean(user_group);
			String n = As2V2Log.clean(username);
			if (ServerStatus.thisObj == null) {
				problems.addElement("users cannot be checked in this process");
				return problems;
			}

			if (user_group.equalsIgnoreCase("ConnectionProfiles")) problems.addElement("users of the ConnectionProfiles group cannot receive deliveries");
			else if (!groupExists(user_group)) problems.addElement("user group '" + g + "' does not exist");

			String reserved = reservedName(username);
			if (reserved != null) problems.addElement("user name '" + n + "' cannot be a delivery user (" + reserved + ")");
			if (!problems.isEmpty()) return problems;

			// the stored account only; it must match the requested name and
			// not be the template
			Properties u = UserTools.ut.getUser(user_group, username, true);
			String found = (u == null) ? null : u.getProperty("username");
			if (u == null || !Common.usernameMatches(username, found) || "template".equalsIgnoreCase(found)) {
				problems.addElement("user '" + n + "' does not exist in user group '" + g + "'");
				return problems;
			}

			String site = u.getProperty("site", "").toUpperCase(Locale.ROOT);
			if (site.indexOf("(CONNECT)") >= 0 || site.indexOf("(USER_ADMIN)") >= 0 || EDIT_ROLE.matcher(site).find()) {
				problems.addElement("user '" + n + "' has an administrator role ((CONNECT), (USER_ADMIN) or *_EDIT)");
			}
			if (number(u.getProperty("max_logins", "0")) < 0) problems.addElement("user '" + n + "' is disabled (max_logins)");
			if (ServerStatus.thisObj.common_code.check_date_expired_roll(u.getProperty("account_expire"))) problems.addElement("user '" + n + "' has expired (account_expire)");
			if (u.getProperty("expire_password", "false").trim().equalsIgnoreCase("true") || u.getProperty("expire_password_when", "").equals(FORCED_PASSWORD_CHANGE)) problems.addElement("user '" + n + "' has an expiring password (expire_password)");

			int allowed = -1;
			try {
				allowed = Common.check_protocol(PROTOCOL, u.getProperty("allowed_protocols", ""));
			} catch (Exception e) {
				allowed = -1;
			}
			if (allowed < 0) problems.addElement("user '" + n + "' does not allow HTTPS (allowed_protocols)");

			// a delivery user must have its own VFS
			if (u.getProperty("virtualUser", "false").equalsIgnoreCase("true")) problems.addElement("user '" + n + "' is a virtual user without a VFS");
		} catch (Throwable t) {
			problems.addElement("the user could not be checked: " + t.getClass().getName());
		}
		return problems;
	}

	/**
	 * site roles ending in _EDIT, matched against the uppercased site
	 */
	static final Pattern EDIT_ROLE = Pattern.compile("\\([A-Z0-9_]*_EDIT\\)");

	static boolean groupExists(String group) {
		Vector groups = ServerStatus.VG("server_groups");
		for (int x = 0; groups != null && x < groups.size(); x++) {
			if (group.equals(("" + groups.elementAt(x)).trim())) return true;
		}
		return false;
	}

	/**
	 * Why a user name cannot be a delivery user - unsafe, reserved, a
	 * single sign-on name, a login prefix, {...} escapes or a character
	 * user names cannot have - or null if it can.
	 */
	static String reservedName(String name) {
		if (Common.isUnsafeUsername(name)) return "unsafe name";
		String upper = name.toUpperCase(Locale.ROOT);
		if (upper.equals("DEFAULT") || upper.equals("TEMPACCOUNT") || upper.equals("TEMPLATE")) return "reserved name";
		if (upper.equals("SYSTEM") && ServerStatus.BG("block_use_of_username_system")) return "reserved name";
		if (upper.equals("SSO_UNI") || upper.startsWith("SSO_SAML") || upper.startsWith("SSO_OIDC")) return "single sign-on name";
		if (name.startsWith("~") || upper.startsWith("$ASCII$")) return "login prefix";
		if (!VRL.vrlDecode(name).equals(name)) return "contains {...} escapes";

		// control characters, '<', '>' and '%'
		for (int x = 0; x < name.length(); x++) {
			char c = name.charAt(x);
			if (c < 32 || c == '<' || c == '>' || c == '%') return "contains a character user names cannot have";
		}
		return null;
	}

	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Expand a route path template into a VFS folder path. The supported
	 * {name} tokens are substituted with sanitized values; literal text is
	 * restricted to path-safe characters, and empty and dot segments are
	 * dropped. The result starts and ends with "/".
	 */
	public static String expandPath(String template, Properties vars) {
		if (template == null) template = "/";
		if (vars == null) vars = new Properties();

		StringBuffer sb = new StringBuffer();
		int x = 0;
		while (x < template.length()) {
			char c = template.charAt(x);
			if (c == '{') {
				int end = template.indexOf('}', x);
				String key = (end > x) ? template.substring(x + 1, end) : null;
				if (key != null && isPathVar(key)) {
					String value = vars.getProperty(key);
					if (value == null && (key.equals("yyyy") || key.equals("MM") || key.equals("dd"))) {
						Properties d = new Properties();
						putDate(d, null);
						value = d.getProperty(key);
					}
					sb.append(safe(value));
					x = end + 1;
					continue;
				}
			}
			// literal (non-variable) text is path structure and passed
			// through; control characters, ':' and '%' (matching fileName)
			// become '_' and backslashes become separators
			if (c < 0x20 || c == 0x7f || c == '%' || c == ':') sb.append('_');
			else if (c == '\\') sb.append('/');
			else sb.append(c);
			x++;
		}
		String s = sb.toString();
		while (s.indexOf("!!!") >= 0)
			s = s.replace("!!!", "!_!");
		// drop empty and "." segments; a segment of dots only becomes
		// underscores, so the path cannot climb
		String[] parts = s.split("/");
		StringBuffer out = new StringBuffer("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.trim().equals("") || part.equals(".")) continue;
			if (part.replace('.', ' ').trim().equals("")) part = part.replace('.', '_');
			out.append(part).append('/');
		}
		return out.toString();
	}

	static boolean isPathVar(String key) {
		for (int x = 0; x < PATH_VARS.length; x++) {
			if (PATH_VARS[x].equals(key)) return true;
		}
		return false;
	}

	/**
	 * Restrict a variable value to [A-Za-z0-9._-]; message-derived values
	 * cannot introduce separators, control characters or traversal.
	 */
	static String safe(String value) {
		if (value == null || value.equals("")) return "_";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < value.length(); x++) {
			char c = value.charAt(x);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append('_');
			}
		}
		String s = sb.toString();
		if (s.replace('.', ' ').trim().equals("")) s = s.replace('.', '_');
		return s;
	}

	/**
	 * When the next retry is due, in epoch millis: 1, 5 and 15 minutes
	 * after the first three failures, then hourly. retry_hours bounds the
	 * retries from the first failure; 0 disables them.
	 *
	 * @return -1 for no further retry
	 */
	public static long nextRetry(long now, long first_failure, int count, int retry_hours) {
		if (retry_hours <= 0) return -1;
		if (first_failure <= 0) first_failure = now;
		long deadline = first_failure + ((long) retry_hours) * 3600000L;
		if (now >= deadline) return -1;

		long delay = 60 * 60000L;
		if (count <= 1) delay = 60000L;
		else if (count == 2) delay = 5 * 60000L;
		else if (count == 3) delay = 15 * 60000L;
		long next = now + delay;
		if (next > deadline) next = deadline;
		return next;
	}

	/**
	 * Clear the hold marker and detail, set a safety retry time and record
	 * what was delivered.
	 */
	void succeeded(String uuid, Vector delivered) {
		Map<String, String> updates = new LinkedHashMap<String, String>();
		updates.put(ATTR_RETRY_AT, "" + (System.currentTimeMillis() + SAFETY_RETRY_MS));
		updates.put(ATTR_HELD, null);
		updates.put(ATTR_DETAIL, null);
		updates.put(ATTR_DELIVERED_TO, deliveredTo(delivered));
		transition(uuid, updates);
	}

	void recordHeld(String uuid, String detail) {
		Map<String, String> updates = new LinkedHashMap<String, String>();
		updates.put(ATTR_HELD, "true");
		updates.put(ATTR_DETAIL, detail);
		updates.put(ATTR_RETRY_AT, null);
		updates.put(ATTR_RETRY_COUNT, null);
		updates.put(ATTR_FIRST_FAILURE, null);
		transition(uuid, updates);
	}

	void recordFailure(String uuid, String partner_id, String detail) {
		long now = System.currentTimeMillis();
		Map prev = attributes(uuid);
		long prev_count = number((prev.get(ATTR_RETRY_COUNT) == null) ? "0" : (String) prev.get(ATTR_RETRY_COUNT));
		if (prev_count < 0) prev_count = 0;
		long first = number((prev.get(ATTR_FIRST_FAILURE) == null) ? "0" : (String) prev.get(ATTR_FIRST_FAILURE));
		if (first <= 0) first = now;

		int count = (int) Math.min(Integer.MAX_VALUE - 1L, prev_count) + 1;
		int hours = svc.config().delivery_retry_hours;
		long next = nextRetry(now, first, count, hours);

		Map<String, String> updates = new LinkedHashMap<String, String>();
		updates.put(ATTR_DETAIL, detail);
		updates.put(ATTR_RETRY_COUNT, "" + count);
		updates.put(ATTR_FIRST_FAILURE, "" + first);
		updates.put(ATTR_RETRY_AT, (next < 0) ? null : ("" + next));
		updates.put(ATTR_HELD, null);
		transition(uuid, updates);

		if (next < 0 && (prev.get(ATTR_RETRY_AT) != null || prev_count == 0)) {
			// retries are exhausted: an operator alert when the failure
			// becomes terminal
			As2V2Log.alert("delivery of message " + uuid + " from partner " + partner_id + " still fails after " + count + " attempt(s); automatic retries stopped (as2v2_delivery_retry_hours=" + hours + "): " + detail);
		}
	}

	Map attributes(String uuid) {
		MessageStore store = svc.store();
		if (store == null || uuid == null) return new LinkedHashMap();
		try {
			MessageStore.Message m = store.get(uuid);
			if (m != null) return m.attributes();
		} catch (Throwable t) {
			As2V2Log.log(2, "delivery: could not read record " + uuid + ": " + t.getClass().getName());
		}
		return new LinkedHashMap();
	}

	/**
	 * A state-neutral attribute update on the message record; a failure is
	 * only logged.
	 */
	void transition(String uuid, Map<String, String> attributes) {
		MessageStore store = svc.store();
		if (store == null || uuid == null) return;
		try {
			store.transition(uuid, null, attributes, true);
		} catch (Throwable t) {
			As2V2Log.log(1, "delivery: could not record attributes on " + uuid + ": " + describe(t));
		}
	}

	static String detail(Vector problems) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < problems.size(); x++) {
			if (x > 0) sb.append("; ");
			sb.append(problems.elementAt(x));
		}
		return bound(As2V2Log.clean(redact(sb.toString())), DETAIL_MAX);
	}

	/**
	 * The delivered user:path targets as newline-joined lines, capped below
	 * DELIVERED_TO_MAX with a marker counting the lines left out.
	 */
	static String deliveredTo(Vector delivered) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < delivered.size(); x++) {
			String line = delivered.elementAt(x).toString();
			if (sb.length() + line.length() + 1 > DELIVERED_TO_MAX - 20) {
				sb.append("... (" + (delivered.size() - x) + " more)");
				break;
			}
			if (x > 0) sb.append('\n');
			sb.append(line);
		}
		return sb.toString();
	}

	static String bound(String s, int max) {
		if (s.length() <= max) return s;
		return s.substring(0, max - 3) + "...";
	}

	/**
	 * Strip URL userinfo from text before it is logged or recorded.
	 */
	static String redact(String s) {
		if (s == null) return "";
		return As2V2Log.stripUserInfo(s);
	}

	/**
	 * Class name plus a plain-text message, for logs and record attributes.
	 */
	static String describe(Throwable t) {
		if (t == null) return "";
		String m = null;
		try {
			m = t.getMessage();
		} catch (Throwable ignored) {
		}
		return t.getClass().getName() + ((m == null) ? "" : (": " + As2V2Log.clean(redact(m))));
	}

	/**
	 * Top-of-stack frames - enough to tell apart the breaks behind one
	 * exception type without logging whole traces.
	 */
	static String frames(Throwable t, int max) {
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] st = (t == null) ? null : t.getStackTrace();
		for (int x = 0; st != null && x < st.length && x < max; x++) {
			if (x > 0) sb.append(", ");
			sb.append(st[x].getClassName()).append('.').append(st[x].getMethodName()).append(':').append(st[x].getLineNumber());
		}
		return (sb.length() == 0) ? "(no stack)" : As2V2Log.clean(sb.toString());
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			sb.append(Integer.toHexString((b[x] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}
}
