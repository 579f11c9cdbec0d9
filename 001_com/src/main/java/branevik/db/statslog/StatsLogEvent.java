/*
 * Stores one audit event as a type, id and timestamp plus a flat list of string fields kept in two
 * parallel arrays. put adds or replaces fields, and it caps how much each event can hold: past the
 * cap it stops adding fields and only marks the event truncated. Readers either look fields up by
 * key with get and getLong, or walk them in order with size, keyAt and valueAt. A missing field
 * reads as "" or 0, never null.
 */
package branevik.db.statslog;

/**
 * One audit fact: a type, an id, a timestamp and flat string key/value fields.
 */
public class StatsLogEvent {
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String TYPE_UPLOAD = "upload";
    public static final String TYPE_DOWNLOAD = "download";
    public static final String TYPE_DELETE = "delete";
    public static final String TYPE_RENAME = "rename";
    public static final String TYPE_MOVE = "move";
    public static final String TYPE_MKDIR = "mkdir";
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_CUSTOM = "custom";
    public static final String TYPE_PROBLEM = "problem";
    public static final String TYPE_JOB_ITEM = "job_item";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_META = "meta";
    public static final String TYPE_OTHER = "other";
    /**
     * Holds the same strings as the TYPE_ constants, in the same order, after an empty entry at
     * index 0.
     */
    public static final String[] TYPES = {"", "login", "logout", "upload", "download", "delete", "rename", "move",
            "mkdir", "share", "custom", "problem", "job_item", "password", "meta", "other"};
    public static final String OUTCOME_OK = "ok";
    public static final String OUTCOME_FAIL = "fail";
    public static final String KEY_OUTCOME = "outcome";
    public static final String KEY_USER = "user";
    public static final String KEY_IP = "ip";
    public static final String KEY_SESSION = "session";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_GROUP = "group";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_ACTION = "action";
    public static final String KEY_PATH = "path";
    public static final String KEY_NAME = "name";
    public static final String KEY_URL = "url";
    public static final String KEY_SIZE = "size";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_ERROR = "error";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_RESUME = "resume";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_TRANSFER = "transfer";
    public static final String KEY_ITEM_TYPE = "item_type";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_INITIATOR = "initiator";
    /**
     * Holds the same strings as the KEY_ constants, in the same order, after an empty entry at
     * index 0.
     */
    public static final String[] KEYS = {"", "outcome", "user", "ip", "session", "session_id", "group", "protocol",
            "action", "path", "name", "url", "size", "speed", "error", "start", "end", "resume", "md5", "transfer",
            "item_type", "command", "initiator"};
    
    /**
     * Parallel arrays in which only the first count slots are filled; put doubles them when full,
     * so the capacity goes 12, 24, 48.
     */
    String[] keys = new String[12];
    String[] values = new String[12];
    int count = 0;

    /**
     * Caps on one event: at most 200 fields and at most 256K characters of keys plus values.
     */
    static final int MAX_FIELDS = 200;
    static final int MAX_CHARS = 256 * 1024;
    public StatsLogEvent(String type, long ts) {
        this.type = type;
        this.ts = ts;
    }

    public String type;
    public long id;
    public long ts;

    /**
     * The running total of key and value lengths over all stored fields, checked against
     * MAX_CHARS.
     */
    int chars = 0;

    /** Blank values are dropped; values are cut to 4000 characters. */
    public StatsLogEvent put(String key, String value) {
        if (value == null || value.length() == 0) {
            return this;
        }
        if (value.length() > 4000) {
            value = value.substring(0, 4000);
        }
        /* Last value wins, unless it would pass the character cap. */
        for (int x = 0; x < count; x++) {
            if (keys[x].equals(key)) {
                // On a replace, only the value length changes, because the key is already counted;
                // replacing a 10-character value with a 30-character one adds 20.
                int grown = chars + value.length() - values[x].length();
                if (!key.equals("truncated") && grown > MAX_CHARS) {
                    // The marker key "truncated" skips both caps, so this recursive call always
                    // stores or replaces the marker and then returns.
                    put("truncated", "true");
                    return this;
                }
                chars = grown;
                values[x] = value;
                return this;
            }
        }
        /*
         * Past 200 fields or 256K characters, new fields are dropped and the event is only
         * marked truncated.
         */
        boolean marker = key.equals("truncated");
        // When 200 fields are already stored, or the new key and value would push chars past 256K,
        // the field is dropped and only the marker is set.
        if (!marker && (count >= MAX_FIELDS || chars + key.length() + value.length() > MAX_CHARS)) {
            put("truncated", "true");
            return this;
        }
        chars += key.length() + value.length();
        // Doubling keeps both arrays the same length, so keys[x] and values[x] always stay paired.
        if (count == keys.length) {
            String[] k2 = new String[count * 2];
            String[] v2 = new String[count * 2];
            System.arraycopy(keys, 0, k2, 0, count);
            System.arraycopy(values, 0, v2, 0, count);
            keys = k2;
            values = v2;
        }
        keys[count] = key;
        values[count] = value;
        count++;
        return this;
    }

    public String get(String key) {
        for (int x = 0; x < count; x++)
            if (keys[x].equals(key))
                return values[x];
        // A missing key gives "" rather than null, so callers can test it with equals("")
        // directly.
        return "";
    }

    public long getLong(String key) {
        String s = get(key);
        if (s.length() == 0)
            return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // A missing or non-numeric value reads as 0, so a bad size or speed field counts as
            // zero.
            return 0;
        }
    }

    public int size() {
        return count;
    }

    public String keyAt(int x) {
        return keys[x];
    }

    public String valueAt(int x) {
        return values[x];
    }

    public boolean failed() {
        // Only an outcome of exactly "fail" counts as failed; a missing outcome counts as success.
        return "fail".equals(get("outcome"));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // The output is the type, id and ts, followed by each field as key=value in insertion
        // order.
        sb.append(type).append(" id=").append(id).append(" ts=").append(ts);
        for (int x = 0; x < count; x++)
            sb.append(' ').append(keys[x]).append('=').append(values[x]);
        return sb.toString();
    }
}
