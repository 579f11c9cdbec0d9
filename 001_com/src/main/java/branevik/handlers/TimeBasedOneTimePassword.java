/*
 * Creates TOTP secrets and renders an otpauth provisioning URI as a 200 by 200 QR code PNG held in
 * memory. The hash algorithm and the period come from server settings. The base32 secret from
 * generateSecret is embedded in the URI, along with the period from getPeriod.
 */
package branevik.handlers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import branevik.server.ServerStatus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class TimeBasedOneTimePassword {
	
	public static String generateSecret() {
		// 20 random bytes are 160 bits, which base32 encodes as 32 characters.
		byte[] b = new byte[20];
		Common.rn.nextBytes(b);
		return com.branevik.client.Common.encodeBase32(b);
	}
	
	public static ByteArrayOutputStream generateQrCode(String hostString, String username, String secret) throws Exception {
		// hostString serves as both the label prefix and the issuer, percent-encoded; the code
		// length is fixed at 6 digits.
		String dataUri = "otpauth://totp/" + uriEncode(hostString) + ":" + uriEncode(username) + "?secret=" + secret + "&issuer=" +
		    uriEncode(hostString) +
		    "&algorithm=" + ServerStatus.SG("totp_hash_algorithm") + "&digits=6&period=" + getPeriod();
		BitMatrix bitMatrix = (new QRCodeWriter()).encode(
		    dataUri, BarcodeFormat.QR_CODE, 200, 200);
		ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
		int width = bitMatrix.getWidth(),
		    height = bitMatrix.getHeight();
		// A one-bit image, with set modules painted black and all others white.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		int onColor = 0xFF000000 /*black*/,
		    offColor = 0xFFFFFFFF /*white*/;
		for(int x = 0; x < width; x++ ) {
			for(int y = 0; y < height; y++ ) {
				image.setRGB(x, y, bitMatrix.get(x, y) ? onColor : offColor);
			}
		}
		ImageIO.write(image, "PNG", pngOutputStream);
		return pngOutputStream;
	}

	/** Whether code is the 6 digit code of the base32 secret (HMAC of totp_hash_algorithm) for this period, the one before or the one after. */
	public static boolean checkCode(String secret, String code) throws Exception {
		String alg = "Hmac" + ServerStatus.SG("totp_hash_algorithm").replace("-", "");
		long t = System.currentTimeMillis() / 1000 / getPeriod();
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance(alg);
		mac.init(new javax.crypto.spec.SecretKeySpec(com.branevik.utils.codec.Base32.decode(secret), alg));
		for(long x = t - 1; x <= t + 1; x++ ) {
			byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(x).array());
			int o = h[h.length - 1] & 0xf;
			int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
			if(String.format("%06d", bin % 1000000).equals(code)) {
				return true;
			}
		}
		return false;
	}

	private static String uriEncode(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	public static int getPeriod() {
		// 30 seconds is kept when the setting is missing or not a number, and the parse failure is
		// logged.
		int period = 30;
		try {
			period = Integer.parseInt(ServerStatus.SG("totp_refresh_period"));
			// Larger values are capped, e.g. a setting of 600 yields 300.
			if(period > 300) {
				period = 300;
			}
		} catch(Exception e) {
			Log.log("SERVER", 1, e);
		}
		return period;
	}
}
