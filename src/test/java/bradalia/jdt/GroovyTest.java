/*
 * Indexes Maven trees that mix Groovy and Java and checks two things: Java calls into Groovy
 * classes must bind through generated Java stubs, and Groovy sources are translated to Java text.
 * Each indexer run goes through the local `index` helper, which sets BRADALIA_JDT_UNRESOLVED and
 * requires the unbound-call file it names to be empty. The checks cover the stub under
 * codegen/groovy, stderr summary lines, status.json notes and transpiled.jsonl. The last test runs
 * the `GroovyJava` entry point directly, once over a whole tree and once on a single file printed
 * to stdout.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 (Groovy stubs) and 10 (Groovy to Java). */
class GroovyTest {
  @TempDir Path tmp;

  /**
   * Relative to the tree root; it is also the path that transpiled.jsonl is expected to report for
   * Greeter.
   */
  static final String GREETER = "src/main/groovy/com/ex/Greeter.groovy";

  /** A Maven tree: Greeter.groovy, and App.java calling into it. */
  private Path tree() throws Exception {
    // Greeter declares a property and a default argument, so setName and the one-argument greet
    // exist only in generated code. App uses Greeter four times: the constructor, setName, greet()
    // and greet("x").
    return Dist.tree(tmp.resolve("tree"),
        "pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>com.ex</groupId><artifactId>app</artifactId><version>1</version>
              <dependencies><dependency><groupId>org.apache.groovy</groupId>
                <artifactId>groovy</artifactId><version>4.0.28</version></dependency></dependencies>
            </project>
            """,
        GREETER, """
            package com.ex
            class Greeter {
              String name
              String greet(String greeting = "Hello") {
                def up = { s -> s.toUpperCase() }
                return up(greeting) + " " + name
              }
            }
            """,
        "src/main/java/com/ex/App.java", """
            package com.ex;
            class App {
              String run() {
                Greeter g = new Greeter();
                g.setName("a");
                g.greet();
                return g.greet("x");
              }
            }
            """);
  }

  /** Indexes with BRADALIA_JDT_UNRESOLVED set (plus env); returns the run and that file. */
  private Dist.Run index(Path tree, Map<String, String> env) throws Exception {
    // The file name is fixed under tmp and the work directory is tmp/work, so each test uses its
    // own TempDir and runs once through this helper.
    Path unresolved = tmp.resolve("unresolved.txt");
    Map<String, String> e = new HashMap<>(env);
    e.put("BRADALIA_JDT_UNRESOLVED", unresolved.toString());
    Dist.Run r = Dist.index(tree, tmp.resolve("work"), e);
    // Files.readString throws if the indexer did not create the file, so this also checks that the
    // file was written; any line in it means a call in App did not bind.
    assertEquals("", Files.readString(unresolved), "App's calls into the stub must bind");
    return r;
  }

  @Test
  void javaCallsBindThroughStubsAndGroovyIsTranspiled() throws Exception {
    // With no extra environment, stub generation and translation to Java both run.
    Dist.Run r = index(tree(), Map.of());
    assertTrue(Files.readString(r.dir().resolve("codegen/groovy/com/ex/Greeter.java"))
        .contains("greet(java.lang.String greeting)"));
    // The summary line counts Groovy files, stubs and files translated to Java; `index` already
    // failed the test on a nonzero exit, so stderr holds a finished run.
    assertTrue(r.err().contains("groovy: 1 file, 1 stub; 1/1 file chuyển sang Java"), r.err());
    // Only a "4 call site" count is required here; the rest of that log line is not checked.
    assertTrue(r.err().contains("4 call site"), r.err());
    // The stub binds but is foreign: no document, and no symbol of it in App's document.
    assertEquals(List.of("src/main/java/com/ex/App.java"), List.copyOf(r.docs().keySet()));
    // The stub lets App bind, yet no Greeter symbol is written into App's document.
    assertFalse(r.symbols("src/main/java/com/ex/App.java").stream()
        .anyMatch(s -> s.contains("Greeter")), r.docs().toString());
    // One JSON object per translated file, with "path" (relative to the tree) followed by "text".
    List<String> lines = r.file("transpiled.jsonl").lines().toList();
    assertEquals(1, lines.size());
    assertTrue(lines.get(0).startsWith("{\"path\":\"" + GREETER + "\",\"text\":\""), lines.get(0));
    assertTrue(lines.get(0).contains("public class Greeter"), lines.get(0));
  }

  @Test
  void badGroovyFilesFailAloneTestTreesAreSkippedAndOffStopsTranspiling() throws Exception {
    // tree() writes the base files under tmp/tree and returns that root, and the extra files are
    // added beside them. Broken has a syntax error and dup/Greeter repeats a class name, so both
    // fail. The src/test and buildSrc files must be left out, because only three files are counted
    // below.
    Path tree = Dist.tree(tree(),
        "src/main/groovy/com/ex/Broken.groovy", "package com.ex\nclass Broken {\n  def x( {\n}\n",
        // same class name as Greeter.groovy, sorted after it: the later file fails
        "src/main/groovy/com/ex/dup/Greeter.groovy", "package com.ex\nclass Greeter { int n }\n",
        "src/test/groovy/com/ex/GreeterSpec.groovy", "package com.ex\nclass GreeterSpec {}\n",
        "buildSrc/src/main/groovy/Plug.groovy", "class Plug {}\n");
    // "off" turns off only translation to Java; stubs are still made.
    Dist.Run r = index(tree, Map.of("BRADALIA_GROOVY_JAVA", "off"));
    // The trailing newline pins the end of the line, so nothing more, such as a translation count,
    // may follow on it.
    assertTrue(r.err().contains("groovy: 3 file, 1 stub, 2 file không đọc được\n"), r.err());
    // Greeter's stub is still written even though two other files in the same package failed.
    assertTrue(Files.readString(r.dir().resolve("codegen/groovy/com/ex/Greeter.java"))
        .contains("greet(java.lang.String greeting)"));
    // The failed files are also noted in status.json.
    assertTrue(r.file("status.json").contains("stub Groovy: 2/3 file không đọc được"),
        r.file("status.json"));
    // With translation off, no transpiled.jsonl is written at all.
    assertFalse(Files.exists(r.dir().resolve("transpiled.jsonl")));
  }

  @Test
  void groovyJavaCommandWritesTreeAndPrintsFiles() throws Exception {
    // Color and Util give Tool's code Java types to look up; Util uses the C-style array form in
    // `names[]` and `parts[]`. Tool covers an annotation with a default value, script-style
    // println, list and spread-map literals, an exclusive range, multiple assignment both as a
    // declaration and on existing variables, and a closure.
    Path tree = Dist.tree(tree(),
        "src/main/java/com/ex/Color.java", "package com.ex;\npublic enum Color { RED }\n",
        "src/main/java/com/ex/Util.java", """
            package com.ex;
            public class Util {
              public String names[];
              public static String join(String parts[]) { return ""; }
            }
            """,
        "src/main/groovy/com/ex/Tool.groovy", """
            package com.ex
            @interface Tag { String value() default "none" }
            class Tool {
              String getLabel() { "L" }
              static void main(String[] args) { println "hi" }
              void run(int n) {
                def xs = [1, null]
                def m = [*: [a: 1], b: null]
                for (i in 0..<n) xs.add(i)
                def (String s, int t) = ["x", 3]
                (s, t) = ["y", 4]
                ["q"].each { label -> println label }
                def c = Color.RED
                def j = Util.join("a", "b")
                def u = new Util().names
              }
            }
            """);
    String cp = Dist.JAR + ":" + Dist.DIST.resolve("lib") + "/*";
    Path out = tmp.resolve("out");
    // The child is started with no BRADALIA_ variables at all; given --tree and an output
    // directory, GroovyJava writes transpiled.jsonl there, and out is recorded as the Run's
    // directory.
    Dist.Run r = Dist.java(out, Map.of(),
        List.of("-cp", cp, "bradalia.jdt.GroovyJava", "--tree", tree.toString(), out.toString()));
    assertEquals(0, r.code(), r.err());
    List<String> lines = r.file("transpiled.jsonl").lines().toList();
    // Greeter's line must come first and Tool's second, so the two files are expected in path
    // order.
    assertEquals(2, lines.size());
    assertTrue(lines.get(0).startsWith("{\"path\":\"" + GREETER + "\""), lines.get(0));
    // Groovy's meaning is kept, and the Java types come from the tree's Java signatures.
    String tool = com.google.gson.JsonParser.parseString(lines.get(1)).getAsJsonObject()
        .get("text").getAsString();
    // The expected Java fragments show a println taking its receiver (Tool.class in static main,
    // this in the closure), IntRange(true, false, 0, n) for 0..<n, and the temporaries __t0 and
    // __t1 that hold the right-hand lists of the two multiple assignments. Declared types come
    // from the Java sources: com.ex.Color, java.lang.String from join's return type, and
    // java.lang.String[] from the `names[]` field.
    for (String java : List.of("@interface Tag { String value() default \"none\"; }",
        "DefaultGroovyMethods.println(Tool.class, \"hi\")",
        "var xs = new java.util.ArrayList<>(java.util.Arrays.asList(1, null));",
        "var m = org.codehaus.groovy.runtime.ScriptBytecodeAdapter.createMap(new Object[]{"
            + "org.codehaus.groovy.runtime.ScriptBytecodeAdapter.spreadMap(",
        "new groovy.lang.IntRange(true, false, 0, n)",
        "String s = (String) __t0.get(0); int t = (int) __t0.get(1);",
        "s = __t1.get(0); t = __t1.get(1);",
        "DefaultGroovyMethods.println(this, label)",
        "com.ex.Color c = Color.RED;",
        "java.lang.String j = Util.join(\"a\", \"b\");",
        "java.lang.String[] u = new Util().names;"))
      assertTrue(tool.contains(java), java + " in " + tool);
    // With just a file argument and no --tree, GroovyJava prints the translation to stdout.
    r = Dist.java(out, Map.of(),
        List.of("-cp", cp, "bradalia.jdt.GroovyJava", tree.resolve(GREETER).toString()));
    assertEquals(0, r.code(), r.err());
    assertTrue(r.out().contains("public class Greeter"), r.out());
    // The default argument becomes a separate no-argument overload that passes "Hello" on to
    // greet(String).
    assertTrue(r.out().contains("public String greet() { return greet(\"Hello\"); }"), r.out());
  }
}
