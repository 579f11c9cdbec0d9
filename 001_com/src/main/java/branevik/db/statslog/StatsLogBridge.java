package branevik.db.statslog;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads the journal into a throwaway embedded-Derby scratch database with the schema the SQL
 * report templates expect (SESSIONS / TRANSFERS / META_INFO).
 *
 * The Connection handed out is wrapped so that close() is a no-op; close(Bridge) closes the real
 * connection, shuts the database down by JDBC URL and deletes its directory.
 */
public class StatsLogBridge {

    /** Disambiguates per-Bridge derby directories created within the same millisecond. */
    static final AtomicLong counter = new AtomicLong(0);

    /* Slack added around the report's date range when scanning the journal. */
    static final long MINUTE = 60000L;
    static final long DAY = 86400000L;

    /** Reports the journal can answer via the embedded bridge. */
    static final String[] SQL_REPORTS = {
            "AccountActivitySummary", "AuditSummary", "ChangedPassword", "FailedLogins",
            "JobStats", "SharesSummary", "TopDownloadsUploads",
            "UploadDownloadRatios", "UploadDownloadSummary", "UploadFormsSearch", "UserIPs",
            "WelcomeFormsSearch", "WhoCreatedFolder", "WhoDeletedFile",
            "WhoDownloadedFile", "WhoMovedFile", "WhoRenamedFile", "WhoUploadedFile"};

    public static boolean usesStatsDb(String reportName) {
        for (int x = 0; x < SQL_REPORTS.length; x++)
            if (SQL_REPORTS[x].equals(reportName)) return true;
        return false;
    }

    /*
     * The single transfer action a report looks at, so only those rows are loaded; null when the
     * report needs every action.
     */
    static String onlyDirection(String reportName) {
        if (reportName.equals("WhoUploadedFile")) return "UPLOAD";
        if (reportName.equals("WhoDownloadedFile")) return "DOWNLOAD";
        if (reportName.equals("WhoDeletedFile")) return "DELETE";
        if (reportName.equals("WhoRenamedFile")) return "RENAME";
        if (reportName.equals("WhoMovedFile")) return "MOVE";
        if (reportName.equals("WhoCreatedFolder")) return "MAKEDIR";
        return null;
    }

    /* Whether the report needs any TRANSFERS rows at all. */
    static boolean needsTransfers(String reportName) {
        return !reportName.equals("FailedLogins")
                && !reportName.equals("UserIPs")
                && !reportName.equals("ChangedPassword");
    }

    /* m.* keys only matter to the four reports that use META_INFO. */
    static boolean needsMeta(String reportName) {
        return reportName.equals("TopDownloadsUploads") || reportName.equals("SharesSummary")
                || reportName.equals("UploadFormsSearch") || reportName.equals("WelcomeFormsSearch");
    }

    /**
     * The report's date range as millis, defaulting to [0, now+1 day]; a date that cannot be read
     * is logged and the default is kept.
     */
    public static long[] reportWindow(Properties config) {
        Properties copy = (Properties) config.clone();
        long from = 0;
        long to = System.currentTimeMillis() + DAY;
        try {
            Common.setupReportDates(copy, copy.getProperty("show", ""), copy.getProperty("startDate", ""), copy.getProperty("endDate", ""));
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            String s = copy.getProperty("startDate", "");
            String e = copy.getProperty("endDate", "");
            if (s.indexOf("/") > 0 && s.indexOf(":") < 0)
                s = s + " 00:00:00";
            if (e.indexOf("/") > 0 && e.indexOf(":") < 0)
                e = e + " 00:00:00";
            if (!s.equals(""))
                from = sdf.parse(s).getTime();
            if (!e.equals(""))
                to = sdf.parse(e).getTime();
        } catch (Exception e) {
            Log.log("STATISTICS", 1, "STATS_LOG: could not read the report dates, loading everything: " + e);
        }
        return new long[]{ from, to };
    }

    public static class Bridge {
        public Connection connection; /* close()-proof view of real */
        Connection real;
        File_S dir;
        String url;
        public long rows = 0;
        /** True when stats_logging_report_max_rows cut the load short. */
        public boolean truncated = false;
    }

    /**
     * Loads the journal range this report needs into a fresh embedded-Derby scratch database,
     * then builds the SESSIONS table on top of it.
     */
    public static Bridge open(String reportName, Properties config) throws Exception {
        long[] w = reportWindow(config);
        long reportStart = w[0];
        long from = w[0] - MINUTE;
        long to = w[1] + MINUTE;
        final String direction = onlyDirection(reportName);
        final boolean transfers = needsTransfers(reportName);
        final boolean meta = needsMeta(reportName);
        final long max = Math.max(1000, StatsLog.longPref("stats_logging_report_max_rows", 1000000));
        final Bridge b = new Bridge();

        File_S tmp = new File_S(StatsLog.root(), "tmp");
        tmp.mkdirs();
        b.dir = new File_S(tmp, "report_" + System.currentTimeMillis() + "_" + counter.incrementAndGet());
        b.url = "jdbc:derby:" + b.dir.getCanonicalPath().replace('\\', '/');
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        b.real = DriverManager.getConnection(b.url + ";create=true");
        try {
            Statement st = b.real.createStatement();
            st.execute("CREATE TABLE SESSIONS(RID DOUBLE NOT NULL,SESSION VARCHAR(2000),SERVER_GROUP VARCHAR(255),USER_NAME VARCHAR(255),START_TIME TIMESTAMP,END_TIME TIMESTAMP,SUCCESS_LOGIN VARCHAR(10),IP VARCHAR(100))");
            st.execute("CREATE TABLE TRANSFERS(RID DOUBLE NOT NULL,SESSION_RID DOUBLE NOT NULL,START_TIME TIMESTAMP,DIRECTION VARCHAR(100),PATH VARCHAR(8000),FILE_NAME VARCHAR(4000),URL VARCHAR(8000),SPEED INTEGER,TRANSFER_SIZE DOUBLE,IGNORE_SIZE VARCHAR(1),STATUS VARCHAR(10),ERROR VARCHAR(4000),SL_USER VARCHAR(255),SL_IP VARCHAR(100),SL_GROUP VARCHAR(255),SL_PROTOCOL VARCHAR(100))");
            st.execute("CREATE TABLE META_INFO(RID DOUBLE NOT NULL,SESSION_RID DOUBLE NOT NULL,TRANSFER_RID DOUBLE NOT NULL,ITEM_KEY VARCHAR(255),ITEM_VALUE VARCHAR(4000))");

            /*
             * Logins and logouts are loaded into staging tables first; SESSIONS is filled from
             * them in one pass once the scan is done.
             */
            st.execute("CREATE TABLE SL_LOGINS(RID DOUBLE NOT NULL,SESSION VARCHAR(2000),SERVER_GROUP VARCHAR(255),USER_NAME VARCHAR(255),START_TIME TIMESTAMP,SUCCESS_LOGIN VARCHAR(10),IP VARCHAR(100))");
            st.execute("CREATE TABLE SL_LOGOUTS(RID DOUBLE NOT NULL,END_TIME TIMESTAMP)");
            st.close();
            b.real.setAutoCommit(false);

            final PreparedStatement insL = b.real.prepareStatement("INSERT INTO SL_LOGINS VALUES (?,?,?,?,?,?,?)");
            final PreparedStatement insO = b.real.prepareStatement("INSERT INTO SL_LOGOUTS VALUES (?,?)");
            final PreparedStatement insT = b.real.prepareStatement("INSERT INTO TRANSFERS VALUES (?,?,?,?,?,?,?,?,?,'N',?,?,?,?,?,?)");
            final PreparedStatement insM = b.real.prepareStatement("INSERT INTO META_INFO VALUES (?,?,?,?,?)");
            final PreparedStatement[] all = new PreparedStatement[]{ insL, insO, insT, insM };
            final double[] synthetic = new double[]{ 0 };
            final int[] pending = new int[]{ 0 };

            StatsLog.journalForRead().scan(from, to + DAY, 0, new StatsLogJournal.Visitor() {
                @Override
                public boolean visit(StatsLogEvent e) throws Exception {
                    String type = e.type;
                    if (b.rows >= max) {
                        b.truncated = true;
                        return false;
                    }
                    if (type.equals(StatsLogEvent.TYPE_LOGOUT)) {
                        /* Logouts are not bounded by `to`, so sessions open at the window end still get their END_TIME. */
                        insO.setDouble(1, rid(e.get(StatsLogEvent.KEY_SESSION), synthetic));
                        insO.setTimestamp(2, new java.sql.Timestamp(e.ts));
                        insO.addBatch();
                        count(b, pending, all);
                        return true;
                    }

                    /* Every other event stops at the window end. */
                    if (e.ts > to)
                        return true;

                    if (type.equals(StatsLogEvent.TYPE_LOGIN) || type.equals(StatsLogEvent.TYPE_PASSWORD)) {
                        /*
                         * A password change becomes its own session row: RID is the event time
                         * plus 0.5 and the session id is marked _USER_INITIATED_ with the event id.
                         */
                        boolean pass = type.equals(StatsLogEvent.TYPE_PASSWORD);
                        double r = pass ? (e.ts + 0.5) : rid(e.get(StatsLogEvent.KEY_SESSION), synthetic);
                        insL.setDouble(1, r);
                        insL.setString(2, cut(pass ? e.get(StatsLogEvent.KEY_SESSION_ID) + "_USER_INITIATED_" + e.id : e.get(StatsLogEvent.KEY_SESSION_ID), 2000));
                        insL.setString(3, cut(e.get(StatsLogEvent.KEY_GROUP), 255));
                        insL.setString(4, cut(e.get(StatsLogEvent.KEY_USER), 255));
                        insL.setTimestamp(5, new java.sql.Timestamp(e.ts));
                        insL.setString(6, e.failed() ? "false" : "true");
                        insL.setString(7, cut(e.get(StatsLogEvent.KEY_IP), 100));
                        insL.addBatch();
                        count(b, pending, all);
                        /* A password change's session ends at the moment it starts. */
                        if (pass) {
                            insO.setDouble(1, r);
                            insO.setTimestamp(2, new java.sql.Timestamp(e.ts));
                            insO.addBatch();
                            count(b, pending, all);
                        }
                        return true;
                    }

                    if (type.equals(StatsLogEvent.TYPE_META)) {
                        if (!meta)
                            return true;
                        for (int x = 0; x < e.size(); x++) {
                            if (e.keyAt(x).startsWith("m.")) {
                                insM.setDouble(1, --synthetic[0]);
                                insM.setDouble(2, rid(e.get(StatsLogEvent.KEY_SESSION), synthetic));
                                insM.setDouble(3, e.get(StatsLogEvent.KEY_TRANSFER).equals("") ? 0 : rid(e.get(StatsLogEvent.KEY_TRANSFER), synthetic));
                                insM.setString(4, cut(e.keyAt(x).substring(2), 255));
                                insM.setString(5, cut(e.valueAt(x), 4000));
                                insM.addBatch();
                                count(b, pending, all);
                            }
                        }
                        return true;
                    }

                    if (!transfers)
                        return true;
                    String action = e.get(StatsLogEvent.KEY_ACTION);
                    if (direction != null && !direction.equals(action))
                        return true;
                    if (type.equals(StatsLogEvent.TYPE_DOWNLOAD) && e.failed())
                        return true; /* failed downloads are skipped */

                    String path = e.get(StatsLogEvent.KEY_PATH);
                    String name = e.get(StatsLogEvent.KEY_NAME);
                    String url = e.get(StatsLogEvent.KEY_URL);
                    String srcName = e.get("src_name");
                    if (!srcName.equals(""))
                    {
                        /* An event with a source: path, name and url are written as source:dest. */
                        path = e.get("src_path") + ":" + path;
                        name = srcName + ":" + name;
                        url = e.get("src_url") + ":" + url;
                    }

                    insT.setDouble(1, e.get(StatsLogEvent.KEY_TRANSFER).equals("") ? (double) e.ts : rid(e.get(StatsLogEvent.KEY_TRANSFER), synthetic));
                    insT.setDouble(2, rid(e.get(StatsLogEvent.KEY_SESSION), synthetic));
                    insT.setTimestamp(3, new java.sql.Timestamp(e.ts));
                    insT.setString(4, cut(action, 100));
                    insT.setString(5, cut(path, 8000));
                    insT.setString(6, cut(name, 4000));
                    insT.setString(7, cut(url, 8000));
                    insT.setInt(8, (int) Math.min(Integer.MAX_VALUE, e.getLong(StatsLogEvent.KEY_SPEED)));
                    insT.setDouble(9, e.getLong(StatsLogEvent.KEY_SIZE));
                    insT.setString(10, e.failed() ? "FAILED" : "SUCCESS");
                    insT.setString(11, cut(e.get(StatsLogEvent.KEY_ERROR), 4000));
                    insT.setString(12, cut(e.get(StatsLogEvent.KEY_USER), 255)); /* SL_user */
                    insT.setString(13, cut(e.get(StatsLogEvent.KEY_IP), 100)); /* SL_ip */
                    insT.setString(14, cut(e.get(StatsLogEvent.KEY_GROUP), 255)); /* SL_group */
                    insT.setString(15, cut(e.get(StatsLogEvent.KEY_PROTOCOL), 100)); /* SL_protocol */
                    insT.addBatch();
                    count(b, pending, all);
                    return true;
                }
            });
            flush(b.real, all, pending, true);
            for (int x = 0; x < all.length; x++)
                all[x].close();

            st = b.real.createStatement();
            st.execute("CREATE INDEX idx_sl_logins ON SL_LOGINS (RID)");
            st.execute("CREATE INDEX idx_sl_logouts ON SL_LOGOUTS (RID)");

            /* Each login becomes a session ending at its latest logout, or one day after its start
             * when it has none. */
            st.execute("INSERT INTO SESSIONS SELECT l.RID, l.SESSION, l.SERVER_GROUP, l.USER_NAME, l.START_TIME, COALESCE(MAX(o.END_TIME), {fn TIMESTAMPADD(SQL_TSI_DAY, 1, l.START_TIME)}), l.SUCCESS_LOGIN, l.IP FROM SL_LOGINS l LEFT JOIN SL_LOGOUTS o ON o.RID = l.RID GROUP BY l.RID, l.SESSION, l.SERVER_GROUP, l.USER_NAME, l.START_TIME, l.SUCCESS_LOGIN, l.IP");

            /*
             * Placeholder sessions for transfers whose login was not loaded, one per SESSION_RID.
             * The SESSION column carries protocol + ':' and the session ends at its last transfer.
             */
            PreparedStatement orphans = b.real.prepareStatement("INSERT INTO SESSIONS SELECT t.SESSION_RID, MAX(t.SL_PROTOCOL) || ':', MAX(t.SL_GROUP), MAX(t.SL_USER), ?, MAX(t.START_TIME), 'true', MAX(t.SL_IP) FROM TRANSFERS t WHERE NOT EXISTS (SELECT 1 FROM SL_LOGINS l WHERE l.RID = t.SESSION_RID) GROUP BY t.SESSION_RID");
            /* Placeholder sessions start an hour before the report window. */
            orphans.setTimestamp(1, new java.sql.Timestamp(reportStart - 3600000L));
            orphans.executeUpdate();
            orphans.close();
            st.execute("DROP TABLE SL_LOGINS");
            st.execute("DROP TABLE SL_LOGOUTS");

            st.execute("CREATE INDEX idx_sl_sessions_rid ON SESSIONS (RID)");
            st.execute("CREATE INDEX idx_sl_sessions_time_user ON SESSIONS (START_TIME, USER_NAME)");
            st.execute("CREATE INDEX idx_sl_transfers_session ON TRANSFERS (SESSION_RID, START_TIME)");
            st.execute("CREATE INDEX idx_sl_transfers_direction ON TRANSFERS (DIRECTION, START_TIME)");
            st.execute("CREATE INDEX idx_sl_transfers_rid ON TRANSFERS (RID)");
            if (meta) {
                st.execute("CREATE INDEX idx_sl_meta_transfer ON META_INFO (TRANSFER_RID)");
                st.execute("CREATE INDEX idx_sl_meta_session ON META_INFO (SESSION_RID)");
            }
            st.close();
            b.real.commit();
            b.real.setAutoCommit(true);
        } catch (Exception e) {
            close(b);
            throw e;
        }
        b.connection = unclosable(b.real);
        /* A truncated load changes the report's answer, so it is logged. */
        if (b.truncated) {
            Log.log("STATISTICS", 0, "STATS_LOG: report " + reportName + " hit stats_logging_report_max_rows (" + max + "); it covers only the start of its date range.");
        }
        return b;
    }

    static void count(Bridge b, int[] pending, PreparedStatement[] all) throws SQLException {
        b.rows++;
        if (++pending[0] >= 2000)
            flush(b.real, all, pending, true);
    }

    static void flush(Connection c, PreparedStatement[] all, int[] pending, boolean force) throws SQLException {
        if (pending[0] == 0 || (!force && pending[0] < 2000))
            return;
        for (int x = 0; x < all.length; x++)
            all[x].executeBatch();
        c.commit();
        pending[0] = 0;
    }

    /** Parses a numeric id; missing or unparseable ids get the next negative synthetic one. */
    static double rid(String s, double[] synthetic) {
        if (s == null || s.equals(""))
            return (--synthetic[0]);
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return (--synthetic[0]);
        }
    }

    static String cut(String s, int max) {
        if (s == null)
            return null;
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** A view of the connection whose no-argument close() does nothing. */
    static Connection unclosable(final Connection real) {
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class[]{ Connection.class },
                new java.lang.reflect.InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("close") && (args == null || args.length == 0))
                            return null;
                        try {
                            return m.invoke(real, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                });
    }

    public static void close(Bridge b) {
        if (b == null)
            return;
        try {
            if (b.real != null)
                b.real.close();
        } catch (Exception e) {
        }
        try {
            DriverManager.getConnection(b.url + ";shutdown=true");
        } catch (SQLException e) {
        }
        deleteTree(b.dir);
    }

    static void deleteTree(File f) {
        if (f == null)
            return;
        File[] k = f.listFiles();
        for (int x = 0; k != null && x < k.length; x++)
            deleteTree(k[x]);
        f.delete();
    }

    /** Removes leftover report scratch dirs older than six hours. */
    public static void cleanup() {
        File[] kids = new File_S(StatsLog.root(), "tmp").listFiles();
        for (int x = 0; kids != null && x < kids.length; x++) {
            if (kids[x].getName().startsWith("report_") && System.currentTimeMillis() - kids[x].lastModified() > 21600000L)
                deleteTree(kids[x]);
        }
    }

    /**
     * True when SQL reports for reportName should come from the journal instead of the legacy StatsDB.
     */
    public static boolean wanted(String reportName, Properties config) {
        return usesStatsDb(reportName) && StatsLog.reportsFromLog(config) && ServerStatus.thisObj != null;
    }
}
