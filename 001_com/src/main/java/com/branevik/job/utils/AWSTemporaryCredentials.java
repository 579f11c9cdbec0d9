/*
 * Trades either a long-lived access key or a web identity token for short-lived AWS credentials by
 * posting a form-encoded request to the regional STS endpoint. Both public methods check their own
 * input and then call exchange. exchange builds the body, signs it with AWSSignature only when an
 * access key is present, checks the response code and pulls the Credentials values out of the XML
 * answer. The returned Properties hold AccessKeyId, SecretAccessKey and SessionToken, all
 * non-empty, plus Expiration.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.jdom2.Element;

/**
 * Temporary AWS credentials from STS, through AssumeRole or AssumeRoleWithWebIdentity.
 *
 * <p>AssumeRole signs the STS request with the given access key; AssumeRoleWithWebIdentity sends
 * the web identity token in the request body unsigned.</p>
 */
public class AWSTemporaryCredentials {

	public static Properties assumeRole(String sts_region, String role_arn, String access_key, String secret_key, String session_name, Properties http_config) throws Exception{
		access_key = access_key==null ? "" : access_key.trim();
		if( access_key.equals("") || secret_key==null || secret_key.equals("") )
			throw new Exception("Error AWS: assuming a role with an access key needs both the key and the secret.");
		// The empty web identity token keeps exchange from adding a WebIdentityToken parameter.
		return exchange("AssumeRole", sts_region, role_arn, session_name, http_config, "", access_key, secret_key);
	}

	public static Properties assumeRoleWithWebIdentity(String sts_region, String role_arn, String web_identity_token, String session_name, Properties http_config) throws Exception{
		web_identity_token = web_identity_token==null ? "" : web_identity_token.trim();
		if( web_identity_token.equals("") )
			throw new Exception("Error AWS: the OAuth profile returned no token to exchange.");
		// Empty access and secret keys make exchange skip signing, so this request goes out
		// unsigned.
		return exchange("AssumeRoleWithWebIdentity", sts_region, role_arn, session_name, http_config, web_identity_token, "", "");
	}

	/**
	 * Posts the action to the regional STS endpoint and reads the Credentials element out of the
	 * action's result.
	 *
	 * @return AccessKeyId, SecretAccessKey, SessionToken, Expiration
	 */
	private static Properties exchange(String action, String sts_region, String role_arn, String session_name, Properties http_config, String web_identity_token, String access_key, String secret_key) throws Exception{
		sts_region = sts_region==null ? "" : sts_region.trim();
		// The region is spliced into the STS host name, so only lowercase letters, digits and
		// hyphens pass; a blank region also fails here.
		if( !sts_region.matches("[a-z0-9-]+") )
			throw new Exception("Error AWS: \"" + sts_region + "\" is not an AWS region.");
		role_arn = VRL.vrlDecode(role_arn==null ? "" : role_arn.trim());
		if( role_arn.equals("") )
			throw new Exception("Error AWS: assuming a role needs the role ARN.");
		if( session_name==null || session_name.trim().equals("") )
			session_name = "BraneVik-Session";

		// These bytes are both hashed for the signature and written as the body, so nothing may
		// change them between signing and writing.
		String params = "Action=" + Common.url_encode(action) + "&Version=" + Common.url_encode("2011-06-15") + "&RoleArn=" + Common.url_encode(role_arn) + "&RoleSessionName=" + Common.url_encode(session_name.trim());
		if( !web_identity_token.equals("") )
			params += "&WebIdentityToken=" + Common.url_encode(web_identity_token);
		byte[] payload = params.getBytes("UTF8");

		String result = "";
		URLConnection urlc = null;
		try{
			urlc = URLConnection.openConnection(new VRL("https://sts." + sts_region + ".amazonaws.com/"), http_config==null ? new Properties() : http_config);
			urlc.setRequestMethod("POST");
			urlc.setDoOutput(true);
			// Content-Type is set before signing so that it becomes one of the signed headers.
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if( !access_key.equals("") )
				AWSSignature.sign(urlc, access_key, secret_key, "", sts_region, "sts", payload, false);
			urlc.getOutputStream().write(payload);
			int code = urlc.getResponseCode();
			try{
				// A body that cannot be read becomes "", so a refused request is still reported
				// with its code.
				result = URLConnection.consumeResponse(urlc.getInputStream());
			}catch(Exception e){
				result = "";
			}
			if( code<200 || code>299 ){
				String refusal = Common.maskedRefusal(result, web_identity_token, 512); // keeps the web identity token out of the log should STS echo it
				String answered = "STS refused " + action + " for " + role_arn + ", response code " + code + "." + (refusal.equals("") ? "" : " " + refusal);
				Common.log("HTTP_CLIENT", 1, answered);
				throw new Exception("Error AWS: " + answered);
			}
		}finally{
			if( urlc!=null )
				urlc.disconnect();
		}

		Element root = Common.getSaxBuilder().build(new ByteArrayInputStream(result.getBytes("UTF8"))).getRootElement();
		// The credentials sit under an element named after the action plus "Result", such as
		// AssumeRoleResult; Expiration may be empty, but the other three are required.
		Element credentials = GenericClient.getElement(GenericClient.getElement(root, action + "Result"), "Credentials");
		if( credentials==null )
			throw new Exception("Error AWS: the STS answer carried no credentials.");
		Properties p = new Properties();
		put(p, credentials, "AccessKeyId");
		put(p, credentials, "SecretAccessKey");
		put(p, credentials, "SessionToken");
		put(p, credentials, "Expiration");
		if( p.getProperty("AccessKeyId","").equals("") || p.getProperty("SecretAccessKey","").equals("") || p.getProperty("SessionToken","").equals("") )
			throw new Exception("Error AWS: the STS answer was incomplete.");
		return p;
	}

	private static void put(Properties p, Element credentials, String key){
		String value = GenericClient.getKeyText(credentials, key);
		// A missing element is stored as "", so the completeness check below catches it.
		p.put(key, value==null ? "" : value);
	}
}
