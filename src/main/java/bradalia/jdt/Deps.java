package bradalia.jdt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google.gson.Gson;

import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Dependency của từng module (Maven rồi Gradle), resolve qua Resolver thành classpath jar; kết quả
 * được cache trong --deps-cache theo nội dung manifest.
 */
final class Deps {
  private Deps() {}

  static final class Result {
    final List<String> moduleDirs = new ArrayList<>(); // mọi module Maven + Gradle, đã sắp xếp
    // Jars keep resolution order: Symbols takes the first jar that holds a class.
    final Map<String, List<Resolver.Jar>> jars = new TreeMap<>(); // module dir -> classpath
    final Set<String> known = new TreeSet<>(); // module đọc được dependency
    final Map<String, List<String>> repoClosure = new TreeMap<>(); // module dir -> module cùng repo (bắc cầu)
    boolean fromCache;
    int downloads;
  }

  /** Dạng lưu trong cache: chỉ chuỗi, jar là {file, g, a, v}, note là {kind, mẫu}. */
  private record Saved(List<String> moduleDirs, Map<String, List<List<String>>> jars,
      List<String> known, Map<String, List<String>> repoClosure, List<List<String>> notes) {}

  static Result resolve(SourceTree st, Path depsCache, boolean offline, Notes notes)
      throws IOException {
    Path cache = depsCache.resolve("deps-" + key(st, offline) + ".json");
    Result cached = load(cache, notes);
    if (cached != null) return cached;

    // Notes of this step are kept apart so they can be saved with the result and added again on a
    // cached run.
    Notes rec = new Notes();
    Resolver resolver = new Resolver(depsCache, offline, rec);
    MavenProjects mp = MavenProjects.load(st, resolver, rec);
    resolver.excludeReactor(new TreeSet<>(mp.reactor.keySet()));
    GradleProjects gp = GradleProjects.load(st, mp.modules.keySet(), rec);
    TreeMap<String, ModuleDeps> all = new TreeMap<>(gp.modules);
    all.putAll(mp.modules);

    Result r = new Result();
    r.moduleDirs.addAll(all.keySet());
    for (var e : all.entrySet()) {
      String dir = e.getKey();
      ModuleDeps md = e.getValue();
      if (!md.known) continue;
      r.known.add(dir);
      List<String> closure = closure(dir, all);
      r.repoClosure.put(dir, closure);

      List<Dependency> direct = new ArrayList<>(md.external);
      List<String[]> repoIds = new ArrayList<>(md.repos);
      // Platforms and BOMs (Gradle only) of the modules it depends on also give versions to what
      // those modules pass on.
      Set<String> platforms = new LinkedHashSet<>(md.repoPlatforms);
      Set<String> boms = new LinkedHashSet<>(md.boms);
      for (String d : closure) {
        ModuleDeps o = all.get(d);
        if (o == null) continue;
        // provided / compileOnly of another module is not inherited
        for (int i = 0; i < o.external.size(); i++)
          if (o.exported.get(i)) direct.add(o.external.get(i));
        repoIds.addAll(o.repos);
        platforms.addAll(o.repoPlatforms);
        boms.addAll(o.boms);
      }
      List<RemoteRepository> repos = Resolver.repos(repoIds);

      List<Dependency> managed = new ArrayList<>(md.managed);
      for (String p : platforms) {
        ModuleDeps o = all.get(p);
        if (o != null) managed.addAll(o.managed);
      }
      for (String b : boms) {
        String[] gav = b.split(":");
        if (gav.length == 3) managed.addAll(resolver.bom(gav[0], gav[1], gav[2], repos));
      }

      // Gradle leaves versions to BOMs and platforms: take them from the managed list. What other
      // modules pass on is transitive, so there the managed version wins, as in Maven.
      List<Dependency> versioned = new ArrayList<>();
      for (int i = 0; i < direct.size(); i++) {
        Dependency d = direct.get(i);
        var a = d.getArtifact();
        if (!a.getVersion().isEmpty() && i < md.external.size()) {
          versioned.add(d);
          continue;
        }
        Dependency m = null;
        for (Dependency x : managed) {
          var b = x.getArtifact();
          if (b.getGroupId().equals(a.getGroupId()) && b.getArtifactId().equals(a.getArtifactId())) {
            m = x;
            break;
          }
        }
        if (m == null && !a.getVersion().isEmpty()) versioned.add(d);
        else if (m == null) rec.add(Notes.Kind.NO_VERSION, a.getGroupId() + ":" + a.getArtifactId()
            + " (" + (dir.isEmpty() ? "." : dir) + ")");
        else versioned.add(d.setArtifact(a.setVersion(m.getArtifact().getVersion())));
      }
      r.jars.put(dir, resolver.classpath(versioned, managed, repos));
    }
    r.downloads = resolver.downloads.get();

    List<List<String>> recorded = new ArrayList<>();
    for (String[] n : rec.all()) {
      notes.add(Notes.Kind.valueOf(n[0]), n[1]);
      recorded.add(List.of(n));
    }
    // A passing failure (network, offline) must not be remembered.
    if (resolver.transientFailures.get() == 0) save(cache, r, recorded);
    return r;
  }

  /** Module cùng repo mà dir phụ thuộc, bắc cầu, không gồm chính nó. */
  private static List<String> closure(String dir, Map<String, ModuleDeps> all) {
    LinkedHashSet<String> seen = new LinkedHashSet<>();
    ArrayDeque<String> todo = new ArrayDeque<>(List.of(dir));
    while (!todo.isEmpty()) {
      ModuleDeps md = all.get(todo.poll());
      if (md == null) continue;
      for (String d : md.repoDeps)
        if (!d.equals(dir) && seen.add(d)) todo.add(d);
    }
    return new ArrayList<>(seen);
  }

  /** Khoá cache: đường dẫn + nội dung mọi manifest, và cờ offline. */
  private static String key(SourceTree st, boolean offline) throws IOException {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (String m : st.manifests) {
        md.update(m.getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
        md.update(Files.readAllBytes(st.root.resolve(m)));
        md.update((byte) 0);
      }
      md.update((byte) (offline ? 1 : 0));
      return HexFormat.of().formatHex(md.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Kết quả đã lưu, hoặc null khi chưa có, đọc lỗi, hay một jar đã mất khỏi đĩa. */
  private static Result load(Path cache, Notes notes) {
    Saved s;
    try {
      if (!Files.isRegularFile(cache)) return null;
      s = new Gson().fromJson(Files.readString(cache), Saved.class);
    } catch (IOException | RuntimeException e) {
      return null;
    }
    if (s == null) return null;
    Result r = new Result();
    r.moduleDirs.addAll(s.moduleDirs());
    for (var e : s.jars().entrySet()) {
      List<Resolver.Jar> js = new ArrayList<>();
      for (List<String> j : e.getValue()) {
        File f = new File(j.get(0));
        if (!f.isFile()) return null;
        js.add(new Resolver.Jar(f, j.get(1), j.get(2), j.get(3)));
      }
      r.jars.put(e.getKey(), js);
    }
    r.known.addAll(s.known());
    r.repoClosure.putAll(s.repoClosure());
    r.fromCache = true;
    // The notes of the resolving run come back, so status.json says the same.
    for (List<String> n : s.notes()) notes.add(Notes.Kind.valueOf(n.get(0)), n.get(1));
    return r;
  }

  private static void save(Path cache, Result r, List<List<String>> notes) throws IOException {
    Map<String, List<List<String>>> jars = new TreeMap<>();
    r.jars.forEach((dir, js) -> jars.put(dir, js.stream()
        .map(j -> List.of(j.file().getAbsolutePath(), j.groupId(), j.artifactId(), j.version()))
        .toList()));
    Saved s = new Saved(r.moduleDirs, jars, new ArrayList<>(r.known), r.repoClosure, notes);
    Files.writeString(cache, new Gson().toJson(s), StandardCharsets.UTF_8);
  }
}
