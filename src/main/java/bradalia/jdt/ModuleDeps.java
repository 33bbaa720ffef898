package bradalia.jdt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.graph.Dependency;

/**
 * Dependency facts for one module, whether it comes from Maven or Gradle.
 */
final class ModuleDeps {
  boolean known; // false = không dựng được model của module
  boolean gradle; // module Gradle (không phải pom)
  final List<String> repoDeps = new ArrayList<>(); // module dir cùng repo
  final List<String> repoPlatforms = new ArrayList<>();
  final List<Dependency> external = new ArrayList<>();
  final List<Dependency> managed = new ArrayList<>();
  final List<String> boms = new ArrayList<>();
  final List<String> pendingPlatforms = new ArrayList<>();
  // repository khai báo trong module: {id, url}
  final List<String[]> repos = new ArrayList<>();

  /**
   * Index-aligned with external. Adding through addExternal keeps the two lists the same length.
   */
  final List<Boolean> exported = new ArrayList<>(); // song song với external: có export hay không
  void addExternal(Dependency d, boolean export) {
    external.add(d);
    exported.add(export);
  }
}
