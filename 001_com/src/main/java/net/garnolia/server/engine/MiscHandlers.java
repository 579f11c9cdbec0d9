package net.garnolia.server.engine;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2ChangeNotifyRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2EchoResponse;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2OplockBreakAcknowledgment;
import net.garnolia.client.smb2.Smb2OplockBreakResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.util.Buf;
import net.garnolia.server.SmbServerException;

/**
 * The five small commands that do not move file data: {@code ECHO}, {@code IOCTL},
 * {@code CANCEL}, {@code CHANGE_NOTIFY} and {@code OPLOCK_BREAK_ACKNOWLEDGMENT}.
 *
 * <p>Whatever is not offered is answered with a status, {@code STATUS_NOT_SUPPORTED} or
 * {@code STATUS_INVALID_PARAMETER}.
 */
public final class MiscHandlers implements CommandHandler {

    private final CommandHandler echo = new EchoHandler();
    private final CommandHandler ioctl = new IoctlHandler();
    private final CommandHandler cancel = new CancelHandler();
    private final CommandHandler changeNotify = new ChangeNotifyHandler();
    private final CommandHandler oplockBreak = new OplockBreakHandler();

    @Override
    public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
        switch (request.header.command) {
            case 13: /* ECHO */                        return echo.handle(ctx, request);
            case 11: /* IOCTL */                       return ioctl.handle(ctx, request);
            case 12: /* CANCEL */                      return cancel.handle(ctx, request);
            case 15: /* CHANGE_NOTIFY */               return changeNotify.handle(ctx, request);
            case 18: /* OPLOCK_BREAK_ACKNOWLEDGMENT */ return oplockBreak.handle(ctx, request);
            default:
                throw new SmbServerException(
                        -1073741637 /* STATUS_NOT_SUPPORTED */, "MiscHandlers does not serve " + Smb2Command.name(request.header.command));
        }
    }

    public CommandHandler echo()           { return echo; }
    public CommandHandler ioctl()          { return ioctl; }
    public CommandHandler cancel()         { return cancel; }
    public CommandHandler changeNotify()   { return changeNotify; }
    public CommandHandler oplockBreak()    { return oplockBreak; }

    // =================================================================================
    // ECHO
    // =================================================================================

    /**
     * {@code ECHO} is the keepalive: it is always answered with an empty response.
     */
    static final class EchoHandler implements CommandHandler {
        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) {
            return new Smb2EchoResponse();
        }
    }

    // =================================================================================
    // CANCEL
    // =================================================================================

    /**
     * {@code CANCEL} names a request by MessageId or AsyncId and asks for it to stop.
     *
     * <p>This handler always answers {@code STATUS_CANCELLED}, treating the named request as
     * already completed.
     */
    static final class CancelHandler implements CommandHandler {
        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            throw new SmbServerException(-1073741536 /* STATUS_CANCELLED */,
                    "the request named by this CANCEL has already completed");
        }
    }

    // =================================================================================
    // CHANGE_NOTIFY
    // =================================================================================

    /**
     * {@code CHANGE_NOTIFY} answers with {@link #PENDING} rather than a response: the request
     * is completed later by whoever holds it.
     *
     * <h3>Apple's watch</h3>
     *
     * A {@code CHANGE_NOTIFY} whose FileId is sixteen {@code 0xFF} bytes is not a file watch
     * but a request for server messages. {@link #allOnes} recognizes it and the request is
     * answered {@code STATUS_NOT_SUPPORTED}.
     */
    static final class ChangeNotifyHandler implements CommandHandler {
        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2ChangeNotifyRequest req = (Smb2ChangeNotifyRequest) request;
            if (allOnes(req.fileId)) {
                throw new SmbServerException(-1073741637 /* STATUS_NOT_SUPPORTED */,
                        "server messages (Apple's all-0xFF FileId watch) are not offered");
            }
            OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);
            if (!handle.isDirectory()) {
                throw new SmbServerException(-1073741811 /* STATUS_INVALID_PARAMETER */, "CHANGE_NOTIFY on a handle that is not a directory");
            }
            if (req.outputBufferLength > ctx.maxTransactSize()) {
                throw new SmbServerException(-1073741811 /* STATUS_INVALID_PARAMETER */,
                        "CHANGE_NOTIFY asked for " + req.outputBufferLength + " bytes, more than MaxTransactSize");
            }
            return PENDING;
        }

        private static boolean allOnes(byte[] fileId) {
            if (fileId == null || fileId.length != 16) {
                return false;
            }
            for (byte b : fileId) {
                if (b != (byte) 0xFF) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A response marker meaning "no response now": the request is answered later.
     * It is never put on the wire and never decoded.
     */
    static final Smb2Response PENDING = new Smb2Response(15 /* CHANGE_NOTIFY */) {
        @Override public void decodeBody(Buf buf) {
            throw new UnsupportedOperationException("the pending marker is never decoded");
        }
        @Override public void encodeBody(Buf buf) {
            throw new UnsupportedOperationException("the pending marker is never encoded");
        }
    };

    // =================================================================================
    // OPLOCK_BREAK_ACKNOWLEDGMENT
    // =================================================================================

    /**
     * The client answering an {@code OPLOCK_BREAK_NOTIFICATION}.
     *
     * <p>The response always reports oplock level {@code NONE}.
     */
    static final class OplockBreakHandler implements CommandHandler {
        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2OplockBreakAcknowledgment req = (Smb2OplockBreakAcknowledgment) request;
            OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);
            Smb2OplockBreakResponse resp = new Smb2OplockBreakResponse();
            resp.oplockLevel = 0;                 // NONE
            resp.fileId = handle.fileId();
            return resp;
        }
    }

    // =================================================================================
    // IOCTL
    // =================================================================================

    /**
     * Only {@code FSCTL_VALIDATE_NEGOTIATE_INFO} is served: it lets the client check that the
     * dialect negotiation was not tampered with. Every other {@code IOCTL} is answered
     * {@code STATUS_NOT_SUPPORTED}.
     *
     * <p>The capabilities returned are synthesized from the negotiated dialect and this
     * server's own configuration.
     */
    static final class IoctlHandler implements CommandHandler {
        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2IoctlRequest req = (Smb2IoctlRequest) request;
            if (req.ctlCode == 0x00140204 /* FSCTL_VALIDATE_NEGOTIATE_INFO */) {
                return validateNegotiate(ctx, req);
            }
            throw new SmbServerException(-1073741637 /* STATUS_NOT_SUPPORTED */,
                    Smb2Ioctl.name(req.ctlCode) + " is not supported");
        }

        private static Smb2Response validateNegotiate(ServerContext ctx, Smb2IoctlRequest req) throws SmbServerException {
            byte[] input = req.input;
            if (input == null || input.length < VALIDATE_NEGOTIATE_REQUEST_FIXED) {
                throw new SmbServerException(-1073741811 /* STATUS_INVALID_PARAMETER */,
                        "FSCTL_VALIDATE_NEGOTIATE_INFO needs at least " + VALIDATE_NEGOTIATE_REQUEST_FIXED
                                + " bytes of input but got " + (input == null ? 0 : input.length));
            }
            if (req.maxOutputResponse < VALIDATE_NEGOTIATE_RESPONSE_SIZE) {
                throw new SmbServerException(-1073741811 /* STATUS_INVALID_PARAMETER */,
                        "FSCTL_VALIDATE_NEGOTIATE_INFO MaxOutputResponse " + req.maxOutputResponse
                                + " is smaller than the " + VALIDATE_NEGOTIATE_RESPONSE_SIZE + "-byte response");
            }

            // The answer is what this server negotiated, not an echo of the request; the
            // client compares it with what it received.
            Smb2Dialect dialect = ctx.dialect();
            Buf b = new Buf(VALIDATE_NEGOTIATE_RESPONSE_SIZE);
            b.writeInt(capabilities(ctx, dialect));
            b.writeBytes(guid(ctx));
            b.writeShort(securityMode(ctx));
            b.writeShort(dialect == null ? 0 : dialect.value());

            Smb2IoctlResponse resp = new Smb2IoctlResponse();
            resp.ctlCode = req.ctlCode;
            resp.fileId = req.fileId;
            resp.flags = 0;
            resp.output = b.toBytes();
            return resp;
        }

        /**
         * {@code Capabilities}, from the negotiated dialect and this configuration &mdash;
         * never a copy of the client's request.
         */
        private static int capabilities(ServerContext ctx, Smb2Dialect dialect) {
            if (dialect == null) {
                return 0;
            }
            int capabilities = dialect.supportsMultiCredit() ? 0x04 /* LARGE_MTU */ : 0;
            // The encryption capability is only advertised for 3.0 and 3.0.2.
            if ((dialect == Smb2Dialect.SMB_3_0 || dialect == Smb2Dialect.SMB_3_0_2)
                    && ctx.config().encryptionEnabled()) {
                capabilities |= 0x40 /* ENCRYPTION */;
            }
            // Leasing, as the NEGOTIATE response claims it.
            if (ctx.config().readLeases() && dialect != Smb2Dialect.SMB_2_0_2) {
                capabilities |= 0x02 /* LEASING */;
            }
            return capabilities;
        }

        private static int securityMode(ServerContext ctx) {
            return 0x01 /* SIGNING_ENABLED */ | (ctx.config().signingRequired() ? 0x02 /* SIGNING_REQUIRED */ : 0);
        }

        private static byte[] guid(ServerContext ctx) {
            byte[] configured = ctx.config().serverGuid();
            if (configured == null || configured.length != 16) {
                byte[] out = new byte[16];
                if (configured != null) {
                    System.arraycopy(configured, 0, out, 0, Math.min(16, configured.length));
                }
                return out;
            }
            return configured;
        }
    }

    /**
     * The minimum validate-negotiate-info request size accepted.
     */
    private static final int VALIDATE_NEGOTIATE_REQUEST_FIXED = 24;

    /** The validate-negotiate-info response is a fixed 24 bytes. */
    private static final int VALIDATE_NEGOTIATE_RESPONSE_SIZE = 24;
}
