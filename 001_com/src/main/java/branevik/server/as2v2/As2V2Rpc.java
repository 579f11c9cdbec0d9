/*
 * Names the keys and fixed values of the string maps exchanged as RPC messages. The "op" key
 * selects the operation (gate, out_record, out_result, out_poll or out_receipt), and the other
 * constants name the request and reply fields and their status values.
 */
package branevik.server.as2v2;

public class As2V2Rpc {

	/** The operation key. */
	public static final String OP = "op";

	/**
	 * The values of the OP key; each names one operation.
	 */
	public static final String OP_GATE = "gate";

	public static final String OP_OUT_RECORD = "out_record";

	public static final String OP_OUT_RESULT = "out_result";

	public static final String OP_OUT_POLL = "out_poll";

	public static final String OP_OUT_RECEIPT = "out_receipt";

	/**
	 * Status and field keys for replies.
	 */
	public static final String OK = "ok";
	public static final String ERROR = "error";
	public static final String READY = "ready";
	public static final String REASON = "reason";
	public static final String PATH = "path";
	public static final String TASK_VERSION = "task_version";
	public static final String POLICY_FLOOR = "policy_floor";
	public static final String PRODUCT_VERSION = "product_version";
	public static final String UUID = "uuid";

	public static final String AS2_FROM = "as2_from";
	public static final String AS2_TO = "as2_to";
	public static final String TRUST_CERT_COUNT = "trust.cert_count";
	/**
	 * Ends in a dot, so it is a key prefix to which something is appended, as are PM_HEADER_B64,
	 * ITEM_PREFIX, R and PM_PREFIX.
	 */
	public static final String TRUST_CERT = "trust.cert.";
	public static final String TRUST_PIN_BY_KEY = "trust.pin_by_key";
	public static final String TRUST_POLICY = "trust.policy";
	public static final String TRUST_ACCEPT_UNSIGNED = "trust.accept_unsigned";
	public static final String TRUST_REQUIRE_MIC = "trust.require_mic";
	public static final String TRUST_LENIENT_OMID = "trust.lenient_omid";

	public static final String JOB = "job";
	public static final String TASK = "task";
	public static final String ITEM = "item";
	public static final String ASYNC_DEADLINE = "async_deadline";
	public static final String PARTNER_ID = "partner_id";
	public static final String STATE = "state";
	public static final String OUTCOME = "outcome";
	public static final String HTTP_STATUS = "http_status";
	public static final String DETAIL = "detail";
	public static final String RETRY_AFTER_SECS = "retry_after_secs";
	public static final String BODY_SENT = "body_sent";
	public static final String RAW_CT = "raw_ct";
	public static final String RAW_B64 = "raw_b64";
	public static final String DISPOSITION = "disposition";
	public static final String SETTLED = "settled";
	/**
	 * This is a different prefix from As2V2Receipts.ITEM_PREFIX ("as2v2.item."), so the two must
	 * not be mixed.
	 */
	public static final String ITEM_PREFIX = "item.";
	public static final String UUIDS = "uuids";
	public static final String FINAL = "final";
	public static final String ATTEMPT = "attempt";
	public static final String PM_HEADER_B64 = "pm_header_b64.";

	/**
	 * The state value "UNKNOWN".
	 */
	public static final String STATE_UNKNOWN = "UNKNOWN";
	/** The poll reply's cap. */
	public static final int MAX_POLL = 100;
	public static final String R = "r.";
	public static final String PM_PREFIX = "pm.";
}
