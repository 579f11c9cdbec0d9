package com.branevik.as2core.mdn;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.cms.signed.SignedDataInfo;
import com.branevik.as2core.cms.signed.SignedDataParser;
import com.branevik.as2core.cms.signed.SignedDataVerifier;
import com.branevik.as2core.cms.signed.SignerData;
import com.branevik.as2core.cms.signed.Verified;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.HeaderParser;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.mime.MultipartReader;
import com.branevik.as2core.mime.TransferEncoding;
import com.branevik.as2core.msg.SmimeTypes;
import com.branevik.as2core.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Parses a received AS2 MDN into a {@link ParsedMdn}.
///
/// {@link #parse(ContentType, byte[], List, boolean, CryptoPolicy, Limits)} takes the body bytes, the
/// response content-type and the caller-resolved partner evidence (the trusted signing certificates
/// and the pinning mode), and returns a parsed MDN or throws an {@link As2Exception}.
///
/// Bounds are enforced during parsing through {@link MultipartReader}, {@link HeaderParser} and
/// {@link SignedDataParser}: the whole envelope is capped at {@code maxMdnBytes}, each header block at
/// {@code maxHeaderBlockBytes}, the signature block at {@code maxAsn1ElementBytes}, the boundary length
/// at {@code maxBoundaryLength}, and the signed-MDN nesting at {@code maxMimeDepth}. A breached cap is a
/// {@link LimitExceededException}.
///
/// Two transport quirks are tolerated:
/// - The boundary is found by scanning the body's first delimiter line. The header may declare a
///   different one; it is tried as a second candidate when the first fails before any part was
///   interpreted. A body that opens as a BER SEQUENCE, or an `application/pkcs7-mime` body with no
///   delimiter line, is refused outright.
/// - Some writers break lines with a lone `LF` or `CR`. After a signature check fails on a content
///   mismatch, the content with every line break rewritten as `CRLF` is verified once, and accepted
///   only on success.
public final class MdnParser {
  private MdnParser() {}

  private static final String MAX_MDN = "maxMdnBytes";
  private static final String MAX_HEADER = "maxHeaderBlockBytes";
  private static final String MAX_ELEMENT = "maxAsn1ElementBytes";

  /// The media type of an internationalized disposition notification, whose body is UTF-8.
  private static final String GLOBAL_DISPOSITION_NOTIFICATION =
      "message/global-disposition-notification";

  /// The fields that decide *what* an MDN says, where two occurrences must agree exactly. Other fields
  /// keep the first value.
  private static final Set<String> DECISIVE =
      Set.of("disposition", "received-content-mic", "original-message-id");

  /// The sentinel media type a part gets when its `Content-Type` header exists but cannot be parsed.
  private static final ContentType UNREADABLE =
      ContentType.of("application/x-unreadable-content-type");

  /// Parses an MDN received as an HTTP response.
  ///
  /// @param contentType the response `Content-Type`
  /// @param body the response body bytes
  /// @param partnerCertificates the caller-resolved trusted partner signing certificates, or `null`
  ///     to read a signed report without verifying it
  /// @param pinByKey `true` to pin the chain by public key only — see {@link SignedDataVerifier}
  /// @param policy the signature-algorithm policy
  /// @param limits the parse bounds
  /// @return the parsed MDN
  /// @throws As2Exception {@link Failure#MALFORMED} for an unreadable or unsupported MDN, or the
  ///     failure reported by signature verification
  /// @throws LimitExceededException past any configured cap
  /// @throws IllegalArgumentException when {@code body}, {@code policy} or {@code limits} is {@code null}
  public static ParsedMdn parse(
      ContentType contentType,
      byte[] body,
      List<X509Certificate> partnerCertificates,
      boolean pinByKey,
      CryptoPolicy policy,
      Limits limits)
      throws As2Exception {
    if (body == null || policy == null || limits == null) {
      throw new IllegalArgumentException("body, policy and limits are required");
    }
    if (body.length > limits.maxMdnBytes()) {
      throw new LimitExceededException(MAX_MDN, limits.maxMdnBytes());
    }
    // A BER SEQUENCE, or a pkcs7-mime body without any delimiter line, is an opaque signed-data receipt.
    if (looksLikeBer(body)
        || (SmimeTypes.isPkcs7Mime(contentType)
            && firstDelimiter(body, 0, body.length, limits.maxBoundaryLength()) == null)) {
      throw malformed("an application/pkcs7-mime (opaque signed-data) receipt is not supported");
    }
    Context ctx = new Context(partnerCertificates, pinByKey, policy, limits);
    try {
      String declared = contentType == null ? null : contentType.parameter("boundary");
      return attempt(
          body, 0, body.length, declared, ctx, (b, attempt) -> topLevel(body, b, ctx, attempt));
    } catch (RuntimeException e) {
      throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable MDN");
    }
  }

  /// As {@link #parse(ContentType, byte[], List, boolean, CryptoPolicy, Limits)}, reading the body from
  /// a stream (capped at `maxMdnBytes`).
  public static ParsedMdn parse(
      ContentType contentType,
      InputStream body,
      List<X509Certificate> partnerCertificates,
      boolean pinByKey,
      CryptoPolicy policy,
      Limits limits)
      throws IOException {
    if (body == null || policy == null || limits == null) {
      throw new IllegalArgumentException("body, policy and limits are required");
    }
    byte[] bytes = Streams.readAll(body, limits.maxMdnBytes(), MAX_MDN);
    return parse(contentType, bytes, partnerCertificates, pinByKey, policy, limits);
  }

  /// Parses the raw entity of an MDN report as a `multipart/report` entity, without signature
  /// verification.
  ///
  /// An entity whose header declares `multipart/signed` is a {@link Failure#MALFORMED} fault. The
  /// `boundary` comes from the entity's own first delimiter line, with the declared one as a fallback,
  /// and a part without its own `Content-Type` is taken as `text/plain`.
  ///
  /// @param reportEntity the entity octets
  /// @param signer the signer to record in the result, or `null`
  /// @return the parsed MDN
  /// @throws As2Exception {@link Failure#MALFORMED} for an unreadable or non-report entity
  /// @throws LimitExceededException past any configured cap
  /// @throws IllegalArgumentException when {@code reportEntity} or {@code limits} is {@code null}
  public static ParsedMdn parseReport(byte[] reportEntity, Verified signer, Limits limits)
      throws As2Exception {
    if (reportEntity == null || limits == null) {
      throw new IllegalArgumentException("reportEntity and limits are required");
    }
    if (reportEntity.length > limits.maxMdnBytes()) {
      throw new LimitExceededException(MAX_MDN, limits.maxMdnBytes());
    }
    try {
      return reportEntity(reportEntity, signer, new Context(null, false, CryptoPolicy.COMPAT, limits));
    } catch (RuntimeException e) {
      throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable MDN report");
    }
  }

  /// One parse's shared read-only inputs (the body travels separately so the boundary fallback can
  /// re-scan it).
  private record Context(
      List<X509Certificate> trusted, boolean pinByKey, CryptoPolicy policy, Limits limits) {}

  /// Records whether the content was interpreted before a read failed, so the boundary fallback can
  /// tell a failure that may be retried with the other boundary from one that must propagate.
  private static final class Attempt {
    boolean committed;
  }

  @FunctionalInterface
  private interface Reading {
    ParsedMdn read(String boundary, Attempt attempt) throws IOException;
  }

  /// Runs {@link Reading} with the scanned first delimiter, then with the declared boundary when it
  /// differs — the retry happens only when the earlier attempt failed as {@link Failure#MALFORMED}
  /// before committing. Any other failure propagates unretried; when every candidate fails, the first
  /// failure is thrown.
  private static ParsedMdn attempt(
      byte[] data, int off, int len, String declared, Context ctx, Reading reading)
      throws As2Exception {
    List<String> candidates = new ArrayList<>(2);
    String first = firstDelimiter(data, off, len, ctx.limits.maxBoundaryLength());
    if (first != null) candidates.add(first);
    if (declared != null && !declared.equals(first)) candidates.add(declared);
    if (candidates.isEmpty()) {
      throw malformed("the MDN is not a multipart entity (no boundary and no delimiter line)");
    }

    As2Exception firstFailure = null;
    for (String boundary : candidates) {
      MdnParser.Attempt attempt = new MdnParser.Attempt();
      try {
        return reading.read(boundary, attempt);
      } catch (As2Exception e) {
        if (attempt.committed || e.failure() != Failure.MALFORMED) throw e;
        if (firstFailure == null) firstFailure = e;
      } catch (IOException e) {
        throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable MDN");
      }
    }
    throw firstFailure;
  }

  /// Reads the top level: a signed wrapper, or a bare report when the first part is not
  /// `multipart/report`.
  private static ParsedMdn topLevel(byte[] body, String boundary, Context ctx, MdnParser.Attempt attempt)
      throws IOException {
    MultipartReader r = new MultipartReader(new ByteArrayInputStream(body), boundary, ctx.limits);
    Capture part1 = new Capture();
    if (!r.next(part1)) throw malformed("the MDN multipart has no part");

    ContentType ct1 = partType(r.headers());
    if (ct1 != null && ct1.is("multipart/report")) {
      return signed(r, part1, ctx, attempt);
    }
    if (ct1 == UNREADABLE && "multipart/report".equals(mediaType(r.headers()))) {
      // Part 1 names multipart/report but its Content-Type cannot be parsed.
      attempt.committed = true;
      throw malformed("part 1 of the signed MDN has an unreadable Content-Type");
    }

    // Part 1 is a report part itself; its bytes need no capture.
    part1.on = false;
    Report report = new Report(ctx.limits, attempt);
    report.part(r.headers(), ct1, r.body());
    int parts = 1;
    boolean lastIsSignature = false;
    while (r.next(null)) {
      ContentType ct = partType(r.headers());
      parts++;
      lastIsSignature = SmimeTypes.isPkcs7Signature(ct);
      report.part(r.headers(), ct, r.body());
    }

    // Two parts ending in a signature have the signed-MDN shape, but part 1 is not a report.
    if (parts == 2 && lastIsSignature) {
      attempt.committed = true;
      throw malformed("part 1 of a signed MDN must be a multipart/report");
    }
    return report.result(null);
  }

  /// Reads a signed MDN: the covered report, the detached signature, its verification (with the
  /// line-break fallback), then the report itself.
  private static ParsedMdn signed(
      MultipartReader r, Capture part1, Context ctx, MdnParser.Attempt attempt) throws IOException {
    attempt.committed = true;
    // The covered multipart/report nests one level below the signed wrapper.
    if (ctx.limits.maxMimeDepth() < 2) {
      throw new LimitExceededException("maxMimeDepth", ctx.limits.maxMimeDepth());
    }
    r.body().transferTo(OutputStream.nullOutputStream());
    byte[] content = part1.toByteArray();
    part1.on = false;
    if (!r.next(null)) throw malformed("the signed MDN has no signature part");
    ContentType sigType = contentType(r.headers());
    if (!SmimeTypes.isPkcs7Signature(sigType)) {
      throw malformed("part 2 of the signed MDN is not application/pkcs7-signature");
    }
    String cte = r.headers().transferEncoding();
    byte[] raw = r.body().readAllBytes();
    if (r.next(null)) throw malformed("the signed MDN has more than two parts");

    if (ctx.trusted == null) {
      // No trusted certificates were supplied: the report is read without verification.
      return reportEntity(content, null, ctx);
    }

    byte[] der = signatureDer(cte, raw, ctx.limits);
    SignedDataInfo info = SignedDataParser.parse(der, ctx.limits);
    byte[] report = content;
    Verified verified;
    try {
      verified = verify(info, content, ctx);
    } catch (As2Exception e) {
      // Retry once over the CRLF-canonical content when the failure may be a line-break mismatch.
      byte[] canonical = contentMismatch(e, info) ? canonicalLineBreaks(content) : null;
      if (canonical == null) throw e;
      try {
        verified = verify(info, canonical, ctx);
        report = canonical;
      } catch (As2Exception again) {
        // Both readings failed; the first failure is reported.
        throw e;
      }
    }
    return reportEntity(report, verified, ctx);
  }

  /// Whether the failure may come from the content not matching the signature: an integrity failure,
  /// or an authentication failure while some signer has no signed attributes.
  private static boolean contentMismatch(As2Exception e, SignedDataInfo info) {
    if (e.failure() == Failure.INTEGRITY_CHECK_FAILED) return true;
    if (e.failure() != Failure.AUTHENTICATION_FAILED) return false;
    for (SignerData s : info.signers()) {
      if (s.signedAttrs() == null) return true;
    }
    return false;
  }

  /// Verifies against the trusted certificates with this parse's pin and policy, over a fresh stream
  /// of the given report bytes.
  private static Verified verify(SignedDataInfo info, byte[] content, Context ctx)
      throws As2Exception {
    return SignedDataVerifier.verify(
        info,
        null,
        ctx.trusted,
        ctx.pinByKey,
        ctx.policy,
        () -> new ByteArrayInputStream(content),
        ctx.limits);
  }

  /// Rewrites every bare `LF` or bare `CR` as `CRLF`; existing `CRLF` pairs are kept. Returns `null`
  /// when there is nothing to rewrite, so no second verification is paid for identical bytes.
  static byte[] canonicalLineBreaks(byte[] content) {
    int extra = 0;
    for (int i = 0; i < content.length; i++) {
      if (content[i] == '\r') {
        if (i + 1 < content.length && content[i + 1] == '\n') i++;
        else extra++;
      } else if (content[i] == '\n') {
        extra++;
      }
    }
    if (extra == 0) return null;
    byte[] out = new byte[content.length + extra];
    int o = 0;
    for (int i = 0; i < content.length; i++) {
      byte b = content[i];
      if (b != '\r' && b != '\n') {
        out[o++] = b;
        continue;
      }
      out[o++] = '\r';
      out[o++] = '\n';
      if (b == '\r' && i + 1 < content.length && content[i + 1] == '\n') i++;
    }
    return out;
  }

  /// Reads a report entity: a bare multipart body, or one behind a header block whose
  /// `multipart/report` Content-Type may declare the boundary.
  private static ParsedMdn reportEntity(byte[] entity, Verified signer, Context ctx)
      throws As2Exception {
    int bodyOff = 0;
    String declared = null;
    if (entity.length < 2 || entity[0] != '-' || entity[1] != '-') {
      // Not opening with delimiter dashes: the entity starts with a header block.
      MimeHeaders h;
      try {
        h = HeaderParser.read(new ByteArrayInputStream(entity), ctx.limits);
      } catch (As2Exception e) {
        throw e;
      } catch (IOException e) {
        throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable MDN report headers");
      }
      ContentType ct = contentType(h);
      if (ct != null && ct.is("multipart/signed")) {
        throw malformed("the entity is a signed MDN, not a report");
      }
      if (ct != null && ct.is("multipart/report")) declared = ct.parameter("boundary");
      bodyOff = h.rawBlock().length;
    }
    final int off = bodyOff;
    return attempt(
        entity,
        off,
        entity.length - off,
        declared,
        ctx,
        (b, attempt) -> {
          InputStream in = new ByteArrayInputStream(entity, off, entity.length - off);
          MultipartReader r = new MultipartReader(in, b, ctx.limits);
          MdnParser.Report report = new MdnParser.Report(ctx.limits, attempt);
          while (r.next(null)) {
            report.part(r.headers(), partType(r.headers()), r.body());
          }
          return report.result(signer);
        });
  }

  /// The token of the first line starting with `--` whose trimmed rest is non-empty, printable ASCII
  /// and at most {@code maxBoundary} long — or `null` when there is none.
  static String firstDelimiter(byte[] data, int off, int len, int maxBoundary) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (i + 1 < end && data[i] == '-' && data[i + 1] == '-') {
        int j = i + 2;
        while (j < end && data[j] != '\n' && data[j] != '\r') j++;
        int e = j;
        while (e > i + 2 && (data[e - 1] == ' ' || data[e - 1] == '\t')) e--;
        if (e > i + 2 && e - (i + 2) <= maxBoundary && printable(data, i + 2, e)) {
          return new String(data, i + 2, e - (i + 2), StandardCharsets.US_ASCII);
        }
      }
      while (i < end && data[i] != '\n') i++;
    }
    return null;
  }

  /// Whether the body opens as a BER SEQUENCE with a long-form length.
  private static boolean looksLikeBer(byte[] body) {
    return body.length >= 2 && body[0] == 0x30 && (body[1] & 0xFF) >= 0x80;
  }

  private static boolean printable(byte[] data, int from, int to) {
    for (int k = from; k < to; k++) {
      if (data[k] < 0x20 || data[k] > 0x7E) return false;
    }
    return true;
  }

  /// A part's `Content-Type`; an unreadable header throws.
  private static ContentType contentType(MimeHeaders h) throws MimeException {
    return h.contentType();
  }

  /// As {@link #contentType}, except that an unreadable `Content-Type` yields {@link #UNREADABLE} —
  /// unless the raw media type names a disposition notification, in which case the failure is thrown.
  private static ContentType partType(MimeHeaders h) throws MimeException {
    try {
      return h.contentType();
    } catch (MimeException e) {
      String type = mediaType(h);
      if ("message/disposition-notification".equals(type)
          || GLOBAL_DISPOSITION_NOTIFICATION.equals(type)) {
        throw e;
      }
      return UNREADABLE;
    }
  }

  /// The raw `Content-Type` value up to the first {@code ';'} or {@code '('}, with all whitespace
  /// removed and lower-cased. The header is read raw because {@link MimeHeaders#contentType()} could
  /// not parse it.
  private static String mediaType(MimeHeaders h) {
    String v = h.get("Content-Type");
    if (v == null) return null;
    int end = v.length();
    for (int i = 0; i < v.length(); i++) {
      if (v.charAt(i) == ';' || v.charAt(i) == '(') {
        end = i;
        break;
      }
    }
    StringBuilder sb = new StringBuilder(end);
    for (int i = 0; i < end; i++) {
      char c = v.charAt(i);
      if (!MdnText.isWsp(c)) {
        sb.append(c);
      }
    }
    return sb.toString().toLowerCase(java.util.Locale.ROOT);
  }

  /// The detached-signature DER from part 2. A declared non-identity transfer encoding is honored;
  /// otherwise content that does not open as DER and looks like base64 text is decoded as base64.
  private static byte[] signatureDer(String cte, byte[] raw, Limits limits) throws As2Exception {
    String e = cte == null ? "" : cte;
    boolean identity = e.isEmpty() || e.equals("binary") || e.equals("7bit") || e.equals("8bit");
    boolean der = raw.length > 0 && raw[0] == 0x30;
    String decoder = !identity ? e : (!der && base64Text(raw) ? "base64" : "binary");
    try {
      return Streams.readAll(
          TransferEncoding.decoder(decoder, new ByteArrayInputStream(raw)), limits.maxAsn1ElementBytes(),
          MAX_ELEMENT);
    } catch (LimitExceededException ex) {
      throw ex;
    } catch (As2Exception ex) {
      throw new As2Exception(Failure.MALFORMED, "unreadable MDN signature part: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw As2Exception.wrap(ex, Failure.MALFORMED, "unreadable MDN signature part");
    }
  }

  /// Whether the bytes contain at least one base64 alphabet character and otherwise only line breaks,
  /// spaces and tabs.
  private static boolean base64Text(byte[] raw) {
    boolean any = false;
    for (byte b : raw) {
      boolean alphabet =
          (b >= 'A' && b <= 'Z')
              || (b >= 'a' && b <= 'z')
              || (b >= '0' && b <= '9')
              || b == '+'
              || b == '/'
              || b == '=';
      if (alphabet) {
        any = true;
      } else if (b != '\r' && b != '\n' && b != ' ' && b != '\t') {
        return false;
      }
    }
    return any;
  }

  private static As2Exception malformed(String what) {
    return new As2Exception(Failure.MALFORMED, what);
  }

  /// Builds the report parts into a field map and the result.
  private static final class Report {
    private final Limits limits;
    private final MdnParser.Attempt attempt;
    private String humanText;
    private boolean textSeen;
    private List<MdnText.Field> fields;

    Report(Limits limits, MdnParser.Attempt attempt) {
      this.limits = limits;
      this.attempt = attempt;
    }

    void part(MimeHeaders headers, ContentType ct, InputStream body) throws IOException {
      boolean global = ct != null && ct.is(GLOBAL_DISPOSITION_NOTIFICATION);
      if (ct != null && (ct.is("message/disposition-notification") || global)) {
        // Only one disposition-notification part is allowed.
        if (fields != null) {
          throw malformed("the MDN has more than one disposition-notification part");
        }
        // From here the body is interpreted as the MDN fields.
        attempt.committed = true;
        byte[] raw = Streams.readAll(decoder(headers, body), limits.maxHeaderBlockBytes(), MAX_HEADER);
        String text =
            global ? new String(raw, StandardCharsets.UTF_8) : MdnText.decodeLenient(raw, 0, raw.length);
        fields = MdnText.parseFields(text);
      } else if (!textSeen && (ct == null || ct.is("text/plain"))) {
        textSeen = true;
        String charset = ct == null ? null : ct.parameter("charset");
        humanText = readText(headers.transferEncoding(), body, charset);
      }
    }

    /// Reads the human-readable text, at most {@code maxHeaderBlockBytes} of it. Tolerant where
    /// {@link #part} is not: an unknown transfer encoding or a broken read yields `null` text rather
    /// than failing the receipt.
    private String readText(String cte, InputStream body, String charset) throws IOException {
      InputStream in;
      try {
        in = TransferEncoding.decoder(cte, body);
      } catch (MimeException e) {
        return null;
      }
      int cap = limits.maxHeaderBlockBytes();
      java.io.ByteArrayOutputStream out =
          new java.io.ByteArrayOutputStream(Math.min(cap, 4096));
      byte[] buf = new byte[Math.min(cap, 8192)];
      try {
        while (out.size() < cap) {
          int n = in.read(buf, 0, Math.min(buf.length, cap - out.size()));
          if (n < 0) break;
          out.write(buf, 0, n);
        }
      } catch (IOException e) {
        return null;
      }
      byte[] b = out.toByteArray();
      return MdnText.clean(MdnText.decode(b, 0, b.length, charset), true);
    }

    private static InputStream decoder(MimeHeaders headers, InputStream body) throws As2Exception {
      try {
        return TransferEncoding.decoder(headers.transferEncoding(), body);
      } catch (MimeException e) {
        throw new As2Exception(Failure.MALFORMED, "MDN part: " + e.getMessage(), e);
      }
    }

    ParsedMdn result(Verified signer) throws As2Exception {
      if (fields == null) {
        throw malformed("the MDN has no message/disposition-notification part");
      }
      // Field names match ignoring case; the decisive ones must agree.
      Map<String, String> map = new LinkedHashMap<>();
      for (MdnText.Field f : fields) {
        String key = f.name().toLowerCase(java.util.Locale.ROOT);
        String previous = map.putIfAbsent(key, f.value());
        if (previous != null && DECISIVE.contains(key) && !previous.equals(f.value())) {
          throw malformed("the MDN repeats the " + key + " field with a different value");
        }
      }

      String disposition = map.get("disposition");
      if (disposition == null || disposition.isEmpty()) {
        throw malformed("the MDN has no Disposition field");
      }
      Disposition d = Disposition.parse(disposition);

      // An unparseable Received-Content-MIC is treated as absent.
      Mic mic = null;
      String micValue = map.get("received-content-mic");
      if (micValue != null) {
        try {
          mic = Mic.parse(micValue);
        } catch (As2Exception ignored) {
          mic = null;
        }
      }

      return new ParsedMdn(
          signer != null,
          signer,
          d,
          nonEmpty(map.get("original-message-id")),
          mic,
          nonEmpty(map.get("reporting-ua")),
          MdnText.address(map.get("original-recipient")),
          MdnText.address(map.get("final-recipient")),
          humanText,
          map);
    }

    private static String nonEmpty(String s) {
      return s == null || s.isEmpty() ? null : s;
    }
  }

  /// Captures the bytes written to it (the part-1 signed content) while {@code on} is set; both
  /// write overloads are gated.
  private static final class Capture extends ByteArrayOutputStream {
    boolean on = true;

    @Override
    public synchronized void write(int b) {
      if (on) super.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
      if (on) super.write(b, off, len);
    }
  }
}
