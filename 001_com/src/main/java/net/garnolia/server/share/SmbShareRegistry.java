package net.garnolia.server.share;

import java.util.List;

import net.garnolia.server.auth.SmbPrincipal;

/**
 * Resolves a share name to a {@link SmbShareDef} on behalf of a caller's {@link SmbPrincipal}. An
 * implementation may grant or deny a share per principal, or map a share to a distinct storage root.
 */
public interface SmbShareRegistry {

    /**
     * The share {@code name} as addressed on {@code principal}'s behalf, or {@code null} if it does not exist
     * or the principal may not use it.
     */
    SmbShareDef lookup(String name, SmbPrincipal principal);

    /**
     * The shares visible to {@code principal}, for share enumeration.
     */
    List<SmbShareDef> list(SmbPrincipal principal);
}
