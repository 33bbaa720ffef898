package bradalia.jdt;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Repository;
import org.apache.maven.model.building.ModelBuildingException;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

/**
 * Đọc pom.xml: module reactor, dependency tường minh, dependencyManagement, repository.
 */
final class MavenProjects {
  /**
   * The empty string means the scope or type was not given. Any other scope, such as test, system
   * or import, is left out.
   */
  static final Set<String> SCOPES = Set.of("", "compile", "provided", "runtime");
  static final Set<String> TYPES = Set.of("", "jar", "bundle", "pom");

  /**
   * TreeMap keeps iteration ordered by path, so the output does not depend on hash order.
   */
  final TreeMap<String, ModuleDeps> modules = new TreeMap<>(); // module dir -> deps
  final TreeMap<String, String> reactor = new TreeMap<>(); // ga -> thư mục module repo

  /**
   * Two passes over the poms. The reactor map must be complete before the second pass, so a
   * dependency on a module whose pom comes later is still recognized as an in-repo module.
   */
  static MavenProjects load(SourceTree st, Resolver resolver, Notes notes) {
    MavenProjects mp = new MavenProjects();
    List<String> poms = new ArrayList<>();
    for (String m : st.manifests) if (m.equals("pom.xml") || m.endsWith("/pom.xml")) poms.add(m);
    if (poms.isEmpty()) return mp; // không có pom.xml: không parse POM
    MavenXpp3Reader reader = new MavenXpp3Reader();

    // bước 1: map reactor ga -> module dir, đọc thẳng từ file pom (không dựng effective model)
    for (String rel : poms) {
      String dir = Workspace.parent(rel);
      try (InputStream in = Files.newInputStream(st.root.resolve(rel))) {
        Model raw = reader.read(in, false); // false: đọc không strict
        // A pom without its own groupId inherits it from its parent element.
        String g = raw.getGroupId() != null ? raw.getGroupId()
            : raw.getParent() != null ? raw.getParent().getGroupId() : null;
        // không ghi đè: pom đầu tiên thắng
        if (g != null && raw.getArtifactId() != null) {
          String ga = g + ":" + raw.getArtifactId();
          if (!mp.reactor.containsKey(ga)) {
            mp.reactor.put(ga, dir);
            resolver.reactorPoms.put(ga, st.root.resolve(rel).toFile());
          }
        }
      } catch (Exception e) {
        notes.add(Notes.Kind.POM_ERROR, rel + ": " + e.getMessage());
      }
    }

    // bước 2: resolve effective model từng pom
    for (String rel : poms) {
      String dir = Workspace.parent(rel);
      ModuleDeps md = new ModuleDeps();
      // Registered before the model is built, so a module whose model fails still appears, with
      // known left false.
      mp.modules.put(dir, md);
      MavenConfig cfg = MavenConfig.forPom(st, dir);
      File pom = st.root.resolve(rel).toFile();
      Model m;
      try {
        m = resolver.effectiveModel(pom, cfg.userProps, cfg.active, cfg.inactive);
      } catch (ModelBuildingException e) {
        notes.add(Notes.Kind.POM_ERROR, rel + ": " + Resolver.firstProblem(e));
        // thiếu model (parent/BOM không tìm thấy) không tính là lỗi tạm thời
        if (!Resolver.modelNotFound(e)) resolver.transientFailures.incrementAndGet();
        continue;
      } catch (RuntimeException e) {
        notes.add(Notes.Kind.POM_ERROR, rel + ": " + e);
        continue;
      }
      md.known = true;
      for (Dependency d : m.getDependencies()) {
        String scope = d.getScope() == null ? "" : d.getScope();
        String type = d.getType() == null ? "" : d.getType();
        String cls = d.getClassifier() == null ? "" : d.getClassifier();
        // chỉ scope/type được hỗ trợ, bỏ classifier tests
        if (!SCOPES.contains(scope) || !TYPES.contains(type)) continue;
        if (cls.equals("tests")) continue;
        String ga = d.getGroupId() + ":" + d.getArtifactId();
        String repoDir = mp.reactor.get(ga);
        if (repoDir != null) {
          // Dependencies on the module itself and repeated in-repo dependencies are not added.
          if (!repoDir.equals(dir) && !md.repoDeps.contains(repoDir)) md.repoDeps.add(repoDir);
          continue;
        }
        String v = d.getVersion();
        // Snapshot versions are only recorded as notes. They are never resolved.
        if (v != null && v.endsWith("-SNAPSHOT")) {
          notes.add(Notes.Kind.SNAPSHOT, ga + ":" + v);
          continue;
        }
        org.eclipse.aether.graph.Dependency x = Resolver.toAether(d);
        if (x == null) {
          notes.add(Notes.Kind.NO_VERSION, ga + " (" + rel + ")");
          continue;
        }
        md.addExternal(x, !scope.equals("provided")); // provided: không export
      }
      // Managed versions are kept so other resolution steps can apply them.
      if (m.getDependencyManagement() != null)
        for (Dependency d : m.getDependencyManagement().getDependencies()) {
          if ("import".equals(d.getScope())) continue; // bỏ mục scope import
          org.eclipse.aether.graph.Dependency x = Resolver.toAether(d);
          if (x != null) md.managed.add(x);
        }
      for (Repository r : m.getRepositories())
        // chỉ repository có URL và bật releases
        if (r.getUrl() != null && (r.getReleases() == null || r.getReleases().isEnabled()))
          md.repos.add(new String[] {r.getId(), r.getUrl()});
    }
    return mp;
  }

  /**
   * Cấu hình từ .mvn/maven.config: property -D và profile -P; đọc mỗi file một lần (cache).
   */
  static final class MavenConfig {
    final Properties userProps = new Properties();
    final List<String> active = new ArrayList<>();
    final List<String> inactive = new ArrayList<>();

    /**
     * Keyed by the config path relative to the tree root. The key "" holds one shared empty
     * config.
     */
    private static final Map<String, MavenConfig> CACHE = new TreeMap<>();

    static MavenConfig forPom(SourceTree st, String dir) {
      // đi lên từ thư mục pom: maven.config gần nhất thắng
      String d = dir;
      // Stops at the nearest maven.config, or at the first directory that has .mvn, or at the
      // root.
      while (true) {
        String cfg = (d.isEmpty() ? "" : d + "/") + ".mvn/maven.config";
        if (st.manifests.contains(cfg)) return CACHE.computeIfAbsent(cfg,
            k -> parse(st.root.resolve(k)));
        // dừng ở thư mục có .mvn hoặc ở gốc cây: cấu hình rỗng
        if (Files.isDirectory(st.root.resolve(d.isEmpty() ? ".mvn" : d + "/.mvn"))
            || d.isEmpty()) return CACHE.computeIfAbsent("", k -> new MavenConfig());
        d = Workspace.parent(d);
      }
    }

    static MavenConfig parse(Path p) {
      MavenConfig c = new MavenConfig();
      try {
        // An empty file produces a single empty token, which matches no option.
        String[] toks = Files.readString(p).trim().split("\\s+");
        for (int i = 0; i < toks.length; i++) {
          String t = toks[i];
          // -Dk=v hoặc dạng tách `-D k=v`
          String kv = null;
          // A trailing -D with no value gives null and is ignored.
          if (t.equals("-D") || t.equals("--define")) kv = i + 1 < toks.length ? toks[++i] : null;
          else if (t.startsWith("-D")) kv = t.substring(2);
          if (kv != null) {
            int eq = kv.indexOf('=');
            // A key with no '=' gets the value "true", for example -Dfoo becomes foo=true.
            if (eq > 0) c.userProps.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
            else if (!kv.isEmpty()) c.userProps.setProperty(kv, "true");
            continue;
          }
          // -P p1,p2 | !p1,-p1 (tắt) | +p1
          String prof = null;
          if (t.equals("-P") || t.equals("--activate-profiles")) prof = i + 1 < toks.length ? toks[++i] : null;
          else if (t.startsWith("-P")) prof = t.substring(2);
          if (prof != null) {
            for (String x : prof.split(",")) {
              // A leading '!' or '-' turns a profile off, '+' or no prefix turns it on, and empty
              // entries are skipped.
              if (x.startsWith("!") || x.startsWith("-")) c.inactive.add(x.substring(1));
              else if (x.startsWith("+")) c.active.add(x.substring(1));
              else if (!x.isEmpty()) c.active.add(x);
            }
          }
        }
      } catch (Exception ignored) {
        // file không đọc được = cấu hình rỗng
      }
      return c;
    }
  }
}
