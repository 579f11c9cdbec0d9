/*
 * Answers an SMB2 QUERY_DIRECTORY request on an open directory handle by checking the handle, its
 * access and the information class, then filling a response buffer with directory entries. The
 * first query, or one flagged restart or reopen, takes a snapshot of matching children plus "."
 * and ".." and stores it on the handle; later queries continue from the handle's saved index until
 * the list runs out. pack lays entries out at 8-byte boundaries within the output limit and links
 * each one to the next by offset, while encode writes one entry in the chosen class's layout.
 * normalizePattern and matches supply the wildcard filter used while taking the snapshot.
 */
package net.garnolia.server.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbNodeInfo;

public final class DirectoryHandler implements CommandHandler {
    static final int FILE_ID_ALL_EXTD_DIRECTORY_INFORMATION = 80;
    static final int FILE_ID_ALL_EXTD_BOTH_DIRECTORY_INFORMATION = 81;
    /**
     * Bytes before the name: 64 shared by every class except 12 (two leading ints 8, four file
     * times 32, two sizes 16, attributes 4, name length 4) plus 32 for the two ints and three
     * longs that encode writes for these two classes.
     */
    static final int EXTD_FIXED = 64 + 32;
    /**
     * Adds the 26 bytes from writeShortName: two single bytes and 24 zero bytes.
     */
    static final int EXTD_BOTH_FIXED = EXTD_FIXED + 24 + 2;
    /**
     * Upper bound on snapshot length, counting the synthesized dot entries.
     */
    private static final int MAX_SCAN_ENTRIES = 65536;

    @Override
    public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
        Smb2QueryDirectoryRequest req = (Smb2QueryDirectoryRequest) request;
        OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);
        if (!handle.isDirectory()) {
            // STATUS_INVALID_PARAMETER
            throw new SmbServerException(0xC000000D,
                    "QUERY_DIRECTORY on a file handle: " + CreateHandler.describe(handle.path()));
        }
        if (!CreateHandler.reads(handle.desiredAccess())) {
            // STATUS_ACCESS_DENIED
            throw new SmbServerException(0xC0000022,
                    "QUERY_DIRECTORY on a handle opened without FILE_LIST_DIRECTORY");
        }

        int infoClass = req.fileInformationClass;
        boolean extd = infoClass == FILE_ID_ALL_EXTD_DIRECTORY_INFORMATION
                || infoClass == FILE_ID_ALL_EXTD_BOTH_DIRECTORY_INFORMATION;
        if (!extd && !FileDirectoryEntry.isSupportedClass(infoClass)) {
            // STATUS_INVALID_INFO_CLASS
            throw new SmbServerException(0xC0000003,
                    "QUERY_DIRECTORY information class " + infoClass + " is not supported");
        }
        int fixed = infoClass == FILE_ID_ALL_EXTD_DIRECTORY_INFORMATION ? EXTD_FIXED
                : infoClass == FILE_ID_ALL_EXTD_BOTH_DIRECTORY_INFORMATION ? EXTD_BOTH_FIXED
                : FileDirectoryEntry.fixedLength(infoClass);
        int outputMax = req.outputBufferLength;
        // The length is read as a signed int, so a value of 2^31 or more also lands here; the
        // message prints it as unsigned.
        if (outputMax <= 0) {
            // STATUS_INFO_LENGTH_MISMATCH
            throw new SmbServerException(0xC0000004,
                    "QUERY_DIRECTORY OutputBufferLength " + (outputMax & 0xffffffffL)
                            + " cannot hold an entry");
        }
        // Clamping means an entry that fits the client's buffer may still be refused if it exceeds
        // the transact size.
        outputMax = Math.min(outputMax, FileIoHandlers.maxTransactSize(ctx));

        // SMB2_RESTART_SCANS (0x01) or SMB2_REOPEN (0x10)
        boolean restart = (req.flags & 0x01) != 0
                || (req.flags & 0x10) != 0;
        if (restart) {
            handle.resetEnumeration();
        }
        // The snapshot is built once and reused, so the search pattern of later queries is ignored
        // until a restart or reopen clears it.
        if (handle.enumeration() == null) {
            handle.enumeration(snapshot(ctx, handle, normalizePattern(req.searchPattern)));
        }
        List<SmbNodeInfo> entries = handle.enumeration();
        int index = handle.enumerationIndex();
        // Also reached on the first query when nothing matched, because the snapshot is then
        // empty.
        if (index >= entries.size()) {
            // STATUS_NO_MORE_FILES
            throw new SmbServerException(0x80000006,
                    "QUERY_DIRECTORY of " + CreateHandler.describe(handle.path()) + " is exhausted");
        }

        ServerConnection connection = ctx.connection();
        // FileIdBothDirectoryInformation (37) may carry the AAPL readdir attributes
        boolean apple = infoClass == 37
                && connection != null && connection.appleReaddirAttr();
        // Flag 0x02 limits the reply to one entry; the context is passed only when Apple
        // attributes apply, and pack takes a null context to mean none.
        Packed packed = pack(entries, index, infoClass, fixed, outputMax,
                (req.flags & 0x02) != 0,
                apple ? ctx : null,
                handle.path() == null ? "" : handle.path());
        // A zero count means even the first remaining entry did not fit in outputMax.
        if (packed.count == 0) {
            // STATUS_INFO_LENGTH_MISMATCH
            throw new SmbServerException(0xC0000004,
                    "QUERY_DIRECTORY OutputBufferLength " + outputMax
                            + " is too small for the next entry");
        }
        // Saving the new index lets the next query resume right after the last entry sent.
        handle.enumerationIndex(index + packed.count);

        Smb2QueryDirectoryResponse resp = new Smb2QueryDirectoryResponse();
        resp.buffer = packed.buffer;
        return resp;
    }

    private static List<SmbNodeInfo> snapshot(ServerContext ctx, OpenHandle handle, String pattern)
            throws IOException {
        List<SmbNodeInfo> out = new ArrayList<>();
        String path = handle.path() == null ? "" : handle.path();
        SmbNodeInfo self;
        // Any failure reading this directory's own info leaves self null, and dotEntry then fills
        // zeros.
        try { self = handle.file().info(); } catch (IOException | RuntimeException e) { self = null; }
        if (matches(pattern, ".")) out.add(dotEntry(".", self));
        if (matches(pattern, "..")) {
            SmbNodeInfo parent = self;
            // An empty path has no parent to stat, so ".." reuses this directory's own info.
            if (!path.isEmpty()) {
                try {
                    SmbNodeInfo stat = ctx.fileSystem().stat(SmbPaths.parent(path));
                    if (stat != null) parent = stat;
                } catch (IOException | RuntimeException ignored) {
                    // fall back to this directory's own attribute block
                }
            }
            out.add(dotEntry("..", parent));
        }

        // A null listing still returns the dot entries already gathered.
        List<SmbNodeInfo> listed = handle.file().list(pattern);
        if (listed == null) return out;
        for (SmbNodeInfo info : listed) {
            if (info == null) continue;
            String name = info.name();
            // Dot names from the listing are dropped so they do not duplicate the synthesized
            // entries, and the pattern is checked again here whatever list did with it.
            if (name == null || name.isEmpty() || SmbPaths.isDot(name)) continue;
            if (!matches(pattern, name)) continue;
            out.add(info);
            if (out.size() >= MAX_SCAN_ENTRIES) break;
        }
        return out;
    }

    /**
     * Always sets the directory attribute bit; with a source it copies that source's attributes,
     * times and file id, otherwise only name and that bit are nonzero. The two values after the
     * name are zero in both cases.
     */
    private static SmbNodeInfo dotEntry(String name, SmbNodeInfo from) {
        // FILE_ATTRIBUTE_DIRECTORY
        int attributes = 16;
        if (from == null) {
            return new SmbNodeInfo(name, 0L, 0L, attributes, 0L, 0L, 0L, 0L, 0L);
        }
        return new SmbNodeInfo(name, 0L, 0L, from.attributes() | attributes,
                from.createTime(), from.lastAccessTime(), from.lastWriteTime(),
                from.changeTime(), from.fileId());
    }

    /**
     * Carries the finished bytes and how many entries they hold, so handle can advance the index.
     */
    private static final class Packed {
        final byte[] buffer;
        final int count;

        Packed(byte[] buffer, int count) {
            this.buffer = buffer;
            this.count = count;
        }
    }

    /**
     * Example with class 80 (fixed 96): a first entry "a.txt" (10 name bytes) fills 0 to 106, the
     * next starts at align8(106) = 112, and 112 is patched into the first entry's leading int. The
     * last entry keeps 0 there, ending the chain.
     */
    private static Packed pack(List<SmbNodeInfo> entries, int index, int infoClass, int fixed,
                               int outputMax, boolean singleEntry,
                               ServerContext apple, String dirPath) {
        Buf out = new Buf(Math.min(outputMax, 65536));
        int written = 0;
        int previousStart = -1;
        for (int i = index; i < entries.size(); i++) {
            SmbNodeInfo info = entries.get(i);
            byte[] name = info.name().getBytes(StandardCharsets.UTF_16LE);
            int size = fixed + name.length;
            int end = out.size();
            int start = written == 0 ? 0 : align8(end);
            // The long sum avoids int overflow; entries that do not fit stay for the next query.
            if ((long) start + size > outputMax) break;
            // Zero padding up to the aligned start of this entry.
            if (start > end) {
                out.position(end);
                out.writeZero(start - end);
            }
            AppleExtension.ReaddirAttr attr = apple == null ? null
                    : AppleExtension.readdirAttr(apple, dirPath, info);
            encode(out, start, infoClass, info, name, attr);
            // Back-patches the previous entry's leading int with its distance to this entry.
            if (previousStart >= 0) out.writeIntAt(previousStart, start - previousStart);
            previousStart = start;
            written++;
            if (singleEntry) break;
        }
        // Nothing fit, so no bytes go out and handle raises the length error.
        return new Packed(written == 0 ? new byte[0] : out.toBytes(), written);
    }

    private static void encode(Buf out, int start, int infoClass, SmbNodeInfo info, byte[] name,
                               AppleExtension.ReaddirAttr attr) {
        // Both leading ints start at zero; pack overwrites the first when another entry follows.
        out.position(start);
        out.writeInt(0);
        out.writeInt(0);
        // Class 12 carries only the name length and name after the two leading ints.
        if (infoClass == 12) {
            out.writeInt(name.length);
            out.writeBytes(name);
            return;
        }
        out.writeFileTime(info.createTime());
        out.writeFileTime(info.lastAccessTime());
        out.writeFileTime(info.lastWriteTime());
        out.writeFileTime(info.changeTime());
        out.writeLong(info.size());
        // The reported allocation is never smaller than the size.
        out.writeLong(Math.max(info.allocationSize(), info.size()));
        out.writeInt(CreateHandler.attributesOf(info));
        out.writeInt(name.length);
        switch (infoClass) {
            case 1:
                break;
            case 2:
                out.writeInt(0);
                break;
            case 3:
                out.writeInt(0);
                writeShortName(out);
                break;
            case 37:
                // Apple attributes fill the same bytes the plain branch uses for the int, short
                // name and trailing short, so the entry length stays fixed.
                if (attr != null) {
                    // AAPL readdir attributes take the place of EaSize and the short name fields
                    out.writeInt(attr.maxAccess);
                    out.writeByte(24);
                    out.writeByte(0);
                    out.writeLong(attr.resourceForkSize);
                    out.writeBytes(attr.finderInfo);
                    out.writeShort(attr.unixMode);
                } else {
                    out.writeInt(0);
                    writeShortName(out);
                    out.writeShort(0);
                }
                // Both branches of class 37 end with the file id.
                out.writeLong(info.fileId());
                break;
            case 38:
                out.writeInt(0);
                out.writeInt(0);
                out.writeLong(info.fileId());
                break;
            case FILE_ID_ALL_EXTD_DIRECTORY_INFORMATION:
            case FILE_ID_ALL_EXTD_BOTH_DIRECTORY_INFORMATION:
                out.writeInt(0);
                out.writeInt(0);
                out.writeLong(info.fileId());
                // The file id is written twice, followed by a zero long.
                out.writeLong(info.fileId());
                out.writeLong(0L);
                if (infoClass == FILE_ID_ALL_EXTD_BOTH_DIRECTORY_INFORMATION) writeShortName(out);
                break;
            // Unreachable for classes handle accepts only if FileDirectoryEntry's supported set
            // matches this switch.
            default:
                throw new IllegalStateException("unsupported directory class " + infoClass);
        }
        out.writeBytes(name);
    }

    /**
     * Writes a zero length byte, a zero byte and 24 zero bytes: 26 bytes in all.
     */
    private static void writeShortName(Buf out) {
        out.writeByte(0);
        out.writeByte(0);
        out.writeZero(24);
    }

    /**
     * Rounds up to a multiple of 8, for example 106 gives 112 and 112 stays 112.
     */
    private static int align8(int v) {
        return (v + 7) & ~7;
    }

    /**
     * A null or empty pattern becomes "*"; '<', '>' and '"' map to '*', '?' and '.', so "<.txt"
     * becomes "*.txt". "*.*" collapses to "*" so names without a dot also match.
     */
    static String normalizePattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) return "*";
        StringBuilder sb = new StringBuilder(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '<':
                    sb.append('*');
                    break;
                case '>':
                    sb.append('?');
                    break;
                case '"':
                    sb.append('.');
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        String p = sb.toString();
        return "*.*".equals(p) ? "*" : p;
    }

    /**
     * Greedy wildcard match with backtracking to the last '*'. For "a*c" against "abxc": 'a'
     * matches, '*' records starP=1 and starN=1, 'c' fails on 'b' so n retries at 2, fails on 'x',
     * retries at 3, then matches 'c'. The leftover pattern is empty, so true.
     */
    static boolean matches(String pattern, String name) {
        if (pattern == null || pattern.isEmpty() || "*".equals(pattern)) return true;

        int p = 0;
        int n = 0;
        int starP = -1;
        int starN = 0;
        int pLen = pattern.length();
        int nLen = name.length();
        // The loop ends when the name is used up; an empty name skips it, so only a pattern made
        // of '*' characters matches.
        while (n < nLen) {
            char pc = p < pLen ? pattern.charAt(p) : 0;
            if (p < pLen && (pc == '?' || equalsIgnoreCase(pc, name.charAt(n)))) {
                p++;
                n++;
            } else if (p < pLen && pc == '*') {
                starP = p++;
                starN = n;
            } else if (starP >= 0) {
                p = starP + 1;
                n = ++starN;
            } else {
                return false;
            }
        }
        while (p < pLen && pattern.charAt(p) == '*') p++;
        return p == pLen;
    }

    /**
     * Compares by upper case one char at a time, so '?' aside, matching is case-insensitive.
     */
    private static boolean equalsIgnoreCase(char a, char b) {
        return a == b || Character.toUpperCase(a) == Character.toUpperCase(b);
    }
}
