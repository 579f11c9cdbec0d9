/*
 * Error correction levels, each carrying a fixed formatBits value that does not follow declaration
 * order.
 */
package com.branevik.utils.qr;

/** Error correction level. */
public enum QrErrorCorrection {
	L(1), // recovers ~7%
	M(0), // ~15%
	Q(3), // ~25%
	H(2); // ~30%

	final int formatBits;

	QrErrorCorrection(int formatBits) {
		this.formatBits = formatBits;
	}
}
