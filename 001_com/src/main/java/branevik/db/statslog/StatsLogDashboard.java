package branevik.db.statslog;

import branevik.handlers.Common;
import branevik.handlers.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The stats log as the user dashboard's row source. UserDashboard asks for its rows twice:
 * the first time query() notes each statement's name and parameters and answers nothing;
 * compute() then loads the journal range all of them cover into one Derby scratch database
 * (StatsLogBridge) and runs each statement's SQL file from WebInterface/Reports/dashboard/
 * on it; the second time query() hands back those rows.
 */
public class StatsLogDashboard {

	static final String SQL_DIR = "WebInterface/Reports/dashboard/";

	long now;
	/** True when the scratch database held only part of the window (stats_logging_report_max_rows). */
	public boolean partial = false;
	Vector requests = new Vector();
	Properties results = null;

	public StatsLogDashboard(long now) {
		this.now = now;
	}

	static String key(String name, Object[] values) {
		StringBuffer sb = new StringBuffer(name);
		for (int x = 0; values != null && x < values.length; x++)
			sb.append("|").append(values[x] instanceof java.util.Date ? "" + ((java.util.Date) values[x]).getTime() : "" + values[x]);
		return sb.toString();
	}

	public Vector query(String name, Object[] values) {
		if (results == null) {
			requests.addElement(new Object[] { name, values });
			return new Vector();
		}
		Vector rows = (Vector) results.get(key(name, values));
		return rows == null ? new Vector() : rows;
	}

	public void compute() throws Exception {
		long from = now, to = 0;
		for (int x = 0; x < requests.size(); x++) {
			Object[] values = (Object[]) ((Object[]) requests.elementAt(x))[1];
			for (int y = 0; values != null && y < values.length; y++) {
				if (values[y] instanceof java.util.Date) {
					from = Math.min(from, ((java.util.Date) values[y]).getTime());
					to = Math.max(to, ((java.util.Date) values[y]).getTime());
				}
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		Properties config = new Properties();
		config.put("startDate", sdf.format(new java.util.Date(from)));
		config.put("endDate", sdf.format(new java.util.Date(Math.max(from, to) + 1000)));
		results = new Properties();
		StatsLogBridge.Bridge b = StatsLogBridge.open("UserDashboard", config);
		try {
			partial = b.truncated;
			Properties sqls = new Properties();
			for (int x = 0; x < requests.size(); x++) {
				Object[] request = (Object[]) requests.elementAt(x);
				String name = (String) request[0];
				Object[] values = (Object[]) request[1];
				String k = key(name, values);
				if (results.containsKey(k))
					continue;
				if (!sqls.containsKey(name))
					sqls.put(name, sqlFor(name));
				String sql = sqls.getProperty(name);
				if (sql.equals("")) {
					partial = true;
					continue;
				}
				results.put(k, run(b, sql, values));
			}
		} finally {
			StatsLogBridge.close(b);
		}
	}

	/** The statement's SQL file; a trailing "limit ?" becomes Derby's row limit. */
	static String sqlFor(String name) {
		try {
			String sql = Common.getFileText(System.getProperty("branevik.web", "./") + SQL_DIR + name + ".sql");
			if (sql == null)
				return "";
			return sql.replaceAll("(?i)\\blimit\\s+\\?", "fetch first ? rows only");
		} catch (Exception e) {
			Log.log("REPORT", 1, "Dashboard statement " + name + " could not be read: " + e);
			return "";
		}
	}

	static Vector run(StatsLogBridge.Bridge b, String sql, Object[] values) throws Exception {
		Vector rows = new Vector();
		PreparedStatement ps = b.connection.prepareStatement(sql);
		try {
			for (int x = 0; values != null && x < values.length; x++) {
				if (values[x] instanceof java.util.Date)
					ps.setTimestamp(x + 1, new java.sql.Timestamp(((java.util.Date) values[x]).getTime()));
				else
					ps.setObject(x + 1, values[x]);
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Properties row = new Properties();
				for (int x = 1; x <= md.getColumnCount(); x++) {
					Object o = rs.getObject(x);
					if (o != null)
						row.put(md.getColumnLabel(x), o.toString());
				}
				rows.addElement(row);
			}
			rs.close();
		} finally {
			ps.close();
		}
		return rows;
	}
}
