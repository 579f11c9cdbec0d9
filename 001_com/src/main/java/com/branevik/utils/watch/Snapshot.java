package com.branevik.utils.watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The tree in miniature: what is where, plus the diff logic that turns what is recorded and what
 * is on disk into the changes they imply.
 */
final class Snapshot {
  static final int ADDED = 1, DELETED = 2, CHANGED = 3, RENAMED = 4;

  /** What we remember about one entry: who it is, how big, when changed, and whether it is a dir. */
  static final class Meta {
    final Object key;
    final long size, mtime;
    final boolean dir;
    final int attrs; // attribute fingerprint (POSIX permissions/owner/group or DOS bits); 0 where unsupported
    Meta(Object key, long size, long mtime, boolean dir, int attrs) {
      this.key = key; this.size = size; this.mtime = mtime; this.dir = dir; this.attrs = attrs;
    }
  }

  static final class Change {
    final int kind;
    final String path;    // where the entry now is
    final String oldPath; // for RENAMED
    final boolean dir;
    final Object key;     // identity for cross-scan pairing; null where the OS has none
    /** For DELETED: what the entry and its subtree looked like, so a later move can be diffed. */
    Meta meta;
    Map<String, Meta> below;
    Change(int kind, String path, String oldPath, boolean dir, Object key) {
      this.kind = kind; this.path = path; this.oldPath = oldPath; this.dir = dir; this.key = key;
    }
    @Override public String toString() {
      return new String[]{"", "ADDED", "DELETED", "CHANGED", "RENAMED"}[kind]
          + ":" + (oldPath == null ? "" : oldPath + " -> ") + path;
    }
  }

  private final String root;
  private final char sep = File.separatorChar;
  private final boolean recursive, posix, dos;
  /** root-rooted path (root itself excluded) → entry, sorted so a dir's subtree is one slice. */
  private final TreeMap<String, Meta> entries = new TreeMap<>();

  Snapshot(Path root, boolean recursive) {
    this.root = root.toString();
    this.recursive = recursive;
    this.posix = root.getFileSystem().supportedFileAttributeViews().contains("posix");
    this.dos = !posix && root.getFileSystem().supportedFileAttributeViews().contains("dos");
  }

  String root() { return root; }
  int size() { return entries.size(); }
  boolean isRecursive() { return recursive; }
  boolean contains(String path) { return entries.containsKey(path); }
  Meta get(String path) { return entries.get(path); }
  private int depth(String path) {
    int n = 0;
    for (int i = root.length(); i < path.length(); i++) if (path.charAt(i) == sep) n++;
    return n;
  }
  private String parent(String path) {
    int i = path.lastIndexOf(sep);
    return i > root.length() ? path.substring(0, i) : null; // null when the parent is the root
  }

  /** Whether {@code path} is an entry that, within this rooted recursion depth, the watch tracks. */
  boolean covers(String path) {
    if (path.length() <= root.length() || !path.startsWith(root)) return false;
    String rel;
    if (root.endsWith(String.valueOf(sep))) rel = path.substring(root.length());
    else rel = path.charAt(root.length()) == sep ? path.substring(root.length() + 1) : null;
    if (rel == null || rel.isEmpty()) return false;
    return recursive || rel.indexOf(sep) < 0;
  }

  // ---- the scanner -------------------------------------------------------------------------

  /** Rebuilds the record from the whole tree, ignoring errors. */
  void scanAll() {
    entries.clear();
    scan(Paths.get(root), entries, recursive);
  }

  /** Scan {@code dir}'s children into {@code into}; errors just leave them out. */
  private void scan(Path dir, Map<String, Meta> into, boolean deep) {
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
      for (Path p : ds) {
        Meta m = read(p);
        if (m == null) continue; // racing away or access denied: treated as absent
        into.put(p.toString(), m);
        if (m.dir && deep) scan(p, into, true);
      }
    } catch (IOException | RuntimeException x) { /* gone or unreadable */ }
  }

  /** Read one entry without following links. Null means it can't be read -- as good as absent. */
  Meta read(Path p) {
    try {
      if (posix) {
        PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return new Meta(a.fileKey(), a.size(),
            a.lastModifiedTime().toMillis() * 1_000_000 + a.lastModifiedTime().toInstant().getNano() % 1_000_000,
            a.isDirectory(),
            a.permissions().hashCode() * 31 + Objects.hashCode(a.owner()) * 7
                + Objects.hashCode(a.group()));
      }
      if (dos) {
        DosFileAttributes a = Files.readAttributes(p, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        int attrs = (a.isReadOnly() ? 1 : 0) | (a.isHidden() ? 2 : 0) | (a.isSystem() ? 4 : 0)
            | (a.isArchive() ? 8 : 0);
        return new Meta(a.fileKey(), a.size(),
            a.lastModifiedTime().toMillis() * 1_000_000 + a.lastModifiedTime().toInstant().getNano() % 1_000_000,
            a.isDirectory(), attrs);
      }
      BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      return new Meta(a.fileKey(), a.size(),
          a.lastModifiedTime().toMillis() * 1_000_000 + a.lastModifiedTime().toInstant().getNano() % 1_000_000,
          a.isDirectory(), 0);
    } catch (IOException | RuntimeException x) {
      return null;
    }
  }

  /** {@code dir}'s own subtree: entries strictly under it. */
  private SortedMap<String, Meta> below(String dir) { return belowIn(entries, dir); }
  private <V> SortedMap<String, V> belowIn(TreeMap<String, V> m, String dir) {
    String prefix = dir.endsWith(String.valueOf(sep)) ? dir : dir + sep;
    return m.subMap(prefix, prefix.substring(0, prefix.length() - 1) + (char) (sep + 1));
  }

  /** Same entity for move-pairing: a directory stays a directory, and keys that disagree differ. */
  private static boolean sameItem(Meta was, Meta now) {
    return was.dir == now.dir && (was.key == null || now.key == null || was.key.equals(now.key));
  }

  /** Whether the entry changed: attributes (when watched) for anything, and size, mtime or
   *  identity for files only. */
  private static boolean differs(Meta was, Meta now, boolean attributes) {
    if (attributes && was.attrs != now.attrs) return true;
    return !now.dir
        && (was.size != now.size || was.mtime != now.mtime
            || (was.key != null && !was.key.equals(now.key)));
  }

  // ---- diffing against the filesystem -------------------------------------------------------

  /** Whole-root rescan. */
  List<Change> rescan(boolean attributes) {
    Map<String, Meta> removed = new LinkedHashMap<>(), added = new LinkedHashMap<>(),
        still = new LinkedHashMap<>();
    diffBelow(root, removed, added, still);
    return finish(removed, added, still, attributes);
  }

  /** Narrow rescan: only {@code paths} may have news; anything outside them is taken on faith. */
  List<Change> reconcile(Collection<String> paths, boolean deep, boolean attributes) {
    Map<String, Meta> removed = new LinkedHashMap<>(), added = new LinkedHashMap<>(),
        still = new LinkedHashMap<>();
    for (String p : paths) {
      if (p.equals(root)) { if (deep) diffBelow(root, removed, added, still); continue; }
      if (!covers(p)) continue; // deeper than rooted recursion watches, or not under root at all
      Meta now = read(Paths.get(p)), was = entries.get(p);
      if (now == null && was == null) continue;
      if (now == null) removed.put(p, was);
      else if (was == null) added.put(p, now);
      else if (!sameItem(was, now)) { removed.put(p, was); added.put(p, now); }
      else { still.put(p, now); if (now.dir && deep) diffBelow(p, removed, added, still); }
    }
    return finish(removed, added, still, attributes);
  }

  /** Settle one directory's children against the scan: who left, who arrived, who stayed. */
  private void diffBelow(String dir, Map<String, Meta> removed, Map<String, Meta> added,
      Map<String, Meta> still) {
    Map<String, Meta> now = new HashMap<>();
    Path d = Paths.get(dir);
    if (Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) scan(d, now, recursive);
    for (Map.Entry<String, Meta> e : below(dir).entrySet())
      if (!now.containsKey(e.getKey())) removed.put(e.getKey(), e.getValue());
    for (Map.Entry<String, Meta> e : now.entrySet()) {
      Meta was = entries.get(e.getKey()), m = e.getValue();
      if (was == null) added.put(e.getKey(), m);
      else if (!sameItem(was, m)) { removed.put(e.getKey(), was); added.put(e.getKey(), m); }
      else still.put(e.getKey(), m);
    }
  }

  /** Close a diff into a change list and bring the record up to date. */
  private List<Change> finish(Map<String, Meta> removed, Map<String, Meta> added, Map<String, Meta> still,
      boolean attributes) {
    // A removed directory takes its whole recorded subtree with it.
    for (String r : new ArrayList<>(removed.keySet()))
      if (removed.get(r).dir)
        for (Map.Entry<String, Meta> e : below(r).entrySet()) removed.putIfAbsent(e.getKey(), e.getValue());
    // An added path's unrecorded ancestor directories are added too.
    for (String a : new ArrayList<>(added.keySet())) {
      for (String p = parent(a); p != null && !entries.containsKey(p) && !added.containsKey(p) && covers(p); p = parent(p)) {
        Meta m = read(Paths.get(p));
        if (m == null || !m.dir) break;
        added.put(p, m);
      }
    }
    // In a recursive watch, newly added directories bring their whole contents.
    if (recursive)
      for (String a : topmost(added.keySet())) {
        if (!added.get(a).dir) continue;
        Map<String, Meta> inside = new HashMap<>();
        scan(Paths.get(a), inside, true);
        added.putAll(inside);
      }
    Map<String, Meta> changed = new LinkedHashMap<>();
    for (Map.Entry<String, Meta> e : still.entrySet()) {
      if (removed.containsKey(e.getKey()) || added.containsKey(e.getKey())) continue;
      if (differs(entries.get(e.getKey()), e.getValue(), attributes)) changed.put(e.getKey(), e.getValue());
      entries.put(e.getKey(), e.getValue());
    }
    List<Change> out = new Plan(removed, added, attributes).run(changed);
    for (String r : removed.keySet()) entries.remove(r);
    entries.putAll(added);
    return out;
  }

  /** A deleted entry turned up again at {@code to}: diff what it and its children were against
   *  what is recorded there now. */
  List<Change> sinceMove(Change gone, String to, boolean attributes) {
    List<Change> out = new ArrayList<>();
    Meta top = entries.get(to);
    if (gone.meta == null || top == null) return out;
    TreeMap<String, Meta> was = new TreeMap<>(), now;
    was.put(to, gone.meta);
    if (gone.below != null)
      for (Map.Entry<String, Meta> e : gone.below.entrySet())
        was.put(to + e.getKey().substring(gone.path.length()), e.getValue());
    now = new TreeMap<>(below(to)); // our own record of the subtree at its new place
    now.put(to, top);
    Map<String, Meta> removed = new LinkedHashMap<>(), added = new LinkedHashMap<>(),
        changed = new LinkedHashMap<>();
    for (Map.Entry<String, Meta> e : was.entrySet()) {
      Meta n = now.get(e.getKey());
      if (n == null) removed.put(e.getKey(), e.getValue()); // deleted mid-journey
      else if (!sameItem(e.getValue(), n)) { removed.put(e.getKey(), e.getValue()); added.put(e.getKey(), n); }
      else if (differs(e.getValue(), n, attributes)) changed.put(e.getKey(), n);
    }
    for (Map.Entry<String, Meta> e : now.entrySet())
      if (!was.containsKey(e.getKey())) added.put(e.getKey(), e.getValue()); // appeared mid-journey
    return new Plan(removed, added, attributes).run(changed);
  }

  // ---- the plan ------------------------------------------------------------------------------

  /**
   * Turns a diff into changes by simulating the apply: removed entries that pair with added ones
   * are renamed once their destination is reachable and free; whatever stays unpaired ends up as
   * plain removes and adds.
   */
  private final class Plan {
    private final Map<String, Meta> removed, added;
    private final boolean attributes;
    private final List<Change> out = new ArrayList<>();
    private final Map<String, String> target = new HashMap<>(), source = new HashMap<>();
    private final TreeMap<String, String> at = new TreeMap<>(); // current location → removed path
    private final Map<String, String> where = new HashMap<>();  // removed path → current location
    private final TreeMap<String, String> landed = new TreeMap<>();
    private final Set<String> settled = new HashSet<>();

    Plan(Map<String, Meta> removed, Map<String, Meta> added, boolean attributes) {
      this.removed = removed; this.added = added; this.attributes = attributes;
      for (String r : removed.keySet()) { at.put(r, r); where.put(r, r); }
    }

    List<Change> run(Map<String, Meta> changed) {
      pair();
      renames();
      for (Map.Entry<String, String> e : at.entrySet()) {
        Meta now = added.get(e.getKey());
        if (now != null && !now.dir && !removed.get(e.getValue()).dir
            && !settled.contains(e.getValue()) && !landed.containsKey(e.getKey())
            && present(parent(e.getKey())))
          land(e.getValue(), e.getKey());
      }
      for (String p : new ArrayList<>(at.keySet()))
        if (at.containsKey(p) && !settled.contains(at.get(p))) remove(p);
      Set<String> came = new HashSet<>();
      for (String a : new TreeSet<>(added.keySet()))
        if (!landed.containsKey(a) && !hasAncestorIn(a, came)) {
          Meta m = added.get(a);
          out.add(new Change(ADDED, a, null, m.dir, m.key));
          came.add(a);
        }
      for (Map.Entry<String, String> e : landed.entrySet()) {
        Meta now = added.get(e.getKey());
        if (differs(removed.get(e.getValue()), now, attributes))
          out.add(new Change(CHANGED, e.getKey(), null, now.dir, now.key));
      }
      for (Map.Entry<String, Meta> e : changed.entrySet())
        out.add(new Change(CHANGED, e.getKey(), null, e.getValue().dir, e.getValue().key));
      return out;
    }

    /** Pre-link the unambiguous: equal keys, and uid-less items with identical size+mtime. */
    private void pair() {
      Set<Object> twice = new HashSet<>();
      Map<Object, String> removedByKey = new HashMap<>();
      for (Map.Entry<String, Meta> e : removed.entrySet())
        if (e.getValue().key != null && removedByKey.put(e.getValue().key, e.getKey()) != null)
          twice.add(e.getValue().key);
      Map<Object, String> addedByKey = new HashMap<>();
      for (Map.Entry<String, Meta> e : added.entrySet())
        if (e.getValue().key != null && addedByKey.put(e.getValue().key, e.getKey()) != null)
          twice.add(e.getValue().key);
      for (Map.Entry<Object, String> e : removedByKey.entrySet()) {
        String a = addedByKey.get(e.getKey());
        if (a != null && !twice.contains(e.getKey())
            && removed.get(e.getValue()).dir == added.get(a).dir)
          link(e.getValue(), a);
      }
      Set<String> sigTwice = new HashSet<>();
      Map<String, String> removedBySig = new HashMap<>();
      for (String r : topmost(removed.keySet()))
        if (removed.get(r).key == null && removedBySig.put(sig(removed.get(r)), r) != null)
          sigTwice.add(sig(removed.get(r)));
      Map<String, String> addedBySig = new HashMap<>();
      for (String a : topmost(added.keySet()))
        if (added.get(a).key == null && addedBySig.put(sig(added.get(a)), a) != null)
          sigTwice.add(sig(added.get(a)));
      for (Map.Entry<String, String> e : removedBySig.entrySet()) {
        String a = addedBySig.get(e.getKey());
        if (a != null && !sigTwice.contains(e.getKey())) link(e.getValue(), a);
      }
    }

    /** Perform every pairing whose destination is reachable, deepest entities first; when nothing
     *  can move any more, unlink the stuck pairings so they end up as removes and adds. */
    private void renames() {
      Map<String, Integer> depths = new HashMap<>();
      for (String r : target.keySet()) depths.put(r, depth(r));
      Comparator<String> order = (x, y) -> depths.get(x).intValue() != depths.get(y).intValue()
          ? depths.get(y).intValue() - depths.get(x).intValue() : x.compareTo(y);
      List<String> todo = new ArrayList<>(target.keySet());
      TreeSet<String> round = new TreeSet<>(order), next = new TreeSet<>(order);
      round.addAll(todo);
      while (true) {
        while (!round.isEmpty()) {
          String r = round.pollFirst();
          if (target.containsKey(r)) move(r);
          // movers woken by this one run this pass if still ahead of the cursor, else next pass
          for (String w : woken) (order.compare(w, r) > 0 ? round : next).add(w);
          woken.clear();
        }
        if (next.isEmpty()) {
          List<String> pending = new ArrayList<>();
          for (String r : todo) if (target.containsKey(r)) pending.add(r);
          if (pending.isEmpty()) return;
          Set<String> coming = new HashSet<>();
          for (String r : pending) coming.add(target.get(r));
          List<String> drop = new ArrayList<>();
          for (String r : pending) {
            String p = parent(target.get(r));
            if (!present(p) && !coming.contains(p) && !hasAncestorIn(p, coming)) drop.add(r);
          }
          if (drop.isEmpty()) drop = pending;
          for (String r : drop) unlink(r);
          next.addAll(woken);
          woken.clear();
        }
        TreeSet<String> t = round; round = next; next = t;
      }
    }

    /** Waiting lists: a mover parks on what it waits for (a path to be vacated or landed, or an
     *  occupant to be unlinked), and that event hands the list back for re-queueing. */
    private final Map<String, List<String>> waitPath = new HashMap<>(), waitItem = new HashMap<>();
    private final Set<String> woken = new LinkedHashSet<>();

    /** Perform one mover, or park it and return false. */
    private boolean move(String r) {
      String a = target.get(r), now = where.get(r);
      if (!present(parent(a))) return waits(r, parent(a), null);
      if (!now.equals(a)) {
        String occupant = at.get(a);
        if (occupant != null) {
          if (target.containsKey(occupant) || settled.contains(occupant)) return waits(r, a, occupant);
          for (Map.Entry<String, String> e : belowIn(at, a).entrySet())
            if (target.containsKey(e.getValue())) return waits(r, e.getKey(), e.getValue());
          remove(a);
        }
        Meta m = removed.get(r);
        out.add(new Change(RENAMED, a, now, m.dir, m.key));
        relocate(now, a);
      }
      land(r, a);
      if (!removed.get(r).dir) return true;
      for (Map.Entry<String, String> e : new ArrayList<>(belowIn(at, a).entrySet())) {
        String p = e.getKey(), old = e.getValue();
        if (settled.contains(old) || !landed.containsKey(parent(p))) continue;
        Meta was = removed.get(old), n = added.get(p);
        String to = target.get(old);
        if (p.equals(to) || (to == null && n != null && was.key == null && n.key == null
            && was.dir == n.dir && !landed.containsKey(p) && !source.containsKey(p)))
          land(old, p);
      }
      return true;
    }

    /** Park {@code r} on a path and, if given, on the removed entity it waits for; always false. */
    private boolean waits(String r, String path, String item) {
      waitPath.computeIfAbsent(path, k -> new ArrayList<>(1)).add(r);
      if (item != null) waitItem.computeIfAbsent(item, k -> new ArrayList<>(1)).add(r);
      return false;
    }
    private void wake(Map<String, List<String>> waiting, String k) {
      List<String> w = waiting.remove(k);
      if (w != null) woken.addAll(w);
    }

    /** Present now: landed, or not among the additions at all. */
    private boolean present(String p) { return p == null || landed.containsKey(p) || !added.containsKey(p); }

    private void link(String r, String a) { target.put(r, a); source.put(a, r); }
    private void unlink(String r) { String a = target.remove(r); if (a != null) source.remove(a); wake(waitItem, r); }
    private void land(String r, String a) { unlink(r); landed.put(a, r); settled.add(r); wake(waitPath, a); }
    /** Move a subtree's records to a new place, waking movers waiting on the old paths. */
    private void relocate(String from, String to) {
      Map<String, String> moving = new TreeMap<>(belowIn(at, from));
      moving.put(from, at.get(from));
      at.remove(from);
      belowIn(at, from).clear();
      for (Map.Entry<String, String> e : moving.entrySet()) {
        String p = to + e.getKey().substring(from.length());
        at.put(p, e.getValue());
        where.put(e.getValue(), p);
        wake(waitPath, e.getKey());
      }
    }
    /** Report a pile entry as deleted together with everything under it, remembering what they
     *  looked like, and drop their records. */
    private void remove(String p) {
      String old = at.get(p);
      Meta m = removed.get(old);
      Change d = new Change(DELETED, p, null, m.dir, m.key);
      d.meta = m;
      if (m.dir) d.below = new HashMap<>();
      SortedMap<String, String> inside = belowIn(at, p);
      for (Map.Entry<String, String> e : inside.entrySet()) {
        if (d.below != null) d.below.put(e.getKey(), removed.get(e.getValue()));
        where.remove(e.getValue());
        wake(waitPath, e.getKey());
      }
      inside.clear();
      at.remove(p);
      where.remove(old);
      wake(waitPath, p);
      out.add(d);
    }
  }

  // ---- small helpers --------------------------------------------------------------------------

  private static String sig(Meta m) { return (m.dir ? "d" : "f") + m.size + ":" + m.mtime; }

  /** The paths in {@code paths} that have no ancestor also in {@code paths}. */
  private List<String> topmost(Collection<String> paths) {
    List<String> out = new ArrayList<>();
    for (String p : paths) if (!hasAncestorIn(p, paths)) out.add(p);
    return out;
  }
  private boolean hasAncestorIn(String p, Collection<String> paths) {
    for (int at = p.lastIndexOf(sep); at > root.length(); at = p.lastIndexOf(sep, at - 1))
      if (paths.contains(p.substring(0, at))) return true;
    return false;
  }
}
