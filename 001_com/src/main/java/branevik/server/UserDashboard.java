package branevik.server;

import java.util.Collections;

/**
 * Aggregates the SESSIONS / TRANSFERS tables into ready to render model for the
 * admin console user dashboard - KPI cards, top-N leaderboards, the traffic
 * timeline and a latest failed login feed. Every aggregate is a small bounded
 * bind parameter query (a GROUP BY / TOP-N over the SESSIONS / TRANSFERS tables).
 */
public class UserDashboard {

	/*
	 * A fully built dashboard model is cached, keyed on the window parameters, so
	 * repeated requests for the same window share one aggregation instead of
	 * multiplying the query load on the stats database.
	 */
	private static final Object CACHE_LOCK = new Object();
	private static java.util.Properties cache = new java.util.Properties();
    private static final String SQL_DIR = "WebInterface/Reports/dashboard/";
	// exclude the synthetic server group rows (job runs, password change events)
	// from the per user analytics
	private static final String USERS_ONLY = " and (SERVER_GROUP is null or SERVER_GROUP not in ('Job', 'CHANGE_PASS'))";
	private static final String DB_DATE = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Thread local row source. When set, every query is served from the in memory stats
	 * log instead of SQL - see StatsLogDashboard. Because buildFromLog runs the whole
	 * aggregation twice, the first pass only collects the statements and the parameters
	 * they were called with (the SQL files on disk stay untouched), and the second pass
	 * returns rows computed from the log as the same requests arrive again.
	 */
	private static final ThreadLocal LOG_SOURCE = new ThreadLocal();

	/**
	 * Build the per user dashboard model for a window.
	 *
	 * request params (all optional):
	 *  start_time, end_time - java epoch millis (default: last 24 h)
	 *  buckets    - timeline buckets, clamped 4..96 (default 24)
	 *  top_count  - leaderboard size, clamped 1..200 (default 20)
	 *  kpi_minutes - length of the current and previous KPI windows in minutes, at least 1 (default 60)
	 *  baseline_days - history used for the per user login baseline, clamped 1..365 (default 30)
	 *  latest_count - size of the latest failed login and largest transfer lists, clamped 1..500 (default 25)
	 *  force      - 'true' rebuilds instead of serving the cached model
	 */
	public static java.util.Properties getUserDashboard(java.util.Properties request, String site) throws Exception{
		long now = System.currentTimeMillis();
		long end =  (long)dLong(request, "end_time", now);
		long start = (long)dLong(request, "start_time", end - 86400000L);
		if(end <= start)
			end = start + 3600000L;
		int buckets = dInt(request, "buckets", 24);
		if(buckets < 4) buckets = 4;
		if(buckets > 96) buckets = 96;
		int topCount = dInt(request, "top_count", 20);
		if(topCount < 1) topCount = 1;
		if(topCount > 200) topCount = 200;
		int kpiMinutes = dInt(request, "kpi_minutes", 60);
		if(kpiMinutes < 1) kpiMinutes = 1;
		int baselineDays = dInt(request, "baseline_days", 30);
		if(baselineDays < 1) baselineDays = 1;
		if(baselineDays > 365) baselineDays = 365;
		int latestCount = dInt(request, "latest_count", 25);
		if(latestCount < 1) latestCount = 1;
		if(latestCount > 500) latestCount = 500;

		/*
		 * Cache the finished model, keyed on the window parameters. The TTL comes from
		 * branevik.user_dashboard_cache_ms (default 60000 ms); 0 disables the cache.
		 */
		boolean force = request.getProperty("force", "false").equals("true");
		long ttl = 0;
		try{ttl = Long.parseLong(System.getProperty("branevik.user_dashboard_cache_ms", "60000"));}catch(Exception e){ttl = 60000L;}
		if(ttl < 0)ttl = 0;
		boolean fromLog = branevik.db.statslog.StatsLog.reportsFromLog(request);
		/*
		 * A fixed window (start_time/end_time given) is keyed on its exact bounds, a relative
		 * window (the last N millis) only on its length.
		 */
		boolean fixed_window = request.containsKey("start_time") || request.containsKey("end_time");
		String key = (fromLog?"log|":"sql|") + (fixed_window ? (""+start+"-"+end) : ("last"+(end-start)))+"|"+buckets+"|"+topCount+"|"+kpiMinutes+"|"+latestCount+"|"+baselineDays;
		if(ttl > 0 && !force){
			synchronized(CACHE_LOCK){
				java.util.Properties hit = (java.util.Properties) cache.get(key);
				if(hit != null && (now - Long.parseLong(hit.getProperty("generated", "0"))) < ttl){
					java.util.Properties copy = (java.util.Properties) hit.clone();
					copy.put("cached", "true");
					return copy;
				}
			}
		}

		java.util.Properties out = fromLog ? buildFromLog(start, end, buckets, topCount, kpiMinutes, latestCount, baselineDays, now) : build(start, end, buckets, topCount, kpiMinutes, latestCount, baselineDays, now);
		if(ttl > 0){
			synchronized(CACHE_LOCK){
				if(cache.size() >= 200){
					// bounded so a stream of distinct ad hoc windows cannot consume memory - prune expired entries first
					java.util.Enumeration keys = cache.keys();
					while(keys.hasMoreElements()){
						Object k = keys.nextElement();
						java.util.Properties old = (java.util.Properties) cache.get(k);
						if(old == null || (now - Long.parseLong(old.getProperty("generated", "0"))) >= ttl)
							cache.remove(k);
					}
					if(cache.size() >= 200)
						cache.clear();
				}
				cache.put(key, out);
			}
		}
		java.util.Properties copy = (java.util.Properties) out.clone();
		copy.put("cached", "false");
		return copy;
	}

	/**
	 * Build the dashboard model. All statements are bind parameter (?) SQL files under
	 * WebInterface/Reports/dashboard/, written to disk from the defaults here when missing.
	 */
	private static java.util.Properties build(long start, long end, int buckets, int topCount, int kpiMinutes, int latestCount, int baselineDays, long now){
		java.util.Properties out = new java.util.Properties();
		out.put("generated", "" + now);
		out.put("windowStart", "" + start);
		out.put("windowEnd", "" + end);
		out.put("bucketMs", "" + ((end - start) / buckets));
		out.put("kpiMinutes", "" + kpiMinutes);
		out.put("baselineDays", "" + baselineDays);
		out.put("statsAvailable", statsAvailable()?"true":"false");

		// the live gauges do not need the stats database, keep them even when sql stats are off
		java.util.Properties kpis = new java.util.Properties();
		out.put("kpis", kpis);
		liveSessions(kpis);

		if(!statsAvailable()){
			// leaderboards need sql stats - hand back empty lists so the tiles stay valid
			out.put("topLoginUsers", new java.util.Vector());
			out.put("topFailedUsers", new java.util.Vector());
			out.put("topFailedIps", new java.util.Vector());
			out.put("topBytesUsers", new java.util.Vector());
			out.put("latestFailed", new java.util.Vector());
			out.put("protocols", new java.util.Vector());
			out.put("timeline", new java.util.Vector());
			return out;
		}

		long kpiMs = kpiMinutes * 60L * 1000;
		loginCounts(kpis, "", end - kpiMs, end);
		loginCounts(kpis, "Prev", end - (2 * kpiMs), end - kpiMs);
		kpis.put("activeUsers", ""+activeUsers(start, end));
		kpis.put("activeUsersPrev", ""+activeUsers(start - (end - start), start));
		transferTotals(kpis, start, end);

		java.util.Vector topLogins = topBy("logins_by_user", "select USER_NAME as \"label\", count(*) as \"value\"\r"
				+ " from SESSIONS\r"
				+ " where START_TIME >= ? and START_TIME <= ? and SUCCESS_LOGIN = 'true'" + USERS_ONLY + "\r"
				+ " group by USER_NAME\r"
				+ " order by count(*) desc\r", start, end, topCount);
		addBaseline(topLogins, start, end, baselineDays);
		out.put("topLoginUsers", topLogins);
		out.put("topFailedUsers", topBy("failed_by_user", "select USER_NAME as \"label\", count(*) as \"value\"\r"
				+ " from SESSIONS\r"
				+ " where START_TIME >= ? and START_TIME <= ? and SUCCESS_LOGIN = 'false'" + USERS_ONLY + "\r"
				+ " group by USER_NAME\r"
				+ " order by count(*) desc\r", start, end, topCount));
		out.put("topFailedIps", topBy("failed_by_ip", "select IP as \"label\", count(*) as \"value\"\r"
				+ " from SESSIONS\r"
				+ " where START_TIME >= ? and START_TIME <= ? and SUCCESS_LOGIN = 'false'" + USERS_ONLY + "\r"
				+ " group by IP\r"
				+ " order by count(*) desc\r", start, end, topCount));
		out.put("topBytesUsers", bytesByUser(start, end, topCount));
		out.put("topFolders", topFolders(start, end, topCount));
		out.put("largestTransfers", largestTransfers(start, end, latestCount));
		out.put("latestFailed", latestFailed(start, end, latestCount));
		timeline(out, start, end, buckets);
		return out;
	}

	private static void loginCounts(java.util.Properties kpis, String suffix, long start, long end){
		java.util.Vector rows = query("login_counts", "select SUCCESS_LOGIN as \"success\", count(*) as \"value\"\r"
				+ " from SESSIONS\r"
				+ " where START_TIME >= ? and START_TIME <= ?" + USERS_ONLY + "\r"
				+ " group by SUCCESS_LOGIN\r", new Object[]{new java.util.Date(start), new java.util.Date(end)});
		long ok = 0, fail = 0;
		for(int x = 0; x < rows.size(); x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			long value = num(row.getProperty("value", "0"));
			if(row.getProperty("success", "").equalsIgnoreCase("true"))
				ok += value;
			else
				fail += value;
		}
		kpis.put("loginsOk" + suffix, "" + ok);
		kpis.put("loginsFail" + suffix, "" + fail);
	}

	private static long activeUsers(long start, long end){
		java.util.Vector rows = query("active_users", "select count(distinct USER_NAME) as \"value\"\r"
				+ " from SESSIONS\r"
				+ " where START_TIME >= ? and START_TIME <= ? and SUCCESS_LOGIN = 'true'" + USERS_ONLY + "\r", new Object[]{new java.util.Date(start), new java.util.Date(end)});
		if(rows.size() == 0) return 0;
		return num(((java.util.Properties)rows.elementAt(0)).getProperty("value", "0"));
	}

	/**
	 * Throughput totals for the window, summed from the transfer rows. Rows marked to
	 * ignore their size are excluded and job / password change sessions dropped.
	 */
	private static void transferTotals(java.util.Properties kpis, long start, long end){
		java.util.Vector rows = query("transfer_totals", "select t.DIRECTION as \"direction\", count(*) as \"files\", sum(t.TRANSFER_SIZE) as \"bytes\"\r"
				+ " from TRANSFERS t, SESSIONS s\r"
				+ " where t.SESSION_RID = s.RID and t.START_TIME >= ? and t.START_TIME <= ?\r"
				+ " and (t.IGNORE_SIZE = 'N' or t.IGNORE_SIZE is null)\r"
				+ " and (s.SERVER_GROUP is null or s.SERVER_GROUP not in ('Job', 'CHANGE_PASS'))\r"
				+ " group by t.DIRECTION\r", new Object[]{new java.util.Date(start), new java.util.Date(end)});
		long bytesUp = 0, bytesDown = 0, filesUp = 0, filesDown = 0;
		for(int x = 0; x < rows.size(); x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			boolean up = row.getProperty("direction", "").toUpperCase().startsWith("UP");
			if(up){
				bytesUp += num(row.getProperty("bytes", "0"));
				filesUp += num(row.getProperty("files", "0"));
			}else{
				bytesDown += num(row.getProperty("bytes", "0"));
				filesDown += num(row.getProperty("files", "0"));
			}
		}
		kpis.put("bytesUp", "" + bytesUp);
		kpis.put("bytesDown", "" + bytesDown);
		kpis.put("filesUp", "" + filesUp);
		kpis.put("filesDown", "" + filesDown);
	}

	/**
	 * Serve the dashboard from the in memory stats log. The same build() aggregation runs
	 * twice: the first pass captures the SQL requests, the StatsLogDashboard engine computes
	 * rows for all of them, and the second pass reads those rows back instead of querying.
	 */
	private static java.util.Properties buildFromLog(long start, long end, int buckets, int topCount, int kpiMinutes, int latestCount, int baselineDays, long now) throws Exception{
		branevik.db.statslog.StatsLogDashboard source = new branevik.db.statslog.StatsLogDashboard(now);
		LOG_SOURCE.set(source);
		try{
			build(start, end, buckets, topCount, kpiMinutes, latestCount, baselineDays, now);	// pass 1: capture
			source.compute();
			java.util.Properties out = build(start, end, buckets, topCount, kpiMinutes, latestCount, baselineDays, now);	// pass 2: rows
			out.put("source", "stats_log");
			if(source.partial)out.put("partialLists", "true");	// the log source could only return partial lists
			return out;
		}finally{
			LOG_SOURCE.remove();
		}
	}

	/** First `topCount` of `sql` ordered by desc(value), as label/value Properties. */
	private static java.util.Vector topBy(String name, String sql, long start, long end, int topCount){
		java.util.Vector rows = query(name, sql, new Object[]{new java.util.Date(start), new java.util.Date(end)});
		sortByValue(rows, "value");
		java.util.Vector out = new java.util.Vector();
		for(int x = 0; x < rows.size() && x < topCount; x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			java.util.Properties item = new java.util.Properties();
			item.put("label", row.getProperty("label", "").equals("") ? "(none)" : row.getProperty("label", ""));
			item.put("value", "" + num(row.getProperty("value", "0")));
			out.addElement(item);
		}
		return out;
	}

	private static void addBaseline(java.util.Vector rows, long start, long end, int baselineDays){
		if(rows.size() == 0 && LOG_SOURCE.get() == null)
			return;
		long baselineStart = end - (baselineDays * 24L * 60L * 60L * 1000L);
		java.util.Vector history = query("logins_by_user", "select USER_NAME as \"label\", count(*) as \"value\"\r"
				+ " from SESSIONS\r"
				+ " where START_TIME >= ? and START_TIME <= ? and SUCCESS_LOGIN = 'true'" + USERS_ONLY + "\r"
				+ " group by USER_NAME\r"
				+ " order by count(*) desc\r", new Object[]{new java.util.Date(baselineStart), new java.util.Date(end)});
		java.util.Properties totals = new java.util.Properties();
		for(int x = 0; x < history.size(); x++){
			java.util.Properties row = (java.util.Properties)history.elementAt(x);
			totals.put(row.getProperty("label", ""), row.getProperty("value", "0"));
		}
		double windowDays = (end - start) / 86400000d;
		java.text.DecimalFormat two = new java.text.DecimalFormat("0.##", new java.text.DecimalFormatSymbols(java.util.Locale.US));
		for(int x = 0; x < rows.size(); x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			double total = num(totals.getProperty(row.getProperty("label", ""), "0"));
			double perDay = baselineDays > 0 ? total / baselineDays : 0;
			double expected = perDay * windowDays;
			double value = num(row.getProperty("value", "0"));
			row.put("average", two.format(perDay));
			row.put("expected", two.format(expected));
			row.put("ratio", expected > 0 ? two.format(value / expected) : "0");
		}
	}

	private static java.util.Vector bytesByUser(long start, long end, int topCount){
		java.util.Vector rows = query("bytes_by_user", "select s.USER_NAME as \"label\", t.DIRECTION as \"direction\", sum(t.TRANSFER_SIZE) as \"bytes\", count(*) as \"files\"\r"
				+ " from TRANSFERS t, SESSIONS s\r"
				+ " where t.SESSION_RID = s.RID and t.START_TIME >= ? and t.START_TIME <= ?\r"
				+ " and (t.IGNORE_SIZE = 'N' or t.IGNORE_SIZE is null)\r"
				+ " and (s.SERVER_GROUP is null or s.SERVER_GROUP not in ('Job', 'CHANGE_PASS'))\r"
				+ " group by s.USER_NAME, t.DIRECTION\r"
				+ " order by sum(t.TRANSFER_SIZE) desc\r", new Object[]{new java.util.Date(start), new java.util.Date(end)});
		// collapse the (user, direction) rows into one row per user with up/down columns
		java.util.Properties byUser = new java.util.Properties();
		java.util.Vector order = new java.util.Vector();
		for(int x = 0; x < rows.size(); x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			String label = row.getProperty("label", "");
			if(label.equals("")) label = "(none)";
			java.util.Properties item = (java.util.Properties)byUser.get(label);
			if(item == null){
				item = new java.util.Properties();
				item.put("label", label);
				item.put("up", "0");
				item.put("down", "0");
				item.put("files", "0");
				byUser.put(label, item);
				order.addElement(item);
			}
			String field = row.getProperty("direction", "").toUpperCase().startsWith("UP") ? "up" : "down";
			item.put(field, "" + (num(item.getProperty(field, "0")) + num(row.getProperty("bytes", "0"))));
			item.put("files", "" + (num(item.getProperty("files", "0")) + num(row.getProperty("files", "0"))));
		}
		for(int x = 0; x < order.size(); x++){
			java.util.Properties item = (java.util.Properties)order.elementAt(x);
			item.put("value", "" + (num(item.getProperty("up", "0")) + num(item.getProperty("down", "0"))));
		}
		sortByValue(order, "value");
		java.util.Vector out = new java.util.Vector();
		for(int x = 0; x < order.size() && x < topCount; x++)
			out.addElement(order.elementAt(x));
		return out;
	}

	/** Top transfer paths by transferred bytes; an empty path is shown as "/". */
	private static java.util.Vector topFolders(long start, long end, int topCount){
		java.util.Vector rows = query("bytes_by_folder", "select t.PATH as \"label\", sum(t.TRANSFER_SIZE) as \"value\", count(*) as \"files\"\r"
				+ " from TRANSFERS t, SESSIONS s\r"
				+ " where t.SESSION_RID = s.RID and t.START_TIME >= ? and t.START_TIME <= ?\r"
				+ " and (t.IGNORE_SIZE = 'N' or t.IGNORE_SIZE is null)\r"
				+ " and (s.SERVER_GROUP is null or s.SERVER_GROUP not in ('Job', 'CHANGE_PASS'))\r"
				+ " group by t.PATH\r"
				+ " order by sum(t.TRANSFER_SIZE) desc\r", new Object[]{new java.util.Date(start), new java.util.Date(end)});
		sortByValue(rows, "value");
		java.util.Vector out = new java.util.Vector();
		for(int x = 0; x < rows.size() && x < topCount; x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			java.util.Properties item = new java.util.Properties();
			String label = row.getProperty("label", "");
			item.put("label", label.equals("") ? "/" : label);
			item.put("value", "" + num(row.getProperty("value", "0")));
			item.put("files", "" + num(row.getProperty("files", "0")));
			out.addElement(item);
		}
		return out;
	}

	private static java.util.Vector largestTransfers(long start, long end, int count){
		java.util.Vector rows = query("largest_transfers", "select t.FILE_NAME as \"name\", t.PATH as \"path\", t.DIRECTION as \"direction\", t.TRANSFER_SIZE as \"bytes\",\r"
				+ " t.SPEED as \"speed\", t.START_TIME as \"start_time\", s.USER_NAME as \"username\"\r"
				+ " from TRANSFERS t, SESSIONS s\r"
				+ " where t.SESSION_RID = s.RID and t.START_TIME >= ? and t.START_TIME <= ?\r"
				+ " and (t.IGNORE_SIZE = 'N' or t.IGNORE_SIZE is null)\r"
				+ " and (s.SERVER_GROUP is null or s.SERVER_GROUP not in ('Job', 'CHANGE_PASS'))\r"
				+ " order by t.TRANSFER_SIZE desc limit ?\r", new Object[]{new java.util.Date(start), new java.util.Date(end), count});
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(DB_DATE, java.util.Locale.US);
		java.util.Vector out = new java.util.Vector();
		for(int x = 0; x < rows.size() && x < count; x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			java.util.Properties item = new java.util.Properties();
			item.put("name", row.getProperty("name", ""));
			item.put("path", row.getProperty("path", ""));
			item.put("username", row.getProperty("username", ""));
			item.put("direction", row.getProperty("direction", ""));
			item.put("bytes", "" + num(row.getProperty("bytes", "0")));
			item.put("speed", "" + num(row.getProperty("speed", "0")));
			item.put("time", row.getProperty("start_time", ""));
			try{
				item.put("stamp", "" + sdf.parse(row.getProperty("start_time", "")).getTime());
			}catch(Exception e){
				item.put("stamp", "0");
			}
			out.addElement(item);
		}
		return out;
	}

	private static java.util.Vector latestFailed(long start, long end, int count){
		java.util.Vector rows = query("latest_failed", "select USER_NAME as \"username\", START_TIME as \"start_time\", IP as \"ip\", SESSION as \"protocol\", SERVER_GROUP as \"server_port\"\r"
				+ " from SESSIONS\r"
				+ " where SUCCESS_LOGIN = 'false' and START_TIME >= ? and START_TIME <= ?" + USERS_ONLY + "\r"
				+ " order by START_TIME desc limit ?\r", new Object[]{new java.util.Date(start), new java.util.Date(end), count});
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(DB_DATE, java.util.Locale.US);
		java.util.Vector out = new java.util.Vector();
		for(int x = 0; x < rows.size() && x < count; x++){
			java.util.Properties row = (java.util.Properties)rows.elementAt(x);
			java.util.Properties item = new java.util.Properties();
			item.put("username", row.getProperty("username", ""));
			item.put("ip", row.getProperty("ip", ""));
			item.put("protocol", protocolOf(row.getProperty("protocol", "")));
			item.put("port", row.getProperty("server_port", ""));
			item.put("time", row.getProperty("start_time", ""));
			try{
				item.put("stamp", "" + sdf.parse(row.getProperty("start_time", "")).getTime());
			}catch(Exception e){
				item.put("stamp", "0");
			}
			out.addElement(item);
		}
		// sql already returns newest first, but keep the order guaranteed on both stat backends
		Collections.sort(out, new java.util.Comparator(){
			public int compare(Object o1, Object o2){
				long a = num(((java.util.Properties)o1).getProperty("stamp", "0"));
				long b = num(((java.util.Properties)o2).getProperty("stamp", "0"));
				return (b > a ? 1 : (b < a ? -1 : 0));
			}
		});
		return out;
	}

	/** 'SFTP:22' becomes 'SFTP' - the session column mixes protocol with port. */
	private static String protocolOf(String session){
		String text = session == null ? "" : session.trim();
		if(text.equals("")) return "";
		int colon = text.indexOf(':');
		String protocol = (colon < 0 ? text : text.substring(0, colon)).trim().toUpperCase();
		return protocol.equals("NULL") ? "" : protocol;
	}

	/**
	 * Protocols of the servers configured on this instance, used to include protocols
	 * with zero activity in the timeline mix. Tolerant of any instance state. @return upper case protocol names
	 */
	private static java.util.Vector configuredProtocols(){
		java.util.Vector out = new java.util.Vector();
		try{
			java.util.Vector servers = (java.util.Vector)branevik.server.ServerStatus.server_settings.get("server_list");
			if(servers == null) return out;
			for(int x = 0; x < servers.size(); x++){
				String type = ((java.util.Properties)servers.elementAt(x)).getProperty("serverType", "").trim().toUpperCase();
				if(!type.equals("") && !out.contains(type))
					out.addElement(type);
			}
		}catch(Exception e){
			branevik.handlers.Log.log("SERVER", 2, e);
		}
		return out;
	}

	/**
	 * Per bucket aggregates for the login / protocol timeline and the bytes-and-files timeline.
	 * Protocols are summed across the window first, the eight busiest become named rows and the
	 * rest are folded into 'Other' - this keeps the stacked chart bounded without losing totals.
	 */
	private static void timeline(java.util.Properties out, long start, long end, int buckets){
		long span = (end - start) / buckets;
		if(span <= 0) span = 1;
		java.util.Vector rowsPerBucket = new java.util.Vector();
		java.util.Vector volume = new java.util.Vector();
		java.util.Properties totals = new java.util.Properties();
		// configured protocols seed the mix with 0 so the top tiles account for every protocol the instance serves
		java.util.Vector seen = configuredProtocols();
		for(int x = 0; x < seen.size(); x++)
			totals.put(seen.elementAt(x).toString(), "0");
		for(int b = 0; b < buckets; b++){
			long from = start + (span * b);
			long to = (b == buckets - 1) ? end : from + span;
			java.util.Vector rows = query("timeline_by_protocol", "select SESSION as \"session\", SUCCESS_LOGIN as \"success\", count(*) as \"value\"\r"
					+ " from SESSIONS\r"
					+ " where START_TIME >= ? and START_TIME < ?" + USERS_ONLY + "\r"
					+ " group by SESSION, SUCCESS_LOGIN\r", new Object[]{new java.util.Date(from), new java.util.Date(to)});
			java.util.Properties bucket = new java.util.Properties();
			bucket.put("from", "" + from);
			bucket.put("to", "" + to);
			java.util.Properties counts = new java.util.Properties();
			long ok = 0, fail = 0;
			for(int x = 0; x < rows.size(); x++){
				java.util.Properties row = (java.util.Properties)rows.elementAt(x);
				String protocol = protocolOf(row.getProperty("session", row.getProperty("protocol", "")));
				if(protocol.equals(""))
					protocol = "Unknown";
				long value = num(row.getProperty("value", "0"));
				if(row.getProperty("success", "").equalsIgnoreCase("true"))
					ok += value;
				else
					fail += value;
				counts.put(protocol, "" + (num(counts.getProperty(protocol, "0")) + value));
				totals.put(protocol, "" + (num(totals.getProperty(protocol, "0")) + value));
				if(!seen.contains(protocol))
					seen.addElement(protocol);
			}
			bucket.put("ok", "" + ok);
			bucket.put("fail", "" + fail);
			bucket.put("counts", counts);
			rowsPerBucket.addElement(bucket);

			// throughput per bucket for the second timeline chart
			java.util.Vector moved = query("volume_by_bucket", "select t.DIRECTION as \"direction\", sum(t.TRANSFER_SIZE) as \"bytes\", count(*) as \"files\"\r"
					+ " from TRANSFERS t, SESSIONS s\r"
					+ " where t.SESSION_RID = s.RID and t.START_TIME >= ? and t.START_TIME < ?\r"
					+ " and (t.IGNORE_SIZE = 'N' or t.IGNORE_SIZE is null)\r"
					+ " and (s.SERVER_GROUP is null or s.SERVER_GROUP not in ('Job', 'CHANGE_PASS'))\r"
					+ " group by t.DIRECTION\r", new Object[]{new java.util.Date(from), new java.util.Date(to)});
			java.util.Properties slice = new java.util.Properties();
			slice.put("from", "" + from);
			slice.put("to", "" + to);
			long up = 0, down = 0, files = 0;
			for(int x = 0; x < moved.size(); x++){
				java.util.Properties row = (java.util.Properties)moved.elementAt(x);
				files += num(row.getProperty("files", "0"));
				if(row.getProperty("direction", "").toUpperCase().startsWith("UP"))
					up += num(row.getProperty("bytes", "0"));
				else
					down += num(row.getProperty("bytes", "0"));
			}
			slice.put("up", "" + up);
			slice.put("down", "" + down);
			slice.put("files", "" + files);
			volume.addElement(slice);
		}
		out.put("volume", volume);

		// pick the top protocols, fold the rest into 'Other' and fill zeros so the chart keeps stable series
		java.util.Vector ranked = new java.util.Vector();
		for(int x = 0; x < seen.size(); x++){
			java.util.Properties item = new java.util.Properties();
			item.put("label", seen.elementAt(x).toString());
			item.put("value", totals.getProperty(seen.elementAt(x).toString(), "0"));
			ranked.addElement(item);
		}
		sortByValue(ranked, "value");
		java.util.Vector protocols = new java.util.Vector();
		for(int x = 0; x < ranked.size() && x < 8; x++)
			protocols.addElement(((java.util.Properties)ranked.elementAt(x)).getProperty("label", ""));
		java.util.Vector timeline = new java.util.Vector();
		for(int b = 0; b < rowsPerBucket.size(); b++){
			java.util.Properties bucket = (java.util.Properties)rowsPerBucket.elementAt(b);
			java.util.Properties counts = (java.util.Properties)bucket.remove("counts");
			java.util.Vector series = new java.util.Vector();
			long other = 0;
			java.util.Enumeration keys = counts.keys();
			while(keys.hasMoreElements()){
				String protocol = keys.nextElement().toString();
				if(!protocols.contains(protocol))
					other += num(counts.getProperty(protocol, "0"));
			}
			for(int x = 0; x < protocols.size(); x++){
				java.util.Properties pair = new java.util.Properties();
				pair.put("key", protocols.elementAt(x).toString());
				pair.put("value", counts.getProperty(protocols.elementAt(x).toString(), "0"));
				series.addElement(pair);
			}
			if(ranked.size() > protocols.size()){
				java.util.Properties pair = new java.util.Properties();
				pair.put("key", "Other");
				pair.put("value", "" + other);
				series.addElement(pair);
			}
			bucket.put("series", series);
			timeline.addElement(bucket);
		}
		if(ranked.size() > protocols.size())
			protocols.addElement("Other");
		out.put("protocols", protocols);
		out.put("timeline", timeline);
	}

	/** Live gauges from the in memory session list - no database involved. */
	private static void liveSessions(java.util.Properties kpis){
		int sessions = 0;
		java.util.Vector names = new java.util.Vector();
		try{
			java.util.Vector user_list = (java.util.Vector)branevik.server.ServerStatus.server_info.get("user_list");
			if(user_list != null){
				for(int x = 0; x < user_list.size(); x++){
					java.util.Properties item = (java.util.Properties)user_list.elementAt(x);
					sessions++;
					String name = item.getProperty("user_name", "");
					if(!name.equals("") && !names.contains(name))
						names.addElement(name);
				}
			}
		}catch(Exception e){
			branevik.handlers.Log.log("SERVER", 2, e);
		}
		kpis.put("sessionsNow", "" + sessions);
		kpis.put("usersNow", "" + names.size());
	}

	/**
	 * The session/transfer aggregates are backed by whichever stats source is available: the in
	 * memory stats log source when it serves reports (the query methods then compute rows from
	 * the log via LOG_SOURCE instead of issuing SQL), otherwise the sql StatTools pool, available
	 * only while sql stats are enabled. The live gauges keep working either way because they read
	 * the in memory session list and not the database.
	 */
	private static boolean statsAvailable(){
		if(LOG_SOURCE.get() != null) return true;	// log backed dashboard - always servable
		try{
			if(branevik.server.ServerStatus.BG("disable_stats"))
				return false;
			return branevik.server.ServerStatus.thisObj.statTools != null;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Read the statement text for a widget and run it. The dashboard SQL files in
	 * WebInterface/Reports/dashboard/ are canonical - edit a file there to change what a
	 * widget queries. The copy bundled here is only a fallback, used (and written to disk)
	 * when the file is missing or empty.
	 */
	private static java.util.Vector query(String name, String defaultSql, Object[] values){
		branevik.db.statslog.StatsLogDashboard source = (branevik.db.statslog.StatsLogDashboard) LOG_SOURCE.get();
		if(source != null) return source.query(name, values);
		String sql = defaultSql;
		try{
			String path = System.getProperty("branevik.web") + SQL_DIR + name + ".sql";
			String tmp = branevik.handlers.Common.getFileText(path);
			if(tmp != null && !tmp.trim().equals(""))
				sql = tmp;
			else{
				try{
					new java.io.File(path).getParentFile().mkdirs();
				}catch(Exception e2){
				}
				branevik.handlers.Common.setFileText(defaultSql, path);
			}
		}catch(Exception e){
			branevik.handlers.Log.log("REPORT", 2, e);
		}
		try{
			return branevik.server.ServerStatus.thisObj.statTools.executeSqlQuery_mem(sql, values, false, new java.util.Properties());
		}catch(Exception e){
			branevik.handlers.Log.log("REPORT", 1, e);
			return new java.util.Vector();
		}
	}

	/** Sorts rows by a numeric field, largest first, so the leaderboards are ordered on every backend. */
	private static void sortByValue(final java.util.Vector rows, final String field){
		try{
			Collections.sort(rows, new java.util.Comparator(){
				public int compare(Object o1, Object o2){
					long a = num(((java.util.Properties)o1).getProperty(field, "0"));
					long b = num(((java.util.Properties)o2).getProperty(field, "0"));
					return (b > a ? 1 : (b < a ? -1 : 0));
				}
			});
		}catch(Exception e){
			branevik.handlers.Log.log("REPORT", 2, e);
		}
	}

	private static long num(String value){
		try{
			return (long)Double.parseDouble(value.trim());
		}catch(Exception e){
			return 0;
		}
	}

	private static long dLong(java.util.Properties request, String key, long fallback){
		try{
			return Long.parseLong(request.getProperty(key, "" + fallback).trim());
		}catch(Exception e){
			return fallback;
		}
	}

	private static int dInt(java.util.Properties request, String key, int fallback){
		return (int)dLong(request, key, fallback);
	}
}
