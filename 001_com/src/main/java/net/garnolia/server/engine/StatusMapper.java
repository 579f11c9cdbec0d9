package net.garnolia.server.engine;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;

import net.garnolia.server.SmbServerException;

/**
 * Maps the JDK exceptions raised by {@link net.garnolia.server.share.SmbFileSystem} back-ends onto the NT
 * status codes an SMB client expects: a missing file becomes {@code STATUS_OBJECT_NAME_NOT_FOUND}, a
 * denied access becomes {@code STATUS_ACCESS_DENIED}, and so on. Anything unrecognised becomes
 * {@code STATUS_UNSUCCESSFUL}.
 */
public final class StatusMapper {

    private StatusMapper() {}

    /** The NT status that best describes {@code t}; a {@link SmbServerException} keeps its own status. */
    public static int statusFor(Throwable t) {
        if (t == null) {
            return StatusCodes.STATUS_UNSUCCESSFUL;
        }
        if (t instanceof SmbServerException s) {
            return s.status();
        }
        // Unwrap to the underlying IOException.
        if (t instanceof UncheckedIOException u) {
            return statusFor(u.getCause());
        }

        if (t instanceof NoSuchFileException || t instanceof FileNotFoundException) {
            return StatusCodes.STATUS_OBJECT_NAME_NOT_FOUND;
        }
        if (t instanceof FileAlreadyExistsException) {
            return StatusCodes.STATUS_OBJECT_NAME_COLLISION;
        }
        if (t instanceof AccessDeniedException || t instanceof SecurityException) {
            return StatusCodes.STATUS_ACCESS_DENIED;
        }
        if (t instanceof DirectoryNotEmptyException) {
            return StatusCodes.STATUS_DIRECTORY_NOT_EMPTY;
        }
        if (t instanceof NotDirectoryException) {
            return StatusCodes.STATUS_NOT_A_DIRECTORY;
        }
        if (t instanceof EOFException) {
            return StatusCodes.STATUS_END_OF_FILE;
        }
        if (t instanceof ClosedChannelException) {
            return StatusCodes.STATUS_FILE_CLOSED;
        }
        if (t instanceof UnsupportedOperationException) {
            return StatusCodes.STATUS_NOT_SUPPORTED;
        }
        if (t instanceof BufferUnderflowException
                || t instanceof BufferOverflowException
                || t instanceof IndexOutOfBoundsException
                || t instanceof IllegalArgumentException
                || t instanceof NegativeArraySizeException) {
            // A bad argument or an inconsistent structure, not a server fault.
            return StatusCodes.STATUS_INVALID_PARAMETER;
        }
        if (t instanceof OutOfMemoryError) {
            // STATUS_INSUFF_SERVER_RESOURCES
            return 0xC0000205;
        }
        return StatusCodes.STATUS_UNSUCCESSFUL;
    }

    /** Wraps {@code t} as a {@link SmbServerException} carrying the matching NT status. */
    public static SmbServerException wrap(Throwable t) {
        if (t instanceof SmbServerException s) {
            return s;
        }
        return new SmbServerException(statusFor(t), describe(t), t);
    }

    /** True when {@code t} represents an unexpected internal fault rather than a recoverable SMB condition. */
    public static boolean isInternalFault(Throwable t) {
        if (t == null || t instanceof SmbServerException) {
            return false;
        }
        // An I/O failure with a known NT-status mapping, or a known argument/support failure, is an expected
        // condition; anything else is an internal error.
        if (t instanceof UncheckedIOException u) {
            return isInternalFault(u.getCause());
        }
        if (t instanceof IOException) {
            return !isKnownIo(t);
        }
        return !(t instanceof UnsupportedOperationException
                || t instanceof SecurityException
                || t instanceof IllegalArgumentException
                || t instanceof BufferUnderflowException
                || t instanceof BufferOverflowException);
    }

    private static boolean isKnownIo(Throwable t) {
        return t instanceof NoSuchFileException
                || t instanceof FileNotFoundException
                || t instanceof FileAlreadyExistsException
                || t instanceof AccessDeniedException
                || t instanceof DirectoryNotEmptyException
                || t instanceof NotDirectoryException
                || t instanceof EOFException
                || t instanceof ClosedChannelException;
    }

    private static String describe(Throwable t) {
        if (t == null) {
            return "unknown failure";
        }
        String m = t.getMessage();
        String type = t.getClass().getSimpleName();
        return m == null || m.isEmpty() ? type : type + ": " + m;
    }
}
