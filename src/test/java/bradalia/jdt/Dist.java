/*
 * Lays out source trees on disk, runs the packaged indexer jar (or another class from the dist) in
 * a child JVM, and reads back the `index.scip` it writes. `index` builds the command line, links
 * the deps cache to the local Maven repository and fails the calling test on a nonzero exit;
 * `java` does the launching for both. `Run` keeps the output directory, so `file`, `docs` and
 * `symbols` can read results afterwards. `docs` walks the protobuf wire format by hand and keeps
 * only each document's path and each occurrence's start line, symbol and roles.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.google.protobuf.CodedInputStream;

/** Runs the laid-out dist as a user does, and reads back what it writes. */
final class Dist {
  /**
   * The "dist" system property can point at another layout; the path is made absolute so the jar
   * path and the classpath strings built from it are complete paths.
   */
  static final Path DIST = Path.of(System.getProperty("dist", "target/dist")).toAbsolutePath();
  static final Path JAR = DIST.resolve("bradalia-java-indexer.jar");

  private Dist() {}

  /** One SCIP occurrence: 0-based line, symbol, roles (1 = definition). */
  record Occ(int line, String symbol, int roles) {}

  /**
   * Exit code, full stdout, full stderr, and the directory where the run wrote its files; file()
   * and docs() resolve names against that directory.
   */
  record Run(int code, String out, String err, Path dir) {
    String file(String name) throws IOException {
      return Files.readString(dir.resolve(name));
    }

    /** index.scip: relative path -> occurrences. */
    Map<String, List<Occ>> docs() throws IOException {
      // A TreeMap, so keySet() comes back sorted by relative path and tests can compare it with a
      // fixed list.
      Map<String, List<Occ>> docs = new TreeMap<>();
      try (InputStream in = Files.newInputStream(dir.resolve("index.scip"))) {
        CodedInputStream index = CodedInputStream.newInstance(in);
        // readTag() returns 0 at end of input; the field number is tag >>> 3, since the low three
        // bits hold the wire type.
        for (int tag; (tag = index.readTag()) != 0; ) {
          // Only field 2, a length-delimited document, is decoded; every other top-level field is
          // skipped whole.
          if (tag >>> 3 != 2) {
            index.skipField(tag);
            continue;
          }
          CodedInputStream doc = CodedInputStream.newInstance(index.readByteArray());
          String path = null;
          List<Occ> occs = new ArrayList<>();
          // Inside a document, field 1 is the relative path and field 2 is one occurrence; a
          // document's other fields are skipped.
          for (int t; (t = doc.readTag()) != 0; ) {
            if (t >>> 3 == 1) path = doc.readString();
            else if (t >>> 3 == 2) occs.add(occurrence(doc.readByteArray()));
            else doc.skipField(t);
          }
          // If two documents carry the same path, the later one's list replaces the earlier.
          docs.put(path, occs);
        }
      }
      return docs;
    }

    /** Symbols of one document, references and definitions alike. */
    List<String> symbols(String path) throws IOException {
      // Parses the whole index again on each call; a path with no document gives an empty list
      // rather than an error.
      return docs().getOrDefault(path, List.of()).stream().map(Occ::symbol).toList();
    }
  }

  private static Occ occurrence(byte[] b) throws IOException {
    CodedInputStream c = CodedInputStream.newInstance(b);
    // line stays -1 when an occurrence has no range, and roles stays 0, which the tests read as a
    // plain reference.
    int line = -1, roles = 0;
    String symbol = null;
    for (int t; (t = c.readTag()) != 0; ) {
      switch (t >>> 3) {
        case 1 -> {
          // The range is a packed list of int32 values; only its first value, the start line, is
          // read and the rest is ignored.
          CodedInputStream r = CodedInputStream.newInstance(c.readByteArray());
          line = r.readInt32();
        }
        case 2 -> symbol = c.readString();
        case 3 -> roles = c.readInt32();
        default -> c.skipField(t);
      }
    }
    return new Occ(line, symbol, roles);
  }

  /** Writes a tree: pairs of relative path and text. */
  static Path tree(Path root, String... pathText) throws IOException {
    // pathText must alternate path and text, so it needs an even length; a trailing path without
    // text throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pathText.length; i += 2) {
      Path p = root.resolve(pathText[i]);
      // Creates every missing parent directory, including root itself, so a fresh root needs no
      // setup.
      Files.createDirectories(p.getParent());
      Files.writeString(p, pathText[i + 1]);
    }
    return root;
  }

  /** A deps cache whose m2 is the local Maven repository, which the build already filled. */
  static Path depsCache(Path dir) throws IOException {
    Files.createDirectories(dir);
    Path m2 = dir.resolve("m2");
    // The link is made only once, so later runs in the same work directory find the existing link
    // and reuse any cache kept beside it; "m2.repo" overrides the default ~/.m2/repository.
    if (!Files.exists(m2))
      Files.createSymbolicLink(m2, Path.of(System.getProperty("m2.repo",
          System.getProperty("user.home") + "/.m2/repository")));
    return dir;
  }

  /** The indexer on tree, offline, output in work/out: --tree, --out, --deps-cache, then extra. */
  static Run index(Path tree, Path work, Map<String, String> env, String... extra)
      throws Exception {
    return index(JAR, tree, work, env, extra);
  }

  /** The same with another copy of the indexer jar. */
  static Run index(Path jar, Path tree, Path work, Map<String, String> env, String... extra)
      throws Exception {
    // Every run is offline and writes to work/out, with the deps cache in work/deps; a second run
    // with the same work directory therefore shares both.
    List<String> cmd = new ArrayList<>(List.of("-jar", jar.toString(), "--tree", tree.toString(),
        "--out", work.resolve("out").toString(),
        "--deps-cache", depsCache(work.resolve("deps")).toString(), "--offline"));
    cmd.addAll(List.of(extra));
    Run r = java(work.resolve("out"), env, cmd);
    // A nonzero exit fails the calling test at once, with the child's stderr as the failure
    // message.
    assertEquals(0, r.code(), r.err());
    return r;
  }

  /** java with these arguments; dir is where the run wrote its output. */
  static Run java(Path dir, Map<String, String> env, List<String> args) throws Exception {
    List<String> cmd = new ArrayList<>();
    // Launches the same JDK that runs the tests, so the child sees the same Java version.
    cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    cmd.addAll(args);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    // Inherited BRADALIA_ variables are dropped before env is added, so only the variables a test
    // passes can change the indexer's behaviour.
    pb.environment().keySet().removeIf(k -> k.startsWith("BRADALIA_"));
    pb.environment().putAll(env);
    // stderr goes to a file rather than a pipe, so a child that writes a lot of stderr cannot
    // block while this thread is still reading stdout.
    Path err = Files.createTempFile("dist", ".err");
    pb.redirectError(err.toFile());
    Process p = pb.start();
    // Closing stdin means a child that reads input sees end of stream instead of waiting.
    p.getOutputStream().close();
    // Blocks until the child closes stdout, which normally happens when it exits, so waitFor below
    // usually returns at once.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!p.waitFor(10, TimeUnit.MINUTES)) p.destroyForcibly();
    return new Run(p.exitValue(), out, Files.readString(err), dir);
  }
}
