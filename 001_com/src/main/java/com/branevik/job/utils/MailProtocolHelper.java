/*
 * Connects to a POP3 or IMAP mailbox, selects messages with a small text query language, and saves
 * each message's bodies and attachments through a GenericClient destination. connectMailStore
 * builds the mail Session properties, adds XOAUTH2 when a token is available, and returns the open
 * Store and Folder. The caller then passes that folder to getMessages and each message to
 * processMessage. processMessage applies the read, subject, from and to filters and hands the
 * content to extractContent, which walks MIME parts recursively and uploads what the prefs allow.
 * The destination client is created lazily on the first upload and is passed back through every
 * return value so later parts and messages reuse it.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.CrushOAuth2Provider;
import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Multipart;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Store;
import com.branevik.utils.mail.internet.MimeBodyPart;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.utils.mail.internet.MimeMultipart;
import com.branevik.utils.mail.internet.MimeUtility;
import com.branevik.utils.mail.search.AndTerm;
import com.branevik.utils.mail.search.BodyTerm;
import com.branevik.utils.mail.search.ComparisonTerm;
import com.branevik.utils.mail.search.FlagTerm;
import com.branevik.utils.mail.search.FromStringTerm;
import com.branevik.utils.mail.search.HeaderTerm;
import com.branevik.utils.mail.search.NotTerm;
import com.branevik.utils.mail.search.OrTerm;
import com.branevik.utils.mail.search.RecipientStringTerm;
import com.branevik.utils.mail.search.SearchTerm;
import com.branevik.utils.mail.search.SentDateTerm;
import com.branevik.utils.mail.search.SizeTerm;
import com.branevik.utils.mail.search.SubjectTerm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.branevik.utils.mail.imap.IMAPNestedMessage;

/**
 * Holds no instance state; the only shared values are the static pattern and token endpoints, and
 * everything else travels in the Properties requests.
 */
public class MailProtocolHelper {
	/**
	 * Matches one dotted IPv4 address whose four octets are each 0–255, with word boundaries so
	 * that digits inside longer numbers are not taken; group 1 is the whole address.
	 */
	private static final Pattern IP_PATTERN = Pattern.compile("\\b((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?))\\b");
	/**
	 * Token endpoint passed to Common.oauth_renew_tokens when the mail host contains office365.com
	 * or outlook.com.
	 */
	private static final String MICROSOFT_TOKEN_ENDPOINT = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
	/**
	 * Token endpoint passed to Common.oauth_renew_tokens when the mail host contains gmail.com.
	 */
	private static final String GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";

	/**
	 * Returns a Properties holding "srcMailFolder" and "mailStore" on success, and always holds
	 * "log_msgs". On failure it closes whatever it opened and rethrows. When close_after_connect
	 * is "true", both objects are closed before return, so the caller gets only the log and the
	 * message count; this suits a connection test.
	 */
	public static Properties connectMailStore(Properties request) throws Exception {
		Folder srcMailFolder = null;
		Store mailStore = null;
		Properties results = new Properties();
		String mail_host = request.getProperty("mail_host");
		// A missing port becomes 0 and is passed unchanged to Store.connect.
		int mail_port = Integer.parseInt(request.getProperty("mail_port", "0"));
		String mail_protocol = request.getProperty("mail_protocol");
		String mail_user = request.getProperty("mail_user");
		String mail_pass = request.getProperty("mail_pass");
		String mail_inbox = request.getProperty("mail_inbox");
		boolean mail_debug = request.getProperty("mail_debug", "false").equals("true");
		boolean start_tls = request.getProperty("start_tls", "false").equals("true");
		boolean acceptAnyCert = request.getProperty("acceptAnyCert", "false").equals("true");
		boolean mail_partialfetch = request.getProperty("mail_partialfetch", "false").equals("true");
		// The fetch size defaults to 1024 × 1024 = 1048576 bytes and is only used by the IMAP
		// partial-fetch settings below.
		int mail_fetchsize = Integer.parseInt(request.getProperty("mail_fetchsize", "" + (1024 * 1024)));
		boolean close_after_connect = request.getProperty("close_after_connect", "false").equals("true");
		// A caller-supplied Vector collects the log lines directly, so the caller can read them
		// even when this method throws.
		Vector log_msgs = (Vector) request.get("log_msgs");
		if (log_msgs == null) {
			log_msgs = new Vector();
		}
		try {
			// The license check runs inside the try, so its exception goes through the same
			// close-and-rethrow path as connection errors.
			if (Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0) {
				throw new Exception("This feature is only for Enterprise licenses.");
			}
			Properties prop = new Properties();
			// These are JVM-wide system properties, so they affect every mail session in the
			// process, not just this one.
			System.setProperty("mail.mime.address.strict", System.getProperty("branevik.mail_mime_address_strict", "false"));
			System.setProperty("mail.mime.decodeparameters", "true");
			System.setProperty("mail.mime.encodefilename", "true");
			System.setProperty("mail.mime.decodefilename", "true");
			System.setProperty("jdk.security.allowNonCaAnchor", "true");
			prop.put("mail.imap.partialfetch", "" + mail_partialfetch);
			prop.put("mail.imap.fetchsize", "" + mail_fetchsize);
			prop.put("mail.imaps.partialfetch", "" + mail_partialfetch);
			prop.put("mail.imaps.fetchsize", "" + mail_fetchsize);
			// JavaMail timeouts are in milliseconds, so 300000 gives socket reads five minutes.
			prop.setProperty("mail.imaps.timeout", "300000");
			prop.setProperty("mail.imap.timeout", "300000");

			// The stored password is encrypted, so it is decrypted here. Later branches may
			// replace it with an empty string or an access token.
			if (mail_pass.equals("") == false) {
				mail_pass = Common.encryptDecrypt(mail_pass, false);
			}

			boolean used_oauth_client = false;
			String oauth_token = "";
			String popimap_oauth_profile = request.getProperty("popimap_oauth_profile", "").trim();
			// A profile string that is only the {connect_start}{connect_end} wrapper with nothing
			// between is treated as no profile. For example "{connect_start} {connect_end}" trims
			// to empty inside and falls back to mailbox credentials.
			if (popimap_oauth_profile.startsWith("{connect_start}") && popimap_oauth_profile.endsWith("{connect_end}") && popimap_oauth_profile.substring("{connect_start}".length(), popimap_oauth_profile.length() - "{connect_end}".length()).trim().equals("")) {
				log_msgs.addElement("popimap_oauth_profile is not an OAuth connection profile, using mailbox credentials.");
			} else if (popimap_oauth_profile.equals("") == false) {
				GenericClient oauth = OAuthClient.getClient(popimap_oauth_profile);
				if (oauth == null) {
					log_msgs.addElement("popimap_oauth_profile is not an OAuth connection profile, using mailbox credentials.");
				} else {
					used_oauth_client = true;
					try {
						// stat("") on the OAuth client supplies the token properties; a null
						// result or a missing access_token leaves oauth_token empty, which fails
						// later once used_oauth_client is true.
						Properties oauth_info = oauth.stat("");
						oauth_token = (oauth_info == null ? "" : oauth_info.getProperty("access_token", ""));
						if (oauth_token.equals("")) {
							log_msgs.addElement("OAuth profile did not provide an access token, Authorization not added.");
						}
					} finally {
						// The OAuth client is only needed to fetch the token, so it is logged out
						// at once, even if stat throws.
						oauth.logout();
					}
				}
			}

			// For imaps both the imap and imaps property families are set, so the settings hold
			// whichever protocol name the store resolves them under.
			if (mail_protocol.equalsIgnoreCase("imaps")) {
				prop.put("mail.imap.ssl.enable", "true");
				prop.put("mail.imaps.ssl.enable", "true");
				// acceptAnyCert picks the handler socket factory with trust "*"; otherwise
				// host-name checking is on and the strict validating factory is named.
				if (acceptAnyCert) {
					prop.put("mail.imap.ssl.trust", "*");
					prop.put("mail.imaps.ssl.trust", "*");
					prop.put("mail.imap.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
					prop.put("mail.imaps.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
				} else {
					prop.put("mail.imap.ssl.checkserveridentity", "true");
					prop.put("mail.imaps.ssl.checkserveridentity", "true");
					prop.put("mail.imap.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
					prop.put("mail.imaps.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
				}
				try {
					// The socket factories above are named by class, so the thread's context class
					// loader is switched to Common.common_classLoader before the Session is built;
					// a failure here is only logged.
					Thread.currentThread().setContextClassLoader(Common.common_classLoader);
				} catch (Exception e) {
					log_msgs.addElement(e);
				}
				// Built-in XOAUTH2 applies only when no OAuth profile was used, the host ends with
				// one of the three listed domains, and the user name carries a "~". The user must
				// then be "email~clientId~encryptedSecret" and mail_pass holds the value passed to
				// the token renewal.
				if (!used_oauth_client && (mail_host.endsWith("gmail.com") || mail_host.endsWith("office365.com") || mail_host.endsWith("outlook.com")) && mail_user.indexOf("~") >= 0) {
					Security.addProvider(new CrushOAuth2Provider());
					prop.put("mail.imaps.sasl.enable", "true");
					prop.put("mail.imaps.sasl.mechanisms", "XOAUTH2");
					if (mail_user.split("~").length < 3) {
						throw new Exception("Error : Incorrect user name! It must contain: Email address, Client ID and Client secret separated with tilde!");
					}
					String client_id = mail_user.split("~")[1];
					String secret = Common.encryptDecrypt(mail_user.split("~")[2], false);
					if (client_id.equals("")) {
						throw new Exception("Error : Client Id is required!");
					}
					if (secret.equals("")) {
						throw new Exception("Error : Client secret is required!");
					}
					Properties token = null;
					if (mail_host.contains("gmail.com")) {
						// For gmail.com hosts the token goes only into the SASL property and the
						// password is cleared.
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, GOOGLE_TOKEN_ENDPOINT, false);
						if (token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = "";
					} else if (mail_host.contains("office365.com") || mail_host.contains("outlook.com")) {
						// For office365.com and outlook.com hosts the access token is also used as
						// the password, or an empty password if renewal returned null.
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, MICROSOFT_TOKEN_ENDPOINT, false);
						if (token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = token != null ? token.getProperty("access_token", "") : "";
					} else {
						throw new Exception("Error : XOAUTH2 Could not get access token.");
					}
					// Only the email part before the first "~" is sent as the login name.
					mail_user = mail_user.split("~")[0];
				}
				// STARTTLS follows the request flag and is set after the SSL settings on both IMAP
				// property families.
				prop.put("mail.imap.starttls.enable", "" + start_tls);
				prop.put("mail.imaps.starttls.enable", "" + start_tls);
			}
			// Same layout as the imaps block with pop3 and pop3s names; here the timeouts and
			// STARTTLS come before the SSL settings.
			if (mail_protocol.equalsIgnoreCase("pop3s")) {
				prop.setProperty("mail.pop3s.timeout", "300000");
				prop.setProperty("mail.pop3.timeout", "300000");
				prop.put("mail.pop3.starttls.enable", "" + start_tls);
				prop.put("mail.pop3s.starttls.enable", "" + start_tls);
				prop.put("mail.pop3.ssl.enable", "true");
				prop.put("mail.pop3s.ssl.enable", "true");
				if (acceptAnyCert) {
					prop.put("mail.pop3.ssl.trust", "*");
					prop.put("mail.pop3s.ssl.trust", "*");
					prop.put("mail.pop3.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
					prop.put("mail.pop3s.ssl.socketFactory.class", "branevik.handlers.SSLSocketFactoryLDAP");
				} else {
					prop.put("mail.pop3.ssl.checkserveridentity", "true");
					prop.put("mail.pop3s.ssl.checkserveridentity", "true");
					prop.put("mail.pop3.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
					prop.put("mail.pop3s.ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
				}
				try {
					Thread.currentThread().setContextClassLoader(Common.common_classLoader);
				} catch (Exception e) {
					log_msgs.addElement(e);
				}
				// Same tilde-user XOAUTH2 handling as for imaps, but only the pop3s SASL
				// properties are enabled.
				if (!used_oauth_client && (mail_host.endsWith("gmail.com") || mail_host.endsWith("office365.com") || mail_host.endsWith("outlook.com")) && mail_user.indexOf("~") >= 0) {
					Security.addProvider(new CrushOAuth2Provider());
					prop.put("mail.pop3s.sasl.enable", "true");
					prop.put("mail.pop3s.sasl.mechanisms", "XOAUTH2");
					if (mail_user.split("~").length < 3) {
						throw new Exception("Error : Incorrect user name! It must contain: Email address, Client ID and Client secret separated with tilde!");
					}
					String client_id = mail_user.split("~")[1];
					String secret = Common.encryptDecrypt(mail_user.split("~")[2], false);
					if (client_id.equals("")) {
						throw new Exception("Error : Client Id is required!");
					}
					if (secret.equals("")) {
						throw new Exception("Error : Client secret is required!");
					}
					Properties token = null;
					if (mail_host.contains("gmail.com")) {
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, GOOGLE_TOKEN_ENDPOINT, false);
						if (token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = "";
					} else if (mail_host.contains("office365.com") || mail_host.contains("outlook.com")) {
						token = Common.oauth_renew_tokens(mail_pass, client_id, secret, MICROSOFT_TOKEN_ENDPOINT, false);
						if (token != null && !token.getProperty("access_token", "").equals("")) {
							prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
							log_msgs.addElement("XOAUTH2 : Got the access token.");
						}
						mail_pass = token != null ? token.getProperty("access_token", "") : "";
					} else {
						throw new Exception("Error : XOAUTH2 Could not get access token.");
					}
					mail_user = mail_user.split("~")[0];
				}
			}
			// An OAuth profile token overrides password login: it is required, SASL XOAUTH2 is
			// enabled for the protocol family chosen by the name prefix, and the password is
			// blanked.
			if (used_oauth_client) {
				if (oauth_token.equals("")) {
					throw new Exception("Error : XOAUTH2 Could not get access token.");
				}
				Security.addProvider(new CrushOAuth2Provider());
				// Matching is by prefix, so "imap" and "imaps" share one branch and "pop3" and
				// "pop3s" the other.
				if (mail_protocol.toLowerCase().startsWith("imap")) {
					prop.put("mail.imap.sasl.enable", "true");
					prop.put("mail.imaps.sasl.enable", "true");
					prop.put("mail.imap.sasl.mechanisms", "XOAUTH2");
					prop.put("mail.imaps.sasl.mechanisms", "XOAUTH2");
				} else if (mail_protocol.toLowerCase().startsWith("pop")) {
					prop.put("mail.pop3.sasl.enable", "true");
					prop.put("mail.pop3s.sasl.enable", "true");
					prop.put("mail.pop3.sasl.mechanisms", "XOAUTH2");
					prop.put("mail.pop3s.sasl.mechanisms", "XOAUTH2");
				}
				prop.put("mail.sasl.mechanisms.oauth2.oauthToken", oauth_token);
				log_msgs.addElement("XOAUTH2 : Got the access token.");
				mail_pass = "";
				// A tilde-style user name is reduced to its first part here too, so the same
				// stored user works with either login method.
				if (mail_user.indexOf("~") >= 0) {
					mail_user = mail_user.split("~")[0];
				}
			}

			// mail.store.protocol carries the requested protocol name into getStore below.
			prop.put("mail.store.protocol", mail_protocol);
			if (mail_debug) {
				prop.put("mail.debug", "true");
			}
			Session session = null;
			// Both branches build the Session the same way from prop, with no Authenticator.
			if (prop.getProperty("mail.imaps.sasl.mechanisms", "").equals("XOAUTH2") || prop.getProperty("mail.pop3s.sasl.mechanisms", "").equals("XOAUTH2")) {
				session = Session.getInstance(prop, null);
			} else {
				session = Session.getInstance(prop, null);
			}
			session.setDebug(mail_debug);

			mailStore = session.getStore(prop.getProperty("mail.store.protocol"));
			log_msgs.addElement("Connecting to server " + prop.getProperty("mail.store.protocol") + "://" + mail_host + ":" + mail_port);
			// Credentials are passed explicitly here; with XOAUTH2 the password is empty or a
			// token, and the token property carries the bearer value.
			mailStore.connect(mail_host, mail_port, mail_user, mail_pass);
			srcMailFolder = mailStore.getFolder(mail_inbox);
			// READ_WRITE is needed because processMessage later sets the SEEN and DELETED flags on
			// these messages.
			srcMailFolder.open(Folder.READ_WRITE);
			// The messages are fetched only to report their count in the log.
			Message[] messages = srcMailFolder.getMessages();

			log_msgs.addElement("Found " + messages.length + " messages.");
			results.put("srcMailFolder", srcMailFolder);
			results.put("mailStore", mailStore);
			log_msgs.add("Success!");
		} catch (Exception e) {
			try {
				if (srcMailFolder != null)
					srcMailFolder.close(true);
			} catch (Exception ee) {

			}
			try {
				if (mailStore != null)
					mailStore.close();
			} catch (Exception ee) {

			}
			throw e;
		} finally {
			// Runs after both success and failure; on success with close_after_connect the objects
			// put in results are closed ones.
			if (close_after_connect) {
				try {
					if (srcMailFolder != null)
						srcMailFolder.close(true);
				} catch (Exception e) {
				}
				try {
					if (mailStore != null)
						mailStore.close();
				} catch (Exception e) {
				}
			}
			// Added in finally so the log is present in results on every normal return.
			results.put("log_msgs", log_msgs);
		}
		return results;
	}

	/**
	 * Returns the folder's messages narrowed by the "mail_simple_query" pref and, if unreadOnly,
	 * by an unseen-flag term. With neither, it returns every message.
	 */
	public static Message[] getMessages(Folder srcMailFolder, Properties prefs, boolean unreadOnly) throws Exception {
		String searchQuery = prefs.getProperty("mail_simple_query", "").trim();
		// A query that parses to no usable terms gives null here, which behaves as no filter.
		SearchTerm term = searchQuery.equals("") ? null : parse(searchQuery);

		if (unreadOnly) {
			FlagTerm unreadTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
			// The unread condition is ANDed after the user query, so "from:x | from:y" becomes
			// (from x OR from y) AND unseen.
			term = (term == null) ? unreadTerm : new AndTerm(term, unreadTerm);
		}

		if (term == null) {
			return srcMailFolder.getMessages();
		}

		return srcMailFolder.search(term);
	}

	/**
	 * Processes one message: it returns status "expunged", "skipped" (with skip_reason, from and
	 * subject), "error" or "processed". Every return includes "c_dest" when a destination client
	 * exists, so the caller can pass it into the next call and reuse one connection.
	 */
	public static Properties processMessage(Properties request) throws Exception {
		Properties result = new Properties();
		Message message = (Message) request.get("message");
		// index is the message's zero-based position in the source folder; the fallback below adds
		// 1 to get the folder's one-based message number.
		int x = Integer.parseInt(request.getProperty("index"));
		Properties prefs = (Properties) request.get("prefs");
		TaskTools task_tools = (TaskTools) request.get("task_tools");
		GenericClient c_dest = (GenericClient) request.get("c_dest");
		Folder srcMailFolder = (Folder) request.get("srcMailFolder");
		Folder dstMailFolder = (Folder) request.get("dstMailFolder");
		Vector newItems = (Vector) request.get("newItems");
		Vector clientLogIn = (Vector) request.get("clientLogIn");
		// An expunged message can no longer be read, so it is reported before any header access.
		if (message.isExpunged()) {
			result.setProperty("status", "expunged");
			if (c_dest != null)
				result.put("c_dest", c_dest);
			return result;
		}
		// The file date prefers the sent date, then the received date, then the current time.
		Date d = message.getSentDate();
		if (d == null) {
			d = message.getReceivedDate();
		}
		if (d == null) {
			d = new Date();
		}
		result.put("date", d);
		String subject = message.getSubject();
		if (subject == null) {
			subject = "";
		}
		// Without DOTALL, ".*" stops at line ends, so each line containing "base64url" is emptied
		// and the other lines are kept.
		subject = subject.replaceAll(".*base64url.*", "");
		// Used when the message has no From address or reading it throws.
		String from = "unknown@domain.com";
		try {
			if (message.getFrom() != null && message.getFrom().length >= 1) {
				from = message.getFrom()[0].toString();
			}
		} catch (Exception e) {
		}
		String from_address = from;
		if (from_address.indexOf("<") >= 0 && from_address.indexOf(">") >= 0) {
			from_address = from_address.substring(from_address.indexOf("<") + 1, from_address.indexOf(">"));
		}
		Address[] to = message.getAllRecipients();
		// Already-seen messages are skipped only when mail_unread resolves to "true"; otherwise
		// seen and unseen are treated alike.
		if (message.isSet(Flags.Flag.SEEN) && task_tools.replace_vars_line(prefs.getProperty("mail_unread"), new Properties()).equalsIgnoreCase("true")) {
			result.setProperty("status", "skipped");
			result.setProperty("skip_reason", "its already read");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
			if (c_dest != null)
				result.put("c_dest", c_dest);
			return result;
		}
		if (Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_subject_filter"), new Properties()), subject, false, 0) == false) {
			result.setProperty("status", "skipped");
			result.setProperty("skip_reason", "subject doesn't match");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
			if (c_dest != null)
				result.put("c_dest", c_dest);
			return result;
		}
		if (Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_from_filter"), new Properties()), from_address, false, 0) == false) {
			result.setProperty("status", "skipped");
			result.setProperty("skip_reason", "from doesn't match");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
			if (c_dest != null)
				result.put("c_dest", c_dest);
			return result;
		}
		boolean found_one = false;
		// With no recipients at all, the message passes only when mail_to_filter is absent or
		// exactly "*".
		if (to == null && prefs.getProperty("mail_to_filter", "*").equals("*")) {
			found_one = true;
		}
		// Any one matching recipient is enough; each recipient is matched in its full toString
		// form, name included.
		for (int xx = 0; to != null && xx < to.length; xx++) {
			if (Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_to_filter", "*"), new Properties()), to[xx].toString(), false, 0)) {
				found_one = true;
			}
		}
		if (!found_one) {
			result.setProperty("status", "skipped");
			result.setProperty("skip_reason", "to doesn't match");
			result.setProperty("from", from);
			result.setProperty("subject", subject);
			if (c_dest != null)
				result.put("c_dest", c_dest);
			return result;
		}
		// From here on, "from" is the bare address, both in the log and in the saved items.
		from = from_address;
		task_tools.msg("Extracting message " + x + " from:" + from + " subject:" + subject);
		Object msg_content = null;
		try {
			msg_content = message.getContent();
		} catch (Exception e) {
			task_tools.msg("IMAP server bug, attempting raw message download and local parsing:" + e);
			try {
				// Copying the message into a new MimeMessage downloads the raw message and parses
				// it locally. getMessage(x + 1) converts the zero-based index to the folder's
				// one-based numbering.
				MimeMessage raw = new MimeMessage((MimeMessage) srcMailFolder.getMessage(x + 1));
				try {
					msg_content = raw.getContent();
				} catch (java.io.UnsupportedEncodingException ee) {
					task_tools.msg("Unsupported charset, using raw bytes:" + ee);
					java.io.InputStream in = raw.getInputStream();
					java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) >= 0)
						bos.write(buf, 0, len);
					in.close();
					// ISO-8859-1 maps each byte to one char, so the raw bytes pass through without
					// loss when the charset is unknown.
					msg_content = new String(bos.toByteArray(), "ISO-8859-1");
				}
			} catch (Exception ee) {
				task_tools.msg(ee);
				result.setProperty("status", "error");
				if (c_dest != null)
					result.put("c_dest", c_dest);
				return result;
			}
		}
		try {
			// extractContent appends one Properties per saved file to this Vector, and only for
			// this message, which lets the counts below be per message.
			Vector new_extracted_files = new Vector();

			Properties extractReq = new Properties();
			extractReq.put("content", msg_content);
			extractReq.setProperty("index", String.valueOf(x));
			extractReq.setProperty("subject", subject);
			extractReq.setProperty("from", from);
			extractReq.put("new_extracted_files", new_extracted_files);
			extractReq.put("originalMessage", message);
			extractReq.put("prefs", prefs);
			extractReq.put("newItems", newItems);
			extractReq.put("task_tools", task_tools);

			if (c_dest != null) {
				extractReq.put("c_dest", c_dest);
			}
			if (clientLogIn != null) {
				extractReq.put("clientLogIn", clientLogIn);
			}

			// The returned client may be newly created during extraction, so it replaces c_dest
			// for the flags and the result below.
			c_dest = MailProtocolHelper.extractContent(extractReq);
			// Only non-body items are counted. For example a saved body.txt plus two attachments
			// gives count 2, and all three items get message_attachment_count "2".
			int count = 0;
			for (int xx = 0; xx < new_extracted_files.size(); xx++) {
				Properties item = (Properties) new_extracted_files.elementAt(xx);
				if (item.getProperty("body_type", "false").equals("true") == false) {
					count++;
				}
			}
			for (int xx = 0; xx < new_extracted_files.size(); xx++) {
				Properties item = (Properties) new_extracted_files.elementAt(xx);
				item.put("message_attachment_count", "" + count);
			}
		} catch (Exception e) {
			task_tools.msg(e);
			result.setProperty("status", "error");
			if (c_dest != null)
				result.put("c_dest", c_dest);
			return result;
		}
		// Flags are changed only after a successful extraction, so a failed message stays unread
		// and undeleted and can be tried again.
		if (task_tools.replace_vars_line(prefs.getProperty("mail_read"), new Properties()).equalsIgnoreCase("true")) {
			task_tools.msg("Marking message " + x + " as read.");
			message.setFlag(Flags.Flag.SEEN, true);
		}
		if (dstMailFolder != null) {
			// Copies to the destination mail folder happen before the delete flag is set, so the
			// copy is made while the message is still unflagged.
			srcMailFolder.copyMessages(new Message[] { message }, dstMailFolder);
			task_tools.msg("Copying message " + x + " to copy folder.");
		}
		if (task_tools.replace_vars_line(prefs.getProperty("mail_delete"), new Properties()).equalsIgnoreCase("true")) {
			task_tools.msg("Marking message " + x + " as deleted.");
			// This only sets the DELETED flag; the message is removed when the folder is closed
			// with expunge.
			message.setFlag(Flags.Flag.DELETED, true);
		}
		result.setProperty("status", "processed");
		if (c_dest != null)
			result.put("c_dest", c_dest);
		return result;
	}

	public static void testMailSimpleQuery(Properties connect_results, String query, Vector log_msgs) {

	}

	/**
	 * Parses the simple query language into a SearchTerm. " | " (space, pipe, space) separates OR
	 * groups, single spaces separate AND elements, and each element is "key:value" where "|"
	 * without spaces ORs values of one key. For example "from:ann subject:!spam | is:unread"
	 * becomes OR(AND(from ann, NOT subject spam), unseen). It returns null when nothing valid is
	 * found.
	 */
	public static SearchTerm parse(String query) throws Exception {
		// A literal split is used because " | " would be a regex alternation in String.split.
		String[] orParts = splitByString(query, " | ");

		Vector topLevelOrTerms = new Vector();

		for(int x = 0; x < orParts.length; x++) {
			String orPart = orParts[x];
			orPart = orPart.trim();
			if (orPart.length() == 0) continue;

			SearchTerm andGroup = parseAndGroup(orPart);
			if (andGroup != null) {
				topLevelOrTerms.add(andGroup);
			}
		}

		if (topLevelOrTerms.isEmpty()) return null;
		// A single group is returned unwrapped rather than as a one-element OrTerm.
		if (topLevelOrTerms.size() == 1) return (SearchTerm)topLevelOrTerms.get(0);

		SearchTerm[] orArray = new SearchTerm[topLevelOrTerms.size()];
		for(int x = 0; x < topLevelOrTerms.size(); x++) {
			orArray[x] = (SearchTerm)topLevelOrTerms.get(x);
		}
		return new OrTerm(orArray);
	}

	/**
	 * Returns the AND of all elements in one group. Values cannot contain spaces, since every
	 * space starts a new element; elements that yield no term are dropped, and an empty group
	 * gives null.
	 */
	private static SearchTerm parseAndGroup(String andPart) {
		String[] andElements = andPart.split(" ");
		Vector andTerms = new Vector();

		for(int x = 0; x < andElements.length; x++) {
			String element = andElements[x];
			element = element.trim();
			if (element.length() == 0) continue;

			SearchTerm term = parseKeyElement(element);
			if (term != null) {
				andTerms.add(term);
			}
		}
		if (andTerms.isEmpty()) return null;
		if (andTerms.size() == 1) return (SearchTerm)andTerms.get(0);

		SearchTerm[] andArray = new SearchTerm[andTerms.size()];
		for(int x = 0; x < andTerms.size(); x++) {
			andArray[x] = (SearchTerm)andTerms.get(x);
		}
		return new AndTerm(andArray);
	}

	/**
	 * An element without a colon yields null and is dropped. The key is lowercased and the value
	 * keeps its case; "subject:a|b" gives OR(subject a, subject b).
	 */
	private static SearchTerm parseKeyElement(String element) {
		int colonIndex = element.indexOf(":");
		if (colonIndex == -1) return null;
		String key = element.substring(0, colonIndex).toLowerCase();
		String valuePart = element.substring(colonIndex + 1);

		// split("\\|") treats the pipe literally; empty alternatives reach createSpecificTerm as
		// empty strings.
		String[] internalOrs = valuePart.split("\\|");
		Vector terms = new Vector();

		for(int x = 0; x < internalOrs.length; x++) {
			SearchTerm t = createSpecificTerm(key, internalOrs[x].trim());
			if (t != null) terms.add(t);
		}
		if (terms.isEmpty()) return null;
		if (terms.size() == 1) return (SearchTerm)terms.get(0);

		SearchTerm[] array = new SearchTerm[terms.size()];
		for(int x = 0; x < terms.size(); x++) array[x] = (SearchTerm)terms.get(x);
		return new OrTerm(array);
	}

	/**
	 * Builds one term for a known key, or returns null for an unknown key, an unparsable date or
	 * number, or an unrecognised "is:" value. A leading "!" wraps the result in NotTerm.
	 */
	private static SearchTerm createSpecificTerm(String key, String value) {
		boolean isNegated = value.startsWith("!");
		String cleanValue = isNegated ? value.substring(1) : value;

		// Asterisks are removed rather than interpreted, so "subject:*report*" searches for
		// "report".
		String textValue = cleanValue.replace("*", "");
		SearchTerm o = null;

		try {
			if (key.equals("from")) {
				o = new FromStringTerm(textValue);
			} else if (key.equals("subject")) {
				o = new SubjectTerm(textValue);
			} else if (key.equals("body")) {
				o = new BodyTerm(textValue);

			}else if (key.equals("to")) {
				 o = new RecipientStringTerm(Message.RecipientType.TO, textValue);
			}else if (key.equals("cc")) {
				 o = new RecipientStringTerm(Message.RecipientType.CC, textValue);
			}else if (key.equals("bcc")) {
				 o = new RecipientStringTerm(Message.RecipientType.BCC, textValue);
			}else if (key.equals("after") || key.equals("before") || key.equals("on")) {
				// Dates go through parseFlexibleDate; a date that matches no pattern drops the
				// element instead of failing the query.
				Date d = parseFlexibleDate(textValue);
				if (d != null) {
					if (key.equals("after")) o = new SentDateTerm(ComparisonTerm.GT, d);
					else if (key.equals("before")) o = new SentDateTerm(ComparisonTerm.LT, d);
					else if (key.equals("on")) o = new SentDateTerm(ComparisonTerm.EQ, d);
				}
			}else if (key.equals("larger")) {
				// Sizes are whole bytes; a non-numeric value throws NumberFormatException, which
				// the catch turns into null.
				o = new SizeTerm(ComparisonTerm.GT, Integer.parseInt(textValue));
			}else if (key.equals("smaller")) {
				o = new SizeTerm(ComparisonTerm.LT, Integer.parseInt(textValue));
			}
			else if (key.equals("is")) {
				// Only "read" tests SEEN as set; "unread" tests it as clear, and the other words
				// test their flag as set.
				if (textValue.equalsIgnoreCase("read")) {
					o = new FlagTerm(new Flags(Flags.Flag.SEEN), true);
				} else if (textValue.equalsIgnoreCase("unread")) {
					o = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
				} else if (textValue.equalsIgnoreCase("flagged")) {
					o = new FlagTerm(new Flags(Flags.Flag.FLAGGED), true);
				} else if (textValue.equalsIgnoreCase("answered")) {
					o = new FlagTerm(new Flags(Flags.Flag.ANSWERED), true);
				} else if (textValue.equalsIgnoreCase("deleted")) {
					o = new FlagTerm(new Flags(Flags.Flag.DELETED), true);
				} else if (textValue.equalsIgnoreCase("draft")) {
					o = new FlagTerm(new Flags(Flags.Flag.DRAFT), true);
				}
			} else if (key.startsWith("header-")) {
				// "header-" is 7 characters, so substring from index 7
				String headerName = key.substring(7);
				// The header name comes from the lowercased key, so "Header-X-Foo:v" searches
				// header "x-foo".
				o = new HeaderTerm(headerName, textValue);
			}

		} catch (Exception e) {
			// Any construction error drops just this element instead of failing the whole query.
			return null;
		}

		if (o == null) return null;
		return isNegated ? new NotTerm(o) : o;
	}

	/**
	 * Splits on a literal separator and keeps empty pieces: "a | | b" with " | " gives "a", "" and
	 * "b", and a trailing separator gives a final "". The callers skip the empty pieces.
	 */
	private static String[] splitByString(String text, String splitStr) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		int end = 0;
		while ((end = text.indexOf(splitStr, start)) != -1) {
			parts.add(text.substring(start, end));
			start = end + splitStr.length();
		}
		parts.add(text.substring(start));
		String[] result = new String[parts.size()];
		for(int i=0; i<parts.size(); i++) result[i] = parts.get(i);
		return result;
	}

	/**
	 * Tries the patterns from most to least specific and returns the first successful parse, or
	 * null. The order matters because SimpleDateFormat.parse accepts a matching prefix, so a
	 * date-only pattern tried first would silently drop the time of a full timestamp.
	 */
	private static Date parseFlexibleDate(String dateStr) {
		String[] patterns = {
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd"
		};
		for (int i = 0; i < patterns.length; i++) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(patterns[i]);
				// Patterns ending in a literal 'Z' are read as UTC, and the others in the JVM's
				// default zone.
				if (patterns[i].endsWith("'Z'")) {
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				} else {
					sdf.setTimeZone(TimeZone.getDefault());
				}
				// Strict parsing rejects out-of-range fields such as month 13 instead of rolling
				// them over into the next year.
				sdf.setLenient(false);
				return sdf.parse(dateStr);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Walks a message's content and uploads each part that the prefs select, recursing into
	 * multiparts, nested messages and raw stream parts through cloned requests. Saved items are
	 * appended to new_extracted_files and, if given, newItems. It returns the destination client,
	 * possibly created here, so callers keep using it.
	 */
	public static GenericClient extractContent(Properties request) throws Exception {
		Object content = request.get("content");
		int index = Integer.parseInt(request.getProperty("index", "0"));
		String subject = request.getProperty("subject", "");
		String from = request.getProperty("from", "");
		int depth = Integer.parseInt(request.getProperty("depth", "0"));
		Vector new_extracted_files = (Vector) request.get("new_extracted_files");
		GenericClient c_dest = (GenericClient) request.get("c_dest");
		Message originalMessage = (Message) request.get("originalMessage");
		Properties prefs = (Properties) request.get("prefs");
		Vector newItems = (Vector) request.get("newItems");
		Vector clientLogIn = (Vector) request.get("clientLogIn");
		TaskTools task_tools = (TaskTools) request.get("task_tools");
		// "nesting" counts every recursion level and bounds it at 50; "depth" rises only when
		// entering nested messages and feeds {mail_depth}.
		int nesting = Integer.parseInt(request.getProperty("nesting", "0"));
		if (nesting > 50) {
			task_tools.msg("Message " + index + ": its MIME parts are nested more than " + 50 + " deep; the deeper parts are skipped.");
			return c_dest;
		}
		// A plain-string body is wrapped as a one-part multipart, so the loop below handles it
		// like any text part.
		if (content instanceof String) {
			Multipart m = new MimeMultipart();
			MimeBodyPart bp = new MimeBodyPart();
			bp.setText(content.toString());
			m.addBodyPart(bp);
			content = m;
		}
		if (content instanceof Multipart) {
			task_tools.msg("Checking body part count:" + ((Multipart) content).getCount());
			for (int x = 0; x < ((Multipart) content).getCount(); x++) {
				task_tools.checkJobStatus();
				// Every part is cast to MimeBodyPart, which the loop relies on for getFileName and
				// getInputStream.
				MimeBodyPart part = (MimeBodyPart) ((Multipart) content).getBodyPart(x);
				Object mcontent = null;
				try {
					mcontent = part.getContent();
				} catch (IOException e) {
					// Only a "No content" IOException is tolerated; it is logged and the part
					// continues with null content, while any other IOException aborts the message.
					if (("" + e).indexOf("No content") < 0) {
						throw e;
					} else {
						task_tools.msg("" + e);
					}
				}
				if (mcontent instanceof Multipart) {
					// Properties.clone is shallow, so the child gets its own nesting and content
					// keys but shares the same Vectors, prefs and task_tools.
					Properties subReq = (Properties) request.clone();
					subReq.setProperty("nesting", String.valueOf(nesting + 1));
					subReq.put("content", mcontent);
					if (c_dest != null) {
						subReq.put("c_dest", c_dest);
					}
					c_dest = extractContent(subReq);
				} else if (mcontent instanceof IMAPNestedMessage && prefs.getProperty("recurse_messages", "true").equalsIgnoreCase("true")) {
					// Nested messages are entered only while recurse_messages (default "true") is
					// set; otherwise they reach the else branch and are saved as .eml files.
					Properties subReq = (Properties) request.clone();
					subReq.setProperty("nesting", String.valueOf(nesting + 1));
					subReq.put("content", ((IMAPNestedMessage) mcontent).getContent());
					subReq.setProperty("depth", String.valueOf(depth + 1));
					if (c_dest != null) {
						subReq.put("c_dest", c_dest);
					}
					c_dest = extractContent(subReq);
				} else {
					task_tools.checkJobStatus();
					// A text part gets a fixed body name by MIME type, but a file name on the part
					// overrides it, so a named .txt attachment counts as an attachment and not a
					// body.
					String type = "";
					if (part.isMimeType("text/html")) {
						type = "body.html";
					} else if (part.isMimeType("text/plain")) {
						type = "body.txt";
					} else if (part.isMimeType("text/xml")) {
						type = "body.xml";
					}
					if (part.getDataHandler().getName() != null) {
						// The file name is MIME-decoded and normalised to NFC, so composed and
						// decomposed accents give the same name.
						type = Normalizer.normalize(MimeUtility.decodeText(part.getFileName()), Normalizer.Form.NFC);
					}
					String prepend = null;
					Date d = null;
					// An unnamed nested message is saved as a .eml file: its header lines go in
					// prepend, ahead of the body bytes, and its own subject and date are used for
					// the item.
					if (type.equals("") && mcontent instanceof IMAPNestedMessage) {
						prepend = "";
						subject = ((IMAPNestedMessage) mcontent).getSubject();
						if (subject == null) {
							subject = "";
						}
						Enumeration headers = ((IMAPNestedMessage) mcontent).getAllHeaderLines();
						while (headers.hasMoreElements()) {
							prepend = prepend + headers.nextElement() + "\r\n";
						}
						type = subject.trim();
						// The brace tokens are left for task_tools.replace_vars_line to fill in
						// later. For example message 3, part 1 with subject "Hi" gives "Hi
						// {dd}{MM}{yy}_{HH}{mm}{ss}_3_1.eml".
						type = type + " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((IMAPNestedMessage) mcontent).getSentDate();
						if (d == null) {
							d = ((IMAPNestedMessage) mcontent).getReceivedDate();
						}
						if (d == null) {
							d = new Date();
						}
					} else if (type.equals("") && mcontent instanceof MimeMessage) {
						prepend = "";
						subject = ((MimeMessage) mcontent).getSubject();
						if (subject == null) {
							subject = "";
						}
						Enumeration headers = ((MimeMessage) mcontent).getAllHeaderLines();
						while (headers.hasMoreElements()) {
							prepend = prepend + headers.nextElement() + "\r\n";
						}
						type = subject.trim();
						type = type + " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((MimeMessage) mcontent).getSentDate();
						if (d == null) {
							d = ((MimeMessage) mcontent).getReceivedDate();
						}
						if (d == null) {
							d = new Date();
						}
					} else if (type.equals("") && !(mcontent instanceof InputStream)) {
						// Other unnamed non-stream content gets a placeholder name with a leading
						// space and no extension; the trim below removes the space.
						type = " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x;
					} else if (type.equals("")) {
						// Parse an unnamed raw stream part as a MIME message and recurse into its content
						type = type + " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						// The stream is parsed as a full MIME message with a default Session, and
						// only its content is recursed into; the part itself is not saved, so
						// control goes straight to the next part.
						MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null), (InputStream) mcontent);
						task_tools.msg("Pulling out attachment base64decoded:" + index + ":" + type + ":" + message);
						Properties subReq = (Properties) request.clone();
						subReq.setProperty("nesting", String.valueOf(nesting + 1));
						subReq.put("content", message.getContent());
						if (c_dest != null) {
							subReq.put("c_dest", c_dest);
						}
						c_dest = extractContent(subReq);
						continue;
					}
					// Characters not allowed in file names become "_", and the name is padded with
					// 200 spaces, cut to 200 chars and trimmed. This caps the length and keeps
					// substring from failing on short names; for example "a:b.pdf" becomes
					// "a_b.pdf".
					type = (type.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('\"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_') + "                                                                                                                                                                                                        ").substring(0, 200).trim();
					task_tools.msg("Pulling out attachment:" + index + ":" + type + ":" + (mcontent == null ? "null class" : "" + mcontent.getClass()));
					Properties item = new Properties();
					item.put("subject", subject);
					item.put("from", from);
					item.put("from_prefix", from.indexOf("@") >= 0 ? from.substring(0, from.indexOf("@")).trim() : from.trim());
					item.put("mail_index", "" + index);
					item.put("mail_type", "" + type);
					// The header fields always come from the top-level message, even for parts of
					// nested messages.
					if (originalMessage != null) {
						try {
							String[] targetHeaders = {
									"Received", "X-Originating-IP", "X-Forwarded-For",
									"Message-ID", "Return-Path", "Reply-To",
									"Date", "X-Mailer", "Content-Type"
							};

							for (String hName : targetHeaders) {
								// For example "X-Originating-IP" becomes key
								// "header_x_originating_ip"; repeated headers are joined with ";
								// ", and absent ones are stored as "".
								String safeKey = "header_" + hName.toLowerCase().replace("-", "_");
								String[] hValues = originalMessage.getHeader(hName);
								if (hValues != null && hValues.length > 0) {
									item.put(safeKey, String.join("; ", hValues));
								} else {
									item.put(safeKey, "");
								}
							}

							// The source IP comes from the Received headers; header errors are
							// only logged, and the part is still saved.
							String[] receivedHeaders = originalMessage.getHeader("Received");
							String sourceIp = "";
							if (receivedHeaders != null && receivedHeaders.length > 0) {
								sourceIp = extractSourceIp(receivedHeaders);
							}
							item.put("header_source_ip", (sourceIp != null ? sourceIp : ""));
						} catch (Exception e) {
							task_tools.msg("Failed to extract specific message headers: " + e);
						}
					}
					item.put("the_file_path2", "");
					// The destination folder URL comes from the mail_path pref, with variables
					// filled from this item.
					item.put("url", task_tools.replace_vars_path(prefs.getProperty("mail_path"), item));
					if (item.getProperty("url").indexOf(":") < 3) {
						if (item.getProperty("url").startsWith("/")) {
							item.put("url", "file:/" + item.getProperty("url"));
						} else {
							item.put("url", "file://" + item.getProperty("url"));
						}
					}
					item.put("the_file_name", type);
					// Tokens in the name are filled only now, after the_file_name holds the raw
					// name, so the final type and the_file_path reflect the expanded name.
					type = task_tools.replace_vars_line(type, item).trim();
					item.put("mail_type", "" + type);
					item.put("the_file_name", type);
					item.put("the_file_path", task_tools.replace_vars_path(prefs.getProperty("mail_path"), item).trim().replace('\t', '_') + type);
					if (d == null) {
						d = new Date();
					}
					item.put("modified", "" + d.getTime());
					// The mail_name pref gives the final stored name, and the path, name and URL
					// below are all rebuilt from it, replacing the earlier the_file_path.
					String mail_name = task_tools.replace_vars_path(prefs.getProperty("mail_name"), item);
					mail_name = Common.replace_str(mail_name, "{mail_depth}", "" + depth);
					mail_name = Common.dots(mail_name);
					item.put("the_file_name", mail_name);
					item.put("name", mail_name);
					item.put("the_file_path", "/" + mail_name);
					item.put("path", "/" + mail_name);
					item.put("url", item.getProperty("url") + mail_name);
					// Body parts are saved only when mail_body is "true". Other parts need
					// mail_attachments "true" and a name matching mail_file_filter; when neither
					// rule applies, ok stays false and the part is skipped.
					boolean ok = false;
					if (task_tools.replace_vars_line(prefs.getProperty("mail_body"), new Properties()).equalsIgnoreCase("true") && (type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml"))) {
						ok = true;
					}
					if (task_tools.replace_vars_line(prefs.getProperty("mail_attachments"), new Properties()).equalsIgnoreCase("true") && type.equals("body.txt") == false && type.equals("body.html") == false && type.equals("body.xml") == false) {
						if (Common.do_search(task_tools.replace_vars_line(prefs.getProperty("mail_file_filter"), item), type, false, -1) == false) {
							ok = false;
						} else {
							ok = true;
						}
					}
					if (ok) {
						VRL vrl = new VRL(item.getProperty("url"));
						task_tools.msg("VRL results in:" + vrl.safe());
						OutputStream out = null;
						InputStream in = null;
						boolean body = (type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml"));
						String bodyText = "";
						long totalBytes = 0L;
						task_tools.msg("Connecting to:" + VRL.safe(item));
						try {
							// The destination client is created and logged in only on the first
							// saved file, then threaded back to every later part and message.
							if (c_dest == null) {
								c_dest = Common.getClientReplication(vrl.toString(), "CrushTask7", clientLogIn, prefs.getProperty("name", ""));
								task_tools.setClientConfig(prefs, c_dest, vrl);
								c_dest.setConfig("simple", prefs.getProperty("simple", "false"));
								c_dest.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
								// S3 clients receive the parent path as the third login argument;
								// all others receive the "PopImapTask" label.
								if (!(c_dest instanceof S3CrushClient)) {
									c_dest.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
								} else {
									c_dest.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								}
							}
							task_tools.msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
							// Parent folders are created before each upload because item names can
							// place files in new subfolders.
							c_dest.makedirs(Common.all_but_last(vrl.getPath()));
							task_tools.msg("Writing file to:" + vrl.safe());
							out = c_dest.upload(vrl.getPath(), 0L, true, true);
							if (mcontent != null) {
								// For .eml parts the header block is written in UTF-8 ahead of the
								// part's bytes, so the file holds headers and then the body.
								if (prepend != null) {
									out.write(prepend.getBytes("UTF8"));
								}
								in = part.getInputStream();
								int bytesRead = 0;
								byte b[] = new byte[32768];
								// Copies in 32 KB chunks, checking the job status before each
								// read, until read returns -1; totalBytes counts only the part's
								// bytes, not prepended headers.
								while (bytesRead >= 0) {
									task_tools.checkJobStatus();
									bytesRead = in.read(b);
									if (bytesRead > 0) {
										out.write(b, 0, bytesRead);
										totalBytes = totalBytes + bytesRead;
										if (body) {
											bodyText += new String(b, 0, bytesRead, "UTF8");
										}
									}
								}
							}
							// The stored body text is the part's decoded string content, replacing
							// the bytes gathered during the copy.
							if (body) {
								bodyText = (String) part.getContent();
							}
						} finally {
							// Both streams are closed even if the upload fails; the exception then
							// propagates to processMessage, which reports status "error".
							if (in != null)
								in.close();
							if (out != null)
								out.close();
						}
						item.put("body", bodyText.replaceAll(".*base64url.*", ""));
						item.put("body_type", "" + body);
						item.put("size", "" + totalBytes);
						item.put("the_file_size", "" + totalBytes);
						// mail_size (default "0") is a minimum size for attachments; 0 disables
						// it, and bodies are never checked.
						long mailSizeLimit = Long.parseLong(task_tools.replace_vars_line(prefs.getProperty("mail_size", "0"), new Properties()));
						// The size is known only after uploading, so a small attachment is deleted
						// afterwards. For example with a limit of 1024, a 500-byte file is removed
						// and not reported as a new item.
						if (!body && mailSizeLimit > 0L && totalBytes < mailSizeLimit) {
							boolean deleted = false;
							try {
								deleted = c_dest.delete(vrl.getPath());
							} catch (Exception e) {
								task_tools.msg("Attachment delete error: /" + mail_name + " " + e);
							}
							task_tools.msg("Attachment size: " + totalBytes + " Minimum allowed files size is : " + mailSizeLimit + (deleted ? " Attachment deleted: /" : " Attachment NOT deleted, remove it manually: /") + mail_name);
						} else {
							// Files that are kept are recorded in the per-message list, the
							// caller's newItems and the task stats.
							new_extracted_files.addElement(item);
							if (newItems != null) {
								newItems.addElement(item);
							}
							task_tools.addStat(item, true);
						}
					}
				}
			}
		}
		return c_dest;
	}

	/**
	 * Returns the first public-looking IPv4 address in the last Received header; if every address
	 * there is private or loopback, it returns the first one anyway, and "" if there is none.
	 */
	public static String extractSourceIp(String[] receivedHeaders) {
		if (receivedHeaders == null || receivedHeaders.length == 0) return "";

		// Each relay adds its Received header on top, so the last header is the one added closest
		// to the sender.
		String lastReceived = receivedHeaders[receivedHeaders.length - 1];

		Matcher m = IP_PATTERN.matcher(lastReceived);

		while (m.find()) {
			String ip = m.group(1);
			if (ip.equals("127.0.0.1") || ip.startsWith("10.") || ip.startsWith("192.168.") || ip.equals("0.0.0.0")) {
				continue;
			}
			if (ip.startsWith("172.")) {
				try {
					int second = Integer.parseInt(ip.split("\\.")[1]);
					if (second >= 16 && second <= 31) continue;
				} catch (Exception e) { }
			}
			return ip;
		}

		// A fresh matcher restarts at the beginning, so the fallback is the first address in the
		// header, even if it was private.
		Matcher fallback = IP_PATTERN.matcher(lastReceived);
		if (fallback.find()) return fallback.group(1);

		return "";
	}
}
