/*
 * Reads and manages a Microsoft Graph mailbox. It obtains a bearer token, resolves a user id and a
 * mail-folder path, then lists messages with optional search, filter and local post-filtering; it
 * can also fetch attachments, mark messages read, copy them and delete them. Every request calls
 * getBearer. The GET helpers and the PATCH, POST and DELETE methods each try up to five times and
 * then throw the last error. Resolve the user id with get_user_id and the folder path with
 * get_mails_folder first, because the message methods splice those strings straight into the
 * request path. The shared prefs object holds the settings and also caches tokens.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

public class MicrosoftGraphMails {
	/** The Graph API base; the setting points it elsewhere, such as a local service in tests. */
	static String graph_url = System.getProperty("branevik.ms_graph_url", "https://graph.microsoft.com/v1.0/");


	/**
	 * Settings read by every method: credentials, OAuth profile, and the logging and unread
	 * switches. getBearer also stores client-credential token Properties here, so tokens are
	 * reused only while this same object is kept.
	 */
	Properties prefs = null;

	public MicrosoftGraphMails(Properties prefs) {
		this.prefs = prefs;

	}

	/**
	 * Returns a Graph access token from one of two sources. A non-empty ms_oauth_profile that
	 * OAuthClient resolves supplies the token through stat(""), and that token is returned even
	 * when empty. A profile that is only the connect markers with nothing between them, or one
	 * that does not resolve, falls through to the client-credential grant. Grant tokens are cached
	 * in prefs under a key built from client id, decrypted secret and tenant, so changing any of
	 * the three requests a new token. A cached token is requested again once it is within 600
	 * seconds of its lifetime: with expires_in 3600, that happens after 3000 seconds.
	 */
	public String getBearer() throws Exception {
		String ms_oauth_profile = prefs.getProperty("ms_oauth_profile", "").trim();
		// Only the wrapper markers with blank content between them count as no profile.
		if (ms_oauth_profile.startsWith("{connect_start}") == true && ms_oauth_profile.endsWith("{connect_end}") == true && ms_oauth_profile.substring("{connect_start}".length(), ms_oauth_profile.length() - "{connect_end}".length()).trim().equals("") == true) {
			msg("ms_oauth_profile is not an OAuth connection profile, using Microsoft mails credentials.");
		} else if (!ms_oauth_profile.equals("")) {
			GenericClient oauth = OAuthClient.getClient(ms_oauth_profile);
			if (oauth != null) {
				try {

					Properties oauth_info = oauth.stat("");
					// A null stat result is treated the same as a missing access_token; both give
					// an empty string.
					String token = oauth_info == null ? "" : oauth_info.getProperty("access_token", "");
					if (token.equals("")) {
						msg("OAuth profile did not provide an access token, Authorization header not added.");
					} else {
						msg("Using OAuth access token for Microsoft Graph: Bearer ****");
					}
					return token;
				} finally {
					// The logout in finally runs even when stat throws, so the client is released
					// on every path out of this branch.
					oauth.logout();
				}
			} else {
				msg("ms_oauth_profile is not an OAuth connection profile, using Microsoft mails credentials.");
			}
		}
		Properties access_token = null;
		// The cache key holds the decrypted secret, so the secret must decrypt the same way on
		// every call for the cache to hit.
		if (prefs.containsKey("ms_mails_access_tokens~" + prefs.getProperty("ms_mails_client_id", "") + "~" + Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false) + "~" + prefs.getProperty("ms_mails_tenant", "")) == false) {
			access_token = Common.ms_client_credential_grant_token(prefs.getProperty("ms_mails_client_id", ""), Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false), prefs.getProperty("ms_mails_tenant", ""), prefs.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));
			prefs.put("ms_mails_access_tokens~" + prefs.getProperty("ms_mails_client_id", "") + "~" + Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false) + "~" + prefs.getProperty("ms_mails_tenant", ""), access_token);
		} else {
			access_token = (Properties) prefs.get("ms_mails_access_tokens~" + prefs.getProperty("ms_mails_client_id", "") + "~" + Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false) + "~" + prefs.getProperty("ms_mails_tenant", ""));
			// Elapsed milliseconds since token_start are compared with (expires_in - 600) * 1000;
			// a missing expires_in gives a negative limit, so such a token is always requested
			// again.
			if (System.currentTimeMillis() - Long.parseLong(access_token.getProperty("token_start", "0")) > (Long.parseLong(access_token.getProperty("expires_in", "0")) - 600) * 1000) {
				access_token = Common.ms_client_credential_grant_token(prefs.getProperty("ms_mails_client_id", ""), Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false), prefs.getProperty("ms_mails_tenant", ""), prefs.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));
			}
		}

		return access_token.getProperty("access_token");
	}

	public String ms_graph_http_get_call(String command) throws Exception {
		return ms_graph_http_get_call_with_url(graph_url + command);
	}

	/**
	 * Sends a GET to the full URL and returns the body of the first 2xx response. Both non-2xx
	 * codes and exceptions are retried, up to five attempts back to back with no pause. If no
	 * attempt succeeds, the last error body or exception text is thrown.
	 */
	public String ms_graph_http_get_call_with_url(String url) throws Exception {
		String result = "";
		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				URLConnection urlc = URLConnection.openConnection(new VRL(url), new Properties());
				urlc.setRequestMethod("GET");
				// The bearer is fetched on every attempt, so a token renewed between retries is
				// picked up.
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json");
				urlc.setRequestProperty("Accept", "*/*");
				int code = urlc.getResponseCode();
				// The body is read before the status is checked, so a non-2xx body can be logged
				// and kept as the error text.
				result = Common.consumeResponse(urlc.getInputStream());
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + url + " Response" + result);
				}

				if (code < 200 || code > 299) {
					error_message = result;
					msg(result);
					continue;
				}
				// Clearing the error matters when earlier attempts failed; otherwise a later
				// success would still throw after the loop.
				error_message = "";
				break;
			} catch (Exception e) {
				msg(e);
				error_message = "Error : " + e;
			}
		}
		if (error_message.equals("") == false) {
			throw new Exception(error_message);
		}

		return result;
	}

	/**
	 * Looks the user up directly by the given name and returns its id. If that yields nothing, it
	 * lists users and returns the id of the first entry whose userPrincipalName equals the name
	 * exactly. Errors from the direct lookup are only logged so the fallback can run. Only the
	 * single response of the list call is searched, with no paging, and the method throws when
	 * neither lookup finds the user.
	 */
	public String get_user_id(String ms_mails_user) throws Exception {
		String ms_user_id = "";

		try {
			ms_user_id = (String) ((JSONObject) JSONValue.parse(ms_graph_http_get_call("users/" + ms_mails_user))).get("id");
		} catch (Exception e) {
			msg(e);
		}

		if (ms_user_id.equals("")) {
			String result = ms_graph_http_get_call("users/");

			Object obj = ((JSONObject) JSONValue.parse(result)).get("value");

			if (obj instanceof JSONArray) {
				JSONArray ja = (JSONArray) obj;
				for (int x = 0; x < ja.size(); x++) {
					Object obj2 = ja.get(x);
					if (obj2 instanceof JSONObject) {
						JSONObject jo = (JSONObject) obj2;
						if (jo.containsKey("userPrincipalName") == true && ((String) jo.get("userPrincipalName")).equals(ms_mails_user) == true) {
							return (String) jo.get("id");
						}
					}
				}
			}

		}

		if (ms_user_id.equals("")) {
			throw new Exception("Error : Could not find the user! " + ms_mails_user);
		} else {
			return ms_user_id;
		}
	}

	/**
	 * Turns a slash-separated display-name path into a Graph folder path by listing each level and
	 * matching displayName exactly. For "Inbox/Sub", Inbox resolves to id A, giving
	 * "/mailFolders/A/"; Sub is then listed under "/mailFolders/A/childFolders" and resolves to B,
	 * giving "/mailFolders/A/childFolders/B/". Empty segments, such as those from leading or
	 * doubled slashes, are skipped. Callers append "messages" directly, so the trailing slash of a
	 * resolved path is relied on.
	 */
	public String get_mails_folder(String ms_user_id, String path) throws Exception {
		String command = "/mailFolders";
		String[] folders = path.split("/");
		for (int x = 0; x < folders.length; x++) {
			String folder = folders[x];
			if (folder.equals("") == false) {
				// Only the first level lists under /mailFolders; every deeper level lists the
				// previously matched folder's children.
				if (command.equals("/mailFolders") == false) {
					command += "childFolders";
				}
				String result = "";
				try {
					// includeHiddenFolders=true lets hidden folders be matched by name as well.
					result = ms_graph_http_get_call("users/" + ms_user_id + command + "?includeHiddenFolders=true");
				} catch (Exception e) {
					// On a listing failure, the user list is logged for diagnosis and then the
					// original exception is rethrown.
					msg("Error: Error on listing mail folders! Username(Id): " + ms_user_id);
					msg("List users:");
					String users = "";
					try {
						users = ms_graph_http_get_call("users/");
						msg(users);
					} catch (Exception ee) {
						msg("List users: " + ee);
					}
					throw e;
				}
				Object obj = ((JSONObject) JSONValue.parse(result)).get("value");
				if (obj instanceof JSONArray) {
					JSONArray ja = (JSONArray) obj;
					boolean found = false;
					for (int xx = 0; xx < ja.size(); xx++) {
						Object obj2 = ja.get(xx);
						if (obj2 instanceof JSONObject) {
							JSONObject jo = (JSONObject) obj2;
							// Matching is exact and case-sensitive, and the first matching folder
							// wins.
							if (jo.containsKey("displayName") == true && ((String) jo.get("displayName")).equals(folder) == true) {
								command += "/" + jo.get("id") + "/";
								found = true;
								break;
							}
						}
					}

					if (found == false) {
						// A missing segment stops the walk rather than returning a partial path.
						throw new Exception("Error : Could not find folder: " + folder + "in path " + path);
					}
				}
			}
		}

		return command;
	}

	public Vector get_messages(String ms_user_id, String ms_mails_folder, String ms_mails_search, String ms_mails_filter, int top) throws Exception {
		Vector messages = new Vector();
		// max_message keeps the requested total while top is capped to Graph's page size used
		// here.
		int max_message = top;
		if (max_message > 200) {
			top = 200;
		}

		String search = "?$top=" + top;
		String expand = "";
		Properties local_filter = new Properties();
		if (ms_mails_search.equals("") == false) {
			msg("Messages search: " + ms_mails_search);

			ms_mails_search = convertInputQueryToMSGraphQuery(ms_mails_search, false, local_filter);

			// With a search present, the unread condition goes into the search in KQL form; the
			// filter form below is used only when there is no search.
			if (prefs.getProperty("ms_mail_unread", "false").equals("true")) {
				ms_mails_search += (ms_mails_search.equals("") ? "" : " AND ") + "(isread:false)";
			}
			msg("Messages search query parsed: " + ms_mails_search);

			// The search text is wrapped in double quotes, and ':' is left unencoded so
			// field:value terms stay intact.
			search = "?$top=" + top + "&$search=\"" + Common.url_encode(ms_mails_search, ":") + "\"";

		}

		String filter = "";

		if (ms_mails_filter.equals("") == false) {
			msg("Messages filter: " + ms_mails_filter);
			ms_mails_filter = convertInputQueryToMSGraphQuery(ms_mails_filter, true, local_filter);
		}

		if (prefs.getProperty("ms_mail_unread", "false").equals("true") && ms_mails_search.equals("") == true) {
			ms_mails_filter += (ms_mails_filter.equals("") ? "" : " and ") + "isRead eq false";
		}
		if (ms_mails_filter.equals("") == false) {
			msg("Messages filter query parsed: " + ms_mails_filter);
			// Parentheses, quotes and ':' are left unencoded so the filter expression keeps its
			// syntax.
			filter = "&$filter=" + Common.url_encode(ms_mails_filter, ":(')");
		}

		String folder_id = ms_mails_folder;
		if (folder_id.endsWith("/")) {
			folder_id = folder_id.substring(0, folder_id.length() - 1);
		}
		// Yields the folder id from the path with its trailing slash removed; parse_message_result
		// compares each message's parentFolderId against this value.
		folder_id = Common.last(folder_id);

		if (local_filter.containsKey("mail_expand")) {
			// mail_expand is removed before parsing so it is not treated as a local filter key.
			expand = "&$expand=" + Common.url_encode((String) local_filter.remove("mail_expand"));
		}

		String result = "";
		try {
			result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages" + search + filter + expand);
		} catch (Exception e) {
			msg("Error on reading messages. Folder: " + ms_mails_folder + " Search: " + search + " Filter: " + filter);
			throw e;
		}

		messages.addAll(parse_message_result(result, folder_id, local_filter));

		if (local_filter.containsKey("rejectedByLocalFilter")) {
			msg("Messages dropped by local filter. Count: " + local_filter.getProperty("rejectedByLocalFilter", ""));
		}
		// A single request is enough when no more was asked for than one page or Graph reports no
		// next page.
		if (JSONValue.parse(result) == null || ((JSONObject) JSONValue.parse(result)).get("@odata.nextLink") == null || max_message <= 200) {
			return messages;
		}

		// Extra pages = max_message / 200, minus one when above one. For 1000 that is 5 - 1 = 4
		// more pages, 1000 in all. For 500 it is 2 - 1 = 1, and for 300 it is 1, so both stop at
		// up to 400.
		int loop = max_message / top;
		if (loop > 1) {
			loop--;
		}
		for (int x = 0; x < loop; x++) {
			String url = (String) ((JSONObject) JSONValue.parse(result)).get("@odata.nextLink");

			result = ms_graph_http_get_call_with_url(url);

			messages.addAll(parse_message_result(result, folder_id, local_filter));

			// Paging also stops early as soon as a page has no next link.
			if (((JSONObject) JSONValue.parse(result)).get("@odata.nextLink") == null) {
				break;
			}
		}
		return messages;
	}

	public String convertInputQueryToMSGraphQuery(String text, boolean filter, Properties local_filter) {
		if (text.startsWith("[SQ]")) {
			text = text.substring("[SQ]".length());// Simple Query
			String filter_text = "";

			// Group 1 is a word before a colon. Group 2 lazily takes everything up to the next
			// whitespace-plus-word-plus-colon, or the end, so values may contain spaces.
			Pattern qp = Pattern.compile("(\\w+):\\s*(.*?)(?=\\s+\\w+:|$)");
			Matcher matcher = qp.matcher(text.trim());

			// Find all matches and extract the field and value
			boolean next = false;
			next = matcher.find();
			// At most 50 field:value pairs are read; any further ones are ignored.
			for (int x = 0; x < 50 && next; x++) { // Max 50 query field name
				String field = matcher.group(1).trim();
				String value = matcher.group(2).trim();
				boolean isOR = false;
				// A value ending in " |" makes the joiner after this term OR instead of AND; for
				// example "subject: a | from: b" joins the two terms with OR.
				if (value.endsWith(" |")) {
					isOR = true;
					value = value.substring(0, value.length() - 2);
				}
				next = matcher.find();

				// "LF_mail_subject: x" stores key mail_subject with value x for local filtering,
				// and "EXPAND: y" stores mail_expand; neither adds text to the query.
				if (field.startsWith("LF_mail_") || field.equals("EXPAND")) {
					if (field.startsWith("EXPAND")) {
						field = "mail_expand";
					} else {
						field = field.substring("LF_".length());
					}
					local_filter.put(field, value);
					if (next == false) {
						// A local-only term at the end leaves a dangling joiner from the previous
						// term, which is cut here.
						if (filter_text.length() >= (filter == true ? " and " : " AND ").length()) {
							filter_text = filter_text.substring(0, filter_text.length() - (filter == true ? " and " : " AND ").length());
						}
					} else if (isOR && filter_text.endsWith(filter == true ? " and " : " AND ")) {
						filter_text = filter_text.substring(0, filter_text.length() - (filter == true ? " and " : " AND ").length());
						filter_text += (filter == true ? " or " : " OR ");
					}
					value = "";

				} else {

					if (filter) {
						field = getFilterField(field);
					}

					// A "|" inside the value ORs alternatives for the same field; for example, in
					// search mode "subject: a|b" gives "((subject:a) OR (subject:b))".
					if (value.contains("|")) {
						String or_text = "(";
						String[] queries = value.split("\\|");
						for (int xx = 0; xx < queries.length; xx++) {
							String query = queries[xx];
							query = parseFieldQuery(field, query, filter);
							if (query.equals("") == false) {
								or_text += query;
								if (xx != queries.length - 1) {
									or_text += (filter == true ? " or " : " OR ");
								}
							}
						}
						or_text += ")";
						value = or_text;
					} else {
						value = parseFieldQuery(field, value, filter);
					}
				}
				// Terms that parse to empty add nothing and no joiner; the last term never gets a
				// trailing joiner.
				if (value.equals("") == false) {
					filter_text += value;
					if (x != 50 - 1 && next == true) {
						if (isOR) {
							filter_text += (filter == true ? " or " : " OR ");
						} else {
							filter_text += (filter == true ? " and " : " AND ");
						}
					}
				}

			}
			text = filter_text;
		}
		return text;
	}

	/**
	 * Builds one term for one field and value. In filter mode, text fields use contains for *x*,
	 * startswith for x* and eq otherwise, while fields whose names mention date, size or number
	 * map comparison operators. In search mode, the result is a KQL field:value or
	 * field-operator-value term. A leading "!" wraps the term in not(...) or (NOT ...), and any
	 * other "!" in the value is removed. A value of "*" alone produces no term.
	 */
	public String parseFieldQuery(String field, String value, boolean filter) {
		String field_query = "";
		if (filter) {

			if (value.startsWith("!")) {
				value = value.substring(1);
				field_query += " not(";
				if (value.contains("!")) {
					value = Common.replace_str(value, "!", "");
				}
			}

			// Field names containing date, size or number are matched case-insensitively and
			// treated as comparable rather than as text.
			if (field.toLowerCase().contains("date") == false && field.toLowerCase().contains("size") == false && field.toLowerCase().contains("number") == false) {
				if (value.equals("*") == false && value.startsWith("*") && value.endsWith("*")) {
					value = value.substring(1, value.length() - 1);
					value = "(contains(" + field + ", '" + value + "'))";
				} else if (value.equals("*") == false && value.contains("*") && value.indexOf("*") != value.length() - 1) {
					msg("Error: Invalid Filter Parameter! Query part: " + value + ". Suffix matching are not supported. Use Local Filter instead.");
					value = Common.replace_str(value, "*", "");
					value = "(" + field + " eq '" + value + "')";
				} else if (value.equals("*") == false && value.endsWith("*")) {
					value = value.substring(0, value.length() - 1);
					value = "(startswith(" + field + ", '" + value + "'))";
				} else {
					value = "(" + field + " eq '" + value + "')";
				}
				if (value.equals("") == false && value.equals("*") == false) {
					field_query += value;
					if (field_query.startsWith(" not(")) {
						field_query += ")";
					}
				}
			} else {
				// The order of replacement matters: ">=" and "<=" must be replaced before ">", "<"
				// and "=", or ">=" would turn into " gt  eq ". For example, field size with
				// ">1000" gives "(size gt 1000)".
				value = Common.replace_str(value, ">=", " ge ");
				value = Common.replace_str(value, "<=", " le ");
				value = Common.replace_str(value, "<", " lt ");
				value = Common.replace_str(value, ">", " gt ");
				value = Common.replace_str(value, "=", " eq ");
				if (value.equals("") == false && value.equals("*") == false) {
					field_query += "(" + field + value + ")";
				}
			}
		} else {

			if (value.startsWith("!")) {
				value = value.substring(1);
				field_query += "(NOT ";
				if (value.contains("!")) {
					value = Common.replace_str(value, "!", "");
				}
			}

			// Search mode has no contains form, so *x* is reduced to x.
			if (value.equals("*") == false && value.startsWith("*") && value.endsWith("*")) {
				value = value.substring(1, value.length() - 1);
			}

			if (value.contains("*") && value.indexOf("*") != value.length() - 1) {
				msg("Error: Invalid Search Parameter! Query part: " + value + ". Suffix matching are not supported. Use Local Filter instead.");
				value = Common.replace_str(value, "*", "");
			}

			if (value.equals("") == false && value.equals("*") == false) {

				// Values that already carry a comparison are placed after the field with a space
				// instead of a colon.
				if (value.contains("=") == true || value.contains(">") || value.contains("<")) {
					field_query += "(" + field + " " + value + ")";
				} else {
					if (value.contains(" ")) {
						// Values with spaces get backslash-escaped quotes because the whole search
						// string is later wrapped in double quotes.
						value = "\\\"" + value + "\\\"";
					}
					field_query += "(" + field + ":" + value + ")";
				}
			}
			if (field_query.toUpperCase().startsWith("(NOT ")) {
				field_query += ")";
			}
		}
		return field_query;
	}

	/**
	 * Maps short simple-query names to Graph $filter property names: from and body to their nested
	 * paths, plus hasattachment, sent, received and isread. The names to, cc and bcc only log an
	 * error and are returned unchanged. Unknown names pass through as they are.
	 */
	public String getFilterField(String field) {
		if (field.equals("to") || field.equals("cc") || field.equals("bcc")) {
			msg("Error: Recipient filtering (toRecipients, ccRecipients, bccRecipients) failed. " + "The Microsoft Graph API does not support using $filter on recipient collections. " + "Use Search Filter (KQL) or Local filtering instead (Simple Query [SQ] field as LF_ and the message variable name).");
		}
		if (field.equals("from")) { // filterable attr
			field = "from/emailAddress/address";
		}
		if (field.equals("body")) { // filterable attr
			field = "body/content";
		}
		if (field.equals("hasattachment")) {
			field = "hasAttachments";
		}

		if (field.equals("sent")) {
			field = "sentDateTime";
		}

		if (field.equals("received")) {
			field = "receivedDateTime";
		}

		if (field.equals("isread")) {
			field = "isRead";
		}
		return field;
	}

	/**
	 * Flattens each message object in the response's value array into a Properties item with
	 * "mail_" keys, then applies the local filter and keeps only the items that pass. Messages
	 * whose parentFolderId is present and differs from folder_id are skipped. When any item is
	 * rejected by the local filter, the count is written back into local_filter as
	 * rejectedByLocalFilter. A response without a value array yields an empty Vector.
	 */
	public static Vector parse_message_result(String result, String folder_id, Properties local_filter) throws Exception {
		Vector messages = new Vector();

		int rejectedByLocalFilter = 0;

		Object obj = ((JSONObject) JSONValue.parse(result)).get("value");

		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray) obj;
			for (int x = 0; x < ja.size(); x++) {
				Object obj2 = ja.get(x);
				if (obj2 instanceof JSONObject) {
					Properties item = new Properties();
					JSONObject jo = (JSONObject) obj2;
					if (jo.containsKey("parentFolderId") == false || jo.get("parentFolderId") == null || ((String) jo.get("parentFolderId")).equals(folder_id) == true) {// Remove messages from subfolders
						Object[] a = jo.entrySet().toArray();
						for (int i = 0; i < a.length; i++) {
							// The key is cut from the entry's "key=value" text at the first '='.
							String key2 = a[i].toString().substring(0, a[i].toString().indexOf("="));
							// body, from and sender are nested objects, so their fields are lifted
							// into flat keys such as mail_body_content, mail_from and
							// mail_sender_name.
							if (key2.trim().equals("body")) {
								JSONObject body = (JSONObject) jo.get(key2);
								if (body.containsKey("contentType")) {
									item.put("mail_body_type", ("" + body.get("contentType")).trim());
								}
								if (body.containsKey("content")) {
									item.put("mail_body_content", "" + body.get("content"));
								}
							} else if (key2.trim().equals("from") && ((JSONObject) jo.get(key2)).get("emailAddress") != null) {
								JSONObject from = (JSONObject) ((JSONObject) jo.get(key2)).get("emailAddress");
								if (from.containsKey("name")) {
									item.put("mail_from_name", ("" + from.get("name")).trim());
								}
								if (from.containsKey("address")) {
									item.put("mail_from", ("" + from.get("address")).trim());
								}
							} else if (key2.trim().equals("sender") && ((JSONObject) jo.get(key2.trim())).get("emailAddress") != null) {
								JSONObject from = (JSONObject) ((JSONObject) jo.get(key2.trim())).get("emailAddress");
								if (from.containsKey("name")) {
									item.put("mail_sender_name", ("" + from.get("name")).trim());
								}
								if (from.containsKey("address")) {
									item.put("mail_sender", ("" + from.get("address")).trim());
								}
							} else if (key2.trim().equals("toRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
								JSONArray toa = (JSONArray) jo.get(key2.trim());
								String to = "";
								String to_names = "";
								for (int xx = 0; xx < toa.size(); xx++) {
									if (((JSONObject) toa.get(xx)).get("emailAddress") != null) {
										JSONObject to_obj = (JSONObject) ((JSONObject) toa.get(xx)).get("emailAddress");
										if (to_obj.get("address") != null) {
											to += (to.equals("") ? "" : ",") + to_obj.get("address").toString().trim();
										}
										if (to_obj.get("name") != null) {
											to_names += (to_names.equals("") ? "" : ",") + to_obj.get("name").toString().trim();
										}
									}
								}

								item.put("mail_to", to);
								item.put("mail_to_names", to_names);
							} else if (key2.trim().equals("ccRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
								JSONArray cca = (JSONArray) jo.get(key2.trim());
								String cc = "";
								String cc_names = "";
								for (int xx = 0; xx < cca.size(); xx++) {
									if (((JSONObject) cca.get(xx)).get("emailAddress") != null) {
										JSONObject cc_obj = (JSONObject) ((JSONObject) cca.get(xx)).get("emailAddress");
										if (cc_obj.get("address") != null) {
											cc += (cc.equals("") ? "" : ",") + cc_obj.get("address").toString().trim();
										}
										if (cc_obj.get("name") != null) {
											cc_names += (cc_names.equals("") ? "" : ",") + cc_obj.get("name").toString().trim();
										}
									}
								}

								item.put("mail_cc", cc);
								item.put("mail_cc_names", cc_names);
							} else if (key2.trim().equals("bccRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
								JSONArray bcca = (JSONArray) jo.get(key2.trim());
								String bcc = "";
								String bcc_names = "";
								for (int xx = 0; xx < bcca.size(); xx++) {
									if (((JSONObject) bcca.get(xx)).get("emailAddress") != null) {
										JSONObject bcc_obj = (JSONObject) ((JSONObject) bcca.get(xx)).get("emailAddress");
										if (bcc_obj.get("address") != null) {
											bcc += (bcc.equals("") ? "" : ",") + bcc_obj.get("address").toString().trim();
										}
										if (bcc_obj.get("name") != null) {
											bcc_names += (bcc_names.equals("") ? "" : ",") + bcc_obj.get("name").toString().trim();
										}
									}
								}

								item.put("mail_bcc", bcc);
								item.put("mail_bcc_names", bcc_names);
							} else if (key2.trim().equals("replyTo") && jo.get(key2.trim()) instanceof JSONArray) {
								JSONArray r_toa = (JSONArray) jo.get(key2.trim());
								String reply_to = "";
								String reply_to_names = "";
								for (int xx = 0; xx < r_toa.size(); xx++) {
									if (((JSONObject) r_toa.get(xx)).get("emailAddress") != null) {
										JSONObject reply_to_obj = (JSONObject) ((JSONObject) r_toa.get(xx)).get("emailAddress");
										if (reply_to_obj.get("address") != null) {

											reply_to += (reply_to.equals("") ? "" : ",") + reply_to_obj.get("address").toString().trim();
										}
										if (reply_to_obj.get("name") != null) {
											reply_to_names += (reply_to_names.equals("") ? "" : ",") + reply_to_obj.get("name").toString().trim();
										}
									}
								}

								item.put("mail_reply_to", reply_to);
								item.put("mail_reply_to_names", reply_to_names);
							} else if (key2.trim().equals("attachments") && jo.get(key2.trim()) instanceof JSONArray) {
								// Attachments are present only when expanded, and each becomes a
								// Properties item through parse_attachments.
								Vector attachmetns = parse_attachments((JSONArray) jo.get(key2.trim()));
								item.put("mail_attachments_count", "" + attachmetns.size());
								item.put("attachments", attachmetns);
							} else {
								String value = ("" + jo.get(key2)).trim();

								// Keys containing "time" also get a _millis companion when the
								// value parses as an ISO instant; values that don't parse are
								// silently left with only the text form.
								if (key2.toLowerCase().contains("time") && value.equals("null") == false && value.isEmpty() == false) {
									try {
										long millis = Instant.parse(value).toEpochMilli();
										item.put("mail_" + key2 + "_millis", String.valueOf(millis));
									} catch (Exception e) {
									}
								}

								item.put("mail_" + key2.trim(), value);
							}
						}
						// isRead and isDraft are also stored without the mail_ prefix, alongside
						// the mail_ versions written above.
						if (jo.containsKey("isRead") && jo.get("isRead") != null) {
							item.put("isRead", jo.get("isRead").toString());
						}
						if (jo.containsKey("isDraft") && jo.get("isDraft") != null) {
							item.put("isDraft", jo.get("isDraft").toString());
						}

						// local message filter
						Enumeration keys = local_filter.keys();
						while (keys.hasMoreElements()) {
							String key = keys.nextElement().toString();
							// Keys prefixed mail_attachments_ are checked against the attachment
							// properties named by the rest of the key.
							if (key.startsWith("mail_attachments_") && item.containsKey("attachments")) {

								String attr = key.substring("mail_attachments_".length());
								Properties attr_filter = new Properties();
								attr_filter.put(attr, local_filter.getProperty(key, ""));
								Vector attachments = (Vector) item.get("attachments");
								boolean found = false;
								for (int xx = 0; xx < attachments.size(); xx++) {
									Properties attachment = (Properties) attachments.get(xx);
									if (local_filter.getProperty(key, "").startsWith(">") || local_filter.getProperty(key, "").startsWith("<") || local_filter.getProperty(key, "").startsWith("=")) {
										if (attachment.containsKey(attr) && check_logical_filter(attr_filter, attachment, attr) == false) {
											found = true;
											break;
										}
									} else if (attachment.containsKey(attr) && Common.do_search(local_filter.getProperty(key, "*"), attachment.getProperty(attr, ""), false, 0) == true) {
										found = true;
										break;
									}
								}
								if (found == false) {
									item = null;
									rejectedByLocalFilter++;
									break;
								}
							} else {
								// A filter key the item lacks is ignored. This also skips the
								// rejectedByLocalFilter counter, which stays in local_filter
								// across pages.
								if (item.containsKey(key) == false) {
									continue;
								}
								// Values starting with >, < or = are compared numerically or as
								// dates; all other values go to Common.do_search, where a false
								// result rejects the item.
								if (local_filter.getProperty(key, "").startsWith(">") || local_filter.getProperty(key, "").startsWith("<") || local_filter.getProperty(key, "").startsWith("=")) {
									if (check_logical_filter(local_filter, item, key)) {
										item = null;
										rejectedByLocalFilter++;
										break;
									}
								} else if (Common.do_search(local_filter.getProperty(key, "*"), item.getProperty(key, ""), false, 0) == false) {
									item = null;
									rejectedByLocalFilter++;
									break;
								}
							}
						}

						if (item != null) {
							messages.add(item);
						}
					}
				}
			}
		}

		if (rejectedByLocalFilter > 0) {
			local_filter.put("rejectedByLocalFilter", "" + rejectedByLocalFilter);
		}

		return messages;
	}

	/**
	 * Applies one comparison from local_filter to an item and returns true when the item fails it.
	 * The operator comes from the filter value's prefix, and the rest is the operand. Keys
	 * containing "date" are compared as parsed dates, all others as longs. For example, with
	 * filter ">=1000" and item value "500", 500 < 1000, so it returns true and the item is
	 * rejected.
	 */
	public static boolean check_logical_filter(Properties local_filter, Properties item, String key) {
		try {
			long mv = 0;
			long fv = 0;

			// Two-character operators drop two characters, and all others drop one, so ">=5" and
			// ">5" both leave "5".
			String value = local_filter.getProperty(key, "").startsWith(">=") || local_filter.getProperty(key, "").startsWith("<=") ? local_filter.getProperty(key, "").substring(2).trim() : local_filter.getProperty(key, "").substring(1).trim();

			if (key.toLowerCase().contains("date")) {
				mv = parseDate(item.getProperty(key, "")).getTime();
				fv = parseDate(value).getTime();
			} else {
				mv = Long.parseLong(item.getProperty(key, ""));
				fv = Long.parseLong(value);
			}

			// true means the item fails the condition
			if (local_filter.getProperty(key, "").startsWith(">=")) {
				// ">=" and "<=" must be tested before ">" and "<", because startsWith(">") is also
				// true for ">=".
				if (mv < fv) {
					return true;
				}
			} else if (local_filter.getProperty(key, "").startsWith("<=")) {
				if (mv > fv) {
					return true;
				}
			} else if (local_filter.getProperty(key, "").startsWith(">")) {
				if (mv <= fv) {
					return true;
				}
			} else if (local_filter.getProperty(key, "").startsWith("<")) {
				if (mv >= fv) {
					return true;
				}
			} else if (local_filter.getProperty(key, "").startsWith("=")) {
				if (mv != fv) {
					return true;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any parse failure, including a null date from parseDate, keeps the item instead of
			// rejecting it.
			return false;
		}
		return false;
	}

	/**
	 * Tries each listed pattern on the text with US locale and returns null when none parses.
	 */
	public static Date parseDate(String date) {
		Date d = null;

		String format[] = "yyyy-MM-dd,yyyy-MM-dd'T'HH:mm:ss,yyyy-MM-dd'T'HH:mm:ssX,yyyy-MM-dd'T'HH:mm:ss.SSSX".split(",");
		// The loop has no break, so when several patterns parse, the last successful one decides
		// the result.
		for (int x = 0; x < format.length; x++) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format[x], Locale.US);
				d = sdf.parse(date);
			} catch (Exception e) {
			}
		}

		return d;
	}

	/**
	 * Lists a message's attachments with only id, name, size, contentType and lastModifiedDateTime
	 * selected, and returns them flattened by parse_attachments. Request errors are logged with
	 * the folder and message id, then rethrown.
	 */
	public Vector get_attachments(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String result = "";
		try {
			result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages/" + message_id + "/attachments?$select=id,name,size,contentType,lastModifiedDateTime");
		} catch (Exception e) {
			msg("Error on reading attachments of message. Folder: " + ms_mails_folder + " Message id: " + message_id);
			throw e;
		}
		Object obj = ((JSONObject) JSONValue.parse(result)).get("value");

		return parse_attachments((JSONArray) obj);
	}

	/**
	 * Turns each JSON object in the array into a Properties item keyed by the JSON field names;
	 * elements that aren't objects are skipped. Time fields that parse as ISO instants also get a
	 * key + "_millis" epoch value.
	 */
	public static Vector parse_attachments(JSONArray obj) {
		Vector attachments = new Vector();
		JSONArray ja = obj;
		for (int x = 0; x < ja.size(); x++) {
			Object obj2 = ja.get(x);
			if (obj2 instanceof JSONObject) {
				Properties item = new Properties();
				JSONObject jo = (JSONObject) obj2;
				Object[] a = jo.entrySet().toArray();
				for (int i = 0; i < a.length; i++) {
					// The key is the text before the first '=' in the entry's "key=value" form.
					String key2 = a[i].toString().split("=")[0];
					String value = ("" + jo.get(key2)).trim();
					if (key2.toLowerCase().contains("time") && value.equals("null") == false && value.isEmpty() == false) {
						try {
							long millis = Instant.parse(value).toEpochMilli();
							item.put(key2 + "_millis", String.valueOf(millis));
						} catch (Exception e) {
						}
					}
					item.put(key2.trim(), value);
				}
				attachments.add(item);
			}
		}

		return attachments;
	}

	/**
	 * Sends a PATCH with {"isRead":true} to the message, making up to five attempts. Non-2xx
	 * responses and exceptions are retried, and the last error is thrown if every attempt fails.
	 */
	public void mark_message_as_read(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id;

		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				URLConnection urlc = URLConnection.openConnection(new VRL(graph_url + command), new Properties());
				urlc.setDoOutput(true);
				urlc.setRequestMethod("PATCH");
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				urlc.setRequestProperty("Accept", "application/json; charset=utf-8");

				JSONObject data = new JSONObject();

				data.put("isRead", Boolean.TRUE);

				// The length is set from the UTF-8 byte count of the same JSON text written below,
				// so the body matches its declared length.
				urlc.setLength(data.toJSONString().getBytes("UTF8").length);

				OutputStream out = urlc.getOutputStream();
				out.write(data.toString().getBytes("UTF8"));
				out.close();
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299) {
					error_message = result;
					msg(result + "\r\n");
					continue;
				}
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + graph_url + command + " Response" + result);
				}
				error_message = "";
				break;
			} catch (Exception e) {
				msg("Error on marking the email as read. Folder : " + ms_mails_folder + " Message id: " + message_id);
				msg(e);
				error_message = e.getMessage() == null ? e.toString() : e.getMessage();
			}
		}
		if (error_message.equals("") == false) {
			throw new Exception(error_message);
		}
	}

	/**
	 * Posts {"destinationId": dest_folder_id} to the message's copy action, logging each retry.
	 * Like the other write calls, it makes up to five attempts and throws the last error, prefixed
	 * with "Error : ".
	 */
	public void copy_message(String ms_user_id, String ms_mails_folder, String message_id, String dest_folder_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id + "/copy";

		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				if (x > 0) {
					msg("Retry on copy message : " + x + " message id : " + message_id);
				}
				URLConnection urlc = URLConnection.openConnection(new VRL(graph_url + command), new Properties());
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				urlc.setRequestProperty("Accept", "application/json; charset=utf-8");

				JSONObject data = new JSONObject();

				data.put("destinationId", dest_folder_id);

				urlc.setLength(data.toJSONString().getBytes("UTF8").length);

				OutputStream out = urlc.getOutputStream();
				out.write(data.toString().getBytes("UTF8"));
				out.close();
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299) {
					error_message = "Error : " + result;
					msg(result + "\r\n");
					continue;
				}
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + graph_url + command + " Response" + result);
				}
				error_message = "";
				break;
			} catch (Exception e) {
				msg("Error on copying the email. Source folder : " + ms_mails_folder + " Message id: " + message_id + " Destination folder id: " + dest_folder_id);
				msg(e);
				error_message = "Error : " + e;
			}
		}
		if (error_message.equals("") == false) {
			throw new Exception(error_message);
		}
	}

	/**
	 * Sends a DELETE for the message with no body, making up to five attempts. A final failure is
	 * logged with the folder and message id and then thrown.
	 */
	public void delete_message(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id;

		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				if (x > 0) {
					msg("Retry on delete message : " + x + " message id : " + message_id);
				}
				URLConnection urlc = URLConnection.openConnection(new VRL(graph_url + command), new Properties());
				urlc.setRequestMethod("DELETE");
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299) {
					msg(result + "\r\n");
					error_message = result;
					continue;
				}
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + graph_url + command + " Response" + result);
				}

				error_message = "";
				break;
			} catch (Exception e) {
				msg(e);
				error_message = "Error : " + e;
			}
		}
		if (error_message.equals("") == false) {
			msg("Error on deleting the message. Folder: " + ms_mails_folder + " Message id: " + message_id);
			throw new Exception(error_message);
		}
	}

	/**
	 * All output goes to the SERVER log with a fixed prefix, so entries from this class can be
	 * told apart.
	 */
	public void msg(String s) {
		Common.log("SERVER", 1, "Microsoft Graph Mails:" + s);
	}

	/**
	 * Logs the current thread name, the exception text and one line per stack frame as
	 * class.method:line.
	 */
	public void msg(Exception e) {
		msg(Thread.currentThread().getName());
		msg(e.toString());
		StackTraceElement ste[] = e.getStackTrace();
		for (int x = 0; x < ste.length; x++) {
			msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber());
		}
	}

}
