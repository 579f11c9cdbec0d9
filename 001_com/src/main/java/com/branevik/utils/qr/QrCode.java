package com.branevik.utils.qr;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Map;

/**
 * The modules of one QR symbol, without quiet zone. The symbol (version, masking, error
 * correction codewords) is built by the zxing encoder.
 */
public class QrCode {

    private final ByteMatrix matrix;

    private QrCode(ByteMatrix matrix) {
        this.matrix = matrix;
    }

    /** Encodes text, as UTF-8, in the smallest version that holds it at the given error correction level. */
    public static QrCode encodeText(String text, QrErrorCorrection ecl) {
        try {
            return new QrCode(Encoder.encode(text, ErrorCorrectionLevel.valueOf(ecl.name()),
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix());
        } catch (WriterException e) {
            throw new IllegalArgumentException("cannot encode the text as a QR code: " + e.getMessage(), e);
        }
    }

    /** @return the number of modules on each side */
    public int getSize() {
        return matrix.getWidth();
    }

    public boolean isDark(int x, int y) {
        return matrix.get(x, y) == 1;
    }
}
