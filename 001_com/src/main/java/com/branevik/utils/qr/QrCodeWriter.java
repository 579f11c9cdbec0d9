/*
 * Renders text as a QR symbol into a bit matrix. encode validates its arguments, substitutes
 * defaults and builds the QrCode, then hands it to render, which picks the largest whole-number
 * scale that fits and centres the symbol.
 */
package com.branevik.utils.qr;

/**
 * Convenience front end, renders a string into a matrix of "pixel" sized (upscaled by an integer
 * factor) dark and light cells with a quiet zone.
 */
public class QrCodeWriter {

    public static final int DEFAULT_QUIET_ZONE = 4;

    public QrBitMatrix encode(String contents, int width, int height) {
        return encode(contents, width, height, QrErrorCorrection.L, DEFAULT_QUIET_ZONE);
    }

    public QrBitMatrix encode(String contents, int width, int height, QrErrorCorrection ecl, int quietZone) {
        if (contents == null || contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        // Zero dimensions pass and give the smallest possible output; a negative quiet zone
        // becomes 4 and a null level becomes L.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
        }
        if (quietZone < 0) {
            quietZone = DEFAULT_QUIET_ZONE;
        }
        QrCode code = QrCode.encodeText(contents, ecl == null ? QrErrorCorrection.L : ecl);
        return render(code, width, height, quietZone);
    }

    public static QrBitMatrix render(QrCode code, int width, int height, int quietZone) {
        int modules = code.getSize();
        int withQuiet = modules + quietZone * 2;
        int outWidth = Math.max(width, withQuiet);
        int outHeight = Math.max(height, withQuiet);
        // Example: 21 modules with quiet zone 4 give 29. A 100x80 request yields scale min(3, 2) =
        // 2, a 42-cell symbol, left 29 and top 19, and the margin around it forms the quiet zone.
        int scale = Math.min(outWidth / withQuiet, outHeight / withQuiet);
        int left = (outWidth - modules * scale) / 2;
        int top = (outHeight - modules * scale) / 2;
        QrBitMatrix m = new QrBitMatrix(outWidth, outHeight);
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (code.isDark(x, y)) {
                    m.fill(left + x * scale, top + y * scale, scale, scale);
                }
            }
        }
        return m;
    }
}
