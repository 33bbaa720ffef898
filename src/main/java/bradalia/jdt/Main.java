/*
 * Runs the whole indexing job from the command line. It parses flags, scans the source tree and
 * resolves dependencies, then runs the optional code generators (jOOQ, JPA metamodel, Groovy
 * stubs, Groovy to Java). It indexes Java with JDT, then runs the Kotlin bridge, and writes
 * index.scip, facts.jsonl and status.json under the output directory. A shared Notes object
 * collects every non-fatal failure, and any note turns the status into partial. The generated
 * roots and the static Symbols file sets must be filled in before ix.run().
 */
package bradalia.jdt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTParser;

public final class Main {
  /**
   * Passed to ScipWriter as the tool name recorded in the index.
   */
  static final String TOOL = "bradalia-java-indexer";

  // BRADALIA_JOOQ_CODEGEN=0 hoặc off: tắt codegen jOOQ
  static final String JOOQ_ENV = "BRADALIA_JOOQ_CODEGEN";

  private Main() {}

  /**
   * Maps each outcome to an exit code: 0 for success or --version, 2 for bad usage, 3 for heap
   * exhaustion and 1 for any other throwable. OutOfMemoryError must be caught before Throwable to
   * get its own code.
   */
  public static void main(String[] args) {
    int code;
    try {
      code = run(args);
    } catch (UsageException e) {
      System.err.println(
          "cách dùng: java -jar bradalia-java-indexer.jar --tree <cây mã> " +
          "--out <thư mục rỗng> --deps-cache <cache> [--offline]");
      System.err.println(e.getMessage());
      code = 2;
    } catch (OutOfMemoryError e) {
      // Shifting by 20 turns bytes into MB, so a 4294967296-byte heap prints as 4096.
      System.err.println("indexer Java hết bộ nhớ (heap "
          + (Runtime.getRuntime().maxMemory() >> 20)
          + " MB) — tăng BRADALIA_JAVA_XMX hoặc giảm kích thước repo");
      code = 3;
    } catch (Throwable e) {
      e.printStackTrace();
      System.err.println("indexer Java lỗi: " + e);
      code = 1;
    }
    System.exit(code);
  }

  static final class UsageException extends Exception {
    UsageException(String m) {
      super(m);
    }
  }

  /**
   * When the jar manifest gives no implementation version, the result reads like "dev (jdt
   * 3.47.0)".
   */
  static String version() {
    String v = Main.class.getPackage().getImplementationVersion();
    return (v == null ? "dev" : v) + " (jdt " + jdtVersion() + ")";
  }

  static String jdtVersion() {
    // không đọc được phiên bản từ package JDT: trả về hằng mặc định
    try {
      Package p = ASTParser.class.getPackage();
      String v = p == null ? null : p.getImplementationVersion();
      return v == null ? "3.47.0" : v;
    } catch (Throwable e) {
      return "3.47.0";
    }
  }

  static int run(String[] args) throws Exception {
    Path tree = null;
    Path out = null;
    Path deps = null;
    boolean offline = false;
    // With no --batch flag, Indexer gets Integer.MAX_VALUE.
    int batch = Integer.MAX_VALUE;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        // After ++i, args[i - 1] is the flag itself, so the error names it; for the args
        // {"--tree"} need sees i = 1 and reports the missing value for --tree.
        case "--tree" -> tree = Path.of(need(args, ++i, args[i - 1]));
        case "--out" -> out = Path.of(need(args, ++i, args[i - 1]));
        case "--deps-cache" -> deps = Path.of(need(args, ++i, args[i - 1]));
        case "--offline" -> offline = true;
        // A non-numeric value throws NumberFormatException rather than UsageException, so main
        // exits with 1, not 2.
        case "--batch" -> batch = Integer.parseInt(need(args, ++i, args[i - 1]));
        // Returns at once, so flags after --version are never checked and nothing is indexed.
        case "--version" -> {
          System.out.println("bradalia-java-indexer " + version());
          return 0;
        }
        default -> throw new UsageException("đối số không hiểu: " + args[i]);
      }
    }
    if (tree == null || out == null || deps == null)
      throw new UsageException("thiếu --tree, --out hoặc --deps-cache");
    // Only tree is made absolute before its directory check; out stays as given.
    tree = tree.toAbsolutePath().normalize();
    if (!Files.isDirectory(tree)) throw new UsageException("không có thư mục cây mã: " + tree);
    Files.createDirectories(out);
    Files.createDirectories(deps);
    // Normalized after creation, so the directory exists when Deps.resolve receives it.
    deps = deps.toAbsolutePath().normalize();

    long t0 = System.nanoTime();
    Notes notes = new Notes();
    SourceTree st = SourceTree.scan(tree);
    long tScan = System.nanoTime();
    Deps.Result dr;
    try {
      dr = Deps.resolve(st, deps, offline, notes);
    } catch (RuntimeException | IOException e) {
      // lỗi đọc dependency không dừng indexer: ghi lý do, đi tiếp với kết quả rỗng
      notes.add(Notes.Kind.NO_DEPS_INFO, "lỗi đọc dependency: " + e);
      dr = new Deps.Result();
    }
    long tDeps = System.nanoTime();
    // Collects jar files from every module and counts each distinct file once, so a jar used by
    // three modules adds one.
    int jarCount = (int) dr.jars.values().stream().flatMap(Collection::stream)
        .map(j -> j.file()).distinct().count();
    System.err.printf("dependency: %d module, %d jar%s, %.1fs%s%n", dr.moduleDirs.size(), jarCount,
        dr.fromCache ? " (cache)" : "", (tDeps - tScan) / 1e9,
        dr.downloads > 0 ? ", tải " + dr.downloads + " file" : "");

    Workspace ws = Workspace.build(st, dr.moduleDirs);
    Indexer ix = new Indexer(st, ws, dr, notes, batch);

    List<Path> generated = List.of();
    List<String> details = new ArrayList<String>();
    // Codegen runs unless the variable is exactly "0" or "off" in any case; an unset variable
    // leaves it on.
    if (!("0".equals(System.getenv(JOOQ_ENV))
        || "off".equalsIgnoreCase(System.getenv(JOOQ_ENV)))) {
      try {
        // Generated sources go under out/codegen, which the JPA and Groovy steps share.
        JooqCodegen.Result jr = JooqCodegen.run(tree, st, out.resolve("codegen"));
        generated = jr.sourceRoots();
        for (String ln : jr.notes()) notes.add(Notes.Kind.CODEGEN, ln);
        details.addAll(jr.details());
      } catch (Exception | LinkageError e) {
        // codegen hỏng không phá indexer: ghi lý do, repo sẽ partial
        notes.add(Notes.Kind.CODEGEN, "jOOQ codegen lỗi: " + e);
        // Catching LinkageError also keeps missing or clashing generator classes from stopping the
        // run.
        if (System.getenv("BRADALIA_JOOQ_DEBUG") != null) e.printStackTrace();
      }
    }
    // JPA metamodel sinh qua KotlinBridge, thêm vào các gốc nguồn sinh code
    try {
      // Gets the jOOQ roots so the metamodel can see them; its own roots are appended after them.
      List<Path> jpa = KotlinBridge.metamodel(
          tree, st, dr, notes, out.resolve("codegen").resolve("jpa"), generated);
      if (!jpa.isEmpty()) {
        List<Path> all = new ArrayList<>(generated);
        all.addAll(jpa);
        generated = all;
      }
    } catch (Exception | LinkageError e) {
      // For a reflective call, the note records the real cause instead of the
      // InvocationTargetException wrapper.
      Throwable c = (e instanceof InvocationTargetException ite
          && ite.getCause() != null) ? ite.getCause() : e;
      notes.add(Notes.Kind.CODEGEN, "JPA metamodel lỗi: " + c);
      if (System.getenv("BRADALIA_JOOQ_DEBUG") != null) c.printStackTrace();
    }
    // sourcepath can gain the Groovy stub root, while generated does not; Symbols.generatedFiles
    // and the Kotlin step use only generated.
    List<Path> sourcepath = generated;
    String groovyStat = null;
    try {
      GroovyStubs.Result gr = GroovyStubs.run(tree, out.resolve("codegen").resolve("groovy"));
      if (gr != null) {
        // stub Groovy vào sourcepath để resolve, được đánh dấu là file ngoài
        sourcepath = new ArrayList<>(generated);
        sourcepath.add(gr.root());
        Symbols.foreignFiles = generatedJavaFiles(List.of(gr.root()));
        groovyStat = "groovy: " + gr.files() + " file, "
            + Symbols.foreignFiles.size() + " stub"
            + (gr.failed() > 0 ? ", " + gr.failed() + " file không đọc được" : "");
        if (gr.failed() > 0)
          notes.add(Notes.Kind.CODEGEN,
              "stub Groovy: " + gr.failed() + "/" + gr.files() + " file không đọc được");
      }
    } catch (Exception | LinkageError e) {
      notes.add(Notes.Kind.CODEGEN, "stub Groovy lỗi: " + e);
    }
    try {
      GroovyJava.Result gj = GroovyJava.run(tree, out, dr);
      if (gj != null) {
        // Joins both Groovy steps into one line, such as "groovy: 12 file, 10 stub; 8/12 file
        // chuyển sang Java".
        groovyStat = (groovyStat == null ? "groovy: " : groovyStat + "; ")
            + gj.converted() + "/" + gj.files() + " file chuyển sang Java";
        if (gj.failed() > 0)
          notes.add(Notes.Kind.CODEGEN,
              "Groovy → Java: " + gj.failed() + "/" + gj.files() + " file không chuyển được");
      }
    } catch (Exception | LinkageError e) {
      notes.add(Notes.Kind.CODEGEN, "Groovy → Java lỗi: " + e);
    }
    if (groovyStat != null) System.err.println(groovyStat);

    // Roots and file sets must be set before ix.run(), which reads them while resolving.
    ix.generatedRoots(sourcepath);
    Symbols.generatedFiles = generatedJavaFiles(generated);
    ix.run();
    long tIndex = System.nanoTime();
    // lỗi Kotlin ghi partial nhưng giữ chỉ mục Java
    String kotlinStat = null;
    try {
      // Runs after the Java index because it takes ix. Only Exception is caught, so a LinkageError
      // here ends the run.
      kotlinStat = KotlinBridge.run(tree, st, dr, ix, notes, generated);
    } catch (Exception e) {
      Throwable c = (e instanceof InvocationTargetException ite
          && ite.getCause() != null) ? ite.getCause() : e;
      notes.add(Notes.Kind.KOTLIN, "lỗi: " + c);
    }
    if (kotlinStat != null) System.err.println(kotlinStat);
    // The tree's file URI serves as the project root for document paths.
    ScipWriter.write(out.resolve("index.scip"), TOOL, version(), tree.toUri().toString(), ix.docs);
    writeFacts(out.resolve("facts.jsonl"), ix.facts);
    // Each details entry is inserted verbatim into a JSON array, so it must already be a JSON
    // value.
    Files.writeString(
        out.resolve("status.json"),
        notes.isEmpty()
            ? "{\"state\":\"complete\"}\n"
            : "{\"state\":\"partial\",\"reason\":" + Json.str(notes.reason())
                + (details.isEmpty() ? "" :
                    ",\"details\":[" + String.join(",", details) + "]") + "}\n",
        StandardCharsets.UTF_8);

    // BRADALIA_JDT_UNRESOLVED=<path>: ghi danh sách call site không resolve được (debug)
    if (ix.unresolvedLog != null) {
      List<String> l = new ArrayList<>(ix.unresolvedLog);
      // Sorting gives a stable file across runs; the output path is read again from the
      // environment.
      l.sort(null);
      Files.write(Path.of(System.getenv("BRADALIA_JDT_UNRESOLVED")), l, StandardCharsets.UTF_8);
    }
    long t1 = System.nanoTime();
    // đỉnh heap: cộng peak của các memory pool HEAP
    long peak = 0;
    // Peaks of separate heap pools can fall at different moments, so their sum may exceed the true
    // peak.
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      if (pool.getType() == MemoryType.HEAP && pool.getPeakUsage() != null)
        peak += pool.getPeakUsage().getUsed();
    }
    System.err.printf("bradalia-java-indexer: %d file, %d module, %d call site, "
            + "resolved %.1f%%, recovered %d, định nghĩa %d — %.1fs (quét %.1fs, dependency %.1fs, "
            + "JDT %.1fs), heap đỉnh ~%d MB%n",
        ix.files, ix.modulesIndexed, ix.callSites,
        ix.callSites == 0 ? 100.0 : 100.0 * ix.resolved / ix.callSites, ix.recovered, ix.definitions,
        (t1 - t0) / 1e9, (tScan - t0) / 1e9, (tDeps - tScan) / 1e9, (tIndex - tDeps) / 1e9, peak >> 20);
    if (!notes.isEmpty()) System.err.println("chưa trọn: " + notes.reason());
    return 0;
  }

  private static String need(String[] args, int i, String flag) throws UsageException {
    if (i >= args.length) throw new UsageException("thiếu giá trị cho " + flag);
    return args[i];
  }

  // đường dẫn các file .java trong những gốc sinh code, tương đối theo gốc, dùng '/'
  static Set<String> generatedJavaFiles(List<Path> roots) throws IOException {
    // Built as a set, so the same relative path found under two roots is kept once.
    Set<String> r = new HashSet<>();
    for (Path root : roots) {
      // Roots that were never created are skipped.
      if (!Files.isDirectory(root)) continue;
      try (Stream<Path> w = Files.walk(root)) {
        w.filter(p -> p.toString().endsWith(".java"))
            .forEach(p -> r.add(root.relativize(p).toString().replace(File.separatorChar,
                '/')));
      }
    }
    // Returns an unmodifiable copy for the static Symbols fields.
    return Set.copyOf(r);
  }

  /**
   * Writes recovered facts as JSON lines ordered by Fact's natural ordering. Removing duplicates
   * only by comparing neighbours works because equal facts sort next to each other.
   */
  static void writeFacts(Path p, List<Indexer.Fact> facts) throws IOException {
    List<Indexer.Fact> sorted = new ArrayList<>(facts);
    // Sorting with null uses natural ordering, so Fact must be Comparable or this throws
    // ClassCastException.
    sorted.sort(null);
    try (BufferedWriter w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
      Indexer.Fact prev = null;
      for (Indexer.Fact f : sorted) {
        if (f.equals(prev)) continue; // bỏ bản trùng liền kề sau khi sắp xếp
        prev = f;
        // Each fact becomes one line holding file, line and column, with kind fixed to
        // "recovered".
        w.write("{\"kind\":\"recovered\",\"file\":" + Json.str(f.file()) + ",\"line\":" + f.line()
            + ",\"col\":" + f.col() + "}\n");
      }
    }
  }
}
