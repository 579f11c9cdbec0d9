package branevik.server.as2v2;

import com.branevik.as2core.asyncmdn.AsyncMdnDispatcher;
import com.branevik.as2core.server.ExchangeListener;
import com.branevik.as2core.server.ExchangeOutcome;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what the module does (exchanges by status and reason, deliveries,
 * async receipts, refusals before the body) for the health answer and the
 * Prometheus exporter. The counters live as long as the service.
 */
public class As2V2Metrics implements ExchangeListener, AsyncMdnDispatcher.Listener {

	private final As2V2Service svc;
	private final long started = System.currentTimeMillis();

	/** "status|reason" -> count */
	private final TreeMap exchanges = new TreeMap();
	/** "kind" -> count of requests refused before the endpoint */
	private final TreeMap denials = new TreeMap();
	private final AtomicLong body_bytes = new AtomicLong();
	private final AtomicLong deliveries_ok = new AtomicLong();
	private final AtomicLong deliveries_failed = new AtomicLong();
	private final AtomicLong receipts_sent = new AtomicLong();
	private final AtomicLong receipts_retried = new AtomicLong();
	private final AtomicLong receipts_dropped = new AtomicLong();
	private final AtomicLong credential_failures = new AtomicLong();
	private volatile long last_exchange = 0;
	private volatile String last_failure = "";

	public As2V2Metrics(As2V2Service svc) {
		this.svc = svc;
	}

	public void exchangeFinished(ExchangeOutcome o) {
		if (o == null)
			return;
		String key = (o.aborted() ? "aborted" : String.valueOf(o.status())) + "|" + (o.reason() == null ? "" : o.reason().name());
		count(exchanges, key);
		body_bytes.addAndGet(Math.max(0, o.bodyBytesRead()));
		last_exchange = System.currentTimeMillis();
		if (o.failure() != null)
			last_failure = o.failure().name() + " from " + As2V2Directory.loggable(o.as2From()) + " at " + As2V2Log.clean(o.remoteAddress());
	}

	/** An async receipt was accepted. */
	public void delivered(String uuid, int status) {
		receipts_sent.incrementAndGet();
	}

	/** An async receipt attempt failed; permanent when it was dropped. */
	public void failed(String uuid, String reason, boolean permanent) {
		if (permanent)
			receipts_dropped.incrementAndGet();
		else
			receipts_retried.incrementAndGet();
	}

	public void credentialFailure(String ip) {
		credential_failures.incrementAndGet();
	}

	/** One payload delivery into the user folders ran. */
	public void delivery(boolean ok) {
		(ok ? deliveries_ok : deliveries_failed).incrementAndGet();
	}

	/** A request refused before the endpoint saw it. */
	public void denied(String kind, String ip, String claim, String why) {
		count(denials, kind);
		As2V2Log.log(2, "refused a request (" + kind + ") from " + As2V2Log.clean(ip) + " claimed by " + claim + (why == null || why.equals("") ? "" : ": " + As2V2Log.clean(why)));
	}

	/** The health summary of the admin command as2v2_health. */
	public As2V2Json health() {
		As2V2Json j = new As2V2Json();
		As2V2Config cfg = svc.config();
		j.put("state", svc.state()).put("state_reason", svc.stateReason());
		j.put("gate", cfg.gate() ? "on" : cfg.gateReason());
		j.put("store", cfg.store_dir).put("spool", cfg.spool_dir);
		j.put("uptime_secs", (System.currentTimeMillis() - started) / 1000);
		j.put("applies", svc.applies());
		j.put("exchanges", snapshot(exchanges)).put("exchanges_total", total(exchanges));
		j.put("denied", snapshot(denials));
		j.put("body_bytes", body_bytes.get());
		j.put("deliveries_ok", deliveries_ok.get()).put("deliveries_failed", deliveries_failed.get());
		j.put("async_receipts_sent", receipts_sent.get()).put("async_receipts_retried", receipts_retried.get()).put("async_receipts_dropped", receipts_dropped.get());
		AsyncMdnDispatcher d = svc.dispatcher();
		j.put("async_receipts_pending", d == null ? 0 : d.pending());
		j.put("credential_failures", credential_failures.get());
		j.put("last_exchange", last_exchange);
		j.put("last_failure", last_failure);
		return j;
	}

	/** The Prometheus text exposition of the counters. */
	public String prometheus() {
		StringBuffer sb = new StringBuffer();
		sb.append("# HELP as2v2_exchanges_total AS2 v2 exchanges by answer status and reason\n");
		sb.append("# TYPE as2v2_exchanges_total counter\n");
		for (Object o : snapshot(exchanges).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String k = e.getKey().toString();
			sb.append("as2v2_exchanges_total{status=\"").append(k.substring(0, k.indexOf('|'))).append("\",reason=\"").append(k.substring(k.indexOf('|') + 1)).append("\"} ").append(e.getValue()).append('\n');
		}
		sb.append("# HELP as2v2_denied_total AS2 v2 requests refused before the endpoint\n");
		sb.append("# TYPE as2v2_denied_total counter\n");
		for (Object o : snapshot(denials).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			sb.append("as2v2_denied_total{kind=\"").append(e.getKey()).append("\"} ").append(e.getValue()).append('\n');
		}
		line(sb, "as2v2_body_bytes_total", "counter", "AS2 v2 request body bytes read", body_bytes.get(), "");
		line(sb, "as2v2_deliveries_total", "counter", "AS2 v2 payload deliveries", deliveries_ok.get(), "{result=\"ok\"}");
		sb.append("as2v2_deliveries_total{result=\"failed\"} ").append(deliveries_failed.get()).append('\n');
		line(sb, "as2v2_async_receipts_total", "counter", "AS2 v2 async receipt attempts", receipts_sent.get(), "{result=\"sent\"}");
		sb.append("as2v2_async_receipts_total{result=\"retried\"} ").append(receipts_retried.get()).append('\n');
		sb.append("as2v2_async_receipts_total{result=\"dropped\"} ").append(receipts_dropped.get()).append('\n');
		AsyncMdnDispatcher d = svc.dispatcher();
		line(sb, "as2v2_async_receipts_pending", "gauge", "AS2 v2 async receipts waiting", d == null ? 0 : d.pending(), "");
		line(sb, "as2v2_credential_failures_total", "counter", "AS2 v2 pre-body credential failures", credential_failures.get(), "");
		line(sb, "as2v2_ready", "gauge", "1 while AS2 v2 serves", "READY".equals(svc.state()) ? 1 : 0, "");
		return sb.toString();
	}

	private static void line(StringBuffer sb, String name, String type, String help, long value, String labels) {
		sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
		sb.append("# TYPE ").append(name).append(' ').append(type).append('\n');
		sb.append(name).append(labels).append(' ').append(value).append('\n');
	}

	private static void count(TreeMap m, String key) {
		synchronized (m) {
			Long n = (Long) m.get(key);
			m.put(key, Long.valueOf(n == null ? 1 : n.longValue() + 1));
		}
	}

	private static TreeMap snapshot(TreeMap m) {
		synchronized (m) {
			return new TreeMap(m);
		}
	}

	private static long total(TreeMap m) {
		long n = 0;
		for (Object o : snapshot(m).values())
			n += ((Long) o).longValue();
		return n;
	}
}
