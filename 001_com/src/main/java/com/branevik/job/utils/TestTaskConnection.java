/*
 * Runs a connection test for a configured task and reports the outcome as a commandResult XML
 * fragment. The response text is URL-encoded and starts with "ERROR: " on failure. The test entry
 * point reads the type setting and dispatches to the Microsoft Graph mail, JMS or Kafka check, and
 * each of those three catches its own failures, logs them and turns them into the response instead
 * of throwing. The Kafka check, and the JMS check when it has config data, first pass the request
 * through normalizeRequestConfig so values are decoded before a client is built. The POP/IMAP
 * check differs: it returns a Vector of log lines and lets connection errors propagate to its
 * caller.
 */
package com.branevik.job.utils;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSClient;

import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Store;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class TestTaskConnection {
	public static String test(Properties settings) {
		// Type matching is exact and case-sensitive, so a missing or unknown type yields the
		// invalid-type error fragment rather than an exception.
		if(settings.getProperty("type", "").equals("MicrosoftMails")) {
			return testMicrosoftMails(settings);
		}else if(settings.getProperty("type", "").equals("JMS")) {
			return testJMSTask(settings);
		}else if(settings.getProperty("type", "").equals("Kafka")) {
			return testKafkaTask(settings);
		}else {
			return "<commandResult><response>"+Common.url_encode("Error: Invalid task type!")+"</response></commandResult>";
		}
	}

	public static String testKafkaTask(Properties request) {
		String test_result = "";
		try {
			Properties config = normalizeRequestConfig(request);
			// The producer is built from the decoded copy, not the raw request; a failing
			// testConnection lands in the catch below, so no exception leaves this method.
			BraneVikKafkaProducer producer = new BraneVikKafkaProducer(BraneVikKafkaProducer.loadConfig(config), new TaskTools());
			producer.testConnection();

			test_result = "<commandResult><response>"+ Common.url_encode("Success!") + "</response></commandResult>";
		} catch (Exception e) {
			String error = ""+e;
			Common.log("SERVER", 1, e);
			if(e.getCause()!=null) {
				try {
					Exception exception = (Exception)e.getCause();
					// When the outer exception's text names the reflective wrapper, that text is
					// dropped, so the message begins at the first real cause.
					if(error.contains("InvocationTargetException"))
						error = "";
					error += " Caused by: "+exception;
					// After the first cause, at most six more levels are walked, so the message
					// holds up to seven causes; e.g. a chain A, B, C gives "A Caused by: B Caused
					// by: C".
					for(int x=0;x<6;x++) {
						Common.log("SERVER", 1, exception);
						if(exception.getCause()==null)
							break;
						exception = (Exception)exception.getCause();
						error += " Caused by: "+exception;
					}
				} catch (Exception ee){Common.log("SERVER", 1, ee);}
			}
			test_result = "<commandResult><response>ERROR: " + Common.url_encode(error) + "</response></commandResult>";
		}
		return test_result;
	}

	public static String testMicrosoftMails(Properties request) {
		String test_result = "";
		try {
			String ms_oauth_profile = Common.url_decode(request.getProperty("ms_oauth_profile", "")).trim();
			// The profile counts as set unless it is blank or only the
			// {connect_start}/{connect_end} markers with whitespace between them; e.g.
			// "{connect_start} {connect_end}" gives false, and the client id, secret and tenant
			// checks below then apply.
			boolean use_oauth_profile = !ms_oauth_profile.equals("") && (!ms_oauth_profile.startsWith("{connect_start}") || !ms_oauth_profile.endsWith("{connect_end}") || !ms_oauth_profile.substring("{connect_start}".length(), ms_oauth_profile.length()-"{connect_end}".length()).trim().equals(""));
			// Writing the cleaned value back means a MicrosoftGraphMails built from this request
			// later sees an empty profile when only empty markers were given.
			request.put("ms_oauth_profile", use_oauth_profile ? ms_oauth_profile : "");
			if (!use_oauth_profile) {
				if (request.getProperty("ms_mails_client_id", "").equals(""))
					throw new Exception("Missing client id.");
				if (request.getProperty("ms_mails_client_secret", "").equals(""))
					throw new Exception("Missing secret id.");
				if (request.getProperty("ms_mails_tenant", "").equals(""))
					throw new Exception("Missing tenant.");
			}
			// With a profile, the bearer comes from MicrosoftGraphMails. Otherwise the decoded
			// client id, the secret passed through Common.encryptDecrypt and the tenant go to a
			// client-credential grant, using the request's scope or the built-in default.
			String access_token = use_oauth_profile ? new MicrosoftGraphMails(request).getBearer() : Common.ms_client_credential_grant_token(Common.url_decode(request.getProperty("ms_mails_client_id", "")), Common.encryptDecrypt(Common.url_decode(request.getProperty("ms_mails_client_secret", "")), false), Common.url_decode(request.getProperty("ms_mails_tenant", "")), request.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default")).getProperty("access_token", "");
			if(access_token.equals(""))
				throw new Exception("Authentication failed.");

			// check the token payload for mail permissions
			if (access_token.split("\\.").length >= 2) {
				// Only the second dot-separated segment of the token is decoded and searched, and
				// a token with no dot skips the permission check entirely.
				String signature = access_token.split("\\.")[1];
				byte[] decoded_bytes = Base64.decode(signature);
				String data = new String(decoded_bytes, "UTF-8");
				// "Mail.ReadWrite" contains "Mail.Read", so this test passes whenever the text
				// "Mail.Read" appears in the payload.
				if (!data.contains("Mail.ReadWrite") && !data.contains("Mail.Read")) {
					throw new Exception("Missing permission of : Mail.ReadWrite and Mail.Read.");
				}
			}
			String result = "Authentication : Success!\n\n";

			// Overriding getBearer reuses the token already obtained, so the user, folder and
			// message lookups below do not authenticate again.
			MicrosoftGraphMails ms_graph_mails = new MicrosoftGraphMails(request) {
				@Override
				public String getBearer() throws Exception {
					return access_token;
				}
			};

			result += "Test search and filter query:\n";
			String ms_user_id = Common.url_decode(request.getProperty("ms_mails_user", "").trim());
			// Only the exact value "true" makes Graph resolve the configured user to an id;
			// otherwise the user value is used as given.
			if(request.getProperty("ms_mails_get_user_id", "").equals("true"))
				ms_user_id = ms_graph_mails.get_user_id(ms_user_id);
			String ms_mails_folder = ms_graph_mails.get_mails_folder(ms_user_id, Common.url_decode(request.getProperty("ms_mails_folder_name", "").trim()));

			String ms_mails_search = Common.url_decode(request.getProperty("ms_mails_search", "").trim());
			// A leading [TM] marker, matched in any case, is stripped before the search is sent.
			if(ms_mails_search.toUpperCase().startsWith("[TM]")) {
				ms_mails_search = ms_mails_search.substring("[TM]".length());
			}

			String ms_mails_filter = Common.url_decode(request.getProperty("ms_mails_filter", "").trim());
			// The filter gets the same [TM] stripping as the search.
			if(ms_mails_filter.toUpperCase().startsWith("[TM]")) {
				ms_mails_filter = ms_mails_filter.substring("[TM]".length());
			}
			// The request asks for 10 messages and the loop also stops at 10, so a larger result
			// never lists more than ten.
			Vector messages = ms_graph_mails.get_messages(ms_user_id, ms_mails_folder, ms_mails_search, ms_mails_filter, 10);
			result += "Emails:\n";
			for (int x = 0; x < messages.size()&&x<10; x++) {
				if(x > 0)
					result += "\n";
				Properties message = (Properties) messages.get(x);
				// Only these keys are printed, in this order, and each only when it is non-empty;
				// e.g. a message carrying just a subject yields the single line "[mail_subject =
				// ...]".
				String fields = "mail_sentDateTime,mail_receivedDateTime,mail_from,mail_sender,mail_to,mail_bcc,mail_cc,mail_reply_to,mail_subject,mail_hasAttachments,mail_isRead,isDraft,mail_importance,mail_attachments_count";
				String keys[] = fields.split(",");
				for (int xx = 0; xx < keys.length; xx++) {
					String key = keys[xx];
					if (message.containsKey(key) && !message.getProperty(key, "").equals(""))
						result += "[" + key + " = " + message.getProperty(key, "") + "]\n";
				}
			}

			test_result = "<commandResult><response>"+ Common.url_encode(result) + "</response></commandResult>";
		} catch (Exception e) {
			Common.log("SERVER", 1, e);
			test_result = "<commandResult><response>ERROR: " + Common.url_encode(e.getMessage()) + "</response></commandResult>";
		}
		return test_result;
	}
	
	public static String testJMSTask(Properties request) {
		String test_result = "";
		try {
			// With no jms_config_data, nothing is tested and the method returns an empty string
			// rather than a success or error fragment.
			if (!request.getProperty("jms_config_data", "").equals("") ) {
				Properties config = normalizeRequestConfig(request);
				Properties p = new Properties();
				// The config text is parsed as a UTF-8 properties file and becomes the context
				// that createClient inspects, while the decoded request is passed as the settings.
				ByteArrayInputStream bais = new ByteArrayInputStream(config.getProperty("jms_config_data", "").getBytes("UTF8"));
				p.load(new InputStreamReader(bais, "UTF8"));
				CrushFTPJMSClient jms_client = CrushFTPJMSClient.createClient(p, config, new TaskTools());
				jms_client.testConnection();
				test_result = "<commandResult><response>"+ Common.url_encode("Success!") + "</response></commandResult>";
			}
		} catch (Throwable e) {
			Common.log("SERVER", 1, e);
			// Throwable is caught so that Errors raised while building or connecting the client
			// still produce a response. For non-Exception throwables and for null messages, the
			// text falls back to toString.
			test_result = "<commandResult><response>ERROR: " + Common.url_encode(e instanceof Exception && e.getMessage() != null ? e.getMessage() : e.toString()) + "</response></commandResult>";
		}
		return test_result;
	}

	/**
	 * Builds a new Properties in which each value has '+' turned into a space, is URL-decoded and
	 * is then VRL-decoded; the request passed in is not modified.
	 */
	public static Properties normalizeRequestConfig(Properties request) throws Exception {
		Properties p = new Properties();
		Enumeration keys = request.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			String value = VRL.vrlDecode(Common.url_decode(request.getProperty(key).replace('+', ' ')));
			p.put(key, value);
		}
		
		return p;
	}

	/**
	 * Connects through MailProtocolHelper with debug on unless the caller set mail_debug, and
	 * returns the connection log lines. With a simple query, the connection stays open, up to ten
	 * matching messages are appended to the same log, and this method then closes the folder and
	 * store itself.
	 */
	public static Vector testPopImapTask(Properties request) throws Exception {
		if (!request.containsKey("mail_debug"))
			request.put("mail_debug", "true");

		// Without a simple query the helper is asked to close right after connecting, so nothing
		// is left open for this method.
		if (!request.getProperty("mail_simple_query", "").equals("")) {
			request.put("close_after_connect", "false");
		} else {
			request.put("close_after_connect", "true");
		}

		Properties connect_results = MailProtocolHelper.connectMailStore(request);
		Vector log_msgs = (Vector) connect_results.get("log_msgs");

		if (!request.getProperty("mail_simple_query", "").equals("")) {
			log_msgs.add("Simple Query result:");
			Folder srcMailFolder = null;
			Store mailStore = null;
			try {
				// Removing the folder and store from the results hands them to this method, which
				// closes them in the finally block even if listing fails.
				srcMailFolder = (Folder) connect_results.remove("srcMailFolder");
				mailStore = (Store) connect_results.remove("mailStore");

				// Unread-only mode applies only when mail_unread equals "true", ignoring case.
				Message[] messages = MailProtocolHelper.getMessages(srcMailFolder, request, request.getProperty("mail_unread", "false").equalsIgnoreCase("true"));
				log_msgs.addElement("Found " + messages.length + " messages matching query.");
				log_msgs.addElement("Emails:");

				for (int x = 0; x < messages.length && x < 10; x++) {
					Message message = messages[x];
					log_msgs.addElement("--- Message " + (x + 1) + " ---");

					if (message.getSentDate() != null)
						log_msgs.addElement("[mail_sentDateTime = " + message.getSentDate() + "]");

					if (message.getReceivedDate() != null)
						log_msgs.addElement("[mail_receivedDateTime = " + message.getReceivedDate() + "]");

					if (message.getFrom() != null && message.getFrom().length > 0)
						log_msgs.addElement("[mail_from = " + message.getFrom()[0].toString() + "]");

					// Only the first recipient is shown, plus a count of the rest; e.g. three TO
					// addresses print the first followed by " (+2 more)".
					Address[] to = message.getRecipients(Message.RecipientType.TO);
					if (to != null && to.length > 0)
						log_msgs.addElement("[mail_to = " + to[0].toString() + (to.length > 1 ? " (+" + (to.length - 1) + " more)" : "") + "]");

					Address[] cc = message.getRecipients(Message.RecipientType.CC);
					if (cc != null && cc.length > 0)
						log_msgs.addElement("[mail_cc = " + cc[0].toString() + (cc.length > 1 ? " (+" + (cc.length - 1) + " more)" : "") + "]");

					Address[] bcc = message.getRecipients(Message.RecipientType.BCC);
					if (bcc != null && bcc.length > 0)
						log_msgs.addElement("[mail_bcc = " + bcc[0].toString() + (bcc.length > 1 ? " (+" + (bcc.length - 1) + " more)" : "") + "]");

					if (message.getReplyTo() != null && message.getReplyTo().length > 0)
						log_msgs.addElement("[mail_reply_to = " + message.getReplyTo()[0].toString() + "]");

					if (message.getSubject() != null)
						log_msgs.addElement("[mail_subject = " + message.getSubject() + "]");

					log_msgs.addElement("[mail_isRead = " + message.isSet(Flags.Flag.SEEN) + "]");

					log_msgs.addElement("[isDraft = " + message.isSet(Flags.Flag.DRAFT) + "]");

					String contentType = message.getContentType();
					// Attachments are inferred from a multipart/mixed content type alone, without
					// looking at the parts.
					if (contentType != null)
						log_msgs.addElement("[mail_hasAttachments = " + contentType.toLowerCase().contains("multipart/mixed") + "]");
				}
			} finally {
				// Close errors are swallowed so a failing folder close still lets the store close
				// and does not replace the outcome of the listing.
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
		}

		return log_msgs;
	}
}
