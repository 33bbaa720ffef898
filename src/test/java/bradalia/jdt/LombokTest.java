/*
 * Runs LombokMain as a separate JVM over a project using @Data and @Builder, once with the Lombok
 * agent and once without. With the agent, calls in Use.java must bind to Lombok-generated getters,
 * setters and builder members, and their names must stay out of facts.jsonl. Without it,
 * LombokMain must still exit 0, print a stderr notice about the missing agent and leave those
 * members unresolved.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: LombokMain under the Lombok agent resolves calls to Lombok-generated members. */
class LombokTest {
  @TempDir Path tmp;

  /**
   * Symbol fragments of members that only Lombok creates; entries ending in "(" leave the
   * parameter part open, and the builder is nested as Order#OrderBuilder.
   */
  static final List<String> GENERATED = List.of("demo/Person#getName().", "demo/Person#setName(",
      "demo/Order#builder().", "demo/Order#OrderBuilder#qty(", "demo/Order#OrderBuilder#build().");

  @Test
  void agentResolvesGeneratedMembersAndWithoutItLombokMainRunsMain() throws Exception {
    Path tree = Dist.tree(tmp.resolve("tree"),
        "pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>demo</groupId><artifactId>demo</artifactId><version>1</version>
              <dependencies><dependency>
                <groupId>org.projectlombok</groupId><artifactId>lombok</artifactId>
                <version>1.18.48</version><scope>provided</scope>
              </dependency></dependencies>
            </project>""",
        "src/main/java/demo/Person.java", "package demo;\n@lombok.Data\nclass Person { String name; }\n",
        "src/main/java/demo/Order.java", "package demo;\n@lombok.Builder\nclass Order { int qty; }\n",
        "src/main/java/demo/Use.java", """
            package demo;
            class Use {
              String run(Person p) {
                p.setName("x");
                Order o = Order.builder().qty(2).build();
                return p.getName();
              }
            }
            """);

    // Same tree, separate out folders per run, so the plain run cannot read agent output.
    Dist.Run agent = lombokMain(tree, tmp.resolve("agent"), true);
    List<String> syms = agent.symbols("src/main/java/demo/Use.java");
    for (String g : GENERATED) {
      // Each symbol must start with the local repo prefix followed by the fragment.
      assertTrue(syms.stream().anyMatch(s -> s.startsWith("jdt maven repo:. . " + g)), g + " " + syms);
      // The part from the last '#', such as "#getName().", must not occur anywhere in facts.jsonl.
      assertFalse(agent.file("facts.jsonl").contains(g.substring(g.lastIndexOf('#'))), g);
    }

    Dist.Run plain = lombokMain(tree, tmp.resolve("plain"), false);
    // Without the agent, stderr must carry the notice text checked here, and the run still exits 0
    // because the helper asserts it.
    assertTrue(plain.err().contains("không có agent Lombok"), plain.err());
    List<String> unresolved = plain.symbols("src/main/java/demo/Use.java");
    // No symbol may contain a generated-member fragment, so none of those calls bound.
    for (String g : GENERATED)
      assertFalse(unresolved.stream().anyMatch(s -> s.contains(g)), g + " " + unresolved);
  }

  /** java [-javaagent:lombok.jar=ECJ] -cp dist/bradalia-java-indexer.jar bradalia.jdt.LombokMain … */
  private static Dist.Run lombokMain(Path tree, Path work, boolean agent) throws Exception {
    List<String> cmd = new ArrayList<>();
    // The Lombok jar path comes from the lombok.jar system property of the test JVM; the =ECJ
    // argument follows the agent path.
    if (agent) cmd.add("-javaagent:" + System.getProperty("lombok.jar") + "=ECJ");
    cmd.addAll(List.of("-cp", Dist.JAR.toString(), "bradalia.jdt.LombokMain", "--tree",
        tree.toString(), "--out", work.resolve("out").toString(), "--deps-cache",
        Dist.depsCache(work.resolve("deps")).toString(), "--offline"));
    // Runs the command with the out folder as working directory and no extra environment.
    Dist.Run r = Dist.java(work.resolve("out"), Map.of(), cmd);
    // Exit code 0 is asserted for both modes, so a failing run stops the test here with its
    // stderr.
    assertEquals(0, r.code(), r.err());
    return r;
  }
}
