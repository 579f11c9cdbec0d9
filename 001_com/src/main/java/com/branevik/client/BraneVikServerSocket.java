/*
 * Reimplements ServerSocket on NIO channels, always binding a TCP ServerSocketChannel. When system
 * properties keyed by flag enable them and the bind host is local, it also adds an in-memory
 * listener and/or a Unix domain socket at a path derived from the bound port. With either extra
 * mode active, accept multiplexes through one selector: queued MemorySocket ends come first, then
 * UDS connections wrapped in BraneVikSocket, then plain TCP sockets. Otherwise accept is a plain
 * blocking TCP accept. Memory connections arrive through the static memHandoff, which finds
 * listeners in a shared map that bind fills and close clears.
 */
package com.branevik.client;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BraneVikServerSocket extends ServerSocket {
   /**
    * Shared by all instances so memHandoff can find a live listener by the key flag:port. Entries
    * are added only in bind, when memory mode stays on, and removed in close.
    */
   private static final ConcurrentHashMap<String, BraneVikServerSocket> MEM_LISTENERS = new ConcurrentHashMap<>();
   private ServerSocketChannel tcpChannel;
   private ServerSocketChannel udsChannel;
   private Selector selector;
   private boolean isUds = false;
   private boolean isMem = false;
   private LinkedBlockingQueue<MemorySocket> memQueue = null;
   private String memKey = null;
   private int localPort = -1;
   /**
    * Kept here rather than only as a socket option, because selector-driven accept applies it
    * through select(timeout).
    */
   private volatile int timeout = 0;
   private String flag = null;

   public BraneVikServerSocket(int port, String flag) throws IOException {
      this(port, 50, null, flag);
   }

   public BraneVikServerSocket(int port, int backlog, String flag) throws IOException {
      this(port, backlog, null, flag);
   }

   /**
    * bind runs inside the constructor, so isUds and isMem must be read from the properties first.
    * A backlog below 1 is replaced with 50.
    */
   public BraneVikServerSocket(int port, int backlog, InetAddress bindAddr, String flag) throws IOException {
      this.flag = flag;
      // Each mode is on only when its property is exactly "true"; bind may switch it off again.
      this.isUds = System.getProperty("branevik." + flag + "_allow_uds_socket", "false").equals("true");
      this.isMem = System.getProperty("branevik." + flag + "_allow_mem_socket", "false").equals("true");
      if (backlog < 1) {
         backlog = 50;
      }

      this.bind(new InetSocketAddress(bindAddr, port), backlog);
   }

   // Hands an in-memory connection to the listener registered under key, waking its selector.
   static boolean memHandoff(String key, MemorySocket end) {
      BraneVikServerSocket listener = MEM_LISTENERS.get(key);
      if (listener != null && listener.memQueue != null) {
         // Returns false when the listener's selector exists but is closed, or when its TCP
         // channel is not open, leaving the end with the caller. Otherwise the end is queued and
         // the wakeup makes a blocked select return, so accept polls the queue.
         if (listener.selector != null && !listener.selector.isOpen()) {
            return false;
         } else if (listener.tcpChannel != null && listener.tcpChannel.isOpen()) {
            listener.memQueue.add(end);
            Selector s = listener.selector;
            if (s != null) {
               s.wakeup();
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean isLocal(String host) {
      if (host == null) {
         return true;
      } else {
         String h = host.toLowerCase();
         // Null counts as local, as do loopback and wildcard addresses, so binding to all
         // interfaces still allows the memory and UDS modes.
         return "127.0.0.1".equals(h) || "localhost".equals(h) || "::1".equals(h) || "0:0:0:0:0:0:0:1".equals(h) || "0.0.0.0".equals(h) || "::".equals(h);
      }
   }

   private String getUdsPath(int port) {
      String tmp = System.getProperty("java.io.tmpdir");
      // Unix socket paths have a short length limit
      if (tmp == null || tmp.length() > 70) {
         tmp = ".";
      }

      // The path depends only on flag and the bound port, so close can recompute it to delete the
      // file.
      return (new File(tmp, "branevik_" + this.flag + "_" + port + ".sock")).getAbsolutePath();
   }

   public void bind(SocketAddress endpoint, int backlog) throws IOException {
      if (endpoint instanceof InetSocketAddress) {
         InetSocketAddress isa = (InetSocketAddress)endpoint;
         // Uses the literal address when one is resolved, otherwise the unresolved host string.
         String host = isa.getAddress() != null ? isa.getAddress().getHostAddress() : isa.getHostString();
         this.tcpChannel = ServerSocketChannel.open();
         this.tcpChannel.bind(endpoint, backlog);
         // Read back from the channel so that port 0 yields the actual ephemeral port, which keys
         // both the memory map and the UDS path.
         this.localPort = this.tcpChannel.socket().getLocalPort();
         if (this.isMem && this.isLocal(host)) {
            this.memKey = this.flag + ":" + this.localPort;
            this.memQueue = new LinkedBlockingQueue<>();
            this.selector = Selector.open();
            // Selector registration requires a non-blocking channel. In memory mode, TCP accepts
            // also go through select, so one loop can watch the queue too.
            this.tcpChannel.configureBlocking(false);
            this.tcpChannel.register(this.selector, 16);
            MEM_LISTENERS.put(this.memKey, this);
         } else {
            // Memory mode is dropped for non-local binds, sending accept and setSoTimeout down the
            // plain blocking path.
            this.isMem = false;
         }

         if (this.isUds && this.isLocal(host)) {
            try {
               this.udsChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
               String path = this.getUdsPath(this.localPort);
               File sockFile = new File(path);
               // Removes any leftover socket file first, because binding a Unix domain socket to
               // an existing path fails.
               sockFile.delete();
               // Any failure while creating or binding the UDS address, including reflection
               // errors, lands in the catch below.
               this.udsChannel.bind((SocketAddress)Class.forName("java.net.UnixDomainSocketAddress").getMethod("of", String.class).invoke(null, path), backlog);
               sockFile.deleteOnExit();
               if (this.selector == null) {
                  this.selector = Selector.open();
               }

               this.tcpChannel.configureBlocking(false);
               this.udsChannel.configureBlocking(false);
               this.tcpChannel.register(this.selector, 16);
               this.udsChannel.register(this.selector, 16);
               this.isUds = true;
            } catch (Exception e) {
               // Fall back to plain TCP (or memory-only) accepting
               if (this.udsChannel != null) {
                  try {
                     this.udsChannel.close();
                  } catch (Exception e1) {
                  }

                  this.udsChannel = null;
               }

               // The selector and non-blocking mode stay when memory mode still needs them.
               // Otherwise the channel goes back to blocking for plain accept.
               if (!this.isMem) {
                  if (this.selector != null) {
                     try {
                        this.selector.close();
                     } catch (Exception e1) {
                     }

                     this.selector = null;
                  }

                  try {
                     this.tcpChannel.configureBlocking(true);
                  } catch (Exception e1) {
                  }
               }

               this.isUds = false;
            }
         }
      } else {
         // Endpoints that are not an InetSocketAddress get only the TCP channel, with no selector,
         // queue or UDS path.
         this.tcpChannel = ServerSocketChannel.open();
         this.tcpChannel.bind(endpoint, backlog);
         this.localPort = this.tcpChannel.socket().getLocalPort();
      }

   }

   public void setSoTimeout(int timeout) throws SocketException {
      this.timeout = timeout;
      // Only the blocking path uses the socket option; the selector modes read timeout in accept.
      if (!this.isUds && !this.isMem && this.tcpChannel != null) {
         this.tcpChannel.socket().setSoTimeout(timeout);
      }

   }

   public int getSoTimeout() throws IOException {
      return this.timeout;
   }

   public Socket accept() throws IOException {
      if (!this.isUds && !this.isMem) {
         // The channel's own accept ignores the timeout, while its socket adaptor applies it.
         if (this.timeout > 0) {
            return this.tcpChannel.socket().accept();
         }

         // A null result from the channel is reported as a closed socket.
         SocketChannel sc = this.tcpChannel.accept();
         if (sc == null) {
            throw new SocketException("Socket closed");
         } else {
            return sc.socket();
         }
      } else {
         while(true) {
            // Queued memory ends are served before any network connection and are checked again
            // after every wakeup.
            if (this.memQueue != null) {
               MemorySocket mem = this.memQueue.poll();
               if (mem != null) {
                  return mem;
               }
            }

            if (this.selector == null || !this.selector.isOpen()) {
               throw new SocketException("Socket closed");
            }

            if (Thread.currentThread().isInterrupted()) {
               throw new SocketException("Thread interrupted");
            }

            try {
               if (this.timeout > 0) {
                  int ready = this.selector.select((long)this.timeout);
                  // A select that finds nothing ready times out only if no memory end arrived in
                  // the meantime. A wakeup from memHandoff loops back to the queue poll and starts
                  // a new full timeout.
                  if (ready == 0 && (this.memQueue == null || this.memQueue.peek() == null)) {
                     throw new SocketTimeoutException("Accept timed out");
                  }
               } else {
                  this.selector.select();
               }
            } catch (ClosedSelectorException e) {
               throw new SocketException("Socket closed");
            }

            Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();

            while(it.hasNext()) {
               SelectionKey key = it.next();
               // Each key is removed as it is handled, so the next select reports it afresh.
               it.remove();
               if (key.isValid() && key.isAcceptable()) {
                  ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
                  if (ssc == this.udsChannel) {
                     SocketChannel sc = this.udsChannel.accept();
                     if (sc != null) {
                        // Accepted channels go back to blocking mode, because a channel's socket
                        // streams throw IllegalBlockingModeException while it is non-blocking.
                        sc.configureBlocking(true);
                        // UDS connections are wrapped with flag and the TCP port, while TCP
                        // connections return the channel's own socket.
                        return new BraneVikSocket(sc, this.flag, this.localPort);
                     }
                  } else if (ssc == this.tcpChannel) {
                     SocketChannel sc = this.tcpChannel.accept();
                     if (sc != null) {
                        sc.configureBlocking(true);
                        return sc.socket();
                     }
                  }
               }
            }
         }
      }
   }

   public void close() throws IOException {
      try {
         // Unregistering first means memHandoff can no longer find this listener; ends already
         // queued are closed rather than left waiting.
         if (this.memKey != null) {
            MEM_LISTENERS.remove(this.memKey);
            MemorySocket pending = null;

            while((pending = this.memQueue.poll()) != null) {
               pending.close();
            }
         }

         if (this.selector != null) {
            // Wakes any thread blocked in select before the selector is closed.
            this.selector.wakeup();
            this.selector.close();
         }

         if (this.tcpChannel != null) {
            this.tcpChannel.close();
         }

         if (this.isUds && this.udsChannel != null) {
            this.udsChannel.close();
            (new File(this.getUdsPath(this.localPort))).delete();
         }
      } finally {
         // Runs in finally so the base socket is closed even if a channel close throws.
         super.close();
      }

   }

   public int getLocalPort() {
      return this.localPort;
   }

   public boolean isClosed() {
      // The closed state comes from the TCP channel, which every successful bind creates.
      return this.tcpChannel == null || !this.tcpChannel.isOpen();
   }

   public InetAddress getInetAddress() {
      return this.tcpChannel != null ? this.tcpChannel.socket().getInetAddress() : super.getInetAddress();
   }

   public SocketAddress getLocalSocketAddress() {
      return this.tcpChannel != null ? this.tcpChannel.socket().getLocalSocketAddress() : super.getLocalSocketAddress();
   }
}
