package com.branevik.utils.fips;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import com.branevik.utils.codec.Md5;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** FIPS 140 mode: whether it is on, the module, its random, and the rules it puts in force.
    on while the server setting fips140 is true, or the system property branevik.fips. the module
    is the FIPS pack in the folder named by branevik.fips.pack (default "fips"): the bridge jar and the bc-fips, bcutil-fips and bctls-fips
    jars, loaded through a class loader of their own so they never share a class path with the
    bcprov the rest of the program may use. a rule named in branevik.fips.allow (a comma list) is
    logged instead of refused. */
public final class Fips {

  static final String BRIDGE = "com.branevik.utils.fips.bc.BcFipsModule";

  private static volatile FipsModule module;
  private static volatile SecureRandom plain;
  /** the counts the watch keeps. */
  static final Map<String, Object> state = new ConcurrentHashMap<>();

  static {
    state.put("watch_counted", new AtomicLong());
    state.put("watch_left_out", new AtomicLong());
    state.put("watch_kinds", new ConcurrentHashMap<String, AtomicLong>());
  }

  private Fips() {}

  public static boolean on() {
    return ServerStatus.BG("fips140") || Boolean.getBoolean("branevik.fips");
  }

  /** the module's random in FIPS mode, else the JDK's. */
  public static SecureRandom random() {
    if (on()) return module().random();
    if (plain == null) plain = new SecureRandom();
    return plain;
  }

  public static void refuse(String rule) {
    refuse(rule, null);
  }

  /** throws a FipsException in FIPS mode unless the rule is allowed; then it is only logged. */
  public static void refuse(String rule, String about) {
    if (!on()) return;
    String what = "FIPS: " + rule + " refused" + (about == null || about.equals("") ? "" : ": " + about);
    if (allowed(rule)) {
      log(what + " (allowed by branevik.fips.allow)");
      return;
    }
    log(what);
    throw new FipsException(what);
  }

  /** logs a rule that changed what was asked for. */
  public static void inForce(String rule, String what) {
    if (on()) log("FIPS: " + rule + ": " + what);
  }

  public static boolean allowed(String rule) {
    String s = System.getProperty("branevik.fips.allow", "");
    return Arrays.asList(s.replace(" ", "").split(",")).contains(rule);
  }

  public static void log(String s) {
    Log.log("SERVER", 0, s);
  }

  /** MD5 where it is no security function: the program's own outside the module in FIPS mode. */
  public static MessageDigest md5() {
    if (on()) return new Md5();
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      return new Md5();
    }
  }

  /** the checksum of the program's own data (not a security function), never the module's. */
  public static MessageDigest ownChecksum() {
    return new Md5();
  }

  /** the FIPS module, loaded from the FIPS pack and installed on first use. */
  public static FipsModule module() {
    FipsModule m = module;
    if (m != null) return m;
    synchronized (Fips.class) {
      if (module != null) return module;
      File dir = new File(System.getProperty("branevik.fips.pack", "fips"));
      File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
      if (jars == null || jars.length == 0) throw new FipsException("the FIPS pack is not in " + dir.getAbsolutePath());
      try {
        List<URL> urls = new ArrayList<>();
        for (File f : jars) urls.add(f.toURI().toURL());
        ClassLoader l = new PackLoader(urls.toArray(new URL[0]), Fips.class.getClassLoader());
        m = (FipsModule) Class.forName(BRIDGE, true, l).getDeclaredConstructor().newInstance();
        m.install(new Properties());
      } catch (FipsException e) {
        throw e;
      } catch (Throwable t) {
        throw new FipsException("the FIPS module could not be installed: " + t, t);
      }
      log("FIPS: module " + m.name() + " " + m.version() + " installed, approved only: " + m.approvedOnly());
      List<String> ignored = new ArrayList<>();
      FipsTls.properties(ignored);
      if (!ignored.isEmpty()) log("FIPS: TLS settings replaced: " + String.join(", ", ignored));
      try {
        new FipsWatch(state).start();
      } catch (Exception e) {
        log("FIPS: the watch did not start: " + e);
      }
      module = m;
      return m;
    }
  }

  /** loads the module's own packages from the pack first, everything else from the program. */
  static final class PackLoader extends URLClassLoader {

    PackLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }

    static boolean own(String name) {
      return name.startsWith("org.bouncycastle.") || name.startsWith(BRIDGE.substring(0, BRIDGE.lastIndexOf('.') + 1))
        || name.startsWith("org/bouncycastle/") || name.startsWith("META-INF/");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (!own(name)) return super.loadClass(name, resolve);
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null) c = findClass(name);
        if (resolve) resolveClass(c);
        return c;
      }
    }

    @Override
    public URL getResource(String name) {
      URL u = own(name) ? findResource(name) : null;
      return u != null ? u : super.getResource(name);
    }
  }
}
