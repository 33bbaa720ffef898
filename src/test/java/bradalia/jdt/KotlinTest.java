/*
 * Checks Kotlin source analysis, Java calls into Kotlin and generation of a JPA static metamodel
 * for Java and Kotlin entities, each through a full index run. The tests build small Maven trees
 * from the POM template and run Dist.index with environment maps that switch features on or off.
 * They read stderr summaries, per-document occurrences, an unresolved-call file, generated
 * metamodel sources and status.json. The last part copies only the jar and a lib link into a bare
 * folder without kotlin/, and expects status.json to explain what is missing.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 (JPA metamodel), 11 (Kotlin phase) and the Kotlin half of 14, through dist/kotlin. */
class KotlinTest {
  @TempDir Path tmp;

  /**
   * Minimal POM whose %s is filled by formatted with dependency elements, or with nothing when the
   * project needs none.
   */
  static final String POM = """
      <project xmlns="http://maven.apache.org/POM/4.0.0">
        <modelVersion>4.0.0</modelVersion>
        <groupId>com.ex</groupId><artifactId>app</artifactId><version>1</version>
        <dependencies>%s</dependencies>
      </project>
      """;

  @Test
  void kotlinDefinitionsReferencesAndJavaCallsIntoKotlin() throws Exception {
    // Util.kt has a class, a top-level function, a lambda and one call to an undefined missing();
    // App.java calls the Greeter constructor, greet() and the file-level UtilKt.fn().
    Path tree = Dist.tree(tmp.resolve("tree"), "pom.xml", POM.formatted(""),
        "src/main/kotlin/com/ex/Util.kt", """
            package com.ex

            class Greeter(val name: String) {
              fun greet(): String = "hi " + name
            }

            fun fn(): Int {
              val f = { x: Int -> x + 1 }
              return f(Greeter("a").greet().length) + missing()
            }
            """,
        "src/main/java/com/ex/App.java", """
            package com.ex;

            class App {
              String run() {
                Greeter g = new Greeter("b");
                return g.greet() + UtilKt.fn();
              }
            }
            """);
    // BRADALIA_KOTLIN_UNRESOLVED names a file to which the run writes Kotlin call sites it could
    // not resolve, one per line.
    Path unresolved = tmp.resolve("kotlin-unresolved.txt");
    Dist.Run r = Dist.index(tree, tmp.resolve("on"),
        Map.of("BRADALIA_KOTLIN_UNRESOLVED", unresolved.toString()));
    // (?s) lets .* span lines; the stderr summary must read like "kotlin 1 file, N call site,
    // resolved P%, java.kotlin 3", where 3 is App's three calls into Kotlin.
    assertTrue(r.err().matches("(?s).*\nkotlin 1 file, \\d+ call site, resolved [\\d.]+%,"
        + " java.kotlin 3\\b.*"), r.err());

    // Symbol prefix for members declared in Util.kt; the file path becomes a dotted package-like
    // part.
    String kt = "kt maven repo . src.main.kotlin.com.ex.Util.kt#";
    List<Dist.Occ> util = r.docs().get("src/main/kotlin/com/ex/Util.kt");
    assertTrue(util != null, r.docs().keySet().toString());
    // Occurrences with roles 1 are treated as definitions and roles 0 as references in the checks
    // that follow.
    List<String> defs = util.stream().filter(o -> o.roles() == 1).map(Dist.Occ::symbol).toList();
    // The constructor, greet and fn must each be defined, with "(+" right after the name.
    for (String m : List.of("`<init>`", "greet", "fn"))
      assertTrue(defs.stream().anyMatch(s -> s.startsWith(kt + m + "(+")), m + " in " + defs);
    List<String> refs = util.stream().filter(o -> o.roles() == 0).map(Dist.Occ::symbol).toList();
    // Calling the lambda f is indexed as a reference to Function1.invoke from the Kotlin standard
    // library.
    assertTrue(refs.contains("kt maven kotlin-stdlib . kotlin/Function1#invoke()."), refs.toString());
    assertTrue(refs.stream().anyMatch(s -> s.startsWith(kt + "greet(+")), refs.toString());

    // App's three calls into Kotlin carry the Kotlin definitions' symbols, not JDT's.
    List<Dist.Occ> app = r.docs().get("src/main/java/com/ex/App.java").stream()
        .filter(o -> o.roles() == 0).toList();
    // Exactly three Java references: new Greeter, g.greet() and UtilKt.fn().
    assertEquals(3, app.size(), app.toString());
    assertTrue(app.stream().allMatch(o -> defs.contains(o.symbol())), app + " vs " + defs);

    List<String> misses = Files.readAllLines(unresolved);
    assertEquals(1, misses.size(), misses.toString());
    assertTrue(misses.get(0).startsWith("src/main/kotlin/com/ex/Util.kt:9:"), misses.toString());

    // With BRADALIA_KOTLIN_ANALYSIS off, only the Java file gets a document and stderr has no
    // kotlin summary line.
    Dist.Run off = Dist.index(tree, tmp.resolve("off"), Map.of("BRADALIA_KOTLIN_ANALYSIS", "off"));
    assertEquals(List.of("src/main/java/com/ex/App.java"), List.copyOf(off.docs().keySet()));
    assertFalse(off.err().contains("\nkotlin "), off.err());
  }

  /**
   * Entities come in both languages, and each language also has a generic mapped superclass; Query
   * uses the generated Order_ and Person_ classes.
   */
  @Test
  void jpaMetamodelOfJavaAndKotlinEntities() throws Exception {
    Path tree = Dist.tree(tmp.resolve("tree"), "pom.xml", POM.formatted("""
            <dependency><groupId>jakarta.persistence</groupId>
              <artifactId>jakarta.persistence-api</artifactId><version>3.2.0</version></dependency>
            """),
        "src/main/java/com/ex/Order.java", """
            package com.ex;

            import jakarta.persistence.*;

            @Entity
            public class Order {
              @Id Long id;
              String customerName;
            }
            """,
        "src/main/kotlin/com/ex/Person.kt", """
            package com.ex

            import jakarta.persistence.*

            @Entity
            class Person(@Id var id: Long = 0, var age: Int = 0)

            @MappedSuperclass
            abstract class KBase<K : Comparable<K>> { var key: K? = null }
            """,
        "src/main/java/com/ex/Base.java", """
            package com.ex;

            @jakarta.persistence.MappedSuperclass
            public abstract class Base<ID extends java.io.Serializable> { ID id; }
            """,
        "src/main/java/com/ex/Query.java", """
            package com.ex;

            class Query {
              Object[] fields() {
                return new Object[] {new Order_() {}, new Person_() {},
                    Order_.customerName.getName(), Person_.age};
              }
            }
            """);
    // Generated metamodel sources land under codegen/jpa in the package folders of the entities.
    Dist.Run r = Dist.index(tree, tmp.resolve("on"), Map.of());
    Path jpa = r.dir().resolve("codegen/jpa/com/ex");
    assertTrue(Files.readString(jpa.resolve("Order_.java")).contains(" customerName;"));
    assertTrue(Files.readString(jpa.resolve("Person_.java")).contains(" age;"));
    // A type variable of a generic mapped superclass becomes its bound: Base_ is not generic.
    assertTrue(Files.readString(jpa.resolve("Base_.java"))
        .contains("SingularAttribute<com.ex.Base, java.io.Serializable> id;"));
    // KBase's K is bounded by Comparable<K>, so the bound is written with Object for the
    // self-reference: Comparable<Object>.
    assertTrue(Files.readString(jpa.resolve("KBase_.java"))
        .contains("SingularAttribute<com.ex.KBase, java.lang.Comparable<java.lang.Object>> key;"));
    // new Order_() {} and new Person_() {} must resolve to generated constructors, and getName()
    // to the Attribute interface from the jakarta jar.
    List<String> q = r.symbols("src/main/java/com/ex/Query.java");
    for (String s : List.of("jdt maven codegen . com/ex/Order_#`<init>`().",
        "jdt maven codegen . com/ex/Person_#`<init>`().",
        "jdt maven jakarta.persistence:jakarta.persistence-api 3.2.0"
            + " jakarta/persistence/metamodel/Attribute#getName()."))
      assertTrue(q.contains(s), s + " in " + q);

    // Both the metamodel and Kotlin analysis are off in this run.
    Dist.Run off = Dist.index(tree, tmp.resolve("off"),
        Map.of("BRADALIA_JPA_METAMODEL", "off", "BRADALIA_KOTLIN_ANALYSIS", "off"));
    assertFalse(Files.exists(off.dir().resolve("codegen/jpa")));
    // Without Order_ and Person_, no Query symbol may point at generated code or into the jakarta
    // API.
    assertTrue(off.symbols("src/main/java/com/ex/Query.java").stream()
        .noneMatch(s -> s.contains("codegen") || s.contains("jakarta")), off.err());

    // A dist without kotlin/ names the build that lays it out.
    Path bare = Files.createDirectories(tmp.resolve("bare"));
    // The bare dist holds the jar and a link to the real lib folder but no kotlin folder.
    Path jar = Files.copy(Dist.JAR, bare.resolve("bradalia-java-indexer.jar"));
    Files.createSymbolicLink(bare.resolve("lib"), Dist.DIST.resolve("lib"));
    String status = Dist.index(jar, tree, tmp.resolve("none"), Map.of()).file("status.json");
    // Both hints name the missing dist/kotlin folder and the mvn -B package command, one for the
    // Kotlin file count and one for the JPA metamodel.
    for (String hint : List.of("1 file Kotlin nhưng thiếu dist/kotlin (build lại bằng mvn -B package)",
        "JPA metamodel: thiếu dist/kotlin (build lại bằng mvn -B package)"))
      assertTrue(status.contains(hint), status);
  }
}
