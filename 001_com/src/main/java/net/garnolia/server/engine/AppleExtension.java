package net.garnolia.server.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.Smb2CreateContext;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbStreamInfo;

/**
 * The Apple SMB extension: answers the {@code AAPL} create context and builds the per-entry
 * attributes a directory listing carries once a client asked for them.
 *
 * <p>Only what the client asks for is answered. The query bitmap is masked to the three bits we
 * serve, so a client is told nothing it did not ask for.
 */
final class AppleExtension {
	private AppleExtension() {
	}

	/** The create context name. */
	static final String CONTEXT_NAME = "AAPL";

	/** The command of a server query. */
	static final int SERVER_QUERY = 1;

	// --- The request bitmap bits. ------------------------------------------------------------
	/** Server capabilities requested. */
	static final long SERVER_CAPS = 1L;
	/** Volume capabilities requested. */
	static final long VOLUME_CAPS = 2L;
	/** Model information requested. */
	static final long MODEL_INFO = 4L;

	// --- The server capability flags. --------------------------------------------------------
	/** The server supports the readdir attributes. */
	static final long SUPPORTS_READ_DIR_ATTR = 1L;
	/** The files are UNIX based. */
	static final long UNIX_BASED = 4L;

	/** The model the client is told the share is served by. Fixed; never the host. */
	static final String MODEL = "ExampleServer";

	/** The stream holding the Finder info. */
	static final String AFP_INFO = "AFP_AfpInfo";
	/** The stream holding the resource fork. */
	static final String AFP_RESOURCE = "AFP_Resource";

	/** Where the 32 bytes of Finder info sit inside a full {@code AFP_AfpInfo} stream. */
	private static final int FINDER_INFO_OFFSET = 16, FINDER_INFO_SIZE = 32;

	/** The size of the compressed Finder info a directory listing carries. */
	static final int COMPRESSED_FINDER_INFO = 16;

	/** The request's fixed fields: {@code Command, Reserved}, the request bitmap and the client capabilities. */
	private static final int REQUEST_SIZE = 24;

	/** The size of an {@code AFP_AfpInfo} stream. */
	static final int AFP_INFO_SIZE = 60;

	/** A fresh {@code AFP_AfpInfo} stream: the "AFP" signature and the fixed header bytes, the rest zero. */
	static byte[] freshAfpInfo() {
		byte[] b = new byte[AFP_INFO_SIZE];
		b[0] = 'A';
		b[1] = 'F';
		b[2] = 'P';
		b[5] = 1;
		b[12] = (byte) 0x80;
		return b;
	}

	/**
	 * Answers an {@code AAPL} context, or {@code null} when nothing should be sent at all: the
	 * extension is switched off, the request is too short, or it is not a server query.
	 *
	 * @param ctx  the request's context; carries the configuration and the connection.
	 * @param data the raw bytes of the create context.
	 */
	static Smb2CreateContext answer(ServerContext ctx, byte[] data) {
		if (!ctx.config().appleExtensions())
			return null;

		if (data == null || data.length < REQUEST_SIZE)
			return null;

		Buf in = new Buf(data);
		int command = in.readInt();
		in.readInt(); // Reserved.
		long request = in.readLong();
		long client = in.readLong();
		if (command != SERVER_QUERY)
			return null;

		// Only the bits asked for and served are answered.
		long asked = request & (SERVER_CAPS | VOLUME_CAPS | MODEL_INFO);

		// ReadDirAttr is advertised only when the client supports it too.
		boolean readDir = (asked & SERVER_CAPS) != 0L && (client & SUPPORTS_READ_DIR_ATTR) != 0L;

		Buf out = new Buf(64);
		// Command, Reserved, then the answer bitmap.
		out.writeInt(SERVER_QUERY);
		out.writeInt(0);
		out.writeLong(asked);

		if ((asked & SERVER_CAPS) != 0) {
			out.writeLong(UNIX_BASED | (readDir ? SUPPORTS_READ_DIR_ATTR : 0L));
		}
		if ((asked & VOLUME_CAPS) != 0) {
			out.writeLong(0L); // No volume capabilities.
		}
		if ((asked & MODEL_INFO) != 0) {
			byte[] model = MODEL.getBytes(StandardCharsets.UTF_16LE);
			out.writeInt(0); // Unused.
			out.writeInt(model.length);
			out.writeBytes(model);
		}

		// Later directory listings on this connection carry the readdir attributes.
		ServerConnection con = ctx.connection();
		if (readDir && con != null) {
			con.appleReaddirAttr(true);
		}

		return new Smb2CreateContext(CONTEXT_NAME, out.toBytes());
	}

	/**
	 * What one entry contributes to a directory listing with the Apple readdir attributes.
	 */
	static final class ReaddirAttr {
		/** The access the caller has on the entry. */
		final int maxAccess;
		/** The size of {@code AFP_Resource}, or 0 when there is none. */
		final long resourceForkSize;
		/** The compressed Finder info, exactly {@link #COMPRESSED_FINDER_INFO} bytes. */
		final byte[] finderInfo;
		/** The UNIX mode. */
		final int unixMode;

		ReaddirAttr(int maxAccess, long resourceForkSize, byte[] finderInfo, int unixMode) {
			this.maxAccess = maxAccess;
			this.resourceForkSize = resourceForkSize;
			this.finderInfo = finderInfo;
			this.unixMode = unixMode;
		}
	}

	/**
	 * The Apple readdir attributes for one listing entry.
	 *
	 * @return the attributes; a failure to read access or streams leaves the defaults in place.
	 */
	static ReaddirAttr readdirAttr(ServerContext ctx, String dirPath, SmbNodeInfo info) {
		boolean dot = SmbPaths.isDot(info.name());
		String path;
		if (dot)
			path = dirPath;
		else
			path = (dirPath == null || dirPath.isEmpty()) ? info.name() : dirPath + '\\' + info.name();
		boolean directory = info.isDirectory();

		SmbFileSystem fs = ctx.fileSystem();
		ServerTree tree = ctx.tree();

		// The caller's access — the maximal reply — through the ACL engine, so it agrees with Create.
		int maxAccess = (tree == null) ? CreateHandler.maximal(ctx.readOnly(), directory) : tree.maximalAccess();
		try {
			maxAccess = fs.effectiveAccess(path, directory, maxAccess);
		} catch (IOException | RuntimeException ex) {
			// Access is best effort in a listing; a failure must not drop the entry itself.
		}

		// Resource fork size and Finder info live in the entry's streams. A file system without
		// streams reports nothing.
		long resourceSize = 0L;
		byte[] finderInfo = new byte[COMPRESSED_FINDER_INFO];
		if (!dot && fs.supportsStreams()) {
			try {
				for (SmbStreamInfo s : fs.streams(path)) {
					if (s.name().equalsIgnoreCase(AFP_RESOURCE)) {
						resourceSize = s.size();
					} else if (s.name().equalsIgnoreCase(AFP_INFO) && s.size() >= FINDER_INFO_OFFSET + FINDER_INFO_SIZE) {
						byte[] full = readFinderInfo(ctx, path + ':' + s.name());
						if (full != null)
							finderInfo = compress(full, directory);
					}
				}
			} catch (IOException | RuntimeException ex) {
				// A stream that cannot be read contributes nothing; it must not fail the listing.
			}
		}

		// A plain UNIX mode; a read-only entry loses its write bits.
		int unixMode = directory ? 0040755 : 0100644;
		if ((info.attributes() & 1) != 0)
			unixMode &= ~0222;

		return new ReaddirAttr(maxAccess, resourceSize, finderInfo, unixMode);
	}

	/**
	 * Reads the 32-byte {@code FinderInfo} out of a stream — bytes 16..47 of the {@code AFP_AfpInfo}
	 * layout. Returns {@code null} if the file system gives no handle or the stream is too short.
	 */
	private static byte[] readFinderInfo(ServerContext ctx, String streamPath) throws IOException {
		SmbOpenRequest open = new SmbOpenRequest(streamPath,
				0x1 /* FILE_READ_DATA */, 0, 7, 0x1 /* FILE_OPEN */, 0x40 /* NON_DIRECTORY */, ctx.principal());
		SmbOpenFile file = ctx.fileSystem().open(open);
		if (file == null)
			return null;
		try {
			byte[] whole = new byte[FINDER_INFO_OFFSET + FINDER_INFO_SIZE];
			int got = 0;
			while (got < whole.length) {
				int n = file.read(got, whole, got, whole.length - got);
				if (n <= 0)
					break;
				got += n;
			}
			if (got < whole.length)
				return null;
			byte[] fi = new byte[FINDER_INFO_SIZE];
			System.arraycopy(whole, FINDER_INFO_OFFSET, fi, 0, fi.length);
			return fi;
		} finally {
			file.close();
		}
	}

	/**
	 * Compresses 32 bytes of Finder info to the 16 a directory listing carries. A directory keeps
	 * only the flag bytes.
	 */
	static byte[] compress(byte[] fi, boolean directory) {
		byte[] out = new byte[COMPRESSED_FINDER_INFO];
		if (!directory)
			System.arraycopy(fi, 0, out, 0, 8); // the first 8 bytes — files only.
		System.arraycopy(fi, 8, out, 8, 2); // finder flags.
		System.arraycopy(fi, 24, out, 10, 2); // extended finder flags.
		return out;
	}

}
