/*
 * Runs the packaged jar as a separate JVM to check the --version output and how argument errors
 * are reported. Bad argument lists must exit with code 2 and print usage text together with the
 * offending argument or path.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: --version, and bad arguments. */
class MainTest {
  @TempDir Path tmp;

  @Test
  void versionNamesTheBuildAndJdt() throws Exception {
    // Runs in the temporary folder with an empty environment map.
    Dist.Run r = Dist.java(tmp, Map.of(), List.of("-jar", Dist.JAR.toString(), "--version"));
    assertEquals(0, r.code(), r.err());
    // The whole trimmed stdout must equal this exact line.
    assertEquals("bradalia-java-indexer 1.0.0 (jdt 3.47.0)", r.out().strip());
  }

  @Test
  void badArgumentsPrintUsageAndReasonWithExit2() throws Exception {
    Files.writeString(tmp.resolve("file.txt"), "not a folder");
    String t = tmp.toString(), f = tmp.resolve("file.txt").toString();
    // Each argument list maps to text the error must contain: an unknown flag, a missing --tree,
    // --deps-cache without a value, and --tree pointing to a regular file instead of a folder.
    Map<List<String>, String> cases = Map.of(
        List.of("--tree", t, "--out", t, "--deps-cache", t, "--bogus"), "--bogus",
        List.of("--out", t, "--deps-cache", t), "--tree",
        List.of("--tree", t, "--out", t, "--deps-cache"), "--deps-cache",
        List.of("--tree", f, "--out", t, "--deps-cache", t), f);
    for (var c : cases.entrySet()) {
      List<String> args = new ArrayList<>(List.of("-jar", Dist.JAR.toString()));
      args.addAll(c.getKey());
      Dist.Run r = Dist.java(tmp, Map.of(), args);
      // Every case must exit with code 2 and print both the usage text starting with --tree and
      // its case-specific text.
      assertEquals(2, r.code(), c.getKey() + ": " + r.err());
      assertTrue(r.err().contains("--tree <cây mã>"), r.err());
      assertTrue(r.err().contains(c.getValue()), r.err());
    }
  }
}
