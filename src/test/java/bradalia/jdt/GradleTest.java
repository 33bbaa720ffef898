/*
 * Writes small multi-project Gradle builds, one in the Groovy DSL and one in the Kotlin DSL with a
 * version catalog, indexes them offline through `Dist`, and checks the result. A run counts as
 * passing when status.json reports "complete" and each Java file's document holds a symbol
 * starting with every expected prefix. The prefixes show which artifact and version each call
 * resolved to, and `repo:<module>` marks a call into another project of the same build. Each
 * prefix ends at "(" so it matches a method whatever its overload disambiguator.
 */
package bradalia.jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: Gradle builds read as text into per-module dependencies, resolved offline. */
class GradleTest {
  @TempDir Path tmp;

  @Test
  void groovyDslBuildGivesLibraryAndProjectSymbols() throws Exception {
    // The settings file has a trailing comment and an include split over two lines. The gson
    // version comes from gradle.properties, the commons-lang3 version from an ext block, gson
    // reaches every project through allprojects, protobuf-java reaches both subprojects through
    // subprojects, and only core gets commons-lang3, through its project(':core') block.
    Path tree = Dist.tree(tmp.resolve("tree"),
        "settings.gradle", "rootProject.name = 'shop' // the root\ninclude 'app',\n        'core'\n",
        "gradle.properties", "gsonVersion=2.13.2\n",
        "build.gradle", """
            /* versions of the whole build */
            ext {
              langVersion = '3.17.0'
            }
            allprojects {
              repositories { maven { url 'https://repo.maven.apache.org/maven2' } }
              dependencies { implementation "com.google.code.gson:gson:$gsonVersion" }
            }
            subprojects {
              apply plugin: 'java'
              dependencies { implementation 'com.google.protobuf:protobuf-java:4.32.1' }
            }
            project(':core') {
              dependencies { api "org.apache.commons:commons-lang3:${langVersion}" }
            }
            """,
        "app/build.gradle", "dependencies {\n  implementation project(':core')\n}\n",
        "core/src/main/java/core/Names.java", """
            package core;
            public class Names {
              public static String cap(String s) { return org.apache.commons.lang3.StringUtils.capitalize(s); }
            }
            """,
        "app/src/main/java/app/App.java", """
            package app;
            public class App {
              String run() {
                return new com.google.gson.Gson().toJson(
                    core.Names.cap(com.google.protobuf.ByteString.copyFromUtf8("x").toStringUtf8()));
              }
            }
            """);
    // The tree lives in tmp/tree, and tmp itself is the work directory, so the output lands in
    // tmp/out.
    Dist.Run r = Dist.index(tree, tmp, Map.of());
    // Anything other than "complete" (for example a note about an unversioned dependency) fails
    // here, with stderr shown as the message.
    assertEquals("{\"state\":\"complete\"}", r.file("status.json").strip(), r.err());
    // A library symbol reads "jdt maven <group:artifact> <version> <descriptor>"; commons-lang3
    // 3.17.0 shows that ${langVersion} was read from the root ext block.
    refs(r, "core/src/main/java/core/Names.java",
        "jdt maven org.apache.commons:commons-lang3 3.17.0 org/apache/commons/lang3/StringUtils#capitalize(");
    // App declares only project(':core'), so gson and protobuf-java must come from allprojects and
    // subprojects, and Names#cap must resolve as "repo:core ." rather than as an external
    // artifact.
    refs(r, "app/src/main/java/app/App.java",
        "jdt maven com.google.code.gson:gson 2.13.2 com/google/gson/Gson#toJson(",
        "jdt maven com.google.protobuf:protobuf-java 4.32.1 com/google/protobuf/ByteString#copyFromUtf8(",
        "jdt maven repo:core . core/Names#cap(");
  }

  /** The catalog forms (bundle, version.ref, rich version), a platform project, `by project`. */
  @Test
  void kotlinDslBuildWithCatalogAndPlatform() throws Exception {
    // The Kotlin settings include three projects in one call. The catalog uses a module string
    // with version.ref, a group/name pair with version = { ref }, a rich version whose prefer
    // value is 3.17.0, a bundle with a trailing comma, and a plugin whose dashed name is reached
    // as libs.plugins.spot.less. The platform project reads protoVersion `by project` and gives it
    // only as a constraint, so lib's versionless protobuf-java and junit-jupiter-api need the
    // project platform and the BOM to get a version.
    Path tree = Dist.tree(tmp.resolve("tree"),
        "settings.gradle.kts", "rootProject.name = \"kshop\"\ninclude(\":platform\", \":lib\", \":app\")\n",
        "gradle.properties", "protoVersion=4.32.1\n",
        "gradle/libs.versions.toml", """
            # versions of the whole build
            [versions]
            gson = "2.13.2"
            lang = { strictly = "[3.0, 4.0[", prefer = "3.17.0" }

            [libraries]
            gson = { module = "com.google.code.gson:gson", version.ref = "gson" }
            commons-lang3 = { group = "org.apache.commons", name = "commons-lang3", version = { ref = "lang" } }

            [bundles]
            common = [
              "gson",
              "commons-lang3",
            ]

            [plugins]
            spot-less = { id = "com.diffplug.spotless", version.ref = "gson" }
            """,
        "platform/build.gradle.kts", """
            plugins { `java-platform` }
            val protoVersion: String by project
            dependencies {
              constraints { api("com.google.protobuf:protobuf-java:$protoVersion") }
            }
            """,
        "lib/build.gradle.kts", """
            plugins { alias(libs.plugins.spot.less) }
            dependencies {
              api(platform(project(":platform")))
              api(platform("org.junit:junit-bom:5.13.4"))
              api(libs.bundles.common)
              api("com.google.protobuf:protobuf-java")
              api("org.junit.jupiter:junit-jupiter-api")
            }
            """,
        "app/build.gradle.kts", "dependencies {\n  implementation(project(\":lib\"))\n}\n",
        "lib/src/main/java/lib/Codec.java", """
            package lib;
            public class Codec {
              public static com.google.protobuf.ByteString bytes(String s) {
                return com.google.protobuf.ByteString.copyFromUtf8(org.apache.commons.lang3.StringUtils.trim(s));
              }
            }
            """,
        "app/src/main/java/app/App.java", """
            package app;
            public class App {
              String run() { return new com.google.gson.Gson().toJson(lib.Codec.bytes(" x ").size()); }
            }
            """);
    // As in the Groovy DSL test, tmp is the work directory and the output lands in tmp/out.
    Dist.Run r = Dist.index(tree, tmp, Map.of());
    // Platforms of lib (project and BOM) give app its versions too: no NO_VERSION note.
    assertEquals("{\"state\":\"complete\"}", r.file("status.json").strip(), r.err());
    // protobuf-java 4.32.1 can only come from the platform's constraint, and commons-lang3 3.17.0
    // from the rich version's prefer value, reached through the bundle.
    refs(r, "lib/src/main/java/lib/Codec.java",
        "jdt maven com.google.protobuf:protobuf-java 4.32.1 com/google/protobuf/ByteString#copyFromUtf8(",
        "jdt maven org.apache.commons:commons-lang3 3.17.0 org/apache/commons/lang3/StringUtils#trim(");
    // App's only dependency is lib, so gson and protobuf-java reach it through lib's api
    // declarations; ByteString#size still carries 4.32.1, the version from lib's platform.
    refs(r, "app/src/main/java/app/App.java",
        "jdt maven com.google.code.gson:gson 2.13.2 com/google/gson/Gson#toJson(",
        "jdt maven com.google.protobuf:protobuf-java 4.32.1 com/google/protobuf/ByteString#size(",
        "jdt maven repo:lib . lib/Codec#bytes(");
  }

  /** Each prefix starts some symbol of the document. */
  private static void refs(Dist.Run r, String path, String... prefixes) throws Exception {
    // Definitions and references both count, and a prefix only has to match the start of one
    // symbol; on failure the message lists every symbol of the document.
    List<String> symbols = r.symbols(path);
    for (String p : prefixes)
      assertTrue(symbols.stream().anyMatch(s -> s.startsWith(p)), p + " not in " + symbols);
  }
}
