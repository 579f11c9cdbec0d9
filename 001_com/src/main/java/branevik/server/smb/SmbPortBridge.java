/*
 * Keeps one shared SMB setup for each listening address and port, and starts a separate SmbServer
 * engine for every accepted socket. forPort looks up the bridge in the static table, or rebuilds
 * it, by comparing the stored item and a settings signature. serve then wraps the port's user
 * registry and a per-connection share registry in the owning session's checks, and hands the
 * socket to a new engine. Every engine stays in engines until release stops it. shutdown, reached
 * from a rebuild or from stopPort, closes the port's sessions and releases whatever engines are
 * left. All changes to the table happen under a lock on bridges.
 */
package branevik.server.smb;

import branevik.handlers.Log;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.engine.ServerConnection;
import net.garnolia.server.share.SmbShareDef;
import net.garnolia.server.share.SmbShareRegistry;

/**
* One bridge per SMB server item (ip and port).
*
* Holds the config and the user registry for the port, plus every engine currently
* serving a connection. If the settings change, the bridge is rebuilt when it is next
* asked for, and the sessions that were using the old one are closed.
*/
public class SmbPortBridge {

/**
 * Bridges keyed by the key_for value; this table is only read or changed inside
 * synchronized(bridges).
 */
private static Hashtable bridges = new Hashtable();

/**
 * The exact Properties object the bridge was built from; forPort compares it by identity, not by
 * its contents.
 */
Properties server_item = null;

// The port plus the ip, so two SMB items on different addresses don't share a key.
String key = "";

// Snapshot of every setting that went into building the config, so a later change can be seen.
String signature = "";

/**
 * Built once in the constructor and shared by every engine this bridge starts.
 */
SmbServerConfig config = null;

// Shared by every engine on the port, so they all hold the same accounts.
CrushSmbUserRegistry users = null;

// Every engine serving a connection on the port right now.
Vector engines = new Vector();

/**
 * If building the registry or the config throws, the object is never constructed, so forPort
 * stores nothing for the key.
 */
private SmbPortBridge(Properties server_item) throws Exception{
    this.server_item = server_item;
    this.key = key_for(server_item);
    this.signature = signature_for(server_item);
    users = new CrushSmbUserRegistry(server_item);
    config = build_config(server_item);
    Log.log("SERVER", 0, "SMB engine ready on " + key + " (" + config.minDialect() + " to " + config.maxDialect() + ", signing " + (config.signingRequired() ? "required" : (config.signingEnabled() ? "offered" : "off")) + ", encryption " + (config.encryptionRequired() ? "required" : (config.encryptionEnabled() ? "offered" : "off")) + "). Users still need smb:0 in their allowed_protocols before any of them can log in.");
}

private static String key_for(Properties server_item){
    // Missing values fall back to "lookup" and "445", so an item with neither set gets the key
    // "lookup:445".
    return server_item.getProperty("ip", "lookup") + ":" + server_item.getProperty("port", "445");
}

// Everything the config is built from, joined up. If two reads of this give different
// answers, the settings changed and the port has to be rebuilt.
private static String signature_for(Properties server_item){
    StringBuffer sb = new StringBuffer();
    String[] keys = new String[]{"linkedServer", "smb_share_name", "smb_shares", "smb_read_only", "smb_require_encryption", "smb_min_dialect", "smb_max_dialect", "smb_smb1_negotiate", "smb_signing_enabled", "smb_signing_required", "smb_encryption_enabled", "smb_encryption_required", "smb_max_connections", "smb_max_sessions_per_connection", "smb_max_trees_per_session", "smb_max_open_files_per_session", "smb_request_timeout_secs", "smb_max_read_size", "smb_max_write_size", "smb_max_transact_size", "smb_netbios_name", "smb_netbios_domain", "smb_dns_name", "smb_dns_domain", "smb_allow_guest", "smb_allow_anonymous"};
    for(int x = 0; x < keys.length; x++){
        // Each setting is written as name=value| with absent ones left empty, so a setting going
        // from unset to set also changes the string, e.g. smb_read_only=| becoming
        // smb_read_only=true|. Port and ip are not listed because they already form the key.
        sb.append(keys[x]).append("=").append(server_item.getProperty(keys[x], "")).append("|");
    }
    return sb.toString();
}

/**
* The bridge for this port, built if there isn't one yet.
*/
public static SmbPortBridge forPort(Properties server_item) throws Exception{
    synchronized(bridges){
        String key = key_for(server_item);
        SmbPortBridge b = (SmbPortBridge)bridges.get(key);
        // The bridge holds on to the Properties it was built with, so the same item
        // and the same settings means nothing has changed. A new item or changed
        // settings need a new bridge.
        if(b==null || b.server_item!=server_item || !b.signature.equals(signature_for(server_item))){
            if(b!=null){
                Log.log("SERVER", 0, "SMB settings changed on " + key + "; rebuilding and dropping its connections.");
                // The old bridge is shut down before the new one replaces it, so its sessions and
                // engines stop under the settings they started with.
                b.shutdown();
            }
            b = new SmbPortBridge(server_item);
            bridges.put(key, b);
        }
        return(b);
    }
}

/**
* Called when the port is shut down or restarted.
*/
public static void stopPort(Properties server_item){
    synchronized(bridges){
        // Removing the entry first means a later forPort for the same item builds a fresh bridge.
        SmbPortBridge b = (SmbPortBridge)bridges.remove(key_for(server_item));
        if(b!=null) b.shutdown();
    }
}

/**
* @return
*     an engine connection running on the given socket, with its shares and accounts
*     tied to the owning session.
* @throws Exception
*     if the engine can not be started
*/
public ServerConnection serve(Socket sock, ServerSessionSMB owner) throws Exception{
    // Both of these are told who the connection belongs to, so neither of them can be
    // asking about a user on somebody else's socket.
    SmbShareRegistry shares = new AuthorisedShares(newShareRegistry(owner), owner);
    SmbUserRegistry accounts = new LoginDrivingUsers(users, owner);
    // Each socket gets its own engine, built on the config shared by the whole port.
    SmbServer engine = new SmbServer(config, shares, accounts);
    // Added before the socket is served, so from this point a shutdown will also stop it.
    engines.addElement(engine);
    owner.engine = engine;
    ServerConnection c = null;
    try{
        c = engine.serveSocket(sock);
    }finally{
        // If it never started, nothing else will stop it, so it has to be released now.
        if(c==null) release(engine);
    }
    return(c);
}

// One registry per connection, not one for the port.
private CrushSmbShareRegistry newShareRegistry(ServerSessionSMB owner){
    return(new CrushSmbShareRegistry(owner.getSession(), server_item));
}

/**
* Takes the engine out of the list and stops it.
*/
public void release(SmbServer engine){
    // A null engine is ignored. A failure in stop is logged at level 2 rather than thrown, so
    // callers such as the shutdown loop keep going.
    if(engine==null) return;
    engines.removeElement(engine);
    try{
        engine.stop();
    }catch(Exception e){
        Log.log("SERVER", 2, "" + e);
    }
}

public CrushSmbUserRegistry userRegistry(){
    return(users);
}

public SmbServerConfig config(){
    return(config);
}

// Hang up the sessions for the old config, then stop every engine still running.
private void shutdown(){
    // A failure while closing sessions is only logged, and the engines are still released. Each
    // release removes the first engine from the list, so the loop ends once the list is empty.
    try{
        ServerSessionSMB.close_sessions_for(server_item);
    }catch(Exception e){
        Log.log("SERVER", 2, "" + e);
    }
    while(engines.size()>0) release((SmbServer)engines.elementAt(0));
}

private SmbServerConfig build_config(Properties server_item) throws Exception{
    // Starts from the library defaults and overrides each value from server_item, using the
    // fallbacks given here when a setting is blank or unreadable.
    SmbServerConfig c = SmbServerConfig.defaults();
    c.port(num(server_item, "port", 445));
    c.smb1NegotiateEnabled(bool(server_item, "smb_smb1_negotiate", true));
    c.minDialect(dialect(server_item.getProperty("smb_min_dialect", ""), Smb2Dialect.SMB_2_0_2));
    c.maxDialect(dialect(server_item.getProperty("smb_max_dialect", ""), Smb2Dialect.SMB_3_1_1));
    c.signingEnabled(bool(server_item, "smb_signing_enabled", true));
    c.signingRequired(bool(server_item, "smb_signing_required", false));
    c.encryptionEnabled(bool(server_item, "smb_encryption_enabled", true));
    c.encryptionRequired(bool(server_item, "smb_encryption_required", false));
    c.maxConnections(num(server_item, "smb_max_connections", 64));
    c.maxSessionsPerConnection(num(server_item, "smb_max_sessions_per_connection", 16));
    c.maxTreesPerSession(num(server_item, "smb_max_trees_per_session", 64));
    c.maxOpenFilesPerSession(num(server_item, "smb_max_open_files_per_session", 4096));
    // Setting is in seconds, the engine wants milliseconds.
    c.requestTimeoutMs(num(server_item, "smb_request_timeout_secs", 60) * 1000);
    // No idle timeout.
    c.idleTimeoutMs(0);
    c.maxReadSize(num(server_item, "smb_max_read_size", 1048576));
    c.maxWriteSize(num(server_item, "smb_max_write_size", 1048576));
    c.maxTransactSize(num(server_item, "smb_max_transact_size", 1048576));
    String s = null;
    // A name is only set when it is given; a blank one keeps whatever defaults() supplied.
    s = server_item.getProperty("smb_netbios_name", "");
    if(!s.equals("")) c.netbiosName(s);
    s = server_item.getProperty("smb_netbios_domain", "");
    if(!s.equals("")) c.netbiosDomain(s);
    s = server_item.getProperty("smb_dns_name", "");
    if(!s.equals("")) c.dnsName(s);
    s = server_item.getProperty("smb_dns_domain", "");
    if(!s.equals("")) c.dnsDomain(s);
    c.tcpNoDelay(true);
    // Runs after every setter so it sees the whole config; if it throws, the constructor fails and
    // no bridge is stored.
    c.validate();
    return(c);
}

/**
 * Only a case-insensitive "true" gives true. A blank value gives the fallback, and anything else,
 * such as "yes" or "1", gives false.
 */
private static boolean bool(Properties server_item, String key, boolean fallback){
    String s = server_item.getProperty(key, "");
    if(s.equals("")) return(fallback);
    return(s.equalsIgnoreCase("true"));
}

/**
 * Blank or non-numeric values give the fallback: " 30 " is trimmed to 30, while "abc" makes
 * parseInt throw and returns the fallback.
 */
private static int num(Properties server_item, String key, int fallback){
    try{
        String s = server_item.getProperty(key, "");
        if(s.equals("")) return(fallback);
        return(Integer.parseInt(s.trim()));
    }catch(Exception e){
        return(fallback);
    }
}

// Takes a dialect the way a person would write it - "3.1.1", "SMB 3.1.1", "smb_3_1_1" -
// rather than only the enum's own name.
private static Smb2Dialect dialect(String s, Smb2Dialect fallback){
    // Example: "SMB 3.1.1" becomes "SMB_3_1_1", loses its prefix to become "3_1_1", and matches
    // SMB_3_1_1 once that name's own prefix is removed.
    if(s==null || s.trim().equals("")) return(fallback);
    String want = s.trim().toUpperCase().replace('.', '_').replace(' ', '_');
    if(want.startsWith("SMB_")) want = want.substring(4);
    Smb2Dialect[] all = Smb2Dialect.values();
    for(int x = 0; x < all.length; x++){
        String name = all[x].name();
        if(name.startsWith("SMB_")) name = name.substring(4);
        if(name.equals(want)) return(all[x]);
        // A second comparison ignores underscores, so "311" also matches 3_1_1.
        if(name.replace("_", "").equals(want.replace("_", ""))) return(all[x]);
    }
    // An unknown name is logged and the fallback is used, rather than failing the whole config.
    Log.log("SERVER", 0, "SMB: '" + s + "' is not a dialect this server knows; using " + fallback + ".");
    return(fallback);
}

/**
* Reports each login attempt to the owning session, and logs a verified user in to
* BraneVik before the engine accepts him.
*/
static class LoginDrivingUsers implements SmbUserRegistry{

private CrushSmbUserRegistry delegate = null;
private ServerSessionSMB owner = null;

LoginDrivingUsers(CrushSmbUserRegistry delegate, ServerSessionSMB owner){
    this.delegate = delegate;
    this.owner = owner;
}

@Override
public byte[] ntHash(String domain, String username){
    // A refused connection gets no hash for anybody, the same answer as an unknown user.
    if(owner.isRefused()) return(null);
    // Every username tried is reported to the owner before the hash is looked up, so unknown users
    // are reported too.
    owner.noteAuthAttempt(username);
    return(delegate.ntHash(domain, username));
}

@Override
public SmbPrincipal principal(String domain, String username){
    // Reported before the delegate is asked, so the owner hears of the verification even if the
    // delegate then gives no principal.
    owner.noteAuthVerified();
    // The BraneVik login below uses the principal's username, not the name the client sent.
    SmbPrincipal p = delegate.principal(domain, username);
    if(p==null) return(null);
    // If the BraneVik login is refused, the user gets no principal and so no share.
    if(!owner.crushLogin(domain, p.username())) return(null);
    return(p);
}

@Override
public boolean allowAnonymous(){
    // Guest and anonymous policy is left entirely to the shared registry.
    return(delegate.allowAnonymous());
}

@Override
public boolean allowGuest(){
    return(delegate.allowGuest());
}

}

/**
* Only hands out shares to a principal the owning session has authorised.
*/
static class AuthorisedShares implements SmbShareRegistry{

private CrushSmbShareRegistry delegate = null;
private ServerSessionSMB owner = null;

AuthorisedShares(CrushSmbShareRegistry delegate, ServerSessionSMB owner){
    this.delegate = delegate;
    this.owner = owner;
}

@Override
public SmbShareDef lookup(String shareName, SmbPrincipal principal){
    // A principal the owner hasn't authorised gets null, the same answer as for a share that
    // doesn't exist.
    if(!owner.isAuthorized(principal)) return(null);
    return(delegate.lookup(shareName, principal));
}

@Override
public List<SmbShareDef> list(SmbPrincipal principal){
    // An unauthorised principal gets an empty list rather than null.
    if(!owner.isAuthorized(principal)) return(new ArrayList<SmbShareDef>());
    return(delegate.list(principal));
}

}

}
