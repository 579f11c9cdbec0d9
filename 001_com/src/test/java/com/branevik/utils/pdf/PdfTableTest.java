package com.branevik.utils.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A report written by the tree and read back by pdftotext (poppler-utils); wrapping and cutting of text. */
class PdfTableTest {

    @TempDir
    Path dir;

    @Test
    void pdftotextReadsAReport() throws Exception {
        PdfDocument doc = new PdfDocument();
        PdfTable t = new PdfTable(doc, PdfPage.A4, 40f);
        t.title("Transfer report", "Uploads of the last day");
        t.columns(new String[] {"User", "File", "Bytes"}, new float[] {1, 3, 1}, new boolean[] {false, false, true});
        t.row(new String[] {"ann", "résumé – März.pdf", "1024"});
        t.row(new String[] {"bob", "€ invoice.xml", "77"});
        t.finish("Security");
        Path pdf = dir.resolve("report.pdf");
        Files.write(pdf, doc.toBytes());
        Process p = new ProcessBuilder("pdftotext", "-layout", pdf.toString(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(text.contains("Transfer report"), text);
        assertTrue(text.contains("résumé – März.pdf"), text);
        assertTrue(text.contains("€ invoice.xml"), text);
        assertTrue(text.contains("Page 1 of 1"), text);
    }

    @Test
    void wrapAndFit() {
        PdfStandardFont f = PdfStandardFont.HELVETICA;
        // At 10 pt "iiii iiii" is 8 * 2.22 + 2.78 = 20.54 wide and "mmmm" 33.32, so it is split.
        assertEquals(List.of("iiii iiii", "mm", "mm", "mm", "mm"), PdfText.wrap(f, 10f, "iiii iiii mmmm mmmm", 21f));
        assertEquals("iiii", PdfText.fit(f, 10f, "iiii", 8.88f));
        assertEquals("mm...", PdfText.fit(f, 10f, "mmmmmm", 25f));
    }
}
