package com.branevik.utils.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.branevik.utils.compress.archivers.sevenz.SevenZArchiveEntry;
import com.branevik.utils.compress.archivers.sevenz.SevenZFile;
import com.branevik.utils.compress.archivers.sevenz.SevenZOutputFile;
import com.branevik.utils.compress.archivers.tar.TarArchiveEntry;
import com.branevik.utils.compress.archivers.tar.TarArchiveInputStream;
import com.branevik.utils.compress.archivers.tar.TarArchiveOutputStream;
import com.branevik.utils.compress.archivers.zip.ZipArchiveEntry;
import com.branevik.utils.compress.archivers.zip.ZipArchiveOutputStream;
import com.branevik.utils.compress.archivers.zip.ZipFile;
import com.branevik.utils.compress.compressors.CompressorStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tree's codecs and archivers against Debian's gzip, bzip2, xz, tar, unzip and 7zz, both ways. */
class PeerInteropTest {

    @TempDir
    Path dir;

    /** Text that packs well, with random bytes in the middle that do not (LZMA2 stores those). */
    private static byte[] sample() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            b.append("line ").append(i % 97).append(" of the transfer log\n");
        }
        byte[] text = b.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] noise = new byte[100_000];
        new Random(7).nextBytes(noise);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(text);
        all.writeBytes(noise);
        all.writeBytes(text);
        return all.toByteArray();
    }

    private static byte[] run(byte[] stdin, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread feed = new Thread(() -> {
            try (OutputStream o = p.getOutputStream()) {
                if (stdin != null) {
                    o.write(stdin);
                }
            } catch (Exception ignored) {
                // the peer closed its input
            }
        });
        feed.start();
        byte[] out = p.getInputStream().readAllBytes();
        feed.join();
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
        return out;
    }

    @Test
    void gzipBzip2XzBothWays() throws Exception {
        byte[] data = sample();
        CompressorStreamFactory f = new CompressorStreamFactory();
        String[][] peers = {{CompressorStreamFactory.GZIP, "gzip"}, {CompressorStreamFactory.BZIP2, "bzip2"},
                {CompressorStreamFactory.XZ, "xz"}};
        for (String[] p : peers) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (OutputStream out = f.createCompressorOutputStream(p[0], packed)) {
                out.write(data);
            }
            assertArrayEquals(data, run(packed.toByteArray(), p[1], "-dc"), p[1] + " reads the tree's output");
            byte[] theirs = run(data, p[1], "-c");
            try (InputStream in = f.createCompressorInputStream(new ByteArrayInputStream(theirs))) {
                assertArrayEquals(data, in.readAllBytes(), "the tree reads " + p[1]);
            }
        }
    }

    @Test
    void tarWithLongNamesBothWays() throws Exception {
        byte[] data = sample();
        String longName = "deep/" + "folder-name-".repeat(10) + "/report.txt";
        File tar = dir.resolve("tree.tar").toFile();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar.toPath()))) {
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            TarArchiveEntry e = new TarArchiveEntry(longName);
            e.setSize(data.length);
            out.putArchiveEntry(e);
            out.write(data);
            out.closeArchiveEntry();
            out.finish();
        }
        assertArrayEquals(data, run(null, "tar", "-xOf", tar.getPath(), longName));

        Path src = Files.createDirectories(dir.resolve("src").resolve(longName).getParent());
        Files.write(src.resolve("report.txt"), data);
        byte[] gnu = run(null, "tar", "--format=gnu", "-cf", "-", "-C", dir.resolve("src").toString(), longName);
        try (TarArchiveInputStream in = new TarArchiveInputStream(new ByteArrayInputStream(gnu))) {
            TarArchiveEntry e = in.getNextTarEntry();
            assertEquals(longName, e.getName());
            assertArrayEquals(data, in.readAllBytes());
        }

        // a pax sparse entry that gives its stored size as well: that many bytes are skipped to the next entry
        ByteArrayOutputStream sparse = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(sparse)) {
            TarArchiveEntry e = new TarArchiveEntry("sparse.bin");
            e.setSize(512);
            e.addPaxHeader("GNU.sparse.realsize", "1048576");
            e.addPaxHeader("size", "512");
            out.putArchiveEntry(e);
            out.write(new byte[512]);
            out.closeArchiveEntry();
            e = new TarArchiveEntry("next.txt");
            e.setSize(2);
            out.putArchiveEntry(e);
            out.write("ok".getBytes(StandardCharsets.US_ASCII));
            out.closeArchiveEntry();
        }
        try (TarArchiveInputStream in = new TarArchiveInputStream(new ByteArrayInputStream(sparse.toByteArray()))) {
            assertEquals(1048576, in.getNextTarEntry().getSize());
            assertEquals("next.txt", in.getNextTarEntry().getName());
            assertArrayEquals("ok".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
        }
    }

    @Test
    void zipToUnzipAndDeflate64ZipFrom7zz() throws Exception {
        byte[] data = sample();
        File zip = dir.resolve("tree.zip").toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (int method : new int[] {ZipArchiveOutputStream.DEFLATED, ZipArchiveOutputStream.STORED}) {
                ZipArchiveEntry e = new ZipArchiveEntry("m" + method + ".bin");
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                out.setMethod(method);
                out.putArchiveEntry(e);
                out.write(data);
                out.closeArchiveEntry();
            }
            out.finish();
        }
        run(null, "unzip", "-t", zip.getPath());
        assertArrayEquals(data, run(null, "unzip", "-p", zip.getPath(), "m0.bin"));
        assertArrayEquals(data, run(null, "unzip", "-p", zip.getPath(), "m8.bin"));

        Files.write(dir.resolve("in.bin"), data);
        String theirs = dir.resolve("d64.zip").toString();
        run(null, "7zz", "a", "-bd", "-tzip", "-mm=Deflate64", theirs, dir.resolve("in.bin").toString());
        try (ZipFile zf = new ZipFile(theirs)) {
            ZipArchiveEntry e = zf.getEntry("in.bin");
            assertEquals(9, e.getMethod());
            try (InputStream in = zf.getInputStream(e)) {
                assertArrayEquals(data, in.readAllBytes());
            }
        }
    }

    @Test
    void sevenZipBothWays() throws Exception {
        byte[] data = sample();
        File mine = dir.resolve("tree.7z").toFile();
        try (SevenZOutputFile out = new SevenZOutputFile(mine)) {
            SevenZArchiveEntry e = new SevenZArchiveEntry();
            e.setName("a.bin");
            out.putArchiveEntry(e);
            out.write(data);
            out.closeArchiveEntry();
            out.finish();
        }
        run(null, "7zz", "t", mine.getPath());
        assertArrayEquals(data, run(null, "7zz", "x", "-so", mine.getPath(), "a.bin"));

        Files.write(dir.resolve("b.bin"), data);
        File theirs = dir.resolve("peer.7z").toFile();
        for (String m : new String[] {"LZMA2", "BZip2"}) {
            theirs.delete();
            run(null, "7zz", "a", "-bd", "-m0=" + m, theirs.getPath(), dir.resolve("b.bin").toString());
            try (SevenZFile in = new SevenZFile(theirs)) {
                SevenZArchiveEntry e = in.getNextEntry();
                assertNotNull(e);
                assertEquals("b.bin", e.getName());
                assertArrayEquals(data, in.getInputStream(e).readAllBytes(), m);
            }
        }
    }
}
