/*
 * Wraps an input stream so callers can read at most max bytes, with count tracking how many have
 * passed through. Once the budget is spent, both read methods probe the wrapped stream before
 * reporting end of stream. If another byte exists, a LimitExceededException carrying the failure
 * kind, limit name and max is thrown, so oversize input fails instead of being silently cut short.
 * Mark/reset is reported as unsupported, and close reaches the wrapped stream only when
 * propagateClose is set.
 */
package com.branevik.as2core.util;

import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends FilterInputStream {
   private final long max;
   private final String limitName;
   private final Failure failure;
   private final boolean propagateClose;
   private long count;

   /**
    * Uses the LIMIT_EXCEEDED failure and leaves the wrapped stream open on close.
    */
   public BoundedInputStream(InputStream in, long max, String limitName) {
      this(in, max, limitName, Failure.LIMIT_EXCEEDED, false);
   }

   public BoundedInputStream(InputStream in, long max, String limitName, Failure failure, boolean propagateClose) {
      super(in);
      this.max = max;
      this.limitName = limitName;
      this.failure = failure;
      this.propagateClose = propagateClose;
   }

   public long count() {
      return this.count;
   }

   public int read() throws IOException {
      if (this.count >= this.max) {
         this.checkEnd();
         return -1;
      } else {
         int b = this.in.read();
         if (b >= 0) {
            ++this.count;
         }

         return b;
      }
   }

   public int read(byte[] b, int off, int len) throws IOException {
      // A zero-length request returns 0 without probing, even at the limit.
      if (len == 0) {
         return 0;
      } else if (this.count >= this.max) {
         this.checkEnd();
         return -1;
      } else {
         // The request is capped at the remaining budget: with max 100, count 90 and len 64, at
         // most 10 bytes are read.
         int n = this.in.read(b, off, (int)Math.min((long)len, this.max - this.count));
         if (n > 0) {
            this.count += (long)n;
         }

         return n;
      }
   }

   // Probes one byte past the limit; any data there means the stream exceeds it.
   private void checkEnd() throws IOException {
      if (this.in.read() >= 0) {
         throw new LimitExceededException(this.failure, this.limitName, this.max);
      }
   }

   public long skip(long n) throws IOException {
      long s = this.in.skip(Math.min(n, this.max - this.count));
      if (s > 0L) {
         this.count += s;
      }

      return s;
   }

   public int available() throws IOException {
      return (int)Math.min((long)this.in.available(), this.max - this.count);
   }

   public boolean markSupported() {
      return false;
   }

   public void close() throws IOException {
      if (this.propagateClose) {
         this.in.close();
      }

   }
}
