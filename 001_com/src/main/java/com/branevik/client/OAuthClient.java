/*
 * Obtains and renews OAuth access tokens for many grant styles, and exposes the current token as a
 * small listing. login2 decrypts stored secrets into config and calls renewAccessToken. That
 * method picks a grant by oauth_grant_type, builds a request body or a signed JWT through the
 * body, claim and key helpers, POSTs it, and keeps the parsed reply in oauth_info. stat hands the
 * token out and renews it shortly before expiry, list shows one entry per token field, and logout
 * clears it. Every helper reads the shared config properties, and replace_variables fills {name}
 * placeholders from them.
 */
package com.branevik.client;

import com.branevik.security.auth.JwtSecurityHelper;
import com.branevik.security.auth.SecurityTokenService;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

public class OAuthClient extends GenericClient {

    /**
     * The last successful token response. renewAccessToken replaces it as a whole and never merges
     * into it, so a failed renewal leaves the previous token in place. After a renewal, expires_in
     * is always present and token_start is present whenever the response carried time.
     */
    Properties oauth_info = new Properties();
    /**
     * Certificate read from the JKS by buildJwtAssertion on first need and reused for x5t and x5c;
     * this instance does not pick up later changes to the JKS settings.
     */
    X509Certificate cert = null;
    /**
     * Private key shared by buildJwtAssertion and assertionPrivateKey. Whichever runs first loads
     * it and both reuse it, so signatures and the fingerprint stay tied to the first key loaded.
     */
    PrivateKey private_key = null;

    /**
     * Form body whose {oauth_jwt_assertion} slot takes a signed client assertion; the text is
     * identical to CLIENT_CREDENTIALS_CERT_DEFAULT_BODY.
     */
    public final static String OIDC_DEFAULT_TOKEN_REQUEST_BODY = "client_id={oauth_client_id}&scope={oauth_scopes}&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer&client_assertion={oauth_jwt_assertion}&grant_type=client_credentials";
    /**
     * Stock bodies for the refresh and client-credentials grants. useCustomAccessTokenBody
     * compares the trimmed stored body against these verbatim, so a stored copy of a stock body
     * still counts as not custom.
     */
    public final static String REFRESH_TOKEN_DEFAULT_BODY = "client_id={oauth_client_id}&client_secret={oauth_client_secret}&refresh_token={oauth_refresh_token}&grant_type=refresh_token";
    public final static String CLIENT_CREDENTIALS_DEFAULT_BODY = "client_id={oauth_client_id}&client_secret={oauth_client_secret}&scope={oauth_scopes}&grant_type=client_credentials";
    /**
     * Stock JWT bearer body. exchangeDelegatedUserToken also uses it to send the signed delegation
     * JWT, filling only the assertion slot.
     */
    public final static String JWT_ASSERTION_DEFAULT_BODY = "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion={oauth_jwt_assertion}";
    /**
     * Variant chosen by defaultJwtTokenRequestBody when the audience, or else the token URL, names
     * a Box target.
     */
    public final static String JWT_ASSERTION_BOX_BODY = "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion={oauth_jwt_assertion}&client_id={oauth_client_id}&client_secret={oauth_client_secret}";
    /**
     * Stock client-assertion body for client_credentials_cert and client_credentials_jwt, used
     * whenever no custom body with an assertion slot is set.
     */
    public final static String CLIENT_CREDENTIALS_CERT_DEFAULT_BODY = "client_id={oauth_client_id}&scope={oauth_scopes}&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer&client_assertion={oauth_jwt_assertion}&grant_type=client_credentials";

    // Claims a grant writes itself, so a user claim that restates one refuses instead of being quietly overridden.
    public final static String RESERVED_CLAIMS = ",iss,sub,aud,exp,nbf,iat,jti,";
    // The {name} placeholders this client itself fills, so an unknown one is a configuration error.
    public final static String KNOWN_VARIABLES = ",oauth_cert_thumbprint,oauth_client_credentials_get_access_token_body,oauth_client_id,oauth_client_secret,oauth_custom_token_request_body,oauth_grant_type,oauth_jwt_algorithm,oauth_jwt_audience,oauth_jwt_current_time,oauth_jwt_custom_token_request_body,oauth_jwt_get_access_token_body,oauth_jwt_issuer,oauth_jwt_kid,oauth_jwt_private_key,oauth_jwt_private_key_pass,oauth_jwt_subject,oauth_profile,oauth_refresh_token,oauth_scopes,oauth_token_endpoint_url,oidc_audience,oidc_custom_token_request_body,oidc_dwd,oidc_dwd_body,oidc_dwd_custom_body,oidc_dwd_service_account,oidc_dwd_sign_url,oidc_dwd_subject,oidc_exp_minutes,oidc_server_id,oidc_subject,oidc_token_request_body,oauth_jwt_assertion,oauth_jwt_claims,oauth_jwt_jks_path,oauth_jwt_jks_pass,oauth_jwt_jks_alias,";

    // Upper bound, in minutes, for the lifetime of an assertion signed by the OIDC Server.
    public final static double MAX_SELF_SIGNED_MINUTES = 60;

    // The scope the federated token asks for when domain-wide delegation is used.
    public final static String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    // Google's token endpoint, the default audience of the delegation claims.
    public final static String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";
    // Default IAM Credentials URL that signs the delegation claims as the service account.
    public final static String DWD_SIGN_URL_DEFAULT = "https://iamcredentials.googleapis.com/v1/projects/-/serviceAccounts/{oidc_dwd_service_account}:signJwt";
    // The default delegation claims, so the token carries a named user instead of the service account itself.
    public final static String DWD_CLAIMS_DEFAULT_BODY = "{\"iss\":\"{oidc_dwd_service_account}\",\"sub\":\"{oidc_dwd_subject}\",\"scope\":\"{oauth_scopes}\",\"aud\":\"https://oauth2.googleapis.com/token\"}";


    /**
     * Appends a trailing slash when it is missing, so list can add an entry name straight onto
     * url; the header and log go to the parent constructor.
     */
    public OAuthClient(String url, String header, Vector log) {
        super(header, log);
        if(url.endsWith("/") == false)
            url += "/";
        this.url = url;
    }

    /**
     * Prepares config for renewAccessToken and reports whether a token came back. Username and the
     * VRL-decoded password are stored so replace_variables can fill {username} and {password}. The
     * client secret and refresh token are decrypted in place, so every later body build sees plain
     * values. A decryption failure is logged and rethrown as a short error. Returns "Failure!"
     * when oauth_info holds no access_token, logging only its key names. Exceptions from the grant
     * itself propagate.
     */
    public String login2(String username, String password, String clientid) throws Exception {
        password = VRL.vrlDecode(password);

        config.put("username", username);
        config.put("password", password);

        if(config.getProperty("oauth_client_secret", "").equals("") == false) {
            String client_secret = "";
            try {
                client_secret = Common.encryptDecrypt(config.getProperty("oauth_client_secret", ""), false);
            } catch (Exception e) {
                log(e);
                throw new Exception("Error OAUTH: Client secret is invalid!");
            }
            config.put("oauth_client_secret", client_secret);
        }

        if(config.getProperty("oauth_refresh_token", "").equals("") == false) {
            String refresh_token = "";
            try {
                refresh_token = Common.encryptDecrypt(config.getProperty("oauth_refresh_token", ""), false);
            } catch (Exception e) {
                log(e);
                throw new Exception("Error OAUTH: Refresh token is invalid!");
            }
            config.put("oauth_refresh_token", refresh_token);
        }

        // The default timeout is applied only when none is set; httpConfig forwards it to every
        // token request.
        if(config.getProperty("timeout", "").equals(""))
            config.put("timeout", "10000");

        // Throws when oauth_grant_type is empty. An unrecognised grant type fetches nothing and
        // falls through to the failure return below.
        renewAccessToken();

        if(!oauth_info.containsKey("access_token")) {
            log("Error OAUTH: Failed to retrieve access token! Get token response: " + oauth_info.keySet().toString());
            return "Failure!";
        }

        return "Success";
    }

    /**
     * Lists one zero-size, fully permissioned entry per field of oauth_info, dated now, by
     * formatting a listing line and handing it to parseStat. Each entry's url is this client's url
     * plus the parsed name. An empty oauth_info adds nothing to the vector.
     */
    public Vector list(String path, Vector list) throws Exception {
        SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Enumeration<?> keys = oauth_info.keys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            Date d = new Date();
            String line = "-rwxrwxrwx   1    owner   group   0   "+yyyyMMddHHmmss.format(d)+"   "+dd.format(d)+" "+yyyy.format(d)+" /"+key;
            Properties stat = parseStat(line);
            stat.put("url", url + stat.getProperty("name"));
            list.addElement(stat);
        }

        return list;
    }

    /**
     * Returns the live oauth_info object itself, or null before any token is held. Renewal runs
     * once the milliseconds since token_start exceed (expires_in - 300) * 1000. With expires_in
     * 3600 that is 3,300,000 ms, so a token older than 55 minutes is renewed. When expires_in is
     * 300 or less, as with oidc_self at its default five minutes, any later call renews. A
     * non-numeric token_start or expires_in throws NumberFormatException.
     */
    public Properties stat(String path) throws Exception {
        if(oauth_info.size() > 0) {
            // check if need to renew access token
            if(oauth_info.containsKey("token_start") && oauth_info.containsKey("expires_in")) {
                if(System.currentTimeMillis() - Long.parseLong(oauth_info.getProperty("token_start")) > (Long.parseLong(oauth_info.getProperty("expires_in")) - 300) * 1000) {
                    renewAccessToken();
                }
            }
            return oauth_info;
        }
        return null;
    }

    /**
     * Calls close() first and then empties oauth_info, so a later stat returns null until
     * renewAccessToken runs again.
     */
    public void logout() throws Exception {
        close();
        oauth_info.clear();
    }

    public Properties httpConfig() {
        return httpConfig(new Properties());
    }

    /**
     * Adds the request settings every token call shares to the given properties and returns that
     * same object, creating one when null. The timeout is copied only when it is non-blank after
     * trimming, and use_dmz defaults to "false". Grants pass their own properties here so one
     * object carries both.
     */
    public Properties httpConfig(Properties http_config) {
        if(http_config == null)
            http_config = new Properties();

        String timeout = config.getProperty("timeout", "").trim();
        if(timeout.equals("") == false)
            http_config.put("timeout", timeout);
        http_config.put("use_dmz", config.getProperty("use_dmz", "false"));

        return http_config;
    }

    /**
     * Dispatches on oauth_grant_type to one grant, which returns the parsed token response or
     * null. Only a response holding access_token replaces oauth_info; otherwise the old token
     * stays and no exception is raised. On success, token_start is copied from the response's time
     * when not already set, expires_in falls back to 3600 seconds, and logged_out is set to
     * "false" in config.
     */
    public void renewAccessToken() throws Exception {
        if(config.getProperty("oauth_grant_type", "").equals(""))
            throw new Exception("Error OAUTH: Configuration error: grant type not configured.");

        Properties p = null;
        if(config.getProperty("oauth_grant_type", "").equals("azure_vm_lookup")) {
            // The VM lookups read their inputs from the azure_vm_* and google_vm_* settings that
            // getClient fills. They take the raw timeout and use_dmz strings directly rather than
            // going through httpConfig.
            p = SecurityTokenService.load_azure_vm_token(config.getProperty("azure_vm_resource", ""), config.getProperty("azure_vm_client_id", ""), config.getProperty("timeout", "").trim(), config.getProperty("use_dmz", ""));
        }
        else if(config.getProperty("oauth_grant_type", "").equals("google_vm_lookup")) {
            p = SecurityTokenService.load_google_vm_token(config.getProperty("google_vm_scopes", ""), config.getProperty("timeout", "").trim(), config.getProperty("use_dmz", ""));
        }
        else if(config.getProperty("oauth_grant_type", "refresh_token").equals("jwt_assertion")) {
            p = exchangeAssertionForAccessToken();
        }
        else if(config.getProperty("oauth_grant_type", "").equals("oidc_federated")) {
            // The configured OIDC Server signs the assertion and the token
            // endpoint exchanges it for an access token. With domain-wide
            // delegation, that token is then used to get a token that impersonates a user.
            p = exchangeOidcAssertionForToken();
            if(useDomainWideDelegation()) {
                // A null federation response becomes an empty token, which
                // exchangeDelegatedUserToken rejects with its own message.
                p = exchangeDelegatedUserToken(p == null ? "" : p.getProperty("access_token", ""));
            }
        }
        else if(config.getProperty("oauth_grant_type", "").equals("oidc_self")) {
            // The assertion signed by the configured OIDC Server is itself
            // the access token - no token endpoint, no exchange.
            p = signOidcAssertionAsToken();
        }
        else if(config.getProperty("oauth_grant_type", "").equals("refresh_token")) {
            // The refresh_token grant hands the raw refresh token, client credentials and endpoint
            // to oauth_renew_tokens. The request_body key is added only for a custom body.
            Properties token_config = new Properties();
            token_config.put("refresh_token", config.getProperty("oauth_refresh_token", ""));
            token_config.put("client_id", config.getProperty("oauth_client_id", ""));
            token_config.put("client_secret", config.getProperty("oauth_client_secret", ""));
            token_config.put("oauth_url", config.getProperty("oauth_token_endpoint_url", ""));
            token_config.put("cache", "true");
            httpConfig(token_config);
            if(useCustomAccessTokenBody()) {
                token_config.put("request_body", buildAccessTokenRequestBody());
            }
            p = SecurityTokenService.oauth_renew_tokens(token_config);
        }
        else if(config.getProperty("oauth_grant_type", "").equals("client_credentials")) {
            // The client_credentials grant always builds request_body here, from a custom body or
            // CLIENT_CREDENTIALS_DEFAULT_BODY, and passes an empty tenant.
            Properties grant_token_config = new Properties();
            grant_token_config.put("url", config.getProperty("oauth_token_endpoint_url", ""));
            grant_token_config.put("client_id", config.getProperty("oauth_client_id", ""));
            grant_token_config.put("client_secret", config.getProperty("oauth_client_secret", ""));
            grant_token_config.put("tenant", "");
            grant_token_config.put("scope", config.getProperty("oauth_scopes", ""));
            grant_token_config.put("request_body", buildAccessTokenRequestBody());
            httpConfig(grant_token_config);
            p = SecurityTokenService.oauth_client_credential_grant_token(grant_token_config);
        }
        else if(config.getProperty("oauth_grant_type", "").equals("client_credentials_cert")) {
            // Certificate assertion instead of a shared secret. The tenant value carries the key's fingerprint so tokens of different keys are kept apart.
            String token_url = config.getProperty("oauth_token_endpoint_url", "").trim();
            if(token_url.equals(""))
                throw new Exception("Error OAUTH: Token Endpoint URL is missing! Azure: https://login.microsoftonline.com/<tenant-id>/oauth2/v2.0/token");
            // The assertion is built before any request, so a missing client id, key or thumbprint
            // fails with its own message before the network is touched.
            String assertion = buildCertAssertion(token_url);
            Properties grant_token_config = new Properties();
            grant_token_config.put("url", token_url);
            grant_token_config.put("client_id", config.getProperty("oauth_client_id", ""));
            grant_token_config.put("client_secret", "");
            // The tenant value is the token URL, then "~cert~", then the 43-character SHA-256 key
            // fingerprint, so different keys at one endpoint get different values.
            grant_token_config.put("tenant", token_url + "~cert~" + assertionKeyFingerprint());
            grant_token_config.put("scope", config.getProperty("oauth_scopes", ""));
            grant_token_config.put("request_body", buildAssertionTokenRequestBody(assertion));
            httpConfig(grant_token_config);
            p = SecurityTokenService.oauth_client_credential_grant_token(grant_token_config);
        }
        else if(config.getProperty("oauth_grant_type", "").equals("client_credentials_jwt")) {
            // Same exchange as client_credentials_cert, but the assertion
            // names its key by kid instead of x5t. The Token Endpoint URL
            // is also what the assertion names as its audience.
            String token_url = config.getProperty("oauth_token_endpoint_url", "").trim();
            if(token_url.equals(""))
                throw new Exception("Error OAUTH: Token Endpoint URL is missing! It is also the audience of the client assertion.");
            String assertion = buildPrivateKeyJwtAssertion(token_url);
            Properties grant_token_config = new Properties();
            grant_token_config.put("url", token_url);
            grant_token_config.put("client_id", config.getProperty("oauth_client_id", ""));
            grant_token_config.put("client_secret", "");
            // The "~pkjwt~" marker keeps this grant's tenant value apart from the certificate
            // grant's, even when the URL and key are the same.
            grant_token_config.put("tenant", token_url + "~pkjwt~" + assertionKeyFingerprint());
            grant_token_config.put("scope", config.getProperty("oauth_scopes", ""));
            grant_token_config.put("request_body", buildAssertionTokenRequestBody(assertion));
            httpConfig(grant_token_config);
            p = SecurityTokenService.oauth_client_credential_grant_token(grant_token_config);
        }
        if(p != null && p.containsKey("access_token")){
            // A fresh Properties is filled, so keys from an older response never linger next to
            // the new token.
            oauth_info = new Properties();
            oauth_info.putAll(p);
            if(oauth_info.containsKey("time") && !oauth_info.containsKey("token_start"))
                oauth_info.put("token_start", oauth_info.getProperty("time"));
            if(!oauth_info.containsKey("expires_in"))
                oauth_info.put("expires_in", "3600");
            config.put("logged_out", "false");
        }
    }

    /**
     * The jwt_assertion grant builds and signs the assertion, fills the token request body and
     * POSTs it form-encoded to oauth_token_endpoint_url, using the shared timeout and use_dmz. A
     * 2xx reply is parsed and stamped with the current time in milliseconds, which
     * renewAccessToken turns into token_start. Any other status throws an IOException carrying the
     * response body.
     */
    public Properties exchangeAssertionForAccessToken() throws Exception {
        String assertion = buildJwtAssertion();
        String oauth_jwt_get_access_token_body = buildJwtTokenRequestBody(assertion);

        URLConnection urlc = URLConnection.openConnection(new VRL(config.getProperty("oauth_token_endpoint_url", "")), httpConfig());

        urlc.setDoOutput(true);
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = urlc.getOutputStream();
        out.write(oauth_jwt_get_access_token_body.getBytes("UTF8"));
        out.close();
        // The status code is read first; the body is then consumed once and either parsed or used
        // as the error text.
        int code = urlc.getResponseCode();
        String result = Common.consumeResponse(urlc.getInputStream());
        if(code >= 200 && code <= 299){
            Properties p = SecurityTokenService.parseTokenResponse(result);
            p.put("time", "" + System.currentTimeMillis());
            return p;
        }
        throw new IOException(result);
    }


    /// Replace "{name}" text in input with matching config value.
    public String replace_variables(String input) throws Exception{
        // Only config keys starting with oauth_ or oidc_, plus username and password, serve as
        // placeholders. A key whose value is a Properties object contributes each inner key as
        // {inner_key}, and its own {key} becomes empty. A non-string value of another type gives
        // null from getProperty and is left alone. Values go in as stored, with no URL encoding;
        // callers encode only the assertion they insert afterwards.
        Enumeration<?> keys = config.keys();
        while(keys.hasMoreElements()){
            String key = keys.nextElement().toString();
            if(key.startsWith("oauth_") || key.startsWith("oidc_") || key.equals("username") || key.equals("password")){
                String val = "";
                if(config.get(key) instanceof Properties) {
                    Properties p = (Properties)config.get(key);
                    Enumeration<?> keys2 = p.keys();
                    while(keys2.hasMoreElements()) {
                        String key2 = keys2.nextElement().toString();
                        String val2 = p.getProperty(key2);
                        if(val2 != null) {
                            input = Common.replace_str(input, "{" + key2 + "}", val2);
                        }
                    }
                }else {
                    val = config.getProperty(key);
                }
                if(val != null){
                    input = Common.replace_str(input, "{" + key + "}", val);
                }
            }
        }
        // If textFunctions fails, the failure is only logged, and input keeps the value it had
        // before the call.
        try{
            input = Common.textFunctions(input, "{", "}", false);
        }catch(Exception e){
            log("Error OAUTH: Variable replacement: " + e);
        }

        // A placeholder left over that is not a known variable is most likely a typo, so it is reported instead of being dropped.
        Matcher placeholders = Pattern.compile("\\{((?:oauth|oidc)_[A-Za-z0-9_]*)\\}").matcher(input);
        // Example: "{oauth_scope}&{oauth_scope}" throws "Unknown variable {oauth_scope}" once,
        // because a name is added only when it is not already listed. Known names, and braces
        // without an oauth_ or oidc_ prefix, are never reported.
        String unknownVariables = "";
        while(placeholders.find()) {
            if(KNOWN_VARIABLES.indexOf("," + placeholders.group(1) + ",") >= 0 || unknownVariables.indexOf("{" + placeholders.group(1) + "}") >= 0)
                continue;
            unknownVariables += (unknownVariables.equals("") ? "" : ", ") + "{" + placeholders.group(1) + "}";
        }
        if(!unknownVariables.equals(""))
            throw new Exception("Error OAUTH: Unknown variable " + unknownVariables + " - check the spelling in the token request body or the claims.");

        // A known variable that is not set has no value, so it stays out; the assertion slot is kept for the caller.
        return input.replaceAll("\\{(oauth|oidc)_(?!jwt_assertion\\})[A-Za-z0-9_]*\\}", "");
    }

    /**
     * Gives the lifetime, in minutes, of OIDC-signed assertions and delegation claims.
     * oidc_exp_minutes is trimmed and parsed. It becomes 5 when missing, not a number, zero or
     * negative, and it is capped at MAX_SELF_SIGNED_MINUTES. Examples: "2.5" gives 2.5, "-1" gives
     * 5 and "90" gives 60.
     */
    public double cappedExpMinutes() {
        double minutes = 5;
        try {
            minutes = Double.parseDouble(config.getProperty("oidc_exp_minutes", "5").trim());
        } catch (Exception e) {
            // not a number, keep the default
        }
        if(minutes <= 0)
            minutes = 5;
        if(minutes > MAX_SELF_SIGNED_MINUTES)
            minutes = MAX_SELF_SIGNED_MINUTES;
        return minutes;
    }

    /**
     * Builds an assertion signed by the OIDC Server with the given id, looked up in the issuers
     * table held by Common.System2. Checks run in this order: issuer found, signing enabled,
     * oidc_subject set, audience set. The first missing setting is the one reported. The issuer
     * URL comes from the server's settings; subject and audience come from this client's config,
     * and the lifetime comes from cappedExpMinutes.
     */
    public String getOidcAssertion(String oidcServerId) throws Exception {
        Properties issuers = (Properties)Common.System2.get("branevik.oidc_issuers");
        Properties oidc_server_config = issuers == null ? null : (Properties)issuers.get(oidcServerId);
        if(oidc_server_config == null)
            throw new Exception("Error OAUTH: OIDC issuer not found: " + oidcServerId);
        if(!issuers.getProperty("oidc_issuer_enabled", "true").equals("true"))
            throw new Exception("Error OAUTH: The OIDC Server is disabled, so it will not sign assertions.");
        if(config.getProperty("oidc_subject", "").trim().equals(""))
            throw new Exception("Error OAUTH: OIDC subject is missing! It must match the subject identifier the identity provider expects.");
        if(oidcAudience().equals(""))
            throw new Exception("Error OAUTH: OIDC audience is missing! Azure workload identity federation wants api://AzureADTokenExchange; Google wants the workload identity pool provider, //iam.googleapis.com/projects/<number>/locations/global/workloadIdentityPools/<pool>/providers/<provider>.");

        Properties jwt_config = new Properties();
        jwt_config.put("issuer", oidc_server_config.getProperty("oidc_issuer_url", ""));
        jwt_config.put("subject", config.getProperty("oidc_subject", ""));
        jwt_config.put("audience", oidcAudience());
        jwt_config.put("typ", "JWT");
        jwt_config.put("exp", "" + cappedExpMinutes());
        jwt_config.put("current_time", "true");
        jwt_config.put("jwt_id", "64");

        // Sign with the OIDC Server's key; the algorithm follows the key and the kid is the JWK thumbprint of its public key.
        PrivateKey signingKey = JwtSecurityHelper.oidcSigningKey(oidcServerId);
        PublicKey signingPublicKey = JwtSecurityHelper.oidcPublicKey(signingKey.getEncoded());
        jwt_config.put("algorithm", JwtSecurityHelper.getJwsAlgorithm(signingPublicKey));
        jwt_config.put("kid", JwtSecurityHelper.oidcJwkThumbprint(signingPublicKey));
        jwt_config.put("key", signingKey);
        return JwtSecurityHelper.buildJwtAssertion(jwt_config);
    }

    /**
     * Trimmed, so a value of only spaces counts as missing in getOidcAssertion.
     */
    public String oidcAudience() {
        return config.getProperty("oidc_audience", "").trim();
    }

    /**
     * A body is custom only when the flag is not "false" and the trimmed stored body is non-empty
     * and differs from every stock body; a flag of "true" cannot force it. Example: flag "true"
     * with a body equal to CLIENT_CREDENTIALS_DEFAULT_BODY gives false.
     */
    public boolean useCustomAccessTokenBody() {
        String flag = config.getProperty("oauth_custom_token_request_body", "").trim();
        String body = config.getProperty("oauth_client_credentials_get_access_token_body", "").trim();
        if(flag.equalsIgnoreCase("false"))
            return false;
        if(body.equals("") ||
           body.equals(REFRESH_TOKEN_DEFAULT_BODY) ||
           body.equals(CLIENT_CREDENTIALS_DEFAULT_BODY) ||
           body.equals(CLIENT_CREDENTIALS_CERT_DEFAULT_BODY)) {
            return false;
        }
        return true;
    }

    /**
     * Picks the custom body, or else the stock body for the grant, and fills its placeholders.
     * Every grant other than client_credentials falls back to the refresh-token body. Unset known
     * placeholders are removed, so a missing secret yields "client_secret=" with an empty value
     * rather than a literal placeholder.
     */
    public String buildAccessTokenRequestBody() throws Exception {
        if(useCustomAccessTokenBody()) {
            return replace_variables(config.getProperty("oauth_client_credentials_get_access_token_body", ""));
        }
        if(config.getProperty("oauth_grant_type", "").equals("client_credentials")) {
            return replace_variables(CLIENT_CREDENTIALS_DEFAULT_BODY);
        }
        return replace_variables(REFRESH_TOKEN_DEFAULT_BODY);
    }

    // The OIDC grants have their own custom token request body setting.
    public boolean useCustomOidcTokenRequestBody() {
        // No stock OIDC body exists to compare against. Any flag other than "false" means custom
        // as soon as oidc_token_request_body is non-blank.
        String flag = config.getProperty("oidc_custom_token_request_body", "").trim();
        String body = config.getProperty("oidc_token_request_body", "").trim();
        if(flag.equalsIgnoreCase("false"))
            return false;
        if(flag.equalsIgnoreCase("true"))
            return !body.equals("");
        return !body.equals("");
    }

    // True when the federated token is used to impersonate a Workspace user (domain-wide delegation), else it is used directly.
    public boolean useDomainWideDelegation() {
        // Only "true", in any case and ignoring surrounding spaces, turns delegation on; anything
        // else, including empty, uses the federated token as is.
        return config.getProperty("oidc_dwd", "").trim().equalsIgnoreCase("true");
    }

    // True when custom delegation claims are switched on and set.
    public boolean useCustomDwdBody() {
        // Both the switch and a non-blank body are needed; otherwise dwdClaimsPayload falls back
        // to DWD_CLAIMS_DEFAULT_BODY.
        return config.getProperty("oidc_dwd_custom_body", "").trim().equalsIgnoreCase("true")
                && !config.getProperty("oidc_dwd_body", "").trim().equals("");
    }

    /**
     * Uses oidc_dwd_sign_url or the default signing URL, then fills {oidc_dwd_service_account} and
     * any other placeholders; an unknown oauth_ or oidc_ placeholder throws.
     * exchangeDelegatedUserToken checks the account before this runs, because an unset account
     * would just vanish from the path.
     */
    public String dwdSignUrl() throws Exception {
        String url = config.getProperty("oidc_dwd_sign_url", "").trim();
        if(url.equals(""))
            url = DWD_SIGN_URL_DEFAULT;
        return replace_variables(url).trim();
    }

    // Refuses any URL that is not https://, because a credential is sent to it.
    public static void assertHttpsEndpoint(String url, String what) throws Exception {
        if(!url.toLowerCase().startsWith("https://"))
            throw new Exception("Error OAUTH: " + what + " must be an https:// URL, because a credential is sent to it: " + (url.equals("") ? "(empty)" : url));
    }

    /**
     * Builds the delegation claims JSON that will be signed. Each non-null value is turned into a
     * string before its placeholders are filled, so a number or array in the body is sent as its
     * text; claims set to JSON null are dropped. iat and exp are epoch seconds. At now = 1000 with
     * the default five minutes, exp = 1000 + 300 = 1300. An explicit iat or exp in the body is
     * kept, as a string.
     */
    public String dwdClaimsPayload() throws Exception {
        String json = useCustomDwdBody() ? config.getProperty("oidc_dwd_body", "").trim() : DWD_CLAIMS_DEFAULT_BODY;
        Object parsed = JSONValue.parse(json);
        if(!(parsed instanceof JSONObject))
            throw new Exception("Error OAUTH: The delegation claims must be a JSON object, for example {\"iss\":\"{oidc_dwd_service_account}\",\"sub\":\"{oidc_dwd_subject}\",\"scope\":\"{oauth_scopes}\",\"aud\":\"https://oauth2.googleapis.com/token\"}");
        JSONObject claims = new JSONObject();
        Iterator<?> it = ((JSONObject)parsed).entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<?,?> e = (Map.Entry<?,?>)it.next();
            if(e.getValue() == null)
                continue;
            claims.put("" + e.getKey(), replace_variables("" + e.getValue()));
        }
        // iat and exp are put in only when left out.
        long now = System.currentTimeMillis() / 1000;
        if(!claims.containsKey("iat"))
            claims.put("iat", now);
        if(!claims.containsKey("exp"))
            claims.put("exp", now + (long)(cappedExpMinutes() * 60));
        return claims.toJSONString();
    }

    // True when the token endpoint is Google's security token service.
    public boolean isGoogleSts() {
        // A case-insensitive substring test for Google's security token service host. It decides
        // both the request body shape and whether delegation is allowed at all.
        return config.getProperty("oauth_token_endpoint_url", "").trim().toLowerCase().indexOf("sts.googleapis.com") >= 0;
    }

    // Keycloak, Ping and Auth0 token endpoints, which take the RFC 8693 token exchange fields - subject_token, requested_token_type - rather than a client_assertion body.
    public boolean isTokenExchangeIdp() {
        // Matched by path fragments in the lowercased URL. buildOidcTokenRequestBody tests
        // isGoogleSts first, so a URL matching both gets the Google body.
        String url = config.getProperty("oauth_token_endpoint_url", "").trim().toLowerCase();
        return url.indexOf("/protocol/openid-connect/token") >= 0 || url.indexOf("/as/token.oauth2") >= 0 || url.indexOf(".auth0.com/oauth/token") >= 0;
    }

    /**
     * Builds the token request for the federated grant. Without a custom body, the shape follows
     * the endpoint, checked in this order: Google's token exchange, the token exchange with
     * client_id, then a client_assertion body. The oauth_scopes defaults apply only when the key
     * is absent; a key stored as an empty string sends an empty scope. In a custom body,
     * placeholders are filled first and the URL-encoded assertion then goes into
     * {oauth_jwt_assertion}. A custom body without that slot carries no assertion.
     */
    public String buildOidcTokenRequestBody(String assertion) throws Exception {
        if(!useCustomOidcTokenRequestBody()) {
            if(isGoogleSts()) {
                // Google Workload Identity Federation: RFC 8693 token exchange. audience is the workload identity pool provider.
                String audience = Common.url_encode(oidcAudience());
                // Under delegation the federated token is asked for cloud-platform only; otherwise the configured scopes are used.
                String googleScope = Common.url_encode(useDomainWideDelegation() ? CLOUD_PLATFORM_SCOPE : config.getProperty("oauth_scopes", CLOUD_PLATFORM_SCOPE));
                // Every value in these built-in bodies is URL-encoded, unlike bodies filled from
                // templates by replace_variables.
                return "grant_type=" + Common.url_encode("urn:ietf:params:oauth:grant-type:token-exchange")
                        + "&audience=" + audience
                        + "&scope=" + googleScope
                        + "&requested_token_type=" + Common.url_encode("urn:ietf:params:oauth:token-type:access_token")
                        + "&subject_token_type=" + Common.url_encode("urn:ietf:params:oauth:token-type:jwt")
                        + "&subject_token=" + Common.url_encode(assertion);
            }
            if(isTokenExchangeIdp()) {
                // RFC 8693 token exchange with the client id; scope only when configured.
                String body = "grant_type=" + Common.url_encode("urn:ietf:params:oauth:grant-type:token-exchange")
                        + "&client_id=" + Common.url_encode(config.getProperty("oauth_client_id", ""))
                        + "&subject_token_type=" + Common.url_encode("urn:ietf:params:oauth:token-type:jwt")
                        + "&requested_token_type=" + Common.url_encode("urn:ietf:params:oauth:token-type:access_token")
                        + "&subject_token=" + Common.url_encode(assertion);
                if(!config.getProperty("oauth_scopes", "").trim().equals(""))
                    body += "&scope=" + Common.url_encode(config.getProperty("oauth_scopes", "").trim());
                return body;
            }
            // Microsoft Entra: assertion as a client_assertion.
            String clientId = config.getProperty("oauth_client_id", "");
            String scope = Common.url_encode(config.getProperty("oauth_scopes", "https://graph.microsoft.com/.default"));
            return "client_id=" + Common.url_encode(clientId)
                    + "&scope=" + scope
                    + "&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
                    + "&client_assertion=" + Common.url_encode(assertion)
                    + "&grant_type=client_credentials";
        }
        String body = config.getProperty("oidc_token_request_body", "");
        body = replace_variables(body);
        // Drop the assertion into the assertion slot, URL-encoded.
        body = Common.replace_str(body, "{oauth_jwt_assertion}", Common.url_encode(assertion));
        return body;
    }

    /**
     * The issuer check comes first, so an item with no OIDC Server chosen fails before any key is
     * touched. expires_in is the capped lifetime in whole seconds, truncated: 2.5 minutes gives
     * 150.
     */
    public Properties signOidcAssertionAsToken() throws Exception {
        // Present the self-signed assertion as the credential itself. stat()
        // renews it from token_start + expires_in, so no refresh token is needed here.
        String oidcServerId = config.getProperty("oidc_server_id", "");
        if(oidcServerId.equals(""))
            throw new Exception("Error OAUTH: OIDC issuer is not configured! Pick the OIDC Server this item signs with.");
        Properties p = new Properties();
        p.put("access_token", getOidcAssertion(oidcServerId));
        p.put("expires_in", "" + (long)(cappedExpMinutes() * 60));
        p.put("time", "" + System.currentTimeMillis());
        return p;
    }

    /**
     * The oidc_federated grant signs the assertion first, so issuer, subject and audience problems
     * surface before the token URL is checked. An empty Token Endpoint URL is built from
     * azure_tenant_id. The body shape is then chosen from the configured URL, not the built one,
     * so a tenant-only setup always gets the client_assertion body. A 2xx reply is parsed and
     * stamped with the time; any other status throws with the code and the body.
     */
    public Properties exchangeOidcAssertionForToken() throws Exception {
        String oidcServerId = config.getProperty("oidc_server_id", "");
        if(oidcServerId.equals(""))
            throw new Exception("Error OAUTH: oidc_server_id not configured.");
        String assertion = getOidcAssertion(oidcServerId);
        String tokenUrl = config.getProperty("oauth_token_endpoint_url", "").trim();
        if(tokenUrl.equals("")) {
            String tenantId = config.getProperty("azure_tenant_id", "").trim();
            if(tenantId.equals(""))
                throw new Exception("Error OAUTH: Token Endpoint URL is missing! Either set it to https://login.microsoftonline.com/<tenant-id>/oauth2/v2.0/token, or configure azure_tenant_id. The 'common' endpoint does not support workload identity federation.");
            tokenUrl = "https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/token";
        }
        String body = buildOidcTokenRequestBody(assertion);

        URLConnection urlc = URLConnection.openConnection(new VRL(tokenUrl), httpConfig());
        urlc.setDoOutput(true);
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = urlc.getOutputStream();
        out.write(body.getBytes("UTF8"));
        out.close();
        int code = urlc.getResponseCode();
        String result = Common.consumeResponse(urlc.getInputStream());
        if(code >= 200 && code <= 299) {
            Properties p = SecurityTokenService.parseTokenResponse(result);
            p.put("time", "" + System.currentTimeMillis());
            return p;
        }
        throw new IOException("OIDC token exchange error (" + code + "): " + result);
    }

    // Sign the claims as the named service account and hand back the signed JWT.
    //
    // The signing URL signs with the key IAM holds for the account, authorised by the federated token, so no key is held locally.
    public String signJwtWithServiceAccount(String signUrl, String federatedToken, String payload) throws Exception {
        String serviceAccount = config.getProperty("oidc_dwd_service_account", "").trim();

        // The claims travel as a single JSON string under payload, so the signing service receives
        // exactly the text dwdClaimsPayload produced.
        JSONObject request = new JSONObject();
        request.put("payload", payload);

        URLConnection urlc = URLConnection.openConnection(new VRL(signUrl), httpConfig());
        urlc.setDoOutput(true);
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Content-Type", "application/json");
        // The federated token authorises this call, which is why exchangeDelegatedUserToken
        // refuses an empty token before it gets here.
        urlc.setRequestProperty("Authorization", "Bearer " + federatedToken);
        OutputStream out = urlc.getOutputStream();
        out.write(request.toJSONString().getBytes("UTF8"));
        out.close();
        int code = urlc.getResponseCode();
        String result = Common.consumeResponse(urlc.getInputStream());

        // 401 and 403 are kept apart from other failures, so the message can name the service
        // account and the role it needs.
        if(code == 401 || code == 403)
            throw new IOException("Error OAUTH: IAM refused to sign for " + serviceAccount + " (" + code + "). The federated identity needs roles/iam.serviceAccountTokenCreator on that service account: " + result);
        if(code < 200 || code > 299)
            throw new IOException("Error OAUTH: IAM signJwt error (" + code + "): " + result);

        Object parsed = JSONValue.parse(result);
        // A reply that is not a JSON object, or that lacks signedJwt, leaves signed empty. It is
        // then reported with at most 200 characters of the reply.
        String signed = (parsed instanceof JSONObject) && ((JSONObject)parsed).get("signedJwt") != null ? "" + ((JSONObject)parsed).get("signedJwt") : "";
        if(signed.equals(""))
            throw new Exception("Error OAUTH: IAM answered without a signedJwt: " + (result.length() > 200 ? result.substring(0, 200) + "..." : result));
        return signed;
    }

    // Take the federated token and return one that carries a Workspace user's identity: sign a JWT naming the user as the service account, then exchange it at the token endpoint named by its aud.
    public Properties exchangeDelegatedUserToken(String federatedToken) throws Exception {
        // Preconditions are checked in this order: the token endpoint is Google's service, the
        // federated token is non-empty, the service account is set and has no "/", "?" or "#", and
        // the signing URL is https. All of this happens before any claims are built.
        if(!isGoogleSts())
            throw new Exception("Error OAUTH: Domain-wide delegation needs Google's security token service as the Token Endpoint URL (https://sts.googleapis.com/v1/token).");
        if(federatedToken == null || federatedToken.equals(""))
            throw new Exception("Error OAUTH: The federation exchange returned no access token, so there is nothing to authenticate the signing call with.");
        String serviceAccount = config.getProperty("oidc_dwd_service_account", "").trim();
        if(serviceAccount.equals(""))
            throw new Exception("Error OAUTH: Service Account is missing! Delegation impersonates a user through a service account, for example branevik@my-project.iam.gserviceaccount.com.");
        // The account goes into a URL path, so a slash or a query in it would walk that path somewhere else.
        if(serviceAccount.indexOf("/") >= 0 || serviceAccount.indexOf("?") >= 0 || serviceAccount.indexOf("#") >= 0)
            throw new Exception("Error OAUTH: Service Account is not an account address: " + serviceAccount);
        String signUrl = dwdSignUrl();
        assertHttpsEndpoint(signUrl, "The Delegation Signing URL");

        String payload = dwdClaimsPayload();
        // The user and the endpoint named by the claims, for the checks and errors below.
        String subject = "";
        String audience = "";
        // The payload is parsed again only to read sub and aud. A missing aud is not added to the
        // signed claims; it only decides where the JWT is posted.
        Object claims = JSONValue.parse(payload);
        if(claims instanceof JSONObject) {
            if(((JSONObject)claims).get("sub") != null)
                subject = ("" + ((JSONObject)claims).get("sub")).trim();
            if(((JSONObject)claims).get("aud") != null)
                audience = ("" + ((JSONObject)claims).get("aud")).trim();
        }
        if(subject.equals(""))
            throw new Exception("Error OAUTH: Impersonate User is missing! Delegation needs the user whose identity the token will carry, and it has to belong to a Workspace domain you administer - a consumer account has no delegation policy to look in.");
        // The signed JWT is sent to the aud, so it must be an https:// endpoint.
        if(audience.equals(""))
            audience = GOOGLE_TOKEN_URL;
        assertHttpsEndpoint(audience, "The aud of the delegation claims");

        // The signing service is called only after every check has passed, so configuration
        // mistakes never cost a network round trip.
        String signedJwt = signJwtWithServiceAccount(signUrl, federatedToken, payload);

        // The signed JWT is URL-encoded into the stock JWT bearer body and posted to the aud, not
        // to the security token service URL.
        String body = Common.replace_str(JWT_ASSERTION_DEFAULT_BODY, "{oauth_jwt_assertion}", Common.url_encode(signedJwt));
        URLConnection urlc = URLConnection.openConnection(new VRL(audience), httpConfig());
        urlc.setDoOutput(true);
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = urlc.getOutputStream();
        out.write(body.getBytes("UTF8"));
        out.close();
        int code = urlc.getResponseCode();
        String result = Common.consumeResponse(urlc.getInputStream());
        if(code >= 200 && code <= 299) {
            Properties p = SecurityTokenService.parseTokenResponse(result);
            p.put("time", "" + System.currentTimeMillis());
            return p;
        }
        // The two refusals below are the ones an admin acts on, and they come from different mistakes.
        if(result.indexOf("unauthorized_client") >= 0)
            throw new IOException("Error OAUTH: The domain has not authorised this service account to impersonate " + subject + " for these scopes (" + code + "). Add the account's numeric client ID and the scopes under Admin console, Security, API controls, Domain Wide Delegation: " + result);
        if(result.indexOf("invalid_grant") >= 0)
            throw new IOException("Error OAUTH: Google does not recognise " + subject + " as a user this service account may impersonate (" + code + "). Delegation works only for a Workspace domain you administer, never for a consumer account: " + result);
        throw new IOException("Error OAUTH: Delegated token exchange error (" + code + "): " + result);
    }

    // The x5t value for the configured certificate thumbprint.
    public String certThumbprint() {
        // buildJwtAssertion calls this twice, once to test the value and once to use it, and
        // buildCertAssertion treats an empty result as missing.
        return JwtSecurityHelper.x5tFromThumbprint(config.getProperty("oauth_cert_thumbprint", ""));
    }

    // What the two client-assertion grants have in common: the client id as issuer and subject, the token URL as audience, and the signing key.
    public Properties clientAssertionConfig(String token_url) throws Exception {
        // The client id is trimmed and required. The token URL is used verbatim as the audience,
        // which is why both assertion grants refuse an empty URL first. The key comes from
        // assertionPrivateKey, so it is loaded once and reused.
        String client_id = config.getProperty("oauth_client_id", "").trim();
        if(client_id.equals(""))
            throw new Exception("Error OAUTH: Client ID is missing! It is the iss and sub of the client assertion.");

        Properties jwt_config = new Properties();
        jwt_config.put("issuer", client_id);
        jwt_config.put("subject", client_id);
        jwt_config.put("audience", token_url);
        jwt_config.put("exp", "0.75");
        jwt_config.put("jwt_id", "64");
        jwt_config.put("current_time", "true");
        jwt_config.put("typ", "JWT");
        jwt_config.put("key", assertionPrivateKey());
        return jwt_config;
    }

    // Loads and keeps the configured private key, given as a PEM or a JWK.
    public PrivateKey assertionPrivateKey() throws Exception {
        // Once a key is loaded, it is returned as is and oauth_jwt_private_key is not read again
        // by this instance. The stored value is decrypted when possible, and a value that fails
        // decryption is used as typed. The emptiness check runs after decryption, so only an empty
        // setting reaches it.
        if(private_key != null)
            return private_key;
        String oauth_jwt_private_key = config.getProperty("oauth_jwt_private_key", "");
        try {
            if(!oauth_jwt_private_key.equals(""))
                oauth_jwt_private_key = Common.encryptDecrypt(oauth_jwt_private_key, false);
        } catch (Exception e) {
            // the value is not encrypted at all
        }
        if(oauth_jwt_private_key.equals(""))
            throw new Exception("Error OAUTH: Private key is missing! Paste the private key, as a PEM or as a JWK.");
        private_key = JwtSecurityHelper.loadPrivateKey(oauth_jwt_private_key, config.getProperty("oauth_jwt_private_key_pass", ""));
        return private_key;
    }

    // A SHA-256 fingerprint of the key, so the token cache key does not carry the key itself.
    public String assertionKeyFingerprint() throws Exception {
        // Hashes the encoded private key and returns base64url without padding, so the 32 digest
        // bytes become 43 characters. The same key always yields the same text, which keeps the
        // tenant value stable for that key.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest(assertionPrivateKey().getEncoded()));
    }

    // The configured key id, else the kid of a JWK key, else empty.
    public String assertionKeyId() {
        // Reads the key setting on every call instead of using private_key, because only JWK text
        // carries a kid. A PEM key yields empty, which buildPrivateKeyJwtAssertion refuses. A
        // decryption failure is ignored and the raw text is inspected instead.
        String kid = config.getProperty("oauth_jwt_kid", "").trim();
        if(!kid.equals(""))
            return kid;
        String key = config.getProperty("oauth_jwt_private_key", "");
        try {
            if(!key.equals(""))
                key = Common.encryptDecrypt(key, false);
        } catch (Exception e) {
        }
        return JwtSecurityHelper.isJwk(key) ? JwtSecurityHelper.jwkString(key, "kid") : "";
    }

    // Client assertion that names its key by kid, where the certificate grant uses x5t instead.
    //
    // A missing kid is refused here rather than left for the provider to answer with an unclear error.
    public String buildPrivateKeyJwtAssertion(String token_url) throws Exception {
        // Adds kid and the algorithm to the shared client-assertion settings; a failure inside the
        // signer is rethrown with its message appended.
        Properties jwt_config = clientAssertionConfig(token_url);
        String kid = assertionKeyId();
        if(kid.equals(""))
            throw new Exception("Error OAUTH: Key ID is missing! Enter the key id the provider knows this key by, or paste a JWK that carries its own kid.");
        jwt_config.put("kid", kid);
        jwt_config.put("algorithm", assertionAlgorithm());
        try {
            return SecurityTokenService.buildJwtAssertion(jwt_config);
        } catch (Exception e) {
            throw new Exception("Error OAUTH: JWT Error: Could not build the client assertation. " + e);
        }
    }

    // The configured algorithm, else the alg of a JWK key, else RS256.
    public String assertionAlgorithm() {
        // Example: with no algorithm configured and a PEM key, the result is RS256; a JWK carrying
        // alg ES256 gives ES256. A decryption failure is ignored, as in assertionKeyId.
        String alg = config.getProperty("oauth_jwt_algorithm", "").trim();
        if(!alg.equals(""))
            return alg;
        String key = config.getProperty("oauth_jwt_private_key", "");
        try {
            if(!key.equals(""))
                key = Common.encryptDecrypt(key, false);
        } catch (Exception e) {
        }
        if(JwtSecurityHelper.isJwk(key)) {
            String jwkAlg = JwtSecurityHelper.jwkString(key, "alg");
            if(!jwkAlg.equals(""))
                return jwkAlg;
        }
        return "RS256";
    }

    /**
     * Always uses RS256, whatever oauth_jwt_algorithm says, and names the key by its x5t
     * thumbprint instead of a kid. An empty thumbprint stops the grant before signing.
     */
    public String buildCertAssertion(String token_url) throws Exception {
        Properties jwt_config = clientAssertionConfig(token_url);
        jwt_config.put("algorithm", "RS256");
        // The x5t header comes from the item's configured certificate thumbprint.
        String x5t = certThumbprint();
        if(x5t.equals(""))
            throw new Exception("Error OAUTH: Certificate thumbprint is missing! Copy it from the Azure portal: App registration > Certificates & secrets.");
        jwt_config.put("x5t", x5t);
        try {
            return SecurityTokenService.buildJwtAssertion(jwt_config);
        } catch (Exception e) {
            throw new Exception("Error OAUTH: JWT Error: Could not build the certificate assertation. " + e);
        }
    }

    // The token request for the client-assertion grants: a custom body when it has the assertion slot, else the stock client_assertion body.
    public String buildAssertionTokenRequestBody(String assertion) throws Exception {
        // A custom body without {oauth_jwt_assertion} is passed over for the stock body, since it
        // could not carry the assertion. Placeholders are filled first, which leaves the assertion
        // slot intact, and the URL-encoded assertion then replaces that slot.
        String custom = config.getProperty("oauth_client_credentials_get_access_token_body", "");
        String body = (useCustomAccessTokenBody() && custom.indexOf("{oauth_jwt_assertion}") >= 0)
                ? custom
                : CLIENT_CREDENTIALS_CERT_DEFAULT_BODY;
        body = replace_variables(body);
        return Common.replace_str(body, "{oauth_jwt_assertion}", Common.url_encode(assertion));
    }

    // True for a claim name the grant writes itself.
    public static boolean isReservedClaim(String name) {
        // Wrapping the name in commas makes the match exact. "Exp " and "EXP" match, while "ex" or
        // "is" do not, and null becomes an empty name that never matches.
        return RESERVED_CLAIMS.indexOf("," + (name == null ? "" : name.trim().toLowerCase()) + ",") >= 0;
    }

    // The claims the caller adds - a flat set of properties, or a JSON object.
    //
    // Nothing the caller adds may restate a reserved claim the grant writes during signing.
    public Properties jwtClaims() throws Exception {
        // oauth_jwt_claims may be a Properties object, blank, or JSON text, and every value has
        // its placeholders filled. A reserved name throws at once rather than being skipped. After
        // the caller's claims, addProviderClaims may add scope or box_sub_type. Returns null
        // instead of an empty set, so buildJwtAssertion then adds no claims entry.
        Properties claims = new Properties();
        Object raw = config.get("oauth_jwt_claims");
        if(raw instanceof Properties) {
            Enumeration<?> keys = ((Properties)raw).keys();
            while(keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                if(isReservedClaim(key))
                    throw new Exception("Error OAUTH: The claim \"" + key + "\" is set by the grant itself and cannot be overridden.");
                claims.put(key, replace_variables(((Properties)raw).getProperty(key, "")));
            }
        } else if(raw == null || raw.toString().trim().equals("")) {
            // nothing was typed, so there is nothing to parse and nothing to refuse
        } else {
            String json = raw.toString().trim();
            Object parsed = JSONValue.parse(json);
            if(!(parsed instanceof JSONObject))
                throw new Exception("Error OAUTH: JWT claims must be a JSON object, for example {\"scope\":\"{oauth_scopes}\"}");
            Iterator<?> it = ((JSONObject)parsed).entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<?,?> e = (Map.Entry<?,?>)it.next();
                // JSON null values are dropped before the reserved-name check, so {"exp":null}
                // passes without an error.
                if(e.getValue() == null)
                    continue;
                if(isReservedClaim("" + e.getKey()))
                    throw new Exception("Error OAUTH: The claim \"" + e.getKey() + "\" is set by the grant itself and cannot be overridden.");
                claims.put("" + e.getKey(), replace_variables("" + e.getValue()));
            }
        }
        addProviderClaims(claims);
        return claims.size() == 0 ? null : claims;
    }

    // Adds the claims a provider needs when they are not already set, chosen by the audience (or else the token endpoint URL).
    public void addProviderClaims(Properties claims) {
        // The audience wins over the token URL as the target, and both are tested as lowercased
        // substrings. scope is added only when oauth_scopes is non-blank and no scope claim exists
        // yet, and box_sub_type never replaces one the caller gave.
        String target = config.getProperty("oauth_jwt_audience", "").trim();
        if(target.equals(""))
            target = config.getProperty("oauth_token_endpoint_url", "").trim();
        target = target.toLowerCase();

        String scopes = config.getProperty("oauth_scopes", "").trim();
        if(target.indexOf("googleapis.com") >= 0 && !claims.containsKey("scope") && !scopes.equals(""))
            claims.put("scope", scopes);
        // Box wants box_sub_type; enterprise unless set otherwise.
        if(target.indexOf("api.box.com") >= 0 && !claims.containsKey("box_sub_type"))
            claims.put("box_sub_type", "enterprise");
    }

    // The stock token request for the JWT assertion grant; Box also wants the client id and secret.
    public String defaultJwtTokenRequestBody() {
        // Uses the same target choice as addProviderClaims, so the claims and the body agree on
        // the provider.
        String target = config.getProperty("oauth_jwt_audience", "").trim();
        if(target.equals(""))
            target = config.getProperty("oauth_token_endpoint_url", "").trim();
        if(target.toLowerCase().indexOf("api.box.com") >= 0)
            return JWT_ASSERTION_BOX_BODY;
        return JWT_ASSERTION_DEFAULT_BODY;
    }

    // Same shape as useCustomAccessTokenBody(): a stored stock body does not count as custom.
    public boolean useCustomJwtTokenRequestBody() {
        // Example: an empty flag with a body equal to JWT_ASSERTION_BOX_BODY gives false, so the
        // stock body is chosen again from the target.
        String flag = config.getProperty("oauth_jwt_custom_token_request_body", "").trim();
        String body = config.getProperty("oauth_jwt_get_access_token_body", "").trim();
        if(flag.equalsIgnoreCase("false"))
            return false;
        if(body.equals("") || body.equals(JWT_ASSERTION_DEFAULT_BODY) || body.equals(JWT_ASSERTION_BOX_BODY))
            return false;
        return true;
    }

    public String buildJwtTokenRequestBody(String assertion) throws Exception {
        // A custom body counts only when it has the assertion slot. The assertion is then inserted
        // without URL encoding; a compact JWT uses only base64url characters and dots, which need
        // no encoding in a form body.
        String custom = config.getProperty("oauth_jwt_get_access_token_body", "");
        String body = (useCustomJwtTokenRequestBody() && custom.indexOf("{oauth_jwt_assertion}") >= 0)
                ? custom
                : defaultJwtTokenRequestBody();
        body = replace_variables(body);
        return Common.replace_str(body, "{oauth_jwt_assertion}", assertion);
    }

    /**
     * Builds the jwt_assertion grant's signed JWT from oauth_jwt_issuer, subject and audience,
     * optional claims and a header key reference. current_time defaults to "false" here, unlike
     * the client-assertion paths. The algorithm is passed as configured, possibly empty, without
     * the fallbacks of assertionAlgorithm.
     */
    public String buildJwtAssertion() throws Exception{
        String assertation = "";
        Properties jwt_config = new Properties();
        jwt_config.put("issuer", config.getProperty("oauth_jwt_issuer", ""));
        jwt_config.put("subject", config.getProperty("oauth_jwt_subject", ""));
        jwt_config.put("audience", config.getProperty("oauth_jwt_audience", ""));
        jwt_config.put("exp", "0.75");
        Properties jwt_claims = jwtClaims();
        if(jwt_claims != null)
            jwt_config.put("claims", jwt_claims);

        jwt_config.put("jwt_id", "64");
        jwt_config.put("current_time", config.getProperty("oauth_jwt_current_time", "false"));
        jwt_config.put("algorithm", config.getProperty("oauth_jwt_algorithm", ""));
        jwt_config.put("typ", "JWT");

        // Header key reference: a configured kid first, then the configured certificate thumbprint, then the certificate from the JKS.
        String jwt_kid = config.getProperty("oauth_jwt_kid", "").trim();
        if(!jwt_kid.equals("")) {
            jwt_config.put("kid", jwt_kid);
        } else if(!certThumbprint().equals("")) {
            jwt_config.put("x5t", certThumbprint());
        } else if(!config.getProperty("oauth_jwt_jks_path", "").equals("")) {
            // The JKS certificate is loaded once. Its thumbprint goes into the header as x5t, and
            // its base64 DER bytes go in as the single x5c entry.
            if(cert == null)
                cert = JwtSecurityHelper.load_cert(config.getProperty("oauth_jwt_jks_path", ""), config.getProperty("oauth_jwt_jks_pass", ""), config.getProperty("oauth_jwt_jks_alias", ""));
            jwt_config.put("x5t", JwtSecurityHelper.x5tThumbprint(cert));
            Vector<String> x5cVector = new Vector<>();
            x5cVector.add(java.util.Base64.getEncoder().encodeToString(cert.getEncoded()));
            jwt_config.put("x5c", x5cVector);
        } else {
            // Reached only when oauth_jwt_kid is blank, so kid carries that blank value untrimmed.
            jwt_config.put("kid", config.getProperty("oauth_jwt_kid", ""));
        }

        String oauth_jwt_private_key = config.getProperty("oauth_jwt_private_key", "");
        try{
            if(!oauth_jwt_private_key.equals(""))
                oauth_jwt_private_key = Common.encryptDecrypt(oauth_jwt_private_key, false);
        }catch(Exception e){
            // the value is not encrypted at all
        }
        // Keep the parsed key, as the certificate above is kept.
        if(private_key == null)
            private_key = JwtSecurityHelper.loadPrivateKey(oauth_jwt_private_key, config.getProperty("oauth_jwt_private_key_pass", ""));
        jwt_config.put("key", private_key);

        try{
            // Signing failures are rethrown with the cause's text appended.
            assertation = SecurityTokenService.buildJwtAssertion(jwt_config);
        }catch(Exception e){
            throw new Exception("Error OAUTH: JWT Error: Could not build the assertation for JWT. " + e);
        }

        return assertation;
    }

    /**
     * Turns a compact connection string into a logged-in client. Returns null when the gate at the
     * top does not pass or when the string matches none of the three forms. A
     * {connect_start}…{connect_end} string with protocol OAUTH is parsed as a VRL whose settings,
     * user and password become the new client's config before login. The two VM lookup forms set
     * their URL-decoded inputs and the grant type, then log in with empty credentials.
     */
    public static GenericClient getClient(String oauth) throws Exception {
        if(Common.V() >= 12 || System.getProperty("branevik.v12_beta", "false").equals("true")){
            // The whole string is VRL-decoded first, so the markers and the "~" separators are
            // tested on the decoded text.
            oauth = VRL.vrlDecode(oauth.trim());
            if(oauth.startsWith("{connect_start}") && oauth.endsWith("{connect_end}") && new VRL(oauth).getProtocol().toUpperCase().equals("OAUTH")) {
                VRL vrl = new VRL(oauth);
                GenericClient c = Common.getClient(vrl.toString(), "OAuth", new Vector<>());
                Properties configs = vrl.getConfig();
                configs.put("username", vrl.getUsername());
                configs.put("password", vrl.getPassword());
                c.setConfigObj(configs);
                c.login(vrl.getUsername(), vrl.getPassword(), "");
                return c;
            }else if(oauth.startsWith("{azure_vm_lookup}") && oauth.contains("~")){
                String url = "oauth://azure_vm_lookup/";
                OAuthClient c = (OAuthClient)Common.getClient(url, "OAuth", new Vector<>());
                if(oauth.contains("~")){
                    // Example: "{azure_vm_lookup}~res~id" splits into three parts; index 1 becomes
                    // azure_vm_resource and index 2 becomes azure_vm_client_id. With only two
                    // parts, the client id stays unset.
                    String[] azure_vm = oauth.split("~");
                    c.setConfig("azure_vm_resource", Common.url_decode(azure_vm[1]));
                    if(azure_vm.length >= 3) {
                        c.setConfig("azure_vm_client_id", Common.url_decode(azure_vm[2]));
                    }
                }
                c.setConfig("oauth_grant_type", "azure_vm_lookup");
                c.login("", "", "");
                return c;
            }else if(oauth.startsWith("{google_vm_lookup}") && oauth.contains("~")){
                String url = "oauth://google_vm_lookup/";
                OAuthClient c = (OAuthClient)Common.getClient(url, "OAuth", new Vector<>());
                if(oauth.contains("~")) {
                    // Only the part after the first "~" is used as the scopes; any further "~"
                    // parts are ignored.
                    c.setConfig("google_vm_scopes", Common.url_decode(oauth.split("~")[1]));
                }
                c.setConfig("oauth_grant_type", "google_vm_lookup");
                c.login("", "", "");
                return c;
            }
        }
        return null;
    }
}
