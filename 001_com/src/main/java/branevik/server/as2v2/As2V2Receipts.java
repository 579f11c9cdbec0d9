/*
 * Handles asynchronous AS2 receipts for outbound messages. mdnReceived finds the outbound record
 * by the normalized Original-Message-ID, takes the receipt trust from that record's partner, and
 * judges the receipt under a lock stripe chosen by the record uuid. When the verdict is applied,
 * the exact receipt bytes are archived under the journal's receipts directory and item.*
 * properties built from the verdict are written to the record by a store transition. Otherwise the
 * receipt is logged, alerted, or used only to restore missing item properties. Store failures
 * surface as IOException so the transport answers 500, and the archive helpers read, remove and
 * sweep the <uuid>.mdn and <uuid>.mdn.ct files.
 */
package branevik.server.as2v2;

import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.SendResult;
import com.branevik.as2core.compat.LegacyItemProperties;
import com.branevik.as2core.mdn.ParsedMdn;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.server.InboundMdnHandler;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.Resolution;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class As2V2Receipts implements InboundMdnHandler {

	/**
	 * Record attribute prefix for item properties: itemAttributes prepends it to every item key,
	 * so the item "mic" is stored as "as2v2.item.mic".
	 */
	public static final String ITEM_PREFIX = "as2v2.item.";
	public static final String RECEIPTS_DIR = "receipts";
	/**
	 * Archive file names are the record uuid plus these suffixes: <uuid>.mdn holds the bytes and
	 * <uuid>.mdn.ct holds the Content-Type.
	 */
	public static final String RECEIPT_SUFFIX = ".mdn";
	public static final String CT_SUFFIX = ".ct";

	/* Caps for the item.* values, in characters and UTF-8 bytes. Only the human text may
	 * carry more. */
	static final int MAX_TEXT_CHARS = 4096;
	static final int MAX_TEXT_BYTES = 8192;
	static final int MAX_VALUE_CHARS = 1024;
	static final int MAX_VALUE_BYTES = 2048;

	/* Largest receipt stored verbatim. */
	static final int MAX_RECEIPT_BYTES = 1048576;

	/* Largest persisted Content-Type. */
	static final int MAX_CT_CHARS = 4096;

	/* The item keys kept, in this order, when the full item set will not fit a journal record. */
	static final String[] ESSENTIAL_KEYS = new String[] { "mic", "oid", "async", "mdn_result",
			"as2v2_message_id", "as2v2_disposition_type", "as2v2_disposition_modifier",
			"as2v2_mdn_signed", "as2v2_mic_ok" };

	/* Lock stripes: receipts for the same outbound record are serialised, the rest run in
	 * parallel. */
	private static final Object[] LOCKS = new Object[64];
	static {
		// Every stripe is a distinct plain monitor object. Two records may hash to the same stripe
		// and wait on each other, but one record always maps to one stripe.
		for (int x = 0; x < LOCKS.length; x++)
			LOCKS[x] = new Object();
	}

	/**
	 * Source of the message store and the outbound trust lookup. The constructor rejects null, so
	 * no later call needs to check it.
	 */
	private final As2V2Service svc;

	public As2V2Receipts(As2V2Service svc) {
		if (svc == null)
			throw new IllegalArgumentException("the service is required");
		this.svc = svc;
	}

	@Override
	public void mdnReceived(ParsedMdn mdn, Resolution resolution, String remote_address) throws IOException {
		// With no content type and no body, an applied verdict archives nothing, and archive
		// removes any earlier archive for the record.
		mdnReceived(mdn, resolution, remote_address, null, null);
	}

	@Override
	public void mdnReceived(ParsedMdn mdn, Resolution resolution, String remote_address, String content_type,
			byte[] body)
			throws IOException {
		// Built before the store check so that every log line, including the 500 cases, names the
		// partner and the remote address.
		String from = from(resolution, remote_address);
		MessageStore store = svc.store();
		if (store == null) {
			/* Without the store the verdict cannot be recorded, so the transport answers 500 and
			 * the partner retries. */
			As2V2Log.log(1, "receipt " + from + ": the message store is not running; answered 500 so the partner retries");
			throw new IOException("the AS2 v2 message store is not running");
		}
		try {
			received(store, mdn, resolution, from, content_type, body);
		} catch (IOException e) {
			/* Answer 500 so the partner retries. */
			As2V2Log.log(1, "receipt " + from + ": the message store failed (" + As2V2Delivery.describe(e)
					+ "); answered 500 so the partner retries");
			throw e;
		} catch (IllegalStateException e) {
			As2V2Log.log(1, "receipt " + from + ": the message store is not available (" + As2V2Delivery.describe(e)
					+ "); answered 500 so the partner retries");
			throw new IOException("the AS2 v2 message store is not available", e);
		} catch (RuntimeException e) {
			/* Not a store failure: the receipt is acknowledged, and the failure is logged and
			 * alerted. */
			As2V2Log.log(1, "receipt " + from + " could not be processed: " + As2V2Delivery.describe(e) + " at "
					+ As2V2Delivery.frames(e, 6));
			As2V2Log.alert("an asynchronous receipt " + from + " could not be processed: " + As2V2Delivery.describe(e));
		}
	}

	/**
	 * Judge the receipt against the outbound record. When the verdict is applied, the exact
	 * bytes are archived and the item properties the completion scripts read are written.
	 */
	private void received(MessageStore store, ParsedMdn mdn, Resolution resolution, String from, String content_type,
			byte[] body) throws IOException {
		if (mdn == null) {
			As2V2Log.log(1, "receipt " + from + ": nothing to judge; ignored");
			return;
		}

		// A null or empty id after normalization cannot match a record, so the receipt is dropped
		// without a store lookup.
		String omid = MessageIds.normalize(mdn.originalMessageId());
		if (omid == null || omid.length() == 0) {
			As2V2Log.log(1, "receipt " + from + " names no Original-Message-ID; ignored");
			return;
		}

		MessageStore.Message rec = store.findOutbound(omid);
		if (rec == null) {
			As2V2Log.log(1, "receipt " + from + " for <" + As2V2Log.clean(omid) + ">: no outbound record; ignored");
			return;
		}

		/* The receipt trust is resolved by the record's own partner. */
		String partner_id = rec.partnerId();
		MdnTrust trust = svc.outbound().trustFor(rec);
		if (trust == null) {
			String text = "receipt " + from + " for outbound message " + rec.uuid() + " to partner "
					+ As2V2Log.clean(partner_id) + " ignored: no receipt trust is configured for that partner";
			As2V2Log.log(1, text);
			As2V2Log.alert(text);
			return;
		}
		// The lookup answers only for the record's own partner id and returns null for any other
		// id, so the judgement sees no other partner's trust.
		Function<String, MdnTrust> lookup = new Function<String, MdnTrust>() {
			@Override
			public MdnTrust apply(String id) {
				return id != null && id.equals(partner_id) ? trust : null;
			}
		};

		// The partner that the inbound resolution matched, or null when it was unresolved. It goes
		// to judge and to restoreItems, which requires it to equal the record's partner.
		String receiving = resolution == null || resolution.partner() == null ? null : resolution.partner().id();
		synchronized (lockFor(rec.uuid())) {
			OutboundRecords.Judgement j = OutboundRecords.judge(store, mdn, lookup, receiving);
			if (j.applied()) {
				// Re-read because judging may have changed the record; j.uuid() is used rather
				// than rec.uuid(). If the record is gone, nothing is archived or written, and the
				// log falls back to the outcome name.
				MessageStore.Message settled = store.get(j.uuid());
				if (settled != null)
					archive(store, settled.uuid(), content_type, body);
				if (settled != null)
					writeItems(store, settled, mdn, j.result());
				As2V2Log.log(1, "receipt " + from + " settled outbound message " + j.uuid() + " as "
						+ (settled == null ? j.result().outcome().name() : As2V2Log.clean(settled.state()))
						+ ": " + As2V2Log.clean(j.result().detail()));
				return;
			} else {
				As2V2Log.log(1, "receipt " + from + " ignored: " + As2V2Log.clean(j.reason()));
				/* An untrusted verdict is raised as an alert, not only logged. */
				if (j.result() != null && j.result().outcome() == Outcome.MDN_INVALID) {
					As2V2Log.alert("an asynchronous receipt " + from + " for outbound message "
							+ (j.uuid() == null ? rec.uuid() : j.uuid()) + " cannot be trusted and was ignored: "
							+ j.reason());
				} else if (j.uuid() != null && j.uuid().equals(rec.uuid())) {
					/* The verdict was not applied for this record; restore its item properties
					 * and archive if the stored verdict left them missing. */
					restoreItems(store, rec.uuid(), mdn, receiving, partner_id, trust, from, content_type, body);
					return;
				}
				return;
			}
		}
	}

	/**
	 * Write the item properties (and the archive, if missing) for a settled record whose item
	 * properties are missing, but only when this receipt confirms the record's stored state
	 * and signature flag. Otherwise nothing is changed.
	 */
	private void restoreItems(MessageStore store, String uuid, ParsedMdn mdn, String receiving, String partner_id,
			MdnTrust trust, String from, String content_type, byte[] body) throws IOException {
		// Re-read under the caller's lock, so the state and attributes checked below are current
		// for this record.
		MessageStore.Message rec = store.get(uuid);
		if (rec == null || !OutboundRecords.isSettled(rec.state()))
			return;
		// The mdn_result item marks items already written. An existing mdn_result leaves the
		// record untouched, so a repeat receipt cannot overwrite a complete item set.
		if (rec.attributes().containsKey(ITEM_PREFIX + "mdn_result"))
			return;
		/* The receipt must come from the record's own partner. */
		if (receiving == null || !receiving.equals(rec.partnerId()) || !rec.partnerId().equals(partner_id))
			return;
		PackagedMessage pm;
		try {
			pm = PackagedMessage.fromAttributes(rec.attributes());
		} catch (IllegalArgumentException e) {
			/* An unreadable stored message is left as it is. */
			return;
		}
		// The id from the packaged message wins; the record's own message id is only the fallback.
		String message_id = pm.messageId() != null ? pm.messageId() : rec.messageId();
		if (message_id == null)
			return;
		// Re-evaluates the receipt against the stored expected MICs and the signed-receipt
		// request, using the record partner's trust.
		SendResult r = As2Client.evaluateMdn(message_id, pm.expectedMics(), As2Client.signedReceiptRequested(pm),
				mdn, trust, 0);
		// Counted as signed only when the receipt is signed and the trust has partner
		// certificates. It is compared with the stored "receipt_signed" attribute as the text
		// "true" or "false".
		boolean signed = mdn.signed() && trust.partnerCertificates() != null;
		/* The receipt must lead to the state the record already holds. */
		if (r.outcome() == Outcome.MDN_INVALID || !rec.state().equals(OutboundRecords.stateFor(r.outcome())))
			return;
		if (!Boolean.toString(signed).equals(rec.attributes().get("receipt_signed")))
			return;
		// A readable existing archive is kept. Only a missing or unreadable one is replaced with
		// this receipt's bytes.
		if (!hasArchive(store, uuid))
			archive(store, uuid, content_type, body);
		writeItems(store, rec, mdn, r);
		As2V2Log.log(1, "receipt " + from + " restored the item properties of outbound message " + uuid + " ("
				+ As2V2Log.clean(rec.state()) + ")");
	}

	/**
	 * Write the item.* properties the completion scripts read, derived from the verdict.
	 */
	static void writeItems(MessageStore store, MessageStore.Message rec, ParsedMdn mdn, SendResult r)
			throws IOException {
		// An IllegalArgumentException from here propagates. In mdnReceived it is a
		// RuntimeException that is not an IllegalStateException, so it is logged and alerted
		// rather than answered with 500.
		PackagedMessage pm = PackagedMessage.fromAttributes(rec.attributes());
		String message_id = pm.messageId() != null ? pm.messageId() : rec.messageId();

		Map<String, String> items = LegacyItemProperties.forResult(message_id, pm.expectedMics(), true, mdn,
				r.isDelivered(), errorText(mdn, r.detail(), r.outcome()));
		try {
			// The store's IllegalArgumentException is taken to mean the attribute set is too large
			// for one journal record, and a second, smaller transition is tried.
			store.transition(rec.uuid(), null, itemAttributes(items, rec.attributes()), true);
		} catch (IllegalArgumentException e) {
			/* The full set does not fit a journal record: keep only the essential keys. */
			Map<String, String> essential = new LinkedHashMap<String, String>();
			// Keeps the essential keys in ESSENTIAL_KEYS order and skips those absent from items.
			// itemAttributes then maps every other existing item key to null, so stale items do
			// not survive the fallback.
			for (int x = 0; x < ESSENTIAL_KEYS.length; x++) {
				if (items.containsKey(ESSENTIAL_KEYS[x]))
					essential.put(ESSENTIAL_KEYS[x], items.get(ESSENTIAL_KEYS[x]));
			}
			As2V2Log.log(1, "outbound message " + rec.uuid() + ": the receipt's item properties do not fit a "
					+ "journal record; only the verdict keys are kept");
			store.transition(rec.uuid(), null, itemAttributes(essential, rec.attributes()), true);
		}
	}

	/**
	 * The item attributes for the given items: every existing item key not among them is
	 * removed (mapped to null).
	 */
	static Map<String, String> itemAttributes(Map<String, String> items, Map<String, String> existing) {
		// LinkedHashMap keeps the item order, and the removals follow the new values.
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : items.entrySet())
			out.put(ITEM_PREFIX + e.getKey(), itemValue(e.getKey(), e.getValue()));
		if (existing != null) {
			for (String k : existing.keySet()) {
				// For example, if existing holds as2v2.item.text but the new items have no "text",
				// the output maps as2v2.item.text to null.
				if (k.startsWith(ITEM_PREFIX) && !out.containsKey(k))
					out.put(k, null);
			}
		}
		return out;
	}

	/**
	 * One item value, with certificate aliases masked and capped by characters and UTF-8
	 * bytes; the "text" item gets the larger caps.
	 */
	static String itemValue(String key, String value) {
		// Only the key "text" gets the 4096-char and 8192-byte caps; every other item gets 1024
		// and 2048.
		boolean text = "text".equals(key);
		return cap(maskAliases(value), text ? MAX_TEXT_CHARS : MAX_VALUE_CHARS, text ? MAX_TEXT_BYTES : MAX_VALUE_BYTES);
	}

	/* Delegates to the shared mask used by the log. */
	static String maskAliases(String s) {
		return As2V2Log.maskAliases(s);
	}

	/** Cap a string at max_chars characters and max_bytes UTF-8 bytes, never splitting a
	 * surrogate pair. null becomes "". */
	static String cap(String s, int max_chars, int max_bytes) {
		if (s == null)
			return "";
		/* A surrogate pair is counted as one 4-byte unit, so the cut never falls inside it. */
		int bytes = 0, i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int units = 1;
			int n;
			// Width is 1 byte below 0x80, 2 below 0x800, and 3 otherwise; a lone surrogate also
			// counts 3. Trace: "ab" followed by an emoji pair with max_chars 3 gives a=1, b=2,
			// then the pair needs i+2=4>3, so the result is "ab".
			if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
				units = 2;
				n = 4;
			} else
				n = c < 0x80 ? 1 : (c < 0x800 ? 2 : 3);
			// The check comes before advancing, so the result never exceeds either cap. The first
			// char that does not fit ends the scan.
			if (i + units > max_chars || bytes + n > max_bytes)
				break;
			bytes += n;
			i += units;
		}
		// When nothing is cut, the same string instance is returned.
		return i == s.length() ? s : s.substring(0, i);
	}

	/**
	 * Log and alert a refused receipt. Nothing is archived: the receipt cannot be bound to an
	 * outbound record. Errors are swallowed.
	 */
	@Override
	public void mdnRejected(Resolution resolution, Failure failure, String original_message_id, String detail,
			String remote_address) throws IOException {
		try {
			// A null id leaves the id part out of the text entirely; a given id is normalized and
			// cleaned before it is shown.
			String omid = original_message_id == null ? ""
					: " for <" + As2V2Log.clean(MessageIds.normalize(original_message_id)) + ">";
			String text = "an asynchronous receipt " + from(resolution, remote_address) + omid + " was refused ("
					+ failure + "): " + As2V2Log.clean(detail);
			As2V2Log.log(1, text);
			As2V2Log.alert(text);
		} catch (Throwable t) {
		}
	}

	/** The lock stripe for one outbound record; the same uuid always maps to the same lock. */
	static Object lockFor(String uuid) {
		// The mask clears the sign bit so the modulo is never negative, and null maps to stripe 0.
		// For example, a hashCode of -1 becomes 0x7fffffff, and 0x7fffffff % 64 = 63.
		return LOCKS[(uuid == null ? 0 : uuid.hashCode() & 0x7fffffff) % LOCKS.length];
	}

	static String from(Resolution resolution, String remote_address) {
		// Gives "(unknown)" when there is no resolution or no partner. Otherwise it gives the
		// cleaned partner id with its AS2 id in the loggable form, then the cleaned remote
		// address.
		PartnerConfig p = resolution == null ? null : resolution.partner();
		return "from partner " + (p == null ? "(unknown)"
				: As2V2Log.clean(p.id()) + " (" + As2V2Directory.loggable(p.as2Id()) + ")")
				+ " at " + As2V2Log.clean(remote_address);
	}

	/** The error text for the item properties: none for a receipt that rejected the message or
	 * failed its MIC, else the detail without user info, else a generic text naming the outcome. */
	static String errorText(ParsedMdn mdn, String detail, Outcome outcome) {
		// A present receipt with REJECTED or MIC_MISMATCH gives no error text. Without an mdn,
		// those outcomes fall through to the detail or the generic text.
		if (mdn != null && (outcome == Outcome.REJECTED || outcome == Outcome.MIC_MISMATCH))
			return null;
		if (detail != null && detail.trim().length() > 0)
			return As2V2Log.stripUserInfo(detail);
		// For example, a blank detail with a null outcome gives "AS2 send failed: unknown".
		return "AS2 send failed: " + (outcome == null ? "unknown" : outcome.name());
	}

	/* ------------------------------------------------------------------ */
	/* The archived wire bytes                                             */
	/* ------------------------------------------------------------------ */

	/** An archived receipt: its exact bytes and, if stored, its Content-Type. */
	static final class Archived {
		/**
		 * The constructor keeps the given array itself; no copy is made.
		 */
		final byte[] body;
		final String content_type;

		Archived(byte[] body, String content_type) {
			this.body = body;
			this.content_type = content_type;
		}
	}

	static Path receiptsDir(MessageStore store) {
		// The receipts directory sits inside the journal directory, beside the records that
		// sweepReceipts checks against.
		return store.journal().directory().resolve(RECEIPTS_DIR);
	}

	/**
	 * Whether the identifier is safe to use as a file name: it must match the outbound uuid
	 * pattern, must not start with '.', and must not be a Windows reserved device name
	 * (CON, PRN, AUX, NUL, COMn, LPTn).
	 */
	static boolean archivable(String uuid) {
		if (uuid == null || !As2V2Outbound.UUID_PATTERN.matcher(uuid).matches() || uuid.startsWith("."))
			return false;
		// The reserved-name check applies to the part before the first dot and ignores case
		// through Locale.ROOT. For example, "com1.x" gives base "COM1" and is refused.
		int dot = uuid.indexOf('.');
		String base = (dot < 0 ? uuid : uuid.substring(0, dot)).toUpperCase(Locale.ROOT);
		return !base.equals("CON") && !base.equals("PRN") && !base.equals("AUX") && !base.equals("NUL")
				&& !((base.startsWith("COM") || base.startsWith("LPT")) && base.length() == 4
						&& Character.isDigit(base.charAt(3)));
	}

	/**
	 * Store the exact bytes of the receipt, with its Content-Type alongside. Returns whether
	 * the bytes were stored. A missing, empty or oversized body removes any earlier archive for
	 * the record. Never throws.
	 */
	static boolean archive(MessageStore store, String uuid, String content_type, byte[] body) {
		try {
			// A missing or empty body removes any earlier archive, so an older .mdn never sits
			// beside the new verdict.
			if (body == null || body.length == 0) {
				As2V2Log.log(1, "outbound message " + As2V2Log.clean(uuid) + ": the receipt came without its bytes and is not "
						+ "archived (the task gets no .mdn file for it)");
				unarchive(store, uuid);
				return false;
			}
			if (body.length > MAX_RECEIPT_BYTES) {
				As2V2Log.log(1, "outbound message " + As2V2Log.clean(uuid) + ": its receipt (" + body.length
						+ " bytes) is larger than " + MAX_RECEIPT_BYTES / 1024 + " KiB and is not archived (the task get"
						+ "s no .mdn file for it)");
				unarchive(store, uuid);
				return false;
			}
			// A uuid that cannot name a file returns false with no log and no removal.
			if (!archivable(uuid))
				return false;
			Path dir = receiptsDir(store);
			Files.createDirectories(dir);
			// The directory is restricted on a best-effort basis; a failure to restrict does not
			// stop the write.
			restrictQuietly(dir);
			String ct = content_type == null ? null : content_type.trim();
			/* An empty, oversized or multi-line Content-Type is not stored. */
			if (ct != null && (ct.length() == 0 || ct.length() > MAX_CT_CHARS || hasControls(ct)))
				ct = null;
			/* The Content-Type is written (or removed) before the bytes. */
			Path ct_file = dir.resolve(uuid + RECEIPT_SUFFIX + CT_SUFFIX);
			// Because the .ct file is settled first, a .mdn present after this call never pairs
			// with a Content-Type left over from an earlier receipt.
			if (ct != null)
				writeAtomically(ct_file, ct.getBytes(StandardCharsets.UTF_8));
			else
				Files.deleteIfExists(ct_file);
			writeAtomically(dir.resolve(uuid + RECEIPT_SUFFIX), body);
			return true;
		} catch (Throwable t) {
			As2V2Log.log(1, "outbound message " + As2V2Log.clean(uuid) + ": its receipt could not be archived ("
					+ As2V2Delivery.describe(t) + "); the task gets no .mdn file for it");
			// After any failure, the pair is removed so that a partly written archive does not
			// outlive the error.
			unarchive(store, uuid);
			return false;
		}
	}

	/**
	 * Remove the record's archived receipt: the bytes and the Content-Type. Never throws.
	 */
	static void unarchive(MessageStore store, String uuid) {
		try {
			// The same name check as archive, so only file names that archive could have written
			// are ever deleted.
			if (!archivable(uuid))
				return;
			Path dir = receiptsDir(store);
			Files.deleteIfExists(dir.resolve(uuid + RECEIPT_SUFFIX));
			Files.deleteIfExists(dir.resolve(uuid + RECEIPT_SUFFIX + CT_SUFFIX));
		} catch (Throwable t) {
			As2V2Log.log(1, "outbound message " + As2V2Log.clean(uuid) + ": an earlier archived receipt could not be removed ("
					+ As2V2Delivery.describe(t) + ")");
		}
	}

	/**
	 * Read the archived receipt, or null when there is none, it is empty or it is larger than
	 * the cap.
	 */
	static Archived archived(MessageStore store, String uuid) throws IOException {
		if (!archivable(uuid))
			return null;
		Path dir = receiptsDir(store);
		Path f = dir.resolve(uuid + RECEIPT_SUFFIX);
		// The size is checked before reading so an oversized file is never loaded. The length is
		// checked again after the read because the file may change between the calls.
		if (!Files.isRegularFile(f) || Files.size(f) == 0 || Files.size(f) > MAX_RECEIPT_BYTES)
			return null;
		byte[] body = Files.readAllBytes(f);
		if (body.length == 0 || body.length > MAX_RECEIPT_BYTES)
			return null;
		String ct = null;
		Path ct_file = dir.resolve(uuid + RECEIPT_SUFFIX + CT_SUFFIX);
		/* Up to 4 bytes per character of the Content-Type cap; a larger file is read as no
		 * Content-Type. */
		if (Files.isRegularFile(ct_file) && Files.size(ct_file) <= MAX_CT_CHARS * 4L) {
			ct = new String(Files.readAllBytes(ct_file), StandardCharsets.UTF_8).trim();
			if (ct.length() == 0)
				ct = null;
		}
		return new Archived(body, ct);
	}

	/** Delete the archive files whose record is no longer in the store; returns how many. */
	static int sweepReceipts(MessageStore store) throws IOException {
		Path dir = receiptsDir(store);
		if (!Files.isDirectory(dir))
			return 0;
		/* Collect first, then remove. */
		List<Path> gone = new ArrayList<Path>();
		DirectoryStream<Path> ds = Files.newDirectoryStream(dir);
		try {
			for (Path f : ds) {
				// Temp files count too, so leftover .tmp files of removed records are swept. Names
				// of any other shape are never touched.
				String uuid = archiveUuid(f.getFileName().toString());
				if (uuid != null && store.get(uuid) == null)
					gone.add(f);
			}
		} finally {
			ds.close();
		}
		int n = 0;
		for (int x = 0; x < gone.size(); x++) {
			try {
				// A file already gone is not counted. A failed delete is logged, and the remaining
				// files are still tried.
				if (Files.deleteIfExists(gone.get(x)))
					n++;
			} catch (IOException e) {
				As2V2Log.log(1, "an archived receipt could not be deleted (" + As2V2Delivery.describe(e) + ")");
			}
		}
		return n;
	}

	/** Whether the record has a readable archived receipt. */
	static boolean hasArchive(MessageStore store, String uuid) {
		try {
			// Any failure, including an IOException from reading, counts as no archive, so
			// restoreItems then writes a fresh one.
			return archived(store, uuid) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	/** The uuid an archive file name carries (<uuid>.mdn, <uuid>.mdn.ct, or either with .tmp),
	 * or null when the name is not of that shape. */
	static String archiveUuid(String name) {
		// Trace: "<uuid>.mdn.ct.tmp" loses ".tmp", then ".ct", then ".mdn", leaving "<uuid>",
		// which must still pass archivable.
		String n = name;
		if (n.endsWith(".tmp"))
			n = n.substring(0, n.length() - ".tmp".length());
		if (n.endsWith(RECEIPT_SUFFIX + CT_SUFFIX))
			n = n.substring(0, n.length() - CT_SUFFIX.length());
		if (!n.endsWith(RECEIPT_SUFFIX))
			return null;
		n = n.substring(0, n.length() - RECEIPT_SUFFIX.length());
		/* The same predicate the write used decides ownership. */
		return archivable(n) ? n : null;
	}

	/** Whether the string holds any control character, CR and LF included. */
	private static boolean hasControls(String s) {
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// Below 0x20 covers CR, LF and tab; 0x7f is DEL.
			if (c < 0x20 || c == 0x7f)
				return true;
		}
		return false;
	}

	private static void writeAtomically(Path target, byte[] data) throws IOException {
		// The temp name is the target name plus ".tmp", which archiveUuid recognises, so a temp
		// file left behind is still swept.
		Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
		// TRUNCATE_EXISTING makes a temp file left by an earlier failed write start empty.
		FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE);
		try {
			/* Restricted to the owner before the bytes are written. */
			restrictQuietly(tmp);
			ByteBuffer b = ByteBuffer.wrap(data);
			while (b.hasRemaining())
				ch.write(b);
			// Content and metadata are forced to storage before the move, so the target is
			// replaced only by fully written bytes.
			ch.force(true);
		} finally {
			ch.close();
		}
		Spool.atomicMove(tmp, target);
	}

	/**
	 * Failures to restrict are ignored; the caller goes on and writes the file anyway.
	 */
	private static void restrictQuietly(Path p) {
		try {
			Spool.restrictToOwner(p);
		} catch (Throwable t) {
		}
	}
}
