package branevik.server.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.LIST_handler;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbVolumeInfo;

/**
 * Exposes a BraneVik user's VFS as an SMB share.
 * <p>
 * SMB paths carry no leading slash ({@code "a\\b"}, {@code ""} for the root) while VFS paths do
 * ({@code "/a/b/"}). Conversion goes through {@link #toVfsPath} and {@link #normalize}.
 * Access rights and filters reuse the {@code SessionCrush} checks ({@code check_access_privs},
 * {@code filter_check}).
 */
public class CrushSmbFileSystem implements SmbFileSystem {

    /** One lock object per session, shared by every filesystem of that session. */
    private static WeakHashMap<SessionCrush, Object> session_locks = new WeakHashMap<SessionCrush, Object>();

    /** Recursion limit for case correction. */
    private static final int MAX_PATH_DEPTH = 256;

    /** Percent escapes are refused in SMB names. */
    private static final Pattern PCT_ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");

    public SessionCrush thisSession = null;
    public String shareName = "";

    /** Serializes access to the session; shared by every filesystem of the same session. */
    public Object sessionLock = null;

    /** The lowercased asked path as the key, the case-correct path as the value. */
    private LinkedHashMap case_cache = new LinkedHashMap();

    /**
     * When true, each listed entry writes a (DIR_LIST) line to the session log. Read once at
     * construction from write_session_logs and log_allow_str.
     */
    private boolean log_dir_listings = false;

    private SmbVolumeInfo volume_cache = null;
    private long volume_cache_stamp = 0;

    public CrushSmbFileSystem(SessionCrush thisSession, String shareName) {
        this.thisSession = thisSession;
        this.shareName = shareName != null ? shareName : "";
        this.sessionLock = lockFor(thisSession);
        try {
            this.log_dir_listings = ServerStatus.BG("write_session_logs") && ServerStatus.SG("log_allow_str").indexOf("(DIR_LIST)") >= 0;
        } catch (Exception e) {
            this.log_dir_listings = false;
        }
    }

    /** Shared by every filesystem instance of a session. */
    public static Object lockFor(SessionCrush s) {
        if (s == null)
            return new Object();
        synchronized (session_locks) {
            Object lock = session_locks.get(s);
            if (lock == null) {
                lock = new Object();
                session_locks.put(s, lock);
            }
            return lock;
        }
    }

    public SmbNodeInfo stat(String path) throws IOException {
        thisSession.count_command("SMB");
        String smb = normalize(path);
        if (smb.equals(""))
            return rootInfo();
        try {
            synchronized (sessionLock) {
                Resolved r = resolve(smb);
                if (r == null || !visible(r.item))
                    r = null;
                refuseInvalid(smb, r);
                if (r == null)
                    return null;
                return toNodeInfo(r.item, SmbPaths.name(r.smbPath), r.vfsPath);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            return null;
        }
    }

    public List<SmbNodeInfo> list(String path, String pattern) throws IOException {
        thisSession.count_command("SMB");
        String smb = normalize(path);
        Vector raw = new Vector();
        String vfsDir = null;
        try {
            synchronized (sessionLock) {
                Resolved r = null;
                if (smb.equals("")) {
                    vfsDir = toVfsPath("", true);
                } else {
                    r = resolve(smb);
                    if (r == null || !visible(r.item))
                        throw new NoSuchFileException(path);
                    if (!r.item.getProperty("type", "DIR").equalsIgnoreCase("DIR"))
                        throw SmbServerException.notADirectory(path);
                    vfsDir = r.vfsPath.endsWith("/") ? r.vfsPath : r.vfsPath + "/";
                }
                thisSession.uiPUT("the_command", "LIST");
                thisSession.uiPUT("the_command_data", vfsDir);
                thisSession.uiPUT("current_dir", vfsDir);
                thisSession.uVFS.getListing(raw, vfsDir);
                Properties p = new Properties();
                p.put("listing", raw);
                thisSession.runPlugin("list", p); // plugins may change the listing
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Listing failed: " + path);
        }

        ArrayList<SmbNodeInfo> out = new ArrayList<SmbNodeInfo>();
        for (int x = 0; x < raw.size(); x++) {
            Properties item = (Properties) raw.elementAt(x);
            String name = item.getProperty("name", "");
            if (name.equals("") || name.equals(".") || name.equals("..") || item.getProperty("hide_smb", "false").equals("true"))
                continue;
            try {
                synchronized (sessionLock) {
                    if (!LIST_handler.checkName(item, thisSession, false, false))
                        continue;
                }
            } catch (Exception e) {
                Log.log("SMB_SERVER", 1, e);
                continue;
            }
            String shown = SessionCrush.listName(item);
            if (SmbFileSystem.matches(shown, pattern)) {
                if (log_dir_listings)
                    thisSession.add_log_formatted(vfsDir + name, "DIR_LIST");
                out.add(toNodeInfo(item, shown, vfsDir + name));
            }
        }
        Collections.sort(out, new Comparator<SmbNodeInfo>() {
            public int compare(SmbNodeInfo a, SmbNodeInfo b) {
                String n1 = a.name();
                String n2 = b.name();
                int i = n1.compareToIgnoreCase(n2);
                return i != 0 ? i : n1.compareTo(n2);
            }
        });
        return out;
    }

    public SmbOpenFile open(SmbOpenRequest request) throws IOException {
        String smb = normalize(request.path());
        if (smb.equals("")) { // the share root is always a directory
            if (request.mustCreate())
                throw new FileAlreadyExistsException("");
            if (request.wantsFile())
                throw SmbServerException.isADirectory("");
            return new CrushSmbOpenFile(this, "", toVfsPath("", true), null, true, false, false);
        }
        try {
            synchronized (sessionLock) {
                Resolved r = resolve(smb);
                if (r == null || !visible(r.item))
                    r = null; // hidden items behave like missing ones
                refuseInvalid(smb, r);
                boolean exists = (r != null);
                boolean isDir = exists && r.item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
                boolean created = false;
                if (exists && request.mustCreate())
                    throw new FileAlreadyExistsException(smb);
                if (!exists && !request.createsIfMissing())
                    throw new NoSuchFileException(smb);
                if (exists && request.wantsDirectory() && !isDir)
                    throw SmbServerException.notADirectory(smb);
                if (exists && request.wantsFile() && isDir)
                    throw SmbServerException.isADirectory(smb);

                if (!exists) {
                    String parentSmb = SmbPaths.parent(smb);
                    String parentVfs;
                    if (parentSmb.equals("")) {
                        parentVfs = toVfsPath("", true);
                    } else {
                        Resolved pr = resolve(parentSmb);
                        if (pr == null || !visible(pr.item) || !pr.item.getProperty("type", "FILE").equalsIgnoreCase("DIR"))
                            throw SmbServerException.pathNotFound(smb);
                        parentVfs = pr.vfsPath.endsWith("/") ? pr.vfsPath : pr.vfsPath + "/";
                        smb = SmbPaths.join(pr.smbPath, SmbPaths.name(smb)); // use the parent's real case
                    }

                    if (request.wantsDirectory()) {
                        mkdir(smb);
                        isDir = true;
                    } else {
                        createEmptyFile(smb, parentVfs);
                        isDir = false;
                    }
                    r = resolve(smb);
                    if (r == null)
                        throw new IOException("Created node vanished: " + smb);
                    created = true;
                } else {
                    smb = r.smbPath; // use the real case
                }

                String vfsPath = r.vfsPath;
                boolean canRead = isDir;
                boolean canWrite = false;
                if (!isDir) {
                    canRead = checkRead(vfsPath, r.item, 0);
                    canWrite = checkWrite(vfsPath, r.item);
                }
                int access = request.desiredAccess();
                boolean demandsRead = ((access & 1) != 0); // FILE_READ_DATA
                boolean demandsWrite = ((access & 6) != 0); // FILE_WRITE_DATA | FILE_APPEND_DATA
                try {
                    if (demandsRead && !canRead)
                        throw SmbServerException.accessDenied(smb);
                    if (!isDir && (demandsWrite || request.truncates()) && !canWrite)
                        throw SmbServerException.accessDenied(smb);
                    if (request.wantsDelete() && !checkDelete(vfsPath, r.item, isDir))
                        throw SmbServerException.accessDenied(smb);
                } catch (Exception gate) {
                    if (created)
                        undoCreate(smb, isDir); // a refused open leaves no new node behind
                    throw gate;
                }

                if (exists && !isDir && request.truncates()) {
                    truncate(r, 0);
                    Resolved fresh = resolve(smb);
                    if (fresh != null)
                        r = fresh;
                }

                return new CrushSmbOpenFile(this, smb, vfsPath, r.item, isDir, canRead, canWrite);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Open failed: " + smb);
        }
    }

    public void mkdir(String path) throws IOException {
        thisSession.count_command("SMB");
        String smb = normalize(path);
        if (smb.equals(""))
            throw new FileAlreadyExistsException("");
        String vfs = toVfsPath(smb, true);
        try {
            synchronized (sessionLock) {
                refuseInvalidNew(smb, true);
                thisSession.uiPUT("the_command_data", vfs);
                thisSession.uiPUT("current_dir", parentVfsOf(vfs));
                String err = thisSession.do_MKD(false, vfs);
                forget(smb);
                if (!err.equals(""))
                    throw mapError(err, smb);
                thisSession.uVFS.reset();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Make directory failed: " + smb);
        }
    }

    public void delete(String path, boolean directory) throws IOException {
        thisSession.count_command("SMB");
        deleteNoCount(path, directory);
    }

    /** Same as delete() without counting the command; also used to roll back a refused open. */
    private void deleteNoCount(String path, boolean directory) throws IOException {
        String smb = normalize(path);
        if (smb.equals(""))
            throw SmbServerException.accessDenied("");
        try {
            synchronized (sessionLock) {
                Resolved r = resolve(smb);
                if (r == null || !visible(r.item))
                    r = null;
                refuseInvalid(smb, r); // a hidden item behaves like a missing one
                if (r == null)
                    throw new NoSuchFileException(smb);
                boolean isDir = r.item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
                if (directory && !isDir)
                    throw SmbServerException.notADirectory(smb);
                if (!directory && isDir)
                    throw SmbServerException.isADirectory(smb);
                thisSession.uiPUT("current_dir", parentVfsOf(r.vfsPath));
                String err;
                if (isDir) {
                    thisSession.uiPUT("the_command_data", "");
                    err = thisSession.do_RMD(r.vfsPath.endsWith("/") ? r.vfsPath : r.vfsPath + "/");
                } else {
                    thisSession.uiPUT("the_command_data", r.vfsPath);
                    err = thisSession.do_DELE(false, r.vfsPath);
                }
                forget(smb);
                if (!err.equals(""))
                    throw mapError(err, smb);
                thisSession.uVFS.reset();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Delete failed: " + smb);
        }
    }

    public void rename(String from, String to, boolean replaceExisting) throws IOException {
        thisSession.count_command("SMB");
        String src = normalize(from);
        String dst = normalize(to);
        if (src.equals("") || dst.equals(""))
            throw SmbServerException.accessDenied(src);
        try {
            synchronized (sessionLock) {
                Resolved r = resolve(src);
                if (r == null || !visible(r.item))
                    r = null;
                refuseInvalid(src, r);
                if (r == null)
                    throw new NoSuchFileException(src);
                boolean isDir = r.item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
                String dstVfs = toVfsPath(dst, isDir);
                refuseInvalidNew(dst, isDir);
                Resolved existing = resolve(dst);
                // rename to a case-changed name resolves onto the source's own item.
                if (existing != null && existing.vfsPath.equalsIgnoreCase(r.vfsPath) && !listedExactly(parentVfsOf(r.vfsPath), SmbPaths.name(dst)))
                    existing = null;

                if (existing != null && !replaceExisting)
                    throw new FileAlreadyExistsException(dst);
                if (existing != null && existing.item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) {
                    Vector v = new Vector();
                    thisSession.uVFS.getListing(v, existing.vfsPath.endsWith("/") ? existing.vfsPath : existing.vfsPath + "/");
                    if (v.size() > 0)
                        throw new DirectoryNotEmptyException(dst);
                }

                thisSession.uiPUT("current_dir", parentVfsOf(r.vfsPath));
                thisSession.uiPUT("the_command_data", r.vfsPath);
                String err = thisSession.do_RNFR(r.vfsPath);
                if (!err.equals("")) {
                    forget(src);
                    throw mapError(err, src);
                }
                thisSession.uiPUT("the_command_data", dstVfs);
                err = thisSession.do_RNTO(replaceExisting && existing != null, r.vfsPath, dstVfs);
                forget(src);
                forget(dst);
                if (!err.equals(""))
                    throw mapError(err, dst);
                thisSession.uVFS.reset();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Rename failed: " + src);
        }
    }

    public SmbVolumeInfo volumeInfo() throws IOException {
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (volume_cache != null && now - volume_cache_stamp < 5000)
                return volume_cache;
        }
        long total, free;
        try {
            synchronized (sessionLock) {
                String root = toVfsPath("", true);
                long available_kb = thisSession.get_quota(root);
                long total_kb = thisSession.get_total_quota(root);
                long used_kb = thisSession.get_quota_used(root);
                if (available_kb == -12345 || total_kb <= 0) { // No quota in effect -> report something large but finite.
                    free = 1L << 40;
                    total = free + (used_kb > 0 ? used_kb * 1024 : 0);
                } else {
                    total = total_kb * 1024;
                    free = available_kb < 0 ? 0 : available_kb * 1024;
                }
            }
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            total = free = 1L << 40;
        }
        long serialNumber = stableId(shareName + ":" + thisSession.uiSG("user_name"));
        SmbVolumeInfo v = new SmbVolumeInfo(shareName, serialNumber, "NTFS", total, free, 4096, false);
        synchronized (this) {
            volume_cache = v;
            volume_cache_stamp = now;
        }
        return v;
    }

    public void close() {
        synchronized (case_cache) {
            case_cache.clear();
        }
        synchronized (this) {
            volume_cache = null;
        }
    }

    /**
     * Normalizes an SMB path. Refuses paths containing NUL characters and paths SmbPaths
     * rejects.
     */
    public String normalize(String smbPath) throws IOException {
        try {
            String p = SmbPaths.normalize(smbPath != null ? smbPath : "");
            if (p.indexOf('\u0000') >= 0)
                throw SmbServerException.invalidName(smbPath);
            return p;
        } catch (IllegalArgumentException e) {
            throw SmbServerException.accessDenied(smbPath);
        }
    }

    /**
     * Maps a root-relative SMB path onto the user's VFS below root_dir, with dots resolved.
     * Paths with percent escapes or paths that leave the root are refused.
     */
    public String toVfsPath(String smbPath, boolean isDir) throws IOException {
        String p = normalize(smbPath);
        if (PCT_ESCAPE.matcher(p).find())
            throw SmbServerException.invalidName(smbPath);
        String root = thisSession.SG("root_dir");
        if (root == null || root.equals(""))
            root = "/";
        if (!root.endsWith("/"))
            root += "/";
        String vfs = root + p.replace('\\', '/');
        vfs = Common.dots(vfs);
        if (isDir && !vfs.endsWith("/"))
            vfs += "/";
        if (!vfs.toUpperCase().startsWith(root.toUpperCase()))
            throw SmbServerException.accessDenied(smbPath);
        return vfs;
    }

    /** True if the parent listing holds an entry with exactly this name. */
    private boolean listedExactly(String parentVfs, String name) throws Exception {
        Vector v = new Vector();
        thisSession.uVFS.getListing(v, parentVfs);
        for (int x = 0; x < v.size(); x++) {
            if (((Properties) v.elementAt(x)).getProperty("name", "").equals(name))
                return true;
        }
        return false;
    }

    /** Parent of a VFS path, kept as a directory path ending in "/". */
    public String parentVfsOf(String vfsPath) {
        String p = vfsPath;
        if (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        String parent = branevik.handlers.Common.all_but_last(p);
        if (parent.equals(""))
            parent = "/";
        if (!parent.endsWith("/"))
            parent = parent + "/";
        return parent;
    }

    /**
     * Case-insensitive, case-preserving resolution of a root-relative SMB path. Returns null
     * when the item does not exist.
     */
    private Resolved resolve(String smbPath) throws Exception {
        if (smbPath.equals("")) {
            String vfs = toVfsPath("", true);
            Properties item = thisSession.uVFS.get_item(vfs);
            if (item == null)
                return null;
            return new Resolved("", vfs, item);
        }
        String vfs = toVfsPath(smbPath, false);
        Properties item = thisSession.uVFS.get_item(vfs);
        if (item != null)
            return new Resolved(smbPath, vfs, item);
        String cached;
        synchronized (case_cache) {
            cached = (String) case_cache.get(smbPath.toLowerCase());
        }
        if (cached != null && !cached.equals(smbPath)) {
            String cachedVfs = toVfsPath(cached, false);
            Properties cachedItem = thisSession.uVFS.get_item(cachedVfs);
            if (cachedItem != null)
                return new Resolved(cached, cachedVfs, cachedItem);
            forget(cached); // stale cache entry
        }
        String corrected = caseCorrect(smbPath, 0);
        if (corrected == null)
            return null;
        String correctedVfs = toVfsPath(corrected, false);
        Properties correctedItem = thisSession.uVFS.get_item(correctedVfs);
        if (correctedItem == null)
            return null;
        remember(smbPath, corrected);
        return new Resolved(corrected, correctedVfs, correctedItem);
    }

    /**
     * Finds the real casing of a path level by level through the parent listings. Returns null
     * when some level has no matching entry.
     */
    private String caseCorrect(String smbPath, int depth) throws Exception {
        if (smbPath.equals(""))
            return "";
        if (depth > MAX_PATH_DEPTH)
            return null;
        // Exact match: no getListing needed.
        if (thisSession.uVFS.get_item(toVfsPath(smbPath, false)) != null)
            return smbPath;
        String parent = caseCorrect(SmbPaths.parent(smbPath), depth + 1);
        if (parent == null)
            return null;
        String leaf = SmbPaths.name(smbPath);
        String parentVfs = toVfsPath(parent, true);
        Vector v = new Vector();
        thisSession.uVFS.getListing(v, parentVfs);
        for (int x = 0; x < v.size(); x++) {
            Properties item = (Properties) v.elementAt(x);
            String name = item.getProperty("name", "");
            if (name.equalsIgnoreCase(leaf))
                return SmbPaths.join(parent, name);
        }
        return null;
    }

    /** Caches a case correction; the cache is emptied once it grows past 2000 entries. */
    private void remember(String asked, String actual) {
        synchronized (case_cache) {
            if (case_cache.size() > 2000)
                case_cache.clear();
            case_cache.put(asked.toLowerCase(), actual);
        }
    }

    /** Drops cached corrections for the path and everything below it. */
    public void forget(String smbPath) {
        if (smbPath == null)
            return;
        String key = smbPath.toLowerCase();
        synchronized (case_cache) {
            Object[] keys = case_cache.keySet().toArray();
            for (int x = 0; x < keys.length; x++) {
                String k = (String) keys[x];
                if (k.equals(key) || k.startsWith(key + "\\"))
                    case_cache.remove(k);
            }
        }
    }

    /** Whether an item may be seen over SMB: not hidden from SMB and passing the listing name check. */
    private boolean visible(Properties item) {
        try {
            if (item.getProperty("hide_smb", "false").equals("true"))
                return false;
            if (item.getProperty("root_dir", "").equals(""))
                return true;
            return LIST_handler.checkName(item, thisSession, false, false);
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            return false;
        }
    }

    /** Refuses invalid names with the session's refusal message when invalid names are blocked. */
    void refuseInvalid(String smbPath, Resolved r) throws IOException {
        if (!SessionCrush.blockInvalidNames() || smbPath.equals(""))
            return;
        String refusal = (r != null) ? thisSession.invalidNameRefusal(r.vfsPath, false) : thisSession.invalidNameRefusal(toVfsPath(smbPath, false), true);
        if (refusal != null)
            throw SmbServerException.invalidName(refusal);
    }

    /** Also refuses new names that would not be created exactly as given. */
    void refuseInvalidNew(String smbPath, boolean isDir) throws IOException {
        refuseInvalid(smbPath, null);
        if (!SessionCrush.blockInvalidNames() || smbPath.equals(""))
            return;
        String name = SmbPaths.name(smbPath);
        if (!SessionCrush.newItemName(name, isDir).equals(branevik.handlers.Common.normalize2(name)))
            throw SmbServerException.invalidName(name + ": invalid name, not allowed.");
    }

    /**
     * Removes a node that open() created before the open was refused. Uses deleteNoCount so the
     * rollback is not counted as a client command.
     */
    private void undoCreate(String smb, boolean isDir) {
        try {
            deleteNoCount(smb, isDir);
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, "could not roll back the node created by a refused SMB open: " + smb + ": " + e);
        }
    }

    public int effectiveAccess(String path, boolean directory, int candidate) throws IOException {
        // Write and delete related bits are kept only as far as the user's privileges allow.
        int keep = candidate & ~0x130156;
        try {
            synchronized (sessionLock) {
                String smb = normalize(path);
                Resolved r = resolve(smb);
                boolean exists = (r != null && visible(r.item));
                boolean write, delete;
                if (exists) {
                    write = checkWrite(r.vfsPath, r.item);
                    delete = checkDelete(r.vfsPath, r.item, directory);
                } else { // a create: checked as a write below the parent
                    String parentSmb = SmbPaths.parent(smb);
                    Resolved pr = parentSmb.equals("") ? null : resolve(parentSmb);
                    String parentVfs = (pr != null) ? pr.vfsPath : toVfsPath("", true);
                    if (!parentVfs.endsWith("/"))
                        parentVfs += "/";
                    write = checkWrite(parentVfs + SmbPaths.name(smb), null);
                    delete = write;
                }
                if (write) {
                    keep |= (candidate & 0x120116);
                }
                if (delete) {
                    keep |= (candidate & 0x10000); // DELETE
                    if (directory)
                        keep |= (candidate & 0x40); // FILE_DELETE_CHILD
                }
                return keep;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            return keep;
        }
    }

    // ---------------- privilege checks ----------------

    /** READ check: RETR privileges with the resume offset, the D/F filters, refused on VIRTUAL items. */
    public boolean checkRead(String vfsPath, Properties item, long offset) throws Exception {
        thisSession.uiPUT("the_command", "RETR");
        thisSession.uiPUT("the_command_data", vfsPath);
        thisSession.uiPUT("start_resume_loc", "" + offset);
        boolean allowed = thisSession.check_access_privs(vfsPath, "RETR", item);
        if (allowed && item != null && new VRL(item.getProperty("url", "virtual://")).getProtocol().equalsIgnoreCase("VIRTUAL"))
            allowed = false;
        if (!allowed)
            return false;
        String name = branevik.handlers.Common.last(vfsPath);
        return thisSession.filter_check("D", name) && thisSession.filter_check("F", name);
    }

    /** WRITE check: STOR privileges, the U/F filters, and refusal on VIRTUAL items. */
    public boolean checkWrite(String vfsPath, Properties item) throws Exception {
        thisSession.uiPUT("the_command", "STOR");
        thisSession.uiPUT("the_command_data", vfsPath);
        if (!thisSession.check_access_privs(vfsPath, "STOR", item))
            return false;
        String name = branevik.handlers.Common.last(vfsPath);
        if (!thisSession.filter_check("U", name) || !thisSession.filter_check("F", name))
            return false;
        return item == null || !new VRL(item.getProperty("url", "virtual://")).getProtocol().equalsIgnoreCase("VIRTUAL");
    }

    /** DELETE check: DELE or RMD privileges and the X filter. */
    public boolean checkDelete(String vfsPath, Properties item, boolean isDir) throws Exception {
        String cmd = isDir ? "RMD" : "DELE";
        thisSession.uiPUT("the_command", cmd);
        thisSession.uiPUT("the_command_data", vfsPath);
        if (!thisSession.check_access_privs(vfsPath, cmd, item))
            return false;
        return thisSession.filter_check("X", branevik.handlers.Common.last(vfsPath));
    }

    /** Throws disk full when the quota is exceeded; -12345 means no quota. */
    public void checkQuota(String vfsPath) throws IOException {
        try {
            long quota = thisSession.get_quota(vfsPath);
            if (quota < 0 && quota != -12345)
                throw SmbServerException.diskFull(vfsPath);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
    }

    /** Creates an empty file through a 0-byte upload. */
    private void createEmptyFile(String smbPath, String parentVfs) throws Exception {
        refuseInvalidNew(smbPath, false);
        String vfs = toVfsPath(smbPath, false);
        Properties parent = thisSession.uVFS.get_item_parent(vfs);
        if (parent == null)
            throw SmbServerException.pathNotFound(smbPath);
        // refused when the parent's URL is longer than max_url_length
        if (parent.getProperty("url", "").length() > ServerStatus.IG("max_url_length"))
            throw SmbServerException.invalidName(smbPath);
        thisSession.uiPUT("current_dir", parentVfs);
        if (!checkWrite(vfs, parent))
            throw SmbServerException.accessDenied(smbPath);
        checkQuota(vfs);
        GenericClient c = thisSession.uVFS.getClient(parent);
        try {
            if (!c.upload_0_byte(new VRL(parent.getProperty("url")).getPath()))
                throw new IOException("Could not create: " + smbPath);
        } finally {
            c = thisSession.uVFS.releaseClient(c);
        }
        forget(smbPath);
        thisSession.uVFS.reset();
    }

    /** Sets a file to the given size; shrinking also needs delete rights. */
    public void truncate(Resolved r, long size) throws Exception {
        if (!checkWrite(r.vfsPath, r.item))
            throw SmbServerException.accessDenied(r.smbPath);
        long current = 0;
        try {
            current = Long.parseLong(r.item.getProperty("size", "0"));
        } catch (Exception e) {
            current = 0;
        }
        if (current == size)
            return;
        if (size < current && !checkDelete(r.vfsPath, r.item, false))
            throw SmbServerException.accessDenied(r.smbPath);
        checkQuota(r.vfsPath);
        GenericClient c = thisSession.uVFS.getClient(r.item);
        try {
            OutputStream o = c.upload(new VRL(r.item.getProperty("url")).getPath(), size, true, true);
            o.close();
        } finally {
            c = thisSession.uVFS.releaseClient(c);
        }
        thisSession.uVFS.reset();
    }

    /** Locked resolve() for open handles. */
    public Resolved resolveForHandle(String smbPath) throws Exception {
        synchronized (sessionLock) {
            return resolve(smbPath);
        }
    }

    private SmbNodeInfo rootInfo() {
        long now = System.currentTimeMillis();
        try {
            synchronized (sessionLock) {
                Properties item = thisSession.uVFS.get_item(toVfsPath("", true));
                if (item != null)
                    return toNodeInfo(item, "", toVfsPath("", true));
            }
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        return SmbNodeInfo.directory("", now);
    }

    public SmbNodeInfo toNodeInfo(Properties item, String name, String vfsPath) {
        boolean isDir = item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
        long size = 0;
        if (!isDir)
            size = parseLong(item.getProperty("size", "0"), 0);
        long modified = parseLong(item.getProperty("modified", "0"), 0);
        long created = parseLong(item.getProperty("created", "0"), 0);
        if (created <= 0)
            created = modified;
        int attrs = isDir ? 16 : 32; // FILE_ATTRIBUTE_DIRECTORY : FILE_ATTRIBUTE_ARCHIVE
        if (item.getProperty("privs", "").indexOf("(write)") < 0)
            attrs |= 1; // FILE_ATTRIBUTE_READONLY when there is no write privilege
        return new SmbNodeInfo(name, size, isDir ? 0 : size, attrs, created, modified, modified, modified, stableId(vfsPath.toLowerCase()));
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Stable non-zero hash, used for file ids and the volume serial number. */
    public static long stableId(String s) {
        long h = 1125899906842597L;
        for (int x = 0; x < s.length(); x++)
            h = 31 * h + s.charAt(x);
        return h == 0 ? 1 : h;
    }

    /** Maps SessionCrush error strings onto SMB and NIO exceptions. */
    public IOException mapError(String err, String path) {
        String invalid = SessionCrush.invalidNameText(err);
        if (invalid != null)
            return SmbServerException.invalidName(invalid);
        String e = err.toLowerCase();
        if (e.indexOf("not found") >= 0 || e.indexOf("not_found") >= 0)
            return new NoSuchFileException(path);
        if (e.indexOf("exists") >= 0)
            return new FileAlreadyExistsException(path);
        if (e.indexOf("not_empty") >= 0)
            return new DirectoryNotEmptyException(path);
        if (e.indexOf("bad") >= 0)
            return SmbServerException.accessDenied(path);
        return new IOException(err + " " + path);
    }

    public static class Resolved {
        public String smbPath = "";
        public String vfsPath = "";
        public Properties item = null;

        Resolved(String smbPath, String vfsPath, Properties item) {
            this.smbPath = smbPath;
            this.vfsPath = vfsPath;
            this.item = item;
        }
    }
}
