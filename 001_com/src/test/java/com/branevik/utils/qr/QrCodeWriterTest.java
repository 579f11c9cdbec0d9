package com.branevik.utils.qr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A QR code rendered by the tree, read back by zbarimg (zbar-tools), ASCII and UTF-8 text. */
class QrCodeWriterTest {

    @TempDir
    Path dir;

    @Test
    void zbarimgDecodesTheCode() throws Exception {
        for (String text : new String[]{"otpauth://totp/Security:ann?secret=JBSWY3DPEHPK3PXP&issuer=Security", "Zürich 東京 – €"}) {
            QrBitMatrix m = new QrCodeWriter().encode(text, 200, 200, QrErrorCorrection.M, 4);
            assertEquals(200, m.getWidth());
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            File png = dir.resolve("code.png").toFile();
            ImageIO.write(img, "png", png);
            Process p = new ProcessBuilder("zbarimg", "--quiet", "--raw", png.getPath()).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            assertEquals(0, p.waitFor());
            assertEquals(text, out);
        }
    }
}
