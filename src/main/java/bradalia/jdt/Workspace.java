package bradalia.jdt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Các module của cây: mỗi file Java thuộc module có thư mục dài nhất chứa nó; file ngoài mọi
 * module thuộc module gốc "".
 */
final class Workspace {
  /** Ordered by dir, so modules are indexed in a stable order. */
  final TreeMap<String, Module> modules = new TreeMap<>(); // module dir -> module
  final Map<String, String> rootModule = new TreeMap<>(); // gốc nguồn -> module dir ("" = gốc)

  static final class Module {
    final String dir;
    final List<String> files = new ArrayList<>(); // file Java của module, đã sắp xếp
    final List<String> roots = new ArrayList<>(); // gốc nguồn khác nhau, theo thứ tự gặp

    Module(String dir) {
      this.dir = dir;
    }

    /** The tree-root module is written as ".", as Symbols does. */
    String name() {
      return dir.isEmpty() ? "." : dir;
    }
  }

  /** Thư mục cha của một đường dẫn tương đối; "" khi không có '/'. */
  static String parent(String rel) {
    int i = rel.lastIndexOf('/');
    return i < 0 ? "" : rel.substring(0, i);
  }

  /**
   * Each file goes to the longest module dir it lies under. A "" dir matches every file. A file
   * that no listed dir matches goes to a "" module made on demand. For example, with dirs "app"
   * and "app/web", the file "app/web/A.java" goes to "app/web".
   */
  static Workspace build(SourceTree st, Collection<String> moduleDirs) {
    Workspace ws = new Workspace();
    for (String d : moduleDirs) ws.modules.put(d, new Module(d));
    // st.javaFiles is sorted, so each module's files stay sorted.
    for (String f : st.javaFiles) {
      String best = null;
      for (String d : moduleDirs) {
        // "/" is appended so that module "app" does not take "app2/...".
        if ((d.isEmpty() || f.startsWith(d + "/")) && (best == null || d.length() > best.length()))
          best = d;
      }
      // Module dirs not in moduleDirs are created here, and only "" can be one of them.
      Module m = ws.modules.computeIfAbsent(best == null ? "" : best, Module::new);
      m.files.add(f);
      String root = st.rootOf.get(f);
      // A file whose package disagrees with its path has no root and adds none.
      if (root != null && !m.roots.contains(root)) m.roots.add(root);
      // A source root shared by several modules stays with the module of the first file, in sorted
      // order, that has it.
      if (root != null) ws.rootModule.putIfAbsent(root, m.dir);
    }
    return ws;
  }

  /** Gốc nguồn của mọi module, không trùng, theo thứ tự module. */
  List<String> allRoots() {
    // Modules come in dir order, and a root seen twice keeps its first place.
    LinkedHashSet<String> r = new LinkedHashSet<>();
    for (Module m : modules.values()) r.addAll(m.roots);
    return new ArrayList<>(r);
  }
}
