package com.branevik.utils.fips;

import com.branevik.utils.pki.Keys;
import com.branevik.utils.pki.Pbe;
import com.branevik.utils.pki.Pem;
import com.branevik.utils.pki.PemObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** the key stores a FIPS build reads and writes.
    a path to a key store of an old format (JKS, JCEKS, PKCS12) is changed into the path of a
    BCFKS key store, and loading an old format key store is refused.
    a PEM key store is read into memory and is read only.
    the password of a BCFKS key store is at least MIN_PASSWORD characters in FIPS mode.
    this class takes the module it is given and does not look it up itself. */
public final class FipsKeyStores {

  /** key store endings of the old formats: copyOf names a .bcfks path in their place. */
  public static final String[] OLD_ENDINGS = {
    ".jks", ".p12", ".pfx", ".pkcs12"
  };
  public static final String BCFKS_ENDING = ".bcfks";
  public static final String TRUST_ENDING = "_trust";
  /** a BCFKS key store password is at least this long in FIPS mode. */
  public static final int MIN_PASSWORD = 14;
  /** the smallest RSA key weakness() lets pass. */
  public static final int MIN_RSA_BITS = 2048;

  private FipsKeyStores() {}


  // -- where a key store lives --


  /** the key store path to really open in this mode, a .bcfks path for an old format one. */
  public static String path(String p) {
    if (!Fips.on() || p == null) return p;
    return copyOf(p);
  }

  /**
   Change a key store path that a FIPS build cannot read into the .bcfks copy.
     <ul>
       <li>a .jks, .p12, .pfx or .pkcs12 path, with or without the _trust ending, is changed to
       a .bcfks path by its ending.</li>
       <li>a path that already ends in .bcfks or .bcfks_trust is left as it is.</li>
       <li>a file with some other ending is looked at by its first bytes: a JKS, JCEKS or
       PKCS12 key store gets .bcfks added to its path.</li>
       <li>a built in key store, an empty path, a path that is not a file or an address that is
       not a file is left as it is.</li>
     </ul> */
  public static String copyOf(String p) {
    if (p == null || p.equals("") || p.equals("builtin")) return p;
    String lo = p.toLowerCase(Locale.ROOT);
    for (String e : OLD_ENDINGS) {
      if (lo.endsWith(e)) return p.substring(0, p.length() - e.length()) + BCFKS_ENDING;
      if (lo.endsWith(e + TRUST_ENDING)) {
        return p.substring(0, p.length() - e.length() - TRUST_ENDING.length()) + BCFKS_ENDING + TRUST_ENDING;
      }
    }
    if (lo.endsWith(BCFKS_ENDING) || lo.endsWith(BCFKS_ENDING + TRUST_ENDING)) return p;
    //does not name an old format by its ending: the bytes say, if there is a file to read
    String local = null;
    if (lo.startsWith("file://")) local = p.substring(7);
    else if (p.indexOf("://") < 0) local = p;
    if (local != null) {
      File f = new File(local);
      if (f.isFile()) {
        String kind = sniff(head(f));
        if (kind.equals("JKS") || kind.equals("JCEKS") || kind.equals("PKCS12")) return p + BCFKS_ENDING;
      }
    }
    return p;
  }

  /** the first 16 bytes of a file, what is needed to name the format, and an empty array when
      the file cannot be read. */
  static byte[] head(File f) {
    byte[] b = new byte[16];
    try (InputStream in = new FileInputStream(f)) {
      int n = in.readNBytes(b, 0, b.length);
      return n == b.length ? b : Arrays.copyOf(b, Math.max(n, 0));
    } catch (IOException e) {
      return new byte[0];
    }
  }

  /** the format of a key store from its first bytes: JKS, JCEKS, PKCS12, PEM, BCFKS, and an
      empty string for something it does not know. */
  public static String sniff(byte[] b) {
    if (b == null || b.length < 4) return "";
    //JKS and JCEKS start with a magic number
    if ((b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xed && (b[2] & 0xff) == 0xfe && (b[3] & 0xff) == 0xed) return "JKS";
    if ((b[0] & 0xff) == 0xce && (b[1] & 0xff) == 0xce && (b[2] & 0xff) == 0xce && (b[3] & 0xff) == 0xce) return "JCEKS";
    String text = new String(b, 0, Math.min(b.length, 64), StandardCharsets.ISO_8859_1).trim();
    if (text.startsWith("-----BEGIN") || text.startsWith("Bag Attributes")) return "PEM";
    //a DER file: a sequence tag 0x30, then the tag of its first element
    if ((b[0] & 0xff) != 0x30) return "";
    int x = 1; int len = b[x++] & 0xff;
    if (len > 128) x += len - 128;
    if (x + 2 >= b.length) return "";
    if ((b[x] & 0xff) == 0x02 && (b[x + 1] & 0xff) == 0x01 && (b[x + 2] & 0xff) == 0x03) return "PKCS12";
    if ((b[x] & 0xff) == 0x30) return "BCFKS";
    return "";
  }


  // -- the rules --


  /** a key store password is at least MIN_PASSWORD characters in FIPS mode, a shorter or
      missing one is refused. */
  public static void checkPassword(char[] pass) {
    if (!Fips.on()) return;
    if (pass == null || pass.length < MIN_PASSWORD) Fips.refuse("keystore.password");
  }

  /** the first weakness found in a certificate chain, null when the chain passes. */
  public static String weakness(Certificate[] chain) {
    if (chain == null) return null;
    for (int x = 0; x < chain.length; x++) {
      if (!(chain[x] instanceof X509Certificate c)) continue;
      PublicKey k = c.getPublicKey();
      String who = c.getSubjectX500Principal().getName();
      if (k instanceof RSAKey rk && rk.getModulus().bitLength() < MIN_RSA_BITS) {
        return who + " has an RSA key of " + rk.getModulus().bitLength() + " bits";
      }
      if (k instanceof DSAKey || "DSA".equalsIgnoreCase(k.getAlgorithm())) return who + " has a DSA key";
      //a SHA-1, MD5 or MD2 signature is refused, except on a self signed root at the end of
      //the chain
      boolean self_signed_root = x == chain.length - 1 && x > 0 && c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
      String sig = String.valueOf(c.getSigAlgName()).toUpperCase(Locale.ROOT);
      if (!self_signed_root && (sig.contains("SHA1") || sig.contains("SHA-1") || sig.contains("MD5") || sig.contains("MD2"))) {
        return who + " is signed with " + c.getSigAlgName();
      }
    }
    return null;
  }


  // -- KeyStore over the module's BCFKS key store --


  /**
   A KeyStore that opens a BCFKS file through the module, or a PEM file read only into memory.
   Loading a JKS, JCEKS or PKCS12 file is refused. */
  static KeyStore reading(FipsModule m) throws KeyStoreException {
    try {
      return new KeyStore(new Reading(m), m.provider(), "BCFKS") {
      };
    } catch (Exception e) {
      throw new KeyStoreException("the module could not make a BCFKS key store: " + e, e);
    }
  }

  /** the SPI under reading(): wraps a BCFKS key store of the module, holds a PEM key store in
      memory, and checks the passwords before the module sees them. */
  static final class Reading extends KeyStoreSpi {

    final FipsModule m;
    final KeyStore inner;
    //set when a PEM key store was loaded: its entries stay in memory and every change is refused
    Map<String, Object[]> pem = null;

    Reading(FipsModule m) throws Exception {
      this.m = m;
      inner = m.newKeyStore();
    }

    @Override
    public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      pem = null;
      if (in == null) { inner.load(null, password); return; }
      byte[] all = in.readAllBytes();
      String kind = sniff(all);
      if (kind.equals("JKS") || kind.equals("JCEKS") || kind.equals("PKCS12")) {
        //the old formats are not opened in FIPS mode
        Fips.refuse("keystore.format");
      }
      if (kind.equals("PEM")) { readPem(all, password); return; }
      checkPassword(password);
      inner.load(new ByteArrayInputStream(all), password);
    }

    /** a PEM key store, certificates and at most one private key, read into memory. With a key
        the certificates are its chain under one alias, without one each certificate gets its
        own alias. An encrypted PKCS8 key needs the password, an encrypted traditional key is
        refused. */
    void readPem(byte[] all, char[] password) throws IOException, CertificateException {
      try {
        String text = new String(all, StandardCharsets.UTF_8);
        List<PemObject> objects = Pem.read(text);
        List<X509Certificate> certs = new ArrayList<>();
        PrivateKey key = null;
        CertificateFactory.getInstance("X.509");
        for (PemObject o : objects) {
          String t = o.getType();
          if (t.equals("CERTIFICATE") || t.equals("X509 CERTIFICATE") || t.equals("TRUSTED CERTIFICATE")) {
            certs.add((X509Certificate) Pem.readCertificates(Pem.write("CERTIFICATE", o.getContent())).get(0));
          } else if (t.equals("PRIVATE KEY") && key == null) {
            key = Keys.fromPkcs8(o.getContent());
          } else if (t.equals("ENCRYPTED PRIVATE KEY") && key == null) {
            checkPassword(password);
            key = Keys.fromPkcs8(Pbe.decryptPkcs8(o.getContent(), password));
          } else if ((t.equals("RSA PRIVATE KEY") || t.equals("EC PRIVATE KEY") || t.equals("DSA PRIVATE KEY")) && key == null) {
            if (o.isEncrypted()) Fips.refuse("keystore.format");
            key = Pem.readPrivateKey(Pem.write(t, o.getContent()), null);
          }
        }
        Map<String, Object[]> entries = new LinkedHashMap<>();
        if (key != null) {
          if (certs.isEmpty()) throw new CertificateException("the PEM key store holds a private key and no certificate");
          entries.put(alias(certs.get(0), "key"), new Object[]{key, certs.toArray(new X509Certificate[0])});
        } else {
          for (int x = 0; x < certs.size(); x++) entries.put(alias(certs.get(x), "cert" + x), new Object[]{null, new X509Certificate[]{certs.get(x)}});
        }
        pem = entries;
      } catch (FipsException e) {
        throw e;
      } catch (CertificateException | IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException("the PEM key store could not be read: " + e, e);
      }
    }

    /** the common name of a certificate, the name its aliases are given by, lower case. */
    static String alias(X509Certificate c, String fallback) {
      String dn = c.getSubjectX500Principal().getName();
      int x = dn.toUpperCase(Locale.ROOT).indexOf("CN=");
      if (x < 0) return fallback;
      String cn = dn.substring(x + 3);
      int end = cn.indexOf(',');
      return (end < 0 ? cn : cn.substring(0, end)).trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (pem != null) throw new IOException("a PEM key store is read only in FIPS mode: keep the certificates and keys to change in a BCFKS key store");
      checkPassword(password);
      try {
        inner.store(out, password);
      } catch (KeyStoreException e) {
        throw new IOException(e);
      }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      if (pem != null) { Object[] e = pem.get(alias); return e == null ? null : (Key) e[0]; }
      try {
        if (!inner.isKeyEntry(alias)) return null;
        checkPassword(password);
        return inner.getKey(alias, password);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      if (pem != null) { Object[] e = pem.get(alias); return e == null || e[0] == null ? null : ((Certificate[]) e[1]).clone(); }
      return call(() -> inner.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      if (pem != null) { Object[] e = pem.get(alias); return e == null ? null : ((Certificate[]) e[1])[0]; }
      return call(() -> inner.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      if (pem != null) return pem.containsKey(alias) ? new Date() : null;
      return call(() -> inner.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      writable();
      checkPassword(password);
      inner.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      writable();
      inner.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      writable();
      inner.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
      writable();
      inner.deleteEntry(alias);
    }

    /** refuses every change to a PEM key store. */
    void writable() throws KeyStoreException {
      if (pem != null) throw new KeyStoreException("a PEM key store is read only in FIPS mode: keep the certificates and keys to change in a BCFKS key store");
    }
    @Override public Enumeration<String> engineAliases() { if (pem != null) return Collections.enumeration(new ArrayList<>(pem.keySet())); return call(() -> inner.aliases()); }
    @Override public boolean engineContainsAlias(String alias) { if (pem != null) return pem.containsKey(alias); return call(() -> inner.containsAlias(alias)); }
    @Override public int engineSize() { if (pem != null) return pem.size(); return call(() -> inner.size()); }
    @Override public boolean engineIsKeyEntry(String alias) { if (pem != null) { Object[] e = pem.get(alias); return e != null && e[0] != null; } return call(() -> inner.isKeyEntry(alias)); }
    @Override public boolean engineIsCertificateEntry(String alias) { if (pem != null) { Object[] e = pem.get(alias); return e != null && e[0] == null; } return call(() -> inner.isCertificateEntry(alias)); }
    @Override public String engineGetCertificateAlias(Certificate cert) {
      if (pem != null) {
        for (Map.Entry<String, Object[]> e : pem.entrySet()) if (((Certificate[]) e.getValue()[1])[0].equals(cert)) return e.getKey();
        return null;
      }
      return call(() -> inner.getCertificateAlias(cert));
    }

    private interface Call<T> { T run() throws KeyStoreException; }
    private static <T> T call(Call<T> c) {
      try { return c.run(); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
    }
  }


  // -- certificates read straight out of an old format file --


  /**
   the certificates a JKS file holds, those of its key entries' chains and its trusted
   certificate entries, read from the file format itself without opening it as a key store.
  */
  public static List<X509Certificate> jksCertificates(InputStream in) throws IOException {
    List<X509Certificate> out = new ArrayList<>();
    try {
      DataInputStream d = new DataInputStream(in);
      if (d.readInt() != 0xfeedfeed) throw new IOException("not a JKS file");
      int version = d.readInt();
      int count = d.readInt();
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      for (int x = 0; x < count; x++) {
        int tag = d.readInt();
        d.readUTF();                       //alias
        d.readLong();                      //date
        if (tag == 1) {                    //a key entry: skip the key, keep its chain
          d.skipNBytes(d.readInt());       //encoded key
          int chain = d.readInt();
          for (int y = 0; y < chain; y++) out.add(readCert(d, cf, version));
        } else if (tag == 2) {
          out.add(readCert(d, cf, version));
        } else {
          throw new IOException("unknown JKS entry " + tag);
        }
      }
    } catch (CertificateException e) {
      throw new IOException(e);
    }
    return out;
  }

  static X509Certificate readCert(DataInputStream d, CertificateFactory cf, int version) throws IOException, CertificateException {
    if (version == 2) d.readUTF();         //the certificate type string
    byte[] der = new byte[d.readInt()];
    d.readFully(der);
    return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
  }

  /** all the bytes of a stream. */
  public static byte[] bytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}
