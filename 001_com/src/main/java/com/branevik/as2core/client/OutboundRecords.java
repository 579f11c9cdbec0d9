package com.branevik.as2core.client;

import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.mdn.ParsedMdn;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.store.MessageStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * Keeps the {@link MessageStore} in step with outbound attempts.
 *
 * <p><b>One record per message, not per attempt.</b> The record is keyed by
 * the packaged {@link PackagedMessage#uuid}; its {@code attempts} counter
 * counts the attempts and {@code last_outcome} holds the last one's outcome.
 * A resend continues the same record, so an asynchronous receipt finds it by
 * its {@code Original-Message-ID}.
 *
 * <p><b>The state is not always the last outcome.</b> The open states are
 * {@link #SENDING}, {@link #RETRYABLE} and {@link #ASYNC_PENDING}; the settled
 * ones are {@link #DELIVERED}, {@link #DELIVERED_WITH_WARNING},
 * {@link #REJECTED} and {@link #MIC_MISMATCH}. A settled record keeps its
 * state when a later attempt ends unsettled, and an asynchronous receipt
 * replaces a settled verdict only when that verdict came from an unsigned
 * receipt and the new receipt is signed ({@link #judge}).
 *
 * <p><b>Threading:</b> every read-then-write of one message (attempt
 * bookkeeping and judgement alike) is serialized per uuid through lock
 * stripes attached to the store.
 */
public final class OutboundRecords {

	// record states
	public static final String SENDING = "SENDING";
	public static final String ASYNC_PENDING = Outcome.ASYNC_PENDING.name();
	public static final String DELIVERED = Outcome.DELIVERED.name();
	public static final String DELIVERED_WITH_WARNING = Outcome.DELIVERED_WITH_WARNING.name();
	public static final String ACCEPTED = Outcome.ACCEPTED.name();
	public static final String REJECTED = Outcome.REJECTED.name();
	public static final String MIC_MISMATCH = Outcome.MIC_MISMATCH.name();
	public static final String NO_MDN = Outcome.NO_MDN.name();
	public static final String RETRYABLE = Outcome.RETRYABLE.name();
	public static final String FATAL = Outcome.FATAL.name();
	public static final String MDN_INVALID = Outcome.MDN_INVALID.name();

	// attribute keys
	public static final String ATTR_ATTEMPTS = "attempts";
	public static final String ATTR_LAST_OUTCOME = "last_outcome";
	public static final String ATTR_HTTP_STATUS = "http_status";
	/** The partner's {@code Retry-After} of the last attempt, in seconds. */
	public static final String ATTR_RETRY_AFTER = "retry_after";
	/** The attempt detail, bounded to {@link #MAX_DETAIL} characters. */
	public static final String ATTR_DETAIL = "detail";
	/** The receipt's disposition, formatted and cleaned. */
	public static final String ATTR_DISPOSITION = "disposition";
	/** Whether the receipt behind the disposition was signed, {@code "true"} or {@code "false"}. */
	public static final String ATTR_RECEIPT_SIGNED = "receipt_signed";

	/** The longest {@linkplain #ATTR_DETAIL detail} written to the store. */
	public static final int MAX_DETAIL = 500;

	private static final int STRIPES = 64;

	private OutboundRecords() {}

	/**
	 * The verdict on an asynchronous receipt.
	 *
	 * @param applied    the receipt changed the record
	 * @param uuid       the matched message (null when nothing matched)
	 * @param result     the judged result (null unless the receipt was evaluated)
	 * @param reason     why the receipt was ignored (null when applied)
	 */
	public record Judgement(boolean applied, String uuid, SendResult result, String reason) {

		public Judgement {
			if (applied && (uuid == null || result == null || reason != null)) {
				throw new IllegalArgumentException("an applied receipt has a uuid and a result, no reason");
			}
			if (!applied && reason == null) {
				throw new IllegalArgumentException("an ignored receipt needs a reason");
			}
		}

		public static Judgement applied(String uuid, SendResult result) {
			return new Judgement(true, uuid, result, null);
		}

		public static Judgement ignored(String uuid, SendResult result, String reason) {
			return new Judgement(false, uuid, result, reason);
		}
	}

	/**
	 * Records an outbound message, once, before the first send, in state
	 * {@link #SENDING}. A resend continues the existing record
	 * ({@link #applyResult}), it never re-creates it.
	 */
	public static MessageStore.Message record(MessageStore store, PackagedMessage m, String partnerId)
			throws IOException {
		if (store == null || m == null) throw new IllegalArgumentException("store and message are required");
		if (partnerId == null || partnerId.isEmpty()) throw new IllegalArgumentException("partnerId is required");
		if (m.uuid() == null || m.uuid().isEmpty()) throw new IllegalArgumentException("the packaged message has no uuid");
		// an empty Message-ID is no correlation key either
		String normalized = MessageIds.normalize(m.messageId());
		if (normalized == null || normalized.isEmpty()) {
			throw new IllegalArgumentException("the packaged message has no Message-ID");
		}
		return store.create(MessageStore.Direction.OUTBOUND, m.uuid(), partnerId, m.messageId(), null,
			SENDING, m.toAttributes(), true);
	}

	/// Records an attempt's result on the message's record, created by
	/// [#record]. A settled record keeps its state when the attempt ends
	/// unsettled; the detail then says so.
	public static MessageStore.Message applyResult(MessageStore store, String uuid, SendResult r) throws IOException {
		if (store == null || uuid == null || r == null) {
			throw new IllegalArgumentException("store, uuid and result are required");
		}
		ReentrantLock lock = lockFor(store, uuid);
		lock.lock();
		try
		{
			MessageStore.Message rec = store.get(uuid);
			if (rec == null) throw new IllegalStateException("no outbound record " + uuid
				+ "; record the message before sending it");
			if (rec.direction() != MessageStore.Direction.OUTBOUND) {
				throw new IllegalStateException("message " + uuid + " is not an outbound record");
			}
			int attempts = count(rec.attributes().get(ATTR_ATTEMPTS));
			attempts = attempts == Integer.MAX_VALUE ? attempts : attempts + 1;
			String target = stateFor(r.outcome());
			// a settled record keeps its verdict when this attempt ends unsettled
			boolean keep = isSettled(rec.state()) && !isSettled(target);
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(ATTR_ATTEMPTS, Integer.toString(attempts));
			attrs.put(ATTR_LAST_OUTCOME, r.outcome().name());
			attrs.put(ATTR_HTTP_STATUS, Integer.toString(r.httpStatus()));
			// a stale Retry-After is removed when this attempt has none
			if (r.retryAfter() != null) attrs.put(ATTR_RETRY_AFTER, Long.toString(r.retryAfter().getSeconds()));
			else if (rec.attributes().containsKey(ATTR_RETRY_AFTER)) attrs.put(ATTR_RETRY_AFTER, null);
			if (keep) {
				attrs.put(ATTR_DETAIL, truncate("a receipt settled the message as " + rec.state()
					+ ", so attempt " + attempts + " (" + r.outcome() + ") leaves it so: " + r.detail()));
			}
			else {
				attrs.put(ATTR_DETAIL, truncate(r.detail()));
				// a settled verdict carries the receipt's disposition and whether it was
				// signed; otherwise the old ones are removed
				if (isSettled(target) && r.mdn() != null) {
					attrs.put(ATTR_DISPOSITION, As2Client.clean(r.mdn().disposition().format()));
					attrs.put(ATTR_RECEIPT_SIGNED, Boolean.toString(r.mdn().signed()));
				}
				else removeVerdict(rec, attrs);
			}
			// a null state leaves the record's state as it is
			return store.transition(uuid, keep ? null : target, attrs, true);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Reopens a record for a resend: moves it back to {@link #SENDING},
	 * removes the old disposition and signature flag, and notes the previous
	 * state in the detail. An open record is returned unchanged.
	 *
	 * @return the reopened record (unchanged when it was already open)
	 * @throws IllegalStateException when no such outbound record exists
	 */
	public static MessageStore.Message reopen(MessageStore store, String uuid) throws IOException {
		if (store == null || uuid == null) throw new IllegalArgumentException("store and uuid are required");
		ReentrantLock lock = lockFor(store, uuid);
		lock.lock();
		try
		{
			MessageStore.Message rec = store.get(uuid);
			if (rec == null) throw new IllegalStateException("no outbound record " + uuid);
			if (rec.direction() != MessageStore.Direction.OUTBOUND) {
				throw new IllegalStateException("message " + uuid + " is not an outbound record");
			}
			if (isOpen(rec.state())) return rec;
			Map<String, String> attrs = new LinkedHashMap<>();
			String disposition = rec.attributes().get(ATTR_DISPOSITION);
			attrs.put(ATTR_DETAIL,
				truncate("reopened for a resend; it was " + As2Client.clean(rec.state()) + (disposition == null ? "" : " (" + As2Client.clean(disposition) + ")")));
			removeVerdict(rec, attrs);
			return store.transition(uuid, SENDING, attrs, true);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Judges an asynchronous receipt against the outbound record its
	 * Original-Message-ID names. The receipt is ignored when it names no known
	 * message, comes from another partner than the message went to, finds the
	 * record no longer open (unless an unsigned receipt settled it and this one
	 * is signed), finds no receipt requested or no trust configured, or cannot
	 * be trusted; otherwise its verdict becomes the record's state.
	 */
	public static Judgement judge(MessageStore store, ParsedMdn mdn,
			Function<String, MdnTrust> trustForPartner, String receivingPartnerId)
			throws IOException {
		if (store == null || mdn == null || trustForPartner == null) {
			throw new IllegalArgumentException("store, receipt and trust lookup are required");
		}
		String id = MessageIds.normalize(mdn.originalMessageId());
		if (id == null || id.isEmpty()) return Judgement.ignored(null, null,
			"the receipt names no Original-Message-ID");
		MessageStore.Message found = store.findOutbound(id);
		if (found == null) return Judgement.ignored(null, null,
			"no outbound message has the receipt's Original-Message-ID <" + As2Client.clean(id) + ">");
		String uuid = found.uuid();
		if (receivingPartnerId == null || !receivingPartnerId.equals(found.partnerId())) {
			return Judgement.ignored(uuid, null, "the receipt came from partner " + name(receivingPartnerId)
				+ ", but message " + uuid + " was sent to partner " + name(found.partnerId()));
		}
		// the trust lookup runs before the per-uuid lock is taken
		MdnTrust trust = trustForPartner.apply(found.partnerId());
		ReentrantLock lock = lockFor(store, uuid);
		lock.lock();
		try
		{
			MessageStore.Message rec = store.get(uuid);
			// the record was removed between the lookup and the lock
			if (rec == null) return Judgement.ignored(null, null,
				"no outbound message has the receipt's Original-Message-ID <" + As2Client.clean(id) + "> any more");
			// a receipt counts as signed only when trust with certificates is configured
			boolean signed = mdn.signed() && trust != null && trust.partnerCertificates() != null;
			boolean settledUnsigned = isSettled(rec.state()) && "false".equals(rec.attributes().get(ATTR_RECEIPT_SIGNED));
			// an open record takes the receipt; a closed one only when a signed receipt
			// replaces the verdict of an unsigned one
			if (!isOpen(rec.state()) && !(settledUnsigned && signed)) return Judgement.ignored(uuid, null,
				"message " + uuid + " is already " + As2Client.clean(rec.state()) + "; a receipt is judged once"
				+ (settledUnsigned ? " (it was settled by an unsigned receipt; only a signed one replaces that verdict)" : ""));
			PackagedMessage m;
			try {
				m = PackagedMessage.fromAttributes(rec.attributes());
			}
			catch (IllegalArgumentException e) {
				return Judgement.ignored(uuid, null, "the packaged message of record " + uuid
					+ " cannot be rebuilt (" + As2Client.clean(e.getMessage()) + ")");
			}
			if (As2Client.mdnMode(m) == MdnMode.NONE) return Judgement.ignored(uuid, null,
				"message " + uuid + " requested no receipt");
			if (trust == null) {
				return Judgement.ignored(uuid, null, "no receipt trust is configured for partner "
					+ name(rec.partnerId()));
			}
			String messageId = m.messageId() != null ? m.messageId() : rec.messageId();
			SendResult r = As2Client.evaluateMdn(messageId, m.expectedMics(),
				As2Client.signedReceiptRequested(m), mdn, trust, 0);
			if (r.outcome() == Outcome.MDN_INVALID) return Judgement.ignored(uuid, r,
				"the receipt cannot be trusted (" + r.detail() + "); ignored, message " + uuid
				+ " stays " + As2Client.clean(rec.state()));
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(ATTR_DETAIL, truncate("asynchronous receipt: " + r.detail() + (isOpen(rec.state())
				? "" : "; replaces the verdict " + As2Client.clean(rec.state()) + " of an unsigned receipt")));
			if (r.mdn() != null) attrs.put(ATTR_DISPOSITION, As2Client.clean(r.mdn().disposition().format()));
			attrs.put(ATTR_RECEIPT_SIGNED, Boolean.toString(signed));
			store.transition(uuid, stateFor(r.outcome()), attrs, true);
			return Judgement.applied(uuid, r);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * The record state for an outcome.
	 */
	public static String stateFor(Outcome outcome) {
		if (outcome == null) throw new IllegalArgumentException("outcome is null");
		return switch (outcome) {
			case DELIVERED -> DELIVERED;
			case DELIVERED_WITH_WARNING -> DELIVERED_WITH_WARNING;
			case ACCEPTED -> ACCEPTED;
			case ASYNC_PENDING -> ASYNC_PENDING;
			case REJECTED -> REJECTED;
			case MIC_MISMATCH -> MIC_MISMATCH;
			case MDN_INVALID -> MDN_INVALID;
			case NO_MDN -> NO_MDN;
			case RETRYABLE -> RETRYABLE;
			case FATAL -> FATAL;
		};
	}

	/// True for the open states a resend may act on: SENDING, ASYNC_PENDING
	/// and RETRYABLE.
	public static boolean isOpen(String state) {
		return SENDING.equals(state) || ASYNC_PENDING.equals(state) || RETRYABLE.equals(state);
	}

	/**
	 * True for the states a receipt has settled: {@link #DELIVERED},
	 * {@link #DELIVERED_WITH_WARNING}, {@link #REJECTED} and
	 * {@link #MIC_MISMATCH}.
	 */
	public static boolean isSettled(String state) {
		return DELIVERED.equals(state)
			|| DELIVERED_WITH_WARNING.equals(state)
			|| REJECTED.equals(state)
			|| MIC_MISMATCH.equals(state);
	}

	/**
	 * Bounds detail text to {@link #MAX_DETAIL} characters, never splitting a
	 * surrogate pair; an ellipsis marks a cut and {@code null} becomes empty.
	 */
	static String truncate(String s) {
		if (s == null) return "";
		if (s.length() <= MAX_DETAIL) return s;
		int cut = MAX_DETAIL - 3;
		if (Character.isHighSurrogate(s.charAt(cut - 1))) cut--;
		return s.substring(0, cut) + "...";
	}

	/** Removes the disposition and the signature flag, where present. */
	private static void removeVerdict(MessageStore.Message rec, Map<String, String> attrs) {
		for (String a : new String[]{ATTR_DISPOSITION, ATTR_RECEIPT_SIGNED}) {
			if (rec.attributes().containsKey(a)) attrs.put(a, null);
		}
	}

	private static int count(String v) {
		if (v == null) return 0;
		try
		{
			return Math.max(0, Integer.parseInt(v));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String name(String partnerId) {
		return partnerId == null ? "(unknown)" : As2Client.clean(partnerId);
	}

	// lock stripes shared by every caller working on the same store
	private static ReentrantLock lockFor(MessageStore store, String uuid) {
		return ((Locks) store.attachment(Locks.class.getName(), Locks.class, Locks::new)).of(uuid);
	}

	private static final class Locks {

		private final ReentrantLock[] stripes = new ReentrantLock[STRIPES];

		Locks() {
			for (int i = 0; i < stripes.length; i++) stripes[i] = new ReentrantLock();
		}

		ReentrantLock of(String uuid) {
			return stripes[Math.floorMod(uuid.hashCode(), stripes.length)];
		}
	}
}
