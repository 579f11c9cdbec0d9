package branevik.db.statslog;

import com.branevik.client.File_S;

import branevik.handlers.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Day-partitioned on-disk layout of the log area, one directory per year under {root}/events:

        events/
            yyyy/
                yyyyMMdd.log       - the day being written (raw framed events)
                yyyyMMdd.slz       - the same day once sealed, block-compressed
                yyyyMMdd-2.slz     - a further seal of a day that already has a sealed file.
   Sealing never overwrites an existing file: it writes the next free -N file instead, and all of a
   day's sealed files are read by a scan.
        */
public class StatsLogJournal {
	static final long DAY = 86400000L;
	/** query window boundaries map to "everything" at the extremes */
	static final long YEAR_3000 = 32503680000000L;
	static final int BLOCK_RAW = 64 * 1024;
	static final int BLOCK_HEADER = 48;
	static final String RAW = ".log";
	static final String SEALED = ".slz";

	final File_S dir;
	volatile String day = null;
	FileChannel channel = null;
	RandomAccessFile raf = null;
	long lastIdInFile = 0L;

	public StatsLogJournal(File_S root) {
		dir = new File_S(root, "events");
	}

	public static String dayKey(long ts) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(ts);
		int v = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		return String.valueOf(v);
	}

	public static long dayStart(String dayKey) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Integer.parseInt(dayKey.substring(0, 4)), Integer.parseInt(dayKey.substring(4, 6)) - 1, Integer.parseInt(dayKey.substring(6, 8)));
		return c.getTimeInMillis();
	}

	File_S dayFile(String dayKey, String ext) {
		return new File_S(new File_S(dir, dayKey.substring(0, 4)), dayKey + ext);
	}

	/** every sealed file for a day ([day].slz plus any -N splits), in order */
	ArrayList sealedFiles(String dayKey) {
		ArrayList out = new ArrayList();
		File_S first = dayFile(dayKey, SEALED);
		if (first.exists()) out.add(first);
		// scan the suffixes in order and stop at the first gap
		for (int n = 2; n < 1000; n++) {
			File_S f = dayFile(dayKey, "-" + n + SEALED);
			if (!f.exists()) break;
			out.add(f);
		}
		return out;
	}

	/** the day a file name belongs to, or null if it isn't ours */
	static String dayOfName(String name) {
		if (name.length() < 12) return null;
		if (!name.endsWith(RAW) && !name.endsWith(SEALED)) return null;
		for (int x = 0; x < 8; x++) {
			if (!Character.isDigit(name.charAt(x))) return null;
		}
		String rest = name.substring(8, name.length() - 4);
		if (rest.length() > 0 && !rest.matches("-[0-9]+")) return null;
		return name.substring(0, 8);
	}

	/** Opens (creating) the raw file for the given UTC day key and seeks to its end. Returns the largest
	    event id found in the file. A torn/corrupt tail is truncated off; an unreadable header moves the
	    file aside to .bad and starts it over. */
	public long open(String dayKey) throws IOException {
		close();
		File_S f = dayFile(dayKey, RAW);
		f.getParentFile().mkdirs();
		lastIdInFile = 0L;
		long good = (f.exists() && f.length() >= 8L) ? recover(f) : 0L;
		try {
		if (good > 0L) {
			raf = new RandomAccessFile(f, "rw");
			if (raf.length() > good) {
				raf.setLength(good);
				Log.log("STATISTICS", 0, "STATS_LOG: truncated a torn tail in " + f + " at " + good);
			}
			raf.seek(good);
		} else {
			// new file or one that never got its header written: start it over
			raf = new RandomAccessFile(f, "rw");
			raf.setLength(0L);
			byte[] h = new byte[8];
			System.arraycopy(StatsLogFormat.MAGIC_RAW, 0, h, 0, 4);
			h[7] = 1;
			raf.write(h);
		}
		} catch (IOException e) {
			if (raf != null) raf.close();
			raf = null;
			throw e;
		}
		channel = raf.getChannel();
		day = dayKey;
		return lastIdInFile;
	}

	/** Scans the file, returns the byte length of the healthy prefix and records the largest event id
	    seen. The scan stops at the first frame that does not decode, so neither the prefix nor the id
	    counter is advanced past it. The caller truncates the file at the returned length. */
	long recover(File_S f) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(f), 64 * 1024);
		try {
			byte[] h = new byte[8];
			if (in.read(h) != h.length || !StatsLogFormat.checkHeader(h, StatsLogFormat.MAGIC_RAW)) {
				in.close();
				File_S bad = new File_S(f.getPath() + ".bad" + System.currentTimeMillis());
				f.renameTo(bad);
				Log.log("STATISTICS", 0, "STATS_LOG: unreadable header, moved aside to " + bad);
				return 0L; // 0 = recreate empty
			}
			StatsLogFormat.FrameReader r = new StatsLogFormat.FrameReader(in, 8L);
			int len;
			while ((len = r.next()) > 0) {
				try {
					lastIdInFile = Math.max(lastIdInFile, StatsLogFormat.decodeEvent(r.buffer(), 0, len).id);
				} catch (IOException e) {
					break;
				}
			}
			return r.good();
		} finally {
			in.close();
		}
	}

	public String currentDay() {
		return day;
	}

	/** writes all of the framed bytes at the current position */
	public void write(StatsLogFormat.Buf framed) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(framed.b, 0, framed.len);
		while (bb.hasRemaining())
			channel.write(bb);
	}

	public void force() throws IOException {
		if (channel != null) channel.force(false); // data only, no metadata
	}

	public void close() throws IOException {
		if (channel != null) {
			try {
				channel.force(false);
			} finally {
				raf.close();
				channel = null;
				raf = null;
				day = null;
			}
		}
	}

	/** day keys that have any file (raw and/or sealed), ascending */
	public ArrayList listDays() {
		ArrayList days = new ArrayList();
		File[] years = dir.listFiles();
		if (years == null) return days;
		for (int y = 0; y < years.length; y++) {
			File[] files = years[y].listFiles();
			if (files == null) continue;
			for (int x = 0; x < files.length; x++) {
				String k = dayOfName(files[x].getName());
				if (k != null && !days.contains(k)) days.add(k);
			}
		}
		Collections.sort(days);
		return days;
	}

	/** Writes this day's sealed file(s): one [day].slz, or [day]-2.slz / [day]-3.slz / ... when [day].slz
	    already exists. Removes the .log only after the sealed file hit disk and was renamed into place. */
	public void seal(String dayKey) throws IOException {
		File_S raw = dayFile(dayKey, RAW);
		if (!raw.exists()) return;
		File_S sealed = dayFile(dayKey, SEALED);
		int n = 2;
		while (sealed.exists()) {
			sealed = dayFile(dayKey, "-" + n + SEALED);
			n++;
		}
		File_S tmp = new File_S(sealed.getPath() + ".tmp");
		InputStream in = null;
		FileOutputStream out = null;
		Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
		long events = 0L;
		try {
			in = new BufferedInputStream(new FileInputStream(raw), 64 * 1024);
			out = new FileOutputStream(tmp);
			byte[] h = new byte[8];
			if (in.read(h) != h.length || !StatsLogFormat.checkHeader(h, StatsLogFormat.MAGIC_RAW)) {
				// nothing recoverable: drop the temp file and move the raw file aside
				in.close();
				in = null;
				out.close();
				out = null;
				tmp.delete();
				File_S bad = new File_S(raw.getPath() + ".bad" + System.currentTimeMillis());
				raw.renameTo(bad);
				Log.log("STATISTICS", 0, "STATS_LOG: " + raw + " has no readable header, moved aside to " + bad);
				return;
			}
			StatsLogFormat.writeHeader(out, StatsLogFormat.MAGIC_SEALED);
			// a record that does not decode aborts the seal and leaves the .log in place
			StatsLogFormat.FrameReader r = new StatsLogFormat.FrameReader(in, 8L);
			StatsLogFormat.Buf block = new StatsLogFormat.Buf();
			StatsLogFormat.Buf one = new StatsLogFormat.Buf();
			long[] range = newRange(); // minTs, maxTs, minId, maxId
			int count = 0;
			int len;
			while ((len = r.next()) > 0) {
				StatsLogEvent e = StatsLogFormat.decodeEvent(r.buffer(), 0, len);
				one.reset();
				one.write(r.buffer(), 0, len);
				StatsLogFormat.frame(one, block);
				widen(range, e);
				count++;
				events++;
				if (block.len >= BLOCK_RAW) {
					writeBlock(out, def, block, range, count);
					block.reset();
					range = newRange();
					count = 0;
				}
			}
			if (count > 0) writeBlock(out, def, block, range, count);
			if (r.corrupt) Log.log("STATISTICS", 0, "STATS_LOG: " + raw + " ended in a damaged record while sealing; kept everything before it.");
			out.getFD().sync();
		} finally {
			def.end();
			if (in != null) in.close();
			if (out != null) out.close();
		}
		// rename failing must not take the only copy of the day with it
		if (!tmp.renameTo(sealed)) throw new IOException("could not rename " + tmp + " to " + sealed);
		raw.delete();
		Log.log("STATISTICS", 1, "STATS_LOG: sealed " + dayKey + " (" + events + " events, " + sealed.length() + " bytes)");
	}

	static long[] newRange() {
		return new long[] { Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE };
	}

	static void widen(long[] range, StatsLogEvent e) {
		range[0] = Math.min(range[0], e.ts);
		range[1] = Math.max(range[1], e.ts);
		range[2] = Math.min(range[2], e.id);
		range[3] = Math.max(range[3], e.id);
	}

	static void writeBlock(FileOutputStream out, Deflater def, StatsLogFormat.Buf block, long[] range, int count) throws IOException {
		def.reset();
		def.setInput(block.b, 0, block.len);
		def.finish();
		StatsLogFormat.Buf comp = new StatsLogFormat.Buf();
		byte[] chunk = new byte[64 * 1024];
		while (!def.finished()) {
			int n = def.deflate(chunk);
			comp.write(chunk, 0, n);
		}
		CRC32 crc = new CRC32();
		crc.update(comp.b, 0, comp.len);
		ByteBuffer h = ByteBuffer.allocate(BLOCK_HEADER);
		h.putInt(block.len).putInt(comp.len).putLong(range[0]).putLong(range[1]).putLong(range[2]).putLong(range[3]).putInt(count).putInt((int) crc.getValue());
		out.write(h.array());
		out.write(comp.b, 0, comp.len);
	}

	public static interface Visitor {
		/** return false to stop the scan early */
		public boolean visit(StatsLogEvent e) throws Exception;
	}

	/** Streams every event with ts in [fromTs, toTs) and id > afterId to the visitor, oldest day first.
	    fromTs/toTs are epoch ms; the day range derived from them decides which files are opened, so an
	    un-bounded query still touches every file. */
	public void scan(long fromTs, long toTs, long afterId, Visitor visitor) throws Exception {
		ArrayList days = listDays();
		// one day of margin on each side of the UTC day range
		String first = fromTs <= DAY ? "00000000" : dayKey(fromTs - DAY);
		String last = toTs >= YEAR_3000 ? "99999999" : dayKey(toTs + DAY);
		for (int x = 0; x < days.size(); x++) {
			String d = (String) days.get(x);
			if (d.compareTo(first) < 0 || d.compareTo(last) > 0) continue;
			try {
				if (!scanDay(d, fromTs, toTs, afterId, visitor)) return;
			} catch (IOException e) {
				Log.log("STATISTICS", 0, "STATS_LOG: could not read day " + d + ": " + e);
			}
		}
	}

	/** @return false if the visitor asked to stop */
	boolean scanDay(String d, long fromTs, long toTs, long afterId, Visitor visitor) throws Exception {
		// sealed files first, then the raw file of the day if there still is one
		ArrayList sealed = sealedFiles(d);
		for (int x = 0; x < sealed.size(); x++) {
			try {
				if (!scanSealed((File_S) sealed.get(x), fromTs, toTs, afterId, visitor)) return false;
			} catch (IOException e) {
				Log.log("STATISTICS", 0, "STATS_LOG: skipped the unreadable rest of " + sealed.get(x) + ": " + e);
			}
		}
		File_S raw = dayFile(d, RAW);
		if (!raw.exists()) return true;
		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(raw), 64 * 1024);
		} catch (IOException e) {
			if (sealedFiles(d).size() > sealed.size()) {
				// the raw file was sealed in the meantime; read the sealed files that have appeared since
				ArrayList now = sealedFiles(d);
				for (int x = sealed.size(); x < now.size(); x++) {
					if (!scanSealed((File_S) now.get(x), fromTs, toTs, afterId, visitor)) return false;
				}
				return true;
			}
			// otherwise report the day as unreadable
			throw e;
		}
		try {
			byte[] h = new byte[8];
			if (in.read(h) != h.length || !StatsLogFormat.checkHeader(h, StatsLogFormat.MAGIC_RAW)) return true;
			StatsLogFormat.FrameReader r = new StatsLogFormat.FrameReader(in, 8L);
			int len;
			while ((len = r.next()) > 0) {
				StatsLogEvent e;
				try {
					// a payload that does not decode costs this one event instead of the whole query
					e = StatsLogFormat.decodeEvent(r.buffer(), 0, len);
				} catch (IOException ex) {
					continue;
				}
				if (e.id <= afterId || e.ts < fromTs || e.ts >= toTs) continue;
				if (!visitor.visit(e)) return false;
			}
			return true;
		} finally {
			in.close();
		}
	}

	/** @return false if the visitor asked to stop */
	boolean scanSealed(File_S f, long fromTs, long toTs, long afterId, Visitor visitor) throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(f), 64 * 1024);
		Inflater inf = new Inflater();
		try {
			byte[] h = new byte[8];
			if (in.read(h) != h.length || !StatsLogFormat.checkHeader(h, StatsLogFormat.MAGIC_SEALED)) return true;
			byte[] bh = new byte[BLOCK_HEADER];
			byte[] comp = new byte[0];
			byte[] raw = new byte[0];
			while (readFully(in, bh)) {
				ByteBuffer b = ByteBuffer.wrap(bh);
				int rawLen = b.getInt();
				int compLen = b.getInt();
				long minTs = b.getLong();
				long maxTs = b.getLong();
				b.getLong(); // minId
				long maxId = b.getLong();
				b.getInt(); // count
				int crc = b.getInt();
				if (rawLen <= 0 || compLen <= 0 || rawLen > 16 * 1024 * 1024 || compLen > 16 * 1024 * 1024) throw new IOException("bad block header in " + f);
				// min/max in the header let the reader skip blocks outside the query window
				if (maxTs < fromTs || minTs >= toTs || maxId <= afterId) {
					skipFully(in, compLen);
					continue;
				}
				if (comp.length < compLen) comp = new byte[compLen];
				if (!readFully(in, comp, compLen)) throw new IOException("short block in " + f);
				CRC32 c = new CRC32();
				c.update(comp, 0, compLen);
				if ((int) c.getValue() != crc) {
					Log.log("STATISTICS", 0, "STATS_LOG: skipped a damaged block in " + f);
					continue;
				}
				if (raw.length < rawLen) raw = new byte[rawLen];
				inf.reset();
				inf.setInput(comp, 0, compLen);
				int got = 0;
				try {
					while (got < rawLen && !inf.finished()) {
						got += inf.inflate(raw, got, rawLen - got);
					}
				} catch (DataFormatException e) {
					Log.log("STATISTICS", 0, "STATS_LOG: skipped a damaged block in " + f + ": " + e);
					continue;
				}
				StatsLogFormat.In frames = new StatsLogFormat.In(raw, 0, rawLen);
				while (frames.more()) {
					int len = frames.readInt();
					frames.readInt();
					if (len <= 0 || len > rawLen - frames.pos) break;
					StatsLogEvent e;
					try {
						// a bad payload costs this one event, not the rest of the block
						e = StatsLogFormat.decodeEvent(raw, frames.pos, len);
					} catch (IOException ex) {
						frames.pos += len;
						continue;
					}
					frames.pos += len;
					if (e.id <= afterId || e.ts < fromTs || e.ts >= toTs) continue;
					if (!visitor.visit(e)) return false;
				}
			}
			return true;
		} finally {
			inf.end();
			in.close();
		}
	}

	static boolean readFully(InputStream in, byte[] b) throws IOException {
		return readFully(in, b, b.length);
	}

	static boolean readFully(InputStream in, byte[] b, int len) throws IOException {
		int got = 0;
		while (got < len) {
			int n = in.read(b, got, len - got);
			if (n < 0) return false;
			got += n;
		}
		return true;
	}

	static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) return;
				s = 1;
			}
			n -= s;
		}
	}

	/** newest event id in the whole journal */
	public long newestId() throws Exception {
		ArrayList days = listDays();
		final long[] max = new long[] { 0L };
		for (int x = days.size() - 1; x >= 0 && max[0] == 0L; x--) {
			// walk back from the newest day and stop at the first day that has any event
			scanDay((String) days.get(x), Long.MIN_VALUE, Long.MAX_VALUE, 0L, new Visitor() {
				public boolean visit(StatsLogEvent e) {
					max[0] = Math.max(max[0], e.id);
					return true;
				}
			});
		}
		return max[0];
	}

	/** deletes every file (sealed files and .log) of days before cutoffDay, except the day currently
	    open; returns the number of files removed */
	public int purgeBefore(String cutoffDay) {
		int removed = 0;
		ArrayList days = listDays();
		for (int x = 0; x < days.size(); x++) {
			String d = (String) days.get(x);
			if (d.compareTo(cutoffDay) >= 0 || d.equals(day)) continue;
			ArrayList sealed = sealedFiles(d);
			for (int s = 0; s < sealed.size(); s++) {
				if (((File_S) sealed.get(s)).delete()) removed++;
			}
			if (dayFile(d, RAW).delete()) removed++;
		}
		// drop year folders that ended up empty
		File[] years = dir.listFiles();
		for (int y = 0; years != null && y < years.length; y++) {
			String[] left = years[y].list();
			if (left != null && left.length == 0) years[y].delete();
		}
		return removed;
	}
}
