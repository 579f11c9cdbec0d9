package net.garnolia.server.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2SetInfoResponse;
import net.garnolia.client.smb2.info.FileBasicInformation;
import net.garnolia.client.smb2.info.FileDispositionInformation;
import net.garnolia.client.smb2.info.FilePositionInformation;
import net.garnolia.client.smb2.info.FileRenameInformation;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbStreamInfo;
import net.garnolia.server.share.SmbVolumeInfo;

/**
 * {@code QUERY_INFO} and {@code SET_INFO} (the [MS-FSCC] information classes, the [MS-SMB2]
 * file-system classes, and security descriptors) translated from the
 * {@link net.garnolia.server.share.SmbFileSystem} view.
 *
 * <p>Information is encoded to the documented layouts. What the share does not record is
 * reported as zeros or as fixed defaults: a volume label, an NTFS file-system name, and a
 * security descriptor that names everyone.
 */
public final class InfoHandlers implements CommandHandler {

    /** The label reported when the share has no volume label. */
    private static final String DEFAULT_VOLUME_LABEL = "SHARE";

    /** The file-system name reported when the share gives none. */
    private static final String DEFAULT_FS_NAME = "NTFS";

    /** The longest name component reported in {@code FileFsAttributeInformation}. */
    private static final int MAX_COMPONENT_NAME = 255;

    /** Bytes per sector reported for every volume, used to turn cluster sizes into sector counts. */
    private static final int DEFAULT_SECTOR_SIZE = 512;

    // The [MS-DTYP] SECURITY_INFORMATION bits QUERY_INFO passes down in AdditionalInformation.
    static final int OWNER_SECURITY_INFORMATION = 0x00000001;
    static final int GROUP_SECURITY_INFORMATION = 0x00000002;
    static final int DACL_SECURITY_INFORMATION = 0x00000004;

    /** The [MS-DTYP] fixed 20-byte security-descriptor header that precedes its offsets. */
    private static final int SD_HEADER_SIZE = 20;
    private static final int SE_DACL_PRESENT = 0x0004;
    private static final int SE_SELF_RELATIVE = 0x8000;

    /** The ACL revision, an allowed ACE, and the everyone SID — the smallest permissive DACL. */
    private static final int ACL_REVISION = 2;
    private static final int ACCESS_ALLOWED_ACE_TYPE = 0;
    /** Full control. */
    private static final int FILE_ALL_ACCESS = 0x001F01FF;
    /** Read and execute, granted instead of full control on a read-only share. */
    private static final int FILE_GENERIC_READ_EXECUTE = 0x001200A9;
    private static final byte[] EVERYONE_SID = {1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};

    /**
     * Where each open handle is in the file, as set through {@code FilePositionInformation}.
     * The engine keeps it per {@link OpenHandle} so closing the handle forgets it and two
     * separate opens of the same file do not share one. Weak, so a handle that is leaked rather
     * than closed does not pin an entry forever.
     */
    private static final Map<OpenHandle, Long> POSITIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final CommandHandler query = new QueryInfoHandler();
    private final CommandHandler set = new SetInfoHandler();

    @Override
    public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
        switch (request.header.command) {
            case 16:
                return query.handle(ctx, request);
            case 17:
                return set.handle(ctx, request);
            default:
                throw new SmbServerException(-1073741637,
                        "InfoHandlers does not serve " + Smb2Command.name(request.header.command));
        }
    }

    /** The {@code QUERY_INFO} handler, for tests and for composing. */
    public CommandHandler queryInfo() {
        return query;
    }

    /** The {@code SET_INFO} handler, for tests and for composing. */
    public CommandHandler setInfo() {
        return set;
    }

    /** Drop the remembered position of a handle that was just closed. */
    static void forget(OpenHandle handle) {
        POSITIONS.remove(handle);
    }

    // =================================================================================
    //  QUERY_INFO
    // =================================================================================

    /** Translates {@code QUERY_INFO}. */
    static final class QueryInfoHandler implements CommandHandler {

        /** The fixed part of one {@code FILE_STREAM_INFORMATION} entry. */
        static final int STREAM_ENTRY_FIXED = 24;

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2QueryInfoRequest req = (Smb2QueryInfoRequest) request;
            OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);

            byte[] buffer;
            switch (req.infoType) {
                case 1:
                    buffer = fileInfo(ctx, handle, req.fileInfoClass);
                    break;
                case 2:
                    buffer = fsInfo(ctx, req.fileInfoClass);
                    break;
                case 3:
                    buffer = securityDescriptor(req.additionalInformation,
                            FileIoHandlers.isReadOnlyShare(ctx));
                    break;
                default:
                    throw new SmbServerException(-1073741821,
                            "QUERY_INFO type " + req.infoType + " is not supported");
            }

            int outputMax = req.outputBufferLength;
            if (outputMax < 0) {
                outputMax = Integer.MAX_VALUE;
            }
            int status = 0;

            // A stream list too long to fit is clipped at entry boundaries, which is the
            // only place its prefix is itself a complete, decodable answer.
            if (buffer.length > outputMax
                    && req.infoType == 1
                    && req.fileInfoClass == 22) {
                if (outputMax < STREAM_ENTRY_FIXED) {
                    throw new SmbServerException(-1073741820,
                            "FileStreamInformation needs " + STREAM_ENTRY_FIXED
                                    + " bytes but only " + outputMax + " were offered");
                }
                buffer = wholeStreamEntries(buffer, outputMax);
                status = -2147483643;
            }
            // A class with a trailing name may be cut inside the name, reporting a buffer overflow;
            // anything else that does not fit is refused.
            if (buffer.length > outputMax) {
                int nameAt = req.infoType == 1
                        ? nameOffset(req.fileInfoClass) : -1;

                // A UTF-16 name is cut only on a character boundary, and the minimum is kept
                // aligned to the class's alignment.
                int minimum = nameAt < 0 ? -1
                        : align(nameAt + 2, req.fileInfoClass == 18
                                ? 8 : 4);

                if (nameAt < 0 || outputMax < minimum) {
                    throw new SmbServerException(-1073741820,
                            "QUERY_INFO needs " + buffer.length + " bytes but only " + outputMax
                                    + " were offered");
                }
                buffer = Arrays.copyOf(buffer, nameAt + ((outputMax - nameAt) & ~1));
                status = -2147483643;
            }

            Smb2QueryInfoResponse resp = new Smb2QueryInfoResponse();
            resp.buffer = buffer;
            resp.header.status = status;
            return resp;
        }

        /**
         * Where in a class's answer its UTF-16 name starts, or {@code -1} if there is none.
         */
        static int nameOffset(int infoClass) {
            switch (infoClass) {
                case 9:
                case 48:
                    return 4;                  // FileNameLength
                case 18:
                    return 100;
                default:
                    return -1;
            }
        }

        private static int align(int n, int to) {
            return ((n + to - 1) / to) * to;
        }

        /**
         * The prefix of a chained stream answer that holds only whole entries, made well-formed
         * by zeroing the last kept entry's {@code NextEntryOffset}, which ends the chain.
         */
        static byte[] wholeStreamEntries(byte[] buffer, int max) {
            int end = 0;
            int last = -1;
            for (int at = 0; at + STREAM_ENTRY_FIXED <= buffer.length; ) {
                int next = intLe(buffer, at);
                int entryEnd = at + STREAM_ENTRY_FIXED
                        + intLe(buffer, at + 4);
                if (entryEnd > max) {
                    break;
                }
                last = at;
                end = entryEnd;
                if (next <= 0) {
                    break;
                }
                at += next;
            }
            byte[] out = Arrays.copyOf(buffer, end);
            if (last >= 0) {
                for (int i = 0; i < 4; i++) {
                    out[last + i] = 0;
                }
            }
            return out;
        }

        private static int intLe(byte[] b, int off) {
            return (b[off] & 0xff)
                    | ((b[off + 1] & 0xff) << 8)
                    | ((b[off + 2] & 0xff) << 16)
                    | ((b[off + 3] & 0xff) << 24);
        }

        private static byte[] fileInfo(ServerContext ctx, OpenHandle handle,
                                       int infoClass) throws IOException {
            SmbNodeInfo info = info(handle);
            switch (infoClass) {
                case 4:
                    return basic(info);
                case 5:
                    return standard(handle, info);
                case 6:
                    return internal(info);
                case 7:
                    // No extended attributes.
                    return new Buf(4).writeInt(0).toBytes();
                case 8:
                    return new Buf(4).writeInt(handle.desiredAccess()).toBytes();
                case 9:
                case 48:
                    return name(handle);
                case 14:
                    return new FilePositionInformation(position(handle)).encode();
                case 16:
                    // The mode is always reported as zero.
                    return new Buf(4).writeInt(0).toBytes();
                case 17:
                    return new Buf(4).writeInt(0).toBytes();
                case 18:
                    return all(handle, info);
                case 22:
                    if (ctx.fileSystem().supportsStreams()) {
                        return streams(ctx, handle, info);
                    }
                    throw new SmbServerException(-1073741821,
                            "this share has no named streams");
                case 34:
                    return networkOpen(info);
                case 35:
                    return attributeTag(info);
                default:
                    throw new SmbServerException(-1073741821,
                            "file information class " + infoClass + " is not supported");
            }
        }

        // -----------------------------------------------------------------------
        //  Security descriptor
        // -----------------------------------------------------------------------

        /**
         * A self-relative security descriptor holding each requested part: the everyone SID as
         * owner and group, and a DACL with one ACE that allows everyone.
         *
         * @param readOnly {@code true} on a read-only share, where the DACL grants only read
         *                 and execute instead of full control
         */
        static byte[] securityDescriptor(int additionalInformation, boolean readOnly) {
            boolean owner = (additionalInformation & OWNER_SECURITY_INFORMATION) != 0;
            boolean group = (additionalInformation & GROUP_SECURITY_INFORMATION) != 0;
            boolean dacl = (additionalInformation & DACL_SECURITY_INFORMATION) != 0;

            int aceSize = 4 + 4 + EVERYONE_SID.length;          // ACE header, mask, SID
            int aclSize = 8 + aceSize;                          // ACL header, one ACE

            int size = SD_HEADER_SIZE
                    + (owner ? EVERYONE_SID.length : 0)
                    + (group ? EVERYONE_SID.length : 0)
                    + (dacl ? aclSize : 0);

            Buf b = new Buf(size);
            int at = SD_HEADER_SIZE;
            int ownerOffset = owner ? at : 0;
            at += owner ? EVERYONE_SID.length : 0;
            int groupOffset = group ? at : 0;
            at += group ? EVERYONE_SID.length : 0;
            int daclOffset = dacl ? at : 0;

            b.writeByte(1);                                     // Revision
            b.writeByte(0);                                     // Sbz1
            b.writeShort(SE_SELF_RELATIVE | (dacl ? SE_DACL_PRESENT : 0));
            b.writeInt(ownerOffset);
            b.writeInt(group && owner ? ownerOffset + EVERYONE_SID.length : (group ? groupOffset : 0));
            b.writeInt(0);                                      // no SACL
            b.writeInt(daclOffset);

            if (owner) {
                b.writeBytes(EVERYONE_SID);
            }
            if (group) {
                b.writeBytes(EVERYONE_SID);
            }
            if (dacl) {
                b.writeByte(ACL_REVISION);
                b.writeByte(0);                                 // Sbz1
                b.writeShort(aclSize);
                b.writeShort(1);                                // one ACE
                b.writeShort(0);                                // Sbz2
                b.writeByte(ACCESS_ALLOWED_ACE_TYPE);
                b.writeByte(0);                                 // AceFlags
                b.writeShort(aceSize);
                b.writeInt(readOnly ? FILE_GENERIC_READ_EXECUTE : FILE_ALL_ACCESS);
                b.writeBytes(EVERYONE_SID);
            }
            return b.toBytes();
        }

        // -----------------------------------------------------------------------
        //  File system
        // -----------------------------------------------------------------------

        private static byte[] fsInfo(ServerContext ctx, int infoClass) throws IOException {
            SmbVolumeInfo volume = ctx.fileSystem().volumeInfo();
            boolean readOnly = (volume != null && volume.readOnly())
                    || FileIoHandlers.isReadOnlyShare(ctx);
            switch (infoClass) {
                case 1:
                    return fsVolume(volume);
                case 3:
                    return fsSize(volume);
                case 4:
                    return fsDevice(readOnly);
                case 5:
                    return fsAttribute(volume, readOnly, ctx.fileSystem().supportsStreams());
                case 7:
                    return fsFullSize(volume);
                default:
                    throw new SmbServerException(-1073741821,
                            "file system information class " + infoClass + " is not supported");
            }
        }
    }

    // =================================================================================
    //  SET_INFO
    // =================================================================================

    /**
     * Translates {@code SET_INFO}: metadata, allocation, end-of-file, disposition, position,
     * and the rename.
     */
    static final class SetInfoHandler implements CommandHandler {

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2SetInfoRequest req = (Smb2SetInfoRequest) request;
            OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);

            // There is no security model behind the share: setting a descriptor is refused on a
            // read-only share and otherwise accepted without effect.
            if (req.infoType == 3) {
                if (FileIoHandlers.isReadOnlyShare(ctx)) {
                    throw new SmbServerException(-1073741662,
                            "SET_INFO security on a read-only share");
                }
                return new Smb2SetInfoResponse();
            }
            if (req.infoType != 1) {
                throw new SmbServerException(-1073741821,
                        "SET_INFO type " + req.infoType + " is not supported");
            }

            byte[] buffer = req.buffer == null ? new byte[0] : req.buffer;
            switch (req.fileInfoClass) {
                case 4:
                    setBasic(ctx, handle, buffer);
                    break;
                case 10:
                    setRename(ctx, handle, buffer);
                    break;
                case 13:
                    setDisposition(ctx, handle, buffer);
                    break;
                case 14:
                    setPosition(handle, buffer);
                    break;
                case 20:
                    setEndOfFile(ctx, handle, buffer);
                    break;
                case 19:
                    setAllocation(ctx, handle, buffer);
                    break;
                default:
                    throw new SmbServerException(-1073741821,
                            "SET_INFO file information class " + req.fileInfoClass
                                    + " is not supported");
            }
            return new Smb2SetInfoResponse();
        }

        // -----------------------------------------------------------------------
        //  Metadata
        // -----------------------------------------------------------------------

        private static void setBasic(ServerContext ctx, OpenHandle handle,
                                     byte[] buffer) throws IOException {
            FileIoHandlers.requireWritable(ctx, handle, "SET_INFO FileBasicInformation");
            FileBasicInformation basic = decodeBasic(buffer);

            // A time of -1 is treated like zero: that time is left unchanged.
            long created = settable(basic.creationTime);
            long accessed = settable(basic.lastAccessTime);
            long written = settable(basic.lastWriteTime);
            if (created != 0 || accessed != 0 || written != 0) {
                handle.file().setTimes(created, accessed, written);
            }

            if (basic.fileAttributes != 0) {
                // The DIRECTORY bit cannot be set, so it is stripped.
                handle.file().setAttributes(
                        basic.fileAttributes & ~0x10);
            }
        }

        private static long settable(long epochMillis) {
            return epochMillis == -1 ? 0 : epochMillis;
        }

        private static void setEndOfFile(ServerContext ctx, OpenHandle handle,
                                         byte[] buffer) throws IOException {
            FileIoHandlers.requireWritable(ctx, handle, "SET_INFO FileEndOfFileInformation");
            if (handle.isDirectory()) {
                throw new SmbServerException(-1073741811,
                        "a directory has no end of file");
            }
            long size = decodeLong(buffer, "FileEndOfFileInformation");
            if (size < 0) {
                throw new SmbServerException(-1073741811,
                        "negative EndOfFile " + size);
            }
            handle.file().setEndOfFile(size);
        }

        private static void setAllocation(ServerContext ctx, OpenHandle handle,
                                          byte[] buffer) throws IOException {
            FileIoHandlers.requireWritable(ctx, handle, "SET_INFO FileAllocationInformation");
            if (handle.isDirectory()) {
                throw new SmbServerException(-1073741811,
                        "a directory has no allocation size");
            }
            long allocation = decodeLong(buffer, "FileAllocationInformation");
            if (allocation < 0) {
                throw new SmbServerException(-1073741811,
                        "negative AllocationSize " + allocation);
            }
            // There is no allocation model behind the share, so only a shrink below the file's
            // size is acted on, by truncating the file; growing is a no-op.
            long size = FileIoHandlers.sizeOf(handle.file());
            if (size >= 0 && allocation < size) {
                handle.file().setEndOfFile(allocation);
            }
        }

        // -----------------------------------------------------------------------
        //  Disposition
        // -----------------------------------------------------------------------

        private static void setDisposition(ServerContext ctx, OpenHandle handle,
                                           byte[] buffer) throws IOException {
            if (FileIoHandlers.isReadOnlyShare(ctx)) {
                throw new SmbServerException(-1073741662,
                        "SET_INFO FileDispositionInformation on a read-only share");
            }
            if (buffer.length < 1) {
                throw new SmbServerException(-1073741820,
                        "FileDispositionInformation needs 1 byte but got " + buffer.length);
            }
            boolean delete = FileDispositionInformation.decode(buffer).deletePending;
            if (delete && (handle.desiredAccess() & 0x10000) == 0) {
                throw new SmbServerException(-1073741790,
                        "delete-on-close on a handle opened without DELETE access");
            }
            handle.file().setDeleteOnClose(delete);
            handle.deleteOnClose(delete);
        }

        // -----------------------------------------------------------------------
        //  Rename
        // -----------------------------------------------------------------------

        private static void setRename(ServerContext ctx, OpenHandle handle,
                                      byte[] buffer) throws IOException {
            FileIoHandlers.requireWritable(ctx, handle, "SET_INFO FileRenameInformation");

            FileRenameInformation rename;
            try {
                rename = FileRenameInformation.decode(buffer);
            } catch (Smb2DecodeException e) {
                throw new SmbServerException(-1073741820,
                        "malformed FileRenameInformation: " + e.getMessage(), e);
            }

            String from = handle.path() == null ? "" : handle.path();
            StreamName target = StreamName.forShare(
                    CreateHandler.normalize(rename.fileName), ctx.fileSystem());
            if (target.isStream() || StreamName.parse(from).isStream()) {
                throw new SmbServerException(-1073741811,
                        "a stream cannot be renamed, and nothing can be renamed to a stream");
            }
            String to = target.path();
            if (from.isEmpty() || to.isEmpty()) {
                throw new SmbServerException(-1073741811,
                        "the share root cannot be renamed");
            }
            if (from.equals(to)) {
                return;                               // renaming to the same name is a no-op
            }

            // Buffered writes must reach the store before it moves the file; a directory has
            // nothing to flush.
            if (!handle.isDirectory()) {
                handle.file().flush();
            }
            ctx.fileSystem().rename(from, to, rename.replaceIfExists);

            handle.renamed(to);
        }

        // -----------------------------------------------------------------------
        //  Position
        // -----------------------------------------------------------------------

        private static void setPosition(OpenHandle handle, byte[] buffer)
                throws SmbServerException {
            long offset = decodeLong(buffer, "FilePositionInformation");
            if (offset < 0) {
                throw new SmbServerException(-1073741811,
                        "negative CurrentByteOffset " + offset);
            }
            POSITIONS.put(handle, offset);
        }

        // -----------------------------------------------------------------------
        //  Decoding
        // -----------------------------------------------------------------------

        private static FileBasicInformation decodeBasic(byte[] buffer)
                throws SmbServerException {
            if (buffer.length < 40) {
                throw new SmbServerException(-1073741820,
                        "FileBasicInformation needs 40 bytes but got " + buffer.length);
            }
            try {
                return FileBasicInformation.decode(buffer);
            } catch (Smb2DecodeException e) {
                throw new SmbServerException(-1073741820,
                        "malformed FileBasicInformation: " + e.getMessage(), e);
            }
        }

        private static long decodeLong(byte[] buffer, String what) throws SmbServerException {
            if (buffer.length < 8) {
                throw new SmbServerException(-1073741820,
                        what + " needs 8 bytes but got " + buffer.length);
            }
            return new Buf(buffer).readLong();
        }
    }

    // =================================================================================
    //  Metadata gathering and encoding
    // =================================================================================

    /**
     * The node behind a handle, taken from the open file rather than from a path lookup.
     */
    private static SmbNodeInfo info(OpenHandle handle) throws IOException {
        SmbOpenFile file = handle.file();
        SmbNodeInfo info = file.info();
        if (info != null) {
            return info;
        }
        // Without node information from the store, the answer is the handle's name with zero
        // sizes and times and a DIRECTORY or NORMAL attribute.
        int attributes = handle.isDirectory() ? 16 : 128;
        String path = handle.path() == null ? "" : handle.path();
        return new SmbNodeInfo(SmbPaths.name(path), 0, 0, attributes, 0, 0, 0, 0, 0);
    }

    private static long position(OpenHandle handle) {
        Long p = POSITIONS.get(handle);
        return p == null ? 0 : p.longValue();
    }

    /** {@code FileBasicInformation}: the four times, the attributes, and four zero bytes. */
    private static byte[] basic(SmbNodeInfo info) {
        Buf b = new Buf(40);
        writeBasic(b, info);
        return b.toBytes();
    }

    /**
     * The four times, the attributes, and four zero bytes — the common prefix of
     * {@code FILE_BASIC_INFORMATION} and {@code FILE_ALL_INFORMATION}, so the two cannot drift
     * apart on what a timestamp looks like.
     */
    private static void writeBasic(Buf b, SmbNodeInfo info) {
        b.writeFileTime(info.createTime());
        b.writeFileTime(info.lastAccessTime());
        b.writeFileTime(info.lastWriteTime());
        b.writeFileTime(info.changeTime());
        b.writeInt(CreateHandler.attributesOf(info));
        b.writeZero(4);
    }

    /**
     * {@code FileStandardInformation}: the allocation and end-of-file sizes and the
     * link and delete-pending state.
     */
    private static byte[] standard(OpenHandle handle, SmbNodeInfo info) {
        Buf b = new Buf(24);
        writeStandard(b, handle, info);
        return b.toBytes();
    }

    /** See {@link #writeBasic(Buf, SmbNodeInfo)} for why this is shared. */
    private static void writeStandard(Buf b, OpenHandle handle, SmbNodeInfo info) {
        // The allocation size is never reported below the data size.
        b.writeLong(Math.max(info.allocationSize(), info.size()));
        b.writeLong(info.size());
        b.writeInt(1);
        b.writeByte(handle.deleteOnClose() ? 1 : 0);
        b.writeByte(info.isDirectory() ? 1 : 0);
        b.writeZero(2);
    }

    /** {@code FileInternalInformation}: the file index. */
    private static byte[] internal(SmbNodeInfo info) {
        return new Buf(8).writeLong(info.fileId()).toBytes();
    }

    /** {@code FileNameInformation} and {@code FileNormalizedNameInformation}: the path. */
    private static byte[] name(OpenHandle handle) {
        String path = handle.path() == null ? "" : handle.path();
        // A leading backslash marks a path that starts at the share root.
        byte[] name = ("\\" + path).getBytes(StandardCharsets.UTF_16LE);
        Buf b = new Buf(4 + name.length);
        b.writeInt(name.length);
        b.writeBytes(name);
        return b.toBytes();
    }

    /** {@code FileAllInformation}: everything above, concatenated, in one round trip. */
    private static byte[] all(OpenHandle handle, SmbNodeInfo info) {
        Buf b = new Buf(128);
        writeBasic(b, info);
        writeStandard(b, handle, info);
        b.writeLong(info.fileId());
        b.writeInt(0);                        // EaSize
        b.writeInt(handle.desiredAccess());
        b.writeLong(position(handle));
        b.writeInt(0);                        // Mode
        b.writeInt(0);                        // AlignmentRequirement
        String path = handle.path() == null ? "" : handle.path();
        byte[] name = ("\\" + path).getBytes(StandardCharsets.UTF_16LE);
        b.writeInt(name.length);
        b.writeBytes(name);
        return b.toBytes();
    }

    /**
     * {@code FileNetworkOpenInformation}: the four times, the allocation and end-of-file sizes,
     * the attributes, and four reserved bytes — 56 bytes in all.
     */
    private static byte[] networkOpen(SmbNodeInfo info) {
        Buf b = new Buf(56);
        b.writeFileTime(info.createTime());
        b.writeFileTime(info.lastAccessTime());
        b.writeFileTime(info.lastWriteTime());
        b.writeFileTime(info.changeTime());
        // As in writeStandard(), the allocation size is never below the data size.
        b.writeLong(Math.max(info.allocationSize(), info.size()));
        b.writeLong(info.size());
        b.writeInt(CreateHandler.attributesOf(info));
        b.writeZero(4);
        return b.toBytes();
    }

    /** {@code FileAttributeTagInformation}: the attributes and a zero reparse tag. */
    private static byte[] attributeTag(SmbNodeInfo info) {
        return new Buf(8).writeInt(CreateHandler.attributesOf(info)).writeInt(0).toBytes();
    }

    /**
     * {@code FileStreamInformation}: the base file's default data stream, then every named stream.
     * When the handle is a stream's, the entries are those of its base file.
     */
    private static byte[] streams(ServerContext ctx, OpenHandle handle,
                                  SmbNodeInfo info) throws IOException {
        SmbFileSystem fs = ctx.fileSystem();
        String path = handle.path() == null ? "" : handle.path();
        String base = StreamName.baseOf(path);
        SmbNodeInfo node = info;
        if (!base.equals(path) && (node = fs.stat(base)) == null) {
            throw new SmbServerException(-1073741772, CreateHandler.describe(base) + " is gone");
        }

        Buf b = new Buf(256);
        int previous = -1;
        // A directory has no default data stream.
        if (!node.isDirectory()) {
            previous = streamEntry(b, previous, "::$DATA", node.size(), node.allocationSize());
        }
        for (SmbStreamInfo s : fs.streams(base)) {
            previous = streamEntry(b, previous,
                    ':' + s.name() + ":$DATA", s.size(), s.size());
        }
        // No entries at all gives an empty answer.
        return previous < 0 ? new byte[0] : b.toBytes();
    }

    /** Append one aligned {@code FILE_STREAM_INFORMATION} entry, linking the previous one to it. */
    private static int streamEntry(Buf b, int previous, String name, long size, long allocation) {
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        int end = b.size();
        int start = previous < 0 ? 0 : (end + 7) & ~7;
        b.position(end);
        if (start > end) {
            b.writeZero(start - end);
        }
        b.writeInt(0);                       // NextEntryOffset, the last one known
        b.writeInt(n.length);
        b.writeLong(size);
        // The allocation size is never reported below the data size.
        b.writeLong(Math.max(allocation, size));
        b.writeBytes(n);
        if (previous >= 0) {
            b.writeIntAt(previous, start - previous);
        }
        return start;
    }

    // =================================================================================
    //  File-system information encoders
    // =================================================================================

    private static byte[] fsVolume(SmbVolumeInfo volume) {
        String label = volume == null || volume.label() == null || volume.label().isEmpty()
                ? DEFAULT_VOLUME_LABEL : volume.label();
        byte[] name = label.getBytes(StandardCharsets.UTF_16LE);
        Buf b = new Buf(18 + name.length);
        b.writeLong(0);                                  // VolumeCreationTime: not kept
        b.writeInt(volume == null ? 0 : (int) volume.serialNumber());
        b.writeInt(name.length);
        b.writeByte(0);                                  // SupportsObjects
        b.writeByte(0);                                  // Reserved
        b.writeBytes(name);
        return b.toBytes();
    }

    private static byte[] fsSize(SmbVolumeInfo volume) {
        long cluster = clusterSize(volume);
        Buf b = new Buf(24);
        b.writeLong(units(total(volume), cluster));
        b.writeLong(units(free(volume), cluster));
        b.writeInt((int) (cluster / DEFAULT_SECTOR_SIZE));   // SectorsPerAllocationUnit
        b.writeInt(DEFAULT_SECTOR_SIZE);                     // BytesPerSector
        return b.toBytes();
    }

    /** The same numbers once more, with the free units reported both as available and as free. */
    private static byte[] fsFullSize(SmbVolumeInfo volume) {
        long cluster = clusterSize(volume);
        long freeUnits = units(free(volume), cluster);
        Buf b = new Buf(32);
        b.writeLong(units(total(volume), cluster));
        b.writeLong(freeUnits);
        b.writeLong(freeUnits);                          // owed to no reservation or quota
        b.writeInt((int) (cluster / DEFAULT_SECTOR_SIZE));   // SectorsPerAllocationUnit
        b.writeInt(DEFAULT_SECTOR_SIZE);                     // BytesPerSector
        return b.toBytes();
    }

    private static byte[] fsDevice(boolean readOnly) {
        int characteristics = 0x20                       // FILE_DEVICE_IS_MOUNTED
                | 0x10;                                  // FILE_REMOTE_DEVICE
        if (readOnly) {
            characteristics |= 0x2;                      // FILE_READ_ONLY_DEVICE
        }
        // DeviceType: FILE_DEVICE_DISK.
        return new Buf(8)
                .writeInt(7)
                .writeInt(characteristics)
                .toBytes();
    }

    private static byte[] fsAttribute(SmbVolumeInfo volume, boolean readOnly,
                                      boolean streams) {
        int attributes = 0x2                             // FILE_CASE_PRESERVED_NAMES
                | 0x4;                                   // FILE_UNICODE_ON_DISK
        if (readOnly) {
            attributes |= 0x80000;                       // FILE_READ_ONLY_VOLUME
        }
        if (streams) {
            attributes |= 0x40000;                       // FILE_NAMED_STREAMS
        }
        String fsName = volume == null || volume.fileSystemName() == null
                || volume.fileSystemName().isEmpty()
                ? DEFAULT_FS_NAME : volume.fileSystemName();
        byte[] name = fsName.getBytes(StandardCharsets.UTF_16LE);
        Buf b = new Buf(12 + name.length);
        b.writeInt(attributes);
        b.writeInt(MAX_COMPONENT_NAME);
        b.writeInt(name.length);
        b.writeBytes(name);
        return b.toBytes();
    }

    // -----------------------------------------------------------------------
    // Sizes: the file system counts in allocation units, not bytes
    // -----------------------------------------------------------------------

    private static long total(SmbVolumeInfo volume) {
        return volume == null ? 0 : Math.max(0, volume.totalBytes());
    }

    private static long free(SmbVolumeInfo volume) {
        return volume == null ? 0 : Math.max(0, volume.freeBytes());
    }

    /**
     * The volume's block size rounded down to a whole number of sectors, or 4096 when the
     * volume reports less than one sector.
     */
    private static long clusterSize(SmbVolumeInfo volume) {
        long block = volume == null ? 0 : volume.blockSize();
        if (block < DEFAULT_SECTOR_SIZE) {
            block = 4096;
        }
        long rounded = (block / DEFAULT_SECTOR_SIZE) * DEFAULT_SECTOR_SIZE;
        return rounded < DEFAULT_SECTOR_SIZE ? DEFAULT_SECTOR_SIZE : rounded;
    }

    private static long units(long bytes, long cluster) {
        return bytes <= 0 ? 0 : bytes / cluster;
    }
}
