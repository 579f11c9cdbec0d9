package net.garnolia.server.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.smb2.Smb2CreateContext;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;

/**
 * SMB2 CREATE: opens or creates a file, directory or stream on the share reached through
 * {@link ServerContext#fileSystem()}, and answers the create contexts it understands.
 */
public final class CreateHandler implements CommandHandler {
	/**
	 * The most leading {@link Smb2CreateContext} entries examined. A client asks for only a few
	 * contexts at once, so this bounds the work spent on a request stuffed with junk contexts.
	 */
	private static final int MAX_CONTEXTS_EXAMINED = 32;

	/**
	 * The longest path accepted. Echoed into error messages, so an unbounded client-chosen name
	 * would be an unbounded allocation per request.
	 */
	private static final int MAX_PATH_CHARS = 32760;

	/** The size of a {@code QFid} response: file id, volume id and 16 reserved bytes. */
	private static final int QFID_RESPONSE_SIZE = 32;

	@Override
	public Smb2Response handle(ServerContext ctx, Smb2Request raw) throws IOException {
		Smb2CreateRequest req = (Smb2CreateRequest) raw;
		SmbFileSystem fs = ctx.fileSystem();
		StreamName sn = StreamName.forShare(normalize(req.name), fs);
		String path = sn.path();

		int opts = req.createOptions;
		boolean dirOpt = (opts & 0x1 /* FILE_DIRECTORY_FILE */) != 0;
		boolean nonDirOpt = (opts & 0x40 /* FILE_NON_DIRECTORY_FILE */) != 0;
		if (dirOpt && nonDirOpt)
			throw new SmbServerException(0xC000000D /* STATUS_INVALID_PARAMETER */,
					"CREATE " + describe(path) + " requests a directory and a non-directory at once");
		// A directory opened through a stream is meaningless: the stream is the file.
		if (dirOpt && sn.isStream())
			throw new SmbServerException(0xC0000103 /* STATUS_NOT_A_DIRECTORY */,
					"CREATE " + describe(path) + " asks for a directory but names a stream");

		int disp = req.createDisposition;
		if (disp < 0 /* FILE_SUPERSEDE */ || disp > 5 /* FILE_OVERWRITE_IF */)
			throw new SmbServerException(0xC000000D /* STATUS_INVALID_PARAMETER */,
					"CREATE " + describe(path) + ": unknown CreateDisposition " + disp);

		boolean readOnlyShare = FileIoHandlers.isReadOnlyShare(ctx);

		SmbNodeInfo existing = fs.stat(path);
		if (existing == null && path.isEmpty())
			throw new SmbServerException(0xC000003A /* STATUS_OBJECT_PATH_NOT_FOUND */,
					"the share root is not available on this file system");

		// A directory-vs-file mismatch is decided before disposition handling.
		if (existing != null) {
			if (existing.isDirectory() && nonDirOpt) {
				throw new SmbServerException(0xC00000BA /* STATUS_FILE_IS_A_DIRECTORY */,
						"CREATE " + describe(path) + " asked for a file but it is a directory");
			}
			if (!existing.isDirectory() && dirOpt) {
				throw new SmbServerException(0xC0000103 /* STATUS_NOT_A_DIRECTORY */,
						"CREATE " + describe(path) + " asked for a directory but it is a file");
			}
		}

		int action = resolveAction(path, disp, existing); // SUPERSEDED / OPENED / CREATED / OVERWRITTEN
		boolean creating = action == 2 /* FILE_CREATED */;
		boolean truncating = action == 3 /* FILE_OVERWRITTEN */ || action == 0 /* FILE_SUPERSEDED */;
		boolean deleteOnClose = (opts & 0x1000 /* FILE_DELETE_ON_CLOSE */) != 0;
		boolean dir = existing != null ? existing.isDirectory() : dirOpt;

		// MAXIMUM_ALLOWED expands to what the file system grants on the target, starting from the
		// server default for this share and node kind.
		int effective = fs.effectiveAccess(path, dir, maximal(readOnlyShare, dir));
		int desired = expandAccess(req.desiredAccess, readOnlyShare, dir, effective);

		// On a read-only share creates, truncations, delete-on-close and writes are refused.
		if (readOnlyShare && (creating || truncating || deleteOnClose || writes(desired)))
			throw new SmbServerException(0xC00000A2 /* STATUS_MEDIA_WRITE_PROTECTED */,
					"CREATE " + describe(path) + " needs write access to a read-only share");

		// Share-mode conflict against any open handle on this name. Checked again under the handle-table lock before registering, to close the race between two concurrent CREATEs.
		checkSharing(ctx, path, desired, req.shareAccess);

		SmbOpenRequest oreq = new SmbOpenRequest(path, desired, req.fileAttributes, req.shareAccess,
				disp, opts, ctx.principal());
		SmbOpenFile file = fs.open(oreq);
		if (file == null)
			throw new SmbServerException(0xC0000034 /* STATUS_OBJECT_NAME_NOT_FOUND */,
					"CREATE " + describe(path) + ": the file system returned no handle");

		OpenHandle handle = new OpenHandle(file, oreq, treeId(ctx));
		boolean registered = false;
		try {
			// A newly created AFP_AfpInfo stream starts with a fresh Finder info header.
			if (creating && sn.isStream() && ctx.config().appleExtensions() //
					&& AppleExtension.AFP_INFO.equalsIgnoreCase(sn.stream)) {
				byte[] fresh = AppleExtension.freshAfpInfo();
				file.write(0L, fresh, 0, fresh.length);
			}

			// Register the handle, and re-check sharing under the handle-table lock: two concurrent
			// CREATEs with incompatible share modes could otherwise both pass the initial check
			// (open() runs outside the lock) and both register. The loser closes the handle it just
			// opened — no fid was issued for it.
			byte[] fid;
			HandleTable handles = ctx.handles();
			synchronized (handles) {
				checkSharing(ctx, path, desired, req.shareAccess);
				fid = handles.register(handle);
			}
			registered = true;

			// FILE_DELETE_ON_CLOSE: marked on both the open file and the handle.
			if (deleteOnClose) {
				file.setDeleteOnClose(true);
				handle.deleteOnClose(true);
			}

			Smb2CreateResponse resp = new Smb2CreateResponse();
			resp.oplockLevel = 0; // no oplock
			resp.flags = 0;
			resp.createAction = action;
			resp.fileId = fid;
			// Times/attributes come from the open file itself, falling back to the pre-open stat.
			fill(resp, info(file, existing, path));

			// MxAc: the tree's maximal access, narrowed by the file system for this node.
			ServerTree t = ctx.tree();
			int mask = (t == null) ? desired : fs.effectiveAccess(path, dir, t.maximalAccess());
			resp.contexts = answerContexts(ctx, req, file, mask);
			// A granted lease replaces the "none" oplock level.
			lease(ctx, req, handle, path, dir || sn.isStream(), creating || truncating || writes(desired), resp);
			return resp;
		} catch (IOException | RuntimeException e) {
			if (registered)
				ctx.handles().remove(handle.fileId());
			handle.close();
			throw e;
		}
	}

	/**
	 * Leases ("RqLs"), when lease support is on, a tree is connected and the dialect is newer than
	 * 2.0.2. A create that will write breaks the leases others hold on the name. A grant answers with
	 * a context of the request's size; a V2 (52 byte) request needs SMB 3.
	 */
	private static void lease(ServerContext ctx, Smb2CreateRequest req, OpenHandle openHandle, String path,
			boolean noLease, boolean writing, Smb2CreateResponse resp) throws SmbServerException {
		Smb2Dialect dialect = ctx.dialect();
		ServerTree t = ctx.tree();
		if (!ctx.config().readLeases() || t == null || dialect == null || dialect == Smb2Dialect.SMB_2_0_2)
			return;

		String share = t.shareName();

		// The first "RqLs" context among the first MAX_CONTEXTS_EXAMINED, when a lease was asked for.
		Smb2CreateContext ctxReq = null;
		if (req.requestedOplockLevel == 0xff && req.contexts != null) {
			int limit = Math.min(req.contexts.size(), MAX_CONTEXTS_EXAMINED);
			for (int i = 0; i < limit && ctxReq == null; i++) {
				Smb2CreateContext c = req.contexts.get(i);
				if (c != null && c.is("RqLs"))
					ctxReq = c;
			}
		}

		int len = ctxReq == null ? 0 : (ctxReq.data != null ? ctxReq.data.length : 0);
		if (ctxReq != null && len != 32 && len != 52)
			throw new SmbServerException(0xC000000D /* STATUS_INVALID_PARAMETER */,
					"a lease request of " + len + " bytes (32 or 52 expected)");

		byte[] key = (ctxReq == null) ? null : Arrays.copyOf(ctxReq.data, 16);

		// A create that will change the file breaks the leases others hold on it.
		if (writing)
			ctx.connection().breakLeases(share, path, key);

		// Directories and streams get no lease, and a V2 request needs SMB 3.
		if (ctxReq == null || noLease || (len == 52 && !dialect.isSmb3()))
			return;

		int version = (len == 52) ? 2 : 1;
		int requested = intLe(ctxReq.data, 16);
		int epoch = (version == 2)
				? ((ctxReq.data[48] & 0xff) | ((ctxReq.data[49] & 0xff) << 8))
				: 0;

		LeaseTable.Snapshot g = ctx.connection().leases().grant(key, version, epoch, share, path, openHandle, requested);
		if (g.state == 0)
			return;

		resp.oplockLevel = 0xff;
		Buf w = new Buf(len);
		w.writeBytes(g.key);
		w.writeInt(g.state); // LeaseState
		w.writeInt(version == 2 ? (intLe(ctxReq.data, 20) & 4) : 0); // parent lease key set
		w.writeLong(0L); // LeaseDuration
		if (version == 2) {
			w.writeBytes(ctxReq.data, 32, 16); // ParentLeaseKey
			w.writeShort(g.epoch);
			w.writeShort(0); // Reserved
		}
		resp.contexts.add(new Smb2CreateContext("RqLs", w.toBytes()));
	}

	private static int intLe(byte[] b, int o) {
		return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8) | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
	}

	/**
	 * Resolves the CREATE disposition against an (existing) target: the CreateAction reported,
	 * or {@link SmbServerException} for the combinations that must fail.
	 */
	private static int resolveAction(String path, int disp, SmbNodeInfo existing) throws SmbServerException {
		boolean exists = existing != null;
		switch (disp) {
			case 0: // FILE_SUPERSEDE
				if (!exists)
					return 2; // FILE_CREATED
				requireOverwritable(path, existing);
				return 0; // FILE_SUPERSEDED
			case 1: // FILE_OPEN
				if (!exists)
					throw notFound(path);
				return 1; // FILE_OPENED
			case 2: // FILE_CREATE
				if (exists)
					throw new SmbServerException(0xC0000035 /* STATUS_OBJECT_NAME_COLLISION */,
							"CREATE " + describe(path) + ": it already exists");
				return 2; // FILE_CREATED
			case 3: // FILE_OPEN_IF
				return exists ? 1 : 2;
			case 4: // FILE_OVERWRITE
				if (!exists)
					throw notFound(path);
				requireOverwritable(path, existing);
				return 3; // FILE_OVERWRITTEN
			case 5: // FILE_OVERWRITE_IF
				if (!exists)
					return 2; // FILE_CREATED
				requireOverwritable(path, existing);
				return 3; // FILE_OVERWRITTEN
			default:
				// Checked before; kept as a guard.
				throw new SmbServerException(0xC000000D /* STATUS_INVALID_PARAMETER */,
						"CREATE " + describe(path) + ": unknown CreateDisposition " + disp);
		}
	}

	/**
	 * A directory cannot be superseded or overwritten.
	 */
	private static void requireOverwritable(String path, SmbNodeInfo existing) throws SmbServerException {
		if (existing.isDirectory())
			throw new SmbServerException(0xC000000D /* STATUS_INVALID_PARAMETER */,
					"CREATE " + describe(path) + " cannot overwrite a directory");
	}

	private static SmbServerException notFound(String path) {
		return new SmbServerException(0xC0000034 /* STATUS_OBJECT_NAME_NOT_FOUND */,
				"CREATE " + describe(path) + ": no such file or directory");
	}

	/**
	 * The metadata reported for the create response, straight from the open file.
	 * Falls back to the pre-open stat if the file system could not describe the handle, and finally to
	 * a synthetic node so a handle is never returned with no file information.
	 */
	private static SmbNodeInfo info(SmbOpenFile file, SmbNodeInfo existing, String path) throws IOException {
		SmbNodeInfo fromHandle = file.info();
		if (fromHandle != null)
			return fromHandle;
		if (existing != null)
			return existing;
		int attrs = file.isDirectory() ? 0x10 /* DIRECTORY */ : 0x80 /* NORMAL */;
		return new SmbNodeInfo(SmbPaths.name(path), 0L, 0L, attrs, 0L, 0L, 0L, 0L, 0L);
	}

	/**
	 * Copies the open file's metadata into a CREATE response. Allocation size never lags file size.
	 */
	private static void fill(Smb2CreateResponse r, SmbNodeInfo info) {
		r.creationTime = info.createTime();
		r.lastAccessTime = info.lastAccessTime();
		r.lastWriteTime = info.lastWriteTime();
		r.changeTime = info.changeTime();
		r.allocationSize = Math.max(info.allocationSize(), info.size());
		r.endOfFile = info.size();
		r.fileAttributes = attributesOf(info);
	}

	private static int treeId(ServerContext ctx) {
		ServerTree t = ctx.tree();
		return t == null ? 0 : t.treeId();
	}

	/**
	 * Throws {@link SmbServerException} if accessing the target with a given access mask and share
	 * mode conflicts with any handle already open on the name. Runs before opening; safe to call
	 * again under the handle-table lock to close the race between concurrent CREATEs.
	 */
	private static void checkSharing(ServerContext ctx, String path, int desired, int share) throws SmbServerException {
		if (!dataAccess(desired))
			return;
		List<OpenHandle> others = ctx.handles().openOn(path);
		if (others == null || others.isEmpty())
			return;
		for (OpenHandle other : others) {
			// A handle without read, write or delete access cannot conflict.
			if (!dataAccess(other.desiredAccess()))
				continue;
			int otherDesired = other.desiredAccess();
			int otherShare = other.shareAccess();
			if (denied(desired, otherShare) || denied(otherDesired, share))
				throw new SmbServerException(0xC0000043 /* STATUS_SHARING_VIOLATION */,
						"CREATE " + describe(path) + " conflicts with an open handle (this access=0x"
								+ Integer.toHexString(desired) + " share=0x" + Integer.toHexString(share)
								+ ", existing access=0x" + Integer.toHexString(otherDesired) + " share=0x"
								+ Integer.toHexString(otherShare) + ")");
		}
	}

	/** Whether the access mask requests read, write or delete data — the only rights that conflict. */
	private static boolean dataAccess(int desired) {
		return reads(desired) || writes(desired) || deletes(desired);
	}

	/** Whether this access request is incompatible with an existing handle's share mode. */
	private static boolean denied(int desired, int otherShare) {
		if (reads(desired) && (otherShare & 0x1 /* FILE_SHARE_READ */) == 0)
			return true;
		if (writes(desired) && (otherShare & 0x2 /* FILE_SHARE_WRITE */) == 0)
			return true;
		return deletes(desired) && (otherShare & 0x4 /* FILE_SHARE_DELETE */) == 0;
	}

	/**
	 * Answers the {@code MxAc} ({@code SMB2_CREATE_QUERY_MAXIMAL_ACCESS_REQUEST}), {@code QFid}
	 * ({@code SMB2_CREATE_QUERY_ON_DISK_ID}) and {@code AAPL} contexts the client supplied. Everything
	 * else is ignored.
	 */
	private static List<Smb2CreateContext> answerContexts(ServerContext ctx, Smb2CreateRequest req,
			SmbOpenFile file, int maximalAccess) throws IOException {
		List<Smb2CreateContext> in = req.contexts;
		List<Smb2CreateContext> out = new ArrayList<Smb2CreateContext>(2);
		if (in == null || in.isEmpty())
			return out;

		// Scan a bounded prefix, so a request stuffed with junk contexts stays cheap.
		int limit = Math.min(in.size(), MAX_CONTEXTS_EXAMINED);
		boolean wantMaxAccess = false;
		boolean wantQfid = false;
		Smb2CreateContext wantApple = null;
		for (int i = 0; i < limit; i++) {
			Smb2CreateContext c = in.get(i);
			if (c == null)
				continue;
			if (c.is("MxAc"))
				wantMaxAccess = true;
			else if (c.is("QFid"))
				wantQfid = true;
			else if (c.is(AppleExtension.CONTEXT_NAME))
				wantApple = c;
		}

		// MxAc: 8 bytes, QueryStatus then MaximalAccess.
		if (wantMaxAccess) {
			int mask = maximalAccess;
			Buf b = new Buf(8);
			b.writeInt(0); // STATUS_SUCCESS
			b.writeInt(mask);
			out.add(new Smb2CreateContext("MxAc", b.toBytes()));
		}

		// QFid: the file id and the volume serial number, then 16 reserved zero bytes.
		if (wantQfid) {
			long fileId = 0L;
			SmbNodeInfo info = file.info();
			if (info != null)
				fileId = info.fileId();
			long volume = ctx.fileSystem().volumeSerialNumber();
			Buf b = new Buf(QFID_RESPONSE_SIZE);
			b.writeLong(fileId);
			b.writeLong(volume);
			b.writeZero(16);
			out.add(new Smb2CreateContext("QFid", b.toBytes()));
		}

		// AAPL: answered by the Apple extension, which may decline.
		if (wantApple != null) {
			Smb2CreateContext a = AppleExtension.answer(ctx, wantApple.data);
			if (a != null)
				out.add(a);
		}
		return out;
	}

	/**
	 * Normalizes a client-supplied create name: refuses one longer than {@link #MAX_PATH_CHARS} and
	 * rejects anything that escapes the share root (reporting {@code STATUS_OBJECT_PATH_INVALID}, not
	 * an opaque {@link IllegalArgumentException}).
	 *
	 * @return the share-relative path, {@code ""} for the share root.
	 */
	public static String normalize(String raw) throws SmbServerException {
		String name = raw == null ? "" : raw;
		if (name.length() > MAX_PATH_CHARS)
			throw new SmbServerException(0xC0000039 /* STATUS_OBJECT_PATH_INVALID */,
					"path of " + name.length() + " characters exceeds the " + MAX_PATH_CHARS
							+ "-character limit");
		try {
			return SmbPaths.normalize(name);
		} catch (IllegalArgumentException e) {
			throw new SmbServerException(0xC0000039 /* STATUS_OBJECT_PATH_INVALID */, "path escapes the share root", e);
		}
	}

	/**
	 * A displayable form for an error response's message: the path, or {@code "<share root>"}
	 * for the root itself (which has no name).
	 */
	public static String describe(String path) {
		return path == null || path.isEmpty() ? "<share root>" : path;
	}

	/**
	 * Expands the generic rights and MAXIMUM_ALLOWED with the server's default maximal access as
	 * the ceiling, without consulting the file system.
	 */
	public static int expandAccess(int desired, boolean readOnlyShare, boolean dir) {
		return expandAccess(desired, readOnlyShare, dir, maximal(readOnlyShare, dir));
	}

	/**
	 * Expands the generic rights into specific rights, and MAXIMUM_ALLOWED into the given ceiling;
	 * the generic and MAXIMUM_ALLOWED bits themselves are cleared.
	 */
	public static int expandAccess(int desired, boolean readOnlyShare, boolean dir, int ceiling) {
		int a = desired;
		if ((a & 0x80000000 /* GENERIC_READ */) != 0)
			a |= 0x120089;
		if ((a & 0x40000000 /* GENERIC_WRITE */) != 0)
			a |= 0x120116;
		if ((a & 0x20000000 /* GENERIC_EXECUTE */) != 0)
			a |= 0x1200a0;
		if ((a & 0x10000000 /* GENERIC_ALL */) != 0)
			a |= maximal(false, dir);
		if ((a & 0x02000000 /* MAXIMUM_ALLOWED */) != 0)
			a |= ceiling;
		a &= 0x0dffffff;
		return a;
	}

	/**
	 * The server's default maximal access: the generic read set; on a writable share also the
	 * generic write set and DELETE, and for a directory DELETE_CHILD.
	 */
	public static int maximal(boolean readOnlyShare, boolean dir) {
		int access = 0x120089;
		if (!readOnlyShare) {
			access |= 0x130116;
			if (dir)
				access |= 0x40;
		}
		return access;
	}

	/** True when the access mask requests read data/list-dir (FILE_READ_DATA or FILE_EXECUTE/traverse). */
	public static boolean reads(int desired) {
		return (desired & 0x00000021) != 0;
	}

	/** True when the access mask requests write data (FILE_WRITE_DATA or FILE_APPEND_DATA). */
	public static boolean writes(int desired) {
		return (desired & 0x00000006) != 0;
	}

	/** True when the access mask requests DELETE. */
	public static boolean deletes(int desired) {
		return (desired & 0x00010000) != 0;
	}

	/**
	 * The SMB file-attribute bits for a node, with DIRECTORY added for a directory and NORMAL when
	 * a file reported no flags.
	 */
	public static int attributesOf(SmbNodeInfo n) {
		int a = n.attributes();
		if (n.isDirectory())
			return a | 0x10;
		return a == 0 ? 0x80 : a;
	}
}
