package bradalia.jdt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Walks the checked-out tree once: Java files, manifests and the source
    root of each Java file. */
final class SourceTree {
    // tests, build outputs and bundled non-code
    static final String[] EXCLUDED = {
            "/src/test/", "/test/java/", "/build/", "/target/",
            "/.gradle/", "/generated/", "/out/production/", "/node_modules/"};

    static final Set<String> MANIFEST_NAMES = Set.of("pom.xml",
            "build.gradle", "build.gradle.kts",
            "settings.gradle", "settings.gradle.kts",
            "gradle.properties", "gradle.lockfile",
            // maven.config only counts under .mvn/ (checked in scan)
            "maven.config");

    final Path root;
    final List<String> javaFiles = new ArrayList<>();
    final Set<String> allJava = new HashSet<>();
    final TreeSet<String> manifests = new TreeSet<>();
    final TreeMap<String, String> rootOf = new TreeMap<>();

    private SourceTree(Path root) {
        this.root = root;
    }

    /** True if the path lies under a test, build-output or other excluded
        directory. */
    static boolean excluded(String rel) {
        // The leading slash lets patterns such as "/build/" also match a top-level directory, e.g.
        // "build/A.java" becomes "/build/A.java".
        String p = "/" + rel;
        for (String x : EXCLUDED) {
            if (p.contains(x)) {
                return true;
            }
        }
        return false;
    }

    /** Manifests drop resources, integration-test fixtures, test trees, and
        archetype templates on top of {@link #excluded}. */
    static boolean manifestExcluded(String rel) {
        String p = "/" + rel;
        return excluded(rel) || p.contains("/src/main/resources/") || p.contains("/src/it/")
                || p.contains("/src/test/") || p.contains("/archetype-resources/");
    }

    static SourceTree scan(Path tree) throws IOException {
        SourceTree st = new SourceTree(tree);
        List<Path> javas = new ArrayList<>();
        Files.walkFileTree(tree, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                String n = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // The root itself is never skipped, even if its own name is ".git" or
                // "node_modules".
                if (!dir.equals(tree) && (n.equals(".git") || n.equals("node_modules"))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (!attrs.isRegularFile()) {
                    return FileVisitResult.CONTINUE;
                }
                String rel = rel(tree, file);
                String name = file.getFileName().toString();
                if (name.endsWith(".java")) {
                    // Every .java file is recorded here, excluded or not, so symbol lookup can
                    // still find files that are not indexed.
                    st.allJava.add(rel);
                    // module descriptors are not indexed
                    if (!excluded(rel) && !name.equals("module-info.java")) {
                        javas.add(file);
                    }
                } else if ((MANIFEST_NAMES.contains(name)
                        || name.endsWith(".versions.toml")
                        || name.endsWith(".gradle") || name.endsWith(".gradle.kts"))
                        && !manifestExcluded(rel)
                        && (!name.equals("maven.config") || rel.endsWith(".mvn/maven.config"))) {
                    st.manifests.add(rel);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        for (Path f : javas) {
            String rel = rel(tree, f);
            st.javaFiles.add(rel);
            String pkg = packageOf(Files.readAllBytes(f));
            // Source root is derived by stripping the package path from the file's directory; e.g.
            // "a/src/p/q/X.java" with package p.q gives root "a/src".
            String dir = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
            String pdir = pkg.replace('.', '/');
            if (pkg.isEmpty()) {
                // A file with no package clause is its own root: its directory.
                st.rootOf.put(rel, dir);
            } else if (dir.equals(pdir)) {
                // Directory equals the package path, so the root is the tree root, stored as "".
                st.rootOf.put(rel, "");
            } else if (dir.endsWith("/" + pdir)) {
                st.rootOf.put(rel, dir.substring(0, dir.length() - pdir.length() - 1));
            }
            // else: declaration disagrees with its path; left without a root
        }
        // Files are collected in walk order, so sorting gives a stable, platform-independent
        // order.
        st.javaFiles.sort(null);
        return st;
    }

    /** Path of p relative to root, with forward slashes. */
    static String rel(Path root, Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    /** Package clause, optionally preceded by annotations. */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*(?:@[\\w.]+(?:\\s*\\([^)]*\\))?\\s*)*package\\s+([\\w.\\s]+?)\\s*;");

    /** Declared package of a source file, or empty if none. Comments are
        blanked and string literals emptied; only the first 64 KiB up to the
        first ';' or '{' is scanned. */
    static String packageOf(byte[] bytes) {
        // Decoding only a bounded prefix keeps large files cheap; a package clause later than 64
        // KiB is not found.
        int n = Math.min(bytes.length, 65536);
        String s = new String(bytes, 0, n, StandardCharsets.UTF_8);
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
                // Line comments are dropped up to the newline, which is kept and copied on the
                // next pass.
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? s.length() : e + 2;
                // A block comment becomes one space so tokens on each side stay apart; an unclosed
                // one runs to the end.
                b.append(' ');
                continue;
            }
            if (c == '"') { // string literal, kept as an empty string
                int j = i + 1;
                while (j < s.length() && s.charAt(j) != '"' && s.charAt(j) != '\n') {
                    // A backslash skips the next char so an escaped quote does not end the
                    // literal; literals stop at a newline as well.
                    j += s.charAt(j) == '\\' ? 2 : 1;
                }
                b.append("\"\"");
                i = j + 1;
                continue;
            }
            b.append(c);
            i++;
            // the package clause ends at the first ';'; a '{' means there is none
            if (c == ';' || c == '{') {
                break;
            }
        }
        String head = b.toString();
        // A leading byte order mark would stop the anchored pattern from matching.
        if (head.startsWith("\uFEFF")) {
            head = head.substring(1);
        }
        Matcher m = PACKAGE.matcher(head);
        if (!m.find()) {
            return "";
        }
        // Whitespace inside the dotted name is allowed by the pattern and removed here, e.g. "a .
        // b" becomes "a.b".
        return m.group(1).replaceAll("\\s+", "");
    }
}
