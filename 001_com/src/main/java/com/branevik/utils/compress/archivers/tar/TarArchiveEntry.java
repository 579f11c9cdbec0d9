/*
 * Holds the metadata of one tar entry: name, mode, owner ids and names, size, modification time,
 * type flag, link target, device numbers, sparse flag and extra PAX headers. The constructors
 * normalize the name and set mode and type flag from a trailing slash. The type checks read the
 * type flag first and fall back on that slash. Nothing here reads or writes tar bytes; the entry
 * only carries values between other code.
 */
package com.branevik.utils.compress.archivers.tar;

import com.branevik.utils.compress.archivers.ArchiveEntry;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TarArchiveEntry  implements ArchiveEntry {

	    /**
	     * Type-flag bytes: LF_OLDNORM is a zero byte, and the others are ASCII digits or letters.
	     */
	    public static final byte LF_OLDNORM = 0;
	    public static final byte LF_NORMAL = (byte) '0';
	    public static final byte LF_LINK = (byte) '1';
	    public static final byte LF_SYMLINK = (byte) '2';
	    public static final byte LF_CHR = (byte) '3';
	    public static final byte LF_BLK = (byte) '4';
	    public static final byte LF_DIR = (byte) '5';
	    public static final byte LF_FIFO = (byte) '6';
	    public static final byte LF_CONTIG = (byte) '7';
	    public static final byte LF_PAX_EXTENDED_HEADER_LC = (byte) 'x';
	    public static final byte LF_PAX_GLOBAL_EXTENDED_HEADER = (byte) 'g';
	    public static final byte LF_GNUTYPE_LONGNAME = (byte) 'L';
	    public static final byte LF_GNUTYPE_LONGLINK = (byte) 'K';
	    public static final byte LF_GNUTYPE_SPARSE = (byte) 'S';

	    /**
	     * Octal Unix modes: a regular file with rw-r--r-- permissions, and a directory with
	     * rwxr-xr-x.
	     */
	    public static final int DEFAULT_FILE_MODE = 0100644;
	    public static final int DEFAULT_DIR_MODE = 040755;
	    public static final int MAX_NAMELEN = 31;

	    private String name;            
	    private int mode;               
	    private long userId = 0;
	    private long groupId = 0;
	    private long size = 0;
	    /**
	     * Stored in milliseconds.
	     */
	    private long modTime;           
	    private byte linkFlag;
	    private String linkName = "";
	    private String userName = "";
	    private String groupName = "";
	    private int devMajor = 0;       
	    private int devMinor = 0;
	    private boolean sparse = false;
	    /**
	     * Insertion order is kept, so extra headers come back in the order they were added.
	     */
	    private final Map<String, String> extraPax = new LinkedHashMap<>();

	    public TarArchiveEntry(String name) {
	        this(name, false);
	    }

	    public TarArchiveEntry(String name, boolean preserveAbsolutePath) {
	        String n = normalize(name, preserveAbsolutePath);
	        boolean dir = n.endsWith("/");
	        this.name = n;
	        // A name ending in "/" gives a directory mode and type; any other name is a regular
	        // file.
	        this.mode = dir ? DEFAULT_DIR_MODE : DEFAULT_FILE_MODE;
	        this.linkFlag = dir ? LF_DIR : LF_NORMAL;
	        // Whole seconds only, e.g. 1234567 ms becomes 1234000.
	        this.modTime = (System.currentTimeMillis() / 1000) * 1000;
	        // An empty string is used when the property is absent.
	        this.userName = System.getProperty("user.name", "");
	    }

	    public TarArchiveEntry(String name, byte linkFlag) {
	        this(name);
	        this.linkFlag = linkFlag;
	        // The slash is added so the name agrees with the directory type; the mode set from the
	        // name is left unchanged.
	        if (linkFlag == LF_DIR && !this.name.endsWith("/")) {
	            this.name = this.name + "/";
	        }
	    }

	    public TarArchiveEntry(File file, String fileName) {
	        // Directories get a trailing slash, so they take the directory mode and type.
	        this(file.isDirectory() && !fileName.endsWith("/") ? fileName + "/" : fileName);
	        if (file.isFile()) {
	            // The size is taken only for regular files; directories and others stay at 0.
	            this.size = file.length();
	        }
	        // This time is not rounded to whole seconds, unlike the name-only constructor.
	        this.modTime = file.lastModified();
	    }

	    TarArchiveEntry() {
	        // Every other field keeps its default, so the type flag is 0 (LF_OLDNORM) and the mode
	        // and time are 0.
	        this.name = "";
	    }

	    private static String normalize(String name, boolean preserveAbsolutePath) {
	        // Example: "C:\dir\a.txt" with a backslash separator becomes "C:/dir/a.txt", then
	        // "/dir/a.txt", then "dir/a.txt".
	        String n = name.replace(File.separatorChar, '/');
	        if (!preserveAbsolutePath) {
	            // strip drive letters and leading slashes
	            if (n.length() > 2 && n.charAt(1) == ':' && Character.isLetter(n.charAt(0))) {
	                n = n.substring(2);
	            }
	            // Every leading slash is removed, not just the first.
	            while (n.startsWith("/")) {
	                n = n.substring(1);
	            }
	        }
	        return n;
	    }

	    /* ---------------- std getters/setters ---------------- */

	    public String getName() { return name; }

	    /**
	     * Absolute paths are always stripped here, even for entries built with
	     * preserveAbsolutePath; setNameAsStored keeps the name as given.
	     */
	    public void setName(String name) { this.name = normalize(name, false); }

	    void setNameAsStored(String name) { this.name = name; }

	    public int getMode() { return mode; }

	    public void setMode(int mode) { this.mode = mode; }

	    public long getLongUserId() { return userId; }

	    public void setUserId(long id) { this.userId = id; }

	    public long getLongGroupId() { return groupId; }

	    public void setGroupId(long id) { this.groupId = id; }

	    public String getUserName() { return userName; }

	    public void setUserName(String userName) {
	        this.userName = userName == null ? "" : userName;
	    }

	    public String getGroupName() { return groupName; }

	    public void setGroupName(String groupName) {
	        this.groupName = groupName == null ? "" : groupName;
	    }

	    public long getSize() { return size; }

	    public void setSize(long size) {
	        if (size < 0) {
	            throw new IllegalArgumentException("size is out of range: " + size);
	        }
	        this.size = size;
	    }

	    /**
	     * Each call returns a new Date, so changing it does not alter the entry.
	     */
	    public Date getModTime() { return new Date(modTime); }

	    public Date getLastModifiedDate() { return getModTime(); }

	    public void setModTime(Date time) { this.modTime = time.getTime(); }

	    public void setModTime(long millis) { this.modTime = millis; }

	    long getModTimeMillis() { return modTime; }

	    public byte getLinkFlag() { return linkFlag; }

	    void setLinkFlag(byte f) { this.linkFlag = f; }

	    public String getLinkName() { return linkName; }

	    public void setLinkName(String link) {
	        this.linkName = link == null ? "" : link;
	    }

	    public int getDevMajor() { return devMajor; }

	    public void setDevMajor(int v) { this.devMajor = v; }

	    public int getDevMinor() { return devMinor; }

	    public void setDevMinor(int v) { this.devMinor = v; }

	    
	    public boolean isDirectory() {
	        if (linkFlag == LF_DIR) {
				return true;
			}
	        // Without LF_DIR, a trailing slash counts only when the entry is not a PAX header or a
	        // GNU long-name record.
	        return !isPaxHeader() && !isGNULongNameEntry() && name.endsWith("/");
	    }

	    public boolean isFile() {
	        // Unlisted flags such as the GNU sparse type count as files unless the name ends in
	        // "/" or the entry is a PAX or long-name record.
	        return linkFlag == LF_NORMAL || linkFlag == LF_OLDNORM
	            || linkFlag == LF_CONTIG
	            || (linkFlag != LF_DIR && linkFlag != LF_LINK && linkFlag != LF_SYMLINK
	                && linkFlag != LF_CHR && linkFlag != LF_BLK && linkFlag != LF_FIFO
	                && !name.endsWith("/") && !isPaxHeader() && !isGNULongNameEntry());
	    }

	    public boolean isSymbolicLink() { return linkFlag == LF_SYMLINK; }

	    public boolean isLink() { return linkFlag == LF_LINK; }

	    public boolean isPaxHeader() {
	        return linkFlag == LF_PAX_EXTENDED_HEADER_LC
	            || linkFlag == LF_PAX_GLOBAL_EXTENDED_HEADER;
	    }

	    public boolean isGNULongNameEntry() {
	        return linkFlag == LF_GNUTYPE_LONGNAME || linkFlag == LF_GNUTYPE_LONGLINK;
	    }

	    /**
	     * True when marked sparse or when the type flag is the GNU sparse type.
	     */
	    public boolean isSparse() { return sparse || linkFlag == LF_GNUTYPE_SPARSE; }

	    void setSparse(boolean s) { this.sparse = s; }

	    
	    public Map<String, String> getExtraPaxHeaders() {
	        // A read-only view, so headers added later through addPaxHeader show up in it.
	        return Collections.unmodifiableMap(extraPax);
	    }

	    public void addPaxHeader(String key, String value) {
	        // A repeated key replaces its value and keeps its first position.
	        extraPax.put(key, value);
	    }

	    @Override
	    public String toString() { return name; }
	
}
