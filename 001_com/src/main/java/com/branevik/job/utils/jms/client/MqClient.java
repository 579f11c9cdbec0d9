package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MqClient extends JakartaJmsClient {

  public static final String DEFAULT_CONNECTION_FACTORY_CLASS = "com.ibm.mq.jakarta.jms.MQConnectionFactory";
  public static final String JAVAX_CONNECTION_FACTORY_CLASS = "com.ibm.mq.jms.MQConnectionFactory";
  public static final String CONNECTION_FACTORY_INTERFACE = "jakarta.jms.ConnectionFactory";

  private static final int WMQ_CM_BINDINGS = 0;
  private static final int WMQ_CM_CLIENT = 1;

  // Longest password the MQCSP password field holds, and longest
  // authentication token the client sends
  protected static final int MQCSP_PASSWORD_MAX = 256;
  protected static final int MQCSP_TOKEN_MAX = 8192;

  private static final String NO_DESTINATION = "Error: no destination set. "
      + "Fill in the Destination (Topic or Queue) Name field.";

  public MqClient(Properties context, Properties config, TaskTools task_tools)
      throws Exception {
    super(context, config, task_tools);
  }

  @Override
  public void connect() throws Exception {
    // Check the destination first so a missing destination gives a clear,
    // specific error instead of whatever IBM MQ makes of an empty name.
    if (config.getProperty("jms_destination", "").trim().equals("")) {
      throw new Exception(NO_DESTINATION);
    }

    super.connect();
  }

  @Override
  public Object createConnectionFactory() throws Exception {
    String factory = context.getProperty("java.naming.factory.initial", "");
    Object cf = null;

    if (factory.equals("org.apache.qpid.jms.jndi.JmsInitialContextFactory")) {
      // Left over from the AMQP template, IBM MQ does not use it, so build
      // the factory directly
      msg("Ignoring java.naming.factory.initial=" + factory + ", it is left over "
          + "from the AMQP template and IBM MQ does not use it.");
      cf = buildConnectionFactory();
    } else if (!factory.equals("")) {
      cf = lookupConnectionFactory();
    } else {
      cf = buildConnectionFactory();
    }

    Class jakartaCf = ReflectionHelper.getClass(CONNECTION_FACTORY_INTERFACE);
    if (!jakartaCf.isInstance(cf)) {
      throw new Exception("Error: " + cf.getClass().getName() + " is not a "
          + "jakarta.jms.ConnectionFactory. This is almost always the javax.jms "
          + "build of the IBM MQ client. Replace com.ibm.mq.allclient.jar with "
          + "com.ibm.mq.jakarta.client.jar from IBM MQ 9.3 or later in "
          + "plugins/lib.");
    }

    return cf;
  }

  private Object lookupConnectionFactory() throws Exception {
    requireOrgJson();

    String cf_name = context.getProperty("connectionFactory", "ConnectionFactory");
    msg("Looking up connection factory '" + cf_name + "' via "
        + context.getProperty("java.naming.factory.initial", "") + "...");

    Context jndi_context = new InitialContext(context);
    Object cf = jndi_context.lookup(cf_name);
    if (cf == null) {
      throw new Exception("Error: JNDI lookup of connection factory '" + cf_name
          + "' returned nothing.");
    }
    return cf;
  }

  // Build the IBM MQ connection factory directly from the JNDI config
  // settings, for transport=client and transport=bindings.
  private Object buildConnectionFactory() throws Exception {
    String cf_class_name = context.getProperty("connection_factory_class",
        DEFAULT_CONNECTION_FACTORY_CLASS);

    Class cf_class = null;
    try {
      cf_class = ReflectionHelper.getClass(cf_class_name);
    } catch (Throwable t) {
      if (isClassPresent(JAVAX_CONNECTION_FACTORY_CLASS)) {
        throw new Exception("Error: found " + JAVAX_CONNECTION_FACTORY_CLASS
            + " but not " + cf_class_name + ". That is the javax.jms build of "
            + "the IBM MQ client. Replace com.ibm.mq.allclient.jar with "
            + "com.ibm.mq.jakarta.client.jar from IBM MQ 9.3 or later in "
            + "plugins/lib.");
      }
      throw new Exception("Error: IBM MQ client class " + cf_class_name
          + " not found. Put com.ibm.mq.jakarta.client.jar from IBM MQ 9.3 or "
          + "later, and the org.json jar it needs (json-<version>.jar), in "
          + "plugins/lib and restart BraneVik.");
    }

    requireOrgJson();

    Object cf = null;
    try {
      cf = cf_class.getDeclaredConstructor().newInstance();
    } catch (InvocationTargetException e) {
      Throwable cause = (e.getCause() == null) ? e : e.getCause();
      throw new Exception("Error: could not create " + cf_class_name + ": "
          + cause, cause);
    }

    String queue_manager = context.getProperty("queueManager",
        context.getProperty("queue_manager", ""));
    String host = context.getProperty("hostname",
        context.getProperty("host", ""));
    String connection_name_list = context.getProperty("connectionNameList", "");
    String ccdt_url = context.getProperty("ccdtUrl",
        context.getProperty("ccdtURL", ""));
    String channel = context.getProperty("channel", "SYSTEM.DEF.SVRCONN");
    String ssl_cipher_suite = context.getProperty("sslCipherSuite", "").trim();
    String client_id = context.getProperty("clientId",
        context.getProperty("clientID", ""));
    String port = context.getProperty("port", "1414").trim();
    int transport_type = context.getProperty("transport", "client")
        .equalsIgnoreCase("bindings") ? WMQ_CM_BINDINGS : WMQ_CM_CLIENT;

    if (host.equals("") && connection_name_list.equals("") && ccdt_url.equals("")
        && transport_type == WMQ_CM_CLIENT) {
      throw new Exception("Error: no IBM MQ host to connect to. Set hostname, "
          + "or connectionNameList, or ccdtUrl in the JNDI Config.");
    }

    // Client or bindings transport
    applySetter(cf, "setTransportType", int.class, transport_type, "transport");

    if (!queue_manager.equals("")) {
      applySetter(cf, "setQueueManager", String.class, queue_manager,
          "queueManager");
    }

    // A CCDT, a list of hosts, or a single host, in that order of preference
    if (!ccdt_url.equals("")) {
      applySetter(cf, "setCCDTURL", URL.class, URI.create(ccdt_url).toURL(),
          "ccdtUrl");
    } else if (!connection_name_list.equals("")) {
      applySetter(cf, "setConnectionNameList", String.class,
          connection_name_list, "connectionNameList");
    } else if (!host.equals("")) {
      applySetter(cf, "setHostName", String.class, host, "hostname");
      applySetter(cf, "setPort", int.class, parseInt("port", port), "port");
    }

    // A CCDT gets the channel, cipher and peer name from its channel
    // definition, so the channel is not set in that case
    if (ccdt_url.equals("")) {
      applySetter(cf, "setChannel", String.class, channel, "channel");
    }

    if (!ssl_cipher_suite.equals("")) {
      applySetter(cf, "setSSLCipherSuite", String.class, ssl_cipher_suite,
          "sslCipherSuite");
    }

    // The certificate the queue manager presents must match this, it is the
    // only thing stopping a trusted but wrong certificate being accepted
    String peer_name = context.getProperty("sslPeerName", "").trim();
    if (!peer_name.equals("")) {
      applySetter(cf, "setSSLPeerName", String.class, peer_name, "sslPeerName");
    }

    if (!client_id.equals("")) {
      applySetter(cf, "setClientID", String.class, client_id, "clientId");
    }

    // Token authentication uses the MQCSP authentication mode
    if (!context.getProperty("oauth_profile", "").trim().equals("")) {
      applySetter(cf, "setUserAuthenticationMQCSP", boolean.class,
          Boolean.TRUE, "oauth_profile");
    }

    // The passthrough mq.* settings come after the TLS stores, so they can
    // override what was set above
    boolean stores = applyTls(cf);

    applyPassthroughProperties(cf);

    // Note the cipher in effect. IBM MQ only uses TLS when a cipher is set,
    // with no cipher suite the connection is not encrypted no matter what
    // stores are loaded
    String cipher = factoryCipher(cf);
    String peer = factoryString(cf, "getSSLPeerName", peer_name);

    // A CCDT brings its own channel definition, so the client ignores the
    // cipher suite and peer name set here
    if (!ccdt_url.equals("")) {
      if (!cipher.equals("") || !peer.equals("")) {
        msg("Warning: ccdtUrl is set, so IBM MQ takes SSLCIPH / SSLPEER from "
            + "the CCDT channel definition and ignores the cipher suite / peer "
            + "name set here.");
      } else if (stores) {
        msg("TLS: cipher suite and peer name come from the CCDT channel "
            + "definition.");
      }
    } else if (stores && cipher.equals("")) {
      // Stores loaded without a cipher suite would give an unencrypted
      // connection, refuse it plainly
      throw new Exception("Error: sslTrustStore / sslKeyStore are set but no "
          + "cipher suite is in effect. IBM MQ only uses TLS when a cipher "
          + "suite is set, so this connection would not be encrypted. Set "
          + "sslCipherSuite to the CipherSuite matching the channel's SSLCIPH, "
          + "ie. *TLS12ORHIGHER for SSLCIPH(ANY_TLS12_OR_HIGHER), or "
          + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 for "
          + "SSLCIPH(ECDHE_RSA_AES_128_GCM_SHA256).");
    } else if (!cipher.equals("") && peer.equals("")) {
      throw new Exception("Error: TLS is on (cipher suite " + cipher + ") but "
          + "no sslPeerName is set, so any certificate the trust store trusts "
          + "would be taken as the queue manager. Set sslPeerName to the queue "
          + "manager certificate's name, ie. CN=QM1.example.com (or CN=* to "
          + "accept any trusted certificate).");
    } else if (!cipher.equals("")) {
      msg("TLS: on, cipher suite " + cipher + ", peer name " + peer);
    } else if (!peer.equals("")) {
      // Peer name with no cipher suite does nothing, so say so
      msg("Warning: sslPeerName is set but sslCipherSuite is not, so the "
          + "connection does not use TLS and the peer name is not checked.");
    }

    // An mq. passthrough setting can replace sslPeerName, log which value
    // is in effect
    if (!peer_name.equals("") && !peer_name.equals(peer)) {
      msg("Warning: sslPeerName=" + peer_name + " was overridden by an "
          + "mq. setting, the peer name in effect is '" + peer + "'.");
    }

    msg("Connection factory: " + cf_class_name
        + " queueManager=" + queue_manager
        + " " + (!ccdt_url.equals("") ? "ccdtUrl=" + ccdt_url
            : !connection_name_list.equals("") ? "connectionNameList="
                + connection_name_list
                : "hostname=" + host + " port=" + port)
        + (ccdt_url.equals("") ? " channel=" + channel : "")
        + " transportType=" + transport_type);

    return cf;
  }

  // Load the key / trust stores into an SSLContext and hand its socket
  // factory to the connection factory via setSSLSocketFactory.
  //
  // The key store carries the private key the queue manager needs to see when
  // it asks for this client's certificate, the trust store carries the
  // certificates used to check the one it presents. Returns true when either
  // was set.
  private boolean applyTls(Object cf)
      throws Exception {
    String trust_store = context.getProperty("sslTrustStore", "");
    String key_store = context.getProperty("sslKeyStore", "");

    if (trust_store.equals("") && key_store.equals("")) {
      return false;
    }

    KeyManager[] key_managers = null;
    if (!key_store.equals("")) {
      char[] pass = context.getProperty("sslKeyStorePassword", "").toCharArray();
      KeyStore ks = loadStore("sslKeyStore", key_store,
          context.getProperty("sslKeyStoreType", "PKCS12"), pass);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(
          KeyManagerFactory.getDefaultAlgorithm());
      try {
        kmf.init(ks, pass);
      } catch (Exception e) {
        throw new Exception("Error: could not read the private key in "
            + "sslKeyStore " + key_store + ": " + e.getMessage()
            + ". The key password must match sslKeyStorePassword.", e);
      }
      key_managers = kmf.getKeyManagers();
      msg("TLS: client key store " + key_store + " (" + ks.size() + " entries)");
    }

    TrustManager[] trust_managers = null;
    if (!trust_store.equals("")) {
      char[] pass = context.getProperty("sslTrustStorePassword", "").toCharArray();
      KeyStore ts = loadStore("sslTrustStore", trust_store,
          context.getProperty("sslTrustStoreType", "PKCS12"), pass);

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ts);
      trust_managers = tmf.getTrustManagers();
      msg("TLS: trust store " + trust_store + " (" + ts.size() + " entries)");
    }

    SSLContext ssl_context = SSLContext.getInstance(
        context.getProperty("sslProtocol", "TLS"));
    ssl_context.init(key_managers, trust_managers, null);
    SSLSocketFactory socket_factory = ssl_context.getSocketFactory();

    // The setter takes an SSLSocketFactory, or an Object in some client builds
    Method setter = null;
    try {
      setter = cf.getClass().getMethod("setSSLSocketFactory",
          SSLSocketFactory.class);
    } catch (NoSuchMethodException e) {
      try {
        setter = cf.getClass().getMethod("setSSLSocketFactory", Object.class);
      } catch (NoSuchMethodException e2) {
        throw new Exception("Error: " + cf.getClass().getName() + " has no "
            + "setSSLSocketFactory(SSLSocketFactory) or "
            + "setSSLSocketFactory(Object), cannot apply the TLS key/trust store "
            + "settings.");
      }
    }
    invokeSetter(setter, cf, new Object[] { socket_factory },
        "sslTrustStore / sslKeyStore");

    msg("TLS: key / trust stores loaded into the socket factory, protocol "
        + ssl_context.getProtocol());
    return true;
  }

  // The cipher suite in effect, read from the XMSC_WMQ_SSL_CIPHER_SPEC
  // property, else from getSSLCipherSuite
  private String factoryCipher(Object cf) {
    try {
      Object spec = cf.getClass().getMethod("getStringProperty", String.class)
          .invoke(cf, "XMSC_WMQ_SSL_CIPHER_SPEC");
      if (spec != null) {
        return spec.toString().trim();
      }
    } catch (Throwable t) {
    }
    return factoryString(cf, "getSSLCipherSuite", "");
  }

  // Read a string getter back off the factory, "" when it returns null,
  // fallback when it cannot be called
  private String factoryString(Object cf, String getter, String fallback) {
    try {
      Object value = cf.getClass().getMethod(getter).invoke(cf);
      return (value == null) ? "" : value.toString().trim();
    } catch (Throwable t) {
      return fallback;
    }
  }

  // Read a truststore / keystore into a KeyStore, with a clear error saying
  // which one failed and why before the TLS handshake has to report it
  // mid-connection
  private KeyStore loadStore(String setting_name, String path, String type,
      char[] pass) throws Exception {
    KeyStore ks = null;
    try {
      ks = KeyStore.getInstance(type);
      FileInputStream in = new FileInputStream(path);
      try {
        ks.load(in, pass);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new Exception("Error: could not open " + setting_name + " " + path
          + " (type " + type + "): " + e.getMessage(), e);
    }

    return ks;
  }

  // JNDI config keys prefixed mq., mq_int. or mq_bool. are passed straight to
  // the IBM MQ connection factory as string, int or boolean properties, for
  // the connection settings that do not have a dedicated option
  private void applyPassthroughProperties(Object cf)
      throws Exception {
    Vector names = new Vector();
    Enumeration keys = context.keys();
    while (keys.hasMoreElements()) {
      names.addElement(keys.nextElement().toString());
    }

    for (int x = 0; x < names.size(); x++) {
      String key = (String) names.elementAt(x);
      String value = context.getProperty(key, "");

      if (key.startsWith("mq.")) {
        applyProperty(cf, "setStringProperty", String.class,
            key.substring("mq.".length()), value, value);
      } else if (key.startsWith("mq_int.")) {
        applyProperty(cf, "setIntProperty", int.class,
            key.substring("mq_int.".length()), parseInt(key, value), value.trim());
      } else if (key.startsWith("mq_bool.")) {
        String v = value.trim();
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
          throw new Exception("Error: " + key + " must be true or false, not '"
              + CrushFTPJMSClient.maskIfSecret(key, value) + "'.");
        }
        applyProperty(cf, "setBooleanProperty", boolean.class,
            key.substring("mq_bool.".length()), Boolean.valueOf(v), v);
      }
    }
  }

  private int parseInt(String setting_name, String value) throws Exception {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new Exception("Error: " + setting_name + " must be a whole "
          + "number, not '"
          + CrushFTPJMSClient.maskIfSecret(setting_name, value) + "'.");
    }
  }

  private void applyProperty(Object cf, String method, Class value_type,
      String property_name, Object value, String raw) throws Exception {
    try {
      Method m = cf.getClass().getMethod(method, String.class, value_type);
      invokeSetter(m, cf, new Object[] { property_name, value }, property_name);
      msg("Connection factory: " + property_name + " = "
          + CrushFTPJMSClient.maskIfSecret(property_name, raw));
    } catch (NoSuchMethodException e) {
      throw new Exception("Error: " + cf.getClass().getName() + " has no "
          + method + "(String," + value_type.getName() + "), cannot set "
          + property_name + ".");
    }
  }

  private void applySetter(Object cf, String method, Class value_type,
      Object value, String setting_name) throws Exception {
    try {
      Method m = cf.getClass().getMethod(method, value_type);
      invokeSetter(m, cf, new Object[] { value }, setting_name);
    } catch (NoSuchMethodException e) {
      throw new Exception("Error: " + cf.getClass().getName() + " has no "
          + method + "(" + value_type.getName() + "), cannot apply the '"
          + setting_name + "' setting.");
    }
  }

  private void invokeSetter(Method m, Object cf, Object[] args,
      String setting_name) throws Exception {
    try {
      m.invoke(cf, args);
    } catch (InvocationTargetException e) {
      Throwable cause = (e.getCause() == null) ? e : e.getCause();

      if (cause instanceof LinkageError) {
        // A class the IBM MQ client needs is missing or failed to load,
        // give the actual class that caused it, not just that there was one
        throw new Exception("Error: a class the IBM MQ client needs is "
            + "missing or failed to load while applying the '" + setting_name
            + "' setting: " + cause
            + (cause.getCause() == null ? "" : " <- " + cause.getCause())
            + ". Check the IBM MQ client jars in plugins/lib.", cause);
      }

      // Leave the provider's message out for secret settings, it may quote
      // the value
      if (CrushFTPJMSClient.maskIfSecret(setting_name, "x").equals("****")) {
        throw new Exception("Error: IBM MQ rejected the '" + setting_name
            + "' setting (" + cause.getClass().getName()
            + ", value not shown).");
      }
      throw new Exception("Error: IBM MQ rejected the '" + setting_name
          + "' setting: "
          + (cause.getMessage() == null ? cause.toString() : cause.getMessage()),
          cause);
    }
  }

  // The IBM MQ Jakarta client needs org.json, check for it up front to give
  // a clear error
  private void requireOrgJson() throws Exception {
    if (!isClassPresent("org.json.JSONObject")) {
      throw new Exception("Error: org.json not found. The IBM MQ client "
          + "needs it: put json-<version>.jar (org.json) next to "
          + "com.ibm.mq.jakarta.client.jar in plugins/lib and restart "
          + "BraneVik.");
    }
  }

  private boolean isClassPresent(String name) {
    try {
      ReflectionHelper.getClass(name);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  @Override
  public Object createDestination(String destName) throws Exception {
    if (destName == null || destName.trim().equals("")) {
      throw new Exception(NO_DESTINATION);
    }

    destName = destName.trim();
    boolean is_topic = false;

    if (destName.toLowerCase().startsWith("topic:")) {
      is_topic = true;
    } else if (destName.toLowerCase().startsWith("queue:")) {
      is_topic = false;
    } else if (context.containsKey("topic." + destName)) {
      is_topic = true;
    } else if (context.containsKey("queue." + destName)) {
      is_topic = false;
    } else {
      is_topic = config.getProperty("jms_destination_type",
          context.getProperty("destination_type", "queue"))
          .equalsIgnoreCase("topic");
    }

    msg("Resolving destination '" + destName + "' as a "
        + (is_topic ? "topic" : "queue") + "...");

    if (is_topic) {
      return ReflectionHelper.invoke(session, "createTopic",
          new Class[] { String.class }, new Object[] { destName });
    }
    return ReflectionHelper.invoke(session, "createQueue",
        new Class[] { String.class }, new Object[] { destName });
  }

  @Override
  protected Exception explainProviderConnectFailure(Exception e, String flat,
      String[] credentials) {
    // Nothing to explain without the credentials that were used
    if (credentials == null) {
      return null;
    }
    boolean has_user = (!credentials[0].trim().equals(""));
    boolean has_secret = (!credentials[1].trim().equals(""));

    boolean not_authorized = hasReason(flat, "2035", "MQRC_NOT_AUTHORIZED");
    boolean refused_by_client = flat.contains("JMSWMQ2027");

    if (has_user && credentials[1].length() > MQCSP_PASSWORD_MAX
        && (not_authorized || refused_by_client)) {
      // With a username the password goes in the MQCSP password field, so
      // a longer one fails as MQRC 2035 or JMSWMQ2027
      String hint = oauth_token_in_use
          ? " For token authentication (oauth_profile) leave username empty, "
              + "the client then sends the token in its own field (needs IBM "
              + "MQ 9.3.4 or later)."
          : "";
      return new Exception("Error: the password is " + credentials[1].length()
          + " characters, but with a username IBM MQ sends it in the MQCSP "
          + "password field, which holds at most " + MQCSP_PASSWORD_MAX + " "
          + "(MQRC 2035 MQRC_NOT_AUTHORIZED)." + hint + " Detail: " + flat, e);
    }
    if (!has_user && has_secret) {
      String plain_password_hint = oauth_token_in_use ? ""
          : " If this is a password rather than a token, set username as well.";

      if (refused_by_client && credentials[1].length() > MQCSP_TOKEN_MAX) {
        // With an empty username the client sends the password as a token,
        // and refuses a too long one before anything reaches the queue
        // manager
        return new Exception("Error: with an empty username the IBM MQ client "
            + "sends the password as an authentication token, and it refuses "
            + "one longer than " + MQCSP_TOKEN_MAX + " characters (this one "
            + "is " + credentials[1].length() + "), so nothing was sent to the "
            + "queue manager (JMSWMQ2027)." + plain_password_hint
            + " Detail: " + flat, e);
      }

      // A token is refused with 2298 MQRC_FUNCTION_NOT_SUPPORTED over a
      // bindings connection or by a queue manager without token support
      boolean function_not_supported = hasReason(flat, "2298",
          "MQRC_FUNCTION_NOT_SUPPORTED") || flat.contains("setTokenLen");
      if (function_not_supported
          && context.getProperty("transport", "client").equalsIgnoreCase("bindings")) {
        return new Exception("Error: with an empty username the IBM MQ client "
            + "sends the password as an authentication token, which only works "
            + "with transport=client, not bindings (MQRC 2298 "
            + "MQRC_FUNCTION_NOT_SUPPORTED)." + plain_password_hint
            + " Detail: " + flat, e);
      }
      if (function_not_supported) {
        return new Exception("Error: with an empty username the IBM MQ client "
            + "sends the password as an authentication token, and this queue "
            + "manager does not accept tokens (MQRC 2298 "
            + "MQRC_FUNCTION_NOT_SUPPORTED). Token authentication needs IBM "
            + "MQ 9.3.4 or later." + plain_password_hint + " Detail: " + flat, e);
      }

      if (not_authorized && !refused_by_client) {
        // Empty username means the client sent the password as a token, so
        // the rejection is about the token itself, not the password length
        return new Exception("Error: the queue manager rejected the "
            + "authentication token (MQRC 2035 MQRC_NOT_AUTHORIZED). With an "
            + "empty username the IBM MQ client sends the password as a token. "
            + "Check that the token has not expired, that its issuer and "
            + "audience match the queue manager's token authentication "
            + "settings (AuthToken stanza in qm.ini), and that its user is "
            + "authorized; the queue manager's error log (AMQERR01.LOG) gives "
            + "the reason." + plain_password_hint + " Detail: " + flat, e);
      }
    }
    return null;
  }

  // The MQI reason can appear as reason 'NNNN', as RC=NNNN; or by name, so
  // look for all of them
  private static boolean hasReason(String flat, String code, String name) {
    return flat.contains("reason '" + code + "'") || flat.contains("RC=" + code + ";")
        || flat.contains(name);
  }

  @Override
  public String getLogPrefix() {
    return "IBM MQ";
  }
}
