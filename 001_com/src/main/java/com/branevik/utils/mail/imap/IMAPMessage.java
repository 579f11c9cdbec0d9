/*
 * A read-only message backed by an IMAP server, which fetches its envelope, header block, flags
 * and body through the owning folder when first needed and caches each one. Address, subject,
 * date, size and id accessors read the parsed envelope, which arrives in one fetch together with
 * the internal date and size. Header reads trigger a separate header fetch, and content access
 * pulls the whole body into a spool, in fixed-size chunks when partial fetching is on, then parses
 * it. Loads synchronize on the folder so concurrent callers share one fetch. Nested messages take
 * the inherited local path because onServer returns false for them.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.activation.DataHandler;
import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Header;
import com.branevik.utils.mail.IllegalWriteException;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessageRemovedException;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.internet.InternetAddress;
import com.branevik.utils.mail.internet.MailDateFormat;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.utils.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public class IMAPMessage extends MimeMessage {
	private final IMAPFolder ifolder;
	private Envelope envelope;
	private Date receivedDate;
	/**
	 * Stays -1 until the envelope is loaded, and also when the server's size cannot be parsed as a
	 * number.
	 */
	private long size = -1;
	private boolean flagsLoaded = false;
	private boolean bodyLoaded = false;
	private Spool spool;
	/**
	 * Null means no per-message choice, so getPeek falls back to the store property.
	 */
	private Boolean peek;
	boolean utf8;

	protected IMAPMessage(IMAPFolder folder, int msgnum) {
		super(folder, msgnum);
		this.ifolder = folder;
		this.utf8 = folder != null && folder.isUtf8();
	}

	/**
	 * The nested subclass returns false, which sends the accessors to the superclass paths that
	 * read locally parsed headers.
	 */
	boolean onServer() {
		return true;
	}

	void markExpunged() {
		setExpunged(true);
	}

	void renumber(int msgnum) {
		setMessageNumber(msgnum);
	}

	private void checkExpunged() throws MessageRemovedException {
		if (isExpunged())
			throw new MessageRemovedException();
	}

	/**
	 * Using the folder as the monitor makes fetches for different messages of one folder run one
	 * at a time; a message without a folder locks on itself.
	 */
	private Object lock() {
		return ifolder != null ? ifolder : this;
	}

	private Envelope envelope() throws MessagingException {
		synchronized (lock()) {
			return loadEnvelope();
		}
	}

	/**
	 * Callers must hold lock(). The envelope field is assigned only after parsing succeeds, so a
	 * failed load leaves it null and the next call fetches again. receivedDate and size are filled
	 * as side effects of the same fetch, and the response is released on every path.
	 */
	private Envelope loadEnvelope() throws MessagingException {
		checkExpunged();
		if (this.envelope != null)
			return this.envelope;
		Response r = ifolder.fetch(this, "ENVELOPE INTERNALDATE RFC822.SIZE");
		if (r == null)
			throw new MessagingException("Failed to load IMAP envelope");
		try {
			Map<String, Object> items = r.getFetchItems();
			if (!items.containsKey("ENVELOPE"))
				throw new MessagingException("Failed to load IMAP envelope");
			Envelope e = Envelope.parse(items.get("ENVELOPE"), r);
			this.receivedDate = internalDate(r.string(items.get("INTERNALDATE")));
			String s = r.string(items.get("RFC822.SIZE"));
			if (s != null) {
				try {
					this.size = Long.parseLong(s);
				} catch (NumberFormatException ex) {
					this.size = -1;
				}
			}
			this.envelope = e;
			return e;
		} catch (IOException e) {
			throw new MessagingException("Failed to load IMAP envelope", e);
		} finally {
			r.release();
		}
	}

	/**
	 * Parses day, English month abbreviation, year, time and numeric zone. Non-lenient parsing
	 * returns null for out-of-range fields instead of rolling them over, and a new formatter is
	 * built on each call because SimpleDateFormat is not thread-safe.
	 */
	private static Date internalDate(String s) {
		if (s == null)
			return null;
		try {
			SimpleDateFormat f = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH);
			f.setLenient(false);
			return f.parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A shallow clone, so callers cannot reorder or replace entries in the cached envelope arrays.
	 */
	private static InternetAddress[] copy(InternetAddress[] a) {
		return a == null ? null : a.clone();
	}

	@Override
	public Address[] getFrom() throws MessagingException {
		if (!onServer())
			return super.getFrom();
		Envelope e = envelope();
		InternetAddress[] a = copy(e.from);
		// Only a null From falls back to the sender; an empty array is returned as it is.
		if (a == null)
			a = copy(e.sender);
		return a;
	}

	@Override
	public Address getSender() throws MessagingException {
		if (!onServer())
			return super.getSender();
		Envelope e = envelope();
		return e.sender == null || e.sender.length == 0 ? null : e.sender[0];
	}

	@Override
	public Address[] getRecipients(Message.RecipientType type) throws MessagingException {
		if (!onServer())
			return super.getRecipients(type);
		if (type == Message.RecipientType.TO)
			return copy(envelope().to);
		if (type == Message.RecipientType.CC)
			return copy(envelope().cc);
		if (type == Message.RecipientType.BCC)
			return copy(envelope().bcc);
		// Recipient types other than TO, CC and BCC are not in the envelope and come from the
		// parsed headers.
		checkExpunged();
		return super.getRecipients(type);
	}

	@Override
	public Address[] getReplyTo() throws MessagingException {
		if (!onServer())
			return super.getReplyTo();
		Envelope e = envelope();
		// A missing or empty Reply-To falls back to getFrom, which may in turn fall back to the
		// sender.
		if (e.replyTo == null || e.replyTo.length == 0)
			return getFrom();
		return copy(e.replyTo);
	}

	@Override
	public String getSubject() throws MessagingException {
		String s;
		if (onServer())
			s = envelope().subject;
		else if (!utf8)
			return super.getSubject();
		else
			s = ownHeaderAsUtf8(getHeader("Subject", null));
		// The envelope subject can be folded and contain encoded words, so it is unfolded first
		// and then decoded. An unsupported charset yields the raw text.
		if (s == null)
			return null;
		try {
			return MimeUtility.decodeText(MimeUtility.unfold(s));
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	@Override
	public Date getSentDate() throws MessagingException {
		if (!onServer())
			return super.getSentDate();
		String d = envelope().date;
		if (d == null)
			return null;
		try {
			return new MailDateFormat().parse(d);
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public Date getReceivedDate() throws MessagingException {
		if (!onServer())
			return super.getReceivedDate();
		envelope();
		// Returns a copy so callers cannot change the cached date.
		return receivedDate == null ? null : new Date(receivedDate.getTime());
	}

	@Override
	public int getSize() throws MessagingException {
		if (!onServer())
			return super.getSize();
		long s = getSizeLong();
		// Clamps large values, so 3,000,000,000 bytes is reported as 2,147,483,647.
		return s > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) s;
	}

	public long getSizeLong() throws MessagingException {
		if (!onServer())
			return getSize();
		envelope();
		return size;
	}

	@Override
	public String getMessageID() throws MessagingException {
		if (!onServer())
			return super.getMessageID();
		return envelope().messageId;
	}

	public String getInReplyTo() throws MessagingException {
		// Local messages join all In-Reply-To header values with a space.
		if (!onServer())
			return getHeader("In-Reply-To", " ");
		return envelope().inReplyTo;
	}

	@Override
	protected void loadHeaders() throws MessagingException {
		if (!onServer())
			return;
		synchronized (lock()) {
			if (headers != null)
				return;
			checkExpunged();
			Response r = ifolder.fetch(this, "BODY.PEEK[HEADER]");
			if (r == null)
				throw new MessagingException("Cannot load header");
			try {
				Object v = r.getFetchItems().get("BODY[HEADER]");
				if (v == null)
					throw new MessagingException("Cannot load header");
				try (InputStream in = v instanceof Spool ? ((Spool) v).open()
						: new ByteArrayInputStream(v instanceof byte[] ? (byte[]) v : Argument.latin1(String.valueOf(v)))) {
					if (this.headers == null)
						this.headers = createInternetHeaders(in);
				}
			} catch (IOException e) {
				throw new MessagingException("Cannot load header", e);
			} finally {
				r.release();
			}
		}
	}

	/**
	 * This and the header accessors below fail with MessageRemovedException once the message is
	 * expunged, instead of returning headers that are already cached.
	 */
	@Override
	public String[] getHeader(String name) throws MessagingException {
		checkExpunged();
		return super.getHeader(name);
	}

	@Override
	public String getHeader(String name, String delimiter) throws MessagingException {
		checkExpunged();
		return super.getHeader(name, delimiter);
	}

	@Override
	public Enumeration<Header> getAllHeaders() throws MessagingException {
		checkExpunged();
		return super.getAllHeaders();
	}

	@Override
	public Enumeration<Header> getMatchingHeaders(String[] names) throws MessagingException {
		checkExpunged();
		return super.getMatchingHeaders(names);
	}

	@Override
	public Enumeration<Header> getNonMatchingHeaders(String[] names) throws MessagingException {
		checkExpunged();
		return super.getNonMatchingHeaders(names);
	}

	@Override
	public Enumeration<String> getAllHeaderLines() throws MessagingException {
		checkExpunged();
		return super.getAllHeaderLines();
	}

	@Override
	public Enumeration<String> getMatchingHeaderLines(String[] names) throws MessagingException {
		checkExpunged();
		return super.getMatchingHeaderLines(names);
	}

	@Override
	public Enumeration<String> getNonMatchingHeaderLines(String[] names) throws MessagingException {
		checkExpunged();
		return super.getNonMatchingHeaderLines(names);
	}

	@Override
	public String getContentType() throws MessagingException {
		checkExpunged();
		return super.getContentType();
	}

	@Override
	public Flags getFlags() throws MessagingException {
		if (!onServer())
			return super.getFlags();
		synchronized (lock()) {
			loadFlags();
			return super.getFlags();
		}
	}

	@Override
	public boolean isSet(Flags.Flag flag) throws MessagingException {
		if (!onServer())
			return super.isSet(flag);
		synchronized (lock()) {
			loadFlags();
			return super.isSet(flag);
		}
	}

	@Override
	public void setFlags(Flags flag, boolean set) throws MessagingException {
		if (!onServer()) {
			super.setFlags(flag, set);
			return;
		}
		// The change is sent to the server through the folder. The cached flags change here only
		// through serverFlags or applyFlags.
		synchronized (lock()) {
			checkExpunged();
			ifolder.storeFlags(this, flag, set);
		}
	}

	/**
	 * Callers must hold lock(). If the reply has no FLAGS item, flagsLoaded stays false and the
	 * next call fetches again.
	 */
	private void loadFlags() throws MessagingException {
		checkExpunged();
		if (this.flagsLoaded)
			return;
		Response r = ifolder.fetch(this, "FLAGS");
		if (r == null)
			throw new MessagingException("cannot load the flags" + " of message " + getMessageNumber());
		try {
			Object v = r.getFetchItems().get("FLAGS");
			if (v != null)
				serverFlags(IMAPFolder.parseFlags(v));
		} catch (IOException e) {
			throw new MessagingException("cannot load the flags of message " + getMessageNumber(), e);
		} finally {
			r.release();
		}
	}

	void serverFlags(Flags f) {
		this.flags = f;
		this.flagsLoaded = true;
	}

	/**
	 * Does nothing before the first load, because a later loadFlags fetches the current server
	 * state anyway.
	 */
	void applyFlags(Flags f, boolean set) {
		if (!this.flagsLoaded)
			return;
		if (set)
			flags.add(f);
		else
			flags.remove(f);
	}

	public synchronized void setPeek(boolean peek) {
		this.peek = peek;
	}

	/**
	 * A per-message setting wins; otherwise the store's "peek" property applies, defaulting to
	 * false, and a message without a folder never peeks.
	 */
	public synchronized boolean getPeek() {
		if (this.peek != null)
			return peek;
		return ifolder != null
				&& ifolder.getIMAPStore().props.getBoolean("peek", false);
	}

	protected InputStream getContentStream() throws MessagingException {
		if (!onServer())
			return super.getContentStream();
		checkExpunged();
		synchronized (lock()) {
			fetchBody();
			return super.getContentStream();
		}
	}

	public synchronized DataHandler getDataHandler() throws MessagingException {
		checkExpunged();
		return super.getDataHandler();
	}

	public Object getContent() throws IOException, MessagingException {
		if (onServer()) {
			checkExpunged();
			loadBody();
		}
		return super.getContent();
	}

	public InputStream getInputStream() throws IOException, MessagingException {
		if (onServer()) {
			checkExpunged();
			loadBody();
		}
		return super.getInputStream();
	}

	public void writeTo(OutputStream os) throws IOException, MessagingException {
		if (onServer()) {
			checkExpunged();
			loadBody();
		}
		super.writeTo(os);
	}

	public void writeTo(OutputStream os, String[] ignoreList) throws IOException,
			MessagingException {
		if (onServer()) {
			checkExpunged();
			loadBody();
		}
		super.writeTo(os, ignoreList);
	}

	private void loadBody() throws MessagingException {
		synchronized (lock()) {
			fetchBody();
		}
	}

	/**
	 * Callers must hold lock(). With partial fetching on, each chunk is requested at the current
	 * spool length. For example, with a fetch size of 16384 a 40000-byte body is fetched at 0 and
	 * 16384, and then at 32768 only 7232 bytes come back, which ends the loop. Otherwise a single
	 * unbounded fetch is made.
	 */
	private void fetchBody() throws MessagingException {
		if (this.bodyLoaded)
			return;
		IMAPStore st = ifolder.getIMAPStore();
		String item = getPeek() ? "BODY.PEEK[]" : "BODY[]";
		boolean partial = st.props.getBoolean("partialfetch", true);
		int fetchsize = st.props.getInt("fetchsize", 16384);
		Spool sp = new Spool();
		boolean done = false;
		try {
			if (partial && fetchsize > 0) {
				while (fetchChunk(item, sp.length(), fetchsize, sp))
					;
			} else {
				fetchChunk(item, -1, 0, sp);
			}
			// The spool is closed for writing before it is reopened for parsing.
			sp.close();
			parse(sp.open());
			this.spool = sp;
			this.bodyLoaded = true;
			// done is set before the folder is notified, so a failure in bodyLoaded does not
			// discard a spool that the message already owns.
			done = true;
			ifolder.bodyLoaded(this);
			// Mirrors locally the \Seen flag that a non-peek body fetch sets on a writable folder,
			// but only when flags are cached.
			if (!getPeek() && this.flagsLoaded
					&& !this.flags.contains(Flags.Flag.SEEN) && ifolder.isReadWrite())
				this.flags.add(Flags.Flag.SEEN);
		} catch (IOException e) {
			throw new MessagingException("error reading message "
					+ getMessageNumber() + ": " + e.getMessage(), e);
		} finally {
			// Any failure discards the partly filled spool through the folder.
			if (!done)
				ifolder.discard(sp);
		}
	}

	/**
	 * Resets the body state so the next content access fetches again. It clears cached content,
	 * closes the open stream while ignoring close errors, and hands the spool to the folder for
	 * discarding.
	 */
	void dropBody() {
		if (!this.bodyLoaded)
			return;
		this.bodyLoaded = false;
		this.cachedContent = null;
		this.content = null;
		if (this.contentStream != null) {
			try {
				this.contentStream.close();
			} catch (IOException e) {
			}
			this.contentStream = null;
		}
		Spool sp = this.spool;
		this.spool = null;
		if (sp != null)
			ifolder.discard(sp);
	}

	/**
	 * Returns true when another chunk should be requested. An offset of -1 asks for the whole
	 * body, and 0 marks the first chunk, where a missing reply is an error rather than the end.
	 */
	private boolean fetchChunk(String item, long off, int size, Spool spool)
			throws MessagingException, IOException {
		boolean first = off <= 0;
		Response r = ifolder.fetch(this, off < 0 ? item
				: item + "<" + off + "." + size + ">");
		if (r == null) {
			if (first)
				throw new MessagingException("No content");
			return false;
		}
		try {
			Map<String, Object> items = r.getFetchItems();
			Object v = items.get("BODY[]");
			if (v == null) {
				// On a later chunk, a reply without the BODY[] key means the body has ended.
				// Otherwise a message the folder reports as expunged gets MessageRemovedException.
				if (!first && !items.containsKey("BODY[]"))
					return false;
				if (ifolder.expungedNow(this))
					throw new MessageRemovedException("No content for expunged message");
				if (first)
					throw new MessagingException("No content");
				return false;
			}
			boolean more = false;
			if (off >= 0) {
				long origin = r.getOrigin("BODY[]");
				// a reply at another origin is dropped, except a reply without origin to the first chunk
				if (origin != off && (origin >= 0 || off != 0)) {
					ifolder.getIMAPStore().props.debug("partial fetch of message "
							+ getMessageNumber() + " at " + off
							+ " answered at origin " + origin + ": ignored");
					return false;
				}
				long n = v instanceof Spool ? ((Spool) v).length()
						: v instanceof byte[] ? ((byte[]) v).length
								: Argument.latin1(String.valueOf(v)).length;
				// Only an exactly full chunk at the expected origin asks for more, so a short
				// chunk ends the loop.
				more = origin == off && n == size;
				// A reply longer than requested, or without an origin, is kept whole as the rest
				// of the message. For example, 50000 bytes with no origin for a 16384-byte request
				// is written and ends the loop.
				if (origin < 0 || n > size)
					ifolder.getIMAPStore().props.debug("partial fetch of message "
							+ getMessageNumber() + " at " + off + " answered with "
							+ n + " bytes"
							+ (origin < 0 ? " and no origin" : "")
							+ ": taken as the rest of the message");
			}
			if (v instanceof byte[]) {
				byte[] b = (byte[]) v;
				spool.write(b, 0, b.length);
			} else if (v instanceof Spool) {
				Spool big = (Spool) v;
				// takeOver may adopt the fetched spool's data; if it does not, the data is copied
				// and the fetched spool is discarded.
				if (!spool.takeOver(big)) {
					try (InputStream in = big.open()) {
						in.transferTo(spool);
					} finally {
						big.discard();
					}
				}
			} else {
				byte[] b = Argument.latin1(String.valueOf(v));
				spool.write(b, 0, b.length);
			}
			return more;
		} finally {
			r.release();
		}
	}

	protected boolean nestedPartsUnnamed() {
		return true;
	}

	protected boolean utf8FileNames() {
		return this.utf8;
	}

	/**
	 * Nested messages are wrapped so they share this message's folder and its expunge status.
	 */
	protected MimeMessage createNestedMessage(InputStream is)
			throws MessagingException {
		return new IMAPNestedMessage(this, is);
	}

	/**
	 * Shared by every setter below, all of which reject changes to the server copy.
	 */
	private static IllegalWriteException readOnly() {
		return new IllegalWriteException("IMAPMessage is read-only");
	}

	public void setFrom(Address address) throws MessagingException {
		throw readOnly();
	}

	public void addFrom(Address[] addresses) throws MessagingException {
		throw readOnly();
	}

	public void setSender(Address address) throws MessagingException {
		throw readOnly();
	}

	public void setRecipients(Message.RecipientType type, Address[] addresses)
			throws MessagingException {
		throw readOnly();
	}

	public void addRecipients(Message.RecipientType type, Address[] addresses)
			throws MessagingException {
		throw readOnly();
	}

	public void setReplyTo(Address[] addresses) throws MessagingException {
		throw readOnly();
	}

	public void setSubject(String subject, String charset) throws MessagingException {
		throw readOnly();
	}

	public void setSentDate(Date d) throws MessagingException {
		throw readOnly();
	}

	public void setDisposition(String disposition) throws MessagingException {
		throw readOnly();
	}

	public void setContentID(String cid) throws MessagingException {
		throw readOnly();
	}

	public void setContentMD5(String md5) throws MessagingException {
		throw readOnly();
	}

	public void setDescription(String description, String charset)
			throws MessagingException {
		throw readOnly();
	}

	public void setContentLanguage(String[] languages) throws MessagingException {
		throw readOnly();
	}

	public void setFileName(String filename) throws MessagingException {
		throw readOnly();
	}

	public synchronized void setDataHandler(DataHandler dh) throws MessagingException {
		throw readOnly();
	}

	public void setHeader(String name, String value) throws MessagingException {
		throw readOnly();
	}

	public void addHeader(String name, String value) throws MessagingException {
		throw readOnly();
	}

	public void removeHeader(String name) throws MessagingException {
		throw readOnly();
	}

	public void addHeaderLine(String line) throws MessagingException {
		throw readOnly();
	}
}
