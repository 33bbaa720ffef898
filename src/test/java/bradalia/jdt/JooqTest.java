/*
 * Checks that indexing a project regenerates jOOQ classes from Flyway SQL migrations or a
 * Liquibase changelog, types view columns from their SELECT, and binds application calls to the
 * generated members. Each test writes a small project with Dist.tree and runs Dist.index into its
 * own work folder. It then reads generated sources, rejected.sql, status.json and per-file symbol
 * lists from the returned run. The Gradle Flyway and Maven Liquibase cases share the SHOP source
 * and the checks in assertViewTypedAndCallsResolve. The Maven case then indexes again with codegen
 * off to show that the generated folder and its symbols are gone.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: jOOQ classes regenerated from Flyway or Liquibase, view column types inferred. */
class JooqTest {
  /**
   * JUnit gives each test a fresh folder; tests put tree, work and off folders under it so that
   * runs never read each other's output.
   */
  @TempDir Path tmp;

  /**
   * Prefix, relative to a run's output folder, of the sources generated for package
   * com.example.db; Tables.java, tables/ and Keys.java are resolved against it.
   */
  static final String GEN = "codegen/jooq/0/src/com/example/db/";
  /**
   * Full symbol expected for the getUserName() call in SHOP; its "codegen" package part marks a
   * generated member, unlike the jar-based Field#getName symbol checked in the MySQL test.
   */
  static final String VIEW_RECORD =
      "jdt maven codegen . com/example/db/tables/records/OrderViewRecord#getUserName().";

  /** Code using Tables.ORDERS.USER_ID and a String read from the view column user_name. */
  static final String SHOP = """
      package com.example.app;

      import com.example.db.Tables;
      import org.jooq.DSLContext;

      class Shop {
        int nameLength(DSLContext ctx, long id) {
          ctx.selectFrom(Tables.ORDERS).where(Tables.ORDERS.USER_ID.eq(id)).fetch();
          String name = ctx.selectFrom(Tables.ORDER_VIEW).fetchAny().getUserName();
          return name.length();
        }
      }
      """;

  /** The generated view column is a String, and the calls into the generated classes bind. */
  static void assertViewTypedAndCallsResolve(Dist.Run r) throws Exception {
    // Tables.java must exist before the finer checks, so a run where codegen never ran fails here
    // first.
    assertTrue(Files.exists(r.dir().resolve(GEN + "Tables.java")));
    // user_name is an alias of u.name, a VARCHAR(100), so a String type argument shows the column
    // type was traced through the view's SELECT and join.
    assertTrue(r.file(GEN + "tables/OrderView.java")
        .contains("TableField<OrderViewRecord, String> USER_NAME"));
    // Occurrence symbols of one source file in this run, as strings; the checks below match them
    // exactly, by substring or by suffix.
    List<String> syms = r.symbols("src/main/java/com/example/app/Shop.java");
    assertTrue(syms.contains(VIEW_RECORD), syms.toString());
    // USER_ID.eq(id) resolves into jOOQ's Field interface only if the generated ORDERS table
    // declares USER_ID.
    assertTrue(syms.stream().anyMatch(s -> s.contains("org/jooq/Field#eq(")), syms.toString());
    // length() binds only when getUserName() returns String, not Object
    assertTrue(syms.stream().anyMatch(s -> s.endsWith("java/lang/String#length().")),
        syms.toString());
  }

  /**
   * The migration's last statement, a partitioned table, is expected to be rejected while the
   * other tables and the view still generate, leaving the run marked partial.
   */
  @Test
  void gradleKotlinDslFlywayViewTypedFluentSettersAndRejectedStatementReported() throws Exception {
    // Arguments after the root are pairs of relative path and file content; the Kotlin-DSL build
    // sets isRecords and isFluentSetters, which the Users check depends on.
    Path tree = Dist.tree(tmp.resolve("tree"),
        "settings.gradle.kts", "rootProject.name = \"shop\"\n",
        "build.gradle.kts", """
            plugins { java; id("org.jooq.jooq-codegen-gradle") version "3.19.40" }
            repositories { mavenCentral() }
            dependencies { implementation("org.jooq:jooq:3.19.40") }
            jooq {
              configuration {
                generator {
                  database { name = "org.jooq.meta.postgres.PostgresDatabase" }
                  generate { isRecords = true; isFluentSetters = true }
                  target { packageName = "com.example.db" }
                }
              }
            }
            """,
        "src/main/java/com/example/app/Users.java", """
            package com.example.app;

            class Users {
              Object make() {
                return new com.example.db.tables.records.UsersRecord().setId(1L).setName("n");
              }
            }
            """,
        "src/main/resources/db/migration/V1__init.sql", """
            CREATE TABLE users (id BIGINT PRIMARY KEY, name VARCHAR(100) NOT NULL);
            CREATE TABLE orders (
              id BIGINT PRIMARY KEY,
              user_id BIGINT NOT NULL REFERENCES users (id)
            );
            CREATE VIEW order_view AS
              SELECT o.id, u.name AS user_name FROM orders o JOIN users u ON u.id = o.user_id;
            CREATE TABLE events (id BIGINT) PARTITION BY RANGE (id);
            """,
        "src/main/java/com/example/app/Shop.java", SHOP);
    // An empty environment map leaves codegen at its default, which the test expects to be on.
    Dist.Run r = Dist.index(tree, tmp.resolve("work"), Map.of());
    assertViewTypedAndCallsResolve(r);
    // setName binds only when the Kotlin-DSL flag isFluentSetters made setId return the record
    List<String> users = r.symbols("src/main/java/com/example/app/Users.java");
    // Prefix match, because the parameter part of setName's symbol follows the open parenthesis.
    assertTrue(users.stream().anyMatch(s -> s.startsWith(
        "jdt maven codegen . com/example/db/tables/records/UsersRecord#setName(")), users.toString());
    // The rejected statement is recorded verbatim, without its trailing semicolon, under
    // codegen/jooq/0.
    assertTrue(r.file("codegen/jooq/0/rejected.sql")
        .contains("CREATE TABLE events (id BIGINT) PARTITION BY RANGE (id)"));
    // status.json must show state partial and tie the rejection to its migration file and the
    // table name events.
    String status = r.file("status.json");
    assertTrue(status.contains("\"state\":\"partial\""), status);
    assertTrue(status.contains("\"source\":\"src/main/resources/db/migration/V1__init.sql\","
        + "\"table\":\"events\""), status);
  }

  /**
   * Both unnamed UNIQUE KEYs start with org_id, so a name taken from the first column would
   * collide; the second key is expected to be renamed org_id_2.
   */
  @Test
  void mysqlUnnamedUniqueKeysOnTheSameFirstColumnGetTheirOwnNames() throws Exception {
    Path tree = Dist.tree(tmp.resolve("tree"),
        "settings.gradle", "rootProject.name = 'shop'\n",
        "build.gradle", """
            plugins { id 'java'; id 'org.jooq.jooq-codegen-gradle' version '3.19.40' }
            dependencies { implementation 'org.jooq:jooq:3.19.40' }
            jooq {
              configuration {
                generator {
                  database { name = 'org.jooq.meta.mysql.MySQLDatabase' }
                  target { packageName = 'com.example.db' }
                }
              }
            }
            """,
        "src/main/resources/db/migration/V1__init.sql", """
            CREATE TABLE orgs (id BIGINT PRIMARY KEY);
            CREATE TABLE users (
              id BIGINT PRIMARY KEY,
              org_id BIGINT NOT NULL,
              email VARCHAR(100) NOT NULL,
              login VARCHAR(100) NOT NULL,
              UNIQUE KEY (org_id, email),
              UNIQUE KEY (org_id, login)
            );
            """,
        "src/main/java/com/example/app/Users.java", """
            package com.example.app;

            class Users {
              Object login() { return com.example.db.Tables.USERS.LOGIN.getName(); }
            }
            """);
    // Only the MySQL dialect and the two unique keys differ from the Flyway case; no view and no
    // fluent setters are involved.
    Dist.Run r = Dist.index(tree, tmp.resolve("work"), Map.of());
    String keys = r.file(GEN + "Keys.java");
    // Both names must appear in Keys.java, showing that the first key keeps the plain name and the
    // second gets the suffix.
    assertTrue(keys.contains("DSL.name(\"org_id\")") && keys.contains("DSL.name(\"org_id_2\")"), keys);
    // getName() binds only when Tables.USERS.LOGIN was generated
    assertTrue(r.symbols("src/main/java/com/example/app/Users.java")
        .contains("jdt maven org.jooq:jooq 3.19.40 org/jooq/Field#getName()."), r.docs().toString());
  }

  /**
   * Same view and SHOP code as the Flyway case, but the schema comes from a Liquibase XML
   * changelog and the build from a jooq-codegen-maven plugin with the H2 dialect.
   */
  @Test
  void mavenLiquibaseCreateViewTypedAndSwitchedOff() throws Exception {
    Path tree = Dist.tree(tmp.resolve("tree"),
        "pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>com.example</groupId>
              <artifactId>shop</artifactId>
              <version>1.0</version>
              <dependencies>
                <dependency>
                  <groupId>org.jooq</groupId>
                  <artifactId>jooq</artifactId>
                  <version>3.19.40</version>
                </dependency>
              </dependencies>
              <build>
                <plugins>
                  <plugin>
                    <groupId>org.jooq</groupId>
                    <artifactId>jooq-codegen-maven</artifactId>
                    <version>3.19.40</version>
                    <configuration>
                      <generator>
                        <database><name>org.jooq.meta.h2.H2Database</name></database>
                        <target><packageName>com.example.db</packageName></target>
                      </generator>
                    </configuration>
                  </plugin>
                </plugins>
              </build>
            </project>
            """,
        "src/main/resources/db/changelog/db.changelog-master.xml", """
            <databaseChangeLog xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog
                  http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd">
              <changeSet id="1" author="dev">
                <createTable tableName="users">
                  <column name="id" type="BIGINT"><constraints primaryKey="true"/></column>
                  <column name="name" type="VARCHAR(100)"/>
                </createTable>
                <createTable tableName="orders">
                  <column name="id" type="BIGINT"><constraints primaryKey="true"/></column>
                  <column name="user_id" type="BIGINT"/>
                </createTable>
                <createView viewName="order_view">SELECT o.id, u.name AS user_name
                  FROM orders o JOIN users u ON u.id = o.user_id</createView>
              </changeSet>
            </databaseChangeLog>
            """,
        "src/main/java/com/example/app/Shop.java", SHOP);
    // The createView body is the same SELECT as the Flyway view, so the same String type and
    // bindings are expected.
    assertViewTypedAndCallsResolve(Dist.index(tree, tmp.resolve("work"), Map.of()));

    // A second run into a separate folder sets BRADALIA_JOOQ_CODEGEN to off.
    Dist.Run off = Dist.index(tree, tmp.resolve("off"), Map.of("BRADALIA_JOOQ_CODEGEN", "off"));
    // With codegen off, no codegen/jooq folder is written at all.
    assertFalse(Files.exists(off.dir().resolve("codegen/jooq")));
    // Without generated classes the getUserName() call cannot carry the codegen symbol.
    assertFalse(off.symbols("src/main/java/com/example/app/Shop.java").contains(VIEW_RECORD));
  }
}
