/*
 * Finds production Kotlin sources in a tree and, when there are any and the dist/kotlin toolchain
 * is present, loads the Kotlin indexer from its jars in a separate URLClassLoader. It then calls
 * the indexer by reflection with the source list, dependency jars, the stdlib path, the JDK home
 * and a thread count. Its tab-separated output lines are merged into the Indexer's occurrences and
 * facts. metamodel uses the same isolated loading, through invoke, to generate JPA metamodel
 * sources and returns their roots. run and sourceRoots build the same source list: .kt files
 * outside Java roots, then the Java roots, then the generated paths. The thread's context class
 * loader is swapped only for the reflective call and is restored in finally.
 */
package bradalia.jdt;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Cầu tới bộ chỉ mục Kotlin (dist/kotlin): nạp trong classloader riêng để các jar của toolchain
 * KHÔNG đụng classpath của mục Java. Không có dist/kotlin hoặc BRADALIA_KOTLIN_ANALYSIS=0/off
 * → bỏ qua.
 */
final class KotlinBridge {
    static final String ENV = "BRADALIA_KOTLIN_ANALYSIS";
    private KotlinBridge() {}

    /** File .kt sản phẩm: bỏ test, build script và source set không phải JVM. */
    static boolean production(String rel) {
        if (!rel.endsWith(".kt") || SourceTree.excluded(rel)) return false;
        // The leading slash lets a segment match a path that starts at the tree root, e.g.
        // "buildSrc/x.kt" becomes "/buildSrc/x.kt" and hits "/buildSrc/".
        String p = "/" + rel;
        // A path containing any one of these segments is rejected: test source sets, build-logic
        // projects, and every non-JVM multiplatform source set listed.
        for (String x : new String[] {
                "/test/kotlin/", "/src/commonTest/", "/src/jvmTest/", "/buildSrc/",
                "/build-logic/", "/gradle/plugins/",
                "/src/jsMain/", "/src/wasmJsMain/", "/src/wasmWasiMain/", "/src/wasmMain/",
                "/src/iosMain/", "/src/iosArm64Main/", "/src/iosX64Main/", "/src/iosSimulatorArm64Main/",
                "/src/appleMain/", "/src/darwinMain/", "/src/macosMain/", "/src/linuxMain/",
                "/src/mingwMain/", "/src/nativeMain/", "/src/posixMain/", "/src/webMain/",
                "/src/tvosMain/", "/src/watchosMain/"})
            if (p.contains(x)) return false;
        return true;
    }

    /**
     * Returns sorted relative paths. An empty list makes run return null and leaves metamodel
     * scanning only Java files.
     */
    static List<String> kotlinFiles(Path tree) throws IOException {
        return files(tree, KotlinBridge::production);
    }

    /** File của cây mà keep nhận (đường dẫn tương đối), bỏ .git và node_modules; đã sắp xếp. */
    static List<String> files(Path tree, java.util.function.Predicate<String> keep) throws IOException {
        List<String> out = new ArrayList<>();
        Files.walkFileTree(tree, new SimpleFileVisitor<>() {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                String n = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // The tree root itself is never skipped, even when it is named .git or
                // node_modules.
                if (!dir.equals(tree) && (n.equals(".git") || n.equals("node_modules")))
                    return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                String rel = SourceTree.rel(tree, f);
                // Links are not followed, so their attributes are not regular files and links are
                // not collected.
                if (a.isRegularFile() && keep.test(rel)) out.add(rel);
                return FileVisitResult.CONTINUE;
            }
        });
        // Natural String order keeps the list the same across walks.
        out.sort(null);
        return out;
    }

    /** Thư mục dist/kotlin cạnh jar hội chỉ mục (null nếu chưa build). */
    static Path home() {
        try {
            var src = Main.class.getProtectionDomain().getCodeSource();
            if (src == null) return null;
            // The code source can be a jar file or a classes directory; both map to a sibling or
            // child "kotlin" directory, e.g. dist/app.jar gives dist/kotlin.
            Path jar = Path.of(src.getLocation().toURI());
            Path dir = (Files.isDirectory(jar) ? jar : jar.getParent()).resolve("kotlin");
            // Any failure in the lookup, such as URI conversion, also yields null.
            return Files.isRegularFile(dir.resolve("bradalia-kotlin-indexer.jar")) ? dir : null;
        } catch (Exception _e) { return null; }
    }

    /**
     * Chạy bộ chỉ mục Kotlin trong classloader CÔ LẬP rồi merge về ix. null = bỏ qua.
     * "generated" = nguồn đã sinh, thêm vào bộ nguồn.
     */
    static String run(Path tree, SourceTree st, Deps.Result dr, Indexer ix, Notes notes,
                      List<Path> generated) throws Exception {
        String env = System.getenv(ENV);
        // Only "0" or "off" in any case disables the phase; any other value, including an empty
        // one, leaves it on.
        if (env != null && (env.equals("0") || env.equalsIgnoreCase("off"))) return null;
        List<String> kt = kotlinFiles(tree);
        if (kt.isEmpty()) return null;
        Path home = home();
        if (home == null) {
            // The note is written only when there is Kotlin to index but no toolchain to index it
            // with.
            notes.add(Notes.Kind.KOTLIN, kt.size() + " file Kotlin nhưng thiếu dist/kotlin"
                    + " (build lại bằng mvn -B package)");
            return null;
        }

        List<URL> urls = new ArrayList<>();
        // The indexer jar comes first, followed by the lib jars in sorted order, so the class
        // search order is stable.
        urls.add(home.resolve("bradalia-kotlin-indexer.jar").toUri().toURL());
        Path stdlib = null;                              // kotlin-stdlib chính, không phải bản -jdk*
        try (var s = Files.list(home.resolve("lib"))) {
            for (Path p : s.sorted().toList()) {
                urls.add(p.toUri().toURL());
                String n = p.getFileName().toString();
                // Accepts names like kotlin-stdlib-X.jar but not the -jdk7/-jdk8 variants; if
                // several match, the last one in sorted order wins.
                if (n.startsWith("kotlin-stdlib-") && !n.contains("jdk"))
                    stdlib = p;
            }
        }

        List<String> files = new ArrayList<>(kt);
        // Gốc Java thay cho từng file .kt nằm trong gốc đó.
        Set<String> javaRoots = new TreeSet<>();
        for (String f : st.javaFiles) {
            String r = st.rootOf.get(f);
            // A file without a recorded root counts its own directory as a root; a file at the
            // tree top yields "", which is dropped below so the whole tree is never passed as a
            // root.
            javaRoots.add(r != null ? r : (f.contains("/") ? f.substring(0, f.lastIndexOf('/')) : ""));
        }
        javaRoots.remove("");
        if (System.getenv("BRADALIA_KOTLIN_TRACE") != null)
            System.err.println("kotlin: gốc Java " + javaRoots);
        // A root directory stands in for the Kotlin files under it, e.g. root "app/src/main/java"
        // replaces "app/src/main/java/a/B.kt". The "/" suffix stops "app/src/main/javax/..." from
        // matching.
        files.removeIf(f -> javaRoots.stream().anyMatch(r -> f.startsWith(r + "/")));
        files.addAll(javaRoots);                          // bộ phẳng, không trùng gốc
        // Generated roots are passed as absolute paths, while the other entries stay relative to
        // the tree.
        for (Path g : generated) files.add(g.toAbsolutePath().toString());
        files.sort(null);
        Set<String> jars = new TreeSet<>();
        // Flattens every dependency jar list into one sorted set of absolute paths without
        // duplicates.
        for (var l : dr.jars.values()) for (var j : l) jars.add(j.file().getAbsolutePath());

        String jdk = System.getProperty("java.home");
        // Số luồng từ BRADALIA_KOTLIN_THREADS (mặc định 1).
        String te = System.getenv("BRADALIA_KOTLIN_THREADS");
        // Only all-digit values are parsed and "0" is raised to 1; anything else falls back to 1
        // thread.
        int threads = te != null && te.matches("\\d+") ? Math.max(1, Integer.parseInt(te)) : 1;
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        List<String> lines;

        // With the platform loader as parent, the application's own classpath stays invisible to
        // the toolchain. The loader is closed once the call returns.
        try (var cl = new URLClassLoader("bradalia-kotlin", urls.toArray(URL[]::new),
                ClassLoader.getPlatformClassLoader())) {
            // Code in the loaded jars that consults the context loader sees the isolated one;
            // finally restores the previous loader even if invoke throws.
            Thread.currentThread().setContextClassLoader(cl);
            Class<?> c = Class.forName("bradalia.kt.KotlinPhase", true, cl);
            // The lookup needs an exact signature match: (String, List, List, String, String,
            // int).
            Method m = c.getMethod("run", String.class, List.class, List.class, String.class,
                    String.class, int.class);
            @SuppressWarnings("unchecked")
            List<String> r = (List<String>) m.invoke(null, tree.toString(), files,
                    new ArrayList<>(jars), stdlib == null ? null : stdlib.toString(), jdk, threads);
            lines = r;
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
        // Merging runs after the loader is closed; the lines are plain java.lang Strings, so they
        // stay usable.
        return merge(lines, ix);
    }

    /**
     * ENTITY finds JPA entity-like annotations. META_REF finds a capitalised name ending in an
     * underscore, then a dot and a letter, e.g. "User_.name".
     */
    private static final java.util.regex.Pattern ENTITY = java.util.regex.Pattern.compile(
        "@(Entity|Embeddable|MappedSuperclass)\\b"),
        META_REF = java.util.regex.Pattern.compile("\\b[A-Z]\\w*_\\.[a-zA-Z]");

    /**
     * Sinh JPA metamodel (lớp *_) khi nguồn có cả entity lẫn tham chiếu dạng Foo_.field;
     * trả về các gốc nguồn đã sinh. BRADALIA_JPA_METAMODEL=0/off → bỏ qua.
     */
    static List<Path> metamodel(Path tree, SourceTree st, Deps.Result dr, Notes notes,
            Path out, List<Path> generated) throws Exception {
        String env = System.getenv("BRADALIA_JPA_METAMODEL");
        if (env != null && (env.equals("0") || env.equalsIgnoreCase("off"))) return List.of();
        List<String> kt = kotlinFiles(tree);
        boolean entity = false, ref = false;
        List<String> prod = new ArrayList<>(st.javaFiles);
        prod.addAll(kt);
        // Stops reading once both markers are seen; they may come from different files.
        for (String f : prod) {
            String s;
            // Files that cannot be read are skipped and do not end the scan.
            try { s = Files.readString(tree.resolve(f)); } catch (IOException | RuntimeException e) { continue; }
            if (!entity && ENTITY.matcher(s).find()) entity = true;
            if (!ref && META_REF.matcher(s).find()) ref = true;
            if (entity && ref) break;
        }
        if (!(entity && ref)) return List.of();
        Path home = home();
        if (home == null) {
            notes.add(Notes.Kind.CODEGEN, "JPA metamodel: thiếu dist/kotlin"
                    + " (build lại bằng mvn -B package)");
            return List.of();
        }
        // extra is the output path as a String, so invoke looks up run with a String as its sixth
        // parameter.
        List<String> lines = invoke(home, "bradalia.kt.JpaMetamodel", tree, st, dr, kt,
                generated, out.toString());
        List<Path> roots = new ArrayList<>();
        for (String l : lines) {
            // "R" lines give generated roots and "S" lines go to stderr; every other line becomes
            // a CODEGEN note.
            String[] f = l.split("\t", 2);
            if (f[0].equals("R")) roots.add(Path.of(f[1]));
            else if (f[0].equals("S")) System.err.println(f[1]);
            else notes.add(Notes.Kind.CODEGEN, l);
        }
        return roots;
    }

    /** Gọi cls.run(...) trong classloader cô lập, trả về các dòng kết quả. */
    private static List<String> invoke(Path home, String cls, Path tree, SourceTree st,
                                       Deps.Result dr, List<String> kt, List<Path> generated,
                                       Object extra) throws Exception {
        List<URL> urls = new ArrayList<>();
        urls.add(home.resolve("bradalia-kotlin-indexer.jar").toUri().toURL());
        Path stdlib = null;
        try (var s = Files.list(home.resolve("lib"))) {
            for (Path p : s.sorted().toList()) {
                urls.add(p.toUri().toURL());
                String n = p.getFileName().toString();
                if (n.startsWith("kotlin-stdlib-") && !n.contains("jdk")) stdlib = p;
            }
        }
        // Builds the same source list that run builds inline, so both phases see the same sources.
        List<String> files = sourceRoots(st, kt, generated);
        Set<String> jars = new TreeSet<>();
        for (var l : dr.jars.values())
            for (var j : l) jars.add(j.file().getAbsolutePath());
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        try (var ldr = new URLClassLoader("bradalia-kotlin", urls.toArray(URL[]::new),
                ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(ldr);
            Class<?> c = Class.forName(cls, true, ldr);
            // The sixth parameter type is taken from extra's runtime class, so the target must
            // declare exactly that class, not a supertype.
            Method m = c.getMethod("run", String.class, List.class, List.class, String.class,
                    String.class, extra.getClass());
            @SuppressWarnings("unchecked")
            List<String> lines = (List<String>) m.invoke(null, tree.toString(), files,
                    new ArrayList<>(jars), stdlib == null ? null : stdlib.toString(),
                    System.getProperty("java.home"), extra);
            return lines;
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    /** Bộ nguồn như run(): .kt ngoài gốc Java + các gốc Java + mã đã sinh. */
    static List<String> sourceRoots(SourceTree st, List<String> kt, List<Path> generated) {
        // Kotlin files under a Java root are replaced by the root itself. The empty root is
        // dropped, generated paths are added as absolute paths, and the result is sorted.
        List<String> files = new ArrayList<>(kt);
        Set<String> javaRoots = new TreeSet<>();
        for (String f : st.javaFiles) {
            String r = st.rootOf.get(f);
            javaRoots.add(r != null ? r : (f.contains("/") ? f.substring(0, f.lastIndexOf('/')) : ""));
        }
        javaRoots.remove("");
        files.removeIf(f -> javaRoots.stream().anyMatch(r -> f.startsWith(r + "/")));
        files.addAll(javaRoots);
        for (Path g : generated) files.add(g.toAbsolutePath().toString());
        files.sort(null);
        return files;
    }

    /** J: site Java đã resolve phía Kotlin; R/D: occurrence Kotlin; S: thống kê (trả về). */
    static String merge(List<String> lines, Indexer ix) {
        Set<String> javaSites = new java.util.HashSet<>();
        Set<String> javaFacts = new java.util.HashSet<>();
        String stat = null;
        for (String l : lines) {
            // The -1 limit keeps trailing empty fields. If several S lines appear, the last one is
            // returned.
            String[] f = l.split("\t", -1);
            if (f[0].equals("J")) {
                // Fact dùng dòng f[2] + 1.
                javaSites.add(f[1] + ":" + f[2] + ":" + f[3]);
                // Example: "J\tA.java\t9\t4\t5" marks the occurrence key A.java:9:4 and the fact
                // key A.java:10:5.
                javaFacts.add(f[1] + ":" + (Integer.parseInt(f[2]) + 1) + ":" + f[4]);
            } else if (f[0].equals("S")) stat = f[1];
        }
        // Bỏ occ tham chiếu và fact của mục Java tại các site J.
        if (!javaSites.isEmpty()) {
            for (var e : ix.docs.entrySet())
                e.getValue().removeIf(o -> o.roles() == 0
                    && javaSites.contains(e.getKey() + ":" + o.line() + ":" + o.start()));
            ix.facts.removeIf(fa -> javaFacts.contains(fa.file() + ":" + fa.line() + ":" + fa.col()));
        }
        // A second pass runs after the removal, so newly added Kotlin occurrences are never
        // filtered by the J sites.
        for (String l : lines) {
            String[] f = l.split("\t", -1);           // occ có symbol rỗng → GIỮ rỗng
            if (f[0].equals("R") || f[0].equals("D")) {
                // D lines become definitions (roles 1) and R lines references (roles 0). f[2] to
                // f[4] are parsed as integers in the order Occ takes them, and f[5] is the symbol.
                int roles = f[0].equals("D") ? 1 : 0;
                ix.docs.computeIfAbsent(f[1], k -> new ArrayList<>())
                    .add(new Indexer.Occ(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), f[5], roles));
            }
        }
        return stat;
    }
}
