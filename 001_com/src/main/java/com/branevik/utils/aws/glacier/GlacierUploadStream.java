/*
 * Buffers written bytes into a fixed-size part and uploads each full part to a Glacier multipart
 * upload that the constructor starts, keeping the hash returned for each part. close sends any
 * partial last part, then completes the upload with the total length and a tree hash combined from
 * the part hashes, and stores the resulting archive. When a part upload or completion fails, the
 * multipart upload is aborted, the exception is recorded and rethrown, and later writes or closes
 * throw. abort gives up without completing.
 */
package com.branevik.utils.aws.glacier;

import com.branevik.utils.aws.SigV4;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GlacierUploadStream extends OutputStream {
	
	private final GlacierClient client;
	private final String vault;
	private final String uploadId;
	private final byte[] part;
	private int fill = 0;
	private long uploaded = 0;
	private final List<byte[]> partHashes = new ArrayList<byte[]>();
	private GlacierClient.Archive archive;
	private IOException failure;
	private boolean closed = false;
	
	GlacierUploadStream(GlacierClient client, String vault, String description, int partSize) throws IOException {
		GlacierClient.checkPartSize(partSize);
		this.client = client;
		this.vault = vault;
		this.part = new byte[partSize];
		this.uploadId = client.initiateMultipartUpload(vault, description, partSize);
	}
	
	/** The multipart upload id. */
	public String getUploadId() {
		return uploadId;
	}
	
	/** The archive, after a successful close. */
	public GlacierClient.Archive getArchive() {
		return archive;
	}
	
	public long getBytesWritten() {
		// Counts bytes already sent plus those still waiting in the buffer.
		return uploaded + fill;
	}
	
	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		check();
		while (len > 0) {
			// Copies only what fits in the part. For example, with a 1MB part holding 10 bytes
			// less than full and len 100, 10 bytes fill the part and it is sent, then the other 90
			// start a new one.
			int n = Math.min(len, part.length - fill);
			System.arraycopy(b, off, part, fill, n);
			fill += n;
			off += n;
			len -= n;
			if (fill == part.length) {
				sendPart();
			}
		}
	}
	
	private void sendPart() throws IOException {
		try {
			// uploaded is this part's starting offset within the archive.
			String hash = client.uploadMultipartPart(vault, uploadId, uploaded, part, 0, fill);
			partHashes.add(SigV4.unhex(hash));
			uploaded += fill;
			fill = 0;
		} catch (IOException | RuntimeException e) {
			fail(e);
		}
	}
	
	private void fail(Exception e) throws IOException {
		failure = e instanceof IOException ? (IOException) e : new IOException(e);
		try {
			client.abortMultipartUpload(vault, uploadId);
		} catch (IOException ignored) {
			failure.addSuppressed(ignored);
		}
		throw failure;
	}
	
	private void check() throws IOException {
		if (failure != null) throw new IOException("Glacier upload failed earlier", failure);
		if (closed) throw new IOException("stream closed");
	}
	
	/** Gives up on the upload without waiting for the rest of the data. */
	public void abort() throws IOException {
		if (closed) return;
		closed = true;
		if (failure == null) client.abortMultipartUpload(vault, uploadId);
	}
	
	@Override
	public void close() throws IOException {
		// A repeat close after success does nothing, while after a failure check throws again.
		if (closed && failure == null) return;
		check();
		
		if (fill > 0) sendPart();
		closed = true;
		// fail always throws, so completion is never attempted for zero bytes.
		if (uploaded == 0) fail(new GlacierException("Glacier cannot store an empty archive"));
		
		try {
			archive = client.completeMultipartUpload(vault, uploadId, uploaded, SigV4.hex(TreeHash.combine(partHashes)));
		} catch (IOException e) {
			fail(e);
		}
	}
	
}
