package com.branevik.utils.cms;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.asn1.Der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * CMS CompressedData with zlib compression.
 */
public final class CompressedData {
	
	private CompressedData() {}
	
	/** Wraps the bytes in a CompressedData ContentInfo. */
	public static byte[] compress(byte[] content) {
		Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try {
			d.setInput(content);
			d.finish();
			byte[] b = new byte[65536];
			while (!d.finished()) {
				z.write(b, 0, d.deflate(b));
			}
		} finally {
			d.end();
		}
		byte[] encap = Der.sequence(Der.oid("1.2.840.113549.1.7.1"), Der.explicit(0, Der.octetString(z.toByteArray())));
		byte[] cd = Der.sequence(Der.integer(0L), Der.algorithm("1.2.840.113549.1.9.16.3.8"), encap);
		return Der.sequence(Der.oid("1.2.840.113549.1.9.16.1.9"), Der.explicit(0, cd));
	}
	
	/** Opens the compressed content. Stops near 2GB rather than risk running out of memory. */
	public static byte[] decompress(byte[] ber) throws IOException {
		return decompress(ber, 2147483639);
	}
	
	/** Opens the compressed content, but never lets it grow past maxBytes. */
	public static byte[] decompress(byte[] ber, int maxBytes) throws IOException {
		/*
		   CompressedData {
		   version CMSVersion,
		   compressionAlgorithm CompressionAlgorithmIdentifier,
		   encapContentInfo EncapsulatedContentInfo }
		   EncapsulatedContentInfo {
		   eContentType OBJECT IDENTIFIER,
		   eContent [0] EXPLICIT OCTET STRING OPTIONAL }
		 */
		Asn1 ci;
		try {
			ci = Asn1.parse(ber, 0, ber.length);
		} catch (IOException e) {
			throw new CmsException("not CMS data: " + e.getMessage(), e);
		}
		if (!ci.isSequence() || !ci.child(0).oid().equals("1.2.840.113549.1.9.16.1.9")) {
			throw new CmsException("not CMS CompressedData");
		}
		Asn1 cd = ci.child(1).explicitInner();
		String alg = cd.child(1).child(0).oid();
		if (!alg.equals("1.2.840.113549.1.9.16.3.8")) {
			throw new CmsException("unsupported compression " + alg);
		}
		Asn1 encap = cd.child(2);
		if (encap.count() < 2) throw new CmsException("CompressedData without content");
		byte[] z = encap.child(1).explicitInner().octets();
		
		Inflater inf = new Inflater(); // zlib - Inflater(true) would be raw DEFLATE
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			inf.setInput(z);
			byte[] b = new byte[65536];
			while (!inf.finished()) {
				int n = inf.inflate(b);
				if (n == 0 && !inf.finished() && (inf.needsInput() || inf.needsDictionary())) {
					// Inflater never throws at the end of the data - it stops
					// asking for more. Without this a cut-off file would slip
					// through as if it were complete.
					throw new CmsException("truncated zlib data in CompressedData");
				}
				if ((long) out.size() + n > maxBytes) {
					throw new CmsException("CompressedData inflates to more than " + maxBytes + " bytes");
				}
				out.write(b, 0, n);
			}
		} catch (DataFormatException e) {
			throw new CmsException("damaged zlib data in CompressedData: " + e.getMessage(), e);
		} finally {
			inf.end();
		}
		return out.toByteArray();
	}
}
