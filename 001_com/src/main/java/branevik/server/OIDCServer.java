/*
 * Serves and administers the OIDC issuers kept in the "oidc_issuers" settings vector. The panel
 * actions (test, create, add, list, retire) find an issuer by its oidc_server_id through
 * getOIDCServerConfig and refuse unsaved issuers. They pass key work to JwtSecurityHelper and
 * broadcast each key change through SharedSessionReplicated so other cluster members receive it.
 * reconcileSigningKeys keeps the key folders under the prefs "oidc_server/" directory in step with
 * the configured ids. handle_http_OIDC_Server_request answers GET or HEAD only, for the discovery
 * document and key set paths, and returns an empty string whenever it serves nothing.
 */
package branevik.server;

import com.branevik.security.auth.JwtSecurityHelper;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.PluginTools;
import branevik.handlers.SharedSessionReplicated;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds no instance state; every method works on the ServerStatus settings and the per-issuer key
 * folders.
 */
public class OIDCServer {
	/**
	 * The only place this bound is enforced is enforceIssuerLimit; the other methods accept any
	 * number of issuers.
	 */
	public static final int MAX_ISSUERS = 30;
	//placeholder host in the Issuer URL; a config that still contains this host was never given a real one
	public static final String PLACEHOLDER_ISSUER_HOST = "domain.com";

	// Drop, with a log entry, any OIDC issuers over the MAX_ISSUERS limit; returns the
	// refusal message, or an empty string when nothing was over the limit.
	public static String enforceIssuerLimit() {
		try {
			@SuppressWarnings("unchecked")
			Vector<Properties> oidc_issuers = (Vector<Properties>) ServerStatus.VG("oidc_issuers");
			// The vector returned by ServerStatus.VG is trimmed in place. For example, 33 issuers
			// gives dropped = 3, and elements 32, 31 and 30 are removed.
			if (oidc_issuers != null && oidc_issuers.size() > MAX_ISSUERS) {
				int dropped = oidc_issuers.size() - MAX_ISSUERS;
				while (oidc_issuers.size() > MAX_ISSUERS) {
					// Removing from the end keeps the first MAX_ISSUERS issuers in list order.
					oidc_issuers.removeElementAt(oidc_issuers.size() - 1);
				}
				Log.log("OIDC_SERVER", 1, "Refused " + dropped + " OIDC issuer(s) over the limit of " + MAX_ISSUERS + "; they were not saved.");
				return "ERROR: At most " + MAX_ISSUERS + " OIDC issuers can be configured. " + dropped + " were not saved.";
			}
		} catch (Exception e) {
			// Any exception, such as a settings value that is not a Vector, is logged and treated
			// as nothing over the limit, so "" is returned.
			Log.log("OIDC_SERVER", 1, e);
		}
		return "";
	}

	/**
	 * Scans in list order and returns the first exact match, so with duplicate ids the earlier
	 * entry wins. The stored id is compared untrimmed, and a null argument never matches, so the
	 * result is null. The returned Properties is the element of the settings vector itself, not a
	 * copy.
	 */
	public static Properties getOIDCServerConfig(String oidc_server_id) {
		try {
			@SuppressWarnings("unchecked")
			Vector<Properties> oidc_issuers = (Vector<Properties>) ServerStatus.VG("oidc_issuers");
			if (oidc_issuers != null) {
				for (int x = 0; x < oidc_issuers.size(); x++) {
					Properties server_item = oidc_issuers.elementAt(x);
					if (server_item.getProperty("oidc_server_id", "").equals(oidc_server_id)) {
						return server_item;
					}
				}
			}
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
		}
		return null;
	}

	/**
	 * Only the issuer id is used; a config without one builds the key set for the empty id.
	 */
	public static String getJwks(Properties oidc_server_config) throws Exception {
		return JwtSecurityHelper.buildOidcJwks(oidc_server_config.getProperty("oidc_server_id", ""));
	}

	// Reconcile the signing keys with the saved configuration: every configured issuer
	// gets a first signing key, unless its Issuer URL still has the placeholder host.
	// Only the master generates keys; a key generated here is replicated to the other servers.
	public static void reconcileSigningKeys() {
		try {
			// A remote job broker neither generates keys nor deletes key folders.
			if (System.getProperty("branevik.remote_job_broker", "false").equals("true")) {
				return;
			}
			@SuppressWarnings("unchecked")
			Vector<Properties> oidc_issuers = (Vector<Properties>) ServerStatus.VG("oidc_issuers");
			Vector<String> live_ids = new Vector<String>();
			// The server counts as master unless the property is explicitly "false", so a missing
			// property means master.
			boolean master = !System.getProperty("serverbeat.current_master", "true").equals("false");
			// The null check sits in the loop condition. With no issuers vector, live_ids stays
			// empty and every key folder is deleted below.
			for (int x = 0; oidc_issuers != null && x < oidc_issuers.size(); x++) {
				Properties server_item = oidc_issuers.elementAt(x);
				String oidc_server_id = server_item.getProperty("oidc_server_id", "").trim();
				if (oidc_server_id.equals("")) {
					continue;
				}
				// The id is recorded before the placeholder check, so an issuer that still has the
				// placeholder host keeps any existing key folder, even though it gets no new key.
				live_ids.add(oidc_server_id);
				String issuer_url = server_item.getProperty("oidc_issuer_url", "").trim();
				// The comparison ignores case and needs the slash after the host, so an Issuer URL
				// that is only the placeholder host with no path does not match here.
				if (issuer_url.toLowerCase().startsWith("https://" + PLACEHOLDER_ISSUER_HOST + "/")) {
					//the placeholder was never replaced; this issuer gets no key until it is
					continue;
				}
				// Only the master generates and replicates keys, and only for an issuer with no
				// key at all. The folder cleanup below runs on every server that is not a job
				// broker.
				if (master && JwtSecurityHelper.loadOidcKeys(oidc_server_id).size() == 0) {
					String alias = JwtSecurityHelper.generateOidcKey(oidc_server_id);
					Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidc_server_id + "': generated its first signing key '" + alias + "'.");
					replicateSigningKey(oidc_server_id, alias);
				}
			}
			// Delete the key folder of every issuer that is no longer configured.
			File[] folders = new File(System.getProperty("branevik.prefs", "") + "oidc_server/").listFiles();
			for (int x = 0; folders != null && x < folders.length; x++) {
				// Plain files are skipped. Folder names must equal a trimmed configured id
				// exactly.
				if (folders[x].isDirectory() && !live_ids.contains(folders[x].getName())) {
					JwtSecurityHelper.deleteOidcKeys(folders[x].getName());
					Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + folders[x].getName() + "' is gone; its signing keys were deleted.");
				}
			}
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
		}
	}

	/**
	 * Publishes the issuers by id, with oidc_issuer_enabled, where the OAuth client signs with them
	 * (Common.System2 "branevik.oidc_issuers"); called at start and whenever the settings are saved.
	 */
	public static void publishIssuers() {
		Properties issuers = new Properties();
		@SuppressWarnings("unchecked")
		Vector<Properties> oidc_issuers = (Vector<Properties>) ServerStatus.VG("oidc_issuers");
		for (int x = oidc_issuers.size() - 1; x >= 0; x--) {
			// from the end, so that with duplicate ids the earlier entry wins, as in getOIDCServerConfig
			if (!oidc_issuers.elementAt(x).getProperty("oidc_server_id", "").equals("")) {
				issuers.put(oidc_issuers.elementAt(x).getProperty("oidc_server_id"), oidc_issuers.elementAt(x));
			}
		}
		issuers.put("oidc_issuer_enabled", "" + ServerStatus.SG("oidc_issuer_enabled").equals("true"));
		com.branevik.client.Common.System2.put("branevik.oidc_issuers", issuers);
	}

	/**
	 * Reads the key bytes back by alias, so it must run after the key has been written. The update
	 * goes out under "branevik.jks.update" with a new boundary id.
	 */
	static void replicateSigningKey(String oidc_server_id, String alias) throws Exception {
		java.util.Properties details = new java.util.Properties();
		details.put("keystore_path", JwtSecurityHelper.oidcKeyFolder(oidc_server_id) + alias + ".key");
		details.put("jks_bytes", JwtSecurityHelper.loadOidcKeys(oidc_server_id).get(alias));
		// A signing key is not listener TLS material, so it must not restart the https ports.
		details.put("restart_https_ports", "false");
		SharedSessionReplicated.send(Common.makeBoundary(), "branevik.jks.update", "info", details);
	}

	/**
	 * "Test server config": builds a preview of the issuer's discovery document from the
	 * request values, falling back to the saved config. Nothing is saved. Warnings are
	 * added for an Issuer URL that does not end with the OIDC Server ID, an Issuer URL
	 * that is not https, disabled issuer endpoints, and a version below v12.
	 */
	public static String testServerConfig(java.util.Properties request) {
		java.util.Properties saved = getOIDCServerConfig(request.getProperty("oidc_server_id", ""));
		if (saved == null) {
			saved = new java.util.Properties();
		}
		// Each request value wins when it is non-empty after trimming; otherwise the saved value
		// is used.
		String issuer_url = request.getProperty("oidc_issuer_url", "").trim();
		if (issuer_url.equals("")) {
			issuer_url = saved.getProperty("oidc_issuer_url", "").trim();
		}
		String oidc_server_id = request.getProperty("oidc_server_id", "").trim();
		if (oidc_server_id.equals("")) {
			oidc_server_id = saved.getProperty("oidc_server_id", "").trim();
		}
		String warnings = "";
		if (!oidc_server_id.equals("") && !issuer_url.equals("") && !issuer_url.replaceAll("/+$", "").endsWith("/" + oidc_server_id)) {
			warnings = "The Issuer URL does not end with the OIDC Server ID ("+oidc_server_id+"). The endpoints are served under /"+oidc_server_id+"/, so unless a reverse proxy rewrites that prefix the cloud will get a 404 from the url advertised here.";
		}
		if (!issuer_url.equals("") && !issuer_url.toLowerCase().startsWith("https://")) {
			warnings += (warnings.equals("") ? "" : " ") + "The Issuer URL is not https. The cloud fetches the discovery document over HTTPS and will not accept anything else.";
		}
		if (!ServerStatus.SG("oidc_issuer_enabled").equals("true")) {
			warnings += (warnings.equals("") ? "" : " ") + "The OIDC issuer endpoints are disabled; enable them or nothing is served.";
		}
		// Uses the same version gate as handle_http_OIDC_Server_request, so the preview warns
		// exactly when discovery would be skipped for that reason.
		if (Common.V() < 12 && !System.getProperty("branevik.v12_beta", "false").equals("true")) {
			warnings += (warnings.equals("") ? "" : " ") + "Requires v12 or v12_beta.";
		}
		return JwtSecurityHelper.buildOidcServerConfigPreview(issuer_url, oidc_server_id, warnings);
	}

	/**
	 * "Create Signing Key": creates the issuer's first signing key. Refuses when the
	 * issuer is not saved or already holds a key; adding a further key is what
	 * addSigningKey is for.
	 */
	public static String createSigningKey(java.util.Properties request) {
		try {
			String oidc_server_id = request.getProperty("oidc_server_id", "").trim();
			// An unsaved issuer is refused before any key lookup, with the same message that
			// addSigningKey and retireSigningKey use.
			if (getOIDCServerConfig(oidc_server_id) == null) {
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer is not saved yet. Save the panel first; its signing key is created with it.");
			}
			// Because of this check, create only ever makes the first key. addSigningKey then
			// repeats the saved-issuer check before generating.
			if (JwtSecurityHelper.loadOidcKeys(oidc_server_id).size() > 0) {
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer already has a signing key. To replace it, use Key rotation below.");
			}
			return addSigningKey(request);
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
			return JwtSecurityHelper.buildOidcPanelResult("error", e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * "Add new key": generates an additional signing key for the selected issuer and
	 * replicates it to the rest of the cluster. The new key is published at once but
	 * does not sign until the old key is retired.
	 */
	public static String addSigningKey(java.util.Properties request) {
		try {
			String oidc_server_id = request.getProperty("oidc_server_id", "").trim();
			if (getOIDCServerConfig(oidc_server_id) == null) {
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer is not saved yet. Save the panel first; its signing key is created with it.");
			}
			// A missing or non-numeric oidc_key_size falls back to 3072, and the key type defaults
			// to "RSA". Any further checking of type and size is left to generateOidcKey.
			int key_size = 3072;
			try {
				key_size = Integer.parseInt(request.getProperty("oidc_key_size", "3072").trim());
			} catch (Exception ignore){}
			String alias = JwtSecurityHelper.generateOidcKey(oidc_server_id, request.getProperty("oidc_key_type", "RSA"), key_size);
			// The key is already generated locally at this point, so if replication throws, the
			// key stays but the panel receives an error result.
			replicateSigningKey(oidc_server_id, alias);
			Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidc_server_id + "': added signing key '" + alias + "'.");
			return JwtSecurityHelper.buildOidcPanelResult("ok", "Added key "+alias+". It is published now but does not sign yet. Once the cloud has refreshed its cached key list, remove the old key to complete the change.");
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
			return JwtSecurityHelper.buildOidcPanelResult("error", e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * The signing key list of the requested issuer; an empty list for an issuer
	 * without a saved config.
	 */
	public static String listSigningKeys(java.util.Properties request) {
		try {
			String oidc_server_id = request.getProperty("oidc_server_id", "").trim();
			if (getOIDCServerConfig(oidc_server_id) == null) {
				// An unknown issuer and a failure both yield "[]", so the caller cannot tell them
				// apart.
				return "[]";
			}
			return JwtSecurityHelper.buildOidcKeyList(oidc_server_id);
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
			return "[]";
		}
	}

	/**
	 * The configured issuers (server id and issuer url) as a JSON array; issuers
	 * without a server id are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static String listIssuers() {
		// The JSON is built by hand. The first flag puts a comma only between objects, so ids "a"
		// and "b" produce [{...},{...}].
		StringBuffer result = new StringBuffer("[");
		try {
			Vector<Properties> oidc_issuers = (Vector<Properties>) ServerStatus.VG("oidc_issuers");
			boolean first = true;
			for (int x = 0; oidc_issuers != null && x < oidc_issuers.size(); x++) {
				Properties server_item = oidc_issuers.elementAt(x);
				String id = server_item.getProperty("oidc_server_id", "").trim();
				if (id.equals("")) {
					continue;
				}
				if (!first) {
					result.append(",");
				}
				first = false;
				result.append("{\"oidc_server_id\":").append(jsonString(id));
				result.append(",\"oidc_issuer_url\":").append(jsonString(server_item.getProperty("oidc_issuer_url", "").trim()));
				result.append("}");
			}
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
			// On failure any partial output is discarded rather than returned unterminated.
			return "[]";
		}
		result.append("]");
		return result.toString();
	}

	/**
	 * Wraps the value in quotes and backslash-escapes backslash, quote, newline, carriage return
	 * and tab. For example, a"b becomes "a\"b", and null becomes "".
	 */
	private static String jsonString(String s) {
		if (s == null) {
			s = "";
		}
		StringBuffer out = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\"') {
				out.append('\\').append(c);
			} else if (c == '\n') {
				out.append("\\n");
			} else if (c == '\r') {
				out.append("\\r");
			} else if (c == '\t') {
				out.append("\\t");
			} else {
				out.append(c);
			}
		}
		out.append("\"");
		return out.toString();
	}

	/**
	 * "Remove old key": retires the old signing key of the selected issuer, so the
	 * remaining key signs from now on. The deletion is replicated cluster-wide and
	 * a status message is returned.
	 */
	public static String retireSigningKey(java.util.Properties request) {
		try {
			String oidc_server_id = request.getProperty("oidc_server_id", "").trim();
			if (getOIDCServerConfig(oidc_server_id) == null) {
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer is not saved yet. Save the panel first; its signing key is created with it.");
			}
			// JwtSecurityHelper chooses which key to retire. The alias it returns is what the
			// other servers are told to delete under "branevik.oidc.key.delete".
			String alias = JwtSecurityHelper.retireOidcSigningKey(oidc_server_id);
			java.util.Properties details = new java.util.Properties();
			details.put("oidc_server_id", oidc_server_id);
			details.put("alias", alias);
			SharedSessionReplicated.send(Common.makeBoundary(), "branevik.oidc.key.delete", "info", details);
			Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidc_server_id + "': retired signing key '" + alias + "'.");
			return JwtSecurityHelper.buildOidcPanelResult("ok", "Retired key "+alias+". The remaining key signs from now on.");
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
			return JwtSecurityHelper.buildOidcPanelResult("error", e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	public static String handle_http_OIDC_Server_request(java.util.Properties server_item) {
		String response = "";
		try {
			String header = server_item.getProperty("header", "");
			String request_path = server_item.getProperty("request_path", "");
			String proxy = server_item.getProperty("proxy", "");
			// The query is stripped so that "/acme/.well-known/openid-configuration?x=1" still
			// matches the path checks.
			if (request_path.indexOf("?") >= 0) {
				request_path = request_path.substring(0, request_path.indexOf("?"));
			}
			boolean discovery_path = request_path.endsWith("/.well-known/openid-configuration") || request_path.endsWith("/discovery/keys");
			// Other methods and paths return "" at once without logging, so requests that are not
			// for discovery pass through silently.
			if (!(header.toUpperCase().startsWith("GET ") || header.toUpperCase().startsWith("HEAD ")) || !discovery_path) {
				return response;
			}
			// the CrushOIDC issuer requires v12 or the v12 beta
			if (Common.V() < 12 && !System.getProperty("branevik.v12_beta", "false").equals("true")) {
				Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: requires v12 or v12_beta. path=" + request_path);
				return response;
			}
			if (!ServerStatus.SG("oidc_issuer_enabled").equals("true")) {
				Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: oidc_issuer_enabled is not true. path=" + request_path);
				return response;
			}
			Properties oidc_issuer = null;
			@SuppressWarnings("unchecked")
			Vector<Properties> oidc_issuers = (Vector<Properties>) ServerStatus.VG("oidc_issuers");
			if (oidc_issuers != null) {
				for (int x = 0; x < oidc_issuers.size(); x++) {
					Properties server_item2 = oidc_issuers.elementAt(x);
					String oidc_id = server_item2.getProperty("oidc_server_id", "");
					// The issuer prefix is proxy + id + "/". With proxy "/" and id "acme",
					// "/acme/discovery/keys" matches. The trailing slash stops id "a" from
					// matching "/ab/...". The first matching issuer in list order wins.
					if (!oidc_id.equals("") && request_path.startsWith(proxy + oidc_id + "/")) {
						oidc_issuer = server_item2;
						break;
					}
				}
			}
			if (oidc_issuer == null) {
				Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: no issuer matched path=" + request_path + " proxy=" + proxy);
				return response;
			}
			// The issuer must be published on this server item and connection group.
			if (!PluginTools.checkPortAndUserGroup(oidc_issuer, server_item)) {
				Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: issuer '" + oidc_issuer.getProperty("oidc_server_id", "") + "' is not published on this server item or connection group. path=" + request_path);
				return response;
			}
			// The flag is set on the caller's server_item as soon as the issuer matches and is
			// published, even when the Issuer URL checks below then serve nothing.
			server_item.put("oidc_issuer_matched", "true");
			String issuer_url = oidc_issuer.getProperty("oidc_issuer_url", "").trim();
			if (issuer_url.equals("")) {
				Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidc_issuer.getProperty("oidc_server_id", "") + "' has no Issuer URL configured. Set it under Preferences -> OIDC Server.");
				return response;
			}
			if (issuer_url.toLowerCase().startsWith("https://" + PLACEHOLDER_ISSUER_HOST + "/")) {
				Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidc_issuer.getProperty("oidc_server_id", "") + "' still has the placeholder domain " + PLACEHOLDER_ISSUER_HOST + " in its Issuer URL; serving nothing. Set the real host under Preferences -> OIDC Server.");
				return response;
			}
			// The keys are loaded once and shared by both builders. The key set is built even when
			// only the discovery document is returned.
			java.util.Properties oidc_keys = JwtSecurityHelper.loadOidcKeys(oidc_issuer.getProperty("oidc_server_id", ""));
			String jwks = JwtSecurityHelper.buildOidcJwks(oidc_issuer.getProperty("oidc_server_id", ""), oidc_keys);
			if (request_path.endsWith("/.well-known/openid-configuration")) {
				response = JwtSecurityHelper.buildOidcDiscoveryDocument(issuer_url, oidc_issuer.getProperty("oidc_server_id", ""), oidc_keys);
			} else if (request_path.endsWith("/discovery/keys")) {
				response = jwks;
			}
		} catch (Exception e) {
			Log.log("OIDC_SERVER", 1, e);
		}
		// After an exception the response is whatever was assigned before it, which is "" unless a
		// builder had already returned.
		return response;
	}
}
