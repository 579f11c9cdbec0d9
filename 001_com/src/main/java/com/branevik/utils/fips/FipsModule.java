package com.branevik.utils.fips;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

/** the FIPS module as this program sees it: its providers, its random and the approved
    primitives it is asked for. */
public interface FipsModule {

  /** the module name, for the reports. */
  String name();

  /** the module version, for the reports. */
  String version();

  /** install the module with these properties. */
  void install(Properties p) throws Exception;

  /** true when the module runs in approved only mode. */
  boolean approvedOnly();

  /** true when the module is installed and ready to use. */
  boolean ready();

  /** the module's provider, for digests, macs, ciphers, keys and key stores. */
  Provider provider();

  /** the provider for TLS. */
  Provider tlsProvider();

  /** the module's random. */
  SecureRandom random();


  // -- the approved primitives the cryptography is made of --


  /** a key derivation in counter mode over a module hmac. */
  byte[] kdfCounterHmac(String mac, byte[] key, byte[] fixed, byte[] context, int bytes) throws Exception;

  /** key wrap with padding of keyBytes under kek. */
  byte[] keyWrapPad(byte[] kek, byte[] keyBytes) throws Exception;

  /** unwraps what keyWrapPad wrapped under kek. */
  byte[] keyUnwrapPad(byte[] kek, byte[] wrapped) throws Exception;


  // -- the construction of the key stores --


  /** a new BCFKS key store of this module, not yet loaded. */
  KeyStore newKeyStore() throws Exception;

  /**
   an ECDH key agreement followed by a concatenation kdf over the given hash, keyBytes long.
   The default refuses: a bridge older than this program does not have it. */
  default byte[] ecdhConcatKdf(PrivateKey priv, PublicKey pub, String hash, byte[] otherInfo, int keyBytes) throws Exception {
    throw new FipsException(
      "the FIPS pack's bridge CrushFipsBc.jar is older than this program (no ecdhConcatKdf): build it again");
  }

  /** the SNMPv3 key from a password for an engine id. The default refuses: a bridge older than
      this program does not have it. */
  default byte[] snmpKey(byte[] password, byte[] engineId) throws Exception {
    throw new FipsException(
      "the FIPS pack's bridge CrushFipsBc.jar is older than this program (no snmpKey): build it again");
  }


  // -- status, for the dashboard and the log --


  /** what is in use, in a form the dashboard can show. */
  Map status();
}
