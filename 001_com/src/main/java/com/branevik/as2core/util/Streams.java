/*
 * Static helpers that copy, read, skip and drain streams with 64 KiB buffers. Several of them
 * enforce a byte limit by throwing LimitExceededException, or report a short stream with
 * EOFException. None of them close the streams they are given; closeQuietly is the separate helper
 * for that, and it swallows any exception.
 */
package com.branevik.as2core.util;

import com.branevik.as2core.LimitExceededException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
   public static final int BUFFER = 65536;

   private Streams() {
   }

   public static long copy(InputStream in, OutputStream out) throws IOException {
      byte[] buf = new byte[65536];
      long total = 0L;

      int n;
      while((n = in.read(buf)) > 0) {
         out.write(buf, 0, n);
         total += (long)n;
      }

      return total;
   }

   public static long copy(InputStream in, OutputStream out, long max, String limitName) throws IOException {
      byte[] buf = new byte[65536];
      long total = 0L;

      int n;
      while((n = in.read(buf)) > 0) {
         // The check comes before the write, so a chunk that would cross max is never written:
         // with max 100 and 90 already copied, a 20-byte chunk throws and out holds exactly 90
         // bytes.
         if (total + (long)n > max) {
            throw new LimitExceededException(limitName, max);
         }

         out.write(buf, 0, n);
         total += (long)n;
      }

      return total;
   }

   public static byte[] readAll(InputStream in, int max, String limitName) throws IOException {
      byte[] data = in.readNBytes(max);
      // A full result is ambiguous, so one more byte is read. Any data past max throws, while an
      // input of exactly max bytes is returned. With max 0, any byte at all throws.
      if (data.length == max && in.read() >= 0) {
         throw new LimitExceededException(limitName, max);
      } else {
         return data;
      }
   }

   public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
      int n = in.readNBytes(buf, off, len);
      if (n < len) {
         throw new EOFException("expected " + len + " bytes, got " + n);
      }
   }

   public static byte[] readExactly(InputStream in, int len) throws IOException {
      byte[] buf = new byte[len];
      readFully(in, buf, 0, len);
      return buf;
   }

   public static void skipFully(InputStream in, long n) throws IOException {
      byte[] buf = null;

      while(n > 0L) {
         long s = in.skip(n);
         if (s > 0L) {
            n -= s;
         } else {
            // skip() made no progress; fall back to reading and discarding
            if (buf == null) {
               // The fallback buffer is allocated once, at the smaller of 64 KiB and the bytes
               // left at that moment, and then reused.
               buf = new byte[(int)Math.min(65536L, n)];
            }

            int r = in.read(buf, 0, (int)Math.min((long)buf.length, n));
            if (r < 0) {
               throw new EOFException("stream ended with " + n + " bytes left to skip");
            }

            n -= (long)r;
         }
      }

   }

   // Discards up to max bytes; returns true if the stream ended within that budget.
   public static boolean drain(InputStream in, long max) throws IOException {
      byte[] buf = new byte[65536];

      int n;
      // Each read is capped by the remaining budget. Once max bytes are discarded without reaching
      // end of stream, one extra read decides whether the stream ended exactly at the limit.
      for(long left = max; left > 0L; left -= (long)n) {
         n = in.read(buf, 0, (int)Math.min((long)buf.length, left));
         if (n < 0) {
            return true;
         }
      }

      return in.read() < 0;
   }

   public static void closeQuietly(AutoCloseable c) {
      if (c != null) {
         try {
            c.close();
         } catch (Exception e) {
         }
      }

   }
}
