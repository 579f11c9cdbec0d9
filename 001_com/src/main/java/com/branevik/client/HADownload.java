/*
 * Serves a remote file's byte range as an InputStream that survives connection failures. Each read
 * goes to the current inner stream and advances pos; on an exception it waits, logs in again
 * through the client and reopens the download at pos, so the data resumes where it stopped.
 * Retries stop once failures have lasted longer than the client's ha_timeout setting in seconds
 * (default 120).
 */
package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class HADownload extends InputStream{
	GenericClient client = null;
	InputStream in = null;
	String path = null;
	long endPos = 0;
	boolean binary = true;
	int reconnectDelay = 10;
	byte singleByte[] = new byte[1];
	long pos = 0;
	boolean closed = false;
	
	/**
	 * Opens the first inner stream through download2 and wraps any failure in an IOException.
	 */
	public HADownload(GenericClient client, String path, long pos, long endPos, boolean binary, int reconnectDelay) throws IOException{
		super();
		this.client = client;
		this.path = path;
		this.endPos = endPos;
		this.binary = binary;
		this.reconnectDelay = reconnectDelay;
		this.pos = pos;
		try{
			in = client.download2(path, pos, endPos, binary);
		}catch(Exception e){
			throw new IOException(e);
		}
	}
	
	@Override
	public int read() throws IOException {
		// Masking turns the signed byte into 0 to 255, so -1 only ever means end of stream.
		int r = read(singleByte, 0, 1);
		if( r > 0 ){
			return( singleByte[0] & 0xff );
		}
		else
			return( -1 );
	}
	@Override
	public int read(byte[] b) throws IOException {
		return( read( b, 0, b.length ) );
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A negative endPos means no upper limit.
		if( pos >= endPos && endPos >= 0 ){
			return( -1 );
		}
		long failingSince = 0;
		Exception lastException = null;
		while( true ){
			try{
				int r = in.read(b, off, len);
				if( r > 0 ){
					pos += r;
				}
				// Trims a read that overshoots endPos: with pos 90, endPos 100 and 20 bytes read,
				// pos becomes 110 and r drops to 10.
				if( endPos > 0 && pos > endPos ){
					r -= (pos - endPos);
				}
				if( r < 0 ){
					try{
						close();
					}catch(IOException e){
						closed = true;
						log("close failed after the end of the file", e);
					}
				}
				return( r );
			}catch(Exception e){
				lastException = e;
				log("failed at " + pos, e);
				// The first failure only records its time, so the timeout is checked on later
				// failures.
				if( failingSince == 0 ){
					failingSince = System.currentTimeMillis();
				}
				else{
					if( (System.currentTimeMillis() - failingSince) > (1000L * Long.parseLong(client.getConfig("ha_timeout", "120"))) ){
						break;
					}
				}
				try{
					// reconnectDelay is in seconds.
					Thread.sleep( reconnectDelay * 1000 );
					reconnect();
				}catch(InterruptedException ie){
					Thread.currentThread().interrupt();
					InterruptedIOException iie = new InterruptedIOException("interrupted at " + pos);
					iie.initCause(ie);
					throw iie;
				}catch(Exception e2){
					lastException = e2;
					log("could not resume at " + pos, e2);
				}
			}
		}
		throw new IOException( lastException );
	}
	
	private void log(String msg, Exception e){
		client.log("SERVER", 0, "HADownload:" + this.path + ":" + msg + ":" + e);
		Common.log("SERVER", 1, e);
	}

	private void reconnect() throws Exception{
		try{
			client.logout();
		}catch(Exception e){
		}
		client.login(client.getConfig("username", ""), client.getConfig("password", ""), client.getConfig("clientid", ""));
		in = client.download(path, pos, endPos, binary);
		// Takes the raw inner stream so retry layers do not nest.
		if( in instanceof HADownload ){
			in = ((HADownload)in).in;
		}
		client.in = this;
		closed = false;
	}

	@Override
	public void close() throws IOException {
		// Makes repeated close calls harmless.
		if( closed ){
			return;
		}
		in.close();
		closed = true;
	}
}
