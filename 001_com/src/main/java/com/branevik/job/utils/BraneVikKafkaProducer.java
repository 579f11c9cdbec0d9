/*
 * Publishes byte payloads to a Kafka topic through a producer created by reflection, so no Kafka
 * classes are compiled against. loadConfig turns task preferences into Kafka client properties and
 * stores them back in those same preferences under kafka_connection_config. The constructor must
 * then receive those preferences, because it builds the producer from that entry. testConnection,
 * sendData and close all act on the single producer held by the instance. Both testConnection and
 * sendData log up to four nested causes through task_tools before rethrowing.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class BraneVikKafkaProducer {

	/**
	 * Holds the KafkaProducer instance, typed as Object because its class is reached only through
	 * ReflectionHelper.
	 */
	Object producer = null;
	Properties config = null;
	TaskTools task_tools = null;

	public BraneVikKafkaProducer(Properties config, TaskTools task_tools) throws Exception {
		this.config = config;
		this.task_tools = task_tools;

		if (!config.containsKey("kafka_connection_config")) {
			throw new Exception("Error: Missing required configuration: Kafka connection settings are not defined.");
		}

		// The entry must be a Properties object, as loadConfig stores it; anything else fails this
		// cast.
		Properties conenction_config = (Properties)config.get("kafka_connection_config");

		// the Kafka client is loaded by reflection
		Class clazz = ReflectionHelper.getClass("org.apache.kafka.clients.producer.KafkaProducer");
		producer = clazz.getConstructor(Properties.class).newInstance(conenction_config);
	}

	public void testConnection() throws Exception {
		try {
			// Asking for the partitions of the configured topic makes the client contact a broker;
			// with no kafka_topic_name, the empty string is asked for.
			ReflectionHelper.invoke(producer, "partitionsFor", new Class[] {String.class}, new Object[] {config.getProperty("kafka_topic_name","")});
			task_tools.msg("KafkaTask: Connected successfully.");
		} catch (Exception e) {
			task_tools.msg("KafkaTask: Connection failed: " + e);

			// report up to four nested causes
			if (e.getCause() != null) {
				try {
					// A cause that is not an Exception fails this cast, and the outer catch
					// reports that failure instead.
					Exception exception = (Exception)e.getCause();
					for (int x = 0; x < 4; x++) {
						task_tools.msg(exception);
						if (exception.getCause() != null) {
							exception = (Exception)exception.getCause();
						} else {
							break;
						}
					}
				} catch (Exception ee) {
					task_tools.msg(ee);
				}
			}
			throw e;
		}
	}

	public void sendData(String name, String key, byte[] value) throws Exception {
		try {
			Class recordClass = ReflectionHelper.getClass("org.apache.kafka.clients.producer.ProducerRecord");
			// The key goes in as a String and the value as a byte array, matching the serializers
			// loadConfig sets when no custom configuration is used.
			Object data = recordClass.getConstructor(String.class, Object.class, Object.class).newInstance(name, key, value);

			Object metadata = null;
			task_tools.msg("KafkaTask: Preparing to send record to topic=" + name + ", key=" + key + ", value.length=" + value.length);
			Object future = ReflectionHelper.invoke(producer, "send", new Class[] {recordClass}, new Object[] {data});
			// wait for the send to complete
			metadata = ReflectionHelper.invoke(future, "get", null, null);

			// If the future yields null, ReflectionHelper.invoke returns null for each of these,
			// and the log line shows null.
			Object topic = ReflectionHelper.invoke(metadata, "topic", null, null);
			Object partition = ReflectionHelper.invoke(metadata, "partition", null, null);
			Object offset = ReflectionHelper.invoke(metadata, "offset", null, null);
			task_tools.msg("KafkaTask: Sent: {" + key + ":" + name + "}, topic: " + topic + ", partition: " + partition + ", offset: " + offset);
		} catch (Exception e) {
			task_tools.msg("Kafka client log: " + e);
			// report up to four nested causes
			if (e.getCause() != null) {
				try {
					Exception exception = (Exception)e.getCause();
					for (int x = 0; x < 4; x++) {
						task_tools.msg(exception);
						if (exception.getCause() != null) {
							exception = (Exception)exception.getCause();
						} else {
							break;
						}
					}
				} catch (Exception ee) {
					task_tools.msg(ee);
				}
			}
			throw e;
		}
	}


	public void close() throws Exception {
		if (producer != null) {
			ReflectionHelper.invoke(producer, "close", null, null);
		}
	}

	public Object getProducer() {
		return producer;
	}

	// escapes a value for a double-quoted JAAS option
	private static String jaasQuote(String value) {
		if (value == null) {
			return value;
		}
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled again: a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static Properties loadConfig(Properties prefs) throws Exception{
		Properties props = new Properties();

		// Custom text is loaded as it is, and none of the defaults below are added to it.
		if (prefs.getProperty("kafka_custom_config", "false").equals("true")) {
			// custom configuration given as properties text
			ByteArrayInputStream bais = new ByteArrayInputStream(prefs.getProperty("kafka_custom_config_data","").getBytes("UTF8"));
			props.load(new InputStreamReader(bais, "UTF8"));
		} else {
			props.put("bootstrap.servers", prefs.getProperty("kafka_host", "localhost") + ":" + prefs.getProperty("kafka_port", "9092"));
			props.put("client.id", "BraneVik");
			props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
			props.put("max.block.ms", "10000");
			props.put("request.timeout.ms", "20000");

			// A username turns SASL on: SSL alone gives SSL, a username alone gives
			// SASL_PLAINTEXT, both give SASL_SSL, and neither leaves security.protocol unset.
			String sasl = prefs.getProperty("kafka_username", "").equals("") ? "":"SASL_";
			if (!sasl.equals("") || prefs.getProperty("kafka_ssl","false").equals("true")) {
				if (prefs.getProperty("kafka_ssl","false").equals("false")) {
					props.put("security.protocol", sasl+"PLAINTEXT");
				} else {
					props.put("security.protocol", sasl+"SSL");
					if (!prefs.getProperty("kafka_keystore_path", "").equals("")) {
						props.put("ssl.keystore.location", prefs.getProperty("kafka_keystore_path", ""));
						// Stored passwords pass through Common.encryptDecrypt with false before
						// they are used.
						props.put("ssl.keystore.password", Common.encryptDecrypt(prefs.getProperty("kafka_keystore_pass", ""), false));
					}

					if (prefs.getProperty("kafka_truststore_path", "").equals("")) {
						// Without a truststore path, the JVM's own cacerts file is used, with its
						// stock password unless one is given.
						props.put("ssl.truststore.location", System.getProperty("java.home") + "/lib/security/cacerts");
						if (prefs.getProperty("kafka_truststore_pass", "").equals("")) {
							props.put("ssl.truststore.password", "changeit");
						} else {
							props.put("ssl.truststore.password", Common.encryptDecrypt(prefs.getProperty("kafka_truststore_pass", ""), false));
						}
					} else {
						props.put("ssl.truststore.location", prefs.getProperty("kafka_truststore_path", ""));
						props.put("ssl.truststore.password", Common.encryptDecrypt(prefs.getProperty("kafka_truststore_pass", ""), false));
					}

					// Disable hostname verification only when explicitly asked for.
					if (prefs.getProperty("kafka_ssl_disable_endpoint_check","false").equals("true")) {
						props.put("ssl.endpoint.identification.algorithm", "");
						Common.log("SERVER",0, "KafkaTask: WARNING - broker hostname verification (ssl.endpoint.identification.algorithm) is DISABLED via kafka_ssl_disable_endpoint_check=true. The Kafka broker TLS identity is NOT checked; MITM interception of SASL credentials is possible.");
					}
				}

				if (!sasl.equals(""))
					props.put("sasl.mechanism", "PLAIN");
				if (!sasl.equals(""))
					props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + jaasQuote(prefs.getProperty("kafka_username", "")) + "\" password=\"" + jaasQuote(Common.encryptDecrypt(prefs.getProperty("kafka_password", ""), false)) + "\";");
			}
		}

		// set Kerberos settings if needed
		if (props.getProperty("sasl.jaas.config","").contains("Krb5LoginModule") && !props.getProperty("krb5_conf","").equals("")) {
			System.setProperty("java.security.krb5.conf", props.getProperty("krb5_conf",""));
			System.setProperty("javax.security.auth.useSubjectCredsOnly","false");
		}

		// The prefs object passed in is changed and returned, not copied.
		prefs.put("kafka_connection_config", props);
		return prefs;
	}
}
