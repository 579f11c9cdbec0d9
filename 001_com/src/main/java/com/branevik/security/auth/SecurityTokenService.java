/*
 * Obtains, caches, decodes and revokes OAuth and OpenID Connect tokens for the server. It talks to
 * identity-provider token, user-info, revocation and discovery endpoints and to cloud instance
 * metadata services. Most public methods take a Properties config, build a form POST or a GET
 * through getHttpConfig and URLConnection, parse the JSON reply with JSONValue and flatten it into
 * string Properties. Issued tokens carry expires_in plus a start stamp ("time" or "token_start")
 * that tokenCacheStillValid judges, and they are shared through the static
 * Common.oauth_access_tokens map, while rotated refresh tokens are looked up in
 * Common.refresh_tokens. Discovery documents are cached here for ten minutes, and cloud-VM probe
 * results for one minute in Common.System2.
 */
package com.branevik.security.auth;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

public class SecurityTokenService {
	/**
	 * Maps a discovery URL to a Properties holding "start" (epoch ms of the fetch) and "config"
	 * (the flattened document). get_open_id_configuration reuses an entry for ten minutes and
	 * returns Common.CLONE of the stored config. Being static, it is shared by every caller in the
	 * JVM.
	 */
	public static Properties opnid_config_cache = new Properties();
	/**
	 * Timeout text handed to getHttpConfig for each metadata probe in probeCloudVmUncached.
	 */
	public static final String CLOUD_VM_IMDS_TIMEOUT_MS = "1000";
	/**
	 * Prefix of the Common.System2 keys for probe results. "<prefix><kind>" holds "true" or
	 * "false", and "<prefix><kind>.until" holds its expiry in epoch ms.
	 */
	static final String CLOUD_VM_CACHE_PREFIX = "branevik.cloud_vm.";
	/**
	 * How long a probe result is reused, whether positive or negative: 60000 ms, one minute.
	 */
	static final long CLOUD_VM_CACHE_TTL_MS = 60000L;

	/**
	 * Treats a cached token as usable while less than its lifetime minus a 300-second margin has
	 * passed since it was stamped. The stamp is read from "time" and, when that is absent, from
	 * "token_start", so both token shapes built in this class qualify. Example: expires_in 3600
	 * stamped at t gives (3600-300)*1000 = 3,300,000 ms, so the token is refused from t+55
	 * minutes. An expires_in of 300 or less gives a limit of zero or below, so the token counts as
	 * stale. A null set, an empty access_token or non-digit fields all yield false.
	 */
	public static boolean tokenCacheStillValid(Properties acces_token) {
		if (acces_token == null)
			return false;
		if (acces_token.getProperty("access_token", "").equals(""))
			return false;

		String start = acces_token.getProperty("time", acces_token.getProperty("token_start", "")).trim();
		String expires_in = acces_token.getProperty("expires_in", "").trim();
		if (!start.matches("[0-9]+") || !expires_in.matches("[0-9]+"))
			return false;

		return System.currentTimeMillis() - Long.parseLong(start) < (Long.parseLong(expires_in) - 300) * 1000;
	}

	/**
	 * Exchanges a refresh token, or a signed assertion, for a new access token at oauth_url. It
	 * returns access_token, expires_in and time, plus refresh_token, scope and token_type when the
	 * reply carries them. With cache=true, a still-valid entry keyed
	 * client_id~client_secret~refresh_token is returned without any request. A non-2xx reply
	 * throws an IOException carrying the reply body.
	 */
	@SuppressWarnings("unchecked")
	public static Properties oauth_renew_tokens(Properties config) throws Exception {
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		String refresh_token = config.getProperty("refresh_token", "");
		String client_id = config.getProperty("client_id", "");
		String client_secret = config.getProperty("client_secret", "");
		String oauth_url = config.getProperty("oauth_url", "");
		boolean cache = config.getProperty("cache", "").equals("true");
		if (cache && Common.oauth_access_tokens.containsKey(client_id + "~" + client_secret + "~" + refresh_token)) {
			Properties acces_token = (Properties) Common.oauth_access_tokens.get(client_id + "~" + client_secret + "~" + refresh_token);
			if (tokenCacheStillValid(acces_token)) {
				Common.log("HTTP_CLIENT", 1, "OAuth access token served from cache for client \"" + client_id + "\" - a changed scope will not apply until it expires or the item's cache is cleared.");
				return acces_token;
			} else {
				// The stale entry is removed before the request, so a failed renewal below leaves
				// no expired token in the shared map.
				Common.oauth_access_tokens.remove(client_id + "~" + client_secret + "~" + refresh_token);
			}
		}
		// Common.refresh_tokens maps the configured refresh token to a replacement value, which is
		// sent instead. The configured token stays the cache key and is the first argument later
		// passed to updateRefreshToken.
		String last_refresh_token = refresh_token;
		if (Common.refresh_tokens != null && Common.refresh_tokens.containsKey(refresh_token)) {
			last_refresh_token = Common.refresh_tokens.getProperty(refresh_token, refresh_token);
			String log_info = "OAuth renew token : Found previous refresh token.";
			if (debug) {
				log(log_info);
			} else {
				Common.log("SERVER", 2, log_info);
			}
		}

		String full_form = "";
		if (client_id.contains("~google_jwt~")) {
			String assertion = getGoogleJwtAssertion(refresh_token, client_id.split("~")[0], client_id.split("~")[2]);
			full_form += "&assertion=" + assertion;
			full_form += "&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
		} else {
			// A non-blank request_body is posted exactly as configured and replaces the standard
			// refresh_token form entirely.
			if (!config.getProperty("request_body", "").trim().equals("")) {
				full_form = config.getProperty("request_body", "");
			} else {
				full_form = "client_id=" + client_id;
				full_form += "&client_secret=" + client_secret;
				full_form += "&refresh_token=" + last_refresh_token;
				full_form += "&grant_type=refresh_token";
			}
		}

		VRL vrl = new VRL(oauth_url);
		String log_info = "OAuth Renew Token: Client id: " + client_id + " OAuth URL: " + vrl.safe();
		if (debug) {
			log(log_info);
		} else {
			Common.log("SERVER", 2, log_info);
		}

		// timeout and use_dmz reach the HTTP settings only when non-blank; see getHttpConfig.
		Properties http_config = getHttpConfig(debug, log, config.getProperty("timeout", ""), config.getProperty("use_dmz", ""));
		URLConnection urlc = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			urlc = URLConnection.openConnection(vrl, http_config);
			urlc.setDoOutput(true);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			out = urlc.getOutputStream();
			out.write(full_form.getBytes("UTF8"));
			out.close();
			out = null;
			// The status is checked only after the body has been read, so a non-2xx reply throws
			// with the provider's own text as the exception message.
			int code = urlc.getResponseCode();
			in = urlc.getInputStream();
			String result = Common.consumeResponse(in);
			if (debug) {
				log(log);
			}
			if (code < 200 || code > 299)
				throw new IOException(result);

			// The reply is parsed afresh for each lookup below. A body that does not parse to a
			// JSON object makes this line throw, and the exception propagates to the caller.
			log_info = "OAuth response keys: " + ((JSONObject) JSONValue.parse(result)).keySet();
			if (debug) {
				log(log_info);
			} else {
				Common.log("SERVER", 2, log_info);
			}
			String access_token = "";
			if (((JSONObject) JSONValue.parse(result)).get("access_token") != null) {
				access_token = "" + ((JSONObject) JSONValue.parse(result)).get("access_token");
			}
			String expire_in = "";
			if (((JSONObject) JSONValue.parse(result)).get("expires_in") != null) {
				expire_in = "" + ((JSONObject) JSONValue.parse(result)).get("expires_in");
			}
			String refresh = "";
			if (((JSONObject) JSONValue.parse(result)).get("refresh_token") != null) {
				// The cast requires a refresh_token reply value to be a JSON string.
				refresh = (String) ((JSONObject) JSONValue.parse(result)).get("refresh_token");
				log_info = "OAuth renew token : Got refresh token.";
				if (debug) {
					log(log_info);
				} else {
					Common.log("SERVER", 2, log_info);
				}

				// store the new refresh token through the server's task bridge
				if (JobBroker.task_bridge == null) {
					// The bridge is created once by reflection through the common class loader and
					// kept in the static JobBroker.task_bridge for later calls. A failure while
					// loading or constructing it is outside the inner try and propagates to the
					// caller.
					Constructor cons = Common.common_classLoader.loadClass("branevik.handlers.TaskBridge").getConstructor(new Class[] {});
					JobBroker.task_bridge = cons.newInstance(new Object[] {});
				}
				// updateRefreshToken receives the configured token, the newly issued one and
				// "true". Any error from it is only logged, so the new access token is still
				// returned.
				try {
					JobBroker.task_bridge.getClass().getDeclaredMethod("updateRefreshToken", new Class[] { String.class, String.class, String.class }).invoke(JobBroker.task_bridge, new Object[] { refresh_token, refresh, "true" });
				} catch (Exception e) {
					if (debug) {
						log(e);
					} else {
						Common.log("SERVER", 2, e);
					}
				}
			}

			Properties p = new Properties();
			// A trailing comma is stripped from expires_in and an absent value becomes 3600
			// seconds, so a numeric reply ends as plain digits that tokenCacheStillValid accepts.
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}
			p.put("access_token", access_token);
			if (!refresh.equals("")) {
				p.put("refresh_token", refresh);
			}
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}
			if (expire_in.equals("")) {
				expire_in = "3600";
			}
			if (((JSONObject) JSONValue.parse(result)).get("scope") != null) {
				p.put("scope", "" + ((JSONObject) JSONValue.parse(result)).get("scope"));
			}
			if (((JSONObject) JSONValue.parse(result)).get("token_type") != null) {
				p.put("token_type", "" + ((JSONObject) JSONValue.parse(result)).get("token_type"));
			}

			p.put("expires_in", expire_in);
			// Stamped with the local clock at the moment the reply arrives; tokenCacheStillValid
			// measures the token's age from this value.
			p.put("time", "" + System.currentTimeMillis());
			// An empty access_token is still returned to the caller but is never cached.
			if (cache && !access_token.equals("")) {
				Common.oauth_access_tokens.put(client_id + "~" + client_secret + "~" + refresh_token, p);
				Common.log("HTTP_CLIENT", 1, "OAuth access token obtained and cached for client \"" + client_id + "\", valid " + expire_in + " seconds.");
			}
			return p;
		} finally {
			// Each resource is closed separately and close failures are swallowed, so cleanup
			// cannot replace the result or exception from the try block.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Decodes an ID token's payload, checks that client_id is in its audience and that its
	 * signature verifies, then returns the claims under "info". Every failure, including a
	 * malformed token, is caught and returned as an "error" entry instead of being thrown, so
	 * callers must test for that key.
	 */
	@SuppressWarnings("unchecked")
	public static Properties validate_id_token(Properties config) {
		String key_location = config.getProperty("key_location", "");
		String client_id = config.getProperty("client_id", "");
		String id_token = config.getProperty("id_token", "");
		boolean debug = config.getProperty("debug", "").equals("true");
		Properties p = new Properties();
		try {
			// Only the middle dot-separated segment is decoded here; the signature is checked
			// later by JwtSecurityHelper. A token without any dot makes the index throw, and the
			// catch below handles it.
			String payload_b64 = id_token.split("\\.")[1];
			byte[] decoded_bytes = Base64.getUrlDecoder().decode(payload_b64);
			String data = new String(decoded_bytes, "UTF-8");
			// A closing brace is appended when the decoded text does not end with one, so a
			// payload cut short of only its final brace still parses.
			if (!data.endsWith("}")) {
				data += "}";
			}
			JSONObject obj_a = ((JSONObject) JSONValue.parse(data));

			String log_info = "Id Token keys: " + obj_a.keySet();
			if (debug) {
				log(log_info);
			} else {
				Common.log("SERVER", 2, log_info);
			}

			Object array[] = obj_a.entrySet().toArray();
			Properties pa = new Properties();
			for (int x = 0; x < array.length; x++) {
				// Each key is the text before the first '=' of the entry's string form. An
				// "emails" claim is replaced by its first element under "email"; every other value
				// is stored as a trimmed string.
				String key = array[x].toString().split("=")[0];
				if (key.equals("emails")) {
					JSONArray ja = (JSONArray) obj_a.get(key);
					String email = (String) ja.get(0);
					pa.put("email", email);
				} else {
					pa.put(key.trim(), ("" + obj_a.get(key)).trim());
				}
			}

			// The raw aud value is passed, so audienceContains sees a single string or an array
			// exactly as the token carries it.
			if (!JwtSecurityHelper.audienceContains(obj_a.get("aud"), client_id.trim())) {
				throw new Exception("Error: Invalid id token! Client id (" + client_id.trim() + ") not found in audience (aud): " + pa.getProperty("aud", ""));
			}

			Properties openid_config = new Properties();
			// An openid_config supplied in the config goes to the signature check; otherwise the
			// check receives an empty set.
			if (config.get("openid_config") != null) {
				openid_config = (Properties) config.get("openid_config");
			}
			// The signature is checked only after the audience check passes. "info" is set only if
			// this call returns without throwing.
			JwtSecurityHelper.validateTokenSignature(id_token, key_location, client_id, pa, debug, openid_config);

			p.put("info", pa);

		} catch (Exception e) {
			if (debug) {
				log(e);
			} else {
				Common.log("SERVER", 2, e);
			}
			p.put("error", "" + e);
		}
		return p;
	}

	/**
	 * Loads an OpenID discovery document from openid_config_url and returns its top-level fields
	 * as trimmed strings. HTTP and HTTPS URLs are fetched with a GET; any other scheme is read as
	 * a file through a GenericClient. Each successful result is kept in opnid_config_cache per URL
	 * for ten minutes.
	 */
	@SuppressWarnings("unchecked")
	public static Properties get_open_id_configuration(Properties config) throws Exception {
		String openid_config_url = config.getProperty("openid_config_url", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		if (opnid_config_cache.containsKey(openid_config_url)) {
			Properties openid_config = (Properties) opnid_config_cache.get(openid_config_url);
			// 10*60*1000 = 600,000 ms. An older entry is ignored and then overwritten by the fresh
			// fetch below.
			if (System.currentTimeMillis() - Long.parseLong(openid_config.getProperty("start")) < (10 * 60 * 1000)) {
				return (Properties) Common.CLONE(openid_config.get("config"));
			}
		}

		String openid_config = "";
		Properties info = new Properties();
		VRL vrl = new VRL(openid_config_url);
		if (vrl.getProtocol().equalsIgnoreCase("HTTPS") || vrl.getProtocol().equalsIgnoreCase("HTTP")) {
			// use_dmz starts as "false", so in DMZ mode it is always switched to
			// "(current_server)" for this fetch.
			String use_dmz = "false";
			if (Common.dmz_mode && use_dmz.equals("false")) {
				use_dmz = "(current_server)";
			}
			Properties http_config = new Properties();
			http_config.put("use_dmz", use_dmz);
			http_config.put("acceptAnyCert", "false");
			if (debug) {
				http_config.put("http_log", log);
				http_config.put("http_log_header", "CrushOIDC:");
			}
			URLConnection urlc1 = null;
			InputStream in1 = null;
			try {

				urlc1 = URLConnection.openConnection(vrl, http_config);
				urlc1.setRequestMethod("GET");
				urlc1.setRequestProperty("Accept", "application/json");
				int code = urlc1.getResponseCode();
				in1 = urlc1.getInputStream();
				String result = Common.consumeResponse(in1);
				openid_config = result;
				if (debug) {
					log(log);
				}

			} finally {
				if (in1 != null) {
					try {
						in1.close();
					} catch (Exception e) {
					}
				}
				if (urlc1 != null) {
					try {
						urlc1.disconnect();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// Non-HTTP locations go through a file client built for the URL's base. It logs in
			// with the credentials carried in the URL and is logged out in the finally block
			// whatever happens.
			GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "", log);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				if (vrl.getConfig().size() > 0) {
					c.setConfigObj(vrl.getConfig());
				}

				c.login(vrl.getUsername(), vrl.getPassword(), "");
				Properties item = c.stat(vrl.getPath());
				if (item == null) {
					throw new Exception("Error: File not found! Verify the file path or ensure the file exists. VRL: " + vrl.safe());
				}
				// The reported size must be at most 2048*1024 = 2,097,152 bytes; a larger file is
				// refused before any download starts.
				if (Long.parseLong(item.getProperty("size")) > (2048 * 1024)) {
					throw new Exception("Error: Open Id: Invalid file size! Maximum allowed size is 2 MB. File:" + vrl.safe());
				}
				// The whole download is streamed into memory in baos, then decoded as UTF-8.
				Common.streamCopier(c.download(vrl.getPath(), 0, -1, true), baos, false, true, true);
				openid_config = baos.toString("UTF-8");

			} catch (Exception e) {
				if (debug) {
					log(e);
					log(log);
				}
				throw e;
			} finally {
				if (c != null) {
					c.logout();
				}
			}
		}
		if (debug) {
			log(log);
		}
		// An empty body from either path is an error. So is a document with no top-level fields,
		// which is also never cached.
		if (openid_config == null || openid_config.equals("")) {
			throw new Exception("Error: Could not load open id configuration!");
		}

		// Nested objects and arrays are kept as the string form of their values, since every value
		// is stored through "" + value.
		JSONObject jo = ((JSONObject) JSONValue.parse(openid_config));
		Object entries[] = jo.entrySet().toArray();
		for (int i = 0; i < entries.length; i++) {
			String key2 = entries[i].toString().split("=")[0];
			info.put(key2.trim(), ("" + jo.get(key2)).trim());
		}
		if (info.size() > 0) {
			Properties p = new Properties();
			p.put("start", "" + System.currentTimeMillis());
			p.put("config", info);
			opnid_config_cache.put(openid_config_url, p);
			return info;
		} else {
			throw new Exception("Error: Could not load open id configuration!");
		}
	}

	/**
	 * Looks up the signed-in user at the Microsoft Graph /me endpoint, sending access_token as a
	 * bearer. It returns the profile fields, the decoded access-token claims prefixed
	 * "access_token_", and the user's group names and ids. A non-2xx /me reply is logged and
	 * thrown. A failure while reading groups is only logged, and the profile is then returned
	 * without the group entries.
	 */
	@SuppressWarnings("unchecked")
	public static Properties get_ms_user_info(Properties config) throws Exception {
		String access_token = config.getProperty("access_token", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		Properties http_config = getHttpConfig(debug, log);
		URLConnection urlc1 = null;
		InputStream in1 = null;
		String result = "";
		String log_info = "";
		try {
			urlc1 = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/me"), http_config);
			urlc1.setDoOutput(false);
			urlc1.setRequestMethod("GET");
			urlc1.setRequestProperty("Authorization", "Bearer " + access_token);
			urlc1.setRequestProperty("Accept", "application/json");
			urlc1.setRequestProperty("Content-Type", "application/json");
			urlc1.setRemoveDoubleEncoding(true);
			int code = urlc1.getResponseCode();
			in1 = urlc1.getInputStream();

			result = Common.consumeResponse(in1);
			if (debug) {
				log(log);
			}
			if (code < 200 || code > 299) {
				if (debug) {
					log(result);
				} else {
					Common.log("SERVER", 1, result);
				}
				throw new Exception(result);
			}

		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (Exception e) {
				}
			}
			if (urlc1 != null) {
				try {
					urlc1.disconnect();
				} catch (Exception e) {
				}
			}
		}

		JSONObject obj = ((JSONObject) JSONValue.parse(result));
		Object array[] = obj.entrySet().toArray();
		log_info = "Microsoft User Info keys: " + obj.keySet();
		if (debug) {
			log(log_info);
		} else {
			Common.log("SERVER", 2, log_info);
		}
		Properties p = new Properties();
		for (int i = 0; i < array.length; i++) {
			String key = array[i].toString().split("=")[0];
			p.put(key.trim(), ("" + obj.get(key)).trim());
		}

		// Claims are added only when the token has exactly three dot-separated parts. Array claims
		// are joined with commas: roles ["a","b"] becomes access_token_roles = "a,b". Any decoding
		// error is logged and skipped, leaving the profile entries intact.
		if (access_token.split("\\.").length == 3) {
			try {
				String access_payload = access_token.split("\\.")[1];
				byte[] decoded_bytes = Base64.getUrlDecoder().decode(access_payload);
				String data = new String(decoded_bytes, "UTF-8");
				if (!data.endsWith("}")) {
					data += "}";
				}
				JSONObject obj_a = ((JSONObject) JSONValue.parse(data));
				if (obj_a != null) {
					log_info = "Microsoft User Info Access token keys: " + obj_a.keySet();
					if (debug) {
						log(log_info);
					} else {
						Common.log("SERVER", 2, log_info);
					}
					Object array_a[] = obj_a.entrySet().toArray();
					Properties pa = new Properties();
					for (int i = 0; i < array_a.length; i++) {
						String key = array_a[i].toString().split("=")[0];
						if (obj_a.get(key) instanceof JSONArray) {
							StringBuilder sb_array = new StringBuilder();
							JSONArray access_token_array = (JSONArray) obj_a.get(key);
							for (int xx = 0; xx < access_token_array.size(); xx++) {
								String access_token_value = access_token_array.get(xx).toString();
								sb_array.append(access_token_value + ((xx != access_token_array.size() - 1) ? "," : ""));
							}
							p.put("access_token_" + key, sb_array.toString());
						} else {
							p.put("access_token_" + key.trim(), ("" + obj_a.get(key)).trim());
						}
					}
				}
			} catch (Exception e) {
				if (debug) {
					log(e);
				} else {
					Common.log("SERVER", 2, e);
				}
			}
		}
		try {

			// Each page asks for up to 200 entries. The loop follows @odata.nextLink for at most
			// 10 pages and stops early when a page has no next link.
			String url = "https://graph.microsoft.com/v1.0/me/memberOf?$top=200";
			String groups = "";
			String group_ids = "";
			for (int x = 0; x < 10; x++) {
				// The shared log vector is cleared and the HTTP settings rebuilt for each page, so
				// every page's trace is printed only once.
				log.clear();
				http_config = getHttpConfig(debug, log);
				URLConnection urlc = null;
				InputStream in = null;
				String result2 = "";
				int code = 0;
				try {

					urlc = URLConnection.openConnection(new VRL(url), http_config);
					urlc.setDoOutput(false);
					urlc.setRequestMethod("GET");
					urlc.setRequestProperty("Authorization", "Bearer " + access_token);
					urlc.setRequestProperty("Accept", "application/json");
					urlc.setRequestProperty("Content-Type", "application/json");
					urlc.setRemoveDoubleEncoding(true);
					code = urlc.getResponseCode();
					in = urlc.getInputStream();
					result2 = Common.consumeResponse(in);
					if (debug) {
						log(log);
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (urlc != null) {
						try {
							urlc.disconnect();
						} catch (Exception e) {
						}
					}
				}
				if (code < 200 || code > 299) {
					throw new Exception(result2);
				}
				Object obj_g = ((JSONObject) JSONValue.parse(result2)).get("value");
				if (obj_g != null && obj_g instanceof JSONArray) {
					JSONArray object_list = (JSONArray) obj_g;
					for (int xx = 0; xx < object_list.size(); xx++) {
						JSONObject value = (JSONObject) object_list.get(xx);
						log_info = "get_ms_user_info:JSONObject Value1:" + value;
						if (debug) {
							log(log_info);
						} else {
							Common.log("SERVER", 2, log_info);
						}
						if (value.containsKey("displayName") && value.get("displayName") != null) {
							// Names and ids each gain a trailing comma, so groups Sales and Ops
							// give "Sales,Ops,". An entry without one of the fields adds nothing
							// to that list, so the two lists need not line up position by
							// position.
							groups += value.get("displayName") + ",";
							log_info = "Microsoft User Info: Group: " + value.get("displayName");
							if (debug) {
								log(log_info);
							} else {
								Common.log("SERVER", 2, log_info);
							}
						}
						if (value.containsKey("id") && value.get("id") != null) {
							group_ids += value.get("id") + ",";
							log_info = "Microsoft User Info: Group ID: " + value.get("id");
							if (debug) {
								log(log_info);
							} else {
								Common.log("SERVER", 2, log_info);
							}
						}
					}
				}
				String next = (String) ((JSONObject) JSONValue.parse(result2)).get("@odata.nextLink");
				if (next == null) {
					break;
				}
				url = next;
			}
			// "group" and "microsoft_groups" receive the same comma-terminated list of names.
			p.put("group", groups);
			p.put("microsoft_groups", groups);
			p.put("microsoft_group_ids", group_ids);
			return p;
		} catch (Exception e) {
			if (debug) {
				log(e);
			} else {
				Common.log("SERVER", 1, e);
			}
		}
		return p;
	}

	/**
	 * Decode the claims section of an access token and return them as
	 * properties. Best effort only: a token that is not a JWT or whose payload
	 * does not decode simply yields empty properties.
	 */
	@SuppressWarnings("unchecked")
	public static Properties get_access_token_info(String access_token) {
		Properties p = new Properties();
		if (access_token == null || access_token.split("\\.").length != 3)
			return p;
		try {
			byte[] decoded_bytes = Base64.getUrlDecoder().decode(access_token.split("\\.")[1]);
			JSONObject claims = (JSONObject) JSONValue.parse(new String(decoded_bytes, "UTF-8"));
			if (claims == null)
				return p;
			Object keys[] = claims.keySet().toArray();
			for (int x = 0; x < keys.length; x++) {
				Object value = claims.get(keys[x]);
				if (value == null)
					continue;
				// Array claims are joined with commas, so ["x","y"] gives "x,y". Null claim values
				// are skipped entirely.
				if (value instanceof JSONArray) {
					StringBuilder array_value = new StringBuilder();
					JSONArray ja = (JSONArray) value;
					for (int xx = 0; xx < ja.size(); xx++) {
						array_value.append(ja.get(xx) + ((xx != ja.size() - 1) ? "," : ""));
					}
					p.put(keys[x].toString(), array_value.toString());
				} else {
					p.put(keys[x].toString(), value.toString().trim());
				}
			}
		} catch (Exception e) {
			Common.log("SERVER", 2, "Access token info lookup failed: " + e);
			// Clearing on failure means a caller gets either all claims or none, never a partly
			// filled set.
			p.clear();
		}
		return p;
	}

	/**
	 * Same as the three-argument form, with debug logging off.
	 */
	public static void revoke_token(String revocation_endpoint, final String token) {
		revoke_token(revocation_endpoint, token, false);
	}

	/**
	 * Revokes the token on a background worker, so the call returns before the request finishes.
	 * The outcome is only logged and never reported to the caller.
	 */
	public static void revoke_token(final String revocation_endpoint, final String token, final boolean debug) {
		try {
			Worker.startWorker(new Runnable() {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				public void run() {
					Vector log = new Vector();
					try {
						String revoke_token = token;
						String full_form = "";
						String revocation_endpoint_url = revocation_endpoint;

						// When the token is a key of Common.refresh_tokens, the mapped value is
						// sent instead and the mapping is removed in the same step.
						if (Common.refresh_tokens != null && Common.refresh_tokens.containsKey(revoke_token)) {
							revoke_token = (String) Common.refresh_tokens.remove(revoke_token);
						}

						// An endpoint with a query string is treated as a template: the query
						// becomes the form body with {token} replaced, and the URL is cut at the
						// '?'. Example: ".../revoke?token={token}&type=refresh" with token abc
						// posts "token=abc&type=refresh" to ".../revoke". Without a '?', the body
						// is just token=<value>.
						if (revocation_endpoint.contains("?")) {
							full_form = revocation_endpoint_url.substring(revocation_endpoint_url.indexOf("?") + 1, revocation_endpoint_url.length());
							full_form = Common.replace_str(full_form, "{token}", revoke_token);
							revocation_endpoint_url = revocation_endpoint_url.substring(0, revocation_endpoint_url.indexOf("?"));
						} else {
							full_form = "token=" + revoke_token;
						}
						Properties http_config = getHttpConfig(debug, log);
						URLConnection urlc = null;
						OutputStream out = null;
						InputStream in = null;
						try {

							urlc = URLConnection.openConnection(new VRL(revocation_endpoint_url), http_config);
							urlc.setDoOutput(true);
							urlc.setRequestMethod("POST");
							urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							out = urlc.getOutputStream();
							out.write(full_form.getBytes("UTF8"));
							out.close();
							out = null;
							int code = urlc.getResponseCode();
							in = urlc.getInputStream();
							String result = Common.consumeResponse(in);
							if (debug) {
								log(log);
							}
							// A non-2xx answer is logged but not thrown, because no caller is
							// waiting on the result.
							if (code < 200 || code > 299) {
								if (debug) {
									log("Error: Revoke refresh token: " + result);
								} else {
									Common.log("SERVER", 1, "Error: Revoke refresh token: " + result);
								}
							}
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (Exception e1) {
								}
							}
							if (in != null) {
								try {
									in.close();
								} catch (Exception e1) {
								}
							}
							if (urlc != null) {
								try {
									urlc.disconnect();
								} catch (Exception e1) {
								}
							}
				}
				} catch (Exception e1) {
					if (debug) {
						log(e1);
					} else {
						Common.log("SERVER", 1, e1);
					}
				}
			}
			}, "CrushOIDC: Revoke refresh token.");
		} catch (IOException e) {
			if (debug) {
				log(e);
			} else {
				Common.log("SERVER", 1, e);
			}
		}
	}

	/**
	 * Sends the ID token in the query string to Google's tokeninfo endpoint. It returns the
	 * reply's top-level fields as trimmed strings. Debug tracing is off for this request.
	 */
	@SuppressWarnings("unchecked")
	public static Properties get_google_user_info_fom_id_token(String id_token) throws Exception {
		Properties p = new Properties();
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		try {
			Vector log = new Vector();
			Properties http_config = getHttpConfig(false, log);
			urlc = URLConnection.openConnection(new VRL("https://oauth2.googleapis.com/tokeninfo?id_token=" + id_token), http_config);
			urlc.setRequestMethod("GET");
			urlc.setDoOutput(true);
			urlc.setUseCaches(false);
			in = urlc.getInputStream();
			result = URLConnection.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		JSONObject obj = ((JSONObject) JSONValue.parse(result));
		Common.log("SERVER", 2, "Google Id token keys: " + obj.keySet());
		Object entries[] = obj.entrySet().toArray();
		for (int i = 0; i < entries.length; i++) {
			String key2 = entries[i].toString().split("=")[0];
			p.put(key2.trim(), ("" + obj.get(key2)).trim());
		}
		return p;
	}

	/**
	 * Builds a signed RS256 JWT-bearer assertion from a service-account JSON document passed as
	 * content. client_email becomes the issuer, private_key_id the kid, and private_key the
	 * signing key. The subject is user, or client_email when user is empty; scope goes into the
	 * claims, and the audience is Google's token endpoint.
	 */
	@SuppressWarnings("unchecked")
	public static String getGoogleJwtAssertion(String content, String user, String scope) throws Exception {
		String privateKey = "";
		String passphrase = "";
		String clientEmail = "";
		String privateKeyID = "";
		PrivateKey key = null;
		JSONObject jo = (JSONObject) JSONValue.parse(content);
		clientEmail = (String) jo.get("client_email");
		privateKeyID = (String) jo.get("private_key_id");
		privateKey = (String) jo.get("private_key");
		Common.configureBC();
		KeyFactory kf = null;
		BufferedReader reader = new BufferedReader(new StringReader(privateKey));
		String line = null;
		String encoded_key = "";
		// Strips the PEM armour. Any line where "PRIVATE KEY" occurs after position 0, such as the
		// BEGIN and END lines, is dropped, and the remaining lines are joined into one Base64
		// string.
		while ((line = reader.readLine()) != null) {
			if (line.indexOf("PRIVATE KEY") > 0) {
				continue;
			}
			encoded_key += line;
		}
		byte[] bytes = com.branevik.client.Base64.decode(encoded_key.getBytes("UTF8"));
		// The decoded bytes must be an unencrypted PKCS#8 RSA key; anything else makes
		// generatePrivate throw to the caller.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
		kf = KeyFactory.getInstance("RSA");
		key = kf.generatePrivate(keySpec);
		Properties config = new Properties();
		config.put("issuer", clientEmail);
		config.put("audience", "https://oauth2.googleapis.com/token");
		if (!user.equals("")) {
			config.put("subject", user);
		} else {
			config.put("subject", clientEmail);
		}
		Properties claim = new Properties();
		claim.put("scope", scope);
		config.put("claims", claim);
		config.put("current_time", "true");
		config.put("jwt_id", "64");
		config.put("exp", "0.75");
		config.put("typ", "JWT");
		config.put("key", key);
		config.put("algorithm", "RS256");
		config.put("kid", privateKeyID);

		String assertion = buildJwtAssertion(config);
		return assertion;
	}

	/**
	 * Redeems an authorization code at the token endpoint with the authorization_code grant. It
	 * returns refresh_token and access_token, plus the ID token's claims when present.
	 * client_secret and a PKCE code_verifier are sent only when non-empty. Any failure is caught
	 * and returned as an "error" entry rather than thrown.
	 */
	@SuppressWarnings("unchecked")
	public static Properties get_oauth_refresh_token(Properties config) {
		String oauth_url = config.getProperty("oauth_url", "");
		String oauth_access_code = config.getProperty("oauth_access_code", "");
		String server_url = config.getProperty("server_url", "");
		String oauth_client_id = config.getProperty("oauth_client_id", "");
		String oauth_client_secret = config.getProperty("oauth_client_secret", "");
		String oauth_client_scope = config.getProperty("oauth_client_scope", "");
		String code_verifier = config.getProperty("code_verifier", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		Properties p = new Properties();
		try {

			String full_form = "&client_id=" + oauth_client_id;
			full_form += "&code=" + oauth_access_code;
			if (!oauth_client_scope.equals("")) {
				// Spaces in the scope are sent as %20; all other form values are sent as given.
				full_form += "&scope=" + oauth_client_scope.replaceAll(" ", "%20");
			}
			full_form += "&redirect_uri=" + server_url;
			full_form += "&grant_type=authorization_code";
			
			if(!oauth_client_secret.equals("")) {
				full_form += "&client_secret=" + oauth_client_secret;
			}
			if(!code_verifier.equals("")) {
				full_form += "&code_verifier=" + code_verifier;
			}
			full_form.getBytes("UTF8");
			Properties http_config = getHttpConfig(debug, log);
			URLConnection urlc = null;
			OutputStream out = null;
			InputStream in = null;
			String result = "";
			int code = 0;
			try {
				if (!oauth_url.endsWith("/token") && !oauth_url.endsWith("/token/")) {
					oauth_url += "token";
				}
				urlc = URLConnection.openConnection(new VRL(oauth_url), http_config);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");

				out = urlc.getOutputStream();
				out.write(full_form.getBytes("UTF8"));
				out.close();
				out = null;
				code = urlc.getResponseCode();
				if (debug) {
					log(log);
				}
				in = urlc.getInputStream();
				result = Common.consumeResponse(in);

			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (urlc != null) {
					try {
						urlc.disconnect();
					} catch (Exception e) {
					}
				}
			}
			// The status check comes after the finally block, so resources are closed before a
			// non-2xx reply throws with its body as the message.
			if (code < 200 || code > 299)
				throw new IOException(result);
			String refresh_token = (String) ((JSONObject) JSONValue.parse(result)).get("refresh_token");
			String access_token = (String) ((JSONObject) JSONValue.parse(result)).get("access_token");
			String id_token = "";
			if (((JSONObject) JSONValue.parse(result)).get("id_token") != null) {
				id_token = (String) ((JSONObject) JSONValue.parse(result)).get("id_token");
			}
			if (refresh_token != null) {
				p.put("refresh_token", refresh_token);
			}
			if (access_token != null) {
				p.put("access_token", access_token);
			}
			// A three-part ID token is returned as a Properties of its claims, plus the raw token
			// under "id_token". Any other non-empty value is returned as the raw string under the
			// same key, so callers must check which type they got.
			if (!id_token.equals("")) {
				if (id_token.split("\\.").length == 3) {
					String payload = id_token.split("\\.")[1];
					byte[] decoded_bytes = Base64.getUrlDecoder().decode(payload);
					String data = new String(decoded_bytes, "UTF-8");
					if (!data.endsWith("}")) {
						data += "}";
					}
					JSONObject obj_a = ((JSONObject) JSONValue.parse(data));
					Object array[] = obj_a.entrySet().toArray();
					Properties pp = new Properties();
					for (int i = 0; i < array.length; i++) {
						String key = array[i].toString().split("=")[0];
						if (key.equals("emails")) {
							JSONArray ja = (JSONArray) obj_a.get(key);
							String email = (String) ja.get(0);
							pp.put("email", email);
						} else {
							if (obj_a.get(key) instanceof JSONArray) {
								StringBuilder sb_array = new StringBuilder();
								JSONArray access_token_array = (JSONArray) obj_a.get(key);
								for (int xx = 0; xx < access_token_array.size(); xx++) {
									String access_token_value = access_token_array.get(xx).toString();
									sb_array.append(access_token_value + ((xx != access_token_array.size() - 1) ? "," : ""));
								}
								pp.put(key, sb_array.toString());
							} else {
								pp.put(key.trim(), ("" + obj_a.get(key)).trim());
							}
						}
					}
					pp.put("id_token", id_token);
					p.put("id_token", pp);
					// Access-token claims are decoded only when the ID token is a JWT. A decoding
					// failure is logged without affecting the other entries.
					if (!access_token.equals("")) {
						if (access_token.split("\\.").length == 3) {
							try {
								String access_payload = access_token.split("\\.")[1];
								byte[] bytes = Base64.getUrlDecoder().decode(access_payload);
								String dtat2 = new String(bytes, "UTF-8");
								if (!dtat2.endsWith("}")) {
									dtat2 += "}";
								}
								JSONObject obj = ((JSONObject) JSONValue.parse(dtat2));
								Object entries[] = obj.entrySet().toArray();
								Properties info = new Properties();
								for (int x = 0; x < entries.length; x++) {
									String key = entries[x].toString().split("=")[0];
									if (key.equals("emails")) {
										JSONArray ja = (JSONArray) obj.get(key);
										String email = (String) ja.get(0);
										info.put("email", email);
									} else {
										if (obj.get(key) instanceof JSONArray) {
											StringBuilder sb_array = new StringBuilder();
											JSONArray access_token_array = (JSONArray) obj.get(key);
											for (int xx = 0; xx < access_token_array.size(); xx++) {
												String access_token_value = access_token_array.get(xx).toString();
												sb_array.append(access_token_value + ((xx != access_token_array.size() - 1) ? "," : ""));
											}
											info.put(key, sb_array.toString());
										} else {
											info.put(key, "" + obj.get(key));
										}
									}
								}
								p.put("access_token_info", info);
							} catch (Exception e) {
								if (debug) {
									log("OAuth2 token request to:" + oauth_url + " Error : " + e);
									log(e);
								} else {
									Common.log("SERVER", 1, "OAuth2 token request to:" + oauth_url + " Failed to parse access token: " + e);
								}
							}
						}
					}
				} else {
					p.put("id_token", id_token);
				}
			}
		} catch (Exception e) {
			if (debug) {
				log("OAuth2 token request to:" + oauth_url + " Error : " + e);
				log(e);
			} else {
				Common.log("SERVER", 1, "OAuth2 token request to:" + oauth_url + " Error : " + e);
			}
			p.put("error", "Error message: " + e);
		}
		return p;
	}

	/**
	 * Builds the standard client_credentials form from the arguments and delegates to the
	 * Properties overload, which caches the token. tenant is used there only in the cache key.
	 */
	public static Properties oauth_client_credential_grant_token(String url, String client_id, String client_secret, String tenant, String scope) throws Exception {
		Properties p = new Properties();
		p.put("url", url);
		p.put("client_id", client_id);
		p.put("client_secret", client_secret);
		p.put("tenant", tenant);
		p.put("scope", scope);

		String request_body = "client_id=" + client_id;
		request_body += "&scope=" + scope;
		request_body += "&client_secret=" + client_secret;
		request_body += "&grant_type=client_credentials";
		p.put("request_body", request_body);
		return oauth_client_credential_grant_token(p);
	}

	/**
	 * Parse a token endpoint response into the access_token/expires_in
	 * properties shape used everywhere else. Throws when the answer has no
	 * access_token; a non-numeric expires_in becomes one hour.
	 */
	@SuppressWarnings("unchecked")
	public static Properties parseTokenResponse(String result) throws Exception {
		if (result == null) {
			result = "";
		}
		JSONObject token_json = null;
		// A parse exception is swallowed, so non-JSON text still reaches the single access_token
		// check below. That check reports at most the first 200 characters of the reply.
		try {
			token_json = ((JSONObject) JSONValue.parse(result));
		} catch (Exception e) {
			// not JSON at all, handled below
		}
		String access_token = token_json != null && token_json.get("access_token") != null ? "" + token_json.get("access_token") : "";
		if (access_token.equals("")) {
			throw new Exception("Error OAUTH: The token endpoint answered without an access_token: " + (result.length() > 200 ? result.substring(0, 200) + "..." : result));
		}
		String expire_in = token_json.get("expires_in") == null ? "" : ("" + token_json.get("expires_in")).trim();
		// Example: "3599," loses its comma and is kept, while "soon" or "3599.5" fails the digit
		// test and becomes "3600".
		if (expire_in.endsWith(",")) {
			expire_in = expire_in.substring(0, expire_in.length() - 1);
		}
		if (!expire_in.matches("[0-9]+")) {
			expire_in = "3600";
		}
		Properties p = new Properties();
		p.put("access_token", access_token);
		p.put("expires_in", expire_in);
		if (token_json.get("token_type") != null) {
			p.put("token_type", "" + token_json.get("token_type"));
		}
		if (token_json.get("scope") != null) {
			p.put("scope", "" + token_json.get("scope"));
		}
		return p;
	}

	/**
	 * Fetches a client-credentials token by posting request_body to url. The token is always
	 * cached in Common.oauth_access_tokens; no cache flag is read. A cached token that
	 * tokenCacheStillValid accepts is returned without any request. Failures are logged and
	 * rethrown.
	 */
	public static Properties oauth_client_credential_grant_token(Properties config) throws Exception {
		String url = config.getProperty("url", "");
		String client_id = config.getProperty("client_id", "");
		String client_secret = config.getProperty("client_secret", "");
		// The cache key uses the output of Common.encryptDecrypt for the secret and scope instead
		// of their raw text. An empty tenant falls back to the URL, giving the key
		// client_id~secret~tenant~scope.
		String client_secret_encrypted = Common.encryptDecrypt(client_secret, true);
		String tenant = config.getProperty("tenant", "");
		String scope = config.getProperty("scope", "");
		String scope_encrypted = Common.encryptDecrypt(scope, true);
		String request_body = config.getProperty("request_body", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");

		if(tenant.equals("")) {
			tenant = url;
		}
		if (Common.oauth_access_tokens.containsKey(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted)) {
			Properties acces_token = (Properties) Common.oauth_access_tokens.get(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted);
			if (tokenCacheStillValid(acces_token)) {
				return acces_token;
			} else {
				Common.oauth_access_tokens.remove(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted);
			}
		}
		Properties p = new Properties();
		try {

			request_body.getBytes("UTF8");
			Properties http_config = getHttpConfig(debug, log, config.getProperty("timeout", ""), config.getProperty("use_dmz", ""));
			URLConnection urlc = null;
			OutputStream out = null;
			InputStream in = null;
			String result = "";
			int code = 0;
			try {
				urlc = URLConnection.openConnection(new VRL(url), http_config);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				out = urlc.getOutputStream();
				
				out.write(request_body.getBytes("UTF8"));
				out.close();
				out = null;
				in = urlc.getInputStream();
				result = Common.consumeResponse(in);
				code = urlc.getResponseCode();
				if (debug) {
					log(log);
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e1) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e1) {
					}
				}
				if (urlc != null) {
					try {
						urlc.disconnect();
					} catch (Exception e1) {
					}
				}
			}
			// When an error reply has no body, the connection's response message becomes the
			// exception text.
			if (code < 200 || code > 299) {
				if (result.equals("")) {
					result = "Error : " + urlc.getResponseMessage();
				}
				throw new Exception(result);
			}
			// parseTokenResponse throws when there is no access_token, so such a reply is never
			// cached. "token_start" is the stamp tokenCacheStillValid falls back to.
			p.putAll(parseTokenResponse(result));
			p.put("token_start", "" + System.currentTimeMillis());
			Common.oauth_access_tokens.put(client_id + "~" + client_secret_encrypted + "~" + tenant + "~" + scope_encrypted, p);
		} catch (Exception e) {
			if (debug) {
				log(e);
			} else {
				Common.log("SERVER", 1, e);
			}
			throw e;
		}
		return p;
	}

	/**
	 * Delegates unchanged to JwtSecurityHelper.buildJwtAssertion.
	 */
	public static String buildJwtAssertion(Properties p) throws Exception {
		return JwtSecurityHelper.buildJwtAssertion(p);
	}

	/**
	 * Any kind other than "google", including null, yields the Azure message.
	 */
	public static String cloudVmNotPresentMessage(String kind) {
		if ("google".equals(kind)) {
			return "Error OAUTH: BraneVik is not running on a Google VM.";
		}
		return "Error OAUTH: BraneVik is not running on an Azure VM.";
	}

	public static void assertCloudVm(String kind) throws Exception {
		if (!isCloudVm(kind)) { // cached, so repeated calls skip the IMDS wait
			throw new Exception(cloudVmNotPresentMessage(kind));
		}
	}

	/**
	 * Reports as JSON whether this host is an Azure VM and whether it is a
	 * Google VM.
	 */
	@SuppressWarnings("unchecked")
	public static String detectCloudVmIdentity() {
		// Each flag comes from isCloudVm, so on a host with no cached results this may wait on two
		// metadata probes. A Google host yields {"azure":false,"google":true}, whatever the key
		// order.
		JSONObject flags = new JSONObject();
		flags.put("azure", isCloudVm("azure"));
		flags.put("google", isCloudVm("google"));
		return flags.toJSONString();
	}

	/**
	 * Checks the one-minute cache first; otherwise it probes once and caches the outcome. A false
	 * result is cached too, so a host without a metadata service is not probed again until the
	 * entry expires. Any probe exception counts as false.
	 */
	public static boolean isCloudVm(String kind) {
		Boolean cached = cachedCloudVm(kind);
		if (cached != null) {
			return cached;
		}
		boolean ok = false;
		try {
			ok = probeCloudVmUncached(kind);
		} catch (Exception e) {
			ok = false;
		}
		putCloudVmCache(kind, ok);
		return ok;
	}

	/** Null when the cache is empty or expired, true/false otherwise. */
	static Boolean cachedCloudVm(String kind) {
		String key = CLOUD_VM_CACHE_PREFIX + kind;
		String cached = Common.System2.getProperty(key, "");
		if (!cached.equals("true") && !cached.equals("false")) {
			return null;
		}
		try {
			// The ".until" entry holds the expiry in epoch ms, so an until of 1000 read at time
			// 1001 is expired. An absent value defaults to "0" and therefore reads as expired.
			if (Long.parseLong(Common.System2.getProperty(key + ".until", "0")) < System.currentTimeMillis()) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return cached.equals("true");
	}

	/**
	 * Writes both entries together: the outcome, and now + 60000 ms as its expiry.
	 */
	static void putCloudVmCache(String kind, boolean ok) {
		String key = CLOUD_VM_CACHE_PREFIX + kind;
		Common.System2.put(key, ok ? "true" : "false");
		Common.System2.put(key + ".until", "" + (System.currentTimeMillis() + CLOUD_VM_CACHE_TTL_MS));
	}

	/**
	 * The instance metadata endpoint: link-local 169.254.169.254, or the
	 * address the system property branevik.cloud_vm_metadata_url names.
	 */
	static String metadataUrl() {
		return System.getProperty("branevik.cloud_vm_metadata_url", "http://169.254.169.254");
	}

	/**
	 * Queries the Azure or Google instance metadata endpoint (metadataUrl).
	 * True only on a 2xx answer.
	 */
	static boolean probeCloudVmUncached(String kind) throws Exception {
		// Azure is the default: any kind other than "google" probes the Azure path with the
		// Metadata: true header. "google" probes /computeMetadata/v1/ with Metadata-Flavor: Google
		// instead. Debug is off and the log vector is null, so no trace is kept.
		String url = metadataUrl() + "/metadata/instance?api-version=2018-02-01";
		String headerName = "Metadata";
		String headerValue = "true";
		if ("google".equals(kind)) {
			url = metadataUrl() + "/computeMetadata/v1/";
			headerName = "Metadata-Flavor";
			headerValue = "Google";
		}
		URLConnection urlc = null;
		InputStream in = null;
		int code = 0;
		try {
			urlc = URLConnection.openConnection(new VRL(url), getHttpConfig(false, null, CLOUD_VM_IMDS_TIMEOUT_MS, ""));
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty(headerName, headerValue);
			urlc.setRequestProperty("Accept", "application/json");
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			Common.consumeResponse(in);
		} finally {
			if (in != null) { try { in.close(); } catch (Exception ee) {} }
			if (urlc != null) {
				try { urlc.disconnect(); } catch (Exception ee) {}
			}
		}
		// Only the status decides the result: a 2xx means the metadata service answered. The body
		// is read and discarded.
		return code >= 200 && code <= 299;
	}

	/**
	 * These overloads default timeout and use_dmz to empty strings, which getHttpConfig leaves out
	 * of the HTTP settings.
	 */
	public static Properties load_azure_vm_token(String resource, String client_id) throws Exception {
		return load_azure_vm_token(resource, client_id, "");
	}

	public static Properties load_azure_vm_token(String resource, String client_id, String timeout) throws Exception {
		return load_azure_vm_token(resource, client_id, timeout, "");
	}

	/**
	 * Fetches a managed-identity token for resource from the Azure metadata service once
	 * assertCloudVm confirms an Azure host. resource and an optional client_id are URL-encoded
	 * into the query. The reply becomes access_token, expires_in (3600 when absent, trailing comma
	 * removed) and time. A non-2xx reply throws an IOException carrying the body.
	 */
	public static Properties load_azure_vm_token(String resource, String client_id, String timeout, String use_dmz) throws Exception {
		assertCloudVm("azure");
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		int code = 0;
		try {
			urlc = URLConnection.openConnection(new VRL(metadataUrl() + "/metadata/identity/oauth2/token?api-version=2018-02-01&resource=" + Common.url_encode(resource) + (!client_id.equals("") ? "&client_id=" + Common.url_encode(client_id) : "")), getHttpConfig(false, null, timeout, use_dmz));
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Metadata", "true");
			urlc.setRequestProperty("Accept", "application/json");
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		if (code >= 200 && code <= 299) {
			JSONObject result_json = ((JSONObject) JSONValue.parse(result));
			String access_token = "";
			if (result_json.get("access_token") != null) {
				access_token = "" + result_json.get("access_token");
			}
			String expire_in = "3600";
			if (result_json.get("expires_in") != null) {
				expire_in = "" + result_json.get("expires_in");
			}
			String refresh = "";
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}
			Properties token = new Properties();
			token.put("access_token", access_token);
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}
			if (expire_in.equals("")) {
				expire_in = "3600";
			}
			token.put("expires_in", expire_in);
			// The "time" stamp lets tokenCacheStillValid age this token like the others.
			token.put("time", "" + System.currentTimeMillis());
			return token;
		}
		throw new IOException(result);
	}

	public static Properties load_google_vm_token(String scopes) throws Exception {
		return load_google_vm_token(scopes, "");
	}

	public static Properties load_google_vm_token(String scopes, String timeout) throws Exception {
		return load_google_vm_token(scopes, timeout, "");
	}

	/**
	 * Fetches the default service account's token from the Google metadata service once
	 * assertCloudVm confirms a Google host. Scopes, when non-empty, are URL-encoded into the
	 * query. expires_in defaults to 3600 only when the reply lacks it, and token_type is copied as
	 * text. A non-2xx reply throws an IOException with the body.
	 */
	public static Properties load_google_vm_token(String scopes, String timeout, String use_dmz) throws Exception {
		assertCloudVm("google");
		URLConnection urlc = null;
		InputStream in = null;
		String result = "";
		int code = 0;
		try {
			urlc = URLConnection.openConnection(new VRL(metadataUrl() + "/computeMetadata/v1/instance/service-accounts/default/token" + (scopes.equals("") ? "" : "?scopes=" + Common.url_encode(scopes))), getHttpConfig(false, null, timeout, use_dmz));
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Metadata-Flavor", "Google");
			urlc.setRequestProperty("Accept", "application/json");
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		if (code >= 200 && code <= 299) {
			JSONObject result_json = ((JSONObject) JSONValue.parse(result));
			String access_token = "";
			if (result_json.get("access_token") != null) {
				access_token = "" + result_json.get("access_token");
			}
			String expire_in = "3600";
			if (result_json.get("expires_in") != null) {
				expire_in = "" + result_json.get("expires_in");
			}
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}

			Properties token = new Properties();
			token.put("access_token", access_token);
			token.put("expires_in", expire_in);
			token.put("time", "" + System.currentTimeMillis());
			token.put("token_type", "" + result_json.get("token_type"));
			return token;
		}
		throw new IOException(result);
	}

	/**
	 * Gets an app-only token from the tenant's v2.0 token endpoint using a certificate. A JWT
	 * signed with private_key is built with client_id as issuer and subject, the endpoint as
	 * audience and an x5t header derived from thumbprint. It is posted as client_assertion in a
	 * client_credentials form. The result is access_token, expires_in (3600 when absent) and time.
	 * Nothing is cached, and a non-2xx reply throws an IOException with the body.
	 */
	public static Properties get_microsoft_cert_based_access_token(String client_id, String thumbprint, PrivateKey private_key, String tenant, String scope) throws Exception {
		String assertation = "";
		Properties jwt_config = new Properties();
		jwt_config.put("issuer", client_id);
		jwt_config.put("subject", client_id);
		jwt_config.put("audience", "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token");
		jwt_config.put("exp", "0.75");
		jwt_config.put("jwt_id", "64");
		jwt_config.put("current_time", "false");
		jwt_config.put("algorithm", "RS256");
		jwt_config.put("typ", "JWT");
		jwt_config.put("x5t", JwtSecurityHelper.x5tFromThumbprint(thumbprint));
		jwt_config.put("key", private_key);

		assertation = buildJwtAssertion(jwt_config);

		URLConnection urlc = null;
		OutputStream out = null;
		InputStream in = null;
		String result = "";
		int code = 0;
		try {
			Vector log = new Vector();
			Properties http_config = getHttpConfig(false, log);
			urlc = URLConnection.openConnection(new VRL("https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token"), http_config);
			urlc.setDoOutput(true);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// scope and the assertion are appended as given, without URL-encoding.
			String body = "grant_type=client_credentials&client_id=" + client_id
					+ "&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer&client_assertion=" + assertation + "&scope=" + scope;
			out = urlc.getOutputStream();
			out.write(body.getBytes("UTF8"));
			out.close();
			out = null;
			code = urlc.getResponseCode();
			in = urlc.getInputStream();
			result = Common.consumeResponse(in);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		if (code >= 200 && code <= 299) {
			JSONObject result_json = ((JSONObject) JSONValue.parse(result));
			String access_token = "";
			if (result_json.get("access_token") != null) {
				access_token = "" + result_json.get("access_token");
			}
			String expire_in = "3600";
			if (result_json.get("expires_in") != null) {
				expire_in = "" + result_json.get("expires_in");
			}
			String refresh = "";
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}
			Properties p = new Properties();
			p.put("access_token", access_token);
			if (expire_in.endsWith(",")) {
				expire_in = expire_in.substring(0, expire_in.length() - 1);
			}
			if (expire_in.equals("")) {
				expire_in = "3600";
			}

			p.put("expires_in", expire_in);
			p.put("time", "" + System.currentTimeMillis());
			return p;
		}
		throw new IOException(result);
	}

	/**
	 * Decodes the claims of a three-part JWT into strings. "emails" becomes its first element
	 * under "email", and arrays are comma-joined. A token that is not a JWT gives an empty set. A
	 * decoding error is logged and the claims read before it are kept, unlike
	 * get_access_token_info, which clears them.
	 */
	@SuppressWarnings("unchecked")
	public static Properties parseAccessToken(String access_token) {
		Properties info = new Properties();
		if (access_token.split("\\.").length == 3) {
			try {
				String access_payload = access_token.split("\\.")[1];
				byte[] bytes = Base64.getUrlDecoder().decode(access_payload);
				String dtat2 = new String(bytes, "UTF-8");
				if (!dtat2.endsWith("}")) {
					dtat2 += "}";
				}
				JSONObject obj = ((JSONObject) JSONValue.parse(dtat2));
				Object entries[] = obj.entrySet().toArray();
				for (int x = 0; x < entries.length; x++) {
					String key = entries[x].toString().split("=")[0];
					if (key.equals("emails")) {
						JSONArray ja = (JSONArray) obj.get(key);
						String email = (String) ja.get(0);
						info.put("email", email);
					} else {
						if (obj.get(key) instanceof JSONArray) {
							StringBuilder sb_array = new StringBuilder();
							JSONArray access_token_array = (JSONArray) obj.get(key);
							for (int xx = 0; xx < access_token_array.size(); xx++) {
								String access_token_value = access_token_array.get(xx).toString();
								sb_array.append(access_token_value + ((xx != access_token_array.size() - 1) ? "," : ""));
							}
							info.put(key, sb_array.toString());
						} else {
							info.put(key, "" + obj.get(key));
						}
					}
				}
			} catch (Exception e) {
				Common.log("SERVER", 1, "Error OAUTH: Failed to parse access token: " + e);
			}
		}
		return info;
	}

	/**
	 * Calls the user-info endpoint at url with access_token as a bearer and returns its top-level
	 * fields. Array values are joined with commas, so groups ["a","b"] gives "a,b"; other values
	 * are trimmed strings.
	 */
	@SuppressWarnings({ "unchecked" })
	public static Properties get_idp_user_info(Properties config) throws Exception {
		String url = config.getProperty("url", "");
		String access_token = config.getProperty("access_token", "");
		Vector log = new Vector();
		boolean debug = config.getProperty("debug", "").equals("true");
		Properties http_config = getHttpConfig(false, log);
		URLConnection urlc1 = null;
		InputStream in1 = null;
		String result = "";
		try {
			urlc1 = URLConnection.openConnection(new VRL(url), http_config);
			urlc1.setRequestMethod("GET");
			urlc1.setRequestProperty("Authorization", "Bearer " + access_token);
			urlc1.setRequestProperty("Accept", "application/json");
			int code = urlc1.getResponseCode();
			in1 = urlc1.getInputStream();
			result = Common.consumeResponse(in1);

			if (debug) {
				log(log);
			}
		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (Exception e) {
				}
			}
			if (urlc1 != null) {
				try {
					urlc1.disconnect();
				} catch (Exception e) {
				}
			}
		}
		JSONObject jo = (JSONObject) JSONValue.parse(result);

		Object entries[] = jo.entrySet().toArray();
		String log_info = "IDP User Info keys: " + jo.keySet();
		if (debug) {
			log(log_info);
		} else {
			Common.log("SERVER", 2, log_info);
		}
		Properties info = new Properties();
		for (int x = 0; x < entries.length; x++) {
			String key = entries[x].toString().split("=")[0];
			if (jo.get(key) instanceof JSONArray) {
				StringBuilder sb_array = new StringBuilder();
				JSONArray access_token_array = (JSONArray) jo.get(key);
				for (int xx = 0; xx < access_token_array.size(); xx++) {
					String access_token_value = access_token_array.get(xx).toString();
					sb_array.append(access_token_value + ((xx != access_token_array.size() - 1) ? "," : ""));
				}
				info.put(key, sb_array.toString());
			} else {
				info.put(key.trim(), ("" + jo.get(key)).trim());
			}
		}
		return info;
	}

	/**
	 * Shorthand for getHttpConfig with no timeout and no use_dmz.
	 */
	public static Properties getHttpConfig(boolean debug, Vector log) {
		return getHttpConfig(debug, log, "", "");
	}

	public static Properties getHttpConfig(boolean debug, Vector log, String timeout) {
		return getHttpConfig(debug, log, timeout, "");
	}

	@SuppressWarnings("unchecked")
	public static Properties getHttpConfig(boolean debug, Vector log, String timeout, String use_dmz) {
		Properties http_config = new Properties();
		http_config.put("acceptAnyCert", "false");
		if (timeout != null && !timeout.trim().equals("")) {
			http_config.put("timeout", timeout.trim());
		}
		if (use_dmz != null && !use_dmz.trim().equals("")) {
			http_config.put("use_dmz", use_dmz.trim());
		}
		if (debug) {
			if (log != null)
				http_config.put("http_log", log);
			http_config.put("http_log_header", "CrushOIDC:");
		}
		return http_config;
	}

	/**
	 * Writes the exception and then each stack frame as its own line, all at level 0. A null
	 * exception is ignored.
	 */
	public static void log(Exception e) {
		if (e == null) {
			return;
		}
		Common.log("SERVER", 0, "Exception: " + e);
		StackTraceElement[] elements = e.getStackTrace();
		for (StackTraceElement element : elements) {
			log(element.toString());
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public static void log(Vector log) {
		if (log != null && log.size() > 0) {
			for (int x = 0; x < log.size(); x++) {
				log((String) log.get(x));
			}
			log.clear();
		}
	}

	/**
	 * Sends every debug message to the server log at level 0, whereas the non-debug paths above
	 * log at levels 1 or 2.
	 */
	public static void log(String log) {
		Common.log("SERVER", 0, log);
	}
}
