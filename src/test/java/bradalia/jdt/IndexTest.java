/*
 * Indexes small trees through `Dist` and checks the decoded SCIP documents, symbol roles,
 * status.json, the file of unbound calls, and stderr cache messages. The trees are a tree with no
 * build file, where `module "."` has no dependency info, and two-module Maven builds made from the
 * `PARENT`, `pom` and `dep` helpers. The Maven tests also run the indexer a second time with the
 * same work directory, which shares its deps cache. That second run shows either a byte-identical
 * index loaded from the cache or, after an offline failure, resolution being tried again.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 4, 6, 13 and 14: indexing, Maven dependencies, the deps cache, batches, unbound calls. */
class IndexTest {
  @TempDir Path tmp;

  /**
   * Aggregator POM with packaging pom that lists modules a and b; both child POMs name it as their
   * parent.
   */
  static final String PARENT = "<project><modelVersion>4.0.0</modelVersion><groupId>com.ex</groupId>"
      + "<artifactId>parent</artifactId><version>1</version><packaging>pom</packaging>"
      + "<modules><module>a</module><module>b</module></modules></project>";

  /**
   * Each child inherits groupId com.ex and version 1 from the parent, and deps is inserted as raw
   * XML inside <dependencies>.
   */
  static String pom(String artifact, String deps) {
    return "<project><modelVersion>4.0.0</modelVersion><parent><groupId>com.ex</groupId>"
        + "<artifactId>parent</artifactId><version>1</version></parent><artifactId>" + artifact
        + "</artifactId><dependencies>" + deps + "</dependencies></project>";
  }

  /**
   * Always writes an explicit scope, so each test chooses between compile and provided.
   */
  static String dep(String g, String a, String v, String scope) {
    return "<dependency><groupId>" + g + "</groupId><artifactId>" + a + "</artifactId><version>" + v
        + "</version><scope>" + scope + "</scope></dependency>";
  }

  /**
   * Matches roles exactly: 1 keeps definitions, 0 keeps plain references, and an occurrence with
   * any other roles value is in neither set. A path without a document makes get return null, so
   * the stream call throws.
   */
  static Set<String> symbols(Dist.Run r, String path, int role) throws Exception {
    return r.docs().get(path).stream().filter(o -> o.roles() == role).map(Dist.Occ::symbol)
        .collect(Collectors.toSet());
  }

  @Test
  void treeWithoutBuildFileGetsDefinitionsAndReferences() throws Exception {
    // The sources sit in src/ with no build file. They hold members that exist only implicitly,
    // such as Plain's default constructor, Point's accessors and Color's values/valueOf, and
    // constructors reached through this(1) and super(n), a method reference Plain::new and a
    // lambda.
    Path tree = Dist.tree(tmp.resolve("t"), "src/com/ex/Shapes.java", """
        package com.ex;
        import java.util.List;
        import java.util.function.Supplier;
        public class Shapes {
          record Point(int x, int y) {}
          enum Color { RED }
          static class Base { Base(int n) {} }
          static class Sub extends Base {
            Sub() { this(1); }
            Sub(int n) { super(n); }
          }
          static class Plain {}
          int use(List<String> l) {
            Supplier<Plain> s = Plain::new;
            l.forEach(x -> System.out.println(x));
            return new Point(1, 2).x() + Color.values().length + Color.valueOf("RED").ordinal();
          }
        }
        """, "src/com/ex/Other.java", "package com.ex;\nclass Other {}\n");
    Dist.Run r = Dist.index(tree, tmp, Map.of());
    assertEquals(Set.of("src/com/ex/Shapes.java", "src/com/ex/Other.java"), r.docs().keySet());
    // Files outside every module fall in the tree-root module, which symbols name "." (as "repo:.
    // .").
    String s = "jdt maven repo:. . com/ex/Shapes#";
    Set<String> defs = symbols(r, "src/com/ex/Shapes.java", 1);
    // Implicit members each get a definition occurrence; use's expected disambiguator is matched
    // exactly as written.
    for (String d : List.of("", "`<init>`().", "Point#x().", "Point#y().", "Color#values().",
        "Plain#`<init>`().", "use(+a0fb13f6)."))
      assertTrue(defs.contains(s + d), d + " in " + defs);
    // valueOf is checked only up to "(", so its disambiguator is not fixed here.
    assertTrue(defs.stream().anyMatch(d -> d.startsWith(s + "Color#valueOf(")), defs.toString());
    Set<String> refs = symbols(r, "src/com/ex/Shapes.java", 0);
    // The lambda's target type Consumer is referenced, and JDK symbols carry "jdk 17" in place of
    // an artifact and version.
    for (String d : List.of(s + "Plain#`<init>`().", s + "Point#x().", s + "Color#values().",
        "jdt maven jdk 17 java/util/function/Consumer#",
        "jdt maven jdk 17 java/io/PrintStream#println(+73cc7ce3)."))
      assertTrue(refs.contains(d), d + " in " + refs);
    // this(…) and super(…) point at the constructors they call
    assertTrue(refs.stream().anyMatch(d -> d.startsWith(s + "Sub#`<init>`(+")), refs.toString());
    assertTrue(refs.stream().anyMatch(d -> d.startsWith(s + "Base#`<init>`(+")), refs.toString());
    // Without a build file the run is only "partial", and status.json names the root module "." as
    // lacking dependency info.
    assertTrue(r.file("status.json").startsWith("{\"state\":\"partial\""), r.file("status.json"));
    assertTrue(r.file("status.json").contains("module không có thông tin dependency (.)"));
  }

  @Test
  void mavenModulesResolveAcrossModulesAndJarsThenFromCache() throws Exception {
    // b depends on sibling module a and on gson 2.13.2; App also calls an undefined method so the
    // unbound-call file gets exactly one line.
    Path tree = Dist.tree(tmp.resolve("t"), "pom.xml", PARENT,
        "a/pom.xml", pom("a", ""),
        "b/pom.xml", pom("b", dep("com.ex", "a", "1", "compile")
            + dep("com.google.code.gson", "gson", "2.13.2", "compile")),
        "a/src/main/java/com/ex/a/Greeter.java",
        "package com.ex.a;\npublic class Greeter { public String hello() { return \"hi\"; } }\n",
        "b/src/main/java/com/ex/b/App.java", """
            package com.ex.b;
            class App {
              Object run() {
                undefined();
                return new com.google.gson.Gson().toJson(new com.ex.a.Greeter().hello());
              }
            }
            """);
    Path unresolved = tmp.resolve("unresolved.txt");
    // Work directory tmp/1; the second run below reuses it, and with it the deps cache in
    // tmp/1/deps.
    Dist.Run r = Dist.index(tree, tmp.resolve("1"), Map.of("BRADALIA_JDT_UNRESOLVED",
        unresolved.toString()));
    Set<String> refs = symbols(r, "b/src/main/java/com/ex/b/App.java", 0);
    // The call into module a resolves as a "repo:a ." symbol rather than as the com.ex:a:1
    // artifact.
    assertTrue(refs.contains("jdt maven repo:a . com/ex/a/Greeter#hello()."), refs.toString());
    assertTrue(refs.contains("jdt maven com.google.code.gson:gson 2.13.2 com/google/gson/Gson#`<init>`()."),
        refs.toString());
    assertEquals("{\"state\":\"complete\"}", r.file("status.json").strip());
    // Each line is path:line, node type and source text, separated by tabs; the line is 1-based,
    // since undefined() is the fourth line of App.java.
    assertEquals(List.of("b/src/main/java/com/ex/b/App.java:4\tMethodInvocation\tundefined()"),
        Files.readAllLines(unresolved));
    // A fresh deps cache has nothing to load, so no "(cache)" appears in stderr.
    assertFalse(r.err().contains("(cache)"), r.err());

    // same deps cache: the second run loads the result; --batch 1 gives the same index
    byte[] first = Files.readAllBytes(tmp.resolve("1/out/index.scip"));
    // The first index bytes are read before this run overwrites tmp/1/out/index.scip, and no
    // unbound-call file is requested this time.
    Dist.Run again = Dist.index(tree, tmp.resolve("1"), Map.of(), "--batch", "1");
    assertTrue(again.err().contains("jar (cache)"), again.err());
    // Batches of one file, and jars from the cache, must give a byte-identical index.
    assertArrayEquals(first, Files.readAllBytes(tmp.resolve("1/out/index.scip")));
  }

  /**
   * a's gson is provided, so b must not get it. a passes on protobuf-java 4.31.1 as compile, but
   * b's own dependencyManagement pins 4.32.1. com.ex:missing:1.0 cannot be resolved offline.
   */
  @Test
  void providedIsNotInheritedManagedVersionWinsAndMissingJarsAreNotedAndNotCached()
      throws Exception {
    // b's own dependencyManagement overrides the protobuf-java version that a passes on
    Path tree = Dist.tree(tmp.resolve("t"), "pom.xml", PARENT,
        "a/pom.xml", pom("a", dep("com.google.code.gson", "gson", "2.13.2", "provided")
            + dep("com.google.protobuf", "protobuf-java", "4.31.1", "compile")),
        "b/pom.xml", pom("b", dep("com.ex", "a", "1", "compile")
            + dep("com.ex", "missing", "1.0", "compile")).replace("<dependencies>",
            "<dependencyManagement><dependencies>"
                + dep("com.google.protobuf", "protobuf-java", "4.32.1", "compile")
                + "</dependencies></dependencyManagement><dependencies>"),
        "a/src/main/java/com/ex/a/A.java",
        "package com.ex.a;\nclass A { Object o = new com.google.gson.Gson(); }\n",
        "b/src/main/java/com/ex/b/B.java", """
            package com.ex.b;
            class B {
              Object g = new com.google.gson.Gson();
              Object p = com.google.protobuf.ByteString.copyFromUtf8("x");
            }
            """);
    Dist.Run r = Dist.index(tree, tmp.resolve("1"), Map.of());
    // Provided scope still puts gson on a's own classpath.
    assertTrue(r.symbols("a/src/main/java/com/ex/a/A.java").stream()
        .anyMatch(s -> s.startsWith("jdt maven com.google.code.gson:gson 2.13.2 ")));
    List<String> b = r.symbols("b/src/main/java/com/ex/b/B.java");
    // No symbol in B mentions gson, because a provided dependency does not pass to b.
    assertTrue(b.stream().noneMatch(s -> s.contains("gson")), b.toString());
    assertTrue(b.stream().anyMatch(s -> s.startsWith("jdt maven com.google.protobuf:protobuf-java 4.32.1 ")),
        b.toString());
    // The unresolved coordinate is noted in status.json, yet the run still exits 0, since
    // Dist.index requires that.
    assertTrue(r.file("status.json").contains("com.ex:missing:1.0"), r.file("status.json"));
    // an offline failure is passing: the next run resolves again
    Dist.Run again = Dist.index(tree, tmp.resolve("1"), Map.of());
    // The earlier failure was not cached, so this second run in the same work directory resolves
    // again and stderr shows no "(cache)".
    assertFalse(again.err().contains("(cache)"), again.err());
  }
}
