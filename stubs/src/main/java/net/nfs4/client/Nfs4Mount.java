/*
 * Stand-in for net.nfs4.client.Nfs4Mount of the NFSv4.1 client library (no registry serves it): a
 * mounted export, here a local folder. Paths are relative to the mount ("" is its root, "a/b" an
 * item below it) and never leave it. Failures come as the library's Nfs4*Exception types.
 */
package net.nfs4.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.nfs4.util.NfsLog;

public class Nfs4Mount {

	Nfs4Connection connection;
	Path root;
	volatile boolean closed = false;

	Nfs4Mount(Nfs4Connection connection, Path root) throws IOException {
		this.connection = connection;
		this.root = root;
		if (!Files.isDirectory(root))
			throw new Nfs4NoSuchFileException("No such export: " + root);
	}

	/** path below base; a path that would leave base is refused. */
	static Path resolve(Path base, String path) throws IOException {
		Path p = base.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
		if (!p.startsWith(base))
			throw new Nfs4AccessDeniedException("Outside the export: " + path);
		return p;
	}

	Path file(String op, String path) throws IOException {
		if (!connection.isOpen())
			throw new Nfs4SessionExpiredException("The session " + connection.sessionId() + " is closed");
		if (closed)
			throw new Nfs4StaleHandleException("The mount is closed");
		NfsLog.log(NfsLog.Level.DEBUG, getClass().getName(), op + " " + path);
		return resolve(root, path);
	}

	/** The java.nio failure as the library's exception for the same NFS error. */
	static IOException nfsError(IOException e) {
		String m = e.getMessage();
		if (e instanceof NoSuchFileException)
			return new Nfs4NoSuchFileException(m);
		if (e instanceof FileAlreadyExistsException)
			return new Nfs4FileExistsException(m);
		if (e instanceof DirectoryNotEmptyException)
			return new Nfs4NotEmptyException(m);
		if (e instanceof AccessDeniedException)
			return new Nfs4AccessDeniedException(m);
		if (e instanceof NotDirectoryException || ("" + m).endsWith("Is a directory") || ("" + m).endsWith("Not a directory"))
			return new Nfs4WrongTypeException(m);
		if (e instanceof FileSystemException && ("" + m).endsWith("No space left on device"))
			return new Nfs4OutOfSpaceException(m);
		return e;
	}

	public Nfs4Connection connection() {
		return connection;
	}

	public Nfs4FileInfo stat(String path) throws IOException {
		return info(file("GETATTR", path), path.equals("") || path.equals("/") ? "" : null);
	}

	Nfs4FileInfo info(Path p, String name) throws IOException {
		try {
			PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class);
			return new Nfs4FileInfo(name != null ? name : p.getFileName().toString(), a.isDirectory(), Files.isSymbolicLink(p), a.owner().getName(), a.group().getName(), a.lastModifiedTime().toMillis(), a.size());
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public List<Nfs4FileInfo> list(String path) throws IOException {
		Path dir = file("READDIR", path);
		List<Nfs4FileInfo> items = new ArrayList<Nfs4FileInfo>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path p : ds)
				items.add(info(p, null));
		} catch (IOException e) {
			throw nfsError(e);
		}
		items.sort(Comparator.comparing(Nfs4FileInfo::name));
		return items;
	}

	/** The file's bytes from offset. */
	public InputStream read(String path, long offset) throws IOException {
		Path p = file("READ", path);
		if (Files.isDirectory(p))
			throw new Nfs4WrongTypeException("Is a directory: " + path);
		try {
			FileChannel ch = FileChannel.open(p, StandardOpenOption.READ);
			ch.position(offset);
			return new BufferedInputStream(Channels.newInputStream(ch), connection.config.maxReadSize);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	/** Writes from offset, with truncate cutting off what followed it; a new file gets the permission bits of mode. */
	public OutputStream write(String path, long offset, boolean truncate, int mode) throws IOException {
		Path p = file("WRITE", path);
		try {
			boolean created = !Files.exists(p, LinkOption.NOFOLLOW_LINKS);
			FileChannel ch = FileChannel.open(p, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			if (truncate)
				ch.truncate(offset);
			if (created) {
				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
				PosixFilePermission[] all = PosixFilePermission.values();
				for (int x = 0; x < all.length; x++)
					if ((mode & (0400 >> x)) != 0)
						perms.add(all[x]);
				Files.setPosixFilePermissions(p, perms);
			}
			ch.position(offset);
			return new BufferedOutputStream(Channels.newOutputStream(ch), connection.config.maxWriteSize);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	/** Sets the modified and access times (ms); -1 leaves one as it is. */
	public void setTimes(String path, long modifiedMillis, long accessMillis) throws IOException {
		Path p = file("SETATTR", path);
		try {
			Files.getFileAttributeView(p, BasicFileAttributeView.class).setTimes(modifiedMillis < 0 ? null : FileTime.fromMillis(modifiedMillis), accessMillis < 0 ? null : FileTime.fromMillis(accessMillis), null);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public boolean exists(String path) throws IOException {
		return Files.exists(file("LOOKUP", path), LinkOption.NOFOLLOW_LINKS);
	}

	public boolean isDirectory(String path) throws IOException {
		return Files.isDirectory(file("GETATTR", path));
	}

	/** Renames from to to, replacing a file at to as NFS RENAME does. */
	public void rename(String from, String to) throws IOException {
		Path src = file("RENAME", from);
		Path dst = file("RENAME", to);
		try {
			Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public void delete(String path) throws IOException {
		Path p = file("REMOVE", path);
		try {
			Files.delete(p);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public void deleteRecursive(String path) throws IOException {
		Path p = file("REMOVE", path);
		try (Stream<Path> s = Files.walk(p)) {
			for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(q);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public void mkdir(String path) throws IOException {
		Path p = file("CREATE", path);
		try {
			Files.createDirectory(p);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public void mkdirs(String path) throws IOException {
		Path p = file("CREATE", path);
		try {
			Files.createDirectories(p);
		} catch (IOException e) {
			throw nfsError(e);
		}
	}

	public void close() {
		closed = true;
	}
}
