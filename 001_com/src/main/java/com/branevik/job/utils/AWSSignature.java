/*
 * Builds an AWS Signature Version 4 Authorization header and sets it on an outgoing URLConnection,
 * together with the x-amz-* headers it depends on. sign gathers the date, host, region and
 * service, and writes the Host, payload hash, date and token headers first. It then hands the
 * connection's whole header set to authorization, so those headers end up inside the signature.
 * authorization builds the canonical request from requestTarget and canonicalQueryString, hashes
 * it into the string to sign, and signs that with the key chained by signatureKey. regionFromHost
 * and serviceFromHost fill in whatever the caller leaves blank.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 signing for a URLConnection.
 *
 * <p>The region and the service are read off the host when they are not given. That works for
 * *.amazonaws.com, *.oraclecloud.com, Cloudflare R2, Google Cloud Storage and hosts carrying an
 * s3 label; for any other host the task has to set them.</p>
 *
 * <p>The payload is hashed into the signature unless unsigned_payload is set, in which case the
 * UNSIGNED-PAYLOAD marker is signed instead.</p>
 */
public class AWSSignature {

	public static final String ALGORITHM = "AWS4-HMAC-SHA256";
	public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

	/**
	 * Signing needs BraneVik 12, or the branevik.v12_beta system property on 11.
	 */
	public static boolean enabled(){
		// Signing is refused unless the version check passes or the branevik.v12_beta system
		// property is exactly "true"; any other spelling, such as "TRUE", leaves it off.
		return Common.V()>=12 || System.getProperty("branevik.v12_beta", "false").equals("true");
	}

	/**
	 * Signs urlc in place by setting its Host, x-amz-* and Authorization request headers.
	 */
	public static void sign(URLConnection urlc, String access_key, String secret_key, String session_token, String region_name, String service_name, byte[] payload, boolean unsigned_payload) throws Exception{
		if( !enabled() )
			throw new Exception("AWS Signature requires BraneVik 12, or the v12_beta preference on 11.");

		// The connection's own date is preferred so the signed x-amz-date and the credential scope
		// use that instant; the current time is only a fallback.
		Date date = urlc.getDate();
		if( date==null )
			date = new Date();
		VRL vrl = urlc.getURL();
		String host = vrl.getHost();
		// Only ports other than 80 and 443 are appended, so port 9000 signs "host:9000" while 443
		// signs "host"; the host helpers strip the port again before matching.
		if( vrl.getPort()!=80 && vrl.getPort()!=443 )
			host += ":" + vrl.getPort();

		if( region_name==null || region_name.trim().equals("") )
			region_name = regionFromHost(host);
		if( service_name==null || service_name.trim().equals("") )
			service_name = serviceFromHost(host);
		// Both values feed the credential scope and the signing key, so a host neither helper
		// recognises, with nothing set on the task, stops here instead of signing an empty scope.
		if( region_name.trim().equals("") || service_name.trim().equals("") )
			throw new Exception("AWS Signature: the region and the service could not be read off " + host + ", set them on the task.");

		// These headers are set before authorization runs because it reads them back from the
		// connection; set later, they would be missing from SignedHeaders.
		urlc.setRequestProperty("Host", host);
		// A null payload hashes as zero bytes, so a request without a body signs the SHA-256 of
		// nothing; unless unsigned_payload is set, the bytes written later must be exactly the
		// ones hashed here.
		String payload_hash = unsigned_payload ? UNSIGNED_PAYLOAD : hex(sha256(payload==null ? new byte[0] : payload));
		urlc.setRequestProperty("x-amz-content-sha256", payload_hash);
		urlc.setRequestProperty("x-amz-date", amzDate(date));
		if( session_token!=null && !session_token.trim().equals("") )
			urlc.setRequestProperty("x-amz-security-token", session_token.trim());
		else
			urlc.setRequestProperty("x-amz-security-token", null);

		// The access key, region and service are trimmed here, but the secret key is used as
		// given, so surrounding spaces in it change the signing key.
		urlc.setRequestProperty("Authorization", authorization(urlc.getRequestMethod(), requestTarget(urlc), urlc.getRequestProps(), payload_hash, date, access_key.trim(), secret_key, region_name.trim(), service_name.trim(), urlc.getConfig()));
	}

	/**
	 * The URL path percent-encoded the way the request line carries it, always starting with "/".
	 */
	public static String requestTarget(URLConnection urlc){
		String target = Common.url_encode(urlc.getURL().getPath(), "/.#@&?!\\=+~");
		if( urlc.getRemoveDoubleEncoding() )
			target = URLConnection.remove_double_encoding_of_special_chars(target);
		if( !target.startsWith("/") )
			target = "/" + target;
		return target;
	}

	/**
	 * @param target  the request path, with its query string if any.
	 * @param request the headers the request carries. Only host, content-type and the x-amz-
	 *                headers are signed, the rest are left out of the signature.
	 */
	public static String authorization(String verb, String target, Properties request, String payload_hash, Date date, String access_key, String secret_key, String region_name, String service_name, Properties config) throws Exception{
		SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
		yyyymmdd.setTimeZone(TimeZone.getTimeZone("GMT"));
		String datestamp = yyyymmdd.format(date);
		String amzdate = amzDate(date);

		// The target is split at the first "?": "/bucket/key?b=2&a=1" gives the canonical URI
		// "/bucket/key" and the query "b=2&a=1", which canonicalQueryString reorders to "a=1&b=2".
		int q = target.indexOf("?");
		String canonical_uri = q<0 ? target : target.substring(0, q);
		String canonical_querystring = canonicalQueryString(q<0 ? "" : target.substring(q+1));

		Vector names = new Vector();
		Properties values = new Properties();
		Enumeration keys = request.keys();
		// Names are trimmed and lowercased before filtering; if two keys differ only in case, the
		// name is listed once and the value met last in the enumeration wins.
		while(keys.hasMoreElements()){
			String key = "" + keys.nextElement();
			String low = key.trim().toLowerCase(Locale.ROOT);
			if( low.equals("host") || low.equals("content-type") || low.startsWith("x-amz-") ){
				if( !values.containsKey(low) )
					names.addElement(low);
				values.put(low, ("" + request.getProperty(key)).trim());
			}
		}
		String[] sorted = new String[names.size()];
		for(int x=0; x<sorted.length; x++)
			sorted[x] = "" + names.elementAt(x);
		// Sorting the lowercased names gives one order for both lists: Host, X-Amz-Date,
		// x-amz-content-sha256 and Content-Type become
		// "content-type;host;x-amz-content-sha256;x-amz-date".
		Arrays.sort(sorted);
		String canonical_headers = "";
		String signed_headers = "";
		for(int x=0; x<sorted.length; x++){
			canonical_headers += sorted[x] + ":" + values.getProperty(sorted[x]) + "\n";
			signed_headers += (signed_headers.equals("") ? "" : ";") + sorted[x];
		}

		// Each header line already ends in "\n", so the separator added after canonical_headers
		// leaves the blank line the format requires; the verb is uppercased so "post" and "POST"
		// sign alike.
		String canonical_request = verb.trim().toUpperCase(Locale.ROOT) + "\n" + canonical_uri + "\n" + canonical_querystring + "\n" + canonical_headers + "\n" + signed_headers + "\n" + payload_hash;
		// The canonical request is stored in the caller's config under canonical_request,
		// replacing any earlier one.
		if( config!=null )
			config.put("canonical_request", canonical_request);
		Common.log("AWS_SIGNATURE", 2, "canonical_request:----------------\n" + canonical_request + "\n----------------");

		String credential_scope = datestamp + "/" + region_name + "/" + service_name + "/aws4_request";
		String string_to_sign = ALGORITHM + "\n" + amzdate + "\n" + credential_scope + "\n" + hex(sha256(canonical_request.getBytes("UTF8")));
		Common.log("AWS_SIGNATURE", 2, "string_to_sign:----------------\n" + string_to_sign + "\n----------------");

		// The signature is the lowercase hex HMAC-SHA256 of the string to sign under the derived
		// key, 64 characters long.
		String signature = hex(hmacSHA256(string_to_sign.getBytes("UTF8"), signatureKey(secret_key, datestamp, region_name, service_name)));

		return ALGORITHM + " Credential=" + access_key + "/" + credential_scope + ", SignedHeaders=" + signed_headers + ", Signature=" + signature;
	}

	/**
	 * Sorts the query parameters by name, then value, and writes each as name=value. The names
	 * and values are taken as they come, already encoded.
	 */
	public static String canonicalQueryString(String query){
		if( query.trim().equals("") )
			return "";
		String[] pairs = query.split("&");
		String[] sortable = new String[pairs.length];
		for(int x=0; x<pairs.length; x++){
			int eq = pairs[x].indexOf("=");
			// Each pair becomes name, NUL, value; NUL sorts below every other character, so names
			// order first and values only among equal names: "b=1&a=2&a=1&ab" becomes
			// "a=1&a=2&ab=&b=1", and a pair without "=" gains one.
			sortable[x] = (eq<0 ? pairs[x] : pairs[x].substring(0, eq)) + "\0" + (eq<0 ? "" : pairs[x].substring(eq+1));
		}
		Arrays.sort(sortable);
		String canonical = "";
		for(int x=0; x<sortable.length; x++){
			int sep = sortable[x].indexOf(0);
			canonical += (x>0 ? "&" : "") + sortable[x].substring(0, sep) + "=" + sortable[x].substring(sep+1);
		}
		return canonical;
	}

	private static String bareHost(String host){
		// Lowercases and drops any ":port", so "Bucket.S3.Amazonaws.com:8443" is matched as
		// "bucket.s3.amazonaws.com".
		host = ("" + host).toLowerCase(Locale.ROOT);
		if( host.indexOf(":")>=0 )
			host = host.substring(0, host.indexOf(":"));
		return host;
	}

	/**
	 * us-east-1, eu-west-2, us-gov-west-1, cn-northwest-1 and the isolated partitions, but not
	 * "s3" nor anything else that can sit where the region belongs.
	 */
	private static boolean isRegion(String label){
		// Requires two letters, an optional -gov or -iso part, a word and a number:
		// "us-gov-west-1" and "eu-west-2" match, "s3", "s3-accelerate" and "us-east" do not.
		return label.matches("[a-z]{2}(-gov|-iso[a-z]?)?-[a-z]+-[0-9]+");
	}

	private static boolean hasS3Label(String[] parts){
		for(int x=0; x<parts.length; x++){
			if( parts[x].equals("s3") || parts[x].startsWith("s3-") )
				return true;
		}
		return false;
	}

	/**
	 * Oracle Cloud hosts give the label right before .oraclecloud.com. Cloudflare R2 and Google
	 * Cloud Storage sign as "auto". On *.amazonaws.com and on hosts with an s3 label the last label
	 * that looks like a region is taken; *.amazonaws.com without one is us-east-1. Anything else
	 * comes back "".
	 */
	public static String regionFromHost(String host){
		host = bareHost(host);
		// The label right before the domain is taken as it is:
		// "ns.compat.objectstorage.us-ashburn-1.oraclecloud.com" gives "us-ashburn-1"; a host with
		// no "-" skips this branch and goes through the checks below.
		if( host.endsWith(".oraclecloud.com") && host.indexOf("-")>=0 ){
			String s = host.substring(0, host.indexOf(".oraclecloud.com"));
			return s.substring(s.lastIndexOf(".")+1);
		}
		if( host.endsWith(".cloudflarestorage.com") || host.endsWith(".googleapis.com") )
			return "auto";
		boolean aws = host.endsWith(".amazonaws.com");
		String[] parts = host.split("\\.");
		if( !aws && !hasS3Label(parts) )
			return "";
		// The scan runs right to left, so the region nearest the domain wins:
		// "bucket.s3.eu-west-2.amazonaws.com" gives "eu-west-2".
		for(int x=parts.length-1; x>=0; x--){
			if( isRegion(parts[x]) )
				return parts[x];
		}
		return aws ? "us-east-1" : "";
	}

	/**
	 * Oracle Cloud, Cloudflare R2 and Google Cloud Storage hosts are s3. On *.amazonaws.com the
	 * service is the label before the region; other hosts are s3 if they carry an s3 label, else "".
	 */
	public static String serviceFromHost(String host){
		host = bareHost(host);
		if( host.endsWith(".oraclecloud.com") || host.endsWith(".cloudflarestorage.com") || host.endsWith(".googleapis.com") )
			return "s3";
		boolean aws = host.endsWith(".amazonaws.com");
		String[] parts = host.split("\\.");
		if( !aws )
			return hasS3Label(parts) ? "s3" : "";
		// The loop walks right to left and keeps overwriting, so the label before the leftmost
		// region wins: "sts.us-east-1.amazonaws.com" gives "sts", and "s3.amazonaws.com", which
		// has no region, keeps its default "s3".
		String service = parts.length>=3 ? parts[parts.length-3] : parts[0];
		for(int x=parts.length-1; x>0; x--){
			if( isRegion(parts[x]) )
				service = parts[x-1]; // the label before the region names the service
		}
		if( service.startsWith("s3") ) // s3-<something> labels still sign as s3
			service = "s3";
		return service;
	}

	/**
	 * Formats in GMT; authorization derives the date stamp from the same instant, so the two
	 * always name the same day.
	 */
	public static String amzDate(Date date){
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	public static byte[] sha256(byte[] data) throws Exception{
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	public static byte[] hmacSHA256(byte[] data, byte[] key) throws Exception{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	public static byte[] signatureKey(String secret_key, String datestamp, String region_name, String service_name) throws Exception{
		// Each HMAC result keys the next step: "AWS4" plus the secret keys the date stamp, then
		// the region, the service and "aws4_request", so a derived key holds for one day, region
		// and service.
		byte[] k = ("AWS4" + secret_key).getBytes("UTF8");
		k = hmacSHA256(datestamp.getBytes("UTF8"), k);
		k = hmacSHA256(region_name.getBytes("UTF8"), k);
		k = hmacSHA256(service_name.getBytes("UTF8"), k);
		return hmacSHA256("aws4_request".getBytes("UTF8"), k);
	}

	private final static char[] hexArray = "0123456789abcdef".toCharArray();
	public static String hex(byte[] bytes){
		char[] chars = new char[bytes.length * 2];
		for(int x=0; x<bytes.length; x++){
			// Masking turns the signed byte into 0..255 before it is split into nibbles: byte 0xAB
			// is 171, which gives 'a' from 171>>>4=10 and 'b' from 171&0xF=11.
			int v = bytes[x] & 0xFF;
			chars[x*2] = hexArray[v >>> 4];
			chars[x*2+1] = hexArray[v & 0xF];
		}
		return new String(chars);
	}
}
