package net.garnolia.server.engine;

import net.garnolia.client.smb2.NtStatus;

/** The NTSTATUS codes the engine's mappers answer with. */
final class StatusCodes {

    static final int STATUS_UNSUCCESSFUL = NtStatus.STATUS_UNSUCCESSFUL;
    static final int STATUS_OBJECT_NAME_NOT_FOUND = NtStatus.STATUS_OBJECT_NAME_NOT_FOUND;
    static final int STATUS_OBJECT_NAME_COLLISION = NtStatus.STATUS_OBJECT_NAME_COLLISION;
    static final int STATUS_ACCESS_DENIED = NtStatus.STATUS_ACCESS_DENIED;
    static final int STATUS_DIRECTORY_NOT_EMPTY = NtStatus.STATUS_DIRECTORY_NOT_EMPTY;
    static final int STATUS_NOT_A_DIRECTORY = NtStatus.STATUS_NOT_A_DIRECTORY;
    static final int STATUS_END_OF_FILE = NtStatus.STATUS_END_OF_FILE;
    static final int STATUS_FILE_CLOSED = NtStatus.STATUS_FILE_CLOSED;
    static final int STATUS_NOT_SUPPORTED = NtStatus.STATUS_NOT_SUPPORTED;
    static final int STATUS_INVALID_PARAMETER = NtStatus.STATUS_INVALID_PARAMETER;
    static final int STATUS_OBJECT_NAME_INVALID = NtStatus.STATUS_OBJECT_NAME_INVALID;

    private StatusCodes() {}
}
