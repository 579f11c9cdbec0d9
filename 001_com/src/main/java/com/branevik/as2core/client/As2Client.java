package com.branevik.as2core.client;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.as2.DispositionOptions;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.EarlySuccessException;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.ResponseTooLargeException;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.mdn.MdnParser;
import com.branevik.as2core.mdn.ParsedMdn;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.util.Hex;
import com.branevik.as2core.util.Streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * An AS2 client. Sends one packaged message over one HTTP/1.1 request/response and classifies the
 * outcome.
 *
 * <p>The connected socket comes from the {@link SocketSupplier}; the client itself speaks
 * {@code Host:} and the request target taken from {@link #send}'s {@code url}.
 *
 * <p>The sequence:
 *
 * <ol>
 *   <li>the {@link PackagedMessage}'s body file is checked; a missing, unreadable or wrong-sized
 *       file is reported before the network is touched;
 *   <li>{@code Expect: 100-continue} is used only at or above the
 *       {@link ClientOptions#expectContinueThreshold() configured threshold}; a 417 to it is
 *       answered by resending once without {@code Expect};
 *   <li>the response is judged per {@link #judge}.
 * </ol>
 *
 * <p><b>Redirects are never followed.</b> A 3xx is {@link Outcome#FATAL}.
 *
 * <p><b>Early response.</b> A success that arrives before 100 Continue, so before the body was
 * sent, counts only when it carries a valid signed receipt for this message; otherwise it is
 * {@link Outcome#RETRYABLE}.
 *
 * <p><b>Basic authentication.</b> The {@link ClientOptions#authorization() authorization} value
 * goes in {@code Authorization:} and replaces anything the message carries.
 */
public final class As2Client {

  /** The longest honored {@code Retry-After}. */
  public static final Duration MAX_RETRY_AFTER = Duration.ofHours(24);

  /** Headers owned by the HTTP exchange; they are removed from the message's headers before sending. */
  private static final String[] FRAMING = {"Host", "Content-Length", "Transfer-Encoding", "Expect", "Connection"};

  /** Bounds the summaries of server-supplied values. */
  private static final int MAX_TEXT = 200;

  /** Bounds exception messages quoted in failure text. */
  private static final int MAX_OWN_TEXT = 600;

  private final SocketSupplier sockets;
  private final ClientOptions options;
  private final Clock clock;

  public As2Client(SocketSupplier sockets, ClientOptions options) {
    this(sockets, options, Clock.systemUTC());
  }

  As2Client(SocketSupplier sockets, ClientOptions options, Clock clock) {
    if (sockets == null || options == null || clock == null) {
      throw new IllegalArgumentException("sockets, options and clock are required");
    }
    this.sockets = sockets;
    this.options = options;
    this.clock = clock;
  }

  public ClientOptions options() {
    return options;
  }

  /**
   * Sends one packaged message to {@code url} and classifies the outcome. A refused URL, a bad body
   * file or an unexpected runtime failure comes back as a {@code FATAL} result describing itself.
   */
  public SendResult send(PackagedMessage message, URI url, MdnTrust trust) {
    if (message == null || trust == null) {
      throw new IllegalArgumentException("message and trust are required");
    }
    Target target = Target.of(url);
    if (target.problem != null) {
      return local(target.problem);
    }
    try {
      return sendChecked(message, url, target, trust);
    } catch (RuntimeException e) { // reported as a result, never as a stack trace
      return new SendResult(Outcome.FATAL, 0, null, "unexpected " + describe(e), null, false);
    }
  }

  private SendResult sendChecked(PackagedMessage message, URI url, Target target, MdnTrust trust) {
    Path file = message.body();
    if (file == null) {
      return local("the packaged message has no body file");
    }
    long size;
    try {
      size = Files.size(file);
    } catch (IOException | SecurityException e) {
      return local("the body file cannot be read (" + describe(e) + "); repackage the message with the same uuid");
    }
    if (size != message.length()) {
      // The wire has a fixed length: a file that changed afterwards would break the framing.
      return local("the body file holds " + size + " bytes but the packaged message "
          + message.length() + "; repackage the message with the same uuid");
    }
    HttpHeaders headers = requestHeaders(message);
    MdnMode mode = mdnMode(message);
    boolean signedRequested = signedReceiptRequested(message);
    boolean expect = message.length() >= options.expectContinueThreshold();

    Attempt attempt = attempt(message, url, target, headers, expect);
    if (expect && attempt.response != null && attempt.response.status() == 417) {
      SendResult second = judge(attempt(message, url, target, headers, false), message, trust, mode, signedRequested);
      return new SendResult(second.outcome(), second.httpStatus(), second.mdn(),
          "417 to Expect: 100-continue, resent without Expect: " + second.detail(),
          second.retryAfter(), second.bodySent(), second.rawMdn());
    }
    return judge(attempt, message, trust, mode, signedRequested);
  }

  private Attempt attempt(PackagedMessage message, URI url, Target target, HttpHeaders headers, boolean expect) {
    Socket socket;
    try {
      socket = sockets.connect(url, null, options.connectTimeoutMillis());
    } catch (IOException e) {
      return Attempt.connectFailed(target, e);
    }
    if (socket == null) {
      throw new IllegalStateException("the socket supplier returned no socket");
    }
    TrackedBody body = new TrackedBody(message.body(), message.length());
    try {
      // The caps are the HTTP client's alone; this one only adds the Expect.
      Http11Client http = new Http11Client(options.http().withExpectContinue(expect));
      HttpResponse response = http.send(socket, "POST", target.host, target.requestTarget, headers, body);
      return Attempt.response(response, body.sent());
    } catch (EarlySuccessException e) {
      // A success that arrived before the body was sent.
      return Attempt.early(e.response(), null);
    } catch (ResponseTooLargeException e) {
      // The response body exceeds a cap: only its head is kept.
      HttpResponse head = new HttpResponse(e.status(), e.reason(), e.headers(), null);
      return e.isSuccess() && !e.requestSent() ? Attempt.early(head, e) : Attempt.response(head, body.sent(), e);
    } catch (IOException e) {
      return Attempt.failed(e, body.sent(), body.consumed, message.length());
    } finally {
      Streams.closeQuietly(socket);
    }
  }

  private SendResult judge(Attempt attempt, PackagedMessage message, MdnTrust trust, MdnMode mode,
      boolean signedRequested) {
    if (attempt.failure != null) {
      return attempt.failureResult;
    }
    if (attempt.early != null) {
      return judgeEarly(attempt.early, attempt.tooLarge, message, trust, mode);
    }
    HttpResponse r = attempt.response;
    int status = r.status();
    String head = "HTTP " + status + reasonOf(r);
    if (status >= 200 && status < 300) {
      switch (mode) {
        case NONE:
          // No receipt was requested: the 2xx is the whole answer.
          String unread = attempt.tooLarge == null
              ? "" : " (a response body over " + capText(attempt.tooLarge) + " was not read)";
          return new SendResult(Outcome.ACCEPTED, status, null, head + ": accepted, no receipt requested"
              + unread, null, attempt.bodySent);
        case ASYNC:
          // The receipt will arrive asynchronously; any response body is ignored.
          String ignored = attempt.tooLarge != null ? (" (a response body over "
              + capText(attempt.tooLarge) + " was ignored)") : r.body().length == 0
              ? "" : " (a " + r.body().length + "-byte response body was ignored)";
          return new SendResult(Outcome.ASYNC_PENDING, status, null,
              head + ": accepted, the asynchronous receipt is pending" + ignored, null, attempt.bodySent);
        default:
          break;
      }
      if (attempt.tooLarge != null) {
        // The synchronous receipt was sent back in this very body.
        return new SendResult(Outcome.RETRYABLE, status, null, head
            + ", but the synchronous receipt it carries could not be read: the response body exceeds "
            + capText(attempt.tooLarge) + "; raise the cap in the client's HTTP options if the "
            + "partner's receipts are that large", null, attempt.bodySent);
      } else if (isBlank(r.body())) {
        // An acknowledgement without its receipt says nothing about what the partner did with the body.
        return new SendResult(Outcome.NO_MDN, status, null, head + " without the synchronous receipt "
            + "that was requested", null, attempt.bodySent);
      }
      SendResult v = parseAndEvaluate(r, message, trust, signedRequested);
      return new SendResult(v.outcome(), status, v.mdn(), head + ": " + v.detail(), null, attempt.bodySent,
          raw(r));
    }
    Duration retryAfter = parseRetryAfter(r.header("Retry-After"), clock.instant());
    if (attempt.tooLarge != null) {
      head = head + " (its body exceeds " + capText(attempt.tooLarge) + " and was not read)";
    }
    String excerpt = excerpt(r);
    boolean retryable = status == 408 || status == 425 || status == 429 || (status >= 500 && status <= 599);
    if (!retryable) {
      String why;
      if (status >= 300 && status < 400) {
        String location = r.header("Location");
        why = head + ": redirects are never followed" + (location == null ? "" : " (Location: " + clean(location) + ")");
      } else if (status == 401) {
        why = head + ": the partner wants credentials, or refused the configured Basic credentials";
      } else if (status == 417) {
        why = head + " to a request without Expect";
      } else if (status >= 400 && status < 500) {
        why = head + excerpt;
      } else {
        why = head + ": unexpected status" + excerpt;
      }
      return new SendResult(Outcome.FATAL, status, null, why, retryAfter, attempt.bodySent);
    }
    String wait = retryAfter == null ? "" : " (Retry-After " + retryAfter.getSeconds() + " s)";
    return new SendResult(Outcome.RETRYABLE, status, null, head + excerpt + wait, retryAfter, attempt.bodySent);
  }

  /**
   * A success seen before the body was sent. Only a valid signed receipt for this message may count:
   * the partner received no body in this exchange. Anything else is retried.
   */
  private static SendResult judgeEarly(HttpResponse r, ResponseTooLargeException tooLarge,
      PackagedMessage message, MdnTrust trust, MdnMode mode) {
    int status = r.status();
    String head = "HTTP " + status + reasonOf(r) + " arrived before 100 Continue, so the body was never sent";
    if (mode != MdnMode.SYNC) {
      // No synchronous receipt was asked for, so nothing in the response can prove delivery.
      return new SendResult(Outcome.RETRYABLE, status, null, head
          + "; only a synchronous receipt request can be answered by a replayed receipt", null, false);
    } else if (tooLarge != null) {
      return new SendResult(Outcome.RETRYABLE, status, null, head + ", and its response body exceeds "
          + capText(tooLarge) + ", so no receipt in it can be verified", null, false);
    } else if (isBlank(r.body())) {
      return new SendResult(Outcome.RETRYABLE, status, null, head + ", and it carried no receipt", null, false);
    }
    RawMdn raw = raw(r);
    // An early receipt gets no leniency: it must be signed and name the Original-Message-ID.
    MdnTrust strict = trust.withAcceptUnsignedMdn(false).withLenientOriginalMessageId(false);
    ParsedMdn mdn;
    try {
      mdn = parseReceipt(r, strict);
    } catch (As2Exception e) {
      return new SendResult(Outcome.RETRYABLE, status, null, head + ", and its receipt proves nothing ("
          + Outcome.MDN_INVALID + ": the receipt " + receiptProblem(e) + ")", null, false, raw);
    }
    String unsigned = strict.partnerCertificates() == null
        ? "no partner certificate is configured to verify it"
        : mdn.signed() ? null : "it is unsigned";
    SendResult v = unsigned != null
        ? new SendResult(Outcome.MDN_INVALID, status, mdn, "an early receipt must be signed by the partner, but " + unsigned
            + " (it reports " + dispositionText(mdn.disposition()) + ")", null, false)
        : evaluateMdn(message.messageId(), message.expectedMics(), true, mdn, strict, status);
    if (v.outcome() != Outcome.DELIVERED && v.outcome() != Outcome.DELIVERED_WITH_WARNING) {
      return new SendResult(Outcome.RETRYABLE, status, v.mdn(), head + ", and its receipt proves nothing ("
          + v.outcome() + ": " + v.detail() + ")", null, false, raw);
    }
    return new SendResult(v.outcome(), status, v.mdn(), "HTTP " + status + reasonOf(r)
        + " before 100 Continue: the partner replayed its signed receipt for this Message-ID, "
        + "so the body was not sent again: " + v.detail(), null, false, raw);
  }

  private static SendResult parseAndEvaluate(HttpResponse r, PackagedMessage message, MdnTrust trust,
      boolean signedRequested) {
    ParsedMdn mdn;
    try {
      mdn = parseReceipt(r, trust);
    } catch (As2Exception e) {
      return new SendResult(Outcome.MDN_INVALID, r.status(), null, "the receipt " + receiptProblem(e),
          null, true);
    }
    return evaluateMdn(message.messageId(), message.expectedMics(), signedRequested, mdn, trust, r.status());
  }

  /** The response's Content-Type and body as received; does not consume the body. */
  private static RawMdn raw(HttpResponse r) {
    return new RawMdn(r.header("Content-Type"), r.body());
  }

  private static ParsedMdn parseReceipt(HttpResponse r, MdnTrust trust) throws As2Exception {
    ContentType contentType = null;
    String declared = r.header("Content-Type");
    if (declared != null) {
      try {
        contentType = ContentType.parse(declared);
      } catch (As2Exception e) {
        // A malformed Content-Type is treated as absent; the parser reports what really arrived.
        contentType = null;
      }
    }
    return MdnParser.parse(contentType, r.body(), trust.partnerCertificates(),
        trust.pinByKey(), trust.policy(), trust.limits());
  }

  /**
   * Decides what a parsed receipt proves about a message sent with {@code messageId} and the MIC(s)
   * its body produced. {@code signedReceiptRequested} is whether the Disposition-Notification-Options
   * asked for a signed receipt.
   */
  public static SendResult evaluateMdn(String messageId, List<Mic> expectedMics,
      boolean signedReceiptRequested, ParsedMdn mdn, MdnTrust trust, int httpStatus) {
    if (messageId == null || trust == null) {
      throw new IllegalArgumentException("messageId and trust are required");
    }
    if (mdn == null) {
      return new SendResult(Outcome.NO_MDN, httpStatus, null, "no receipt", null, true);
    }
    Disposition d = mdn.disposition();
    String disposition = dispositionText(d);

    String unlisted = unlistedSigner(mdn, trust);
    if (unlisted != null) {
      // A receipt signed by a certificate the partner's trust does not list proves nothing.
      return new SendResult(Outcome.MDN_INVALID, httpStatus, mdn, "the receipt is signed by "
          + unlisted + ", a certificate this partner's trust does not list (it reports "
          + disposition + ")", null, true);
    }
    boolean signed = mdn.signed() && trust.partnerCertificates() != null;
    if (signedReceiptRequested && !signed && !trust.acceptUnsignedMdn()) {
      String why = trust.partnerCertificates() == null
          ? "a signed receipt was requested, but no partner certificate is configured to verify it"
          : "a signed receipt was requested, but the receipt is unsigned";
      return new SendResult(Outcome.MDN_INVALID, httpStatus, mdn, why + " (it reports " + disposition + ")", null, true);
    }

    String ours = MessageIds.normalize(messageId);
    String theirs = mdn.normalizedOriginalMessageId();
    if (theirs != null && !theirs.isEmpty()) {
      if (!theirs.equals(ours)) {
        // It answers a different message.
        return new SendResult(Outcome.MDN_INVALID, httpStatus, mdn, "the receipt answers Original-Message-ID <"
            + clean(theirs) + ">, not <" + clean(ours) + ">", null, true);
      }
    } else if (!trust.lenientOriginalMessageId()) {
      // Without an Original-Message-ID the receipt may report the disposition of another message.
      return new SendResult(Outcome.MDN_INVALID, httpStatus, mdn, "the receipt names no Original-Message-ID (it reports "
          + disposition + ")", null, true);
    }

    if (d.isError()) {
      return new SendResult(Outcome.REJECTED, httpStatus, mdn, "the partner reports " + disposition, null, true);
    } else if (!d.isSuccess()) {
      // Neither an error nor a success: no processing is confirmed.
      return new SendResult(Outcome.REJECTED, httpStatus, mdn, "the disposition " + disposition
          + " confirms no processing", null, true);
    }

    // The receipt's MIC is compared with the MICs this client expects.
    Mic mic = mdn.receivedMic();
    String noMic = null; // no receipt-level integrity value: admissible unless the policy requires one
    if (mic == null) {
      noMic = mdn.field("received-content-mic") != null ? "an unreadable Received-Content-MIC" : "no Received-Content-MIC";
    } else {
      int expected = 0;
      boolean match = false;
      if (expectedMics != null) {
        for (Mic e : expectedMics) {
          if (e != null) {
            expected++;
            match |= e.matches(mic);
          }
        }
      }
      String fipsMic = FipsProfile.digestAllowed(mic.algorithm()) ? null
          : FipsProfile.refusalText("as2.mic", mic.algorithm().jcaName() + " in the receipt");
      if (fipsMic != null) {
        // A MIC algorithm the FIPS profile refuses gives no verdict.
        return new SendResult(Outcome.MIC_MISMATCH, httpStatus, mdn,
            "processed, but the receipt's MIC is refused: " + fipsMic, null, true);
      } else if (!trust.policy().receives(mic.algorithm().strength())) {
        return new SendResult(Outcome.MIC_MISMATCH, httpStatus, mdn, "processed, but the receipt's " + mic.algorithm()
            + " MIC uses an algorithm the " + trust.policy() + " policy does not receive ("
            + (match ? "it matches one of the expected MICs"
                                    : "it matches none of the " + expected + " expected MICs either") + ")", null, true);
      } else if (!match) {
        return new SendResult(Outcome.MIC_MISMATCH, httpStatus, mdn, "processed, but the receipt's " + mic.algorithm()
            + " MIC matches none of the " + expected + " expected MICs", null, true);
      }
    }
    if (noMic != null && trust.requireMicOnSuccess()) {
      return new SendResult(Outcome.MIC_MISMATCH, httpStatus, mdn, "processed, but the receipt carries " + noMic, null, true);
    }
    Outcome outcome = d.isWarning() ? Outcome.DELIVERED_WITH_WARNING : Outcome.DELIVERED;
    String detail = disposition
        + (noMic == null
            ? "; MIC matches (" + mic.algorithm() + ")"
            : "; the receipt carries " + noMic + ", accepted because no MIC is required")
        + (signed ? "; signed receipt"
            : mdn.signed() ? "; its signature counts for nothing (no partner certificate)"
                : "; unsigned receipt");
    return new SendResult(outcome, httpStatus, mdn, detail, null, true);
  }

  /**
   * The subject and fingerprint of a signer this partner's trust does not list, or null when the
   * receipt is unsigned, no certificates are listed, or the signer is listed. A signer without a
   * certificate counts as unlisted.
   */
  private static String unlistedSigner(ParsedMdn mdn, MdnTrust trust) {
    List<X509Certificate> listed = trust.partnerCertificates();
    if (!mdn.signed() || listed == null) {
      return null;
    }
    X509Certificate signer = mdn.signer().certificate();
    if (signer == null) {
      return "an unidentified signer (no certificate)";
    }
    byte[] signerKey = signer.getPublicKey() == null ? null : signer.getPublicKey().getEncoded();
    for (X509Certificate c : listed) {
      // Certificate equality is exact encoded bytes; key equality counts only where pinByKey asks for it.
      if (c.equals(signer)) {
        return null;
      } else if (trust.pinByKey() && signerKey != null && c.getPublicKey() != null) {
        byte[] key = c.getPublicKey().getEncoded();
        if (key != null && MessageDigest.isEqual(key, signerKey)) {
          return null;
        }
      }
    }
    String fingerprint;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.getEncoded());
      fingerprint = "SHA-256 " + Hex.encode(digest);
    } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
      fingerprint = "no fingerprint";
    }
    return clean(signer.getSubjectX500Principal().getName()) + " (" + fingerprint + ")";
  }

  /**
   * Parses a {@code Retry-After} header (RFC 9110 s10.2.3): delta-seconds or an HTTP-date,
   * resolved against {@code now}. A date in the past waits zero; longer waits are capped at
   * {@link #MAX_RETRY_AFTER}. Null means no usable waiting time in the header.
   */
  public static Duration parseRetryAfter(String value, Instant now) {
    if (now == null) {
      throw new IllegalArgumentException("now is null");
    } else if (value == null) {
      return null;
    }
    String v = trimOws(value);
    if (v.isEmpty()) {
      return null;
    } else if (allDigits(v)) {
      long seconds = 0;
      for (int i = 0; i < v.length() && seconds <= MAX_RETRY_AFTER.getSeconds(); i++) {
        seconds = seconds * 10 + (v.charAt(i) - '0'); // stops once past the cap, so it cannot overflow
      }
      return seconds >= MAX_RETRY_AFTER.getSeconds() ? MAX_RETRY_AFTER : Duration.ofSeconds(seconds);
    }
    Instant at = HttpDates.parse(v, now);
    if (at == null) {
      return null; // an invalid header field is ignored
    }
    Duration wait = Duration.between(now, at);
    if (wait.isNegative()) {
      return Duration.ZERO;
    }
    return wait.compareTo(MAX_RETRY_AFTER) > 0 ? MAX_RETRY_AFTER : wait;
  }

  private HttpHeaders requestHeaders(PackagedMessage message) {
    HttpHeaders h = message.headers();
    for (String name : FRAMING) {
      h.remove(name);
    }
    String authorization = options.authorization();
    if (authorization != null) {
      h.set("Authorization", authorization);
    }
    return h;
  }

  /** The packaging's receipt mode, or, when it has none, the one the message's headers request. */
  static MdnMode mdnMode(PackagedMessage message) {
    if (message.mdnMode() != null) {
      return message.mdnMode();
    }
    HttpHeaders h = message.headers();
    if (h.contains("Receipt-Delivery-Option")) {
      return MdnMode.ASYNC;
    }
    return h.contains("Disposition-Notification-To") ? MdnMode.SYNC : MdnMode.NONE;
  }

  /**
   * Whether the message's Disposition-Notification-Options ask for a signed receipt. Malformed
   * options count as a request.
   */
  public static boolean signedReceiptRequested(PackagedMessage message) {
    if (message == null) {
      throw new IllegalArgumentException("message is null");
    }
    String dno = message.headers().get("Disposition-Notification-Options");
    if (dno == null) {
      return false;
    }
    try {
      DispositionOptions o = DispositionOptions.parse(dno);
      return o != null && o.signedReceiptRequested();
    } catch (As2Exception e) {
      return true;
    }
  }

  private static SendResult local(String why) {
    return new SendResult(Outcome.FATAL, 0, null, why, null, false);
  }

  /** Names the cap a response exceeded. */
  private static String capText(ResponseTooLargeException e) {
    return "the HTTP client's " + e.limitName() + " cap (" + e.limit() + " bytes)";
  }

  private static String receiptProblem(As2Exception e) {
    String what = switch (e.failure()) {
      case INTEGRITY_CHECK_FAILED -> "was changed after it was signed";
      case AUTHENTICATION_FAILED -> "signature does not verify or its signer is not trusted";
      case LIMIT_EXCEEDED -> "exceeds a size cap";
      case INSUFFICIENT_SECURITY -> "uses an algorithm the policy does not receive";
      default -> "is unreadable";
    };
    return what + " (" + clean(String.valueOf(e.getMessage()), MAX_OWN_TEXT) + ")";
  }

  private static String describe(Throwable t) {
    String m = t.getMessage();
    return t.getClass().getSimpleName() + (m == null ? "" : ": " + clean(m, MAX_OWN_TEXT));
  }

  private static String reasonOf(HttpResponse r) {
    String reason = clean(r.reason());
    return reason.isEmpty() ? "" : " " + reason;
  }

  /**
   * An excerpt of a textual error body for the outcome detail: only text/* or an untyped body,
   * control characters folded. Any other body never reaches the outcome.
   */
  private static String excerpt(HttpResponse r) {
    byte[] body = r.body();
    if (body.length == 0) {
      return "";
    }
    String type = r.header("Content-Type");
    if (type != null && !type.trim().toLowerCase(Locale.ROOT).startsWith("text/")) {
      return "";
    }
    String text = clean(new String(body, 0, Math.min(body.length, 800), StandardCharsets.ISO_8859_1));
    return text.isEmpty() ? "" : ": " + text;
  }

  private static String dispositionText(Disposition d) {
    String f = d.format();
    return clean(f.substring(f.indexOf(';') + 1));
  }

  /** Folds a partner-supplied value to one line of printable US-ASCII, bounded like an outcome field. */
  static String clean(String s) {
    return clean(s, MAX_TEXT);
  }

  private static String clean(String s, int max) {
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(Math.min(s.length(), max + 3));
    boolean space = false;
    for (int i = 0; i < s.length() && sb.length() <= max; i++) {
      char c = s.charAt(i);
      if (c > 0x20 && c < 0x7F) {
        if (space && sb.length() > 0) {
          sb.append(' ');
        }
        space = false;
        sb.append(c);
      } else {
        space = true;
      }
    }
    if (sb.length() > max) {
      sb.setLength(max);
      while (sb.charAt(sb.length() - 1) == ' ') {
        sb.setLength(sb.length() - 1);
      }
      sb.append("...");
    }
    return sb.toString();
  }

  private static boolean isBlank(byte[] body) {
    for (byte b : body) {
      if (b != ' ' && b != '\t' && b != '\r' && b != '\n') {
        return false;
      }
    }
    return true;
  }

  private static String trimOws(String s) {
    int b = 0;
    int e = s.length();
    while (b < e && (s.charAt(b) == ' ' || s.charAt(b) == '\t')) {
      b++;
    }
    while (e > b && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == '\t')) {
      e--;
    }
    return s.substring(b, e);
  }

  private static boolean allDigits(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }

  /**
   * The URL's host (with its port, if given) and origin-form request target, or the problem that
   * refuses the URL.
   */
  private record Target(String host, String requestTarget, String problem) {

    private static Target refused(String why) {
      return new Target(null, null, why);
    }

    static Target of(URI url) {
      if (url == null) {
        throw new IllegalArgumentException("url is null");
      }
      String scheme = url.getScheme() == null ? null : url.getScheme().toLowerCase(Locale.ROOT);
      if (!url.isAbsolute() || url.isOpaque() || !("http".equals(scheme) || "https".equals(scheme))) {
        return refused("not an absolute http or https URL (scheme " + clean(scheme) + ")");
      }
      String host = url.getHost();
      String authority = url.getRawAuthority();
      if (url.getRawUserInfo() != null || (host == null && authority != null && authority.indexOf('@') >= 0)) {
        return refused("the URL carries user-info; credentials are never sent in a URL, configure them as the client's Basic credentials");
      } else if (host == null || host.isEmpty()) {
        return refused(authority == null || authority.isEmpty() ? "the URL names no host"
            : "the URL's authority " + clean(authority) + " has no host name, address and port that "
                + "java.net.URI can read (a host name with '_' is not a DNS host name, a port must be "
                + "a number); use the partner's DNS name or IP address");
      }
      int port = url.getPort();
      if (port == 0 || port > 0xFFFF) { // a URI without a port reads -1
        return refused("the URL's port is out of range: " + port);
      }
      URI ascii;
      try {
        // The request target must be written in US-ASCII.
        ascii = new URI(url.toASCIIString());
      } catch (URISyntaxException e) {
        return refused("the URL cannot be written in US-ASCII");
      }
      String path = ascii.getRawPath();
      if (path == null || path.isEmpty()) {
        path = "/"; // an empty path is a request for the root (RFC 9112 s3.2.1)
      }
      String query = ascii.getRawQuery();
      return new Target(port < 0 ? host : host + ":" + port, query == null ? path : path + "?" + query, null);
    }
  }

  /**
   * One exchange's outcome. {@link #early} is a success seen before the body was sent;
   * {@link #failureResult} is the complete verdict when the exchange produced no response.
   */
  private static final class Attempt {

    HttpResponse response;
    HttpResponse early;
    ResponseTooLargeException tooLarge;
    IOException failure;
    SendResult failureResult;
    boolean bodySent;

    static Attempt response(HttpResponse r, boolean bodySent) {
      return response(r, bodySent, null);
    }

    /** An answer whose over-cap body could not be read into memory. */
    static Attempt response(HttpResponse r, boolean bodySent, ResponseTooLargeException tooLarge) {
      Attempt a = new Attempt();
      a.response = r;
      a.bodySent = bodySent;
      a.tooLarge = tooLarge;
      return a;
    }

    static Attempt early(HttpResponse r, ResponseTooLargeException tooLarge) {
      Attempt a = new Attempt();
      a.early = r;
      a.tooLarge = tooLarge;
      return a;
    }

    static Attempt connectFailed(Target target, IOException e) {
      Attempt a = new Attempt();
      a.failure = e;
      String what = e instanceof UnknownHostException ? "the host name does not resolve"
          : e instanceof SocketTimeoutException ? "the connect timed out"
              : e instanceof ConnectException ? "the connection was refused"
                  : e instanceof SSLException ? "the TLS handshake failed" : "the connect failed";
      a.failureResult = new SendResult(Outcome.RETRYABLE, 0, null,
          "connecting to " + clean(target.host) + ": " + what + " (" + describe(e) + ")", null, false);
      return a;
    }

    static Attempt failed(IOException e, boolean bodySent, long consumed, long length) {
      Attempt a = new Attempt();
      a.failure = e;
      a.bodySent = bodySent;
      String progress = " after " + consumed + " of " + length + " body bytes";
      Outcome outcome = Outcome.RETRYABLE;
      String why;
      if (e instanceof BodyReadException) {
        why = "reading the body file failed" + progress + " (" + describe(e.getCause()) + ")";
      } else if (e instanceof LimitExceededException le) {
        why = "maxInterimResponses".equals(le.limitName())
            ? "no final response" + progress + ": more than " + le.limit() + " interim (1xx) responses, "
                + "the HTTP client's " + le.limitName() + " cap"
            : "no usable response" + progress + ": it exceeds the HTTP client's " + le.limitName()
                + " cap (" + le.limit() + "), so its status is unknown; raise the cap in the client's "
                + "HTTP options if the partner keeps answering like this";
      } else if (e instanceof As2Exception ae && ae.failure() == Failure.UNEXPECTED_PROCESSING_ERROR) {
        outcome = Outcome.FATAL;
        why = "the body file changed while it was being sent (" + describe(e)
            + "); repackage the message with the same uuid";
      } else if (e instanceof SocketTimeoutException) {
        why = (bodySent ? "no response within the read timeout after the body was sent" : "the exchange timed out" + progress)
            + " (" + describe(e) + ")";
      } else if (e instanceof As2Exception || e instanceof EOFException) {
        // A malformed or truncated response: no usable response.
        why = "no usable response" + progress + " (" + describe(e) + ")";
      } else {
        why = "the connection failed" + progress + " (" + describe(e) + ")";
      }
      a.failureResult = new SendResult(outcome, 0, null, why, null, bodySent);
      return a;
    }
  }

  /** A failure reading the body; lets the client tell body problems from socket problems. */
  private static final class BodyReadException extends IOException {

    private static final long serialVersionUID = 1L;

    BodyReadException(IOException cause) {
      super("reading the body file failed", cause);
    }
  }

  /** Counts the body bytes read from the file, and whether they cover the whole declared length. */
  private static final class TrackedBody implements BodySource {

    private final BodySource file;
    private final long length;
    private long consumed;

    TrackedBody(Path file, long length) {
      this.file = BodySource.of(file);
      this.length = length;
    }

    @Override
    public long length() {
      return length;
    }

    boolean sent() {
      return consumed == length;
    }

    @Override
    public InputStream open() throws IOException {
      InputStream in;
      try {
        in = file.open();
      } catch (IOException e) {
        throw new BodyReadException(e);
      }
      return new InputStream() {
        @Override
        public int read() throws IOException {
          int b;
          try {
            b = in.read();
          } catch (IOException e) {
            throw new BodyReadException(e);
          }
          if (b >= 0) {
            consumed++;
          }
          return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
          int n;
          try {
            n = in.read(buf, off, len);
          } catch (IOException e) {
            throw new BodyReadException(e);
          }
          if (n > 0) {
            consumed += n;
          }
          return n;
        }

        @Override
        public void close() throws IOException {
          in.close();
        }
      };
    }
  }
}
