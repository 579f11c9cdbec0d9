/*
 * Holds one asynchronous MDN delivery as an immutable record whose constructor refuses a missing
 * uuid, destination, address, headers or body, and supplies static checks on where such a delivery
 * may go. destinationProblem runs the URL through a fixed series of tests and returns the reason
 * for the first one that fails. It uses hostHeader and target to build the exact Host value and
 * request target, and both of those must be printable US-ASCII.
 */
package com.branevik.as2core.asyncmdn;

import com.branevik.as2core.http.HttpHeaders;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/**
 * One queued asynchronous-MDN delivery.
 *
 * <p>{@code headers} and {@code body} may name a partner address; logs should name the {@code uuid}
 * only.</p>
 *
 * @param uuid         the queue identity
 * @param partnerId    the partner the job belongs to; may be {@code null}
 * @param destination  an absolute {@code http}/{@code https} URL with no user-info
 * @param address      the address the destination resolved to
 * @param headers      the outbound MDN request headers
 * @param body         the MDN body
 * @param failureMdn   {@code true} for a {@code failed} MDN
 */
public record AsyncMdnJob(String uuid, String partnerId, URI destination, InetAddress address,
    HttpHeaders headers, byte[] body, boolean failureMdn) {

  /** Suffix reserved for conflicting jobs. */
  public static final String CONFLICT_SUFFIX = "-conflict";

  /**
   * Checks presence only; whether the destination is well formed is the business of
   * destinationProblem.
   */
  public AsyncMdnJob {
    if (uuid == null || destination == null || address == null || headers == null || body == null) {
      throw new IllegalArgumentException("uuid, destination, address, headers and body are required");
    }
    // partnerId may be null.
  }

  /**
   * Whether a destination is a plausible dispatch target, and nothing more.
   *
   * <p>US-ASCII is checked on the Host value and the request target that are derived from the URL.</p>
   *
   * @return an operator-facing reason, or {@code null} when the destination can be dispatched to
   */
  public static String destinationProblem(URI destination) {
    if (destination == null) {
      return "destination is null";
    }
    // Absoluteness is tested first, so getScheme below is never null; an opaque URI such as
    // mailto:x has no host or path to send to.
    if (!destination.isAbsolute() || destination.isOpaque()) {
      return "destination is not an absolute URL";
    }
    String scheme = destination.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("http") && !scheme.equals("https")) {
      return "destination must be http or https";
    }
    if (destination.getRawUserInfo() != null) {
      return "destination carries user-info";
    }
    // A host is needed both for the Host value and for connecting.
    if (destination.getHost() == null || destination.getHost().isEmpty()) {
      return "destination has no host";
    }
    // getPort is -1 when the URL names no port, which passes; an explicit 0 or anything above
    // 65535 is refused.
    if (destination.getPort() == 0 || destination.getPort() > 65535) {
      return "destination port is out of range";
    }
    if (!visibleAscii(hostHeader(destination)) || !visibleAscii(target(destination))) {
      return "destination is not US-ASCII";
    }
    return null;
  }

  /** The {@code Host} value: the host, plus the port when one is given. */
  static String hostHeader(URI destination) {
    return destination.getPort() < 0 ? destination.getHost() : destination.getHost() + ":" + destination.getPort();
  }

  /** The request target: the raw path ({@code "/"} when empty) and the raw query, if any. */
  static String target(URI destination) {
    String path = (destination.getRawPath() == null || destination.getRawPath().isEmpty())
        ? "/" : destination.getRawPath();
    return destination.getRawQuery() == null ? path : path + "?" + destination.getRawQuery();
  }

  /**
   * Printable US-ASCII only, with no spaces or control characters; {@code null} and empty are refused.
   */
  private static boolean visibleAscii(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // 0x20 and below covers space and control characters; 0x7F and above covers DEL and
      // everything outside ASCII.
      if (c <= 0x20 || c >= 0x7F) {
        return false;
      }
    }
    return true;
  }
}
