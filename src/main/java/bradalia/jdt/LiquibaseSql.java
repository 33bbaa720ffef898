/*
 * Finds Liquibase changelogs (yml, yaml, xml or json mentioning databaseChangeLog) outside build
 * and test directories. Changelogs that other changelogs pull in through file/path includes or
 * directory includes are dropped, leaving the roots. Each root is run with Liquibase update
 * against an offline: database, which writes DDL into a StringWriter without touching a server.
 * Each root gets its own tracking CSV in the work directory, and a root that fails becomes a note
 * while the others still run.
 */
package bradalia.jdt;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.jooq.SQLDialect;

/**
 * Dry-run Liquibase: render DDL của mọi changelog gốc ra writer qua db offline:, KHÔNG chạm DB.
 * Changelog lỗi KHÔNG làm mất cả lượt: ghi note, bỏ changelog đó.
 */
final class LiquibaseSql {
    private LiquibaseSql() {}

    /** changelog rel → DDL render; notes = changelog không dịch được. */
    record Rendered(Map<String, String> sql, List<String> notes) {}

    /**
     * YAML: a file: or path: key, optionally after a list dash, with its value quoted or not and
     * cut at whitespace, a quote or #; e.g. "  file: changes/001.yaml" captures
     * "changes/001.yaml".
     */
    private static final Pattern YAML_INCLUDE = Pattern.compile(
        "(?m)^\\s*-?\\s*(?:file|path)\\s*:\\s*['\"]?([^'\"\\s#]+)");
    /**
     * XML: a double-quoted file or path attribute on an include or includeAll tag.
     */
    private static final Pattern XML_INCLUDE = Pattern.compile(
        "<include(?:All)?\\b[^>]*?\\b(?:file|path)\\s*=\\s*\"([^\"]+)\"");
    /**
     * JSON: a "file" or "path" key with a string value.
     */
    private static final Pattern JSON_INCLUDE = Pattern.compile(
        "\"(?:file|path)\"\\s*:\\s*\"([^\"]+)\"");

    /** Render từng changelog gốc; mỗi gốc dùng file changelog csv riêng trong work. */
    static Rendered render(Path tree, SQLDialect dialect, Path work) throws IOException {
        List<String> notes = new ArrayList<>();
        Map<String, String> out = new TreeMap<>();
        // The TreeMap keys are sorted, so the roots, and therefore the CSV numbering, come out in
        // a fixed order.
        Map<String, String> lbs = changelogs(tree);
        List<String> roots = roots(tree, lbs);
        // With no roots, Liquibase is never configured and the work directory is not created.
        if (roots.isEmpty()) {
            return new Rendered(out, notes);
        }
        quiet();
        Files.createDirectories(work);
        int n = 0;
        for (String root : roots) {
            Path f = tree.resolve(root);
            Path res = resourcesRoot(tree, f);
            // The changelog is addressed relative to its resources root so classpath-style
            // includes resolve, e.g. app/src/main/resources/db/master.xml gives "db/master.xml".
            String rel = SourceTree.rel(res, f);
            // Mỗi root một file DATABASECHANGELOG riêng; xoá sau khi chạy (giữ lại nếu đặt
            // BRADALIA_JOOQ_DEBUG).
            Path csv = work.resolve("databasechangelog-" + (n++) + ".csv");
            // A leftover CSV from an earlier run is removed, so its recorded changesets do not
            // count as already applied.
            Files.deleteIfExists(csv);
            // outputLiquibaseSql=none asks the offline database to leave out statements for its
            // own tracking table.
            String url = "offline:" + liquibaseDb(dialect) + "?outputLiquibaseSql=none"
                       + "&changeLogFile=" + csv;
            try (ResourceAccessor rr = new DirectoryResourceAccessor(res);
                 ResourceAccessor tr = new DirectoryResourceAccessor(tree);
                 ResourceAccessor ra = new CompositeResourceAccessor(rr, tr)) {
                Database db = DatabaseFactory.getInstance().openDatabase(url, null, null, null, ra);
                StringWriter w = new StringWriter();
                Liquibase lb = new Liquibase(rel, ra, db);
                // Update with a writer renders SQL instead of executing it; the empty Contexts and
                // LabelExpression apply no filtering.
                lb.update(new Contexts(), new LabelExpression(), w);
                out.put(root, w.toString());
            } catch (Exception | LinkageError e) {
                // Một changelog hỏng chỉ thành note, các root khác vẫn chạy.
                String msg = String.valueOf(e.getMessage());
                notes.add("Liquibase " + root + ": không dịch được ("
                    + e.getClass().getSimpleName() + ": "
                    + JooqCodegen.snippet(msg, 160) + ")");
            } finally {
                if (System.getenv("BRADALIA_JOOQ_DEBUG") == null)
                    Files.deleteIfExists(csv);
            }
        }
        return new Rendered(out, notes);
    }

    private static void quiet() {
        System.setProperty("liquibase.analytics.enabled", "false");
        System.setProperty("liquibase.showBanner", "false");
        System.setProperty("liquibase.hub.mode", "off");
        java.util.logging.Logger.getLogger("liquibase").setLevel(java.util.logging.Level.OFF);
    }

    /** jOOQ dialect → Liquibase database code. */
    static String liquibaseDb(SQLDialect d) {
        // Every dialect not listed, including the Postgres ones, maps to "postgresql".
        return switch (d) {
            case MYSQL -> "mysql";
            case MARIADB -> "mariadb";
            case SQLITE -> "sqlite";
            case H2 -> "h2";
            case HSQLDB -> "hsqldb";
            case DERBY -> "derby";
            case FIREBIRD -> "firebird";
            default -> "postgresql";
        };
    }

    /** Gốc classpath: ".../src/main/resources/db/..." → thư mục .../src/main/resources. */
    static Path resourcesRoot(Path tree, Path f) {
        // Walks up from the file's directory while still inside the tree. It returns the first
        // directory named resources whose grandparent is named src, e.g. src/main/resources;
        // otherwise it returns the tree.
        for (Path p = f.getParent(); p != null && p.startsWith(tree); p = p.getParent()) {
            Path parent = p.getParent();
            if (p.getFileName() != null && p.getFileName().toString().equals("resources")
                    && parent != null && parent.getParent() != null
                    && parent.getParent().getFileName() != null
                    && parent.getParent().getFileName().toString().equals("src"))
                return p;
        }
        return tree;
    }

    static Map<String, String> changelogs(Path tree) throws IOException {
        Map<String, String> out = new TreeMap<>();
        Files.walkFileTree(tree, new SimpleFileVisitor<>() {
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) {
                String n = d.getFileName() == null ? "" : d.getFileName().toString();
                // Build output and test directories are never scanned, so their changelogs can
                // never be roots.
                if (!d.equals(tree) && (n.equals(".git") || n.equals("node_modules")
                    || n.equals("build") || n.equals("target") || n.equals("test")
                    || n.equals("testFixtures")))
                    return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                String n = f.getFileName().toString();
                // Files over 4,000,000 bytes are skipped without being read.
                if (!(n.endsWith(".yml") || n.endsWith(".yaml") || n.endsWith(".xml")
                        || n.endsWith(".json")) || a.size() > 4_000_000) {
                    return FileVisitResult.CONTINUE;
                }
                try {
                    String s = Files.readString(f, StandardCharsets.UTF_8);
                    // XML: cần thẻ <databaseChangeLog.
                    boolean xml = n.endsWith(".xml");
                    // XML needs the opening <databaseChangeLog tag; the other formats only need
                    // the word somewhere in the text.
                    if (xml ? s.contains("<databaseChangeLog")
                            : s.contains("databaseChangeLog"))
                        out.put(SourceTree.rel(tree, f), s);
                } catch (IOException | RuntimeException e) { /* ignore */ }
                return FileVisitResult.CONTINUE;
            }
            // A file or directory that cannot be opened is skipped like an unreadable file.
            public FileVisitResult visitFileFailed(Path f, IOException e) {
                return FileVisitResult.CONTINUE;
            }
        });
        return out;
    }

    /** Changelog được changelog khác include (theo file hoặc thư mục) → không là root. */
    static List<String> roots(Path tree, Map<String, String> changelogs) {
        Set<String> included = new HashSet<>();
        Map<String, List<String>> byDir = new HashMap<>();
        // Groups changelogs by parent directory so includeAll-style directory references can be
        // matched.
        for (String c : changelogs.keySet()) byDir.computeIfAbsent(parent(c), _k -> new ArrayList<>()).add(c);
        for (var e : changelogs.entrySet()) {
            String from = e.getKey();
            String s = e.getValue();
            // The pattern follows the including file's extension; anything that is not xml or json
            // uses the YAML pattern.
            var p = from.endsWith(".xml") ? XML_INCLUDE
                    : from.endsWith(".json") ? JSON_INCLUDE : YAML_INCLUDE;
            var m = p.matcher(s);
            while (m.find()) {
                // Removes the classpath: prefix, turns backslashes into slashes, and strips
                // leading slashes.
                String ref = m.group(1).replace("classpath:", "").replace('\\', '/');
                while (ref.startsWith("/")) ref = ref.substring(1); // "//db/…" = gốc classpath
                // A target counts as included if it matches the path resolved against the
                // including file, ends with "/"+ref, or equals ref. E.g. ref "db/c/1.xml" matches
                // "app/src/main/resources/db/c/1.xml" by suffix; the including file never excludes
                // itself.
                String local = normalize(parent(from).isEmpty() ? ref
                        : parent(from) + "/" + ref);
                for (String c : changelogs.keySet())
                    if (!c.equals(from) && (c.equals(local) || c.endsWith("/" + ref) || c.equals(ref)))
                        included.add(c);
                // The same reference is also tried as a directory, and every changelog in a
                // matching directory is marked included.
                String dir = ref.endsWith("/") ? ref.substring(0, ref.length() - 1) : ref;
                String localDir = normalize(parent(from).isEmpty() ? dir
                        : parent(from) + "/" + dir);
                for (var d : byDir.entrySet())
                    if (d.getKey().equals(localDir) || d.getKey().endsWith("/" + dir))
                        for (String c : d.getValue()) if (!c.equals(from)) included.add(c);
            }
        }
        List<String> out = new ArrayList<>();
        // Roots keep the sorted key order of the map.
        for (String c : changelogs.keySet()) if (!included.contains(c)) out.add(c);
        return out;
    }

    private static String parent(String rel) {
        int i = rel.lastIndexOf('/');
        // Gives "" for a top-level path.
        return i < 0 ? "" : rel.substring(0, i);
    }

    private static String normalize(String rel) {
        // Collapses "." and ".." segments, e.g. "db/sub/../a.xml" becomes "db/a.xml", and restores
        // forward slashes.
        return Path.of(rel).normalize().toString().replace('\\', '/');
    }
}
