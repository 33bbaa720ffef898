/*
 * Reads Gradle settings and build scripts as text, without running Gradle, and builds one
 * ModuleDeps per project directory in `modules`. `load` runs the whole pipeline once. First,
 * settings and build-script manifests are grouped into Build objects keyed by root directory. Each
 * build's settings give its project paths, included builds, version catalogs and Spring Boot
 * version. Each script is then read once into a Target. For every project, its own Target is
 * merged with the root script's `project(':x') { }`, `subprojects` and `allprojects` Targets.
 * Composite builds finally have matching external coordinates swapped for in-tree projects.
 * Expressions go through eval, interpolate and Ctx.var, which return null when any part cannot be
 * computed, and every unreadable fragment is reported to Notes.
 */
package bradalia.jdt;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;

/// Gradle: từ `build.gradle`/`build.gradle.kts`, đọc `settings.gradle[.kts]`
/// để biết dự án con, rồi lượm phụ thuộc + repo cho mỗi [ModuleDeps].
///
/// Chỉ bắt phần đọc được của script. Mỗi mẩu không đọc được thành `GRADLE_UNREADABLE`.
final class GradleProjects {

  /// thư mục dự án → phụ thuộc đọc được từ `build.gradle` của nó (chỉ dự án Gradle).
  final TreeMap<String, ModuleDeps> modules = new TreeMap<>();

  /// Giá trị chuỗi của một biểu thức; null nếu không đọc được.
  String evalString(String expr, Ctx ctx) { return eval(expr, ctx, 0); }

  /**
   * Supplies both the relative manifest paths (`st.manifests`) that drive all discovery and the
   * root Path that every relative path is resolved against.
   */
  private final SourceTree st;
  private final Notes notes;
  
  private GradleProjects(SourceTree st, Notes notes) { this.st = st; this.notes = notes; }

  /**
   * The only way to get an instance: `run` fills `modules` before the object is returned, so
   * callers never see a half-built result. `mavenDirs` lists directories that already have Maven
   * data; they get no Gradle entry.
   */
  static GradleProjects load(SourceTree st, Set<String> mavenDirs, Notes notes) {
    GradleProjects gp = new GradleProjects(st, notes);
    gp.run(mavenDirs);
    return gp;
  }

  // ─── Build logic ───────────────────────────────────────────────────────────── 

  private void run(Set<String> mavenDirs) {
    // 1) Khoanh vùng build của Gradle
    TreeSet<String> buildFiles = new TreeSet<>();
    // Files are classified by the name after the last slash. A top-level file has no slash, so
    // `lastIndexOf` gives -1 and the whole path is taken as the name.
    TreeSet<String> settingsFiles = new TreeSet<>();
    for (String m : st.manifests) {
      String n = m.substring(m.lastIndexOf('/') + 1);
      if (n.equals("build.gradle") || n.equals("build.gradle.kts")) buildFiles.add(m);
      if (n.equals("settings.gradle") || n.equals("settings.gradle.kts")) settingsFiles.add(m);
    }
    // With neither kind of file present the method returns at once, and `modules` stays empty.
    if (buildFiles.isEmpty() && settingsFiles.isEmpty()) return; // không phải repo Gradle

    // 2) Mỗi settings là một build; build.gradle không thuộc build nào thì tự thành build.
    TreeMap<String, Build> builds = new TreeMap<>();
    // Every settings file's directory becomes a build root, even before it is known whether the
    // build has any scripts.
    for (String s : settingsFiles) {
      String dir = Workspace.parent(s);
      builds.computeIfAbsent(dir, Build::new);
    }
    // Maps a directory to its script path. If a directory holds both `build.gradle` and
    // `build.gradle.kts`, the TreeSet visits `dir/build.gradle` first, so the later `.kts` put
    // overwrites it and wins.
    TreeMap<String, String> scriptOf = new TreeMap<>();
    for (String b : buildFiles) {
      String d = Workspace.parent(b);
      scriptOf.put(d, b);
    }
    for (String d : scriptOf.keySet())
      if (buildOf(builds, d) == null) builds.put(d, new Build(d));

    // Properties and catalogs are loaded before the settings are read, because settings
    // expressions fall back to `build.props` and `libs.versions.*` lookups. The root project `:`
    // is registered first, so `include` (putIfAbsent) cannot rebind it.
    for (Build b : builds.values()) {
      loadProps(b.props, b.root);
      loadCatalogs(b);
      b.projects.put(":", b.root);
      String settings = settingsFile(b.root);
      if (settings != null) readSettings(b, settings);
    }

    // Build có gốc là một dự án con của build khác (mà không được `includeBuild`)
    // không phải build riêng: gỡ nó.
    List<String> nested = new ArrayList<>();
    // The tree-root build (empty root) can never be nested. Candidates are collected in a list and
    // removed afterwards, because removing from `builds` while iterating its values would throw
    // ConcurrentModificationException.
    for (Build inner : builds.values()) {
      if (inner.root.isEmpty()) continue;
      for (Build outer : builds.values())
        if (outer != inner && !outer.included.contains(inner.root)
            && outer.projects.containsValue(inner.root)) { nested.add(inner.root); break; }
    }
    for (String n : nested) builds.remove(n);

    // Script mang tên dự án thay cho build.gradle.
    Set<String> manifests = new TreeSet<>(st.manifests);
    // Only builds whose settings matched BUILD_FILE_NAME look for scripts named after their
    // project.
    for (Build b : builds.values()) {
      if (!b.namedBuildFiles) continue;
      // Dự án trong settings: `<tên dự án>.gradle[.kts]` trong thư mục của nó.
      for (Map.Entry<String, String> p : b.projects.entrySet()) {
        String dir = p.getValue();
        // Directories that already have a `build.gradle[.kts]` keep it, and the root project is
        // skipped.
        if (scriptOf.containsKey(dir) || p.getKey().equals(":")) continue;
        // Takes the last Gradle path segment. For example, `:libs:core` in `libs/core` tries
        // `libs/core/core.gradle.kts` first, then `libs/core/core.gradle`; the first one present
        // in the manifests is used.
        String name = p.getKey().substring(p.getKey().lastIndexOf(':') + 1);
        for (String ext : List.of(".gradle.kts", ".gradle")) {
          String f = join(dir, name + ext);
          if (manifests.contains(f)) { scriptOf.put(dir, f);            break; }
        }
      }
      // Dự án không có trong settings: `<dir>/<tên dir>.gradle[.kts]` cũng là một dự án.
      for (String f : manifests) {
        // A file with no slash, or whose slash is the first character, lies at the tree root and
        // cannot be a named project script.
        int slash = f.lastIndexOf('/');
        if (slash <= 0) continue;
        String dir = f.substring(0, slash);
        if (dir.equals(b.root) || scriptOf.containsKey(dir)) continue;
        // Only directories whose nearest build root is this build are claimed, so nested builds
        // keep their own projects.
        if (buildOf(builds, dir) != b) continue;
        String base = dir.substring(dir.lastIndexOf('/') + 1);
        String file = f.substring(slash + 1);
        if (!file.equals(base + ".gradle") && !file.equals(base + ".gradle.kts")) continue;
        // Derives the Gradle path from the directory relative to the root. For example, root `r`
        // and dir `r/a/b` give rel `a/b` and path `:a:b`; with an empty root, `a/b` also gives
        // `:a:b`.
        String rel  = b.root.isEmpty() ? dir : dir.substring(b.root.length() + 1);
        String path = ":" + rel.replace('/', ':');
        // A path or directory already declared in settings is left as the settings mapped it.
        if (b.projects.containsKey(path) || b.projects.containsValue(dir)) continue;
        scriptOf.put(dir, f);
        b.projects.put(path, dir);
      } 
    }

    // 3) Ánh xạ thư mục mỗi dự án về build của nó
    TreeMap<String, Build> moduleBuild = new TreeMap<>();
    // A directory can appear in several builds; the last build visited in TreeMap order is the one
    // that stays in `moduleBuild`.
    for (Build b : builds.values())
      for (String dir : b.projects.values()) {
        // `includeFlat` from the tree-root build yields `../name`, which lies outside the tree and
        // so gets no module.
        if (dir.equals("..") || dir.startsWith("../")) continue;
        // The root directory is the empty string, so it is resolved as `.`. Project directories
        // that don't exist on disk are skipped.
        if (Files.isDirectory(st.root.resolve(dir.isEmpty() ? "." : dir))) moduleBuild.put(dir, b);
      }
    // Thư mục có build.gradle mà không có trong settings.
    for (String d : scriptOf.keySet()) moduleBuild.putIfAbsent(d, buildOf(builds, d));

    // 4) Đọc mỗi build.gradle một lần
    Map<String, Target> targets = new TreeMap<>();
    // Root scripts are read before any project script, with `isRoot` true. This puts their
    // variables into `b.exprs` and fills the build's `subprojects`, `allprojects` and
    // `perProject`. Project scripts evaluated afterwards can then see root variables.
    for (Build b : builds.values()) {
      String script = scriptOf.get(b.root);
      if (script == null) continue;
      targets.put(b.root, readScript(b, script, /*gốc*/true));
    }
    // Each remaining project directory is read once; the `containsKey` check skips a build root
    // that was already read above.
    for (var e : moduleBuild.entrySet()) {
      String dir = e.getKey();
      if (targets.containsKey(dir)) continue;
      String script = scriptOf.get(dir);
      // A project without any script still gets an empty Target, so the merge below can still
      // apply the root-level blocks to it.
      targets.put(dir, script == null ? new Target() : readScript(e.getValue(), script, /*gốc*/false));
    }

    // 5) Gộp: script riêng, `project(':x') { }`, `subprojects` (trừ gốc), `allprojects`.
    //    Thư mục đã có Maven thì bỏ qua.
    for (var e : moduleBuild.entrySet()) {
      String dir = e.getKey();
      // Directories that Maven already handles are left out of `modules` entirely.
      if (mavenDirs.contains(dir)) continue;
      Build b = e.getValue();
      Target own = targets.get(dir);
      ModuleDeps md = new ModuleDeps();
      md.known = true;
      md.gradle = true;
      // Merge order: the project's own script, then `project(':x') { }`, then `subprojects`
      // (skipped for the build root), then `allprojects`. Because merging appends, earlier layers
      // come first, and dedupe keeps those first occurrences.
      List<Target> chain = new ArrayList<>();
      chain.add(own);
      // The Gradle path is needed because `perProject` is keyed by path, not by directory.
      String path = pathOf(b, dir);
      Target pp = b.perProject.get(path);
      if (pp != null) chain.add(pp);          // project(':x') { }
      if (!dir.equals(b.root)) chain.add(b.subprojects);
      chain.add(b.allprojects);
      for (Target t : chain) merge(md, t, b);
      // Every module of a build with a known Spring Boot version gets its BOM. For example,
      // bootVersion `3.2.0` adds `org.springframework.boot:spring-boot-dependencies:3.2.0`.
      if (b.bootVersion != null)
        md.boms.add(BOOT_BOM + b.bootVersion); 
      // Repositories from `dependencyResolutionManagement` in settings come after the script-level
      // ones.
      md.repos.addAll(b.repos);
      dedupe(md);
      modules.put(dir, md);
    }

    // 6) Trong composite build, thay phụ thuộc ngoài bằng dự án cùng cây.
    substitute(builds, moduleBuild);
  }

  /// Trong composite build (`includeBuild`), phụ thuộc ngoài có tọa độ `group:name` trùng
  /// một dự án trong cây được thay bằng `repoDeps`; platform không phiên bản cũng vậy.
  private void substitute(TreeMap<String, Build> builds, TreeMap<String, Build> moduleBuild) {
    // A build takes part in a composite if it has `includeBuild` entries; its own root and every
    // included directory are all members.
    Set<String> composite = new TreeSet<>();
    for (Build b : builds.values()) {
      if (b.included.isEmpty()) continue;
      composite.add(b.root);
      composite.addAll(b.included);
    }
    // group: `gradle.properties` trước, không có thì `group = "..."` trong script gốc.
    for (Build b : builds.values()) {
      // The build's `group` comes from `gradle.properties` first; only when that is missing is the
      // root script searched.
      b.group   = b.props.get("group");
      // Checks the disk directly rather than the `scriptOf` map built in `run`, and prefers
      // `.kts`.
      String script = scriptOf(b.root);
      if (b.group == null && script != null) {
        var g = GROUP.matcher(text(script));
        if (g.find()) b.group = g.group(1);
      }
    }
    // Maps `group:name` to a project directory, for projects of composite builds whose group is
    // known. Because of putIfAbsent, the first build in TreeMap order wins when two builds give
    // the same coordinate.
    Map<String, String> coords = new HashMap<>();
    for (Build b : builds.values()) {
      if (b.group == null || !composite.contains(b.root)) continue;
      for (var p : b.projects.entrySet()) {
        // Chỉ dự án đã có ModuleDeps.
        if (!modules.containsKey(p.getValue())) continue;
        String path = p.getKey();
        // Dự án gốc: `rootProject.name`, không có thì tên thư mục.
        String name = path.equals(":")
            ? (b.rootName != null ? b.rootName : b.root.substring(b.root.lastIndexOf('/') + 1))
            : path.substring(path.lastIndexOf(':') + 1);
        // For example, group `com.acme` and path `:libs:core` give the key `com.acme:core`. The
        // root project uses `rootProject.name` when set, otherwise the last segment of the root
        // directory.
        coords.putIfAbsent(b.group + ":" + name, p.getValue());
      }
    }
    // Vết gỡ lỗi, bật bằng BRADALIA_GRADLE_DEBUG.
    if (System.getenv("BRADALIA_GRADLE_DEBUG") != null) {
      System.err.println("gradle: composite " + composite);
      for (Build b : builds.values())
        System.err.println("gradle: build '" + b.root + "' group=" + b.group
            + " included=" + b.included + " projects=" + b.projects.size());
      System.err.println("gradle: tọa độ " + coords.size() + " " + coords.keySet().stream().limit(8).toList());
      for (var me : modules.entrySet()) {
        var md = me.getValue();
        if (!md.boms.isEmpty() || !md.managed.isEmpty() || !md.repoPlatforms.isEmpty())
          System.err.println("gradle: " + me.getKey() + " bom " + md.boms.size()
              + ", constraints " + md.managed.size() + ", platform " + md.repoPlatforms);
      }
    }
    for (var e : modules.entrySet()) {
      var md = e.getValue();
      // Looks up the build that owns this module directory; it decides whether composite
      // substitution applies.
      Build own = moduleBuild.get(e.getKey());
      if (System.getenv("BRADALIA_GRADLE_DEBUG") != null && !md.pendingPlatforms.isEmpty())
        System.err.println("gradle: " + e.getKey() + " build=" + (own == null ? null : own.root)
            + " platform chờ " + md.pendingPlatforms);
      boolean inComposite = own != null && composite.contains(own.root);
      // Platform không phiên bản: dự án cùng composite, không thì báo.
      for (String pp : md.pendingPlatforms) {
        String dir = inComposite ? coords.get(pp) : null;
        if (dir != null) md.repoPlatforms.add(dir);
        else unreadable(e.getKey().isEmpty() ? "build" : e.getKey(),
            "platform không có phiên bản: " + pp);
      }
      // Cleared so that no versionless platform is left behind in the finished ModuleDeps.
      md.pendingPlatforms.clear();
      if (!inComposite) continue;
      // Walks backwards so that removing index i doesn't shift entries not yet visited. `external`
      // and `exported` are parallel lists, so both lose the same index. A coordinate that maps to
      // the module's own directory is left alone.
      for (int i = md.external.size() - 1; i >= 0; i--) {
        Artifact a = md.external.get(i).getArtifact();
        String dir = coords.get(a.getGroupId() + ":" + a.getArtifactId());
        if (dir == null || dir.equals(e.getKey())) continue;
        md.external.remove(i);
        md.exported.remove(i);
        md.repoDeps.add(dir);
      }
      // Deduplicated again because substitution can add the same `repoDeps` directory more than
      // once.
      dedupe(md);
    }
  }

  /// `build.gradle[.kts]` trong thư mục `dir`, có trên đĩa.
  private String scriptOf(String dir) {
    // Returns the relative path of the first script present. When `dir` is empty, `join` returns
    // the bare file name.
    for (String n : List.of("build.gradle.kts", "build.gradle")) {
      String f = join(dir, n);
      if (Files.isRegularFile(st.root.resolve(f.isEmpty() ? n : f))) return f.isEmpty() ? n : f;
    }
    return null;
  }

  /// Build sở hữu `dir`: tổ tiên gần nhất là gốc một build.
  private Build buildOf(TreeMap<String, Build> builds, String dir) {
    // Checks `dir`, then each parent in turn. After checking the empty path, which is the tree
    // root, it gives up and returns null.
    String d = dir;
    while (true) {
      Build b = builds.get(d);
      if (b != null) return b;
      if (d.isEmpty()) return null;
      d = Workspace.parent(d);
    }
  }

  private String settingsFile(String root) {
    // `.kts` is tried first. Only files listed among the manifests count, not arbitrary files on
    // disk.
    for (String n : List.of("settings.gradle.kts", "settings.gradle")) {
      String f = (root.isEmpty() ? "" : root + "/") + n;
      if (st.manifests.contains(f)) return f;
    }
    return null;
  }

  // ─── gradle.properties ──────────────────────────────────────────────────────

  private void loadProps(Map<String, String> into, String dir) {
    Path p = st.root.resolve((dir.isEmpty() ? "" : dir + "/") + "gradle.properties");
    // A missing file, or any read error, leaves `into` unchanged. Values are stripped, and later
    // keys overwrite earlier ones.
    if (!Files.isRegularFile(p)) return;
    Properties pr = new Properties();
    try (BufferedReader in = Files.newBufferedReader(p)) { pr.load(in); }
    catch (Exception e) { return; }
    for (String k : pr.stringPropertyNames()) into.put(k, pr.getProperty(k).strip());
  }

  // ─── version catalog ─────────────────────────────────────────────────────────

  private void loadCatalogs(Build b) {
    // Only `*.versions.toml` files directly inside `<root>/gradle/` count; deeper files fail the
    // `indexOf('/')` check. The catalog name is the file stem, so `gradle/libs.versions.toml`
    // becomes catalog `libs`.
    String gradle = (b.root.isEmpty() ? "" : b.root + "/") + "gradle/";
    for (String m : st.manifests)
      if (m.startsWith(gradle) && m.endsWith(".versions.toml") && m.indexOf('/', gradle.length()) < 0) {
        String name = m.substring(gradle.length(), m.length() - ".versions.toml".length());
        b.catalogs.put(name, VersionCatalog.parse(name, st.root.resolve(m)));
      }
  }

  // ─── settings.gradle[.kts] ───────────────────────────────────────────────────

  private String text(String rel) {
    // Any read error yields an empty string, so callers simply find no statements rather than
    // failing.
    try { return GroovyText.stripComments(Files.readString(st.root.resolve(rel))); }
    catch (Exception e) { return ""; }
  }

  private void unreadable(String file, String what) {
    // Collapses whitespace and caps the message at 60 characters. A longer text is cut to 57
    // characters plus `…`, which gives 58.
    String w = what.replaceAll("\\s+", " ").strip();
    notes.add(Notes.Kind.GRADLE_UNREADABLE, file + ": " + (w.length() > 60 ? w.substring(0, 57) + "…" : w));
  }

  /**
   * Captures the quoted directory of `includeBuild "x"` or `includeBuild("x")`.
   */
  private static final Pattern INCLUDE_BUILD =
      Pattern.compile("\\bincludeBuild\\s*\\(?\\s*['\"]([^'\"]+)['\"]");
  /**
   * Accepts `project`, `it`, `p` or `sub` as the receiver of `.name`, with or without braces, for
   * either script extension.
   */
  private static final Pattern BUILD_FILE_NAME =
      Pattern.compile("buildFileName\\s*=\\s*['\"]\\$\\{?\\s*(?:project|it|p|sub)\\.name\\s*\\}?\\.gradle(?:\\.kts)?['\"]");
  private static final Pattern ROOT_NAME =
      Pattern.compile("rootProject\\.name\\s*=\\s*['\"]([^'\"]+)['\"]");
  /**
   * Multiline anchor: only an assignment at the start of a line counts, with an optional
   * `project.` prefix. The group must be a quoted dotted word.
   */
  private static final Pattern GROUP = Pattern.compile("(?m)^\\s*(?:project\\.)?group\\s*=\\s*['\"]([\\w.-]+)['\"]");
  /**
   * Group 1 is the project path and group 2 the directory string. The directory may be given as
   * `file('x')`, `new File('x')`, or `new File(settingsDir|rootDir|rootProject.projectDir, 'x')`.
   */
  private static final Pattern PROJECT_DIR = Pattern.compile(
      "project\\(\\s*['\"](:?[\\w.:-]+)['\"]\\s*\\)\\.projectDir\\s*=\\s*(?:file\\s*\\(|new\\s+File\\s*\\(\\s*(?:(?:settingsDir|rootDir|rootProject\\.projectDir)\\s*,)?)\\s*['\"]([^'\"]+)['\"]");

  private void readSettings(Build b, String file) {
    String s = text(file);
    Ctx ctx = new Ctx(b, file);
    // Settings variables go into this settings-only context; build scripts don't see them.
    collectVars(s, ctx.exprs);

    for (GroovyText.Stmt stmt : GroovyText.statements(s)) {
      String h = stmt.head();
      // `includeBuild` is not matched here: `include` is followed directly by `B`, so `\b` fails
      // at that point.
      if (h.matches("(?s)^include(Flat)?\\b.*") || h.matches("(?s)^include(Flat)?\\s*\\(.*")) {
        boolean flat = h.startsWith("includeFlat");
        // Strips the keyword by length, 11 characters for `includeFlat` and 7 for `include`.
        String args = h.substring(flat ? 11 : 7);
        boolean any = false;
        for (String a : GroovyText.splitTopLevel(GroovyText.unwrapParens(args), ',')) {
          String v = evalString(a, ctx);
          if (v == null) { if (!a.isBlank()) unreadable(file, "include " + a); continue; }
          any = true;
          // For example, with root `r`, `include 'libs:core'` becomes path `:libs:core` and
          // directory `r/libs/core`, while `includeFlat 'x'` becomes a sibling of the root.
          String path = v.startsWith(":") ? v : ":" + v;
          String dir  = flat ? sibling(b.root, path.substring(1))
                             : join(b.root, path.substring(1).replace(':', '/'));
          // putIfAbsent keeps the first mapping. A later `projectDir` assignment overrides it,
          // because that uses put.
          b.projects.putIfAbsent(path, dir);
        }
        // Reports a bare `include` that had no argument text at all.
        if (!any && args.isBlank()) unreadable(file, h);
      } else if (h.startsWith("pluginManagement")) {
        // plugins { } và resolutionStrategy: chỉ để lấy phiên bản Spring Boot
        for (String c : stmt.closures()) {
          for (GroovyText.Stmt x : GroovyText.statements(c))
            if (x.head().startsWith("plugins"))
              for (String cc : x.closures()) plugins(cc, new Target(), ctx);
          bootFromResolutionStrategy(c, ctx);
        }
      } else if (h.startsWith("dependencyResolutionManagement")) {
        // Repositories declared here apply to the whole build; catalogs defined here are merged
        // into the build's catalog map.
        for (String c : stmt.closures())
          for (GroovyText.Stmt x : GroovyText.statements(c)) {
            if (x.head().startsWith("repositories"))
              for (String cc : x.closures()) repos(cc, b.repos);
            if (x.head().startsWith("versionCatalogs"))
              for (String cc : x.closures()) settingsCatalogs(cc, ctx);
          }
      }
    }

    // includeBuild: build con của composite.
    Matcher ib = INCLUDE_BUILD.matcher(s);
    while (ib.find()) {
      // The path is resolved against the build root. A path that climbs above the tree normalizes
      // to null and is dropped.
      String dir = normalize(join(b.root, ib.group(1)));
      if (dir != null) b.included.add(dir);
    }
    // Script mang tên dự án (`buildFileName = "${project.name}.gradle"`).
    if (BUILD_FILE_NAME.matcher(s).find()) b.namedBuildFiles = true;

    // `rootProject.name = "x"`: tên dự án gốc.
    Matcher rn = ROOT_NAME.matcher(s);
    // Only the first `rootProject.name` assignment counts.
    if (rn.find()) b.rootName = rn.group(1);

    // `project(':x').projectDir = file('...')`: thư mục riêng của dự án.
    Matcher m = PROJECT_DIR.matcher(s);
    while (m.find()) {
      // `projectDir` assignments use put, so they replace an `include` mapping and can also
      // register a project that was never included.
      String path = m.group(1).startsWith(":") ? m.group(1) : ":" + m.group(1);
      String dir  = normalize(join(b.root, m.group(2)));
      if (dir != null) b.projects.put(path, dir);
    }
    // projectDir hay include sinh động: không đọc được, báo.
    if (s.contains("projectDir") && !PROJECT_DIR.matcher(s).find())
      unreadable(file, "projectDir động");
    // Any loop-like keyword together with any `include` in the file is treated as a generated
    // include list and reported.
    if (s.matches("(?s).*(\\b(eachDir|listFiles|fileTree|forEach)\\b|\\.each\\s*\\{).*") && s.contains("include"))
      unreadable(file, "include sinh động (vòng lặp)");
  }

  // ─── phiên bản Spring Boot ────────────────────────────────────────────────────

  private static final Pattern USE_MODULE =
      Pattern.compile("\\buseModule\\s*\\(\\s*(\"[^\"]*\"|'[^']*')\\s*\\)");
  private static final Pattern BOOT_USE_VERSION =
      Pattern.compile("requested\\.id\\.id\\s*==\\s*['\"]org\\.springframework\\.boot['\"]\\s*\\)\\s*\\{\\s*useVersion\\s*\\(([^)]+)\\)");

  /// Phiên bản Spring Boot từ `pluginManagement`:
  /// `useModule("org.springframework.boot:spring-boot-gradle-plugin:V")` hoặc `useVersion(V)`.
  private void bootFromResolutionStrategy(String body, Ctx ctx) {
    // The quoted argument goes through evalString, so a double-quoted version such as
    // `"...:$bootVersion"` is interpolated.
    Matcher m = USE_MODULE.matcher(body);
    while (m.find()) {
      String v = evalString(m.group(1), ctx);
      if (v != null && v.startsWith("org.springframework.boot:spring-boot-gradle-plugin:"))
        setBoot(ctx.build, v.substring(v.lastIndexOf(':') + 1));
    }
    // Only the first `useVersion` that follows the Spring Boot id check is used; setBoot ignores a
    // null result.
    m = BOOT_USE_VERSION.matcher(body);
    if (m.find()) setBoot(ctx.build, evalString(m.group(1), ctx));
  }

  // ─── dependencyResolutionManagement { versionCatalogs { ...create(...) } } ───

  private static final Pattern CATALOG_CALL =
      Pattern.compile("^(library|version|bundle|plugin|from)\\s*\\((.*)$", Pattern.DOTALL);

  private void settingsCatalogs(String body, Ctx ctx) {
    for (GroovyText.Stmt cat : GroovyText.statements(body)) {
      String h = cat.head().strip();
      String name;
      // Accepts `create("libs")` or `register("libs")`; a bare identifier head is taken as the
      // catalog name itself.
      Matcher cr = Pattern.compile("^(?:create|register)\\s*\\(\\s*['\"]([\\w-]+)['\"]\\s*\\)$").matcher(h);
      if (cr.matches()) name = cr.group(1);                         // create("libs") { ... }
      else if (h.matches("[\\w-]+")) name = h;                        // foo { ... }
      else continue;

      // An existing catalog from `gradle/<name>.versions.toml` is reused, so entries defined in
      // settings are added to it.
      VersionCatalog c = ctx.build.catalogs.computeIfAbsent(name, VersionCatalog::new);
      List<GroovyText.Stmt> calls = new ArrayList<>();
      for (String cc : cat.closures()) calls.addAll(GroovyText.statements(cc));

      // `version()` trước: `versionRef` của `library()`/`plugin()` tra bảng này.
      for (GroovyText.Stmt x : calls) {
        String xh = x.head().strip();
        if (!xh.startsWith("version")) continue;
        List<String> args = callArgs(xh.substring(7));
        // Calls with any other argument count are skipped without a report.
        if (args.size() == 2) {
          String a = evalString(args.get(0), ctx), v = evalString(args.get(1), ctx);
          if (a != null && v != null) c.versions.put(a, v);
          else unreadable(ctx.file, xh);
        }
      }

      for (GroovyText.Stmt x : calls) {
        String xh = x.head().strip();
        Matcher m = CATALOG_CALL.matcher(xh);
        if (!m.matches()) continue;
        String kind = m.group(1), argsSrc = m.group(2);
        // The match already consumed the opening parenthesis, so the first unmatched `)` ends the
        // argument list. The rest, such as `.versionRef("spring")`, is the chain.
        int close = closeParen(argsSrc);
        if (close < 0) { unreadable(ctx.file, xh); continue; }
        List<String> args = GroovyText.splitTopLevel(argsSrc.substring(0, close), ',');
        String chain = argsSrc.substring(close + 1).strip();

        switch (kind) {
          case "plugin" -> {
            String alias = args.size() == 2 ? evalString(args.get(0), ctx) : null;
            String id    = args.size() == 2 ? evalString(args.get(1), ctx) : null;
            // Stores `{id, version}`. The version is `""` for `.withoutVersion()` and null when
            // the chain can't be read.
            if (alias != null && id != null) c.plugins.put(VersionCatalog.norm(alias), new String[]{ id, chainVersion(chain, c, ctx) });
          }
          case "library" -> {
            String alias = args.isEmpty() ? null : evalString(args.get(0), ctx);
            String coord = null;
            if (args.size() == 2) {
              coord = evalString(args.get(1), ctx);
              // For example, `library("guava", "com.google.guava:guava")` becomes
              // `com.google.guava:guava:` with an empty version.
              if (coord != null && coord.split(":").length == 2) coord = coord + ":"; // "g:a" phiên bản rỗng
            } else if (args.size() == 3) {
              String g = evalString(args.get(1), ctx), a = evalString(args.get(2), ctx);
              // The three-argument form takes its version from the chain. For example,
              // `library("x", "g", "a").version("1.0")` gives `g:a:1.0`.
              String v = chainVersion(chain, c, ctx);
              if (g != null && a != null && v != null) coord = g + ":" + a + ":" + v;
            }
            // `split` with -1 keeps the trailing empty field, so `g:a:` counts as three parts and
            // passes this check.
            if (alias == null || coord == null || coord.split(":", -1).length != 3) unreadable(ctx.file, xh);
            else c.libraries.put(VersionCatalog.norm(alias), coord);
          }
          case "bundle" -> {
            String alias = args.isEmpty() ? null : evalString(args.get(0), ctx);
            if (alias == null || args.size() != 2) { unreadable(ctx.file, xh); continue; }
            // A Kotlin `listOf(...)` is rewritten to `[...]`, then the brackets are removed.
            // Elements that can't be evaluated are dropped silently.
            String list = args.get(1).strip().replaceFirst("^listOf\\s*\\(", "[").replaceFirst("\\)$", "]");
            List<String> xs = new ArrayList<>();
            for (String e : GroovyText.splitTopLevel(list.replaceAll("^\\[|\\]$", ""), ',')) {
              String v = evalString(e, ctx);
              if (v != null) xs.add(VersionCatalog.norm(v));
            }
            c.bundles.put(VersionCatalog.norm(alias), xs);
          }
          case "from" -> {
            // Finds the first quoted `.toml` path anywhere in the arguments.
            Matcher f = Pattern.compile("['\"]([^'\"]+\\.toml)['\"]").matcher(argsSrc);
            if (!f.find()) { unreadable(ctx.file, xh); continue; }
            String rel = normalize(join(ctx.build.root, f.group(1)));
            // toml nằm trong cây thì gộp vào, mục đã có giữ nguyên
            if (rel != null && Files.isRegularFile(st.root.resolve(rel))) {
              VersionCatalog t = VersionCatalog.parse(name, st.root.resolve(rel));
              t.versions.forEach(c.versions::putIfAbsent);
              t.libraries.forEach(c.libraries::putIfAbsent);
              t.bundles.forEach(c.bundles::putIfAbsent);
              t.plugins.forEach(c.plugins::putIfAbsent);
            }
          }
          default -> {}
        }
      }
    }
  }

  /// Phiên bản từ đuôi `.version(...)`, `.versionRef(...)` hay `.withoutVersion()` (rỗng);
  /// null nếu không đọc được.
  private String chainVersion(String chain, VersionCatalog c, Ctx ctx) {
    // `.withoutVersion()` yields an empty version rather than null.
    if (chain.startsWith(".withoutVersion")) return "";
    Matcher m = Pattern.compile("^\\.version(Ref)?\\s*\\((.*)\\)\\s*$", Pattern.DOTALL).matcher(chain);
    if (!m.matches()) return null;
    String v = evalString(m.group(2), ctx);
    if (v == null) return null;
    // With `versionRef`, the evaluated text is an alias in the catalog's version table. For
    // example, `.versionRef("spring")` with `spring=6.1.0` gives `6.1.0`, or null if the alias
    // isn't defined.
    return m.group(1) != null ? c.versions.get(v) : v;
  }

  /// Đối số của lời gọi `(a, b, ...)` nằm đầu `afterName`.
  private static List<String> callArgs(String afterName) {
    String r = afterName.strip();
    // Text that doesn't start with `(` has no call arguments.
    if (!r.startsWith("(")) return List.of();
    int close = closeParen(r.substring(1));
    // `close` is an index within the text after `(`. So `substring(1, close + 1)` is exactly the
    // text between the parentheses.
    return close < 0 ? List.of() : GroovyText.splitTopLevel(r.substring(1, close + 1), ',');
  }

  /// Vị trí `)` hay `]` khớp cặp, bỏ qua chuỗi; -1 nếu không có.
  private static int closeParen(String s) {
    // Returns the first `)` or `]` found at depth zero, which is the one closing a bracket opened
    // before `s` begins. Quoted text is skipped, and a backslash inside quotes skips the next
    // character.
    int depth = 0;
    char q = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (q != 0) { if (c == '\\') i++; else if (c == q) q = 0; continue; }
      if (c == '"' || c == '\'') q = c;
      else if (c == '(' || c == '[') depth++;
      else if (c == ')' || c == ']') { if (depth == 0) return i; depth--; }
    }
    return -1;
  }

  // ─── đường dẫn ───────────────────────────────────────────────────────────────

  private static String join(String root, String rel) {
    // Either side may be the empty tree-root path; no slash is added next to an empty part.
    return root.isEmpty() ? rel : rel.isEmpty() ? root : root + "/" + rel;
  }

  /// `includeFlat`: thư mục anh em của gốc build.
  private static String sibling(String root, String name) {
    String parent = Workspace.parent(root);
    // From the tree root, a sibling is `../name`, which lies outside the tree. Otherwise the
    // sibling is the name joined to the root's parent.
    return root.isEmpty() ? "../" + name : join(parent, name);
  }

  /// Gộp `.` và `..`; null nếu ra ngoài cây.
  private static String normalize(String p) {
    // For example, `a/./b` gives `a/b` and `a/..` gives the empty root, while `a/../../x` climbs
    // past the root and gives null.
    List<String> out = new ArrayList<>();
    for (String s : p.split("/")) {
      if (s.isEmpty() || s.equals(".")) continue;
      if (s.equals("..")) {
        if (out.isEmpty()) return null;
        out.remove(out.size() - 1);
      } else out.add(s);
    }
    return String.join("/", out);
  }

  /// Đường dẫn Gradle (`:a:b`) của thư mục dự án.
  private String pathOf(Build b, String dir) {
    // A directory declared in settings returns its declared path. Otherwise the path is derived
    // from the directory, with the build root itself giving `:`.
    for (Map.Entry<String, String> e : b.projects.entrySet())
      if (e.getValue().equals(dir)) return e.getKey();
    String rel = dir.equals(b.root) ? "" : b.root.isEmpty() ? dir : dir.substring(b.root.length() + 1);
    return ":" + rel.replace('/', ':');
  }

  // ─── biến và biểu thức ───────────────────────────────────────────────────────

  private static final Pattern[] VAR_PATTERNS = {
      Pattern.compile("(?m)\\bext\\.([\\w.]+)\\s*=\\s*(.+)$"),
      Pattern.compile("(?m)\\b(?:ext|extra)\\[\\s*['\"]([\\w.-]+)['\"]\\s*\\]\\s*=\\s*(.+)$"),
      Pattern.compile("(?m)\\b(?:ext|extra)\\.set\\(\\s*['\"]([\\w.-]+)['\"]\\s*,\\s*(.+)\\)\\s*$"),
      Pattern.compile("(?m)^\\s*(?:def|val|var|String|final\\s+String|const\\s+val|private\\s+val)\\s+(\\w+)\\s*(?::\\s*String\\??)?\\s*=\\s*(.+)$"),
      Pattern.compile("(?m)^\\s*val\\s+(\\w+)\\s*(?::\\s*String)?\\s+by\\s+extra\\s*\\(\\s*(.+)\\)\\s*$") };
  private static final Pattern BY_PROJECT =
      Pattern.compile("(?m)^\\s*val\\s+(\\w+)\\s*(?::\\s*String\\??)?\\s+by\\s+(?:project|settings)\\s*$");

  /// Biến của script: tên → biểu thức chưa tính.
  private void collectVars(String s, Map<String, String> into) {
    // Right-hand sides are stored as raw text and evaluated only when looked up. putVar's
    // putIfAbsent means the first definition of a name wins.
    for (Pattern p : VAR_PATTERNS) {
      Matcher m = p.matcher(s);
      while (m.find()) putVar(into, m.group(1), m.group(2).strip());
    }
    // `val x by project`: không lưu biến, để Ctx.var đọc thẳng thuộc tính cùng tên
    extBlocks(s, into, 0);
  }

  /// Gán trong khối `ext { }`/`extra.apply { }`, tìm cả trong các closure lồng.
  private void extBlocks(String body, Map<String, String> into, int depth) {
    // The recursion is capped at six closure levels. Non-`ext` statements are still searched, so
    // `ext` blocks inside `allprojects` or `buildscript` are found.
    if (depth > 6) return;
    for (GroovyText.Stmt stmt : GroovyText.statements(body)) {
      String h = stmt.head();
      if (!h.equals("ext") && !h.equals("extra") && !h.equals("ext.with") && !h.equals("extra.apply")
          && !h.equals("project.ext")) {
        for (String c : stmt.closures()) extBlocks(c, into, depth + 1);
        continue;
      }
      for (String c : stmt.closures())
        for (GroovyText.Stmt x : GroovyText.statements(c)) {
          // Inside an `ext` block, a statement is either `set("k", v)` or `k = v`.
          Matcher a = Pattern.compile("^(?:set\\(\\s*['\"]([\\w.-]+)['\"]\\s*,\\s*(.+)\\)|([\\w.]+)\\s*=\\s*(.+))$",
              Pattern.DOTALL).matcher(x.head());
          if (!a.matches()) continue;
          if (a.group(1) != null) putVar(into, a.group(1), a.group(2).strip());
          else putVar(into, a.group(3), a.group(4).strip());
        }
    }
  }

  /// Map (`[k: v]`, `mapOf(k to v)`) được trải thành `tên.k`.
  private static void putVar(Map<String, String> into, String name, String rhs) {
    String r = rhs.strip();
    // For example, `ext.versions = [spring: '6.1.0']` is stored as variable `versions.spring` with
    // the raw value `'6.1.0'`, which a later `versions.spring` identifier looks up. Nested maps
    // flatten recursively.
    if (r.endsWith(";")) r = r.substring(0, r.length() - 1).strip();
    if (r.startsWith("[") && r.endsWith("]") && r.contains(":")) {
      for (String e : GroovyText.splitTopLevel(r.substring(1, r.length() - 1), ',')) {
        int c = topColon(e);
        if (c < 0) continue;
        String k = e.substring(0, c).strip().replaceAll("^['\"]|['\"]$", "");
        putVar(into, name + "." + k, e.substring(c + 1).strip());
      }
      return;
    }
    // The Kotlin form works the same way: `mapOf("a" to "1")` under name `v` becomes `v.a` →
    // `"1"`.
    if (r.startsWith("mapOf(") && r.endsWith(")")) {
      for (String e : GroovyText.splitTopLevel(r.substring(6, r.length() - 1), ',')) {
        int t = e.indexOf(" to ");
        if (t < 0) continue;
        String k = e.substring(0, t).strip().replaceAll("^['\"]|['\"]$", "");
        putVar(into, name + "." + k, e.substring(t + 4).strip());
      }
      return;
    }
    into.putIfAbsent(name, r);
  }

  /// Dấu `:` đầu tiên ngoài chuỗi, trước mọi `(`/`[`; -1 nếu không có.
  private static int topColon(String s) {
    // Quoted text is skipped, so in `'a': "g:x"` the colon after `'a'` is found. Reaching `(` or
    // `[` first means the colon belongs to a nested expression, so -1 is returned.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"') { i = GroovyText.skipString(s, i) - 1; continue; }
      if (c == ':') return i;
      if (c == '(' || c == '[') return -1;
    }
    return -1;
  }

  /**
   * Matches `property("x")`, `findProperty`, `getProperty` and `providers.gradleProperty("x")`,
   * with optional `.get()`, `.orNull` or `.getOrNull()`, all resolved as the variable `x`.
   */
  private static final Pattern PROP_CALL = Pattern.compile(
      "^(?:(?:rootProject|project|settings|providers)\\.)?(?:property|findProperty|getProperty|gradleProperty)\\(\\s*['\"]([\\w.-]+)['\"]\\s*\\)(?:\\.get\\(\\)|\\.orNull|\\.getOrNull\\(\\))?$");
  /**
   * Matches `ext["x"]`, `extra["x"]` or `ext.get("x")`, optionally on `project` or `rootProject`.
   */
  private static final Pattern MAP_GET = Pattern.compile(
      "^(?:(?:rootProject|project)\\.)?(?:ext|extra)(?:\\.get\\(|\\[)\\s*['\"]([\\w.-]+)['\"]\\s*[\\])]$");
  private static final Pattern IDENT = Pattern.compile("^[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*$");

  /// Tính một biểu thức chuỗi: chuỗi, nối `+`, thuộc tính, biến, `libs.versions.x`.
  String eval(String expr, Ctx ctx, int depth) {
    // `depth` grows with each `+` part, each interpolation and each variable lookup, so a variable
    // that refers to itself ends with null instead of looping forever.
    if (depth > 10 || expr == null) return null;
    String e = GroovyText.unwrapParens(expr.strip());
    // Conversion suffixes and the Kotlin `!!` don't change the string value, so they are dropped
    // first.
    e = e.replaceAll("\\s+as\\s+String$", "").replaceAll("\\.toString\\(\\)$", "");
    if (e.endsWith("!!")) e = e.substring(0, e.length() - 2);
    String[] lit = GroovyText.literal(e);
    // Single-quoted literals are taken as written; other literals go through `$` interpolation.
    if (lit != null) return lit[1].equals("'") ? lit[0] : interpolate(lit[0], ctx, depth);
    Matcher m = PROP_CALL.matcher(e);
    if (m.matches()) return ctx.var(m.group(1), depth);
    m = MAP_GET.matcher(e);
    if (m.matches()) return ctx.var(m.group(1), depth);
    // Every top-level `+` part must evaluate. For example, `"spring-" + springVersion`, with
    // `springVersion = '6.1.0'`, gives `spring-6.1.0`; a single unknown part makes the whole
    // result null.
    List<String> plus = GroovyText.splitTopLevel(e, '+');
    if (plus.size() > 1) {
      StringBuilder b = new StringBuilder();
      for (String p : plus) {
        String v = eval(p, ctx, depth + 1);
        if (v == null) return null;
        b.append(v);
      }
      return b.toString();
    }
    if (e.endsWith(".get()")) e = e.substring(0, e.length() - 6);
    if (!IDENT.matcher(e).matches()) return null;
    // `libs.versions.spring.boot` is looked up in catalog `libs` through findKey, so a dotted
    // accessor matches a key written with dashes.
    for (VersionCatalog c : ctx.build.catalogs.values()) {
      String pre = c.name + ".versions.";
      if (e.startsWith(pre)) return c.versions.get(findKey(c.versions.keySet(), e.substring(pre.length())));
    }
    String name = e;
    // Only the first matching prefix is removed, and longer prefixes come first. So
    // `rootProject.ext.x` becomes `x`, not `ext.x`.
    for (String pre : List.of("rootProject.ext.", "rootProject.extra.", "project.ext.", "project.extra.",
        "rootProject.", "project.", "ext.", "extra.", "this.")) {
      if (name.startsWith(pre)) { name = name.substring(pre.length()); break; }
    }
    return ctx.var(name, depth);
  }

  /// Khóa của catalog ứng với accessor; không thấy thì chính accessor.
  private static String findKey(Set<String> keys, String accessor) {
    // Falls back to the accessor itself, which usually just finds nothing in the map.
    for (String k : keys)
      if (VersionCatalog.norm(k).equals(accessor)) return k;
    return accessor;
  }

  /**
   * Matches `${...}` without nested braces, or `$a.b.c` as a dotted identifier.
   */
  private static final Pattern DOLLAR = Pattern.compile("\\$(\\{[^}]*\\}|[A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*)");

  /// Nội suy `$x`/`${expr}`; null nếu có chỗ không tính được.
  String interpolate(String s, Ctx ctx, int depth) {
    if (s.indexOf('$') < 0) return s;
    StringBuilder b = new StringBuilder();
    Matcher m = DOLLAR.matcher(s);
    int last = 0;
    while (m.find()) {
      b.append(s, last, m.start());
      String g = m.group(1);
      String v;
      if (g.startsWith("{")) {
        v = eval(g.substring(1, g.length() - 1), ctx, depth + 1);
        last = m.end();
      } else {
        // `$a.b.c`: bỏ dần đuôi `.x` tới khi tính được; phần bỏ giữ làm chữ
        String chain = g;
        int end = m.end();
        while (true) {
          v = eval(chain, ctx, depth + 1);
          if (v != null || chain.indexOf('.') < 0) break;
          end -= chain.length() - chain.lastIndexOf('.');
          chain = chain.substring(0, chain.lastIndexOf('.'));
        }
        last = end;
      }
      // A single unresolvable placeholder makes the whole string unreadable.
      if (v == null) return null;
      b.append(v);
    }
    b.append(s.substring(last));
    return b.toString();
  }

  // ─── script → Target ─────────────────────────────────────────────────────────

  /// Biến của script gốc thuộc cả build; của dự án con chỉ thuộc nó.
  private Target readScript(Build b, String file, boolean isRoot) {
    String s = text(file);
    String dir = Workspace.parent(file);
    Ctx ctx = new Ctx(b, file);
    // A project script in its own directory also sees that directory's `gradle.properties`. The
    // root's are already in `build.props`.
    if (!dir.equals(b.root)) loadProps(ctx.props, dir);
    // Root-script variables go into the build-wide map that every project script falls back to.
    collectVars(s, isRoot ? b.exprs : ctx.exprs);
    Target t = new Target();
    script(GroovyText.statements(s), t, ctx, isRoot ? b : null, 0);
    return t;
  }

  /**
   * Takes the dotted identifier that starts the head. For example, `project(':x')` gives `project`
   * and `apply plugin: 'java'` gives `apply`.
   */
  private static final Pattern LEADING = Pattern.compile("^([A-Za-z_][\\w.]*)");

  /// `rootOf` khác null chỉ ở tầng trên cùng của script gốc: nơi đọc `subprojects`,
  /// `allprojects` và `project(':x') { }`.
  private void script(List<GroovyText.Stmt> stmts, Target t, Ctx ctx, Build rootOf, int depth) {
    // Nesting beyond six levels is ignored.
    if (depth > 6) return;
    for (GroovyText.Stmt stmt : stmts) {
      String h = stmt.head();
      Matcher lm = LEADING.matcher(h);
      String name = lm.find() ? lm.group(1) : "";
      List<String> cl = stmt.closures();
      switch (name) {
        case "dependencies" -> cl.forEach(c -> deps(c, t, ctx, false, 0));
        case "repositories" -> cl.forEach(c -> repos(c, t.deps.repos));
        case "plugins" -> cl.forEach(c -> plugins(c, t, ctx));
        case "apply" -> {
          // Only the `apply plugin: 'id'` or `plugin = "id"` form is recognized.
          Matcher m = Pattern.compile("plugin\\s*[:=]\\s*['\"]([\\w.-]+)['\"]").matcher(h);
          if (m.find()) t.plugins.add(m.group(1));
        }
        case "dependencyManagement" -> cl.forEach(c -> depMgmt(c, t, ctx));
        case "sentry" -> cl.forEach(c -> sentry(c, t, ctx));
        case "buildscript" -> cl.forEach(c -> buildscript(c, ctx));
        case "subprojects", "allprojects" -> {
          // These blocks are taken only at the top level of a root script. Inside them `rootOf` is
          // null, so a nested `subprojects` block is ignored.
          if (rootOf != null && depth == 0) {
            Target into = name.equals("subprojects") ? rootOf.subprojects : rootOf.allprojects;
            for (String c : cl) script(GroovyText.statements(c), into, ctx, null, depth + 1);
          }
        }
        case "project" -> {
          // Only the block form counts; a bare `project(':x')` without a closure is ignored here.
          if (rootOf != null && depth == 0 && !cl.isEmpty()) {
            Matcher m = Pattern.compile("^project\\s*\\(\\s*['\"](:?[\\w.:-]+)['\"]\\s*\\)").matcher(h);
            if (m.find()) {
              String p = m.group(1).startsWith(":") ? m.group(1) : ":" + m.group(1);
              Target into = rootOf.perProject.computeIfAbsent(p, k -> new Target());
              for (String c : cl) script(GroovyText.statements(c), into, ctx, null, depth + 1);
            }
          }
        }
        // Dependencies declared inside `configure(...)` are reported rather than read.
        case "configure" -> { if (containsDeps(cl)) unreadable(ctx.file, h); }
        case "if", "else", "afterEvaluate" -> {
          // Conditional and deferred blocks are read as if unconditional, into the same Target.
          // Their depth is above zero, so root-level blocks inside them are skipped.
          for (String c : cl) script(GroovyText.statements(c), t, ctx, rootOf, depth + 1);
        }
        default -> {}
      }
    }
  }

  private static boolean containsDeps(List<String> closures) {
    // A plain substring test on the closure text.
    for (String c : closures)
      if (c.contains("dependencies")) return true;
    return false;
  }

  /// Phiên bản Spring Boot từ `classpath(".../spring-boot-gradle-plugin:V")`.
  private void buildscript(String body, Ctx ctx) {
    for (GroovyText.Stmt s : GroovyText.statements(body)) {
      if (!s.head().startsWith("dependencies")) continue;
      for (String c : s.closures())
        for (GroovyText.Stmt x : GroovyText.statements(c)) {
          String h = x.head();
          if (!h.startsWith("classpath")) continue;
          // For example, `classpath "org.springframework.boot:spring-boot-gradle-plugin:3.2.0"`
          // records `3.2.0`.
          String v = evalString(GroovyText.unwrapParens(h.substring("classpath".length())), ctx);
          if (v != null && v.startsWith("org.springframework.boot:spring-boot-gradle-plugin:"))
            setBoot(ctx.build, v.substring(v.lastIndexOf(':') + 1));
        }
    }
  }

  /// Giữ phiên bản Spring Boot đọc được đầu tiên.
  private void setBoot(Build b, String version) {
    // Versions that are blank or still contain `$` are ignored, and the first accepted version is
    // never replaced.
    if (version == null || version.isBlank() || version.contains("$")) return;
    if (b.bootVersion == null) b.bootVersion = version;
  }

  /**
   * Group 2 is lazy, so in `id("x") version(property("v"))` it captures `property("v"`, and the
   * optional `\)` takes the last parenthesis. balanceParens restores it.
   */
  private static final Pattern PLUGIN_ID = Pattern.compile(
      "^id\\s*\\(?\\s*['\"]([\\w.-]+)['\"]\\s*\\)?(?:\\s+version\\s*\\(?\\s*(.+?)\\s*\\)?)?(?:\\s+apply\\s*\\(?\\s*(?:false|true)\\s*\\)?)?$");
  private static final Pattern PLUGIN_ALIAS = Pattern.compile("^alias\\s*\\(\\s*([\\w.]+)\\s*\\)");

  private void plugins(String body, Target t, Ctx ctx) {
    for (GroovyText.Stmt s : GroovyText.statements(body)) {
      String h = s.head();
      Matcher m = PLUGIN_ID.matcher(h);
      String id = null, ver = null;
      if (m.matches()) {
        id = m.group(1);
        if (m.group(2) != null) ver = evalString(balanceParens(m.group(2)), ctx);
      } else if ((m = PLUGIN_ALIAS.matcher(h)).find()) {
        String acc = m.group(1);
        // Every catalog whose name prefixes the accessor is tried; a later match overwrites an
        // earlier one.
        for (VersionCatalog c : ctx.build.catalogs.values()) {
          String pre = c.name + ".plugins.";
          if (!acc.startsWith(pre)) continue;
          String[] p = c.plugins.get(acc.substring(pre.length()));
          if (p != null) { id = p[0]; ver = p[1]; }
        }
        if (id == null) unreadable(ctx.file, h);
      }
      if (id == null) continue;
      t.plugins.add(id);
      // Reading the Boot plugin sets the build's Spring Boot version, which later
      // `BOM_COORDINATES` references depend on.
      if (id.equals("org.springframework.boot")) setBoot(ctx.build, ver);
    }
  }

  /// Bù các `)` mà PLUGIN_ID có thể đã cắt khỏi đuôi biểu thức phiên bản.
  static String balanceParens(String s) {
    // Counts opening minus closing parentheses and appends the missing closers. For example,
    // `property("v"` gets one `)` back.
    int open = 0;
    for (char c : s.toCharArray()) {
      if (c == '(') open++;
      else if (c == ')') open--;
    }
    return open > 0 ? s + ")".repeat(open) : s;
  }

  /// URL https trong khối repositories, và `google()`.
  private void repos(String body, List<String[]> into) {
    Matcher m = Pattern.compile("['\"](https://[^'\"\\s$]+)['\"]").matcher(body);
    while (m.find()) into.add(new String[]{ null, m.group(1) });
    if (body.contains("google()")) into.add(new String[]{ "google", "https://dl.google.com/dl/android/maven2/" });
  }

  /// `dependencyManagement { imports { mavenBom ... } dependencies { ... } }`.
  private void depMgmt(String body, Target t, Ctx ctx) {
    for (GroovyText.Stmt s : GroovyText.statements(body)) {
      String h = s.head();
      if (h.startsWith("imports")) {
        for (String c : s.closures())
          for (GroovyText.Stmt x : GroovyText.statements(c)) {
            String xh = x.head();
            if (!xh.startsWith("mavenBom")) continue;
            String arg = GroovyText.splitTopLevel(GroovyText.unwrapParens(xh.substring(8)), ',')
                .stream().findFirst().orElse("");
            // Only the first argument of `mavenBom` is used. The Boot plugin's `BOM_COORDINATES`
            // constant falls back to the build's Boot version when that is known.
            String v = evalString(arg, ctx);
            if (v == null && arg.strip().endsWith("BOM_COORDINATES") && ctx.build.bootVersion != null)
              v = BOOT_BOM + ctx.build.bootVersion;
            // A BOM is kept only if it has exactly three colon-separated parts, `g:a:v`.
            if (v != null && v.split(":").length == 3) t.deps.boms.add(v);
            else unreadable(ctx.file, xh);
          }
      } else if (h.startsWith("dependencies")) {
        for (String c : s.closures())
          for (GroovyText.Stmt x : GroovyText.statements(c)) {
            String xh = x.head();
            if (xh.startsWith("dependencySet")) {
              // `dependencySet(group: g, version: v) { entry 'a' }` adds managed `g:a:v` for each
              // entry. Entries are dropped when group, version or name can't be evaluated.
              Map<String, String> args = mapArgs(GroovyText.unwrapParens(xh.substring(13)), ctx);
              String g = args.get("group"), v = args.get("version");
              for (String cc : x.closures())
                for (GroovyText.Stmt e : GroovyText.statements(cc)) {
                  if (!e.head().startsWith("entry")) continue;
                  String a = evalString(GroovyText.unwrapParens(e.head().substring(5)), ctx);
                  if (g != null && v != null && a != null) t.deps.managed.add(dep(g, a, v, "", "jar", List.of()));
                }
            } else if (xh.startsWith("dependency")) {
              // A single managed dependency must carry a non-empty version to be kept.
              Ref r = coordArg(GroovyText.unwrapParens(xh.substring(10)), ctx);
              if (r != null && r.version != null && !r.version.isEmpty())
                t.deps.managed.add(dep(r.group, r.name, r.version, r.classifier, r.ext, List.of()));
            }
          }
      }
    }
  }

  /// Cấu hình phụ thuộc: TRUE = xuất ra runtime, FALSE = chỉ biên dịch, null = bỏ qua.
  static Boolean config(String name) {
    // Test, fixture, annotation-processor, benchmark and dev-only configurations return null.
    // `name.contains("Test")` also catches names like `integrationTestImplementation`. For
    // example, `api` gives TRUE, `compileOnly` gives FALSE, and any unlisted name gives null.
    String n = name.toLowerCase();
    if (n.startsWith("test") || name.contains("Test") || n.contains("testfixtures")
        || n.startsWith("annotationprocessor") || n.startsWith("kapt") || n.startsWith("ksp")
        || n.startsWith("jmh") || n.startsWith("developmentonly") || n.equals("classpath")
        || n.equals("testandDevelopmentOnly")) return null;
    switch (n) {
      case "implementation", "api", "compile", "runtimeonly", "runtime", "shadow", "bundle", "embed",
          "compileandruntime":
        return Boolean.TRUE;
      case "compileonly", "compileonlyapi", "provided", "providedcompile", "providedruntime", "optional",
          "compileclasspath":
        return Boolean.FALSE;
      default:
        return null;
    }
  }

  /**
   * Splits a head such as `implementation "g:a:1"` into the configuration name and the rest.
   */
  private static final Pattern CONFIG_CALL = Pattern.compile("^([A-Za-z_][\\w]*)\\s*(.*)$", Pattern.DOTALL);
  /**
   * Kotlin string-named configurations, for example `"kapt"(...)`.
   */
  private static final Pattern STRING_CONFIG =
      Pattern.compile("^['\"]([A-Za-z_][\\w]*)['\"]\\s*\\((.*)\\)$", Pattern.DOTALL);

  private void deps(String body, Target t, Ctx ctx, boolean constraint, int depth) {
    // Nested `constraints`, conditionals and loops are followed down to four levels.
    if (depth > 4) return;
    for (GroovyText.Stmt s : GroovyText.statements(body)) {
      String h = s.head();
      if (h.isEmpty()) continue;
      Matcher m = STRING_CONFIG.matcher(h);
      String conf, args;
      if (m.matches()) {                                 // "conf"(...)
        conf = m.group(1);
        args = m.group(2);
      } else {
        // A head that doesn't start with an identifier is reported.
        if (!(m = CONFIG_CALL.matcher(h)).matches()) { unreadable(ctx.file, h); continue; }
        conf = m.group(1);
        args = m.group(2).strip();
      }
      switch (conf) {
        // Inside `constraints`, only versioned coordinates become managed entries; project
        // references are dropped.
        case "constraints" -> { s.closures().forEach(c -> deps(c, t, ctx, true, depth + 1)); continue; }
        case "if", "else", "for" -> { s.closures().forEach(c -> deps(c, t, ctx, constraint, depth + 1)); continue; }
        case "add" -> {                                  // add("conf", ...)
          List<String> parts = GroovyText.splitTopLevel(GroovyText.unwrapParens(args), ',');
          // For `add("conf", dep...)`, the first argument is evaluated as the configuration name
          // and the rest are read as dependencies.
          if (parts.size() < 2 || evalString(parts.get(0), ctx) == null) { unreadable(ctx.file, h); continue; }
          conf = evalString(parts.get(0), ctx);
          args = String.join(",", parts.subList(1, parts.size()));
        }
        // Local declarations and metadata blocks inside `dependencies` are not dependencies.
        case "def", "val", "var", "components", "modules", "configurations", "attributesSchema" -> { continue; }
        default -> {}
      }
      Boolean export = config(conf);
      if (export == null) continue;
      // A configuration name with no arguments can't be read.
      if (args.isEmpty()) { unreadable(ctx.file, h); continue; }
      // Exclusions from the statement's closure apply to every dependency in that statement.
      List<Exclusion> excl = exclusions(s.closures(), ctx);
      for (Ref r : refs(args, ctx)) {
        if (r.unreadable != null) { unreadable(ctx.file, r.unreadable); continue; }
        if (r.project != null) {
          if (constraint) continue;
          // `platform(project(':bom'))` goes to `platformRefs`, and an ordinary project dependency
          // goes to `projectRefs`. Both are resolved to directories in merge.
          if (r.bom) t.platformRefs.add(r.project);
          else t.projectRefs.add(r.project);
          continue;
        }
        if (r.bom) {
          if (r.version != null && !r.version.isEmpty()) t.deps.boms.add(r.group + ":" + r.name + ":" + r.version);
          else t.deps.pendingPlatforms.add(r.group + ":" + r.name);
          continue;
        }
        Dependency d = dep(r.group, r.name, r.version == null ? "" : r.version, r.classifier, r.ext, excl);
        if (constraint) {
          if (r.version != null && !r.version.isEmpty()) t.deps.managed.add(d);
          continue;
        }
        // The export flag from `config` travels with the dependency: TRUE for runtime
        // configurations, FALSE for compile-only ones.
        t.deps.addExternal(d, export);
      }
    }
  }

  /// Plugin Sentry `autoInstallation { }` thêm `io.sentry:sentry`.
  private void sentry(String body, Target t, Ctx ctx) {
    // The Sentry plugin must already be recorded on this Target, so the `plugins` block has to
    // come before the `sentry` block in the script.
    if (!t.plugins.contains("io.sentry.jvm.gradle")) return;
    for (GroovyText.Stmt s : GroovyText.statements(body)) {
      if (!s.head().startsWith("autoInstallation")) continue;
      String version = null;
      boolean enabled = true;
      for (String c : s.closures())
        for (GroovyText.Stmt x : GroovyText.statements(c)) {
          String h = x.head().strip();
          // Accepts `enabled = x`, `enabled.set(x)`, `sentryVersion = v` and
          // `sentryVersion.set(v)`. Auto-installation counts as enabled unless the value starts
          // with `false`.
          Matcher m = Pattern.compile("^(enabled|sentryVersion)\\s*(?:=|\\.set\\s*\\()\\s*(.+?)\\)?$").matcher(h);
          if (!m.matches()) continue;
          if (m.group(1).equals("enabled")) enabled = !m.group(2).strip().startsWith("false");
          else version = evalString(m.group(2), ctx);
        }
      if (enabled && version != null)
        t.deps.addExternal(dep("io.sentry", "sentry", version, "", "jar", List.of()), false);
    }
  }

  /// `exclude(group:, module:)`; `transitive = false` loại tất cả.
  private List<Exclusion> exclusions(List<String> closures, Ctx ctx) {
    List<Exclusion> out = new ArrayList<>();
    for (String c : closures)
      for (GroovyText.Stmt s : GroovyText.statements(c)) {
        String h = s.head();
        if (h.startsWith("exclude")) {
          Map<String, String> a = mapArgs(GroovyText.unwrapParens(h.substring(7)), ctx);
          // A missing `group` or `module` becomes `*`. For example, `exclude(group: 'x')` excludes
          // every module of group `x`.
          out.add(new Exclusion(a.getOrDefault("group", "*"), a.getOrDefault("module", "*"), "*", "*"));
        } else if (h.matches("^(isTransitive|transitive)\\s*=\\s*false$") || h.matches("^transitive\\s+false$")) {
          // A non-transitive dependency is modelled as one exclusion with all four fields set to
          // `*`.
          out.add(new Exclusion("*", "*", "*", "*"));
        }
      }
    return out;
  }

  /// Đối số dạng `k: v` / `k = v`; bỏ các giá trị không tính được.
  private Map<String, String> mapArgs(String s, Ctx ctx) {
    // Insertion order is kept. A repeated key overwrites the earlier one, and a key whose value
    // can't be evaluated is simply absent.
    Map<String, String> m = new LinkedHashMap<>();
    for (String part : GroovyText.splitTopLevel(s, ',')) {
      Matcher x = Pattern.compile("^(\\w+)\\s*[:=]\\s*(.+)$", Pattern.DOTALL).matcher(part.strip());
      if (!x.matches()) continue;
      String v = evalString(x.group(2), ctx);
      if (v != null) m.put(x.group(1), v);
    }
    return m;
  }

  // ─── Tham chiếu phụ thuộc ────────────────────────────────────────────────────

  /// Một phụ thuộc đọc được: tọa độ, dự án (`project`), hoặc mẩu không đọc được (`unreadable`).
  static final class Ref {
    String group;
    String name;
    String version;
    /**
     * Defaults: no classifier and `jar` packaging, unless the coordinate says otherwise.
     */
    String classifier = "";
    String ext = "jar";
    /**
     * Set for an in-tree project dependency, as a Gradle path with a leading colon.
     */
    String project;
    /**
     * True when the dependency is wrapped in `platform` or `enforcedPlatform`.
     */
    boolean bom;
    /**
     * When set, the other fields are unused and this text is reported.
     */
    String unreadable;

    static Ref bad(String what) {
      Ref r = new Ref();
      r.unreadable = what;
      return r;
    }
  }

  /**
   * True when `name:` or `name =` appears anywhere, marking Groovy or Kotlin map-style
   * coordinates.
   */
  private static final Pattern MAP_FORM = Pattern.compile("(?s).*\\bname\\s*[:=].*");

  /**
   * Map-style arguments form a single coordinate. Anything else is split on top-level commas, so
   * `"a:b:1", "c:d:2"` yields two Refs.
   */
  List<Ref> refs(String args, Ctx ctx) {
    String a = GroovyText.unwrapParens(args);
    List<Ref> out = new ArrayList<>();
    // group: "g", name: "a", version: "v"
    if (MAP_FORM.matcher(a).matches() && (a.contains("group") || a.contains("name")) && !a.startsWith("project")
        && !a.startsWith("platform") && !a.startsWith("enforcedPlatform")) {
      Ref r = coordArg(a, ctx);
      out.add(r == null ? Ref.bad(a) : r);
      return out;
    }
    for (String p : GroovyText.splitTopLevel(a, ',')) ref(p, ctx, false, out);
    return out;
  }

  /**
   * Matches `name(arg)` over the whole text, used to spot calls to helpers defined elsewhere in
   * the build.
   */
  private static final Pattern HELPER_CALL = Pattern.compile("^([A-Za-z_][\\w]*)\\s*\\((.*)\\)$", Pattern.DOTALL);

  /**
   * Helpers are scanned once per build root and then served from this cache.
   */
  private final Map<String, Map<String, String[]>> helperCache = new HashMap<>();

  /// Helper một tham số chuỗi trong buildSrc/build-logic và build.gradle gốc, trả
  /// `project("...$name")` hay chuỗi tọa độ: tên → {tham số, mẫu[, kiểu]}.
  private Map<String, String[]> helpers(Build b) {
    // Walks `buildSrc`, `build-logic` and `gradle/build-logic` up to twelve levels deep, skipping
    // paths that contain `/build/` and taking at most 2000 files per directory. The root build
    // scripts are added after them. Unreadable files are skipped.
    return helperCache.computeIfAbsent(b.root, k -> {
      Map<String, String[]> out = new HashMap<>();
      Path base = b.root.isEmpty() ? st.root : st.root.resolve(b.root);
      List<Path> files = new ArrayList<>();
      for (String dir : List.of("buildSrc", "build-logic", "gradle/build-logic")) {
        Path d = base.resolve(dir);
        if (!Files.isDirectory(d)) continue;
        try (var walk = Files.walk(d, 12)) {
          walk.filter(f -> { String n = f.getFileName().toString();
                             return n.endsWith(".kt") || n.endsWith(".kts") || n.endsWith(".gradle") || n.endsWith(".groovy"); })
              .filter(f -> !f.toString().contains("/build/"))
              .limit(2000)
              .forEach(files::add);
        } catch (Exception ignored) {}
      }
      for (String n : List.of("build.gradle", "build.gradle.kts")) {
        Path f = base.resolve(n);
        if (Files.isRegularFile(f)) files.add(f);
      }
      for (Path f : files) {
        String t;
        try { t = GroovyText.stripComments(Files.readString(f)); } catch (Exception e) { continue; }
        // Within each file, the direct Kotlin form comes first, then general signatures whose body
        // is inspected, then the Groovy forms. The first definition of a name, across all files,
        // wins.
        Matcher km = KT_HELPER.matcher(t);
        while (km.find()) out.putIfAbsent(km.group(1), new String[]{ km.group(2), km.group(3) });
        Matcher hm = HELPER_HEAD.matcher(t);
        while (hm.find()) {
          String name = hm.group(1) != null ? hm.group(1) : hm.group(3);
          String param = hm.group(1) != null ? hm.group(2) : hm.group(4);
          if (out.containsKey(name)) continue;
          // Only the first 400 characters after the signature are inspected as the body.
          String body = t.substring(hm.end(), Math.min(t.length(), hm.end() + 400));
          String[] h = helperBody(param, body);
          if (h != null) out.put(name, h);
        }
        Matcher gm = GROOVY_HELPER.matcher(t);
        while (gm.find())
          if (gm.group(1) != null) out.putIfAbsent(gm.group(1), new String[]{ gm.group(2), gm.group(3) });
          else out.putIfAbsent(gm.group(4), new String[]{ gm.group(5), gm.group(6) });
      }
      return out;
    });
  }

  /**
   * Matches `fun name(p: String) = project("...")` or `{ return project("...") }`, optionally as
   * an extension function.
   */
  private static final Pattern KT_HELPER = Pattern.compile(
      "\\bfun\\s+(?:[\\w.<>]+\\.)?([A-Za-z_]\\w*)\\s*\\(\\s*([A-Za-z_]\\w*)\\s*:\\s*String\\s*\\)\\s*(?::\\s*[\\w.<>?]+\\s*)?(?:=\\s*|\\{\\s*return\\s+)project\\s*\\(\\s*(?:path\\s*=\\s*)?\"([^\"]*)\"\\s*\\)");
  /**
   * Matches a Groovy closure assigned to a name, `name = { p -> project('...') }`, or `def name(p)
   * { project('...') }`.
   */
  private static final Pattern GROOVY_HELPER = Pattern.compile(
      "(?:\\bext\\.)?\\b([A-Za-z_]\\w*)\\s*=\\s*\\{\\s*(?:String\\s+)?([A-Za-z_]\\w*)\\s*->\\s*project\\s*\\(\\s*(?:path\\s*:\\s*)?[\"']([^\"']*)[\"']\\s*\\)"
      + "|\\bdef\\s+([A-Za-z_]\\w*)\\s*\\(\\s*(?:String\\s+)?([A-Za-z_]\\w*)\\s*\\)\\s*\\{\\s*(?:return\\s+)?project\\s*\\(\\s*[\"']([^\"']*)[\"']\\s*\\)");

  /**
   * Matches a one-String-parameter signature only; helperBody decides from the following text
   * whether it builds a project path or a coordinate.
   */
  private static final Pattern HELPER_HEAD = Pattern.compile(
      "\\bfun\\s+(?:[\\w.<>]+\\.)?([A-Za-z_]\\w*)\\s*\\(\\s*([A-Za-z_]\\w*)\\s*:\\s*String\\s*(?:=\\s*\"[^\"]*\"\\s*)?\\)\\s*(?::\\s*[\\w.<>?]+\\s*)?(?:=|\\{)"
      + "|\\bdef\\s+([A-Za-z_]\\w*)\\s*\\(\\s*(?:String\\s+)?([A-Za-z_]\\w*)\\s*\\)\\s*\\{");
  /**
   * Matches a returned `project(...)` or `findProject(...)` whose path is a literal, optionally
   * followed by `+ identifier`.
   */
  private static final Pattern BODY_PROJECT = Pattern.compile(
      "^\\s*(?:return\\s+)?(?:dependencies\\.)?(?:rootProject\\.)?(?:project|findProject)\\s*\\(\\s*(?:mapOf\\s*\\(\\s*\"path\"\\s*to\\s*|path\\s*[=:]\\s*)?(\"[^\"]*\"|'[^']*')(\\s*\\+\\s*([A-Za-z_]\\w*))?");
  /**
   * Matches a returned literal, optionally written as `literal + identifier + literal`.
   */
  private static final Pattern BODY_COORD = Pattern.compile(
      "^\\s*(?:return\\s+)?(\"[^\"]*\"|'[^']*')(\\s*\\+\\s*([A-Za-z_]\\w*)(\\s*\\+\\s*(\"[^\"]*\"|'[^']*'))?)?\\s*(?:$|[\\n;}])");

  /// Thân helper: `project("...$P")` → {P, mẫu, "project"}; chuỗi tọa độ chứa `$P` → {P, mẫu, "coord"}.
  static String[] helperBody(String param, String body) {
    // For example, param `n` with body `= project(":libs:" + n)` gives `{n, ":libs:$n",
    // "project"}`. Concatenating any variable other than the parameter rejects the helper.
    Matcher pm = BODY_PROJECT.matcher(body);
    if (pm.find()) {
      String lit = pm.group(1);
      String tpl = lit.substring(1, lit.length() - 1);
      if (pm.group(3) != null) {                 // "…" + P
        if (!pm.group(3).equals(param)) return null;
        tpl += "$" + param;
      }
      if (!tpl.contains("$" + param) && !tpl.contains("${" + param + "}")) return null;
      return new String[]{ param, tpl, "project" };
    }
    Matcher cm = BODY_COORD.matcher(body);
    if (cm.find()) {
      String lit = cm.group(1);
      String tpl = lit.substring(1, lit.length() - 1);
      if (cm.group(3) != null) {
        if (!cm.group(3).equals(param)) return null;     // nối một biến khác
        // For example, `"com.acme:" + n + ":1.0"` gives the template `com.acme:$n:1.0`.
        tpl += "$" + param;
        if (cm.group(5) != null) tpl += cm.group(5).substring(1, cm.group(5).length() - 1);
      }
      // A coordinate template needs at least one colon and must refer to the parameter.
      if (tpl.chars().filter(c -> c == ':').count() < 1
          || (!tpl.contains("$" + param) && !tpl.contains("${" + param + "}"))) return null;
      return new String[]{ param, tpl, "coord" };
    }
    return null;
  }

  /**
   * Wrapper calls are recognized by name; the whole remaining text becomes `inner`.
   */
  private static final Pattern WRAP = Pattern.compile(
      "^(platform|enforcedPlatform|testFixtures|project|files|fileTree|kotlin|gradleApi|localGroovy|gradleTestKit|variantOf)\\s*\\((.*)\\)$", Pattern.DOTALL);

  private void ref(String p, Ctx ctx, boolean bom, List<Ref> out) {
    String s = GroovyText.unwrapParens(p.strip());
    if (s.isEmpty()) return;
    // Helper dự án/tọa độ
    Matcher hc = HELPER_CALL.matcher(s);
    // Helpers are checked first, so a build-defined helper name takes priority over the wrapper
    // names below.
    if (hc.matches()) {
      String[] h = helpers(ctx.build).get(hc.group(1));
      if (h != null) {
        String v = evalString(hc.group(2).strip(), ctx);
        if (v == null) { out.add(Ref.bad(s)); return; }
        // The evaluated argument replaces the parameter in the template. For example, template
        // `:libs:$name` and argument `"core"` give project `:libs:core`.
        String path = h[1].replace("${" + h[0] + "}", v).replace("$" + h[0], v);
        // A coordinate helper's result is read again as a quoted coordinate string.
        if (h.length > 2 && "coord".equals(h[2])) { ref("\"" + path + "\"", ctx, bom, out); return; }
        Ref r = new Ref();
        r.project = path.startsWith(":") ? path : ":" + path;
        r.bom = bom;
        out.add(r);
        return;
      }
    }
    Matcher m = WRAP.matcher(s);
    if (m.matches()) {
      String fn = m.group(1), inner = m.group(2);
      switch (fn) {
        // Recursing with `bom` set marks every Ref produced inside the platform call.
        case "platform", "enforcedPlatform" -> ref(inner, ctx, true, out);
        case "project" -> {
          String path = null;
          // Accepts `project(path: ':x')` as well as `project(':x')`, and adds the leading colon
          // when it is missing.
          Map<String, String> ma = mapArgs(inner, ctx);
          if (ma.containsKey("path")) path = ma.get("path");
          else {
            List<String> parts = GroovyText.splitTopLevel(inner, ',');
            if (!parts.isEmpty()) path = evalString(parts.get(0), ctx);
          }
          if (path == null) { out.add(Ref.bad(s)); return; }
          Ref r = new Ref(); r.project = path.startsWith(":") ? path : ":" + path; r.bom = bom; out.add(r);
        }
        // These wrappers are dropped without a report.
        case "testFixtures", "kotlin", "gradleApi", "localGroovy", "gradleTestKit" -> { }
        // Local file dependencies are reported, except jars located through
        // `protectionDomain.codeSource.location`.
        case "files" -> { // jar lấy từ `protectionDomain.codeSource.location` thì bỏ qua
          if (!inner.contains("protectionDomain.codeSource.location")) out.add(Ref.bad(s));
        }
        default -> out.add(Ref.bad(s));
      }
      return;
    }
    if (s.startsWith("projects.")) {             // type-safe project accessor
      String acc = s.substring("projects.".length());
      // A type-safe accessor such as `projects.fooBar.baz` is matched against the declared project
      // paths.
      String path = projectByAccessor(ctx.build, acc);
      if (path == null) { out.add(Ref.bad(s)); return; }
      Ref r = new Ref(); r.project = path; r.bom = bom; out.add(r);
      return;
    }
    // BOM_COORDINATES của plugin Spring Boot
    if (s.endsWith("BOM_COORDINATES")) {
      // Depends on a Spring Boot version already known from settings, `buildscript` or a `plugins`
      // block read earlier.
      if (ctx.build.bootVersion == null) { out.add(Ref.bad(s)); return; }
      Ref r = coord(BOOT_BOM + ctx.build.bootVersion, s);
      r.bom = true;
      out.add(r);
      return;
    }
    // version catalog
    String id = s.endsWith(".get()") ? s.substring(0, s.length() - 6) : s;
    for (VersionCatalog c : ctx.build.catalogs.values()) {
      if (!id.startsWith(c.name + ".")) continue;
      String acc = id.substring(c.name.length() + 1);
      // A bundle expands to one Ref per library alias; an alias missing from the libraries is
      // reported with `→alias`.
      if (acc.startsWith("bundles.")) {
        List<String> b = c.bundles.get(acc.substring("bundles.".length()));
        if (b == null) { out.add(Ref.bad(s)); return; }
        for (String lib : b) {
          String coord = c.libraries.get(lib);
          if (coord == null) { out.add(Ref.bad(s + "→" + lib)); continue; }
          Ref r = coord(coord, s); r.bom = bom; out.add(r);
        }
        return;
      }
      String coord = c.libraries.get(acc);
      if (coord == null) { out.add(Ref.bad(s)); return; }
      Ref r = coord(coord, s); r.bom = bom; out.add(r);
      return;
    }
    // chuỗi tọa độ
    String v = evalString(s, ctx);
    if (v != null && v.indexOf(':') >= 0) { Ref r = coord(v, s); r.bom = bom; out.add(r); return; }
    out.add(Ref.bad(s));
  }

  /// Tọa độ từ map `group`/`name`/`version`/`classifier`/`ext` hoặc từ chuỗi; null nếu không tính được.
  private Ref coordArg(String a, Ctx ctx) {
    // The map form requires a `name` and a non-empty `group`. The version defaults to empty, and
    // the packaging to `jar`.
    if (MAP_FORM.matcher(a).matches()) {
      Map<String, String> m = mapArgs(a, ctx);
      if (m.get("name") == null) return null;
      Ref r = new Ref();
      r.group = m.getOrDefault("group", "");
      r.name = m.get("name");
      r.version = m.getOrDefault("version", "");
      r.classifier = m.getOrDefault("classifier", "");
      r.ext = m.getOrDefault("ext", "jar");
      if (r.group.isEmpty()) return Ref.bad(a);
      return r;
    }
    // A string argument that can't be evaluated yields null, and the caller reports it.
    String v = evalString(a, ctx);
    return v == null ? null : coord(v, a);
  }

  /// `g:a[:v[:classifier]][@ext]`; phiên bản động (`+`, `latest.`) không đọc được.
  static Ref coord(String s, String src) {
    String t = s.strip(), ext = "jar";
    int at = t.indexOf('@');
    // For example, `g:a:1.0:sources@zip` gives group `g`, name `a`, version `1.0`, classifier
    // `sources` and ext `zip`.
    if (at >= 0) { ext = t.substring(at + 1); t = t.substring(0, at); }
    String[] p = t.split(":", -1);
    if (p.length < 2 || p[0].isEmpty() || p[1].isEmpty()) return Ref.bad(src);
    Ref r = new Ref();
    r.group = p[0];
    r.name = p[1];
    // The strict-version marker is removed, so `1.0!!` becomes `1.0`. A version that is absent
    // becomes empty.
    r.version = p.length > 2 ? p[2].replace("!!", "") : "";
    r.classifier = p.length > 3 ? p[3] : "";
    r.ext = ext;
    // Dynamic versions such as `1.+` or `latest.release` can't be pinned, so they are reported.
    if (r.version.contains("+") || r.version.startsWith("latest.")) return Ref.bad(src + " (phiên bản động)");
    return r;
  }

  /**
   * Every dependency gets scope `compile` and is not optional. Null classifier, extension or
   * version become empty, `jar` and empty.
   */
  static Dependency dep(String g, String a, String v, String classifier, String ext, List<Exclusion> excl) {
    return new Dependency(new DefaultArtifact(g, a, classifier == null ? "" : classifier, ext == null ? "jar" : ext,
        v == null ? "" : v), "compile", false, excl);
  }

  /// Dự án theo accessor `projects.fooBar.baz` (`:foo-bar:baz`).
  private String projectByAccessor(Build b, String acc) {
    // Each path is turned into accessor form, so `:foo-bar:baz` becomes `fooBar.baz`. The first
    // declared path whose form equals the accessor is returned.
    for (String path : b.projects.keySet()) {
      if (path.equals(":")) continue;
      StringBuilder s = new StringBuilder();
      for (String seg : path.substring(1).split(":")) {
        if (s.length() > 0) s.append('.');
        s.append(camel(seg));
      }
      if (s.toString().equals(acc)) return path;
    }
    return null;
  }

  /**
   * Drops `-`, `_` and `.`, and upper-cases the character that follows. For example, `my_lib.x`
   * becomes `myLibX`.
   */
  private static String camel(String seg) {
    StringBuilder b = new StringBuilder();
    boolean up = false;
    for (char c : seg.toCharArray()) {
      if (c == '-' || c == '_' || c == '.') { up = true; continue; }
      b.append(up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return b.toString();
  }

  // ─── Phép gộp / dọn ───────────────────────────────────────────────────

  private void merge(ModuleDeps md, Target t, Build b) {
    // `external` and `exported` are parallel lists, so they are copied together, index by index.
    for (int i = 0; i < t.deps.external.size(); i++)
      md.addExternal(t.deps.external.get(i), t.deps.exported.get(i));
    md.managed.addAll(t.deps.managed);
    md.boms.addAll(t.deps.boms);
    md.pendingPlatforms.addAll(t.deps.pendingPlatforms); // gỡ trong substitute
    md.repos.addAll(t.deps.repos);

    for (String p : t.projectRefs) {
      // Project paths are looked up in settings first. Failing that, the conventional directory
      // (`:a:b` → `<root>/a/b`) is used if it exists, and otherwise the reference is reported.
      String dir = b.projects.get(p);
      // Không có trong settings: thử thư mục theo đường dẫn dự án.
      if (dir == null) {
        String guess = join(b.root, p.substring(1).replace(':', '/'));
        if (Files.isDirectory(st.root.resolve(guess.isEmpty() ? "." : guess))) dir = guess;
      }
      if (dir == null) { unreadable(b.root.isEmpty() ? "settings" : b.root, "project " + p + " không có trong settings"); continue; }
      md.repoDeps.add(dir);
    }
    for (String p : t.platformRefs) {
      // Platform projects not declared in settings are dropped silently.
      String dir = b.projects.get(p);
      if (dir != null) md.repoPlatforms.add(dir); // platform phải là dự án trong build
    }
  }

  /**
   * List order is kept with later duplicates removed. Repositories are keyed by normalized URL,
   * and the first entry for each URL is kept.
   */
  private static void dedupe(ModuleDeps md) {
    dedupeList(md.repoDeps);
    dedupeList(md.repoPlatforms);
    dedupeList(md.boms);
    LinkedHashMap<String, String[]> r = new LinkedHashMap<>();
    for (String[] x : md.repos) r.putIfAbsent(Resolver.normUrl(x[1]), x);
    md.repos.clear();
    md.repos.addAll(r.values());
  }

  private static void dedupeList(List<String> l) {
    // Round-tripping through a LinkedHashSet keeps the first occurrence of each value in its
    // original order.
    List<String> u = new ArrayList<>(new LinkedHashSet<>(l));
    l.clear();
    l.addAll(u);
  }

  // ─── Build / Target / Ctx ───────────────────────────────────────────────────

  private static final int MAX_DEPTH = 8;

  /**
   * The Spring Boot BOM coordinate without its version; the build's Boot version is appended.
   */
  static final String BOOT_BOM = "org.springframework.boot:spring-boot-dependencies:";

  /// Một build Gradle: gốc, dự án con và những gì đọc được ở tầng build.
  /// `:` là dự án gốc.
  final class Build {
    final String root;                                 // thư mục gốc của build
    final TreeMap<String, String> projects = new TreeMap<>(); // ":a:b" → "dir"
    final Map<String, String> props = new HashMap<>(); // gradle.properties của gốc
    final Map<String, String> exprs = new HashMap<>(); // biến của script gốc, dùng cho cả build
    final Map<String, VersionCatalog> catalogs = new TreeMap<>();
    /**
     * Pairs of `{name, url}` from the settings' `dependencyResolutionManagement`; the name is null
     * except for `google()`.
     */
    final List<String[]> repos = new ArrayList<>();
    String bootVersion;                                // phiên bản Spring Boot đọc được đầu tiên
    /// `group` của build; null nếu không có.
    String group;
    /// `rootProject.name`.
    String rootName;
    /// settings có `buildFileName = "${project.name}.gradle…"`: script mang tên dự án.
    boolean namedBuildFiles;
    /// Thư mục các build `includeBuild`.
    final Set<String> included = new TreeSet<>();
    final Target subprojects = new Target(); // `subprojects { }` của script gốc
    final Target allprojects = new Target(); // `allprojects { }` của script gốc
    /// `project(":x") { }` trong script gốc.
    final Map<String, Target> perProject = new TreeMap<>();

    Build(String root) { this.root = root; }
  }

  /// Phụ thuộc + repo + plugin khai ở một tầng (script, allprojects, subprojects, project(":x")).
  static final class Target {
    /**
     * Holds external, managed, BOM, pending-platform and repository entries read at this layer,
     * before they are merged into a module.
     */
    final ModuleDeps deps = new ModuleDeps();
    /// Dự án cùng build: `implementation(project(":core"))`.
    final List<String> projectRefs = new ArrayList<>();
    /// `platform(project(":bom"))`.
    final List<String> platformRefs = new ArrayList<>();
    /// Id plugin đã áp.
    final Set<String> plugins = new TreeSet<>();
  }

  /// Ngữ cảnh đọc một script.
  final class Ctx {
    final Build build;
    final String file;              // tệp đang đọc, dùng trong báo lỗi
    /// gradle.properties của thư mục script (khi không phải gốc build).
    final Map<String, String> props = new HashMap<>();
    /// Biến của script này.
    final Map<String, String> exprs = new HashMap<>();

    Ctx(Build build, String file) { this.build = build; this.file = file; }

    /// Tra biến: biến của script, gradle.properties của thư mục, biến của build,
    /// gradle.properties của build.
    String var(String name, int depth) {
      // Scopes are tried in order: script variables, the script directory's properties, build-wide
      // variables, then the build's properties. Expression variables are evaluated in this same
      // context, so their own references resolve script-first as well.
      if (depth > MAX_DEPTH) return null;
      String e = exprs.get(name);
      if (e != null) return eval(e, this, depth + 1);
      String p = props.get(name);
      if (p != null) return p;
      e = build.exprs.get(name);
      if (e != null) return eval(e, this, depth + 1);
      return build.props.get(name);
    }
  }

}
