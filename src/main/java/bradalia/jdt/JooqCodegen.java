package bradalia.jdt;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Index;
import org.jooq.Meta;
import org.jooq.Name;
import org.jooq.Queries;
import org.jooq.Query;
import org.jooq.SQLDialect;
import org.jooq.SortField;
import org.jooq.Table;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.codegen.GenerationTool;
import org.jooq.conf.InterpreterNameLookupCaseSensitivity;
import org.jooq.conf.InterpreterSearchSchema;
import org.jooq.conf.ParseUnknownFunctions;
import org.jooq.conf.ParseUnsupportedSyntax;
import org.jooq.conf.Settings;
import org.jooq.exception.DataDefinitionException;
import org.jooq.impl.DSL;
import org.jooq.meta.jaxb.Configuration;
import org.jooq.meta.jaxb.Database;
import org.jooq.meta.jaxb.ForcedType;
import org.jooq.meta.jaxb.Generate;
import org.jooq.meta.jaxb.Generator;
import org.jooq.meta.jaxb.Logging;
import org.jooq.meta.jaxb.Property;
import org.jooq.meta.jaxb.Target;
import org.jooq.util.jaxb.tools.MiniJAXB;
import org.jooq.util.xml.jaxb.InformationSchema;

/**
 * Chạy codegen jOOQ offline cho từng cấu hình jooq của build script
 * (build.gradle(.kts) hoặc pom.xml): dựng schema từ migration Flyway hoặc
 * changelog Liquibase bằng interpreter của jOOQ, xuất information_schema.xml,
 * rồi sinh mã qua XMLDatabase vào codegen/jooq/&lt;n&gt;/src. Các câu không
 * thông dịch được ghi vào rejected.sql.
 */
final class JooqCodegen {

    /**
     * The jOOQ version string this codegen is tied to; the settings and the parsed
     * information_schema layout follow that library's API.
     */
    static final String VERSION = "3.19.40";
    /**
     * One SQL identifier: a double-quoted name, a backtick-quoted name, or a bare word.
     */
    private static final String IDENT = "(\"[^\"]+\"|`[^`]+`|\\w+)";
    /**
     * A dot-qualified identifier such as schema.table, where each part may be quoted; the whole
     * chain is captured as group 1.
     */
    private static final String IDENT_Q = "((?:(?:\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(?:\"[^\"]+\"|`[^`]+`|\\w+))";

    /** Một cấu hình jooq { } đã đọc: package, dialect, manifest, forcedType, generate.
     */
    record Codegen(String packageName, SQLDialect dialect, String manifest,
            List<Map<String, String>> forcedTypes, Map<String, String> generate) {
    }

    /** Một nguồn schema — migration Flyway (file SQL) hoặc changeset Liquibase đã render. */
    record Schema(String label, int files, List<String> scripts, List<String> origins) {
    }

    /**
     * notes are short human-readable messages; details are JSON object strings, one per failed
     * statement that could be tied to a table.
     */
    record Result(List<Path> sourceRoots, List<String> notes, List<String> details) {
        /**
         * Used when no migration details exist, for example when no codegen configuration was
         * found.
         */
        Result(List<Path> sourceRoots, List<String> notes) {
            this(sourceRoots, notes, List.of());
        }
    }

    /** Một câu migration jooq interpreter không đọc được. */
    record Failure(String origin, String table, String statement, String error) { }

    /**
     * Matches both Gradle forms (packageName = '…' or packageName.set("…")) in group 1, and
     * Maven's <packageName> element in group 2; callers take whichever group is non-null.
     */
    private static final Pattern PACKAGE = Pattern.compile(
            "packageName\\s*(?:=|\\.set\\()\\s*['\"]([\\w.]+)['\"]" + "|<packageName>\\s*([\\w.]+)\\s*</packageName>");
    /**
     * Takes the word before "Database" in a jOOQ meta class name, so a PostgresDatabase class
     * gives "Postgres", which dialect() then maps.
     */
    private static final Pattern DATABASE = Pattern.compile("org\\.jooq\\.meta\\.(?:[\\w.]+\\.)?(\\w+)Database");
    /**
     * Flyway versioned migrations only (V<version>__<desc>.sql); repeatable R__ and undo U files
     * do not match.
     */
    private static final Pattern FLYWAY = Pattern.compile("^V(\\d[\\w.]*)__.+\\.sql$");
    /**
     * Loose scan used only for scoring candidates: an optional schema prefix is skipped and group
     * 1 is the bare table name, without quotes.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "(?i)create\\s+(?:temp(?:orary)?\\s+)?table\\s+(?:if\\s+not\\s+exists\\s+)?[\"`\\[]?(?:[\\w]+[\"`\\]]?\\.[\"`\\[]?)?(\\w+)");

    /**
     * Static utility; never instantiated.
     */
    private JooqCodegen() {
    }

    /** Sinh mã jOOQ cho mỗi cấu hình codegen mà code có dùng. */
    static Result run(Path tree, SourceTree st, Path out) throws IOException {
        List<String> notes = new ArrayList<>();
        List<String> details = new ArrayList<>();
        List<Codegen> configs = configs(tree, st);
        if (configs.isEmpty()) {
            // Both returns from this method go through Result; the empty one keeps the notes list
            // so callers can treat every case the same way.
            if (System.getenv("BRADALIA_JOOQ_DEBUG") != null)
                System.err.println("jooq debug: không thấy cấu hình codegen");
            return new Result(List.of(), notes);
        }
        // Bảng DÙNG trong code: `Tables.X` hoặc `<pkg>.tables.Xyz`.
        Map<String, Set<String>> used = usedTables(tree, configs);
        // The same environment switch also writes schema.sql next to rejected.sql for each
        // generated package.
        boolean debug = System.getenv("BRADALIA_JOOQ_DEBUG") != null;
        if (debug)
            for (Codegen c : configs)
                System.err.printf(
                        "jooq debug: %s %s (%s) forcedType %d, generate %s, bảng code dùng %d%n",
                        c.packageName(), c.dialect(), c.manifest(), c.forcedTypes().size(), c.generate(),
                        used.getOrDefault(c.packageName(), Set.of()).size());
        // tắt logo và tips của jOOQ khi generate
        System.setProperty("org.jooq.no-logo", "true");
        // These properties are process-wide and must be set before GenerationTool runs, otherwise
        // jOOQ prints its banner to the console.
        System.setProperty("org.jooq.no-tips", "true");
        // Flyway đọc một lần, Liquibase lazy theo dialect.
        List<Schema> flyway = new ArrayList<>();
        // migrations() returns a TreeMap, so candidate directories are scored in path order, and
        // on a tie the first one wins.
        for (Map.Entry<String, List<Path>> d : migrations(tree).entrySet()) {
            List<String> scripts = new ArrayList<>();
            List<String> origins = new ArrayList<>();
            // scripts and origins are appended together so that index i of each refers to the same
            // file; an unreadable file is dropped from both lists, but files still counts it.
            for (Path f : d.getValue())
                try { scripts.add(Files.readString(f, StandardCharsets.UTF_8)); origins.add(SourceTree.rel(tree, f)); } catch (IOException | RuntimeException ex) { /* bỏ file không đọc được */ }
            flyway.add(new Schema(d.getKey(), d.getValue().size(), scripts, origins));
        }
        // Liquibase is rendered at most once per dialect. A failure caches an empty list, so a
        // broken changelog is not retried for every config.
        Map<SQLDialect, List<Schema>> liquibase = new EnumMap<>(SQLDialect.class);
        List<Path> roots = new ArrayList<>();
        int n = 0;
        for (Codegen c : configs) {
            Set<String> want = used.getOrDefault(c.packageName(), Set.of());
            // A package with no table use in the code gets no output directory, so n only counts
            // packages that were actually generated.
            if (want.isEmpty())
                continue; // không code nào dùng package này
            // Mỗi nguồn schema là một ứng viên, điểm = số bảng DÙNG mà nó tạo.
            List<Schema> candidates = new ArrayList<>(flyway);
            // Flyway candidates come before Liquibase ones, so with the strict > below an equal
            // score keeps the Flyway source.
            candidates.addAll(liquibase.computeIfAbsent(c.dialect(), d -> {
                try {
                    LiquibaseSql.Rendered r = LiquibaseSql.render(tree, d, out.resolve("liquibase"));
                    notes.addAll(r.notes());
                    List<Schema> l = new ArrayList<>();
                    for (Map.Entry<String, String> e : r.sql().entrySet()) l.add(changesets(e.getKey(), e.getValue()));
                    return l;
                } catch (IOException | RuntimeException | LinkageError e) {
                    notes.add("Liquibase lỗi: " + e);
                    return List.of();
                }
            }));
            // A source that creates none of the used tables scores 0 and can never be chosen,
            // because bestScore starts at 0.
            Schema best = null;
            int bestScore = 0;
            for (Schema s : candidates) {
                Set<String> created = createdTables(s.scripts());
                int score = 0;
                for (String t : want)
                    if (created.contains(t)) score++;
                // Example: if the code uses {USERS, ORDERS} and one directory creates both while
                // another creates only USERS, the first wins with 2 against 1.
                if (score > bestScore) { best = s; bestScore = score; }
            }
            if (best == null) {
                notes.add("jOOQ " + c.packageName()
                        + ": không migration Flyway/changelog Liquibase nào tạo các bảng code dùng");
                continue;
            }
            // The directory index follows generation order, not config order, because skipped
            // packages do not take a number.
            Path dir = out.resolve("jooq").resolve(String.valueOf(n++));
            // skipped[0] counts statements dropped at parse or apply time; skipped[1] counts
            // parsed queries that were attempted. A statement that never parsed is in [0] but not
            // in [1].
            int[] skipped = { 0, 0 }; // [bỏ, tổng]
            List<String> rejected = new ArrayList<>(); // câu jooq không hiểu + lỗi
            List<String> failedTables = new ArrayList<>(); // bảng/cột jooq không dựng được
            List<Failure> failures = new ArrayList<>();    // mỗi câu fail kèm origin+statement
            // Postgres: chỉ giữ các câu cấu trúc, đã viết lại cho interpreter
            List<String> scripts = isPostgres(c.dialect()) ? pgStructural(best.scripts()) : best.scripts();
            // The Postgres filter is applied to the statements before they are interpreted, but
            // the debug schema.sql below writes the unfiltered scripts.
            Meta meta = interpret(scripts, best.origins(), c.dialect(), skipped, rejected, failedTables, failures);
            Files.createDirectories(dir);
            // The file is always written, even when empty, so the path given in the note always
            // exists.
            Files.writeString(dir.resolve("rejected.sql"), String.join(";\n\n", rejected), StandardCharsets.UTF_8);
            if (debug) Files.writeString(dir.resolve("schema.sql"), String.join("\n\n", best.scripts()), StandardCharsets.UTF_8);
            // generate() runs even when some statements were dropped; the partial Meta still
            // yields code for the tables that were built.
            generate(meta, c, dir);
            roots.add(dir.resolve("src"));
            System.err.printf("jooq: %s ← %s (%d file, %d câu, bỏ %d câu không thông dịch được, %d forcedType)%n",
                    c.packageName(), best.label(), best.files(), skipped[1], skipped[0], c.forcedTypes().size());
            // The note lists at most 12 names, followed by an ellipsis when more exist; the full
            // list is in rejected.sql.
            if (!failedTables.isEmpty())
                notes.add("jOOQ không dựng được " + failedTables.size() + " bảng/cột: "
                        + String.join(", ", failedTables.subList(0, Math.min(12, failedTables.size())))
                        + (failedTables.size() > 12 ? " …" : "")
                        + " (" + c.packageName() + "; " + skipped[0] + " câu bỏ" + firstFailure(failures)
                        + "; xem codegen/jooq/" + dir.getFileName() + "/rejected.sql)");
            for (Failure f : failures) {
                // Only failures that are tied to a table become details; the others remain only in
                // rejected.sql.
                if (f.table() == null) continue; // lỗi không gắn được với bảng/cột → bỏ qua
                // The JSON is built by hand; each value goes through Json.str, and the statement
                // and error are shortened to 400 and 300 characters.
                details.add("{\"kind\":\"migration\",\"package\":" + Json.str(c.packageName())
                        + ",\"source\":" + Json.str(f.origin() == null ? best.label() : f.origin())
                        + ",\"table\":" + Json.str(f.table())
                        + ",\"statement\":" + Json.str(snippet(f.statement(), 400))
                        + ",\"error\":" + Json.str(snippet(f.error(), 300)) + "}");
            }
        }
        // roots holds one src directory per generated package, in the order of the n numbering.
        return new Result(roots, notes, details);
    }

    // ---- cấu hình ----

    /** Khối forcedType của Groovy/Kotlin hoặc <forcedType> của XML. */
    private static final Pattern FORCED_BLOCK = Pattern
            .compile("\\bforcedType\\s*\\{|\\bForcedType\\(\\)\\s*\\.apply\\s*\\{|<forcedType>");
    /** Khối generate { } hoặc <generate>. */
    private static final Pattern GENERATE_BLOCK = Pattern.compile("\\bgenerate\\s*\\{|<generate>");
    /** Các cặp key = value trong một khối, hoặc <key>value</key> của XML. */
    private static final Pattern PAIR = Pattern.compile(
            "\\b(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|(true|false)\\b)"
                    + "|<(\\w+)>\\s*([^<]*?)\\s*</\\5>");

    /** Nội dung của khối mở ở m: tới `}` khớp, hoặc tới thẻ đóng XML. */
    static String block(String s, Matcher m) {
        // The matched head decides the block type: XML elements end at their closing tag, and
        // Groovy or Kotlin blocks end at the matching brace.
        String head = m.group();
        if (head.startsWith("<")) { // XML: khối kết thúc ở </tên>
            // Example: the head "<forcedType>" gives the closing tag "</forcedType>".
            String close = "</" + head.substring(1);
            int e = s.indexOf(close, m.end());
            // A block that is never closed yields an empty body, which then yields no pairs.
            return e < 0 ? "" : s.substring(m.end(), e);
        }
        // Brace depth counting ignores strings and comments, so a '}' inside a quoted value ends
        // the block early.
        int depth = 1;
        for (int i = m.end(); i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                return s.substring(m.end(), i);
            }
        }
        // An unbalanced '{' also yields "" instead of running to the end of the file.
        return "";
    }

    /** Các cặp key=value trong khối (bỏ giá trị trong "" có chứa `${…}` hoặc `$name`). */
    static Map<String, String> pairs(String body) {
        // A LinkedHashMap keeps the order of the source; if a key repeats, the later value
        // overwrites the earlier one.
        Map<String, String> out = new LinkedHashMap<>();
        Matcher p = PAIR.matcher(body);
        while (p.find()) {
            // Group 5 is the XML tag name and group 6 its trimmed text; build-script interpolation
            // is not checked in XML values.
            if (p.group(5) != null) { // XML: <key>value</key>
                out.put(p.group(5), p.group(6));
                continue;
            }
            // Group 2 holds a double-quoted value, group 3 a single-quoted value, and group 4 a
            // bare true or false.
            String v = p.group(2) != null ? p.group(2) : p.group(3) != null ? p.group(3) : p.group(4);
            // Only double-quoted values are dropped for "$" interpolation; in Groovy,
            // single-quoted strings are literal and are kept as written.
            if (p.group(2) != null && v.matches("(?s).*\\$[{\\w].*"))
                continue; // giá trị có nội suy của build script
            // Backslash escapes are removed, so \" becomes " and \\ becomes \.
            out.put(p.group(1), v.replaceAll("\\\\(.)", "$1"));
        }
        return out;
    }

    /** Các khối khớp `head` trong vùng [from,to) của s — trả về các cặp đọc được. */
    static List<Map<String, String>> blocks(String s, Pattern head, int from, int to) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher m = head.matcher(s);
        // The region is clamped to the bounds of s, so callers may pass rough offsets.
        m.region(Math.max(0, from), Math.min(s.length(), to));
        while (m.find()) {
            Map<String, String> kv = pairs(block(s, m));
            // Blocks with no readable pair are dropped, so a forcedType made up only of
            // interpolated values produces nothing.
            if (!kv.isEmpty()) out.add(kv);
        }
        return out;
    }

    /** Các cấu hình codegen jOOQ trong manifest: package, dialect, forcedType, generate. */
    static List<Codegen> configs(Path tree, SourceTree st) throws IOException {
        List<Codegen> out = new ArrayList<>();
        // When two manifests declare the same package, only the first one seen produces a config.
        Set<String> seen = new HashSet<>(); // package lặp lại: giữ cái đầu
        for (String m : st.manifests) {
            // Only Gradle and Maven build files are read; other manifests are skipped.
            if (!m.endsWith(".gradle") && !m.endsWith(".gradle.kts") && !m.endsWith("pom.xml"))
                continue;
            String s = Files.readString(tree.resolve(m), StandardCharsets.UTF_8);
            // This is a cheap pre-filter; the word is matched case-sensitively anywhere in the
            // file.
            if (!s.contains("jooq"))
                continue;
            // Each database position is wrapped in an int[] so that it can be compared with
            // package offsets below.
            List<int[]> dbAt = new ArrayList<>(); // [0]=vị trí trong s
            List<String> dbs = new ArrayList<>();
            Matcher dbMatcher = DATABASE.matcher(s);
            while (dbMatcher.find()) {
                dbAt.add(new int[] { dbMatcher.start() });
                dbs.add(dbMatcher.group(1));
            }
            Matcher p = PACKAGE.matcher(s);
            int prevPkg = 0;
            List<Integer> starts = new ArrayList<>();
            List<String> pkgs = new ArrayList<>();
            while (p.find()) {
                starts.add(p.start());
                pkgs.add(p.group(1) != null ? p.group(1) : p.group(2));
            }
            for (int k = 0; k < pkgs.size(); k++) {
                String pkg = pkgs.get(k);
                int at = starts.get(k);
                String db = null;
                // The config region starts at the previous package, or later, at the last database
                // declaration that lies between the previous package and this one.
                int dbPos = prevPkg;
                // The loop keeps overwriting db, so it ends up with the last database before this
                // package; dbPos only moves if that database is after the previous package.
                for (int i = 0; i < dbs.size(); i++) // database gần nhất TRƯỚC package
                    if (dbAt.get(i)[0] < at) {
                        db = dbs.get(i);
                        if (dbAt.get(i)[0] >= prevPkg) dbPos = dbAt.get(i)[0];
                    }
                // If no database comes before the package, the first one in the file is used; if
                // there is none at all, dialect(null) gives DEFAULT.
                if (db == null && !dbs.isEmpty()) db = dbs.get(0);
                // vùng của cấu hình này: tới database đầu tiên sau package
                int end = s.length();
                // dbAt is in file order, so the first position after this package ends the region.
                for (int[] dbSpan : dbAt) if (dbSpan[0] > at) { end = dbSpan[0]; break; }
                List<Map<String, String>> forced = blocks(s, FORCED_BLOCK, dbPos, end);
                Map<String, String> gen = new LinkedHashMap<>();
                // Several generate blocks in one region are merged, and later keys win.
                for (Map<String, String> g : blocks(s, GENERATE_BLOCK, dbPos, end)) gen.putAll(g);
                if (seen.add(pkg))
                    out.add(new Codegen(pkg, dialect(db), m, forced, gen));
                // Updated for every package, including duplicates that seen rejected, so region
                // boundaries stay consistent.
                prevPkg = at;
            }
        }
        return out;
    }

    /**
     * Names are matched in lower case; anything not listed, including null, maps to
     * SQLDialect.DEFAULT.
     */
    static SQLDialect dialect(String db) {
        if (db == null) return SQLDialect.DEFAULT;
        return switch (db.toLowerCase(Locale.ROOT)) {
            case "postgres", "postgresql" -> SQLDialect.POSTGRES;
            case "mysql" -> SQLDialect.MYSQL;
            case "mariadb" -> SQLDialect.MARIADB;
            case "h2" -> SQLDialect.H2;
            case "hsqldb" -> SQLDialect.HSQLDB;
            case "sqlite" -> SQLDialect.SQLITE;
            case "derby" -> SQLDialect.DERBY;
            case "firebird" -> SQLDialect.FIREBIRD;
            case "yugabytedb" -> SQLDialect.YUGABYTEDB;
            default -> SQLDialect.DEFAULT;
        };
    }

    // ---- migration ----

    /** Migration Flyway theo từng thư mục chứa chúng. */
    static Map<String, List<Path>> migrations(Path tree) throws IOException {
        // A TreeMap gives a stable, sorted order of directories, which the tie-breaking in run()
        // relies on.
        Map<String, List<Path>> out = new TreeMap<>();
        Files.walkFileTree(tree, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                // The file system root has no file name, so "" is used to avoid a null.
                String n = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // The tree root is never skipped, even when it is itself named build or target.
                if (!dir.equals(tree)
                        && (n.equals(".git") || n.equals("node_modules") || n.equals("build") || n.equals("target")))
                    return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                // Files are grouped by their parent directory, relative to the tree, so each
                // directory becomes one candidate schema.
                if (JooqCodegen.FLYWAY.matcher(f.getFileName().toString()).matches())
                    out.computeIfAbsent(SourceTree.rel(tree, f.getParent()), k -> new ArrayList<>()).add(f);
                return FileVisitResult.CONTINUE;
            }
        });
        // sắp theo version, không theo thứ tự chữ — V1.10 phải sau V1.9
        for (List<Path> l : out.values()) l.sort(Comparator.comparing(JooqCodegen::versionKey));
        // Each list is ordered by version, so the scripts run in Flyway order.
        return out;
    }

    /** Khoá sắp theo version cho tên migration Flyway: 22.1 < 22.2 < 22.10 < 23.0.
     *  Mỗi phần version được pad thành 30 chữ số rồi so theo thứ tự chữ. */
    static String versionKey(Path f) {
        // Paths that do not match the pattern sort by their raw file name, which in practice does
        // not happen because migrations() collects only matching files.
        Matcher m = FLYWAY.matcher(f.getFileName().toString());
        if (!m.matches()) return f.getFileName().toString();
        StringBuilder b = new StringBuilder();
        // The version separators are "." and "_": for example V1_2__x.sql has the parts 1 and 2.
        for (String part : m.group(1).split("[._]")) {
            // Non-digits are removed from each part, and an empty part counts as 0. BigInteger
            // keeps long digit runs without overflow.
            String digits = part.replaceAll("\\D", "");
            // Example: V1.9 becomes "0…01.0…09." and V1.10 becomes "0…01.0…10.", so 9 sorts before
            // 10. A part longer than 30 digits would break this order.
            b.append(String.format("%030d", digits.isEmpty() ? 0 : new BigInteger(digits))).append('.');
        }
        return b.toString();
    }

    /** Các bảng (IN HOA) mà script tạo. */
    static Set<String> createdTables(List<String> scripts) {
        // A TreeSet is used because the result is only checked for membership; the upper-case
        // names match the form stored by usedTables.
        Set<String> out = new TreeSet<>();
        for (String sql : scripts) {
            Matcher m = CREATE_TABLE.matcher(sql);
            while (m.find())
                out.add(m.group(1).toUpperCase(Locale.ROOT));
        }
        return out;
    }

    /** Bảng jOOQ mà source code dùng, theo từng package codegen. */
    static Map<String, Set<String>> usedTables(Path tree, List<Codegen> configs) throws IOException {
        Map<String, Set<String>> out = new TreeMap<>();
        Files.walkFileTree(tree, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                String n = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // Unlike migrations(), this walk does not skip target directories.
                if (!dir.equals(tree) && (n.equals(".git") || n.equals("node_modules") || n.equals("build")))
                    return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                String n = f.getFileName().toString();
                if (!n.endsWith(".kt") && !n.endsWith(".java")) return FileVisitResult.CONTINUE;
                String s;
                try { s = Files.readString(f, StandardCharsets.UTF_8); } catch (IOException | RuntimeException ex) { return FileVisitResult.CONTINUE; }
                for (Codegen c : configs) {
                    String p = c.packageName();
                    // This is a plain substring test, so a file that mentions the package only in
                    // a comment still counts.
                    if (!s.contains(p)) continue;
                    // The set is created as soon as the package name appears, even if no table
                    // reference follows.
                    Set<String> set = out.computeIfAbsent(p, k -> new TreeSet<>());
                    // A Tables.X reference is credited to every package whose name appears in the
                    // same file, because X is not qualified.
                    Matcher m = Pattern.compile("\\bTables\\.([A-Z][A-Z0-9_]*)\\b").matcher(s);
                    while (m.find()) set.add(m.group(1));
                    // A generated class name such as OrderItem is turned into ORDER_ITEM so that
                    // it matches createdTables.
                    m = Pattern.compile(Pattern.quote(p) + "\\.tables\\.([A-Z]\\w*)").matcher(s);
                    while (m.find()) set.add(snake(m.group(1)));
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return out;
    }

    /**
     * Group 1 is the changelog path, group 2 the changeset id and group 3 the author; the author
     * is not used.
     */
    private static final Pattern LB_CHANGESET = Pattern
            .compile("(?m)^--\\s*Changeset\\s+(\\S+?)::(.+?)::(.*)$");

    /**
     * Tách SQL do {@link LiquibaseSql} render thành từng segment theo header
     * {@code -- Changeset <đường dẫn>::<id>::<tác giả>}; origin của mỗi segment là
     * file và id của changeset. Phần trước header đầu tiên có origin là root.
     */
    static Schema changesets(String root, String sql) {
        List<String> scripts = new ArrayList<>();
        List<String> origins = new ArrayList<>();
        Matcher m = LB_CHANGESET.matcher(sql);
        int last = 0;
        String origin = root;
        while (m.find()) {
            // Blank text between headers is dropped, which keeps scripts and origins the same
            // length and free of empty entries.
            if (!sql.substring(last, m.start()).isBlank()) {
                scripts.add(sql.substring(last, m.start()));
                origins.add(origin);
            }
            // The origin label applies to the text after this header, up to the next header.
            origin = m.group(1) + " changeset " + m.group(2).trim();
            last = m.end();
        }
        if (!sql.substring(last).isBlank()) {
            scripts.add(sql.substring(last));
            origins.add(origin);
        }
        // The whole changelog counts as a single file in the jooq summary line.
        return new Schema(root, 1, scripts, origins);
    }

    /** Lỗi đầu tiên gắn được với bảng, rút gọn cho note. */
    static String firstFailure(List<Failure> failures) {
        for (Failure f : failures) {
            if (f.table() == null) continue;
            // The error is shortened to 48 characters so that the note stays on one line.
            return " — " + (f.origin() == null ? "" : f.origin() + ": ") + snippet(f.error(), 48);
        }
        return "";
    }

    /**
     * Collapses whitespace, then cuts at the last space before max; if that space is in the first
     * half, it cuts hard at max-1. Example: max 48 with no early space gives 47 characters plus
     * "…".
     */
    static String snippet(String s, int max) {
        if (s == null) return "";
        String one = s.replaceAll("\\s+", " ").trim();
        if (one.length() <= max) return one;
        int cut = one.lastIndexOf(' ', max - 1);
        if (cut < max / 2) cut = max - 1;
        return one.substring(0, cut) + "…";
    }

    /**
     * Example: "OrderItem2Tag" becomes "ORDER_ITEM2_TAG"; runs of capitals such as "URLMap" are
     * not split inside the run.
     */
    static String snake(String camel) {
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    /**
     * Dựng một {@link Meta} bằng cách chạy các câu DDL qua interpreter của jOOQ.
     * Câu không parse hoặc không apply được thì thử dạng nới lỏng; nếu vẫn lỗi thì
     * đếm, ghi lại và bỏ qua, không làm hỏng cả script.
     */
    static Meta interpret(List<String> scripts, SQLDialect dialect, int[] skipped) {
        // The shorter overloads pass null for the lists they do not collect; every write to those
        // lists below is null-guarded.
        return interpret(scripts, dialect, skipped, null, null);
    }

    static Meta interpret(List<String> scripts, SQLDialect dialect, int[] skipped, List<String> rejected) {
        return interpret(scripts, dialect, skipped, rejected, null);
    }

    static Meta interpret(List<String> scripts, SQLDialect dialect, int[] skipped,
            List<String> rejected, List<String> failedTables) {
        return interpret(scripts, null, dialect, skipped, rejected, failedTables, null);
    }

    static Meta interpret(List<String> scripts, List<String> origins, SQLDialect dialect, int[] skipped,
            List<String> rejected, List<String> failedTables, List<Failure> failures) {
        // The unsupported-syntax and unknown-function settings let the parser accept
        // dialect-specific SQL it cannot model. Delayed FK declarations allow a reference to a
        // table created later.
        Settings settings = new Settings().withParseUnsupportedSyntax(ParseUnsupportedSyntax.IGNORE)
                .withParseUnknownFunctions(ParseUnknownFunctions.IGNORE)
                .withParseDialect(dialect)
                .withInterpreterDelayForeignKeyDeclarations(true).withParseIgnoreComments(true)
                .withInterpreterSearchPath(new InterpreterSearchSchema().withSchema("PUBLIC"));
        // MySQL/MariaDB/SQLite: tra tên bảng/cột không phân biệt hoa thường
        boolean mysql = dialect == SQLDialect.MYSQL || dialect == SQLDialect.MARIADB;
        if (mysql || dialect == SQLDialect.SQLITE)
            settings = settings.withInterpreterNameLookupCaseSensitivity(
                    InterpreterNameLookupCaseSensitivity.NEVER);
        // The interpreter context is DEFAULT; the source dialect only affects parsing, through the
        // parse dialect setting.
        DSLContext ctx = DSL.using(SQLDialect.DEFAULT, settings);
        // DDL không qualify tên được tạo trong schema PUBLIC
        Meta meta = ctx.meta(new Query[0]).apply(ctx.createSchemaIfNotExists("PUBLIC"));
        // Meta is immutable, so each successful apply replaces meta, and a failure can restore the
        // previous value.
        for (int si = 0; si < scripts.size(); si++) {
            String sql = scripts.get(si);
            if (sql.isBlank()) continue;
            String origin = origins != null && si < origins.size() ? origins.get(si) : null;
            String from = origin == null ? "" : "-- " + origin + "\n";
            // parse cả script một lần; lỗi (hoặc MySQL) thì tách từng câu
            Queries qs;
            try {
                // MySQL always takes the per-statement path so that each statement can go through
                // MysqlDdl.normalize.
                if (mysql) throw new IllegalStateException("tách câu");
                qs = ctx.parser().parse(sql);
            } catch (RuntimeException e) {
                List<Query> each = new ArrayList<>();
                // The split is at a ';' that ends a line, so a ';' inside a line, such as inside a
                // string, does not split the text.
                for (String stmt : sql.split(";\\s*(\\r?\\n|$)")) {
                    if (stmt.isBlank()) continue;
                    if (mysql) stmt = MysqlDdl.normalize(stmt);
                    try {
                        for (Query q : ctx.parser().parse(stmt).queries()) each.add(q);
                    } catch (RuntimeException ex) {
                        // (1) thử các dạng nới lỏng của câu
                        List<Query> alt = parseRelaxed(ctx, stmt);
                        if (alt != null) {
                            each.addAll(alt);
                            continue;
                        }
                        // (2) bỏ câu và ghi lại bảng bị mất
                        skipped[0]++;
                        String lost = noteFailedTable(stmt, failedTables);
                        if (failures != null)
                            failures.add(new Failure(origin, lost, stmt, firstLine(ex.getMessage())));
                        if (rejected != null)
                            rejected.add(from + "-- parse: " + firstLine(ex.getMessage()) + "\n" + stmt);
                    }
                }
                qs = ctx.queries(each);
            }
            for (Query q : qs.queries()) {
                skipped[1]++;
                Meta before = meta;
                try {
                    // The order matters: view renames are rewritten first, then index-aware ALTER
                    // handling, then index repair against the state before this query.
                    Meta next = repairIndexes(ctx, before, applyAlter(ctx, meta, viewRename(ctx, meta, q)));
                    // ép dựng lại index ngay để lỗi lộ ra tại câu này
                    ctx.meta(next.ddl().queries()).getTables().forEach(Table::getIndexes);
                    meta = next;
                } catch (RuntimeException e) {
                    // Restores the state from before this query, so a half-applied query leaves no
                    // trace.
                    meta = before;
                    // (1) thử apply lại sau khi bỏ CHECK và/hoặc FK
                    Meta relaxed = applyRelaxed(ctx, before, q, dialect);
                    if (relaxed != null) {
                        meta = relaxed;
                        continue;
                    }
                    // (2) bỏ câu và ghi lại bảng bị mất
                    skipped[0]++;
                    // The failed table is derived from the rendered query, not from the source
                    // text.
                    String lost = noteFailedTable(q.toString(), failedTables);
                    if (failures != null)
                        failures.add(new Failure(origin, lost, q.toString(), String.valueOf(e)));
                    if (rejected != null) {
                        StringBuilder at = new StringBuilder();
                        // For an NPE, up to four stack frames are added, because its message alone
                        // is often empty.
                        for (int i = 0; i < Math.min(4, e.getStackTrace().length); i++)
                            at.append(" @").append(e.getStackTrace()[i]);
                        rejected.add(from + "-- apply: " + e + (e instanceof NullPointerException ? at : "")
                                + "\n" + q);
                    }
                }
            }
        }
        return meta;
    }

    /** Tên bảng ở đầu câu `CREATE [TEMP..] TABLE [IF NOT EXISTS] name`. */
    private static final Pattern CREATE_TABLE_NAME = Pattern.compile(
            "(?is)^\\s*create\\s+(?:(?:global\\s+|local\\s+)?(?:temporary|temp|unlogged)\\s+)?"
                    + "table\\s+(?:if\\s+not\\s+exists\\s+)?"
                    + "((?:(?:\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(?:\"[^\"]+\"|`[^`]+`|\\w+))");

    /** Ghi bảng của câu bị bỏ vào failedTables; trả về tên đó hoặc null. */
    private static String noteFailedTable(String stmt, List<String> failedTables) {
        // Only a CREATE TABLE loses a whole table. An ALTER counts only when it adds a column;
        // other failed statements return null and are not listed.
        Matcher m = CREATE_TABLE_NAME.matcher(stmt);
        String t = null;
        if (m.find()) {
            t = unquote(lastPart(m.group(1)));
        } else {
            // ALTER ... ADD cột: bảng vẫn còn, chỉ thiếu cột
            Matcher alter = ALTER_TABLE.matcher(stmt);
            if (alter.find() && ADD_COLUMN.matcher(stmt).find())
                t = unquote(lastPart(alter.group(1))) + " (thêm cột)";
        }
        // The list of names has no duplicates even when several statements fail on the same table.
        if (t != null && failedTables != null && !failedTables.contains(t)) failedTables.add(t);
        return t;
    }

    /** ALTER ... ADD [COLUMN] — không phải thêm ràng buộc hay index. */
    private static final Pattern ADD_COLUMN = Pattern.compile(
            "(?is)\\badd\\s+(?!constraint\\b|index\\b|key\\b|primary\\b|foreign\\b|unique\\b|check\\b)");

    /** Dòng đầu của thông báo lỗi. */
    static String firstLine(String s) {
        // Returns the text "null" rather than null, so the result can always be concatenated into
        // comments.
        if (s == null) return "null";
        int i = s.indexOf('\n');
        return i < 0 ? s : s.substring(0, i);
    }

    /**
     * Parse lại câu mà parser không đọc được: ALTER nhiều action được tách thành
     * từng ALTER riêng, rồi thử thay placeholder Flyway, toán tử regex và bỏ CHECK.
     * Trả về {@code null} nếu vẫn không parse được.
     */
    static List<Query> parseRelaxed(DSLContext ctx, String stmt) {
        List<String> pieces = splitAlterActions(stmt);
        // Actions that still do not parse are dropped silently; the result is null only if none of
        // them parsed.
        if (pieces.size() > 1) { // ALTER nhiều action — parse riêng từng action
            List<Query> out = new ArrayList<>();
            for (String p : pieces) {
                List<Query> qs = parseFirst(ctx, p, true);
                if (qs != null) out.addAll(qs);
            }
            return out.isEmpty() ? null : out;
        }
        return parseFirst(ctx, stmt, false);
    }

    /** Kết quả parse của biến thể đầu tiên parse được, hoặc {@code null}. */
    private static List<Query> parseFirst(DSLContext ctx, String stmt, boolean tryAsIs) {
        List<String> forms = new ArrayList<>();
        // The multi-action path has not tried the single action unmodified yet, so it goes first.
        if (tryAsIs) forms.add(stmt);
        // placeholder ${...} của Flyway thay bằng NULL
        String ph = FLYWAY_PLACEHOLDER.matcher(stmt).replaceAll("NULL");
        // Each form is added only if the rewrite changed the text, so the same string is not
        // parsed twice.
        if (!ph.equals(stmt)) forms.add(ph);
        String ops = regexOps(ph);
        // Compared with stmt, not ph, so the form is also tried when only the placeholder step
        // changed the text.
        if (!ops.equals(stmt)) forms.add(ops);
        String noCheck = stripChecks(ops);
        if (!noCheck.equals(ops)) forms.add(noCheck);
        for (String f : forms) {
            try {
                Query[] qs = ctx.parser().parse(f).queries();
                // The first variant that parses wins; a parse that yields no queries counts as a
                // failure.
                return qs.length == 0 ? null : List.of(qs);
            } catch (RuntimeException ignore) {
                // thử dạng kế tiếp
            }
        }
        return null;
    }

    /**
     * Apply lại câu CREATE/ALTER sau khi bỏ CHECK, FK hoặc cả hai. Trả về meta của
     * dạng đầu tiên apply được, hoặc {@code null}.
     */
    static Meta applyRelaxed(DSLContext ctx, Meta before, Query q, SQLDialect dialect) {
        // All relaxed forms are built from the rendered query, which is then parsed again.
        String sql = q.toString();
        // SQLite: bỏ tiền tố schema main./temp.
        if (dialect == SQLDialect.SQLITE) sql = SQLITE_SCHEMA.matcher(sql).replaceAll("");
        // Only CREATE TABLE and ALTER TABLE are relaxed; any other statement fails as before.
        if (!CREATE_TABLE_NAME.matcher(sql).find() && !ALTER_TABLE.matcher(sql).find()) return null;
        String noCheck = stripChecks(sql);
        Set<String> forms = new LinkedHashSet<>(List.of(sql, noCheck, stripForeignKeys(sql),
                stripForeignKeys(noCheck)));
        // The LinkedHashSet keeps the order of tries (no CHECK, no FK, neither) and drops forms
        // that are equal. After SQLite prefix removal, sql may differ from q and be tried first.
        forms.remove(q.toString()); // dạng gốc đã thử
        for (String f : forms) {
            try {
                Meta m = before;
                for (Query x : ctx.parser().parse(f).queries()) {
                    m = repairIndexes(ctx, m, applyAlter(ctx, m, viewRename(ctx, m, x)));
                }
                // Forces the indexes to be rebuilt, so a form that only fails lazily is rejected
                // here rather than later.
                ctx.meta(m.ddl().queries()).getTables().forEach(Table::getIndexes);
                return m;
            } catch (RuntimeException ignore) { /* thử dạng kế tiếp */ }
        }
        return null;
    }

    /**
     * Thay nội dung bên trong chuỗi và identifier quoted bằng {@code _}, giữ nguyên vị
     * trí, để việc quét ngoặc và dấu phẩy không bị nhầm. Quote đôi ({@code ''}) được
     * coi là một ký tự trong chuỗi.
     */
    static String maskQuoted(String s) {
        // The output has the same length as s, so offsets found in the masked text apply to the
        // original.
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            char q = c[i];
            if (q != '\'' && q != '"' && q != '`') continue;
            int j = i + 1;
            while (j < c.length) {
                if (c[j] != q) { c[j++] = '_'; }
                else if (j + 1 < c.length && c[j + 1] == q) { c[j] = '_'; c[j + 1] = '_'; j += 2; }
                else break; // quote đóng — không mask
            }
            // The loop's i++ then moves past the closing quote. An unterminated quote masks to the
            // end of the text.
            i = j;
        }
        return new String(c);
    }

    /** Placeholder ${name} của Flyway. */
    private static final Pattern FLYWAY_PLACEHOLDER = Pattern.compile("\\$\\{[^{}\\s]+\\}");

    /** Tiền tố schema main./temp. của SQLite. */
    private static final Pattern SQLITE_SCHEMA = Pattern
            .compile("(?i)(?<![\\w.\"`])[\"`]?(?:main|temp)[\"`]?\\.(?=[\"`\\[]?\\w)");

    /** Toán tử regex {@code ~*}, {@code !~*}, {@code !~} của Postgres. */
    private static final Pattern REGEX_OP = Pattern.compile("(?<!~)!?~\\*|!~(?![~*])");

    /** Thay các toán tử regex {@code ~*}, {@code !~*}, {@code !~} ngoài chuỗi bằng {@code ~}. */
    static String regexOps(String s) {
        String masked = maskQuoted(s);
        Matcher m = REGEX_OP.matcher(masked);
        StringBuilder b = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // Matches are found on the masked text, but the original text is copied, so quoted
            // text is kept intact.
            b.append(s, last, m.start()).append('~');
            last = m.end();
        }
        // If nothing matched, the original string object is returned.
        return last == 0 ? s : b.append(s.substring(last)).toString();
    }

    /** Đầu mệnh đề CHECK: {@code CONSTRAINT name} tuỳ chọn, rồi {@code CHECK (}. */
    private static final Pattern CHECK_HEAD = Pattern.compile(
            "(?is)(?<![\\w$])(?:constraint\\s+(\"[^\"]+\"|`[^`]+`|\\w+)\\s+)?check\\s*\\(");

    /** Phần đuôi sau {@code REFERENCES tab [(col)]}: {@code MATCH}, {@code ON DELETE/UPDATE ...},
     *  {@code DEFERRABLE}, {@code INITIALLY}, {@code NOT VALID}, {@code ENFORCED}. */
    private static final String FK_TAIL =
            "(?:\\s+match\\s+(?:full|simple|partial)"
                    + "|\\s+on\\s+(?:delete|update)\\s+"
                    + "(?:cascade|restrict|no\\s+action|set\\s+null|set\\s+default)(?:\\s*\\([^()]*\\))?"
                    + "|\\s+(?:not\\s+)?deferrable|\\s+initially\\s+(?:deferred|immediate)"
                    + "|\\s+not\\s+valid|\\s+(?:not\\s+)?enforced)*";

    private static final Pattern FK = Pattern.compile(
            "(?is)(?<![\\w$])(?:constraint\\s+(\"[^\"]+\"|`[^`]+`|\\w+)\\s+)?"
                    + "(?:foreign\\s+key\\s*\\([^()]*\\)\\s*)?"
                    + "references\\s+"
                    + "((?:(?:\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(?:\"[^\"]+\"|`[^`]+`|\\w+))"
                    + "(?:\\s*\\([^()]*\\))?"
                    + FK_TAIL);

    /**
     * Bỏ các mệnh đề {@code CHECK (...)} (quét cân ngoặc, bỏ qua nội dung chuỗi),
     * kèm {@code NOT VALID} / {@code NO INHERIT} theo sau.
     */
    static String stripChecks(String s) {
        String masked = maskQuoted(s);
        List<int[]> cut = new ArrayList<>();
        Matcher m = CHECK_HEAD.matcher(masked);
        // Search resumes after each cut CHECK, so a CHECK nested inside another is not matched
        // twice.
        for (int from = 0; from < masked.length() && m.find(from); ) {
            int depth = 1, i = m.end();
            while (i < masked.length() && depth > 0) {
                char ch = masked.charAt(i++);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
            }
            // An unclosed "CHECK (" stops further cutting; the cuts found so far are still
            // applied.
            if (depth > 0) break; // CHECK( không đóng — dừng
            // Trailing NOT VALID and NO INHERIT belong to the clause and are cut with it.
            Matcher tail = Pattern.compile("(?is)(?:\\s+not\\s+valid|\\s+no\\s+inherit)*").matcher(masked);
            tail.region(i, masked.length());
            if (tail.lookingAt()) i = tail.end();
            cut.add(new int[]{ m.start(), i });
            from = i;
        }
        return cutRanges(s, masked, cut);
    }

    /** Bỏ các mệnh đề {@code [CONSTRAINT name] [FOREIGN KEY (...)] REFERENCES tab [(col)] ...}. */
    static String stripForeignKeys(String s) {
        String masked = maskQuoted(s);
        List<int[]> cut = new ArrayList<>();
        Matcher m = FK.matcher(masked);
        while (m.find()) cut.add(new int[]{ m.start(), m.end() });
        return cutRanges(s, masked, cut);
    }

    /**
     * Cắt các đoạn {@code [start, end)} khỏi s (toạ độ theo {@code masked}), kèm dấu
     * phẩy thừa bên cạnh để danh sách cột vẫn hợp lệ.
     */
    private static String cutRanges(String s, String masked, List<int[]> cut) {
        // Returns the same instance when nothing is cut, which lets callers detect "unchanged"
        // with equals.
        if (cut.isEmpty()) return s;
        StringBuilder b = new StringBuilder(s);
        // Cuts are applied from right to left so that earlier offsets stay valid while b shrinks.
        for (int k = cut.size() - 1; k >= 0; k--) {
            int a = cut.get(k)[0], e = cut.get(k)[1], l = a - 1;
            while (l >= 0 && Character.isWhitespace(masked.charAt(l))) l--;
            int r = e;
            while (r < masked.length() && Character.isWhitespace(masked.charAt(r))) r++;
            char left = l >= 0 ? masked.charAt(l) : 0, right = r < masked.length() ? masked.charAt(r) : 0;
            if (left == ',' && (right == ',' || right == ')')) a = l;      // "a, X," hoặc "a, X )"
            else if (left == '(' && right == ',') e = r + 1;             // "( X, ..."
            // A space replaces each cut so that the words on either side do not merge.
            b.replace(a, e, " ");
        }
        return b.toString();
    }

    // ---- ALTER TABLE (jOOQ Meta DSL) ----

    /**
     * Tách ALTER TABLE nhiều action ở các dấu phẩy ngoài ngoặc thành từng câu
     * {@code ALTER TABLE <tên> <action>}. Nếu một phần không bắt đầu bằng từ khoá
     * action thì giữ nguyên câu.
     */
    static List<String> splitAlterActions(String s) {
        // Anything that is not an ALTER TABLE comes back unchanged as a single element.
        Matcher h = ALTER_HEAD.matcher(s);
        if (!h.find()) return List.of(s);
        String head = s.substring(0, h.end());
        String masked = maskQuoted(s);
        List<String> out = new ArrayList<>();
        int depth = 0, start = h.end();
        // The loop runs one past the end, with a virtual ',' that flushes the last action.
        for (int i = h.end(); i <= s.length(); i++) {
            char ch = i < s.length() ? masked.charAt(i) : ',';
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 0) {
                String action = s.substring(start, i);
                // One non-action piece, such as a comma inside a type like numeric(10, 2) at depth
                // 0, cancels the whole split.
                if (!ALTER_ACTION.matcher(action).find()) return List.of(s);
                out.add(head + action.trim());
                start = i + 1;
            }
        }
        // A single action returns the original statement, so the caller does not re-parse an
        // identical string.
        return out.size() > 1 ? out : List.of(s);
    }

    private static final Pattern ALTER_HEAD = Pattern.compile(
            "(?is)^\\s*alter\\s+table\\s+(?:if\\s+exists\\s+)?(?:only\\s+)?((?:(?:\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(?:\"[^\"]+\"|`[^`]+`|\\w+))\\s+");

    /** Từ khoá mở đầu mỗi action của ALTER TABLE. */
    private static final Pattern ALTER_ACTION = Pattern.compile(
            "(?is)^\\s*(add|drop|alter|modify|change|rename|set|validate|enable|disable|owner|inherit|no\\s+inherit)\\b");

    /**
     * YugabyteDB is handled the same way as Postgres everywhere that uses this check.
     */
    static boolean isPostgres(SQLDialect d) { return d == SQLDialect.POSTGRES || d == SQLDialect.YUGABYTEDB; }

    /** Postgres: chỉ giữ các câu cấu trúc của mỗi script, đã viết lại cho interpreter. */
    static List<String> pgStructural(List<String> scripts) {
        List<String> out = new ArrayList<>();
        for (String sql : scripts) {
            StringBuilder keep = new StringBuilder();
            for (String stmt : splitPg(sql)) {
                String s = stmt.trim();
                // Statements are re-joined with ";\n" so that interpret's line-end split finds
                // them again.
                if (!s.isEmpty() && pgKeep(s)) keep.append(pgRewrite(s)).append(";\n");
            }
            // One output per input script, even if it is empty, so the indexes still line up with
            // origins.
            out.add(keep.toString());
        }
        return out;
    }

    /** Các câu cấu trúc được giữ: CREATE/ALTER/DROP của schema, bảng, kiểu, domain, sequence, view. */
    private static final Pattern PG_KEEP = Pattern.compile(
            "(?is)^(create\\s+(or\\s+replace\\s+)?(schema|(?:(?:global\\s+|local\\s+)?(?:temporary|temp|unlogged)\\s+)?table|type|domain|sequence"
                    + "|(materialized\\s+)?view)\\b"
                    + "|alter\\s+(table|type|sequence|domain|schema)\\b"
                    + "|drop\\s+(table|type|view|sequence|schema|domain)\\b)");
    /** Các ALTER không đổi cấu trúc bảng, bị bỏ. */
    private static final Pattern PG_ALTER_NOISE = Pattern.compile(
            "(?is)\\b(row\\s+level\\s+security|owner\\s+to|(enable|disable)\\s+(always\\s+|replica\\s+)?trigger"
                    + "|set\\s+default\\s+nextval|cluster\\s+on|replica\\s+identity|attach\\s+partition|detach\\s+partition)\\b");

    /**
     * Keeps only statements that the interpreter can use to build structure; DML, functions,
     * grants and similar statements are dropped.
     */
    static boolean pgKeep(String s) {
        if (!PG_KEEP.matcher(s).find()) return false;
        String lower = s.toLowerCase(Locale.ROOT);
        // bỏ ALTER chỉ chứa thay đổi không thuộc cấu trúc
        if (lower.startsWith("alter") && PG_ALTER_NOISE.matcher(s).find()) return false;
        // bỏ bảng con CREATE TABLE ... PARTITION OF
        if (lower.startsWith("create") && lower.matches("(?s).*\\bpartition\\s+of\\b.*")) return false;
        return true;
    }

    /** Kiểu của extension Postgres (kể cả mảng), được đổi thành text. */
    private static final Pattern PG_EXT_TYPES = Pattern.compile(
            "(?i)(?<![\\w.\"])(ltree|lquery|ltxtquery|tstzrange|tsrange|daterange|int4range|int8range|"
                    + "numrange|tstzmultirange|citext|hstore|geometry|geography|tsvector|tsquery|"
                    + "inet|cidr|macaddr)(\\s*\\[\\])?(?![\\w\"])");
    /** Ràng buộc {@code EXCLUDE USING ... (...) [WHERE (...)]}, bị bỏ. */
    private static final Pattern PG_EXCLUDE = Pattern.compile(
            "(?is),\\s*(constraint\\s+(?:\"[^\"]+\"|\\w+)\\s+)?exclude\\s+using\\s+\\w+\\s*\\((?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))*\\)"
                    + "(\\s*where\\s*\\((?:[^()]|\\([^()]*\\))*\\))?");

    /**
     * The steps are independent; extension types become text, and the [] array suffix is kept
     * through $2.
     */
    static String pgRewrite(String s) {
        // ALTER TABLE ONLY → ALTER TABLE
        String r = s.replaceFirst("(?is)^alter\\s+table\\s+only\\s+", "ALTER TABLE ");
        r = PG_EXCLUDE.matcher(r).replaceAll("");
        // Example: "tags citext[]" becomes "tags text[]".
        return PG_EXT_TYPES.matcher(r).replaceAll("text$2");
    }

    /** Tách script Postgres ở {@code ;} nằm ngoài chuỗi, identifier quoted, thân
     *  dollar-quoted và comment; comment được thay bằng khoảng trắng. */
    static List<String> splitPg(String sql) {
        // The split honours quotes, comments and dollar bodies; the kept chunks are not trimmed.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') { // line comment
                int e = sql.indexOf('\n', i);
                i = e < 0 ? n : e;
                // The newline is kept in place of the comment so that line structure survives.
                cur.append('\n');
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') { // block comment
                int e = sql.indexOf("*/", i + 2);
                // An unclosed block comment consumes the rest of the input.
                i = e < 0 ? n : e + 1;
                cur.append(' ');
            } else if (c == '\'' || c == '"') { // single/double-quoted literal ('' or "" escapes)
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == c) {
                        // A doubled quote is an escape and does not close the literal.
                        if (j + 1 < n && sql.charAt(j + 1) == c) { j += 2; continue; }
                        break;
                    }
                    j++;
                }
                cur.append(sql, i, Math.min(n, j + 1));
                i = j;
            } else if (c == '$') { // dollar-quoted body: swallow to matching tag
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) j++;
                // A $<digits> sequence is a positional parameter, not a tag, while $$ is allowed.
                // Example: $1$ is not a tag, but $body$ is.
                if (j < n && sql.charAt(j) == '$' && (j == i + 1 || !Character.isDigit(sql.charAt(i + 1)))) {
                    String tag = sql.substring(i, j + 1);
                    int e = sql.indexOf(tag, j + 1);
                    // An unclosed dollar body runs to the end of the script.
                    int end = e < 0 ? n : e + tag.length();
                    cur.append(sql, i, end);
                    i = end - 1;
                } else cur.append(c);
            } else if (c == ';') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // A trailing statement with no ';' is kept unless it is blank.
        if (!cur.toString().isBlank()) out.add(cur.toString());
        return out;
    }

    private static final Pattern ALTER_TABLE = Pattern
            .compile("(?is)^\\s*alter\\s+table\\s+(?:if\\s+exists\\s+)?((?:(\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(\"[^\"]+\"|`[^`]+`|\\w+))");
    private static final Pattern RENAME_COLUMN = Pattern.compile(
            "(?is)\\brename\\s+column\\s+(\"[^\"]+\"|`[^`]+`|\\w+)\\s+to\\s+(\"[^\"]+\"|`[^`]+`|\\w+)"
                    + "|\\bchange\\s+(?:column\\s+)?(\"[^\"]+\"|`[^`]+`|\\w+)\\s+(\"[^\"]+\"|`[^`]+`|\\w+)");

    /** Bỏ dấu {@code "} hoặc backtick bao quanh tên. */
    static String unquote(String id) {
        // Only the first character is checked, and the last character is removed without being
        // inspected.
        return id.length() >= 2 && (id.startsWith("\"") || id.startsWith("`")) ? id.substring(1, id.length() - 1) : id;
    }

    private static final Pattern RENAME_TABLE = Pattern.compile(
            "(?is)^\\s*alter\\s+table\\s+(?:if\\s+exists\\s+)?"
                    + "((?:(?:\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(?:\"[^\"]+\"|`[^`]+`|\\w+))\\s+"
                    + "rename\\s+(?:to|as)\\s+"
                    + "((?:(?:\"[^\"]+\"|`[^`]+`|\\w+)\\.)*(?:\"[^\"]+\"|`[^`]+`|\\w+))\\s*$");

    /** {@code ALTER TABLE ... RENAME TO} trên một view được đổi thành {@code ALTER VIEW ... RENAME TO}. */
    static Query viewRename(DSLContext ctx, Meta meta, Query q) {
        Matcher m = RENAME_TABLE.matcher(q.toString());
        if (!m.matches()) return q;
        // The old name is looked up in the current Meta, so only a table that is actually a view
        // is rewritten.
        Table<?> t = table(meta, m.group(1));
        if (t != null && t.getTableType() == TableOptions.TableType.VIEW)
            return ctx.alterView(t).renameTo(DSL.name(unquote(lastPart(m.group(2)))));
        return q;
    }

    private static String lastPart(String qualified) {
        int i = qualified.lastIndexOf('.');
        return i < 0 ? qualified : qualified.substring(i + 1);
    }

    /** Bảng trong {@code Meta} theo phần cuối của tên (không phân biệt hoa thường,
     *  tách ở dấu chấm ngoài quote). */
    static Table<?> table(Meta meta, String qualified) {
        // Splits on dots that are followed by an even number of quotes, which means dots outside
        // quotes.
        String[] parts = qualified.split("\\.(?=(?:[^\"`]*[\"`][^\"`]*[\"`])*[^\"`]*$)");
        String name = unquote(parts[parts.length - 1]);
        Table<?> hit = null;
        for (Table<?> t : meta.getTables())
            if (t.getName().equalsIgnoreCase(name)) hit = t; // lấy kết quả khớp cuối cùng
        return hit;
    }

    private static final Pattern DROP_KEY = Pattern
            .compile("(?is)\\bdrop\\s+(?:key|index)\\s+(\"[^\"]+\"|`[^`]+`|\\w+)");

    /** ALTER sửa, đổi tên hoặc xoá cột (không phải xoá index/ràng buộc). */
    private static final Pattern COLUMN_EDIT = Pattern.compile(
            "(?is)\\bchange\\b|\\brename\\s+column\\b"
                    + "|\\bdrop\\s+(?!index\\b|key\\b|constraint\\b|primary\\b|foreign\\b|unique\\b|check\\b)");

    /**
     * Apply một câu. ALTER sửa cột trên bảng có index đi qua
     * {@link #alterWithoutIndexes}; {@code DROP KEY/INDEX} mà index không tồn tại thì
     * thử xoá unique key cùng tên.
     */
    static Meta applyAlter(DSLContext ctx, Meta meta, Query q) {
        String sql = q.toString();
        Matcher am = ALTER_TABLE.matcher(sql);
        // Only column edits on tables that have indexes take the drop-and-recreate path; every
        // other ALTER is applied directly.
        if (am.find() && COLUMN_EDIT.matcher(sql).find()) {
            Table<?> t = table(meta, am.group(1));
            if (t != null && !t.getIndexes().isEmpty()) return alterWithoutIndexes(ctx, meta, q, t, sql);
        }
        try {
            return meta.apply(q);
        } catch (DataDefinitionException dde) {
            Matcher dk = DROP_KEY.matcher(sql);
            // This detection depends on jOOQ's message text; any other DataDefinitionException is
            // rethrown unchanged.
            if (String.valueOf(dde.getMessage()).contains("IndexImpl does not exist") && dk.find()) {
                String name = unquote(dk.group(1));
                for (Table<?> t : meta.getTables())
                    for (UniqueKey<?> k : t.getUniqueKeys())
                        if (k.getName().equalsIgnoreCase(name))
                            return meta.apply(ctx.alterTable(t).dropConstraint(k.getUnqualifiedName()));
            }
            throw dde;
        }
    }

    /** Xoá các index của bảng, apply câu, rồi tạo lại index trên các cột còn lại
     *  (theo tên mới nếu câu đổi tên cột). */
    static Meta alterWithoutIndexes(DSLContext ctx, Meta meta, Query q, Table<?> t, String sql) {
        // The index list is captured before the drops, so that the indexes can be rebuilt from it
        // afterwards.
        List<Index> idxs = t.getIndexes();
        Meta m = meta;
        for (Index idx : idxs)
            m = m.apply(ctx.dropIndex(idx.getUnqualifiedName()).on(t));
        m = m.apply(q);
        Name from = null, to = null; // cột được đổi tên, nếu có
        Matcher rm = RENAME_COLUMN.matcher(sql);
        if (rm.find()) {
            from = DSL.name(unquote(rm.group(1) != null ? rm.group(1) : rm.group(3)));
            to = DSL.name(unquote(rm.group(2) != null ? rm.group(2) : rm.group(4)));
        }
        // The table is looked up again in the new Meta, because the old Table object still has the
        // old columns.
        Table<?> nt = table(m, t.getName());
        if (nt == null) return m;
        for (Index idx : idxs) {
            List<Field<?>> keep = new ArrayList<>();
            for (SortField<?> f : idx.getFields()) {
                Name n = f.$field().getUnqualifiedName();
                // Applies the column rename so that the index follows the column to its new name.
                if (from != null && n.last().equalsIgnoreCase(from.last())) n = to;
                Field<?> live = field(nt, n.last());
                if (live != null) keep.add(live);
            }
            // An index whose columns were all dropped is not recreated; a partial index keeps only
            // the columns that still exist.
            if (keep.isEmpty()) continue;
            m = m.apply(idx.getUnique()
                    ? ctx.createUniqueIndex(idx.getUnqualifiedName()).on(nt, keep)
                    : ctx.createIndex(idx.getUnqualifiedName()).on(nt, keep));
        }
        return m;
    }

    /** Cột của bảng theo tên, không phân biệt hoa thường. */
    static Field<?> field(Table<?> t, String name) {
        for (Field<?> f : t.fields())
            if (f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    /**
     * Bảng mà index không dựng lại được sau khi apply: xoá và tạo lại các index của
     * bản trước trên những cột còn tồn tại.
     */
    static Meta repairIndexes(DSLContext ctx, Meta before, Meta after) {
        for (Table<?> t : after.getTables()) {
            try {
                // In the interpreter, indexes can fail only when they are read, so reading them
                // here is the test.
                t.getIndexes();
            } catch (RuntimeException e) {
                Table<?> old = null;
                // Looks for the same qualified table in the state before the change; a table that
                // is new in after is skipped.
                for (Table<?> o : before.getTables(t.getQualifiedName())) old = o;
                if (old == null) continue;
                Meta m = after;
                for (Index idx : old.getIndexes()) {
                    // IF EXISTS is used because the broken index may or may not still be
                    // registered.
                    m = m.apply(ctx.dropIndexIfExists(idx.getUnqualifiedName()).on(t));
                    List<Field<?>> keep = new ArrayList<>();
                    for (SortField<?> f : idx.getFields()) {
                        Field<?> live = t.field(f.$field().getUnqualifiedName());
                        if (live != null) keep.add(live);
                    }
                    if (keep.isEmpty()) continue;
                    m = m.apply(idx.getUnique()
                            ? ctx.createUniqueIndex(idx.getUnqualifiedName()).on(t, keep)
                            : ctx.createIndex(idx.getUnqualifiedName()).on(t, keep));
                }
                // Later tables are checked against the repaired Meta, but the loop still iterates
                // the original after's tables.
                after = m;
            }
        }
        return after;
    }

    // ---- sinh mã: information_schema.xml → XMLDatabase → JavaGenerator ----

    static void generate(Meta meta, Codegen c, Path dir) throws IOException {
        Files.createDirectories(dir);
        Path xml = dir.resolve("information_schema.xml");
        StringWriter w = new StringWriter();
        InformationSchema is = meta.informationSchema();
        // suy kiểu cột của view
        ViewTypes.infer(is, DSL.using(SQLDialect.DEFAULT,
                new Settings().withParseDialect(c.dialect())
                        .withParseUnsupportedSyntax(ParseUnsupportedSyntax.IGNORE)
                        .withParseUnknownFunctions(ParseUnknownFunctions.IGNORE)));
        // The XML is built from the same InformationSchema after ViewTypes has filled in the view
        // column types.
        MiniJAXB.marshal(is, w);
        Files.writeString(xml, w.toString(), StandardCharsets.UTF_8);

        Configuration cfg = new Configuration().withLogging(Logging.ERROR)
                .withGenerator(new Generator().withName("org.jooq.codegen.JavaGenerator")
                        .withDatabase(new Database().withName("org.jooq.meta.xml.XMLDatabase")
                                .withForcedTypes(forcedTypes(c.forcedTypes()))
                                .withProperties(
                                        new Property().withKey("dialect")
                                                .withValue(c.dialect().name()),
                                        new Property().withKey("xmlFile")
                                                .withValue(xml.toString())))
                        .withGenerate(generateFlags(c.generate()))
                        .withTarget(new Target().withPackageName(c.packageName())
                                .withDirectory(dir.resolve("src").toString())));
        try {
            GenerationTool.generate(cfg);
        } catch (Exception e) {
            // Every codegen failure is wrapped as an IOException and named with its package, which
            // aborts run() for the remaining configs.
            throw new IOException("jOOQ codegen " + c.packageName() + ": " + e, e);
        }
    }

    static List<ForcedType> forcedTypes(List<Map<String, String>> blocks) {
        List<ForcedType> out = new ArrayList<>();
        for (Map<String, String> kv : blocks) {
            ForcedType ft = new ForcedType();
            // A forcedType block with no recognised key is dropped, so that an empty ForcedType
            // does not reach jOOQ.
            if (set(ft, kv) > 0) out.add(ft);
        }
        return out;
    }

    /** Chỉ lấy các cờ boolean của generate { }. */
    static Generate generateFlags(Map<String, String> kv) {
        // Non-boolean values are filtered out, so only Boolean setters are tried on Generate.
        Generate g = new Generate();
        Map<String, String> bools = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : kv.entrySet())
            if (e.getValue().equals("true") || e.getValue().equals("false")) bools.put(e.getKey(), e.getValue());
        set(g, bools);
        return g;
    }

    /** Gán mỗi cặp key=value qua setter {@code with<Key>} của target (Boolean hoặc
     *  String); trả về số cặp đã gán được. */
    private static int set(Object target, Map<String, String> kv) {
        int n = 0;
        for (Map.Entry<String, String> e : kv.entrySet()) {
            String k = e.getKey();
            if (k.isEmpty()) continue;
            // Kotlin DSL: the Boolean property isFluentSetters calls withFluentSetters.
            if (k.matches("is[A-Z].*")) k = k.substring(2);
            // Example: the key "includeExpression" calls withIncludeExpression(String).
            String name = "with" + Character.toUpperCase(k.charAt(0)) + k.substring(1);
            String v = e.getValue();
            try {
                if (v.equals("true") || v.equals("false"))
                    target.getClass().getMethod(name, Boolean.class).invoke(target, Boolean.valueOf(v));
                else
                    target.getClass().getMethod(name, String.class).invoke(target, v);
                // Only successful invocations are counted; the return value is used to drop
                // ForcedTypes that end up empty.
                n++;
            } catch (ReflectiveOperationException | RuntimeException ignore) {
                // key không có setter tương ứng — bỏ qua
            }
        }
        return n;
    }
}
