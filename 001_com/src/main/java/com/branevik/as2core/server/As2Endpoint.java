package com.branevik.as2core.server;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.as2.As2Headers;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.as2.DispositionOptions;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.as2.MicAlgorithms;
import com.branevik.as2core.asyncmdn.AsyncMdnJob;
import com.branevik.as2core.asyncmdn.AsyncMdnQueue;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.cms.signed.SignedDataVerifier;
import com.branevik.as2core.cms.signed.Verified;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.SignatureAlg;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.inbound.InboundPolicy;
import com.branevik.as2core.inbound.InboundProcessor;
import com.branevik.as2core.inbound.InboundRequest;
import com.branevik.as2core.inbound.InboundResult;
import com.branevik.as2core.inbound.ReceivedPayload;
import com.branevik.as2core.mdn.MdnBuilder;
import com.branevik.as2core.mdn.MdnMessage;
import com.branevik.as2core.mdn.MdnParser;
import com.branevik.as2core.mdn.MdnSpec;
import com.branevik.as2core.mdn.ParsedMdn;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.msg.Layer;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;
import com.branevik.as2core.util.BoundedInputStream;
import com.branevik.as2core.util.Bytes;
import com.branevik.as2core.util.CountingInputStream;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One AS2 URL. {@link #handle} runs a whole exchange to its end:
 * admission, pre-body authentication, spool reservation, streaming
 * through the MIME and crypto layers, manifest, durable state, the
 * receipt and delivery.
 *
 * <p>Each exchange has its own spool directory, and a ledger
 * reservation bounds the disk before the body is read. The dedupe key
 * (station, partner, Message-ID) is claimed in memory before the store
 * is consulted, so only one exchange at a time works on one message.
 */
public final class As2Endpoint {

	/** Durable message states. */
	public static final String STATE_RECEIVING = "RECEIVING";
	public static final String STATE_VERIFIED = "VERIFIED";
	public static final String STATE_DELIVERED = "DELIVERED";
	public static final String STATE_DELIVERY_FAILED = "DELIVERY_FAILED";
	public static final String STATE_HELD = "HELD";
	public static final String STATE_FAILED = "FAILED";
	public static final String STATE_ABORTED = "ABORTED";
	public static final String STATE_MDN_RECEIVED = "MDN_RECEIVED";

	public static final String ATTR_AS2_FROM = "as2_from";
	public static final String ATTR_AS2_TO = "as2_to";
	public static final String ATTR_STATION = "station";
	public static final String ATTR_REMOTE_IP = "remote_ip";
	public static final String ATTR_RECEIVED_UTC = "received_utc";
	public static final String ATTR_RECEIVING_SINCE = "receiving_since";
	public static final String ATTR_SPOOL_DIR = "spool_dir";
	public static final String ATTR_CONTENT_LENGTH = "content_length";
	public static final String ATTR_MIC = "mic";
	public static final String ATTR_MIC_ALG = "mic_alg";
	public static final String ATTR_MIC_SHA256 = "mic_sha256";
	public static final String ATTR_SIGNED = "signed";
	public static final String ATTR_ENCRYPTED = "encrypted";
	public static final String ATTR_COMPRESSED = "compressed";
	public static final String ATTR_SIG_ALG = "sig_alg";
	public static final String ATTR_ENC_ALG = "enc_alg";
	public static final String ATTR_PAYLOAD_COUNT = "payload_count";
	public static final String ATTR_SIZE = "size";
	public static final String ATTR_BODY_BYTES = "body_bytes";
	public static final String ATTR_FAILURE = "failure";
	public static final String ATTR_DETAIL = "detail";
	public static final String ATTR_ABORT_REASON = "abort_reason";
	public static final String ATTR_HELD_REASON = "held_reason";
	public static final String ATTR_RECEIPT_FAILURE = "receipt_failure";
	/** Why the last answered receipt was sent unsigned, when a signed one was requested. */
	public static final String ATTR_RECEIPT_UNSIGNED_REASON = "receipt_unsigned_reason";
	public static final String ATTR_MDN_MESSAGE_ID = "mdn_message_id";
	public static final String ATTR_DUPLICATE_CONFLICT = "duplicate_conflict";
	/** Class name of the last delivery failure; cleared when a delivery succeeds. */
	public static final String ATTR_DELIVERY_ERROR = "delivery_error";
	/** Set when {@link #release} moves a HELD message on to delivery. */
	public static final String ATTR_RELEASED = "released";
	public static final String ATTR_DISCARDED = "discarded";
	public static final String ATTR_ORIGINAL_MESSAGE_ID = "original_message_id";
	public static final String ATTR_DISPOSITION = "disposition";
	public static final String ATTR_MDN_SIGNED = "mdn_signed";
	public static final String ATTR_MDN_SHA256 = "mdn_sha256";
	public static final String ATTR_DUPLICATE_OF = "duplicate_of";

	/** Spool file names: the answered receipt, received receipts, and the quarantine directory. */
	static final String MDN_OUT = "mdn.out";
	static final String MDN_CT = "mdn.ct";
	static final String MDN_IN = "mdn.in";
	static final String MDN_IN_CT = "mdn.in.ct";
	static final String MDN_IN_PART = "mdn.in.part";
	static final String QUARANTINE = "quarantine";

	/** States in which a resend of the same Message-ID is treated as a duplicate. */
	private static final Set<String> DUPLICATE_STATES = Set.of(STATE_VERIFIED, STATE_DELIVERED,
			STATE_DELIVERY_FAILED, STATE_HELD);

	/** States eligible for retention purge. */
	private static final Set<String> PURGEABLE_STATES = Set.of(STATE_DELIVERED, STATE_FAILED,
			STATE_ABORTED, STATE_MDN_RECEIVED);

	/** GET/HEAD banner body. */
	private static final byte[] BANNER = "AS2".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] EMPTY = new byte[0];

	/** Longest failure detail stored in a record. */
	private static final int MAX_DETAIL = 2000;
	/** Field length bound for Message-IDs and dispositions. */
	private static final int MAX_DISPOSITION = 998;
	private static final String DUP_PREFIX = "dup-";
	/** Cap on a stored receipt Content-Type file. */
	private static final int MAX_CONTENT_TYPE_FILE = 4096;
	private static final String MESSAGE_CAP = "maxMessageBytes";

	private final EndpointConfig config;
	private final PartnerDirectory directory;
	private final PreBodyAuth auth;
	private final MessageStore store;
	private final Spool spool;
	private final DiskLedger ledger;
	private final DeliveryHandler delivery;
	private final AsyncMdnQueue asyncMdns;
	private final InboundMdnHandler mdnHandler;
	private final Clock clock;
	private final SecureRandom random;
	private final AtomicInteger inFlight = new AtomicInteger();
	/** The guard state, attached to the store and shared by every endpoint on it. */
	private final Guards guards;
	/** Dedupe keys claimed by an exchange in progress. */
	private final ConcurrentHashMap<String, Boolean> receiving;
	/** Message uuids under delivery or operator handling. */
	private final Set<String> delivering;
	/** Every spool parent already flushed to stable storage. */
	private final Set<Path> syncedDays = ConcurrentHashMap.newKeySet();
	/** Durability boundaries; {@link SpoolFiles#SYSTEM} outside tests. */
	private volatile SpoolFiles.Sync sync = SpoolFiles.SYSTEM;
	/** Reservation metering granularity; tightened by tests. */
	private volatile long meterInterval = 65536L;
	private volatile ExchangeListener listener;

	/** Guard state attached to the store, shared by every endpoint on it. */
	private static final class Guards {
		final ConcurrentHashMap<String, Boolean> receiving = new ConcurrentHashMap<>();
		final Set<String> delivering = ConcurrentHashMap.newKeySet();
		final Set<Path> liveDirs = ConcurrentHashMap.newKeySet();
	}

	public As2Endpoint(EndpointConfig config, PartnerDirectory directory, PreBodyAuth auth,
					   MessageStore store, Spool spool, DiskLedger ledger, DeliveryHandler delivery,
					   AsyncMdnQueue asyncMdns, InboundMdnHandler mdnHandler, Clock clock, SecureRandom random) {
		if (config == null || directory == null || store == null || spool == null || ledger == null
				|| delivery == null || mdnHandler == null) {
			throw new IllegalArgumentException(
					"config, directory, store, spool, ledger, delivery and mdnHandler are required");
		}
		if (config.version() == As2Version.V1_3 && config.product() == null) {
			throw new IllegalArgumentException("AS2 1.3 receipts require an AS2-Product (EndpointConfig.withProduct)");
		}
		this.config = config;
		this.directory = directory;
		this.auth = auth;
		this.store = store;
		this.spool = spool;
		this.ledger = ledger;
		this.delivery = delivery;
		this.asyncMdns = asyncMdns;
		this.mdnHandler = mdnHandler;
		this.clock = clock == null ? Clock.systemUTC() : clock;
		this.random = random == null ? new SecureRandom() : random;
		this.guards = store.attachment(As2Endpoint.class.getName() + ".guards", Guards.class, Guards::new);
		this.receiving = guards.receiving;
		this.delivering = guards.delivering;
	}

	public void exchangeListener(ExchangeListener l) {
		this.listener = l;
	}

	/** The immutable configuration. */
	public EndpointConfig config() {
		return config;
	}

	/** Exchanges holding a server-wide concurrency slot right now. */
	public int inFlight() {
		return inFlight.get();
	}

	void sync(SpoolFiles.Sync s) {
		sync = s == null ? SpoolFiles.SYSTEM : s;
	}

	void meterInterval(long bytes) {
		meterInterval = Math.max(0, bytes);
	}

	/** A vetted destination and the address it was vetted at. */
	private record AsyncTarget(URI destination, InetAddress address) {}

	/** The state threaded through one exchange. */
	private static final class Call {
		final As2Exchange exchange;
		final Reply reply;
		final HttpHeaders headers;
		final Instant received;
		String as2From;
		String as2To;
		String messageId;
		Resolution resolution;
		AuthDecision decision;
		long cap;
		boolean weak;
		AsyncTarget async;
		String activeKey;
		boolean slot;
		MessageStore.Message prior;
		MessageStore.Message mdnPrior;
		DiskLedger.Reservation reservation;
		String uuid;
		Path dir;
		boolean scratch;
		boolean recordCreated;
		boolean committedAnswer;
		Path liveDir;
		CountingInputStream counted;
		ReceiptTap tap;
		ExchangeOutcome.Reason reason;
		Failure failure;
		String detail;

		Call(As2Exchange exchange, Instant received) {
			this.exchange = exchange;
			this.reply = new Reply(exchange);
			HttpHeaders h = exchange.headers();
			this.headers = h == null ? new HttpHeaders() : h;
			this.received = received;
		}

		StationConfig station() {
			return resolution.station();
		}

		PartnerConfig partner() {
			return resolution.partner();
		}
	}

	/**
	 * Handles one exchange. IO and runtime errors become an HTTP status
	 * or an aborted reply; every request is answered. Errors are
	 * rethrown after the reply is aborted and the exchange's resources
	 * are released.
	 */
	public void handle(As2Exchange exchange) {
		if (exchange == null) throw new IllegalArgumentException("exchange is null");
		long started = System.nanoTime();
		Call c = new Call(exchange, clock.instant());
		boolean fatal = false;
		try {
			run(c);
		} catch (IOException | RuntimeException e) {
			unexpected(c, e);
		} catch (Error e) {
			fatal = true;
			c.reply.abort();
			throw e;
		} finally {
			FipsProfile.partner(null);
			// Release everything this exchange holds.
			if (c.reservation != null) c.reservation.close();
			if (c.liveDir != null) guards.liveDirs.remove(c.liveDir);
			if (c.activeKey != null) receiving.remove(c.activeKey);
			if (c.slot) inFlight.decrementAndGet();
			if (!c.reply.answered()) c.reply.respond(500);
			if (!fatal) report(c, started);
		}
	}

	private void report(Call c, long started) {
		ExchangeListener l = listener;
		if (l == null) return;
		try {
			ExchangeOutcome.Reason reason = c.reason != null ? c.reason : ExchangeOutcome.Reason.ERROR;
			String uuid = c.uuid != null ? c.uuid : (c.prior != null ? c.prior.uuid() : null);
			l.exchangeFinished(new ExchangeOutcome(c.reply.status(), c.reply.aborted(), reason, uuid,
					c.messageId, c.as2From, c.as2To, c.resolution == null ? null : c.station().id(),
					c.resolution == null ? null : c.partner().id(), c.failure, c.detail,
					c.exchange.remoteAddress(), c.counted == null ? 0 : c.counted.count(),
					Duration.ofNanos(System.nanoTime() - started)));
		} catch (RuntimeException ignored) {
			// A listener never alters an exchange that already ran to its end.
		}
	}

	private void run(Call c) throws IOException {
		if (!admit(c)) return;
		// FIPS profile decisions from here on apply to this partner.
		FipsProfile.partner(c.as2From);
		// 100-continue is sent only once every pre-body rule has passed.
		if (c.exchange.expectsContinue()) {
			try {
				c.reply.sendContinue();
			} catch (IOException e) {
				transportFailure(c);
				return;
			}
		}
		InboundResult result = process(c);
		if (result == null) return; // already answered or aborted, and recorded
		if (c.prior != null) duplicate(c, result);
		else if (result.isMdn()) mdnReceived(c, result);
		else commitAndAnswer(c, result);
	}

	/**
	 * Everything decidable before the reservation and the streaming read:
	 * method, syntax, transport encoding, size, resolution, pre-body
	 * authentication and single-flight. Answers the request itself when
	 * it refuses; returns true when the body may be read.
	 */
	private boolean admit(Call c) throws IOException {
		HttpHeaders h = c.headers;
		String method = c.exchange.method();
		if (!"POST".equals(method)) {
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				c.reason = ExchangeOutcome.Reason.METHOD;
				c.reply.respond(405, "Allow", allowed());
			} else if (!(present(h, "AS2-From") || present(h, "AS2-To") || h.contains("ETag"))) {
				// A GET or HEAD without AS2 headers gets the banner, when enabled.
				if (!config.banner()) {
					c.reason = ExchangeOutcome.Reason.METHOD;
					c.reply.respond(405, "Allow", allowed());
					return false;
				}
				c.reason = ExchangeOutcome.Reason.BANNER;
				HttpHeaders bh = new HttpHeaders().add("Content-Type", "text/plain; charset=us-ascii");
				c.reply.respond(200, bh, "HEAD".equals(method) ? EMPTY : BANNER);
			} else {
				c.reason = ExchangeOutcome.Reason.NOT_IMPLEMENTED;
				c.reply.respond(501);
			}
			return false;
		}
		if (h.contains("Content-Range")) {
			c.reason = ExchangeOutcome.Reason.NOT_IMPLEMENTED;
			c.reply.respond(501);
			return false;
		}
		try {
			c.as2From = As2Ids.parseLenient(h.get("AS2-From"));
			c.as2To = As2Ids.parseLenient(h.get("AS2-To"));
		} catch (As2Exception e) {
			c.as2From = null;
			c.as2To = null;
			return refuse(c, ExchangeOutcome.Reason.SYNTAX, "AS2-From or AS2-To missing or invalid", 400);
		}
		String mid = h.get("Message-ID");
		if (!acceptableMessageId(mid) || !present(h, "Content-Type")) {
			return refuse(c, ExchangeOutcome.Reason.SYNTAX,
					mid == null || !acceptableMessageId(mid) ? "Message-ID missing or invalid" : "Content-Type missing",
					400);
		}
		c.messageId = mid.trim();
		// Only the identity content coding is accepted.
		if (!identityEncoding(h)) {
			return refuse(c, ExchangeOutcome.Reason.UNSUPPORTED_ENCODING, null, 415);
		}
		long cl = c.exchange.contentLength();
		// Above everything any station could want, before any other work.
		if (cl > config.globalMaxMessageBytes()) {
			return refuse(c, ExchangeOutcome.Reason.TOO_LARGE,
					"Content-Length " + cl + " is above the global cap " + config.globalMaxMessageBytes(), 413);
		}
		// Claim a concurrency slot before resolution and authentication.
		if (inFlight.incrementAndGet() > config.maxConcurrent()) {
			inFlight.decrementAndGet();
			c.reason = ExchangeOutcome.Reason.BUSY;
			c.reply.respond(503, "Retry-After", "60");
			return false;
		}
		c.slot = true;
		Resolution r = directory.resolve(c.as2To, c.as2From);
		if (r == null) return refuse(c, ExchangeOutcome.Reason.UNKNOWN_PARTNER, null, 403);
		c.resolution = r;
		if (!r.partner().enabled()) return refuse(c, ExchangeOutcome.Reason.PARTNER_DISABLED, null, 403);
		AuthDecision d = auth == null ? AuthDecision.allow(false) : auth.check(c.exchange, r);
		if (d == null || !d.allowed()) {
			c.reason = ExchangeOutcome.Reason.AUTH_REFUSED;
			if (d != null && d.rejectStatus() == 401) {
				c.detail = "the pre-body check asked for credentials (401)";
				c.reply.respond(401, "WWW-Authenticate", "Basic realm=\"AS2\"");
			} else {
				c.detail = d == null ? "the pre-body check returned no decision" : "the pre-body check refused";
				uniformReject(c);
			}
			return false;
		}
		c.decision = d;
		long cap = Math.min(r.partner().maxMessageBytes(), config.globalMaxMessageBytes());
		if (!d.strong() && !r.partner().allowLargeWithoutPreBodyAuth()) {
			cap = Math.min(cap, config.unauthenticatedMaxBytes());
			c.weak = true;
		}
		if (cl > cap) {
			return refuse(c, ExchangeOutcome.Reason.TOO_LARGE,
					"Content-Length " + cl + " is above the cap " + cap
							+ (c.weak ? " (no strong pre-body authentication)" : ""), 413);
		}
		c.cap = cap;
		// Asynchronous receipt targets are vetted before a byte is read.
		String rdo = h.get("Receipt-Delivery-Option");
		if (rdo != null && !rdo.isBlank()) {
			String[] why = new String[1];
			c.async = vetAsync(r.partner().asyncMdn(), rdo, why);
			if (c.async == null) {
				return refuse(c, ExchangeOutcome.Reason.ASYNC_URL_REFUSED, why[0], 403);
			}
		}
		// Single-flight: one attempt per dedupe key.
		String key = MessageStore.dedupeKey(r.station().id(), r.partner().id(), c.messageId);
		if (receiving.putIfAbsent(key, Boolean.TRUE) != null) {
			c.reason = ExchangeOutcome.Reason.IN_PROGRESS;
			c.reply.respond(503, "Retry-After", "30");
			return false;
		}
		c.activeKey = key;
		MessageStore.Message prior = store.findByDedupeKey(key);
		if (prior != null && prior.direction() == MessageStore.Direction.INBOUND) {
			if (STATE_RECEIVING.equals(prior.state())) {
				// A recent RECEIVING record is another attempt still running;
				// an old one is abandoned so this attempt can start over.
				if (inProgress(prior)) {
					c.reason = ExchangeOutcome.Reason.IN_PROGRESS;
					c.uuid = prior.uuid();
					c.reply.respond(503, "Retry-After", "30");
					return false;
				}
				abandonStale(prior);
			} else if (redeliverable(prior.state()) && !committedFilesPresent(prior)) {
				// A committed record whose manifest is gone cannot back a
				// replayed answer; the resend is processed as new.
				abandonLost(prior);
			} else if (DUPLICATE_STATES.contains(prior.state())) {
				c.prior = prior;
			} else if (STATE_MDN_RECEIVED.equals(prior.state())) {
				c.mdnPrior = prior;
			}
		}
		// Known lengths reserve twice the length; unknown lengths reserve
		// one chunk and grow while streaming.
		long want = cl < 0 ? Math.min(config.chunkedReservationBytes(), twice(cap)) : twice(cl);
		try {
			c.reservation = ledger.reserve(want);
		} catch (LimitExceededException e) {
			c.reason = ExchangeOutcome.Reason.NO_SPOOL_SPACE;
			c.detail = "the spool cannot reserve " + want + " bytes";
			c.reply.respond(503, "Retry-After", "300");
			return false;
		}
		LocalDate today = LocalDate.ofInstant(c.received, ZoneOffset.UTC);
		if (c.prior != null) {
			// A duplicate is processed in a scratch directory and never recorded.
			c.scratch = true;
			c.dir = liveMessageDir(c, today, DUP_PREFIX + newUuid());
		} else {
			c.uuid = newUuid();
			c.dir = liveMessageDir(c, today, c.uuid);
			// RECEIVING record before a byte of the body is read, so a crash
			// from here on is recoverable by uuid.
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(ATTR_AS2_FROM, c.as2From);
			attrs.put(ATTR_AS2_TO, c.as2To);
			attrs.put(ATTR_STATION, r.station().id());
			attrs.put(ATTR_REMOTE_IP, c.exchange.remoteAddress());
			attrs.put(ATTR_RECEIVED_UTC, utc(c.received));
			attrs.put(ATTR_RECEIVING_SINCE, Long.toString(c.received.toEpochMilli()));
			attrs.put(ATTR_SPOOL_DIR, c.dir.toString());
			if (cl >= 0) attrs.put(ATTR_CONTENT_LENGTH, Long.toString(cl));
			store.create(MessageStore.Direction.INBOUND, c.uuid, r.partner().id(),
					c.messageId, key, STATE_RECEIVING, attrs, false);
			c.recordCreated = true;
		}
		return true;
	}

	private static boolean refuse(Call c, ExchangeOutcome.Reason reason, String detail, int status) {
		c.reason = reason;
		c.detail = detail;
		c.reply.respond(status);
		return false;
	}

	/**
	 * Marks the message directory live before the spool creates it, so
	 * recovery never removes it while this exchange owns it. Covers the
	 * spool's own path too when it differs from the expected one.
	 */
	private Path liveMessageDir(Call c, LocalDate day, String name) throws IOException {
		Path expected = inboundDay(day).resolve(name);
		guards.liveDirs.add(expected);
		c.liveDir = expected;
		Path dir = spool.messageDir(MessageStore.Direction.INBOUND, day, name);
		if (!dir.equals(expected)) {
			guards.liveDirs.add(dir);
			guards.liveDirs.remove(expected);
			c.liveDir = dir;
		}
		return dir;
	}

	private Path inboundDay(LocalDate day) {
		return spool.root().resolve("in").resolve(DateTimeFormatter.BASIC_ISO_DATE.format(day));
	}

	private String allowed() {
		return config.banner() ? "POST, GET, HEAD" : "POST";
	}

	/**
	 * The single shape these denials take — 403, no body, no auth
	 * challenge — so an outsider cannot tell one refusal from another.
	 */
	private static void uniformReject(Call c) {
		c.reply.respond(403);
	}

	private static boolean present(HttpHeaders h, String name) {
		String v = h.get(name);
		return v != null && !v.isBlank();
	}

	private static boolean acceptableMessageId(String mid) {
		if (mid == null) return false;
		String t = mid.trim();
		String n = MessageIds.normalize(t);
		return !n.isEmpty() && n.length() <= MAX_DISPOSITION && t.length() <= 1000 && MdnBuilder.canCarry(t);
	}

	/** True when every listed content coding is identity. */
	private static boolean identityEncoding(HttpHeaders h) {
		for (String v : h.getAll("Content-Encoding")) {
			for (String t : v.split(",")) {
				String s = t.trim();
				if (!s.isEmpty() && !s.equalsIgnoreCase("identity")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Vets an asynchronous receipt target. {@code CONFIGURED} uses the
	 * configured URL whatever the request carried; otherwise the
	 * requested URL is used. Either way it must pass the destination
	 * guard.
	 */
	private AsyncTarget vetAsync(AsyncMdnPolicy policy, String requested, String[] why) {
		if (asyncMdns == null) {
			why[0] = "no asynchronous MDN queue is configured";
			return null;
		}
		if (policy.mode() == AsyncMdnPolicy.Mode.REJECT) {
			why[0] = "the partner's asynchronous MDN policy is REJECT";
			return null;
		}
		boolean configured = policy.mode() == AsyncMdnPolicy.Mode.CONFIGURED;
		String text = configured ? policy.configuredUrl() : unwrap(requested.trim());
		URI u;
		try {
			u = new URI(text);
		} catch (URISyntaxException e) {
			why[0] = "the receipt URL does not parse";
			return null;
		}
		String problem = AsyncMdnJob.destinationProblem(u);
		if (problem != null) {
			why[0] = problem;
			return null;
		}
		// Dot segments and encoded separators in a requested path can give
		// the same URI two meanings.
		if (!configured && !plainPath(u.getRawPath())) {
			why[0] = "the receipt URL's path holds a dot segment or an encoded separator";
			return null;
		}
		DestinationGuard.Decision d = policy.guard().check(u);
		if (d.allowed() && d.address() != null) {
			return new AsyncTarget(u, d.address());
		}
		why[0] = d.reason() == null ? "refused by the destination guard" : d.reason();
		return null;
	}

	/** Refuses dot segments, backslashes and encoded separators or percents in a raw path. */
	static boolean plainPath(String rawPath) {
		if (rawPath == null || rawPath.isEmpty()) return true;
		String lower = rawPath.toLowerCase(Locale.ROOT);
		if (lower.indexOf('\\') >= 0) return false;
		for (String bad : new String[]{"%2e", "%2f", "%5c", "%25", "%00"}) {
			if (lower.contains(bad)) return false;
		}
		for (String segment : rawPath.split("/", -1)) {
			int semi = segment.indexOf(';');
			String s = semi < 0 ? segment : segment.substring(0, semi);
			if (s.equals(".") || s.equals("..")) return false;
		}
		return true;
	}

	private static String unwrap(String s) {
		if (s.length() >= 2 && (s.charAt(0) == '<' && s.charAt(s.length() - 1) == '>'
				|| s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')) {
			return s.substring(1, s.length() - 1).trim();
		}
		return s;
	}

	/** A message is in progress while its attempt is younger than the window. */
	private boolean inProgress(MessageStore.Message m) {
		long since = m.updated();
		String s = m.attributes().get(ATTR_RECEIVING_SINCE);
		if (s != null) try {
			since = Long.parseLong(s);
		} catch (NumberFormatException ignored) {
			// Fall back to the record's update time.
		}
		return clock.millis() - since < config.inProgressWindow().toMillis();
	}

	/** A stale RECEIVING record: abort it so a resend may restart. */
	private void abandonStale(MessageStore.Message m) {
		try {
			store.transition(m.uuid(), STATE_ABORTED, Map.of(ATTR_ABORT_REASON, "stale"), false);
		} catch (IOException | RuntimeException ignored) {
			// The record moved on elsewhere; the files are removed either way.
		}
		deleteQuietly(spoolDir(m));
	}

	/** Whether the spool directory of a committed message still holds its manifest. */
	private boolean committedFilesPresent(MessageStore.Message m) {
		Path dir = spoolDir(m);
		return dir != null && Files.isRegularFile(dir.resolve("manifest.properties"), LinkOption.NOFOLLOW_LINKS);
	}

	/** Fails a committed message whose spool files are missing. */
	private void abandonLost(MessageStore.Message m) {
		try {
			store.transition(m.uuid(), STATE_FAILED,
					failureAttrs(Failure.UNEXPECTED_PROCESSING_ERROR,
							"the committed spool files are missing; a resend was processed as new"),
					false);
		} catch (IOException | RuntimeException ignored) {
			// Best effort.
		}
	}

	private static long twice(long n) {
		return n > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : n * 2;
	}

	/**
	 * Streams the body through the processor: receipt tap, size cap,
	 * growing spool reservation, processor. Returns null when this call
	 * already answered or aborted the exchange (limit, broken body).
	 */
	private InboundResult process(Call c) {
		PartnerConfig p = c.partner();
		Path quarantine = c.dir.resolve(QUARANTINE);
		long ceiling = c.weak ? twice(c.cap) : Long.MAX_VALUE;
		c.counted = new CountingInputStream(c.exchange.body());
		InputStream source = c.counted;
		if (mayBeReceipt(c)) {
			// Keep a bounded raw copy of what may be a receipt.
			c.tap = new ReceiptTap(source, c.dir.resolve(MDN_IN_PART), config.limits().maxMdnBytes());
			source = c.tap;
		}
		GrowingReservation body = new GrowingReservation(
				new BoundedInputStream(source, c.cap, MESSAGE_CAP), c.reservation,
				quarantine, c.exchange.contentLength() < 0, config.chunkedReservationBytes(), ceiling, meterInterval);
		// The partner cap never exceeds the global caps; without strong
		// pre-body authentication the inflated size is bounded to twice the cap.
		Limits limits = config.limits();
		limits = limits.withMaxMessageBytes(Math.min(c.cap, limits.maxMessageBytes()));
		if (c.weak) limits = limits.withMaxInflatedBytes(Math.min(limits.maxInflatedBytes(), twice(c.cap)));
		InboundPolicy policy = new InboundPolicy(c.station().decryptionKeys(), trustedSigners(p), p.pinByKey(),
				p.policy(), p.requireSigned(), p.requireEncrypted(), limits,
				64, p.micIncludeHeadersForBareBody(), p.lenientRecipientMatch())
				.withUnwrapLegacyMixed(p.unwrapLegacyMixed());
		InboundResult result;
		try {
			result = new InboundProcessor(policy, random).process(new InboundRequest(c.headers, body), quarantine);
			// Require the body to have been read to its end.
			body.settle();
		} catch (LimitExceededException e) {
			finishTap(c);
			limitExceeded(c, "spoolReservableBytes".equals(e.limitName()));
			return null;
		} catch (IOException e) {
			finishTap(c);
			transportFailure(c);
			return null;
		} finally {
			finishTap(c);
		}
		if (result.failure() == Failure.LIMIT_EXCEEDED) {
			limitExceeded(c, false);
			return null;
		}
		if (result.failure() == Failure.TRANSPORT) {
			transportFailure(c);
			return null;
		}
		// A certificate trusted only for receipts must not authenticate a message.
		return receiptSignerOnly(p, result);
	}

	private static void finishTap(Call c) {
		if (c.tap != null) c.tap.finish();
	}

	/**
	 * Tees only bodies whose outer type is multipart/signed or
	 * multipart/report and whose length does not exceed the MDN cap.
	 */
	private boolean mayBeReceipt(Call c) {
		long cl = c.exchange.contentLength();
		if (cl > config.limits().maxMdnBytes()) return false;
		try {
			ContentType ct = ContentType.parse(c.headers.get("Content-Type"));
			return ct.is("multipart/signed") || ct.is("multipart/report");
		} catch (MimeException | RuntimeException ignored) {
			return false; // the processor result supplies the refusal
		}
	}

	/** Copies raw bytes to a file as they are read, up to a cap. */
	static final class ReceiptTap extends FilterInputStream {
		private final Path file;
		private final long cap;
		private OutputStream out;
		private long copied;
		private boolean overflow;
		private boolean ended;
		private boolean failed;
		private boolean finished;

		ReceiptTap(InputStream in, Path file, long cap) {
			super(in);
			this.file = file;
			this.cap = cap;
		}

		@Override
		public int read() throws IOException {
			int b = in.read();
			if (b < 0) ended = true;
			else copy(new byte[]{(byte) b}, 0, 1);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			if (n < 0) ended = true;
			else if (n > 0) copy(b, off, n);
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 8192)];
			int r = read(buf, 0, buf.length);
			return Math.max(r, 0);
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public synchronized void mark(int readlimit) {
			// Unsupported.
		}

		@Override
		public synchronized void reset() throws IOException {
			throw new IOException("mark/reset not supported");
		}

		@Override
		public void close() {
			// Leaves the wrapped source open.
		}

		private void copy(byte[] b, int off, int n) {
			if (finished) {
				// Bytes read after finish() make the copy incomplete.
				overflow = true;
				return;
			}
			if (overflow || failed) return;
			if (copied + n > cap) {
				overflow = true;
				closeQuietly();
				return;
			}
			try {
				if (out == null) {
					out = new BufferedOutputStream(Files.newOutputStream(file));
					Spool.restrictToOwner(file);
				}
				out.write(b, off, n);
				copied += n;
			} catch (IOException | RuntimeException e) {
				failed = true;
				closeQuietly();
			}
		}

		void finish() {
			if (finished) return;
			finished = true;
			if (out == null && ended && !overflow && !failed) {
				try {
					// An empty body still leaves an (empty) file.
					out = Files.newOutputStream(file);
					Spool.restrictToOwner(file);
				} catch (IOException | RuntimeException e) {
					failed = true;
				}
			}
			closeQuietly();
		}

		private void closeQuietly() {
			if (out != null) {
				try {
					out.close();
				} catch (IOException | RuntimeException e) {
					failed = true;
				}
				out = null;
			}
		}

		boolean complete() {
			return ended && !overflow && !failed && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS);
		}

		Path file() {
			return file;
		}
	}

	/** Message signers plus receipt-only signers when the receipt set is split. */
	private static List<X509Certificate> trustedSigners(PartnerConfig p) {
		if (p.receiptCertificates().isEmpty()) return p.signingCertificates();
		List<X509Certificate> all = new ArrayList<>(p.signingCertificates());
		all.addAll(p.receiptCertificates());
		return all;
	}

	/** Refuses a message signed by a certificate trusted only for this partner's receipts. */
	private static InboundResult receiptSignerOnly(PartnerConfig p, InboundResult result) {
		if (p.receiptCertificates().isEmpty() || !result.isSuccess() || result.isMdn()
				|| result.signer() == null
				|| trustedForMessages(p, result.signer().certificate())) {
			return result;
		}
		// Never keep quarantined payloads beside an authentication failure.
		for (ReceivedPayload rp : result.payloads()) {
			try {
				Files.deleteIfExists(rp.file());
			} catch (IOException | RuntimeException ignored) {
				// The message directory is removed by the endpoint cleanup path.
			}
		}
		String detail = "the message is signed by a certificate trusted only for this partner's receipts ("
				+ SignedDataVerifier.fingerprint(result.signer().certificate()) + ")";
		return new InboundResult(Failure.AUTHENTICATION_FAILED, detail, List.of(),
				result.layers(), null, result.envelope(), Map.of(), null, null, result.bodyBytes());
	}

	/**
	 * The verdict of a dry run: the admission problems a live post would
	 * have been refused for, the processing result, the MIC a receipt
	 * would carry, and what would happen to a requested receipt.
	 */
	public record Check(List<String> admission, InboundResult result,
						 DigestAlg receiptMicAlgorithm, byte[] receiptMic,
						 MicAlgorithms.Outcome micOutcome, boolean receiptRequested,
						 boolean signedReceiptRequested, String receiptProblem) {
		public Check {
			admission = List.copyOf(admission);
		}

		/** A verdict without MIC-selection and receipt details. */
		public Check(List<String> admission, InboundResult result,
					  DigestAlg receiptMicAlgorithm, byte[] receiptMic) {
			this(admission, result, receiptMicAlgorithm, receiptMic,
					null, false, false, null);
		}

		/** True when the station would complete processing but hold the message. */
		public boolean wouldHold() {
			return receiptRequested && result.isSuccess()
					&& micOutcome == MicAlgorithms.Outcome.UNSUPPORTED_REQUIRED;
		}
	}

	/**
	 * Dry-runs a body against the partner's configuration at the given
	 * limits. A known {@code bodyLength} above the partner's maximum
	 * message size is reported as an admission problem.
	 */
	public static Check check(StationConfig station, PartnerConfig partner, HttpHeaders headers,
							  InputStream body, long bodyLength, Limits limits, Path quarantine)
			throws IOException {
		String size = bodyLength >= 0 && bodyLength > partner.maxMessageBytes()
				? "larger than the partner's maximum message size (413)" : null;
		return checkWith(station, partner, headers, body, limits, quarantine, size, false, null);
	}

	/**
	 * Dry-runs a body at the caps a live post would face, including the
	 * cap for posts without strong pre-body authentication. When a
	 * reservation is given, the body is metered against it as a live
	 * post would be.
	 */
	public static Check check(EndpointConfig config, StationConfig station, PartnerConfig partner,
							  HttpHeaders headers, InputStream body, long bodyLength, boolean strongPreBodyAuth,
							  Path quarantine, DiskLedger.Reservation reservation) throws IOException {
		long cap = Math.min(partner.maxMessageBytes(), config.globalMaxMessageBytes());
		boolean weak = !strongPreBodyAuth && !partner.allowLargeWithoutPreBodyAuth();
		if (weak) cap = Math.min(cap, config.unauthenticatedMaxBytes());
		String size = bodyLength >= 0 && bodyLength > cap
				? "Content-Length " + bodyLength + " is above the cap " + cap
						+ (weak ? " (no strong pre-body authentication)" : "") + " (413)" : null;
		Limits limits = config.limits();
		limits = limits.withMaxMessageBytes(Math.min(cap, limits.maxMessageBytes()));
		if (weak) limits = limits.withMaxInflatedBytes(Math.min(limits.maxInflatedBytes(), twice(cap)));
		GrowingReservation meter = null;
		if (reservation != null) {
			meter = new GrowingReservation(body, reservation, quarantine, bodyLength < 0,
					config.chunkedReservationBytes(), weak ? twice(cap) : Long.MAX_VALUE, 65536L);
			body = meter;
		}
		return checkWith(station, partner, headers, body, limits, quarantine, size, strongPreBodyAuth, meter);
	}

	private static Check checkWith(StationConfig station, PartnerConfig partner, HttpHeaders headers,
								   InputStream body, Limits limits, Path quarantine,
								   String sizeProblem, boolean strongPreBodyAuth, GrowingReservation meter)
			throws IOException {
		List<String> admission = new ArrayList<>();
		try {
			As2Ids.parseLenient(headers.get("AS2-From"));
		} catch (As2Exception | RuntimeException e) {
			admission.add("AS2-From is not a valid AS2 ID (400)");
		}
		try {
			As2Ids.parseLenient(headers.get("AS2-To"));
		} catch (As2Exception | RuntimeException e) {
			admission.add("AS2-To is not a valid AS2 ID (400)");
		}
		if (!acceptableMessageId(headers.get("Message-ID"))) {
			admission.add("the Message-ID is missing or cannot be echoed in a receipt (400)");
		}
		if (!identityEncoding(headers)) admission.add("a Content-Encoding other than identity (415)");
		if (sizeProblem != null) admission.add(sizeProblem);
		String rdo = headers.get("Receipt-Delivery-Option");
		if (rdo != null && !rdo.isBlank()) {
			AsyncMdnPolicy ap = partner.asyncMdn();
			if (ap == null || ap.mode() == AsyncMdnPolicy.Mode.REJECT) {
				admission.add("asks for an asynchronous receipt, which the partner's asynchronous receipt policy refuses (403)");
			} else if (ap.mode() == AsyncMdnPolicy.Mode.ALLOWLIST && ap.guard() != null) {
				DestinationGuard.Decision d = ap.guard().check(rdo.trim());
				if (d == null || !d.allowed()) {
					admission.add("its asynchronous receipt URL is not allowed by the partner's policy (403)");
				}
			}
		}
		InboundPolicy policy = new InboundPolicy(station.decryptionKeys(), trustedSigners(partner), partner.pinByKey(),
				partner.policy(), partner.requireSigned(), partner.requireEncrypted(), limits,
				64, partner.micIncludeHeadersForBareBody(), partner.lenientRecipientMatch())
				.withUnwrapLegacyMixed(partner.unwrapLegacyMixed());
		InboundResult result = receiptSignerOnly(partner, new InboundProcessor(policy, new SecureRandom())
				.process(new InboundRequest(headers, body), quarantine));
		if (meter != null) meter.settle();
		DispositionOptions dno = dispositionOptions(headers);
		MicAlgorithms.Selection sel = selectMic(dno, partner, result);
		byte[] mic = null;
		DigestAlg alg = null;
		if (result.isSuccess() && sel.outcome() != MicAlgorithms.Outcome.UNSUPPORTED_REQUIRED
				&& sel.algorithm() != null) {
			mic = result.micDigests().get(sel.algorithm());
			alg = mic == null ? null : sel.algorithm();
		}
		boolean receiptRequested = present(headers, "Disposition-Notification-To");
		boolean signedRequested = dno != null && dno.signedReceiptRequested();
		String receiptProblem = null;
		if (receiptRequested && result.isSuccess()) {
			if (sel.outcome() == MicAlgorithms.Outcome.UNSUPPORTED_REQUIRED) {
				receiptProblem = "the receipt would be failed/Failure: unsupported MIC-algorithms and the message held: no requested MIC algorithm is usable under the partner's crypto policy";
			} else if (signedRequested) {
				if (!station.canSignReceipts()) {
					receiptProblem = "a signed receipt was requested, but it would be unsigned: the station has no receipt signing key";
				} else if (result.signer() == null && !strongPreBodyAuth) {
					receiptProblem = "a signed receipt was requested, but it would be unsigned: the message did not authenticate";
				} else if (sel.algorithm() == null || mic == null) {
					receiptProblem = "a signed receipt was requested, but it would be unsigned and carry no MIC: no requested MIC algorithm is usable under the partner's crypto policy";
				}
			}
		}
		return new Check(admission, result, alg, mic, sel.outcome(), receiptRequested, signedRequested, receiptProblem);
	}

	/** True when the certificate is one of the partner's message signing certificates (or its key, when pinned by key). */
	private static boolean trustedForMessages(PartnerConfig p, X509Certificate cert) {
		for (X509Certificate trusted : p.signingCertificates()) {
			if (trusted.equals(cert)) return true;
			if (p.pinByKey() && Arrays.equals(trusted.getPublicKey().getEncoded(),
					cert.getPublicKey().getEncoded())) {
				return true;
			}
		}
		return false;
	}

	/** The request body broke off: end the attempt and abort the reply. */
	private void transportFailure(Call c) {
		c.reason = ExchangeOutcome.Reason.ABORTED;
		c.detail = "the request body broke off";
		endAttempt(c, "transport");
		c.reply.abort();
	}

	/** A cap crossed while streaming: 413, or 503 when the spool reservation could not grow. */
	private void limitExceeded(Call c, boolean spoolSpace) {
		c.reason = spoolSpace ? ExchangeOutcome.Reason.NO_SPOOL_SPACE : ExchangeOutcome.Reason.TOO_LARGE;
		c.detail = spoolSpace ? "the spool reservation could not grow" : "a size cap was crossed while streaming";
		endAttempt(c, spoolSpace ? "spool space" : "size");
		if (spoolSpace) {
			c.reply.respond(503, "Retry-After", "300");
		} else {
			c.reply.respond(413);
		}
		c.reply.abort();
	}

	/** Ends an attempt that failed before anything was answered or delivered. */
	private void endAttempt(Call c, String reason) {
		if (c.recordCreated) {
			try {
				store.transition(c.uuid, STATE_ABORTED, Map.of(ATTR_ABORT_REASON, reason), false);
			} catch (IOException | RuntimeException ignored) {
				// Recovery reclaims the record and directory.
			}
		}
		deleteQuietly(c.dir);
	}

	// --- duplicates ---------------------------------------------------------

	/**
	 * Same dedupe key as a committed message: replay the stored receipt
	 * when the content digest also agrees; otherwise mark the conflict on
	 * the prior record and answer with a failure receipt.
	 */
	private void duplicate(Call c, InboundResult result) throws IOException {
		try {
			MessageStore.Message prior = c.prior;
			if (!result.isSuccess() || result.isMdn()) {
				// Nothing to compare; answer with the uniform refusal.
				c.reason = ExchangeOutcome.Reason.DUPLICATE_REJECTED;
				c.failure = result.failure();
				c.detail = result.isSuccess() ? "a receipt under the Message-ID of a message"
						: result.detail();
				uniformReject(c);
				return;
			}
			if (sameContent(prior, result)) {
				c.reason = ExchangeOutcome.Reason.DUPLICATE_REPLAYED;
				replay(c, prior, result);
				// A message verified but never delivered gets another delivery attempt.
				if (STATE_VERIFIED.equals(prior.state())) redeliverInternal(prior.uuid(), false);
			} else {
				c.reason = ExchangeOutcome.Reason.DUPLICATE_CONFLICT;
				store.transition(prior.uuid(), null, Map.of(ATTR_DUPLICATE_CONFLICT, "true"), false);
				conflict(c, prior, result);
			}
		} finally {
			deleteQuietly(c.dir);
		}
	}

	/** Algorithm-aware comparison of the stored MIC against the fresh digests. */
	private static boolean sameContent(MessageStore.Message prior, InboundResult result) {
		Map<DigestAlg, byte[]> digests = result.micDigests();
		try {
			String s256 = prior.attributes().get(ATTR_MIC_SHA256);
			if (s256 != null && digests.containsKey(DigestAlg.SHA256)) {
				return Bytes.constantTimeEquals(Base64.getDecoder().decode(s256),
						digests.get(DigestAlg.SHA256));
			}
			String alg = prior.attributes().get(ATTR_MIC_ALG);
			String mic = prior.attributes().get(ATTR_MIC);
			DigestAlg a = MicAlgorithms.fromMicalg(alg);
			if (a == null || mic == null || !digests.containsKey(a)) return false;
			return Bytes.constantTimeEquals(Base64.getDecoder().decode(mic), digests.get(a));
		} catch (IllegalArgumentException e) {
			return false; // undecodable attributes count as a conflict
		}
	}

	private void replay(Call c, MessageStore.Message prior, InboundResult result) throws IOException {
		if (!present(c.headers, "Disposition-Notification-To")) {
			c.reply.respond(200);
			return;
		}
		Path dir = spoolDir(prior);
		byte[] body = dir == null ? null
				: SpoolFiles.readCapped(dir.resolve(MDN_OUT), config.limits().maxMdnBytes(), "maxMdnBytes");
		byte[] ct = dir == null ? null
				: SpoolFiles.readCapped(dir.resolve(MDN_CT), MAX_CONTENT_TYPE_FILE, "mdnContentTypeBytes");
		String receiptId = null;
		String contentType;
		boolean failureReceipt;
		if (body != null && ct != null) {
			// Replay the stored receipt byte for byte.
			contentType = new String(ct, StandardCharsets.US_ASCII).trim();
			failureReceipt = "true".equals(prior.attributes().get(ATTR_RECEIPT_FAILURE));
			String stored = prior.attributes().get(ATTR_MDN_MESSAGE_ID);
			receiptId = stored != null && MessageIds.isValid(stored) && MdnBuilder.canCarry(stored) ? stored : null;
		} else {
			// No stored receipt: build a fresh one for this resend.
			Plan plan = plan(c, result);
			MdnMessage m = buildReceipt(c, plan).mdn();
			body = m.body();
			contentType = m.contentType().toString();
			failureReceipt = plan.failure();
		}
		sendReceipt(c, contentType, body, prior.uuid(),
				failureReceipt && !authenticated(c, result), receiptId);
	}

	/** The second arrival of a Message-ID carrying different bytes. */
	private void conflict(Call c, MessageStore.Message prior, InboundResult result) throws IOException {
		if (!present(c.headers, "Disposition-Notification-To")) {
			c.reply.respond(200);
			return;
		}
		Plan plan = plan(c, result).asFailure(Failure.UNEXPECTED_PROCESSING_ERROR);
		MdnMessage m = buildReceipt(c, plan).mdn();
		sendReceipt(c, m.contentType().toString(), m.body(), prior.uuid() + "-conflict",
				!authenticated(c, result), null);
	}

	// --- receipts received on our URL -----------------------------------------

	private void mdnReceived(Call c, InboundResult result) throws IOException {
		c.reason = ExchangeOutcome.Reason.RECEIPT_RECEIVED;
		ParsedMdn mdn;
		try {
			mdn = MdnParser.parseReport(result.mdnReport(), result.signer(), config.limits());
		} catch (As2Exception e) {
			unreadableReceipt(c, "unreadable receipt: " + e.getMessage());
			return;
		}
		String original = mdn.originalMessageId();
		// An over-long Original-Message-ID makes the receipt unreadable.
		if (original != null && MessageIds.normalize(original).length() > MAX_DISPOSITION) {
			unreadableReceipt(c, "the receipt's Original-Message-ID is longer than 998 characters");
			return;
		}
		byte[] sha = DigestAlg.SHA256.newDigest().digest(result.mdnReport());
		Map<String, String> attrs = new LinkedHashMap<>();
		attrs.put(ATTR_ORIGINAL_MESSAGE_ID, bounded(original, 1000));
		attrs.put(ATTR_DISPOSITION, bounded(mdn.disposition().format(), MAX_DISPOSITION));
		attrs.put(ATTR_MDN_SIGNED, Boolean.toString(mdn.signed()));
		attrs.put(ATTR_ENCRYPTED, Boolean.toString(result.encrypted()));
		attrs.put(ATTR_MDN_SHA256, Base64.getEncoder().encodeToString(sha));
		// A byte-identical repeat of a receipt already on record is recorded as a duplicate.
		if (repeatOf(c.mdnPrior, sha, mdn.signed())) {
			attrs.put(ATTR_DUPLICATE_OF, c.mdnPrior.uuid());
			store.transition(c.uuid, STATE_MDN_RECEIVED, attrs, true);
			deleteQuietly(c.dir);
			c.committedAnswer = true;
			c.reply.respond(200);
			return;
		}
		String rawType = null;
		byte[] raw;
		if (c.tap != null && c.tap.complete()) {
			// Keep the raw receipt exactly as received, with its Content-Type.
			rawType = c.headers.get("Content-Type").trim();
			raw = SpoolFiles.readCapped(c.tap.file(), config.limits().maxMdnBytes(), "maxMdnBytes");
			sync.file(c.tap.file());
			SpoolFiles.writeAtomically(c.dir.resolve(MDN_IN_CT),
					rawType.getBytes(StandardCharsets.ISO_8859_1), random);
			Spool.atomicMove(c.tap.file(), c.dir.resolve(MDN_IN));
		} else {
			// Without a complete raw copy, keep the parsed report.
			raw = result.mdnReport();
			SpoolFiles.writeAtomically(c.dir.resolve(MDN_IN), raw, random);
		}
		try {
			mdnHandler.mdnReceived(mdn, c.resolution, c.exchange.remoteAddress(), rawType, raw);
		} catch (IOException e) {
			c.failure = Failure.UNEXPECTED_PROCESSING_ERROR;
			c.detail = "the receipt handler failed: " + e.getClass().getSimpleName();
			store.transition(c.uuid, STATE_FAILED, failureAttrs(c.failure, c.detail), true);
			// A FAILED record keeps no files in the spool.
			deleteQuietly(c.dir);
			c.committedAnswer = true;
			c.reply.respond(500);
			return;
		}
		store.transition(c.uuid, STATE_MDN_RECEIVED, attrs, true);
		deleteQuietly(c.dir.resolve(QUARANTINE));
		deleteQuietly(c.dir.resolve("verified"));
		c.committedAnswer = true;
		c.reply.respond(200);
	}

	private void unreadableReceipt(Call c, String detail) throws IOException {
		c.failure = Failure.MALFORMED;
		c.detail = detail;
		store.transition(c.uuid, STATE_FAILED, failureAttrs(Failure.MALFORMED, detail), true);
		deleteQuietly(c.dir);
		c.committedAnswer = true;
		c.reply.respond(200);
		rejected(c, Failure.MALFORMED, null, detail);
	}

	private void rejected(Call c, Failure failure, byte[] report, String detail) {
		String original = null;
		if (report != null) {
			try {
				original = MdnParser.parseReport(report, null, config.limits()).originalMessageId();
			} catch (As2Exception | RuntimeException ignored) {
				// Unauthenticated hint only.
			}
			if (original != null && original.length() > 1000) original = null;
		}
		try {
			mdnHandler.mdnRejected(c.resolution, failure, original, detail, c.exchange.remoteAddress());
		} catch (IOException | RuntimeException ignored) {
			// Operator callbacks must not change the HTTP answer.
		}
	}

	/** Truncates a value to at most {@code max} characters. */
	private static String bounded(String s, int max) {
		return s != null && s.length() > max ? s.substring(0, max) : s;
	}

	private static boolean repeatOf(MessageStore.Message prior, byte[] sha, boolean signed) {
		if (prior == null) return false;
		String recorded = prior.attributes().get(ATTR_MDN_SHA256);
		if (recorded == null || signed && !"true".equals(prior.attributes().get(ATTR_MDN_SIGNED))) return false;
		try {
			return Bytes.constantTimeEquals(Base64.getDecoder().decode(recorded), sha);
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	// --- the commit path ----------------------------------------------------

	private void commitAndAnswer(Call c, InboundResult result) throws IOException {
		if (c.tap != null) Files.deleteIfExists(c.tap.file());
		boolean receipt = looksLikeReceipt(c, result);
		c.reason = receipt ? ExchangeOutcome.Reason.RECEIPT_RECEIVED : ExchangeOutcome.Reason.PROCESSED;
		if (!result.isSuccess()) {
			c.failure = result.failure();
			c.detail = result.detail();
		}
		Plan plan = plan(c, result);
		boolean receiptWanted = present(c.headers, "Disposition-Notification-To") && !receipt;
		// A verified message whose requested receipt needs an unsupported
		// required MIC algorithm is held instead of delivered.
		boolean held = receiptWanted && result.isSuccess()
				&& plan.outcome() == MicAlgorithms.Outcome.UNSUPPORTED_REQUIRED;
		InboundResult verified = null;
		Map<String, String> metadata = null;
		if (result.isSuccess()) {
			// Payloads move into verified/, then the manifest is written,
			// then the record becomes VERIFIED or HELD.
			List<ReceivedPayload> moved = movePayloads(c, result);
			verified = new InboundResult(null, result.detail(), moved, result.layers(), result.signer(),
					result.envelope(), result.micDigests(), result.signerDigest(), null, result.bodyBytes());
			metadata = metadata(c, verified, plan.mic());
			Manifest.write(c.dir, new Manifest(c.uuid, c.messageId, verified.layers(), verified.signerDigest(),
					verified.bodyBytes(), verified.micDigests(), c.received, c.exchange.remoteAddress(), metadata,
					moved), random);
			syncParents(c.dir);
			Map<String, String> attrs = verifiedAttrs(c, verified, plan.mic());
			if (held) attrs.put(ATTR_HELD_REASON, "unsupported MIC algorithms (required)");
			store.transition(c.uuid, held ? STATE_HELD : STATE_VERIFIED, attrs, true);
		} else {
			// A FAILED record keeps no files in the spool.
			store.transition(c.uuid, STATE_FAILED, failureAttrs(result.failure(), result.detail()), true);
			deleteQuietly(c.dir);
		}
		if (receiptWanted) {
			Receipt built = buildReceipt(c, plan);
			MdnMessage m = built.mdn();
			String ct = m.contentType().toString();
			String receiptId = MessageIds.generate(c.station().messageIdDomain());
			Map<String, String> attrs = new LinkedHashMap<>();
			if (verified != null) {
				// Stored so a resend can be answered with the same receipt.
				SpoolFiles.writeAtomically(c.dir.resolve(MDN_OUT), m.body(), random);
				SpoolFiles.writeAtomically(c.dir.resolve(MDN_CT),
						ct.getBytes(StandardCharsets.US_ASCII), random);
				attrs.put(ATTR_MDN_MESSAGE_ID, receiptId);
			}
			attrs.put(ATTR_RECEIPT_FAILURE, Boolean.toString(plan.failure()));
			if (built.unsignedReason() != null) {
				attrs.put(ATTR_RECEIPT_UNSIGNED_REASON, built.unsignedReason());
			}
			// The receipt decision is recorded before the receipt is sent.
			store.transition(c.uuid, null, attrs, true);
			sendReceipt(c, ct, m.body(), c.uuid, plan.failure() && !authenticated(c, result), receiptId);
		} else {
			c.committedAnswer = true;
			c.reply.respond(200);
		}
		if (receipt && !result.isSuccess()) rejected(c, result.failure(), result.mdnReport(), result.detail());
		if (verified != null && !held) {
			ReceivedMessage msg = new ReceivedMessage(c.uuid, c.messageId, c.resolution, c.dir, verified.payloads(),
					verified, c.received, c.exchange.remoteAddress(), metadata);
			deliver(c.uuid, msg, false);
		}
	}

	/**
	 * Answers with the receipt: inline with 200, or, with a vetted
	 * asynchronous target, by enqueueing a job and answering with the
	 * partner's acknowledgement status.
	 */
	private void sendReceipt(Call c, String contentType, byte[] body, String jobUuid,
							 boolean failureMdn, String receiptId) throws IOException {
		HttpHeaders h = receiptHeaders(c, contentType, receiptId);
		if (c.async != null) {
			asyncMdns.enqueue(new AsyncMdnJob(jobUuid, c.partner().id(), c.async.destination(),
					c.async.address(), h, body, failureMdn));
			c.committedAnswer = true;
			c.reply.respond(c.partner().asyncAckStatus());
		} else {
			c.committedAnswer = true;
			c.reply.respond(200, h, body);
		}
	}

	/** The AS2 headers of a receipt; a new Message-ID is generated when none is given. */
	private HttpHeaders receiptHeaders(Call c, String contentType, String receiptId) {
		StationConfig s = c.station();
		HttpHeaders h = new HttpHeaders();
		h.add("AS2-From", As2Ids.format(s.as2Id()));
		h.add("AS2-To", As2Ids.format(c.as2From));
		h.add("AS2-Version", config.version().headerValue());
		h.add("Message-ID", receiptId != null ? receiptId : MessageIds.generate(s.messageIdDomain()));
		h.add("Date", As2Headers.date(clock.instant()));
		h.add("MIME-Version", "1.0");
		h.add("Content-Type", contentType);
		// EDIINT-Features only where the AS2 version supports it.
		if (config.version().supportsFeaturesHeader() && !config.features().isEmpty()) {
			h.add("EDIINT-Features", As2Headers.features(config.features()));
		}
		if (config.product() != null) h.add("AS2-Product", config.product());
		return h;
	}

	/** Whether the body is a receipt rather than a message. */
	private static boolean looksLikeReceipt(Call c, InboundResult result) {
		if (result.isMdn() || result.layers().contains(Layer.REPORT)) return true;
		try {
			ContentType ct = ContentType.parse(c.headers.get("Content-Type"));
			return ct.is("multipart/report");
		} catch (MimeException | RuntimeException ignored) {
			return false;
		}
	}

	/** Moves each payload out of quarantine into verified/. */
	private List<ReceivedPayload> movePayloads(Call c, InboundResult result) throws IOException {
		Path verified = c.dir.resolve("verified");
		List<ReceivedPayload> out = new ArrayList<>(result.payloads().size());
		SpoolFiles.Sync s = sync;
		for (ReceivedPayload p : result.payloads()) {
			Path target = verified.resolve(p.file().getFileName());
			// Flush the file before moving it.
			s.file(p.file());
			Spool.atomicMove(p.file(), target);
			out.add(new ReceivedPayload(p.index(), target, p.filename(), p.rawFilename(), p.contentType(),
					p.size(), p.sha256(), p.headers()));
		}
		return out;
	}

	/**
	 * Flushes the day directory holding the message; the day's parents
	 * are flushed once per day.
	 */
	private void syncParents(Path messageDir) {
		SpoolFiles.Sync s = sync;
		Path day = messageDir.toAbsolutePath().getParent();
		if (day == null) return;
		s.directory(day);
		if (syncedDays.contains(day)) return;
		Path in = day.getParent();
		if (in != null) {
			s.directory(in);
			if (in.getParent() != null) s.directory(in.getParent());
		}
		syncedDays.add(day);
	}

	private Map<String, String> verifiedAttrs(Call c, InboundResult r, Mic mic) {
		Map<String, String> a = new LinkedHashMap<>();
		if (mic != null) {
			a.put(ATTR_MIC, Base64.getEncoder().encodeToString(mic.value()));
			a.put(ATTR_MIC_ALG, mic.algorithm().micalg(DigestAlg.MicalgStyle.AS2));
		}
		byte[] s256 = r.micDigests().get(DigestAlg.SHA256);
		if (s256 != null) {
			a.put(ATTR_MIC_SHA256, Base64.getEncoder().encodeToString(s256));
		}
		a.put(ATTR_SIGNED, Boolean.toString(r.signer() != null));
		a.put(ATTR_ENCRYPTED, Boolean.toString(r.encrypted()));
		a.put(ATTR_COMPRESSED, Boolean.toString(r.compressed()));
		if (r.signer() != null) a.put(ATTR_SIG_ALG, signatureName(r.signer()));
		if (r.envelope() != null && r.envelope().cipher() != null) {
			a.put(ATTR_ENC_ALG, r.envelope().cipher().name());
		}
		a.put(ATTR_PAYLOAD_COUNT, Integer.toString(r.payloads().size()));
		long size = 0;
		for (ReceivedPayload p : r.payloads()) size += p.size();
		a.put(ATTR_SIZE, Long.toString(size));
		a.put(ATTR_BODY_BYTES, Long.toString(r.bodyBytes()));
		a.put(ATTR_AS2_FROM, c.as2From);
		a.put(ATTR_AS2_TO, c.as2To);
		return a;
	}

	private static Map<String, String> failureAttrs(Failure f, String detail) {
		Map<String, String> a = new LinkedHashMap<>();
		a.put(ATTR_FAILURE, f.name());
		if (detail != null) a.put(ATTR_DETAIL, detail.length() > MAX_DETAIL ? detail.substring(0, MAX_DETAIL) : detail);
		return a;
	}

	private static Map<String, String> metadata(Call c, InboundResult r, Mic mic) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("as2v2_uuid", c.uuid);
		m.put("as2v2_message_id", MessageIds.normalize(c.messageId));
		m.put("as2v2_from", c.partner().as2Id());
		m.put("as2v2_to", c.station().as2Id());
		m.put("as2v2_partner", c.partner().id());
		m.put("as2v2_station", c.station().id());
		if (mic != null) {
			m.put("as2v2_mic", Base64.getEncoder().encodeToString(mic.value()));
			m.put("as2v2_mic_alg", mic.algorithm().micalg(DigestAlg.MicalgStyle.AS2));
		}
		m.put("as2v2_signed", Boolean.toString(r.signer() != null));
		m.put("as2v2_encrypted", Boolean.toString(r.encrypted()));
		m.put("as2v2_compressed", Boolean.toString(r.compressed()));
		if (r.signer() != null) m.put("as2v2_sig_alg", signatureName(r.signer()));
		if (r.envelope() != null && r.envelope().cipher() != null) {
			m.put("as2v2_enc_alg", r.envelope().cipher().name());
		}
		m.put("as2v2_received_utc", utc(c.received));
		if (c.exchange.remoteAddress() != null) m.put("as2v2_remote_ip", c.exchange.remoteAddress());
		if (!r.payloads().isEmpty()) {
			ReceivedPayload first = r.payloads().get(0);
			if (first.filename() != null) m.put("as2v2_filename", first.filename());
			if (first.contentType() != null) m.put("as2v2_content_type", first.contentType());
		}
		return m;
	}

	private static String signatureName(Verified v) {
		if (v.scheme() == SignatureAlg.RSA_PSS) {
			return v.digest().jcaName().replace("-", "") + "withRSAandMGF1";
		}
		return v.scheme().jcaName(v.digest());
	}

	// --- delivery -------------------------------------------------------------

	/**
	 * Hands a durable message to the delivery handler under a per-uuid
	 * claim. Success marks it DELIVERED and deletes the payload files; a
	 * failure marks it DELIVERY_FAILED. {@code strict} rethrows failures
	 * and refuses a message already being delivered.
	 */
	private void deliver(String uuid, ReceivedMessage msg, boolean strict) throws IOException {
		if (!delivering.add(uuid)) {
			if (strict) throw new IllegalStateException("a delivery of this message is already in progress");
			return;
		}
		try {
			deliverClaimed(uuid, msg, strict);
		} finally {
			delivering.remove(uuid);
		}
	}

	private void deliverClaimed(String uuid, ReceivedMessage msg, boolean strict) throws IOException {
		MessageStore.Message cur = store.get(uuid);
		if (cur != null && redeliverable(cur.state())) {
			try {
				delivery.deliver(msg);
			} catch (IOException | RuntimeException e) {
				store.transition(uuid, STATE_DELIVERY_FAILED, Map.of(ATTR_DELIVERY_ERROR, e.getClass().getName()),
						true);
				if (strict) throw e;
				return;
			}
			// Clear any earlier delivery error.
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(ATTR_DELIVERY_ERROR, null);
			store.transition(uuid, STATE_DELIVERED, attrs, true);
			// The handler owns the payloads now.
			for (ReceivedPayload p : msg.payloads()) {
				try {
					Files.deleteIfExists(p.file());
				} catch (IOException | RuntimeException ignored) {
					// Best effort.
				}
			}
			return;
		}
		if (strict) throw new IllegalStateException("the message is "
				+ (cur == null ? "unknown" : cur.state()) + "; only VERIFIED or DELIVERY_FAILED messages are delivered");
	}

	/**
	 * Delivers a VERIFIED or DELIVERY_FAILED inbound message again,
	 * rebuilt from its spool manifest. Strict: failures are thrown.
	 */
	public void redeliver(String uuid) throws IOException {
		if (uuid == null) throw new IllegalArgumentException("uuid is null");
		redeliverInternal(uuid, true);
	}

	/** Whether the state still holds payloads that can be handed over. */
	private static boolean redeliverable(String state) {
		return STATE_VERIFIED.equals(state) || STATE_DELIVERY_FAILED.equals(state);
	}

	private void redeliverInternal(String uuid, boolean strict) throws IOException {
		MessageStore.Message m = store.get(uuid);
		if (m == null || m.direction() != MessageStore.Direction.INBOUND) {
			if (strict) throw new IllegalArgumentException("no inbound message with this uuid");
			return;
		}
		if (!redeliverable(m.state())) {
			if (strict) throw new IllegalStateException("the message is " + m.state()
					+ "; only VERIFIED or DELIVERY_FAILED messages can be redelivered");
			return;
		}
		ReceivedMessage msg;
		try {
			msg = rebuild(m);
		} catch (IOException | RuntimeException e) {
			if (strict) throw e;
			return;
		}
		if (strict) {
			deliver(uuid, msg, true);
		} else {
			try {
				deliver(uuid, msg, false);
			} catch (IOException | RuntimeException ignored) {
				// A failed delivery is already recorded as DELIVERY_FAILED.
			}
		}
	}

	/**
	 * Rebuilds a durable message from its spool manifest, refusing when
	 * its AS2 names no longer resolve to the same partner and station.
	 */
	private ReceivedMessage rebuild(MessageStore.Message m) throws IOException {
		Path dir = spoolDir(m);
		if (dir == null) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the message has no spool directory");
		}
		Manifest mf = Manifest.read(dir, config.limits());
		Resolution res = directory.resolve(m.attributes().get(ATTR_AS2_TO), m.attributes().get(ATTR_AS2_FROM));
		if (res == null) {
			throw new As2Exception(Failure.UNKNOWN_TRADING_RELATIONSHIP,
					"the trading relationship of this message is no longer configured");
		}
		if (!res.partner().id().equals(m.partnerId())
				|| !res.station().id().equals(m.attributes().get(ATTR_STATION))) {
			throw new As2Exception(Failure.UNKNOWN_TRADING_RELATIONSHIP,
					"the AS2 names of this message now resolve to another partner or station");
		}
		InboundResult r = new InboundResult(null, "reconstructed from the spool manifest", mf.payloads(),
				mf.layers(), null, null, mf.micDigests(), mf.signerDigest(), null, mf.bodyBytes());
		return new ReceivedMessage(m.uuid(), m.messageId(), res, dir, mf.payloads(), r,
				mf.received(), mf.remoteAddress(), mf.metadata());
	}

	public void release(String uuid) throws IOException {
		inbound(uuid); // unknown uuids are refused before the claim
		if (!delivering.add(uuid)) {
			throw new IllegalStateException("the message is being handled right now");
		}
		try {
			MessageStore.Message m = store.get(uuid);
			if (m == null || !STATE_HELD.equals(m.state())) {
				throw new IllegalStateException("the message is " + (m == null ? "unknown" : m.state())
						+ "; only HELD messages can be released");
			}
			// Rebuild before changing state, so a failure leaves the hold in place.
			ReceivedMessage msg = rebuild(m);
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(ATTR_HELD_REASON, null);
			attrs.put(ATTR_RELEASED, "true");
			store.transition(uuid, STATE_VERIFIED, attrs, true);
			// Delivered under the same claim, strictly.
			deliverClaimed(uuid, msg, true);
		} finally {
			delivering.remove(uuid);
		}
	}

	public void discard(String uuid) throws IOException {
		inbound(uuid);
		if (!delivering.add(uuid)) throw new IllegalStateException("the message is being handled right now");
		try {
			MessageStore.Message m = store.get(uuid);
			if (m == null || !STATE_HELD.equals(m.state()) && !STATE_DELIVERY_FAILED.equals(m.state())) {
				throw new IllegalStateException("the message is " + (m == null ? "unknown" : m.state())
						+ "; only HELD or DELIVERY_FAILED messages can be discarded");
			}
			Path dir = spoolDir(m);
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(ATTR_DISCARDED, "true");
			attrs.put(ATTR_DETAIL, "discarded by an operator (was " + m.state() + ")");
			store.transition(uuid, STATE_FAILED, attrs, true);
			// The spool files go after the FAILED transition.
			deleteQuietly(dir);
		} finally {
			delivering.remove(uuid);
		}
	}

	private MessageStore.Message inbound(String uuid) {
		if (uuid == null) throw new IllegalArgumentException("uuid is null");
		MessageStore.Message m = store.get(uuid);
		if (m == null || m.direction() != MessageStore.Direction.INBOUND) {
			throw new IllegalArgumentException("no inbound message with this uuid");
		}
		return m;
	}

	// --- recovery and purge ---------------------------------------------------

	/**
	 * The startup pass: aborts RECEIVING records no live exchange owns,
	 * fails committed records whose spool files are missing, lists what
	 * waits for delivery or release, removes message directories no
	 * record or live exchange owns, and deletes empty eight-digit day
	 * directories older than yesterday.
	 */
	public RecoveryReport recover() throws IOException {
		int aborted = 0;
		int lost = 0;
		int removed = 0;
		List<String> verified = new ArrayList<>();
		List<String> deliveryFailed = new ArrayList<>();
		List<String> held = new ArrayList<>();
		Set<String> recorded = new HashSet<>();
		for (MessageStore.Message m : store.list(x -> x.direction() == MessageStore.Direction.INBOUND, 0)) {
			recorded.add(m.uuid());
			String state = m.state();
			if (STATE_RECEIVING.equals(state)) {
				// Skip attempts still owned by a live exchange.
				if (m.dedupeKey() != null && receiving.containsKey(m.dedupeKey())) continue;
				Path dir = spoolDir(m);
				if (dir != null && guards.liveDirs.contains(dir)) continue;
				try {
					store.transition(m.uuid(), STATE_ABORTED, Map.of(ATTR_ABORT_REASON, "crash"), false);
				} catch (IllegalStateException gone) {
					// The record moved on meanwhile.
					continue;
				}
				deleteQuietly(dir);
				aborted++;
			} else if (redeliverable(state)) {
				// Skip messages being delivered right now.
				if (delivering.contains(m.uuid())) continue;
				if (!committedFilesPresent(m)) {
					abandonLost(m);
					lost++;
					continue;
				}
				(STATE_VERIFIED.equals(state) ? verified : deliveryFailed).add(m.uuid());
			} else if (STATE_HELD.equals(state)) {
				held.add(m.uuid());
			}
		}
		Path in = spool.root().resolve("in");
		if (Files.isDirectory(in, LinkOption.NOFOLLOW_LINKS)) {
			String oldDays = DateTimeFormatter.BASIC_ISO_DATE.format(LocalDate
					.ofInstant(clock.instant(), ZoneOffset.UTC).minusDays(1L));
			try (DirectoryStream<Path> days = Files.newDirectoryStream(in)) {
				for (Path day : days) {
					if (!Files.isDirectory(day, LinkOption.NOFOLLOW_LINKS)) continue;
					removed += removeLeftovers(day, recorded);
					String name = day.getFileName().toString();
					if (name.length() == 8 && name.chars().allMatch(ch -> ch >= '0' && ch <= '9')
							&& name.compareTo(oldDays) < 0) {
						try {
							Files.delete(day); // non-recursive: only an empty day goes
						} catch (IOException ignored) {
							// Not empty; leave it.
						}
					}
				}
			}
		}
		return new RecoveryReport(aborted, lost, removed, verified, deliveryFailed, held);
	}

	private int removeLeftovers(Path day, Set<String> recorded) throws IOException {
		int removed = 0;
		try (DirectoryStream<Path> dirs = Files.newDirectoryStream(day)) {
			for (Path d : dirs) {
				if (guards.liveDirs.contains(d) || !Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) continue;
				String name = d.getFileName().toString();
				// dup-* is always a scratch attempt; other directories stay
				// while a record with their name exists.
				if (name.startsWith(DUP_PREFIX) || !recorded.contains(name) && store.get(name) == null) {
					deleteQuietly(d);
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * Removes inbound records in a purgeable state last updated before
	 * {@code updatedBefore}, with their spool directories. Messages being
	 * delivered or received are skipped. Returns the number of records
	 * the store removed.
	 */
	public int purge(Instant updatedBefore) throws IOException {
		if (updatedBefore == null) throw new IllegalArgumentException("updatedBefore is null");
		long cutoff = updatedBefore.toEpochMilli();
		Set<String> uuids = new HashSet<>();
		for (MessageStore.Message m : store.list(
				x -> x.direction() == MessageStore.Direction.INBOUND
						&& PURGEABLE_STATES.contains(x.state()) && x.updated() < cutoff, 0)) {
			if (delivering.contains(m.uuid())) continue;
			if (m.dedupeKey() != null && receiving.containsKey(m.dedupeKey())) continue;
			deleteQuietly(spoolDir(m));
			uuids.add(m.uuid());
		}
		if (uuids.isEmpty()) return 0;
		// Re-checks the state inside the store.
		return store.forget(x -> uuids.contains(x.uuid()) && PURGEABLE_STATES.contains(x.state()));
	}

	// --- policy -------------------------------------------------------------

	private record Plan(Disposition disposition, Mic mic, String token,
						MicAlgorithms.Selection selection, DispositionOptions options,
						boolean authenticated, boolean failure) {
		MicAlgorithms.Outcome outcome() {
			return selection.outcome();
		}

		Plan asFailure(Failure f) {
			return new Plan(Disposition.of(f), null, null, selection, options, authenticated, true);
		}
	}

	/** A fully built receipt and the reason a signed one was not possible. */
	private record Receipt(MdnMessage mdn, String unsignedReason) {}

	private Plan plan(Call c, InboundResult result) {
		DispositionOptions dno = dispositionOptions(c.headers);
		MicAlgorithms.Selection sel = selectMic(dno, c.partner(), result);
		boolean authenticated = authenticated(c, result);
		if (!result.isSuccess()) {
			Failure f = result.failure().hasDisposition() ? result.failure()
					: Failure.UNEXPECTED_PROCESSING_ERROR;
			return new Plan(Disposition.of(f), null, null, sel, dno, authenticated, true);
		}
		if (sel.outcome() == MicAlgorithms.Outcome.UNSUPPORTED_REQUIRED) {
			return new Plan(Disposition.of(Failure.UNSUPPORTED_MIC_ALGORITHMS), null, null, sel, dno, authenticated, true);
		}
		Mic mic = null;
		String token = null;
		if (sel.algorithm() != null) {
			byte[] d = result.micDigests().get(sel.algorithm());
			if (d != null) {
				mic = new Mic(sel.algorithm(), d);
				// Echo the token the sender used for this algorithm.
				token = dno == null ? null : dno.tokenFor(sel.algorithm());
			}
		}
		return new Plan(Disposition.processed(), mic, token, sel, dno, authenticated, false);
	}

	/**
	 * When the partner prefers it, uses the signer's digest for the MIC if
	 * the sender requested it and the partner policy and FIPS profile
	 * allow it; otherwise the regular selection.
	 */
	private static MicAlgorithms.Selection selectMic(DispositionOptions dno, PartnerConfig p,
													 InboundResult result) {
		DigestAlg signer = result.signerDigest();
		if (p.preferSignerDigestMic() && result.signed() && signer != null && dno != null
				&& dno.supportedMicalgs().contains(signer)
				&& p.policy().receives(signer.strength()) && FipsProfile.digestAllowed(signer)
				&& result.micDigests().containsKey(signer)) {
			return new MicAlgorithms.Selection(signer, MicAlgorithms.Outcome.SELECTED);
		}
		return MicAlgorithms.select(dno, p.policy(), signer, result.signed());
	}

	/** A verified signature, or a strong pre-body authentication decision. */
	private static boolean authenticated(Call c, InboundResult result) {
		return result.signer() != null || c.decision != null && c.decision.strong();
	}

	private static DispositionOptions dispositionOptions(HttpHeaders h) {
		try {
			return DispositionOptions.parse(h.get("Disposition-Notification-Options"));
		} catch (As2Exception | RuntimeException ignored) {
			return null; // unparsable options are treated as absent
		}
	}

	/**
	 * Builds the receipt, signed with the station's MDN key when a signed
	 * one was requested and possible; otherwise unsigned, with the reason
	 * a signed one was not possible.
	 */
	private Receipt buildReceipt(Call c, Plan plan) throws As2Exception {
		StationConfig s = c.station();
		String ua = s.reportingUa() == null || s.reportingUa().isBlank()
				? config.product() : s.reportingUa();
		MdnSpec spec = MdnSpec.of(ua, c.as2To, c.messageId,
						plan.disposition())
						.withOriginalRecipient(c.as2To)
						.withStyle(DigestAlg.MicalgStyle.AS2);
		if (plan.mic() != null) spec = spec.withReceivedMic(plan.mic(), plan.token());
		boolean requested = plan.options() != null && plan.options().signedReceiptRequested();
		DigestAlg selected = plan.selection().algorithm();
		String unsignedReason = null;
		if (requested) {
			if (!s.canSignReceipts()) {
				unsignedReason = "the station has no receipt signing key";
			} else if (!plan.authenticated()) {
				unsignedReason = "the message did not authenticate";
			} else if (selected == null) {
				unsignedReason = "no usable MIC algorithm";
			} else {
				DigestAlg d = signingDigest(selected, c.partner(), s);
				SignOptions o = s.mdnSignOptions() == null
						? SignOptions.defaults(d)
						: s.mdnSignOptions().withDigest(d);
				try {
					MdnSpec signed = spec.withSigning(s.mdnSignKey(), s.mdnSignCert(), o);
					return new Receipt(MdnBuilder.build(signed), null);
				} catch (As2Exception e) {
					// A signing failure falls back to an unsigned receipt; other failures propagate.
					if (e.failure() != Failure.UNEXPECTED_PROCESSING_ERROR) throw e;
					unsignedReason = "signing the receipt failed";
				}
			}
		}
		return new Receipt(MdnBuilder.build(spec.unsigned()), unsignedReason);
	}

	/**
	 * Ed25519/EdDSA keys sign with SHA-512; other keys use the selected
	 * digest when the partner policy and FIPS profile allow it, then the
	 * configured digest, then SHA-256.
	 */
	private static DigestAlg signingDigest(DigestAlg selected, PartnerConfig p, StationConfig s) {
		PrivateKey k = s.mdnSignKey();
		String alg = k.getAlgorithm();
		if ("Ed25519".equalsIgnoreCase(alg) || "EdDSA".equalsIgnoreCase(alg)) {
			return DigestAlg.SHA512;
		}
		if (p.policy().sends(selected.strength()) && FipsProfile.digestAllowed(selected)) return selected;
		SignOptions o = s.mdnSignOptions();
		if (o != null && p.policy().sends(o.digest().strength()) && FipsProfile.digestAllowed(o.digest())) {
			return o.digest();
		}
		return DigestAlg.SHA256;
	}

	// --- last resort -----------------------------------------------------------

	private void unexpected(Call c, Throwable e) {
		c.reason = ExchangeOutcome.Reason.ERROR;
		c.detail = "unexpected " + e.getClass().getName();
		if (!c.reply.answered()) {
			c.reply.respond(500);
		} else {
			// An answer already started cannot be finished cleanly.
			c.reply.abort();
		}
		if (c.scratch) {
			deleteQuietly(c.dir);
		} else if (c.recordCreated && !c.committedAnswer) {
			// No receipt was sent for this record: mark it FAILED, and
			// remove its files only once that is recorded.
			boolean failed = false;
			try {
				store.transition(c.uuid, STATE_FAILED, failureAttrs(
						Failure.UNEXPECTED_PROCESSING_ERROR, "unexpected " + e.getClass().getName()), true);
				failed = true;
			} catch (IOException | RuntimeException ignored) {
				// Left for recovery.
			}
			if (failed) deleteQuietly(c.dir);
		} else if (!c.recordCreated) {
			// No record names this directory.
			deleteQuietly(c.dir);
		}
	}

	// --- plumbing --------------------------------------------------------------

	/**
	 * The record's spool directory, trusted only when it is exactly
	 * in/&lt;day&gt;/&lt;uuid&gt; under the spool root, its last segment
	 * is the record's uuid, and it is a directory (not a link).
	 */
	private Path spoolDir(MessageStore.Message m) {
		String s = m.attributes().get(ATTR_SPOOL_DIR);
		if (s == null) return null;
		try {
			Path root = spool.root();
			Path p = Path.of(s).toAbsolutePath().normalize();
			if (!p.startsWith(root.resolve("in")) || p.getNameCount() != root.getNameCount() + 3
					|| !p.getFileName().toString().equals(m.uuid())) return null;
			return Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) ? p : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void deleteQuietly(Path p) {
		if (p == null) return;
		try {
			Spool.deleteTree(p);
		} catch (IOException | RuntimeException ignored) {
			// Recovery reclaims whatever this could not take.
		}
	}

	private String newUuid() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		b[6] = (byte) ((b[6] & 0x0f) | 0x40);  // version 4
		b[8] = (byte) ((b[8] & 0x3f) | 0x80);  // RFC 4122 variant
		long msb = 0;
		long lsb = 0;
		for (int i = 0; i < 8; i++) {
			msb = (msb << 8) | (b[i] & 0xff);
			lsb = (lsb << 8) | (b[i + 8] & 0xff);
		}
		return new UUID(msb, lsb).toString();
	}

	/** UTC, whole seconds. */
	private static String utc(Instant t) {
		return t.truncatedTo(ChronoUnit.SECONDS).toString();
	}
}
