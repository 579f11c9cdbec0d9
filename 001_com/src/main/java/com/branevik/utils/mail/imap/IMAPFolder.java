/*
 * Keeps a client-side view of one IMAP mailbox on top of a borrowed protocol connection, and turns
 * folder operations into IMAP commands. open() borrows a connection from the store, installs the
 * response handler and sends SELECT or EXAMINE; close(), forceClose() and lostConnection() undo
 * that through closed(). While the folder is open, untagged EXISTS, EXPUNGE and FETCH responses
 * keep two parallel lists in step with the server: message objects and their current sequence
 * numbers. Flag, copy, search and fetch calls map message numbers to sequence numbers before they
 * build commands. Calls that need no open folder, such as exists(), the closed-folder count and
 * append, go through the store's own connections.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.FolderClosedException;
import com.branevik.utils.mail.FolderNotFoundException;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessageRemovedException;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.ReadOnlyFolderException;
import com.branevik.utils.mail.search.SearchException;
import com.branevik.utils.mail.search.SearchTerm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IMAPFolder extends Folder {
	/**
	 * Upper bound on the sequence numbers an EXISTS response may add to the cache, so a huge count
	 * cannot grow the lists without limit.
	 */
	static final int MAX_MESSAGES = 1000000;

	private final IMAPStore				istore;
	private final String				fullName;
	private final boolean				isDefault;
	/**
	 * Connection borrowed in open(); it is null whenever the folder is not open.
	 */
	private Protocol					protocol;
	/**
	 * lost is set only by lostConnection(), so that checkOpened() reports a FolderClosedException
	 * and a later close() returns quietly once.
	 */
	private boolean						opened = false, lost = false;
	/**
	 * Volatile because isUtf8() reads it without taking the folder lock.
	 */
	private volatile boolean			utf8 = false;

	/**
	 * Indexed by message number minus one; an entry stays null until message() first builds the
	 * IMAPMessage for it.
	 */
	private List<IMAPMessage>			cache = new ArrayList<>();
	/**
	 * Parallel to cache: holds the current server sequence number for each slot, or -1 once the
	 * server has expunged that message.
	 */
	private List<Integer>				seqs = new ArrayList<>();
	/**
	 * Count of -1 entries in seqs; while it is zero, a slot index always equals sequence number
	 * minus one.
	 */
	private int							holes = 0;

	/**
	 * Non-null only while store() runs; the FETCH branch of handleResponse adds each message whose
	 * flags it updated.
	 */
	private List<IMAPMessage>			flagged;

	/**
	 * The one message whose loaded body is kept; loading another message's body drops this one.
	 */
	private IMAPMessage					bodyHolder;

	/**
	 * Spools whose discard() failed; dropHeldBody() tries again to delete their files.
	 */
	private final List<Spool> undeleted = new ArrayList<>();

	/**
	 * Installed on the protocol in open() and removed before the connection is released, so
	 * responses update this folder only while it is open.
	 */
	private final Protocol.Handler handler = new Protocol.Handler() {
		@Override
		public void handle(Response r) {
			handleResponse(r);
		}
	};

	protected IMAPFolder(IMAPStore store, String fullName, boolean isDefault) {
		super(store);
		this.istore = store;
		this.fullName = fullName;
		this.isDefault = isDefault;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	/**
	 * Returns the part after the last hierarchy separator, for example "c" for "a/b/c" when the
	 * separator is '/'.
	 */
	@Override
	public synchronized String getName() {
		if (isDefault || fullName.length() == 0) return "";
		int last = -1;
		try {
			char sep = istore.getSeparator();
			// A zero separator, or a failed lookup, leaves last at -1, so the full name is
			// returned.
			if (sep != '\0') last = fullName.lastIndexOf(sep);
		} catch (MessagingException e) {
		}
		return fullName.substring(last + 1);
	}

	/**
	 * Uses a store connection, so it works whether or not the folder is open; the mailbox exists
	 * when LIST returns at least one untagged LIST line.
	 */
	@Override
	public synchronized boolean exists() throws MessagingException {
		if (isDefault) return true;
			try {
			Response[] rs = istore.storeCommand(new IMAPStore.StoreOp() {
				@Override
				public Response[] run(Protocol p) throws ProtocolException {
					// LIST with an empty reference and the encoded mailbox name matches only this
					// mailbox.
					return p.simpleCommand("LIST",
							new Argument().string("").append(mailbox(p, fullName)));
				}
			});
			return hasList(rs);
			} catch (ProtocolException e) {
				throw new MessagingException(e.getMessage(), e);
			}
	}

	/**
	 * True when any untagged LIST line is present, that is, when the server knows the mailbox.
	 */
	private static boolean hasList(Response[] rs) {
		for (int x = 0; x < rs.length; x++) {
			if (rs[x].isUntagged() && rs[x].keyword.equals("LIST"))
				return true;
		}
		return false;
	}

	/**
	 * Reads the attribute list of each untagged LIST line and reports whether \Noselect appears,
	 * ignoring case; lines that fail to parse are skipped.
	 */
	private static boolean noselect(Response[] rs) {
		for (int x = 0; x < rs.length; x++) {
			if (rs[x].isUntagged() && rs[x].keyword.equals("LIST")) {
				try {
					// The response data is rewound so it can be read from the start even if it was
					// read before.
					rs[x].resetData();
					Object v = rs[x].readValue();
					if (!(v instanceof List<?> attrs)) continue;
					for (int y = 0; y < attrs.size(); y++) {
						if (attrs.get(y) instanceof String &&
								((String) attrs.get(y)).equalsIgnoreCase("\\Noselect"))
							return true;
					}
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Sends the name as a UTF-8 string when the connection has UTF-8 enabled, otherwise as an
	 * encoded mailbox name.
	 */
	static Argument mailbox(Protocol p, String name) {
		if (p.isUtf8()) return new Argument().utf8String(name, true);
		return new Argument().string(MailboxName.encode(name));
	}

	/**
	 * Any mode other than 1 is treated as read-write and sends SELECT.
	 */
	@Override
	public synchronized void open(int mode) throws MessagingException {
		if (opened) {
			throw new IllegalStateException("This operation is not allowed on an " +
					"open folder");
		}
		if (isDefault) throw new MessagingException("folder cannot contain messages");

		// The cache is reset and the handler installed before SELECT is sent, so the EXISTS reply
		// to SELECT fills the new lists.
		Protocol p = istore.borrow();
		cache = new ArrayList<>();
		seqs = new ArrayList<>();
		holes = 0;
		p.setHandler(handler);
		try {
			// mode 1 is read-only, mode 2 read-write
			Response[] rs = p.command(mode == 1 ? "EXAMINE" : "SELECT",
					mailbox(p, fullName));
			// The last response is the tagged completion of the command.
			Response done = rs[rs.length - 1];
			// On NO, a follow-up LIST tells apart a missing mailbox, a \Noselect mailbox and any
			// other failure; the connection is released before any of these exceptions is thrown.
			if (done.isNO()) {
				p.setHandler(null);
				Response[] list = p.command("LIST",
						new Argument().string("").append(mailbox(p, fullName)));
				istore.release(p);
				if (!hasList(list))
					throw new FolderNotFoundException(this, fullName + " not found");
				if (noselect(list))
					throw new MessagingException("folder cannot contain messages");
				throw new MessagingException(
						done.toString(), new CommandFailedException(done));
			}
			// Handles the tagged result when it is not NO, which can still end in a
			// ProtocolException caught below.
			p.handleResult(done);
			// The server may grant only read-only access to a SELECT; the mailbox is then closed
			// and the connection returned, and the caller gets ReadOnlyFolderException.
			if (mode == 2 && done.getCode() != null &&
					done.getCode().toUpperCase(Locale.ROOT).startsWith("READ-ONLY")) {
				p.setHandler(null);
				p.command("CLOSE", null);
				istore.release(p);
				throw new ReadOnlyFolderException(this, "Cannot open in desired mode");
			}
		} catch (ConnectionException e) {
			// After a connection failure the connection is killed instead of being returned to the
			// pool.
			p.kill();
			throw new MessagingException(e.getMessage(), e);
		} catch (ProtocolException e) {
			p.setHandler(null);
			istore.release(p);
			throw new MessagingException(e.getMessage(), e);
		}

		protocol = p;
		utf8 = p.isUtf8();
		this.mode = mode;
		opened = true;
		lost = false;
		istore.folderOpened(this);
	}

	/**
	 * Chooses the command by mode and pool state: CLOSE when expunging, or for a read-only folder
	 * when the pool has room; for a read-write folder without expunge, UNSELECT or EXAMINE
	 * followed by CLOSE; nothing when the pool is full and expunge is false.
	 */
	@Override
	public synchronized void close(boolean expunge) throws MessagingException {
		if (!opened) {
			// After a lost connection the first close() just clears the flag and returns without
			// an exception.
			if (lost) {
				lost = false;
				return;
			}
			throw new IllegalStateException("This operation is not allowed on a " +
					"closed folder");
		}
		Protocol p = protocol;
		MessagingException fail = null;
			try {
				// When the store reports its pool full, the mailbox is left selected unless
				// expunge is requested.
				boolean logout = istore.poolFull();
			// CLOSE on a mailbox opened with EXAMINE removes no messages, so it is used here for
			// read-only folders.
			if (expunge || mode == 1) {
				if (expunge || !logout) p.simpleCommand("CLOSE", null);
			} else if (!logout) {
					if (p.hasCapability("UNSELECT")) {
						p.simpleCommand("UNSELECT", null);
					} else {
						p.simpleCommand("EXAMINE", mailbox(p, fullName));
						p.simpleCommand("CLOSE", null);
					}
				}
		} catch (ConnectionException e) {
			} catch (ProtocolException e) {
				fail = new MessagingException(e.getMessage(), e);
		} finally {
			// The folder is marked closed and the connection released even when a command failed;
			// only a ProtocolException is rethrown afterwards.
			closed();
			p.setHandler(null);
			istore.release(p);
		}
			if (fail != null) throw fail;
	}

	/**
	 * Closes the folder without expunging, limiting the protocol timeout first.
	 */
	synchronized void closeForStore() throws MessagingException {
		// The timeout is limited before close(false) sends its commands.
		if (opened) protocol.limitTimeout();
		close(false);
	}

	/**
	 * Unlike close(), sends no mailbox command and logs the connection out instead of returning it
	 * to the store.
	 */
	synchronized void forceClose() {
		if (!opened) return;
		Protocol p = protocol;
		closed();
		p.setHandler(null);
		p.logout();
	}

	/**
	 * Resets the open state, tells the store, then drops the held body and retries any pending
	 * spool deletions.
	 */
	private void closed() {
		opened = false;
		protocol = null;
		utf8 = false;
			istore.folderClosed(this);
		dropHeldBody();
	}

	/**
	 * Iterates from the end so that removing an entry does not shift the entries still to be
	 * visited; a spool stays listed while deleteFile() returns false.
	 */
	private void dropHeldBody() {
		IMAPMessage m = bodyHolder;
		bodyHolder = null;
		if (m != null) m.dropBody();
		for (int x = undeleted.size() - 1; x >= 0; x--) {
			if (undeleted.get(x).deleteFile()) undeleted.remove(x);
		}
	}

	/**
	 * Kills the connection rather than releasing it and returns the exception so callers can write
	 * "throw lostConnection(e)".
	 */
	private FolderClosedException lostConnection(ConnectionException e) {
		Protocol p = protocol;
		if (opened) closed();
		// Set even when the folder was already closed, so the next checkOpened() reports the lost
		// connection.
		lost = true;
		if (p != null) {
			p.setHandler(null);
			p.kill();
		}
		return new FolderClosedException(this, e.getMessage());
	}

	@Override
	public synchronized boolean isOpen() {
		return opened;
	}

	synchronized boolean isReadWrite() {
		return opened && mode == 2;
	}

	/**
	 * Throws FolderClosedException after a lost connection, and IllegalStateException when the
	 * caller never opened the folder.
	 */
	private void checkOpened() throws FolderClosedException {
		if (opened) return;
		if (lost) {
			throw new FolderClosedException(this,
					"Lost folder connection to server");
		}
		throw new IllegalStateException("This operation is not allowed on a " +
				"closed folder");
	}

	/**
	 * Used by IMAPMessage calls: unlike checkOpened(), a closed folder always gives
	 * FolderClosedException here.
	 */
	private Protocol messageProtocol() throws FolderClosedException {
		if (opened) return protocol;
		throw new FolderClosedException(this);
	}

	IMAPStore getIMAPStore() {
		return istore;
	}

	boolean isUtf8() {
		return utf8;
	}

	/**
	 * Reloading the same message keeps its body; any other message first drops the held body.
	 */
	synchronized void bodyLoaded(IMAPMessage m) {
		if (bodyHolder != m) dropHeldBody();
		bodyHolder = m;
	}

	/**
	 * A spool whose discard() fails is kept so its file can be deleted when the folder closes or
	 * another body is loaded.
	 */
	synchronized void discard(Spool s) {
		if (!s.discard()) undeleted.add(s);
	}

	@Override
	public synchronized int getMessageCount() throws MessagingException {
		// When open, the count is cache.size(), which still includes slots the server expunged
		// until expunge() compacts the lists.
		if (opened) return cache.size();
		if (isDefault) throw new MessagingException("folder cannot contain messages");
		// When closed, LIST first checks that the mailbox exists, then STATUS asks for the counts.
		try {
			Response[] rs = istore.storeCommand(new IMAPStore.StoreOp() {
				@Override
				public Response[] run(Protocol p) throws ProtocolException {
					Response[] list = p.simpleCommand("LIST",
							new Argument().string("").append(mailbox(p, fullName)));
					if (!hasList(list)) return null;
					return p.simpleCommand("STATUS", mailbox(p, fullName).list(
							new Argument().atom("MESSAGES").atom("RECENT").atom("UNSEEN")
							.atom("UIDNEXT").atom("UIDVALIDITY")));
				}
			});
			if (rs == null) throw new FolderNotFoundException(this, fullName + " not found");
			for (int x = 0; x < rs.length; x++) {
				if (rs[x].isUntagged() && rs[x].keyword.equals("STATUS")) {
					// The first value is the mailbox name and is skipped; the second is the list
					// of name and value pairs, for example (MESSAGES 12 RECENT 0) gives 12.
					rs[x].readValue();
					Object v = rs[x].readValue();
					if (v instanceof List<?> l) {
						for (int y = 0; y + 1 < l.size(); y += 2) {
							if ("MESSAGES".equalsIgnoreCase(String.valueOf(l.get(y))))
								return Integer.parseInt(String.valueOf(l.get(y + 1)));
						}
					}
				}
			}
		} catch (ProtocolException | IOException | NumberFormatException e) {
			throw new MessagingException(e.getMessage(), e);
		}
		// Returns -1 when no STATUS line carries a MESSAGES item.
		return -1;
	}

	@Override
	public synchronized Message getMessage(int msgnum) throws MessagingException {
		checkOpened();
		if (msgnum < 1) throw new IndexOutOfBoundsException("message number < 1");
		if (msgnum > cache.size())
			throw new IndexOutOfBoundsException(msgnum + " > " + cache.size());
		// Message numbers start at 1, so number 3 is slot 2.
		return message(msgnum - 1);
	}

	/**
	 * Builds the IMAPMessage for a slot the first time it is asked for; a slot already marked -1
	 * yields a message flagged as expunged.
	 */
	private IMAPMessage message(int x) {
		IMAPMessage m = cache.get(x);
		if (m == null) {
			m = new IMAPMessage(this, x + 1);
			if (seqs.get(x) < 0) m.markExpunged();
			cache.set(x, m);
		}
		return m;
	}

	@Override
	public synchronized Message[] getMessages() throws MessagingException {
		checkOpened();
		Message[] m = new Message[cache.size()];
		for (int x = 0; x < m.length; x++) m[x] = message(x);
		return m;
	}

	/**
	 * Maps a message number to its current sequence number; numbers out of range give -1, and
	 * expunged slots give -1 from the list itself.
	 */
	private int seqnum(int msgnum) {
		if (msgnum < 1 || msgnum > seqs.size()) return -1;
		return seqs.get(msgnum - 1);
	}

	/**
	 * Finds the slot whose sequence number is n; returns -1 for n below 1 or when no slot matches.
	 */
	private int indexOf(long n) {
		if (n < 1) return -1;
		// Expunges only remove and lower sequence numbers, so the slot for n is never before index
		// n-1 and the search can start there.
		int x = (int) Math.min(n - 1, Integer.MAX_VALUE);
		// With no holes, sequence number n is slot n-1 when it is in range.
		if (holes == 0) return x < seqs.size() ? x : -1;
		// Example: seqs [1, -1, 2] and n 2 starts at index 1, skips the -1 and returns index 2.
		for (; x < seqs.size(); x++)
			if (seqs.get(x) == n) return x;
		return -1;
	}

	@Override
	public synchronized void appendMessages(Message[] msgs) throws MessagingException {
		// Each message is sent by a separate APPEND, so messages before a failing one stay
		// appended.
		for (int x = 0; x < msgs.length; x++) {
			Message m = msgs[x];
			// The whole message is written into memory so it can be sent as one literal.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				m.writeTo(bos);
			} catch (IOException e) {
				throw new MessagingException("IOException while appending messages", e);
			}
			final byte[] data = bos.toByteArray();
			Flags f = m.getFlags();
			// \Recent is removed because a client cannot set it.
			if (f != null) f.remove(Flags.Flag.RECENT);
			final Argument flagList = f == null ? null : flagList(f);
			final Date d = m.getReceivedDate();
			try {
				Response[] rs = istore.storeCommand(new IMAPStore.StoreOp() {
					@Override
					public Response[] run(Protocol p) throws ProtocolException {
						Argument a = mailbox(p, fullName);
						if (flagList != null) a.list(flagList);
						// The received date is sent in IMAP date-time form, for example
						// 05-Mar-2021 14:07:00 +0100, with English month names.
						if (d != null)
							a.string(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH)
									.format(d));
						return p.command("APPEND", a.literal(data));
					}
				});
				Response done = rs[rs.length - 1];
				// A NO that mentions TRYCREATE means the target mailbox does not exist.
				if (done.isNO() && done.toString().indexOf("TRYCREATE") >= 0)
					throw new FolderNotFoundException(this, fullName + " does not exist");
				if (!done.isOK()) {
					throw new MessagingException(
							done.toString(), done.isNO() ? new CommandFailedException(done) :
								new BadCommandException(done));
				}
			} catch (ProtocolException e) {
				throw new MessagingException(e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized void copyMessages(Message[] msgs, Folder folder)
			throws MessagingException {
		checkOpened();
		if (msgs.length == 0) return;

		// A server-side COPY is used only when the target is an IMAPFolder of the same store;
		// otherwise the base class copies the messages.
		if (folder.getStore() == istore && folder instanceof IMAPFolder) {
			String set = messageSet(msgs);
			// A null set means every given message is expunged or no longer has a sequence number.
			if (set == null) throw new MessageRemovedException("Messages have been removed");
			try {
				Response[] rs = protocol.command("COPY",
						new Argument().atom(set).append(mailbox(protocol, folder.getFullName())));
				Response done = rs[rs.length - 1];
				if (done.isNO()) {
					if (done.toString().indexOf("TRYCREATE") >= 0)
						throw new FolderNotFoundException(folder, folder.getFullName() +
								" does not exist");
					throw new MessagingException(
							done.toString(), new CommandFailedException(done));
				}
				protocol.handleResult(done);
				return;
			} catch (ConnectionException e) {
				throw lostConnection(e);
			} catch (ProtocolException e) {
				throw new MessagingException(e.getMessage(), e);
			}
		}
		super.copyMessages(msgs, folder);
	}

	/**
	 * After EXPUNGE, the slots marked -1 by the handler are returned, and the surviving slots are
	 * packed and renumbered from 1, which leaves no holes.
	 */
	@Override
	public synchronized Message[] expunge() throws MessagingException {
		checkOpened();
			try {
				protocol.simpleCommand("EXPUNGE", null);
		} catch (ConnectionException e) {
			throw lostConnection(e);
			} catch (ProtocolException e) {
				throw new MessagingException(e.getMessage(), e);
			}

		// Drop now-expunged messages from the cache.
		List<IMAPMessage> removed = new ArrayList<>();
		List<IMAPMessage> keep = new ArrayList<>();
		List<Integer> keepSeqs = new ArrayList<>();
		// Example: seqs [1, -1, 2] leaves [1, 2], and the message in slot 2 becomes message number
		// 2.
		for (int x = 0; x < cache.size(); x++) {
			if (seqs.get(x) < 0) {
				// message(x) builds any missing message object so every removed message can be
				// returned.
				removed.add(message(x));
			} else {
				IMAPMessage m = cache.get(x);
				// Null slots are kept as null; message() numbers them from their new slot when
				// they are built.
				if (m != null) m.renumber(keep.size() + 1);
				keep.add(m);
				keepSeqs.add(seqs.get(x));
			}
		}
		cache = keep;
		seqs = keepSeqs;
		holes = 0;
		return removed.toArray(new Message[0]);
	}

	@Override
	public synchronized void setFlags(Message[] msgs, Flags flag, boolean value)
			throws MessagingException {
		checkOpened();
		// Flag changes need a folder opened read-write.
		checkWritable();
		String set = messageSet(msgs);
		if (set != null) store(set, flag, value, null);
	}

	@Override
	public synchronized void setFlags(int start, int end, Flags flag, boolean value)
			throws MessagingException {
		checkOpened();
		checkWritable();
		if (start > end) return;
		// Example: start 3 and end 5 give the numbers [3, 4, 5], which numberSet() maps to
		// sequence numbers.
		int[] n = new int[end - start + 1];
		for (int x = start; x <= end; x++) n[x - start] = x;
		String set = numberSet(n);
		if (set != null) store(set, flag, value, null);
	}

	@Override
	public synchronized void setFlags(int[] msgnums, Flags flag, boolean value)
			throws MessagingException {
		checkOpened();
		checkWritable();
		String set = numberSet(msgnums);
		if (set != null) store(set, flag, value, null);
	}

	/**
	 * Mode 2 is read-write; any other mode rejects flag changes.
	 */
	private void checkWritable() {
		if (mode != 2)
			throw new IllegalStateException(
					"Cannot change flags on READ_ONLY folder: " + fullName);
	}

	synchronized void storeFlags(IMAPMessage m, Flags flag, boolean value)
			throws MessagingException {
		// Called only for its check: it throws FolderClosedException when the folder is not open.
		messageProtocol();
		int n = seqnum(m.getMessageNumber());
		if (m.isExpunged() || n < 1) throw new MessageRemovedException();
		store(Integer.toString(n), flag, value, m);
	}

	private void store(String set, Flags flag, boolean value, IMAPMessage one)
			throws MessagingException {
		// Collects the messages whose flags arrive in FETCH responses during this STORE; it is
		// reset to null in finally.
		flagged = new ArrayList<>();
			try {
				Response[] rs = protocol.command("STORE",
						new Argument().atom(set).atom(value ? "+FLAGS" : "-FLAGS")
						.list(flagList(flag)));
				Response done = rs[rs.length - 1];
				if (done.isNO())
					throw new MessagingException(done.toString(), new CommandFailedException(done));
				protocol.handleResult(done);
				// Apply the flags to the given message unless a FETCH response
				// has already done so.
				if (one != null && !flagged.contains(one)) one.applyFlags(flag, value);
		} catch (ConnectionException e) {
			throw lostConnection(e);
			} catch (ProtocolException e) {
				throw new MessagingException(e.getMessage(), e);
		} finally {
				flagged = null;
			}
	}

	/**
	 * Maps system flags to their backslash names and appends user flags unchanged, each as an
	 * atom.
	 */
	static Argument flagList(Flags f) {
		Argument a = new Argument();
		Flags.Flag[] sf = f.getSystemFlags();
		for (int x = 0; x < sf.length; x++) {
			if (sf[x] == Flags.Flag.ANSWERED) a.atom("\\Answered");
			else if (sf[x] == Flags.Flag.DELETED) a.atom("\\Deleted");
			else if (sf[x] == Flags.Flag.DRAFT) a.atom("\\Draft");
			else if (sf[x] == Flags.Flag.FLAGGED) a.atom("\\Flagged");
			else if (sf[x] == Flags.Flag.RECENT) a.atom("\\Recent");
			else if (sf[x] == Flags.Flag.SEEN) a.atom("\\Seen");
		}
		String[] uf = f.getUserFlags();
		for (int x = 0; x < uf.length; x++) a.atom(uf[x]);
		return a;
	}

	/**
	 * A non-list value gives empty flags; non-string entries and empty strings are skipped, and \*
	 * becomes the USER flag.
	 */
	static Flags parseFlags(Object v) {
		Flags f = new Flags();
		if (!(v instanceof List<?> l)) return f;
		for (int x = 0; x < l.size(); x++) {
			Object o = l.get(x);
			if (!(o instanceof String s)) continue;
			if (s.equalsIgnoreCase("\\Answered")) f.add(Flags.Flag.ANSWERED);
			else if (s.equalsIgnoreCase("\\Deleted")) f.add(Flags.Flag.DELETED);
			else if (s.equalsIgnoreCase("\\Draft")) f.add(Flags.Flag.DRAFT);
			else if (s.equalsIgnoreCase("\\Flagged")) f.add(Flags.Flag.FLAGGED);
			else if (s.equalsIgnoreCase("\\Recent")) f.add(Flags.Flag.RECENT);
			else if (s.equalsIgnoreCase("\\Seen")) f.add(Flags.Flag.SEEN);
			else if (s.equals("\\*")) f.add(Flags.Flag.USER);
			else if (s.length() > 0) f.add(s);
		}
		return f;
	}

	/**
	 * Collects the current sequence numbers of messages that are not expunged and still mapped;
	 * null when none remain.
	 */
	private String messageSet(Message[] msgs) {
		int[] n = new int[msgs.length];
		int c = 0;
		for (int x = 0; x < msgs.length; x++) {
			if (msgs[x].isExpunged()) continue;
			int s = seqnum(msgs[x].getMessageNumber());
			if (s > 0) n[c++] = s;
		}
		return sequenceSet(Arrays.copyOf(n, c));
	}

	/**
	 * Maps message numbers to sequence numbers, dropping numbers out of range or already expunged.
	 */
	private String numberSet(int[] msgnums) {
		int[] n = new int[msgnums.length];
		int c = 0;
		for (int x = 0; x < msgnums.length; x++) {
			int s = seqnum(msgnums[x]);
			if (s > 0) n[c++] = s;
		}
		return sequenceSet(Arrays.copyOf(n, c));
	}

	/**
	 * Returns null for an empty array; the input is copied before sorting, so the caller's array
	 * keeps its order.
	 */
	private static String sequenceSet(int[] nums) {
		if (nums.length == 0) return null;
		// Compress into ranges: 1,2,3,5 -> 1:3,5.
		int[] n = nums.clone();
		// Sorting lets consecutive and repeated numbers join one range, for example [5, 1, 2, 3,
		// 3] gives "1:3,5".
		Arrays.sort(n);
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < n.length; x++) {
			int start = n[x];
			int end = start;
			while (x + 1 < n.length && (n[x + 1] == end + 1 || n[x + 1] == end)) end = n[++x];
			if (sb.length() > 0) sb.append(',');
			sb.append(start);
			if (end != start) sb.append(':').append(end);
		}
		return sb.toString();
	}

	/**
	 * When the term cannot be rendered for the server, the search runs through the base class
	 * unless the throwsearchexception property is true.
	 */
	@Override
	public synchronized Message[] search(SearchTerm term) throws MessagingException {
		checkOpened();
			Argument keys;
		try {
				keys = SearchSequence.render(term, protocol.isUtf8());
			} catch (SearchException e) {
				if (istore.props.getBoolean("throwsearchexception", false)) throw e;
				return super.search(term);
			}
			// ALL is appended after the rendered keys to limit the search to the whole mailbox.
			Message[] r = serverSearch(keys.atom("ALL"));
		return r != null ? r : super.search(term);
	}

	@Override
	public synchronized Message[] search(SearchTerm term, Message[] msgs)
			throws MessagingException {
		checkOpened();
		// An empty input returns the same array; a set of null means all given messages are gone,
		// so the result is empty.
		if (msgs.length == 0) return msgs;
		String set = messageSet(msgs);
		if (set == null) return new Message[0];
			Argument keys;
		try {
				keys = SearchSequence.render(term, protocol.isUtf8());
			} catch (SearchException e) {
				if (istore.props.getBoolean("throwsearchexception", false)) throw e;
				return super.search(term, msgs);
			}
			Message[] r = serverSearch(keys.atom(set));
		return r != null ? r : super.search(term, msgs);
	}

	/**
	 * Returns null when SEARCH does not complete with OK, so callers fall back to the base class
	 * search.
	 */
	private Message[] serverSearch(Argument args) throws MessagingException {
		Response[] rs;
		try {
			rs = protocol.command("SEARCH", args);
		} catch (ConnectionException e) {
			throw lostConnection(e);
		}
		Response done = rs[rs.length - 1];
		// Only a ConnectionException is caught above; other protocol errors propagate to the
		// caller.
		if (!done.isOK()) return null;
		List<Message> found = new ArrayList<>();
		for (int x = 0; x < rs.length; x++) {
			if (!rs[x].isUntagged() || !rs[x].keyword.equals("SEARCH")) continue;
			try {
				while (!rs[x].atEnd()) {
					Object v = rs[x].readValue();
					if (!(v instanceof String)) continue;
					int n;
					try {
						n = Integer.parseInt((String) v);
					} catch (NumberFormatException e) {
						continue;
					}
					// Each number from the server is a sequence number; numbers without a slot,
					// and non-numeric values, are skipped.
					int at = indexOf(n);
					if (at >= 0) found.add(message(at));
				}
			} catch (IOException e) {
				throw new MessagingException("bad SEARCH response: " + rs[x], e);
			}
		}
		return found.toArray(new Message[0]);
	}

	/**
	 * Returns the merged untagged FETCH response for the message, or null when the command
	 * succeeds but no FETCH line matches its sequence number.
	 */
	synchronized Response fetch(IMAPMessage m, String items)
			throws MessagingException {
		Protocol p = messageProtocol();
		int n = seqnum(m.getMessageNumber());
		if (m.isExpunged() || n < 1) throw new MessageRemovedException();
		Response[] rs;
		try {
			rs = p.command("FETCH", new Argument().number(n).atom("(" + items + ")"));
		} catch (ConnectionException e) {
			throw lostConnection(e);
		}
		// Each FETCH fragment may respond in its own response; if there are
		// multiple they must be merged.
		Response found = null;
		// Responses merged into the first match stay unreleased, because their data now belongs to
		// the returned response.
		List<Response> merged = new ArrayList<>();
		for (int x = 0; x < rs.length; x++) {
			if (!rs[x].isUntagged() || !rs[x].keyword.equals("FETCH") || rs[x].number != n)
				continue;
			if (found == null) {
				found = rs[x];
			} else {
				found.merge(rs[x]);
				merged.add(rs[x]);
			}
		}
		Response done = rs[rs.length - 1];
		// On failure or no match, every response is released, and a NOOP gives the server a chance
		// to report a pending EXPUNGE so that MessageRemovedException can be thrown instead.
		if (!done.isOK() || found == null) {
			for (int x = 0; x < rs.length; x++) rs[x].release();
			try {
				// When FETCH fails, an independent session may have expunged
				// the message.
				p.noop();
			} catch (ConnectionException e) {
				throw lostConnection(e);
			} catch (ProtocolException e) {
				// ignore
			}
			if (m.isExpunged()) throw new MessageRemovedException();
			if (!done.isOK()) {
				throw new MessagingException(
						done.toString(), done.isNO() ? new CommandFailedException(done) :
							new BadCommandException(done));
			}
			// OK with no matching FETCH line returns null when the message is not marked expunged
			// after the NOOP.
			return null;
		}
		// Responses other than the result and the ones merged into it are released before
		// returning.
		for (int x = 0; x < rs.length; x++) {
			if (rs[x] == found || merged.contains(rs[x])) continue;
			rs[x].release();
		}
		return found;
	}

	/**
	 * Sends NOOP so any pending EXPUNGE reaches the handler, then reports whether the message is
	 * now marked expunged.
	 */
	synchronized boolean expungedNow(IMAPMessage m) throws MessagingException {
		Protocol p = messageProtocol();
		try {
			p.noop();
		} catch (ConnectionException e) {
			throw lostConnection(e);
		} catch (ProtocolException e) {
			// ignore
		}
		return m.isExpunged();
	}

	/**
	 * Handles responses passed in by the protocol connection.
	 */
	private void handleResponse(Response r) {
		// Untagged responses without a number are ignored.
		if (r.number < 0) return;
		if (r.keyword.equals("EXISTS")) {
			// New messages are always appended at the end.
			long real = seqs.size() - holes;
			// Example: seqs [1, -1, 2] and holes 1 give 2 live messages; EXISTS 4 appends slots
			// with sequence numbers 3 and 4.
			for (long n = real + 1; n <= r.number && n <= MAX_MESSAGES; n++) {
				cache.add(null);
				seqs.add((int) n);
			}
		} else if (r.keyword.equals("EXPUNGE")) {
			// Shift all the following messages down one sequence number.
			int x = indexOf(r.number);
			// The slot is marked -1 rather than removed, so message numbers stay stable until
			// expunge() compacts the lists.
			if (x < 0) return;
			seqs.set(x, -1);
			holes++;
			IMAPMessage m = cache.get(x);
			if (m != null) m.markExpunged();
			// Example: seqs [1, 2, 3] and EXPUNGE 2 give [1, -1, 2].
			for (int y = x + 1; y < seqs.size(); y++) {
				int s = seqs.get(y);
				if (s > 0) seqs.set(y, s - 1);
			}
		} else if (r.keyword.equals("FETCH")) {
			int x = indexOf(r.number);
			if (x < 0) return;
			IMAPMessage m = cache.get(x);
			// A FETCH for a slot with no message object yet is ignored; the flags are read when
			// the message is built and fetched.
			if (m == null) return;
			try {
				Map<String, Object> items = r.getFetchItems();
				if (items.containsKey("FLAGS")) {
					m.serverFlags(parseFlags(items.get("FLAGS")));
					// Recording the message here lets store() skip applying the same flags a
					// second time.
					if (flagged != null) flagged.add(m);
				}
			} catch (IOException e) {
			}
		}
	}

}
