package net.garnolia.server.share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.garnolia.server.auth.SmbPrincipal;

/**
 * A mutable, self-contained {@link SmbShareRegistry}: a thread-safe map from share name (case-insensitive,
 * stored and reported in each {@link SmbShareDef}'s declared case) to definition. Every principal sees the
 * same shares, and adding or removing a share takes effect for the next lookup.
 */
public final class StaticShareRegistry implements SmbShareRegistry {
    /** Hard cap on registered shares. */
    public static final int MAX_SHARES = 4096;

    // Keyed by lower-cased name for case-insensitive lookup; the SmbShareDef keeps its declared-case name.
    private final Map<String, SmbShareDef> shares = new ConcurrentHashMap<>();

    /** Registers {@code share}, replacing any existing share with the same (case-insensitive) name. */
    public SmbShareDef add(SmbShareDef share) {
        if (share == null) throw new IllegalArgumentException("share is null");
        String key = key(share.name());
        if (shares.size() >= MAX_SHARES && !shares.containsKey(key))
            throw new IllegalStateException("too many shares (limit " + MAX_SHARES + ")");
        shares.put(key, share);
        return share;
    }

    /** Convenience: {@code add(new SmbShareDef(name, factory))}. */
    public SmbShareDef add(String name, Supplier<SmbFileSystem> factory) {
        return add(new SmbShareDef(name, factory));
    }

    /** Removes the named share; returns it, or {@code null} if it was not registered. */
    public SmbShareDef remove(String name) {
        return name == null ? null : shares.remove(key(name));
    }

    /** The named share, or {@code null} if not registered (case-insensitive). */
    public SmbShareDef get(String name) {
        return name == null ? null : shares.get(key(name));
    }

    /** The number of registered shares. */
    public int size() {
        return shares.size();
    }

    /** Removes every share. */
    public void clear() {
        shares.clear();
    }

    /** A snapshot of the registered shares, sorted by name (case-insensitive) for stable enumeration. */
    public List<SmbShareDef> shares() {
        List<SmbShareDef> out = new ArrayList<>(shares.values());
        Collections.sort(out, (a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    @Override
    public SmbShareDef lookup(String shareName, SmbPrincipal principal) {
        return get(shareName);
    }

    @Override
    public List<SmbShareDef> list(SmbPrincipal principal) {
        return shares();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "StaticShareRegistry" + shares();
    }
}
