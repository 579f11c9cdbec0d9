package com.branevik.utils.compress.archivers.zip;

import com.branevik.utils.compress.archivers.ArchiveEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

/**
 * A ZIP entry: name (with the raw stored bytes), sizes, CRC, DOS/extended
 * time, general-purpose bit flag (incl. encryption), method, attributes,
 * the raw extra field and the real method behind AE-x entries.
 */
public class ZipArchiveEntry implements ArchiveEntry, Cloneable {

    /** Value of the "method" field for uncompressed entries. */
    public static final int STORED = 0;
    /** Value of the "method" field for deflated entries. */
    public static final int DEFLATED = 8;

    public static final int PLATFORM_FAT = 0;
    public static final int PLATFORM_UNIX = 3;

    /** AE-x: real inner method is in the AES extra field. */
    public static final int AES_ENCRYPTED = 99;

    private String name;
    private byte[] rawName;        // original stored bytes of the name, if known
    private long size = -1;
    private long compressedSize = -1;
    private long crc = -1;
    private int method = -1;
    private long time = -1;
    private long dosTime = -1;
    private int internalAttributes = 0;
    private long externalAttributes = 0;
    private int platform = PLATFORM_FAT;
    private int versionMadeBy = 20;
    private int versionRequired = 20;
    private int generalPurposeFlags = 0;
    private byte[] extra = new byte[0];
    private String comment;
    private long localHeaderOffset = -1;
    private long dataOffset = -1;
    /** AE-x real inner method, or -1. */
    private int aesMethod = -1;

    public ZipArchiveEntry(String name) {
        setName(name);
    }

    protected ZipArchiveEntry() {
        this("");
    }

    public ZipArchiveEntry(File file, String entryName) {
        this(file.isDirectory() && !entryName.endsWith("/") ? entryName + "/" : entryName);
        if (file.isFile())
            setSize(file.length());
        setTime(file.lastModified());
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null)
            throw new IllegalArgumentException("name");
        this.name = name;
    }

    /**
     * Sets the name and keeps the exact stored bytes; {@code null} raw
     * means no original bytes are known.
     */
    void setName(String name, byte[] raw) {
        setName(name);
        this.rawName = raw;
    }

    /**
     * The entry name exactly as stored, or {@code null} if unknown.
     *
     * @return a clone of the array
     */
    public byte[] getRawName() {
        return rawName == null ? null : rawName.clone();
    }

    @Override
    public boolean isDirectory() {
        return name.endsWith("/");
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        if (size < 0)
            throw new IllegalArgumentException("invalid entry size");
        this.size = size;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public void setCompressedSize(long size) {
        this.compressedSize = size;
    }

    /**
     * @return the expected CRC-32 or -1
     */
    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        if (crc >= 0 && crc <= 0xFFFFFFFFL)
            this.crc = crc;
        else
            throw new IllegalArgumentException("invalid CRC-32");
    }

    /**
     * @return the method or -1
     */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        if (method >= 0 && method <= 0xFFFF)
            this.method = method;
        else
            throw new IllegalArgumentException("invalid zip method " + method);
    }

    /**
     * The extended time is preferred over the DOS time; -1 when neither
     * is known.
     *
     * @return the file timestamp, or -1
     */
    public long getTime() {
        if (this.time != -1)
            return this.time;
        return dosTime == -1 ? -1 : fromDosTime(dosTime);
    }

    public void setTime(long time) {
        this.time = time;
        this.dosTime = toDosTime(time);
    }

    @Override
    public Date getLastModifiedDate() {
        long t = getTime();
        return new Date(t == -1 ? 0 : t);
    }

    /**
     * Time as it would end up on the wire: the DOS value if one was set,
     * else the extended timestamp converted to DOS (clamped to the DOS
     * range), else "now".
     */
    long getDosTime() {
        return dosTime == -1 ? toDosTime(time == -1 ? System.currentTimeMillis() : time) : dosTime;
    }

    void setDosTime(long dos) {
        this.dosTime = dos;
        this.time = -1;
    }

    public int getInternalAttributes() {
        return internalAttributes;
    }

    public void setInternalAttributes(int value) {
        internalAttributes = value;
    }

    public long getExternalAttributes() {
        return externalAttributes;
    }

    public void setExternalAttributes(long value) {
        externalAttributes = value;
    }

    public int getPlatform() {
        return platform;
    }

    void setPlatform(int platform) {
        this.platform = platform;
    }

    /**
     * The unix mode is stored in the upper 16 bits of the external
     * attributes together with the MS-DOS read-only flag; the directory
     * bit is set when the name ends with '/'.
     */
    public void setUnixMode(int mode) {
        setExternalAttributes(((long) mode << 16)
                | ((mode & 0x80) == 0 ? 1 : 0) // MS-DOS read-only attribute
                | (isDirectory() ? 0x10 : 0)); // MS-DOS directory flag
        platform = PLATFORM_UNIX;
    }

    /**
     * @return the unix mode (INCLUDING the file type bits) or 0 when the
     * stored external attributes aren't unix based
     */
    public int getUnixMode() {
        return platform != PLATFORM_UNIX ? 0 : (int) ((externalAttributes >>> 16) & 0xFFFF);
    }

    public int getVersionMadeBy() {
        return versionMadeBy;
    }

    void setVersionMadeBy(int v) {
        this.versionMadeBy = v;
    }

    public int getVersionRequired() {
        return versionRequired;
    }

    void setVersionRequired(int v) {
        this.versionRequired = v;
    }

    public int getGeneralPurposeBits() {
        return generalPurposeFlags;
    }

    void setGeneralPurposeBits(int flags) {
        this.generalPurposeFlags = flags;
    }

    /**
     * @return true if the entry is encrypted (general purpose bit 0)
     */
    public boolean isEncrypted() {
        return (generalPurposeFlags & 0x1) != 0;
    }

    public byte[] getExtra() {
        return extra.clone();
    }

    public void setExtra(byte[] extra) {
        this.extra = extra == null ? new byte[0] : extra.clone();
        // A timestamp found in the extra field overrides the DOS time.
        long t = timeFromExtra(this.extra);
        if (t != Long.MIN_VALUE)
            this.time = t;
        int aes = aesFromExtra(this.extra);
        if (aes >= 0)
            this.aesMethod = aes;
    }

    /**
     * The real compression method behind an AE-x entry (0x9901), or -1.
     */
    public int getAesInnerMethod() {
        return aesMethod;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    long getLocalHeaderOffset() {
        return localHeaderOffset;
    }

    void setLocalHeaderOffset(long o) {
        this.localHeaderOffset = o;
    }

    long getDataOffset() {
        return dataOffset;
    }

    void setDataOffset(long o) {
        this.dataOffset = o;
    }

    @Override
    public Object clone() {
        try {
            ZipArchiveEntry e = (ZipArchiveEntry) super.clone();
            e.extra = extra.clone();
            return e;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    // ---- timestamps ------------------------------------------------

    /**
     * DOS time is interpreted in the system default zone; a time before
     * 1980 is stored as 1980-01-01 00:00, a year after 2107 as 2107.
     */
    static long toDosTime(long millis) {
        LocalDateTime d = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        int year = d.getYear();
        if (year < 1980)
            return 1 << 21 | 1 << 16; // 1980-01-01 00:00:00
        if (year > 2107)
            year = 2107;
        return (year - 1980L) << 25
                | d.getMonthValue() << 21
                | d.getDayOfMonth() << 16
                | d.getHour() << 11
                | d.getMinute() << 5
                | d.getSecond() >> 1;
    }

    /** Inverse of {@link #toDosTime}; a zero month or day counts as the first. */
    static long fromDosTime(long dos) {
        int year = (int) (dos >>> 25 & 0x7F) + 1980;
        int month = (int) (dos >>> 21 & 0x0F);
        int day = (int) (dos >>> 16 & 0x1F);
        int hour = (int) (dos >>> 11 & 0x1F);
        int min = (int) (dos >>> 5 & 0x3F);
        int sec = (int) (dos << 1 & 0x3E);
        LocalDateTime d = LocalDateTime.of(year, 1, 1, 0, 0)
                .plusMonths(Math.max(0, month - 1))
                .plusDays(Math.max(0, day - 1))
                .plusHours(hour).plusMinutes(min).plusSeconds(sec);
        return d.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Parses an extended timestamp (0x5455) — or the mtime inside the
     * NTFS (0x000a) field — out of an extra field block.
     *
     * @return millis since unix epoch, or Long.MIN_VALUE when none
     */
    static long timeFromExtra(byte[] x) {
        long ext = Long.MIN_VALUE;
        int p = 0;
        while (p + 4 <= x.length) {
            int id = le16(x, p);
            int len = le16(x, p + 2);
            int d = p + 4;
            if (d + len > x.length)
                break;
            if (id == 0x000a && len >= 32) { // NTFS
                int q = d + 4;               // reserved dword
                while (q + 4 <= d + len) {
                    int tag = le16(x, q);
                    int tlen = le16(x, q + 2);
                    if (tag == 0x0001 && tlen >= 24 && q + 4 + 8 <= d + len) {
                        long ft = le64(x, q + 4);
                        return Math.floorDiv(ft - 116444736000000000L, 10000L);
                    }
                    q += 4 + tlen;
                }
            } else if (id == 0x5455 && len >= 5 && (x[d] & 0x01) != 0) // UT
                ext = le32s(x, d + 1) * 1000L;
            p = d + len;
        }
        return ext;
    }

    /**
     * @return the inner method from an AE-x (0x9901) field, or -1
     */
    static int aesFromExtra(byte[] x) {
        int p = 0;
        while (p + 4 <= x.length) {
            int id = le16(x, p);
            int len = le16(x, p + 2);
            if (p + 4 + len > x.length)
                break;
            // The inner method is stored at offset 5 of the field data
            if (id == 0x9901 && len >= 7) {
                return le16(x, p + 4 + 5);
            }
            p += 4 + len;
        }
        return -1;
    }

    // ---- extra field block helpers ---------------------------------

    static byte[] extraField(byte[] x, int wanted) {
        int p = 0;
        while (p + 4 <= x.length) {
            int id = le16(x, p);
            int len = le16(x, p + 2);
            if (p + 4 + len > x.length)
                break;
            if (id == wanted)
                return Arrays.copyOfRange(x, p + 4, p + 4 + len);
            p += 4 + len;
        }
        return null;
    }

    static byte[] withoutField(byte[] x, int unwanted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p + 4 <= x.length) {
            int id = le16(x, p);
            int len = le16(x, p + 2);
            if (p + 4 + len > x.length) {
                out.write(x, p, x.length - p);
                break;
            }
            if (id != unwanted)
                out.write(x, p, 4 + len);
            p += 4 + len;
        }
        return out.toByteArray();
    }

    static int le16(byte[] x, int p) {
        return (x[p] & 0xFF) | ((x[p + 1] & 0xFF) << 8);
    }

    static int le32s(byte[] x, int p) {
        return (x[p] & 0xFF) | ((x[p + 1] & 0xFF) << 8)
                | ((x[p + 2] & 0xFF) << 16) | ((x[p + 3] & 0xFF) << 24);
    }

    static long le32(byte[] x, int p) {
        return le32s(x, p) & 0xFFFFFFFFL;
    }

    static long le64(byte[] x, int p) {
        return le32(x, p) | (le32(x, p + 4) << 32);
    }
}
