package branevik.db.statslog;

import com.branevik.client.File_S;

import branevik.handlers.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hourly rollups kept per day, purged day by day.
 *
 * Maintained incrementally. An event touches only its in-memory hour bucket
 * (O(1)); the periodic checkpoint folds the bucket into the day's .rh file.
 * Complete days are compacted once into a .rd file that then serves queries
 * directly. One event is counted in exactly one rollup group, so summing any
 * dimension reproduces the event total.
 */
public class StatsLogRollups {
  static final long HOUR = 60L * 60L * 1000L;
  static final char SEP = '\u0001';
  static final String HOURLY = ".rh";
  static final String DAILY = ".rd";
  static final String STALE = ".stale";
  // granularity of the on-disk state: a day file is appended frame by
  // frame, so recovery truncates at a frame boundary
  static final int ROWS_PER_FRAME = 40000;

  final File_S dir;
  final Object deltaLock = new Object();
  final Object fileLock = new Object();
  HashMap delta = new HashMap(); // hourStart Long -> key -> long[count,bytes,ms]
  HashMap pending = null; // snapshot currently being folded
  int deltaRows = 0;

  volatile long committedW = 0;

  public StatsLogRollups(File_S root) {
    dir = new File_S(root, "rollups");
  }

  // ---- keys ----

  public static String key(String type, String outcome, String user, String protocol, String group, String ip) {
    StringBuffer sb = new StringBuffer(64);
    sb.append(type).append(SEP).append(outcome).append(SEP).append(user).append(SEP).append(protocol).append(SEP).append(group).append(SEP).append(ip);
    return sb.toString();
  }

  public static String[] splitKey(String k) {
    String[] parts = new String[6];
    int start = 0;
    for (int x = 0; x < 5; x++) {
      int end = k.indexOf(SEP, start);
      if (end < 0) {
        parts[x] = k.substring(start);
        for (int y = x + 1; y < 6; y++)
          parts[y] = "";
        return parts;
      }
      parts[x] = k.substring(start, end);
      start = end + 1;
    }
    parts[5] = k.substring(start);
    return parts;
  }

  public static long hourOf(long ts) {
    long m = ts % HOUR;
    if (m < 0)
      m += HOUR;
    return ts - m;
  }

  // ---- ingest ----

  public void add(StatsLogEvent e) {
    if ("meta".equals(e.type))
      return;
    String outcome = e.get("outcome");
    if (outcome.length() == 0)
      outcome = "ok";
    // the ip is part of the key only for login events
    String ip = "login".equals(e.type) ? e.get("ip") : "";
    String k = key(e.type, outcome, e.get("user").toLowerCase(), e.get("protocol"), e.get("group"), ip);
    long bytes = ("upload".equals(e.type) || "download".equals(e.type) || "job_item".equals(e.type)) ? Math.max(0, e.getLong("size")) : 0;
    long start = e.getLong("start");
    long end = e.getLong("end");
    long dur = (start > 0 && end >= start) ? (end - start) : 0;
    Long hour = new Long(hourOf(e.ts));
    synchronized (deltaLock) {
      HashMap rows = (HashMap) delta.get(hour);
      if (rows == null) {
        rows = new HashMap();
        delta.put(hour, rows);
      }
      long[] m = (long[]) rows.get(k);
      if (m == null) {
        m = new long[3];
        rows.put(k, m);
        deltaRows++;
      }
      m[0]++;
      m[1] += bytes;
      m[2] += dur;
    }
  }

  public int deltaRows() {
    synchronized (deltaLock) {
      return deltaRows;
    }
  }

  public long committed() {
    return committedW;
  }

  // ---- storage ----

  File_S dayFile(String dayKey, String ext) {
    return new File_S(new File_S(dir, dayKey.substring(0, 4)), dayKey + ext);
  }

  /**
   * Folds the delta snapshot into the per-day files. The snapshot stays
   * queryable in memory until the checkpoint file commits it; a crash at
   * any point leaves files the checkpoint does not claim, and recover()
   * truncates them back.
   */
  public void checkpoint(long w) throws IOException {
    synchronized (fileLock) {
      if (new File_S(dir, "checkpoint.intent").exists())
        recoverIntent(committedW);
    }
    HashMap toWrite;
    synchronized (deltaLock) {
      toWrite = delta;
      pending = toWrite;
      delta = new HashMap();
      deltaRows = 0;
    }
    synchronized (fileLock) {
      // bucket by day
      HashMap byDay = new HashMap();
      Iterator it = toWrite.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry en = (Map.Entry) it.next();
        String d = StatsLogJournal.dayKey((Long) en.getKey());
        ArrayList hours = (ArrayList) byDay.get(d);
        if (hours == null) {
          hours = new ArrayList();
          byDay.put(d, hours);
        }
        hours.add(en);
      }
      ArrayList files = new ArrayList(byDay.keySet());
      try {
        dir.mkdirs();
        writeIntent(w, files);
        for (int x = 0; x < files.size(); x++) {
          String d = (String) files.get(x);
          HashMap dayMap = new HashMap();
          ArrayList hours = (ArrayList) byDay.get(d);
          for (int h = 0; h < hours.size(); h++) {
            Map.Entry en = (Map.Entry) hours.get(h);
            dayMap.put(en.getKey(), en.getValue());
          }
          writeFrames(dayFile(d, HOURLY), true, dayMap, w);
          // the hourly file changed under a compacted .rd, so the compacted
          // file is stale until the day is compacted again
          File_S daily = dayFile(d, DAILY);
          if (daily.exists() && !daily.delete())
            writeText(dayFile(d, STALE), "1");
        }
        writeText(new File_S(dir, "checkpoint"), String.valueOf(w));
        new File_S(dir, "checkpoint.intent").delete();
        committedW = w;
        synchronized (deltaLock) {
          pending = null;
        }
      } catch (IOException e) {
        // files may be half written: truncate back to the old commit point
        // now. The snapshot returns to the delta so queries stay right and
        // the next attempt retries.
        try {
          recoverIntent(committedW);
        } catch (IOException ee) {
          Log.log("STATISTICS", 0, ee);
        }
        synchronized (deltaLock) {
          merge(delta, toWrite);
          deltaRows = countRows(delta);
          pending = null;
        }
        throw e;
      }
    }
  }

  static void merge(HashMap into, HashMap from) {
    Iterator it = from.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry en = (Map.Entry) it.next();
      HashMap rows = (HashMap) into.get(en.getKey());
      if (rows == null) {
        rows = new HashMap();
        into.put(en.getKey(), rows);
      }
      Iterator r = ((HashMap) en.getValue()).entrySet().iterator();
      while (r.hasNext()) {
        Map.Entry re = (Map.Entry) r.next();
        long[] add = (long[]) re.getValue();
        long[] m = (long[]) rows.get(re.getKey());
        if (m == null)
          rows.put(re.getKey(), add.clone());
        else
          for (int x = 0; x < 3; x++)
            m[x] += add[x];
      }
    }
  }

  static int countRows(HashMap map) {
    int n = 0;
    Iterator it = map.values().iterator();
    while (it.hasNext())
      n += ((HashMap) it.next()).size();
    return n;
  }

  /**
   * Writes hour→row buckets as frames after the 8-byte header and fsyncs
   * before returning. Append mode starts a fresh file when the target is
   * missing, so a single write path serves both the first checkpoint of a
   * day and every one after it.
   */
  void writeFrames(File_S f, boolean append, HashMap map, long w) throws IOException {
    f.getParentFile().mkdirs();
    // start a fresh file when not appending, or when the file is missing or
    // shorter than its header
    boolean fresh = !append || !f.exists();
    if (!fresh && f.length() < 8) {
      fresh = true;
    }
    FileOutputStream out = new FileOutputStream(f, !fresh);
    try {
      if (fresh)
        StatsLogFormat.writeHeader(out, StatsLogFormat.MAGIC_ROLLUP);
      StatsLogFormat.Buf rows = new StatsLogFormat.Buf();
      StatsLogFormat.Buf payload = new StatsLogFormat.Buf();
      StatsLogFormat.Buf framed = new StatsLogFormat.Buf();
      int n = 0;
      Iterator it = map.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry en = (Map.Entry) it.next();
        long hour = ((Long) en.getKey()).longValue();
        Iterator r = ((HashMap) en.getValue()).entrySet().iterator();
        while (r.hasNext()) {
          Map.Entry re = (Map.Entry) r.next();
          long[] m = (long[]) re.getValue();
          rows.writeLong(hour);
          rows.writeString((String) re.getKey());
          rows.writeVarLong(m[0]);
          rows.writeVarLong(m[1]);
          rows.writeVarLong(m[2]);
          n++;
          if (n == ROWS_PER_FRAME) {
            emitFrame(out, rows, n, w, payload, framed);
            n = 0;
          }
        }
      }
      if (n > 0)
        emitFrame(out, rows, n, w, payload, framed);
      out.getFD().sync();
    } finally {
      out.close();
    }
  }

  static void emitFrame(FileOutputStream out, StatsLogFormat.Buf rows, int n, long w, StatsLogFormat.Buf payload, StatsLogFormat.Buf framed) throws IOException {
    payload.reset();
    payload.writeLong(w);
    payload.writeVarLong(n);
    payload.write(rows.b, 0, rows.len);
    framed.reset();
    StatsLogFormat.frame(payload, framed);
    out.write(framed.b, 0, framed.len);
    rows.reset();
  }

  void writeIntent(long w, ArrayList days) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append(w).append('\n');
    for (int x = 0; x < days.size(); x++)
      sb.append((String) days.get(x)).append('\n');
    writeText(new File_S(dir, "checkpoint.intent"), sb.toString());
  }

  static void writeText(File_S f, String s) throws IOException {
    File_S tmp = new File_S(f.getPath() + ".tmp");
    FileOutputStream out = new FileOutputStream(tmp);
    try {
      out.write(StatsLogFormat.utf8(s));
      out.getFD().sync();
    } finally {
      out.close();
    }
    replace(tmp, f);
  }

  static void replace(File_S tmp, File_S dest) throws IOException {
    try {
      Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static String readText(File_S f) throws IOException {
    BufferedReader br = new BufferedReader(new FileReader(f));
    try {
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = br.readLine()) != null)
        sb.append(line).append('\n');
      return sb.toString();
    } finally {
      br.close();
    }
  }

  /**
   * Truncates rollup files back to the last commit point.
   */
  public long recover() throws IOException {
    synchronized (fileLock) {
      File_S cp = new File_S(dir, "checkpoint");
      committedW = 0;
      if (cp.exists()) {
        try {
          committedW = Long.parseLong(readText(cp).trim());
        } catch (NumberFormatException e) {
          Log.log("STATISTICS", 0, "STATS_LOG: unreadable rollup checkpoint, rollups will be rebuilt from the journal where it still exists");
        }
      }
      recoverIntent(committedW);
      return committedW;
    }
  }

  public long checkpointTime() {
    return new File_S(dir, "checkpoint").lastModified();
  }

  public boolean hasFiles() {
    return listDays().size() > 0;
  }

  /**
   * Renames the whole rollup directory aside so the rollups can be rebuilt
   * from the journal; the old files stay parked for inspection.
   */
  public void moveAside() throws IOException {
    synchronized (fileLock) {
      File_S aside = new File_S(dir.getPath() + ".old" + System.currentTimeMillis());
      if (!dir.renameTo(aside))
        throw new IOException("could not move " + dir + " aside");
      Log.log("STATISTICS", 0, "STATS_LOG: rollups without a checkpoint were moved to " + aside + " and are rebuilt from the journal");
    }
  }

  /**
   * Reads the commit point without a recovery pass, leaving the files
   * untouched.
   */
  public void recoverReadOnly() throws IOException {
    File_S cp = new File_S(dir, "checkpoint");
    try {
      committedW = cp.exists() ? Long.parseLong(readText(cp).trim()) : 0;
    } catch (NumberFormatException e) {
      committedW = 0;
    }
  }

  void recoverIntent(long committed) throws IOException {
    File_S intent = new File_S(dir, "checkpoint.intent");
    if (!intent.exists())
      return;
    ArrayList days = new ArrayList();
    long w;
    try {
      String[] lines = readText(intent).split("\n");
      w = Long.parseLong(lines[0].trim());
      for (int x = 1; x < lines.length; x++)
        days.add(lines[x].trim());
    } catch (Exception e) {
      w = Long.MAX_VALUE;
      ArrayList all = listDays();
      for (int x = Math.max(0, all.size() - 3); x < all.size(); x++)
        days.add(all.get(x));
    }
    if (w <= committed) {
      intent.delete();
      return;
    }
    for (int x = 0; x < days.size(); x++) {
      String d = (String) days.get(x);
      if (d.length() != 8)
        continue;
      File_S f = dayFile(d, HOURLY);
      if (!f.exists())
        continue;
      // find the last frame at or below the commit point and cut behind it
      long cut = -1;
      InputStream in = new BufferedInputStream(new FileInputStream(f), 64 * 1024);
      try {
        byte[] h = new byte[8];
        if (!StatsLogJournal.readFully(in, h))
          continue;
        StatsLogFormat.FrameReader r = new StatsLogFormat.FrameReader(in, 8L);
        long before = r.good();
        for (int len; (len = r.next()) > 0;) {
          long fw = new StatsLogFormat.In(r.buffer(), 0, len).readLong();
          if (fw > committed) {
            cut = before;
            break;
          }
          before = r.good();
        }
        if (cut < 0 && r.corrupt)
          cut = r.good();
      } finally {
        in.close();
      }
      if (cut >= 0) {
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        try {
          raf.setLength(cut);
        } finally {
          raf.close();
        }
      }
    }
    intent.delete();
  }

  // ---- queries ----

  public interface RowVisitor {
    void row(long hour, String key, long count, long bytes, long durationMs);
  }

  void readFile(File_S f, long fromHour, long toHour, long w, RowVisitor v) throws IOException {
    if (!f.exists())
      return;
    InputStream in = new BufferedInputStream(new FileInputStream(f), 64 * 1024);
    try {
      byte[] h = new byte[8];
      if (!StatsLogJournal.readFully(in, h) || !StatsLogFormat.checkHeader(h, StatsLogFormat.MAGIC_ROLLUP))
        return;
      StatsLogFormat.FrameReader r = new StatsLogFormat.FrameReader(in, 8L);
      for (int len; (len = r.next()) > 0;) {
        StatsLogFormat.In p = new StatsLogFormat.In(r.buffer(), 0, len);
        long fw = p.readLong();
        if (fw > w)
          return;
        long n = p.readVarLong();
        for (long x = 0; x < n; x++) {
          long hour = p.readLong();
          String k = p.readString();
          long c = p.readVarLong();
          long b = p.readVarLong();
          long d = p.readVarLong();
          if (hour >= fromHour && hour < toHour)
            v.row(hour, k, c, b, d);
        }
      }
    } finally {
      in.close();
    }
  }

  /**
   * Feeds all rows whose hour is in [hourOf(fromTs), toTs) to the visitor.
   * A day fully inside the range is read from its compacted file when that
   * is current, other days from the hourly file; the in-memory rows follow.
   */
  public void query(long fromTs, long toTs, RowVisitor v) throws IOException {
    long fromHour = hourOf(fromTs);
    long toHour = toTs;
    HashMap mem = new HashMap();
    long w;
    synchronized (fileLock) {
      synchronized (deltaLock) {
        merge(mem, delta);
        if (pending != null)
          merge(mem, pending);
      }
      w = committedW;
    }
    ArrayList days = listDays();
    for (int x = 0; x < days.size(); x++) {
      String d = (String) days.get(x);
      long ds = StatsLogJournal.dayStart(d);
      long de = ds + 86400000L;
      if (de <= fromHour || ds >= toHour)
        continue;
      File_S daily = dayFile(d, DAILY);
      File_S hourly = dayFile(d, HOURLY);
      if (ds >= fromHour && de <= toHour && daily.exists() && !dayFile(d, STALE).exists())
        readFile(daily, ds, de, w, v);
      else
        readFile(hourly, fromHour, toHour, w, v);
    }
    Iterator it = mem.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry en = (Map.Entry) it.next();
      long hour = ((Long) en.getKey()).longValue();
      if (hour < fromHour || hour >= toHour)
        continue;
      Iterator r = ((HashMap) en.getValue()).entrySet().iterator();
      while (r.hasNext()) {
        Map.Entry re = (Map.Entry) r.next();
        long[] m = (long[]) re.getValue();
        v.row(hour, (String) re.getKey(), m[0], m[1], m[2]);
      }
    }
  }

  // ---- day maintenance ----

  public ArrayList listDays() {
    ArrayList days = new ArrayList();
    File[] years = dir.listFiles();
    if (years == null)
      return days;
    for (int y = 0; y < years.length; y++) {
      String[] files = years[y].list();
      if (files == null)
        continue;
      for (int x = 0; x < files.length; x++) {
        String n = files[x];
        if (n.length() == 8 + HOURLY.length() && (n.endsWith(HOURLY) || n.endsWith(DAILY))) {
          String k = n.substring(0, 8);
          if (!days.contains(k))
            days.add(k);
        }
      }
    }
    Collections.sort(days);
    return days;
  }

  /**
   * Days before today whose hourly file has no current compacted .rd.
   */
  public ArrayList daysNeedingCompaction(String today) {
    ArrayList out = new ArrayList();
    ArrayList days = listDays();
    for (int x = 0; x < days.size(); x++) {
      String d = (String) days.get(x);
      if (d.compareTo(today) >= 0)
        continue;
      File_S hourly = dayFile(d, HOURLY);
      File_S daily = dayFile(d, DAILY);
      if (hourly.exists() && (!daily.exists() || dayFile(d, STALE).exists()))
        out.add(d);
    }
    return out;
  }

  /**
   * Rewrites the day's hourly file with one row per hour and key, and writes
   * the compacted .rd holding the whole day in a single bucket at the day's
   * start, so later queries read whole-day granularity from one small file.
   */
  public void compact(String d) throws IOException {
    synchronized (fileLock) {
      File_S hourly = dayFile(d, HOURLY);
      if (!hourly.exists())
        return;
      final HashMap merged = new HashMap();
      final HashMap dayRows = new HashMap();
      final Long dayStart = new Long(StatsLogJournal.dayStart(d));
      long stamp = newestFrame(hourly);
      readFile(hourly, Long.MIN_VALUE, Long.MAX_VALUE, committedW, new RowVisitor() {
        public void row(long hour, String key, long c, long b, long ms) {
          add(merged, new Long(hour), key, c, b, ms);
          add(dayRows, dayStart, key, c, b, ms);
        }
      });
      // write complete replacements next to the originals, fsync, then commit
      File_S tmp = new File_S(hourly.getPath() + ".tmp");
      writeFrames(tmp, false, merged, stamp);
      replace(tmp, hourly);
      tmp = new File_S(dayFile(d, DAILY).getPath() + ".tmp");
      writeFrames(tmp, false, dayRows, stamp);
      replace(tmp, dayFile(d, DAILY));
      dayFile(d, STALE).delete();
    }
  }

  static void add(HashMap map, Long hour, String key, long c, long b, long ms) {
    HashMap rows = (HashMap) map.get(hour);
    if (rows == null) {
      rows = new HashMap();
      map.put(hour, rows);
    }
    long[] m = (long[]) rows.get(key);
    if (m == null) {
      m = new long[3];
      rows.put(key, m);
    }
    m[0] += c;
    m[1] += b;
    m[2] += ms;
  }

  long newestFrame(File_S f) throws IOException {
    long newest = 0;
    InputStream in = new BufferedInputStream(new FileInputStream(f), 64 * 1024);
    try {
      byte[] h = new byte[8];
      if (!StatsLogJournal.readFully(in, h))
        return 0;
      StatsLogFormat.FrameReader r = new StatsLogFormat.FrameReader(in, 8L);
      for (int len; (len = r.next()) > 0;) {
        long fw = new StatsLogFormat.In(r.buffer(), 0, len).readLong();
        if (fw <= committedW)
          newest = Math.max(newest, fw);
      }
    } finally {
      in.close();
    }
    return newest;
  }

  public int purgeBefore(String cutoffDay) {
    int removed = 0;
    synchronized (fileLock) {
      ArrayList days = listDays();
      for (int x = 0; x < days.size(); x++) {
        String d = (String) days.get(x);
        if (d.compareTo(cutoffDay) >= 0)
          continue;
        if (dayFile(d, HOURLY).delete())
          removed++;
        if (dayFile(d, DAILY).delete())
          removed++;
        dayFile(d, STALE).delete();
      }
    }
    return removed;
  }
}
