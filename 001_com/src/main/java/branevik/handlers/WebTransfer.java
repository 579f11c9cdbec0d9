package branevik.handlers;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The shared state and monitor of one HTML5 transfer (an upload or a
 * download over one or more WebSockets), registered in
 * server_info.html5_transfers as session id + "_" + the transfer id. Values
 * are kept by name; chunks by their number, each a Properties with its bytes
 * (b) and the time it was stored or last sent (time). A download's chunks are
 * filled by its reader, started by the first claim, and dropped when the
 * client acknowledges them.
 */
public class WebTransfer {

	public static class ChunkWrite {
		public byte[] b = null;
		String chunk_num = null;
	}

	Hashtable vals = new Hashtable();
	Hashtable chunks = new Hashtable();

	public synchronized void putObj(String key, Object o) {
		vals.put(key, o);
	}

	public synchronized Object getObj(String key) {
		return vals.get(key);
	}

	public synchronized boolean hasObj(String key) {
		return vals.containsKey(key);
	}

	public String getVal(String key) {
		return getVal(key, null);
	}

	public String getVal(String key, String def) {
		Object o = getObj(key);
		return o == null ? def : o.toString();
	}

	public synchronized void putChunk(String chunk_num, byte[] b) {
		Properties chunk = new Properties();
		chunk.put("b", b);
		chunk.put("time", "" + System.currentTimeMillis());
		chunks.put(chunk_num, chunk);
	}

	public synchronized Object getChunk(String chunk_num) {
		return chunks.get(chunk_num);
	}

	public synchronized boolean hasChunk(String chunk_num) {
		return chunks.containsKey(chunk_num);
	}

	/** The client has the chunk: it is dropped, and a reader waiting for room goes on. */
	public synchronized void ackDownload(String chunk_num) {
		chunks.remove(chunk_num);
		notifyAll();
	}

	/** The first socket to take the transfer starts its reader (a download's). */
	public synchronized void claim() throws Exception {
		if (!hasObj("claimed") && hasObj("reader"))
			com.branevik.client.Worker.startWorker((Runnable) getObj("reader"), "WebTransfer reader:" + getVal("path", ""));
		putObj("claimed", "true");
	}

	/** The chunk's bytes to send on sock, null when it was acknowledged meanwhile. */
	public synchronized ChunkWrite beginWrite(String chunk_num, Socket sock) {
		Properties chunk = (Properties) chunks.get(chunk_num);
		if (chunk == null)
			return null;
		ChunkWrite w = new ChunkWrite();
		w.b = (byte[]) chunk.get("b");
		w.chunk_num = chunk_num;
		return w;
	}

	/** The chunk was sent: its acknowledgement is awaited from now. */
	public synchronized void endWrite(ChunkWrite w) {
		Properties chunk = (Properties) chunks.get(w.chunk_num);
		if (chunk != null)
			chunk.put("time", "" + System.currentTimeMillis());
	}
}
