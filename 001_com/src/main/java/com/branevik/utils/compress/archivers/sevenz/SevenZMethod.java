/*
 * The coders of the 7z format, each with the method id written in a folder's coder record.
 */
package com.branevik.utils.compress.archivers.sevenz;

import java.util.Arrays;

public enum SevenZMethod {
    COPY(0x00),
    LZMA(0x03, 0x01, 0x01),
    LZMA2(0x21),
    DEFLATE(0x04, 0x01, 0x08),
    DEFLATE64(0x04, 0x01, 0x09),
    BZIP2(0x04, 0x02, 0x02),
    DELTA_FILTER(0x03),
    AES256SHA256(0x06, 0xf1, 0x07, 0x01),
    BCJ_X86_FILTER(0x03, 0x03, 0x01, 0x03),
    BCJ_PPC_FILTER(0x03, 0x03, 0x02, 0x05),
    BCJ_IA64_FILTER(0x03, 0x03, 0x04, 0x01),
    BCJ_ARM_FILTER(0x03, 0x03, 0x05, 0x01),
    BCJ_ARM_THUMB_FILTER(0x03, 0x03, 0x07, 0x01),
    BCJ_SPARC_FILTER(0x03, 0x03, 0x08, 0x05),
    BCJ_ARM64_FILTER(0x0a);

    private final byte[] id;

    SevenZMethod(final int... id) {
        this.id = new byte[id.length];
        for (int i = 0; i < id.length; i++) {
            this.id[i] = (byte) id[i];
        }
    }

    /** @return a copy of the method id */
    public byte[] getId() {
        return id.clone();
    }

    /** @return the method with this id, or null when the id is unknown */
    public static SevenZMethod byId(final byte[] id) {
        for (final SevenZMethod m : values()) {
            if (Arrays.equals(m.id, id)) {
                return m;
            }
        }
        return null;
    }
}
