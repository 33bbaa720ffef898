package bradalia.jdt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Version catalog của Gradle: `gradle/<tên>.versions.toml` hoặc `versionCatalogs { }` trong settings.
///
/// Khóa của `libraries`, `bundles`, `plugins` đã qua [#norm]; khóa của `versions` giữ nguyên.
final class VersionCatalog {

  final String name;
  final Map<String, String> versions = new LinkedHashMap<>();        // "spring-boot" → "3.2.0"
  final Map<String, String> libraries = new LinkedHashMap<>();       // alias → "g:a:v" (v có thể rỗng)
  final Map<String, List<String>> bundles = new LinkedHashMap<>();   // alias → các alias thư viện
  final Map<String, String[]> plugins = new LinkedHashMap<>();       // alias → {id, phiên bản hay null}

  VersionCatalog(String name) { this.name = name; }

  /// Alias → tên accessor: `-`, `_` thành `.` như Gradle (`spring-boot-starter` → `spring.boot.starter`).
  static String norm(String alias) {
    return alias.replace('-', '.').replace('_', '.');
  }

  /// Đọc `libs.versions.toml`; tệp không đọc được cho catalog rỗng.
  static VersionCatalog parse(String name, Path toml) {
    VersionCatalog c = new VersionCatalog(name);
    String src;
    try { src = Files.readString(toml); }
    catch (Exception e) { return c; }
    // {bảng, khóa, giá trị} theo thứ tự trong tệp
    List<String[]> entries = new ArrayList<>();
    String table = "";
    for (String line : lines(src)) {
      // `[table]` header; `[[...]]` too, and its entries are passed over like any other table.
      if (line.startsWith("[")) { table = line.replaceAll("^\\[+|\\]+$", "").strip(); continue; }
      int eq = eq(line);
      if (eq < 0) continue;
      entries.add(new String[]{ table, unquote(line.substring(0, eq)), line.substring(eq + 1).strip() });
    }
    // [versions] trước: `version.ref` ở bảng khác tra nó, dù bảng nằm trước hay sau.
    for (String[] e : entries) {
      if (!e[0].equals("versions")) continue;
      String v = c.version(flat("version", e[2]));
      if (v != null) c.versions.put(e[1], v);
    }
    for (String[] e : entries) {
      Map<String, String> t = flat("", e[2]);
      switch (e[0]) {
        case "libraries" -> {
          String coord = t.get("");
          if (coord != null) {
            // Appending `:` turns `g:a` into three fields with an empty version.
            if (coord.split(":", -1).length == 2) coord += ":";
          } else {
            String module = t.get("module");
            if (module == null && t.get("group") != null && t.get("name") != null) module = t.get("group") + ":" + t.get("name");
            if (module == null) continue;
            String v = c.version(t);
            coord = module + ":" + (v == null ? "" : v);
          }
          if (coord.split(":", -1).length == 3) c.libraries.put(norm(e[1]), coord);
        }
        case "bundles" -> {
          String v = e[2];
          if (!v.startsWith("[") || !v.endsWith("]")) continue;
          List<String> libs = new ArrayList<>();
          for (String x : GroovyText.splitTopLevel(v.substring(1, v.length() - 1), ','))
            if (!x.isEmpty()) libs.add(norm(unquote(x)));     // dấu `,` cuối mảng cho mẩu rỗng
          c.bundles.put(norm(e[1]), libs);
        }
        case "plugins" -> {
          String s = t.get("");
          if (s != null) {
            int colon = s.indexOf(':');
            c.plugins.put(norm(e[1]), colon < 0 ? new String[]{ s, null }
                                                : new String[]{ s.substring(0, colon), s.substring(colon + 1) });
          } else if (t.get("id") != null) c.plugins.put(norm(e[1]), new String[]{ t.get("id"), c.version(t) });
        }
        default -> {}
      }
    }
    return c;
  }

  /// Phiên bản trong bảng đã trải phẳng: `version.ref` (tra [versions]), `version`,
  /// rồi `version.prefer|strictly|require` (`prefer` trước: `strictly`/`require` có thể là khoảng
  /// như `[1.0, 2.0[`); null nếu không có.
  private String version(Map<String, String> t) {
    if (t.containsKey("version.ref")) return versions.get(t.get("version.ref"));
    for (String k : List.of("version", "version.prefer", "version.strictly", "version.require"))
      if (t.get(k) != null) return t.get(k);
    return null;
  }

  /// Giá trị TOML trải phẳng theo khóa có chấm: `{ a = "x", b = { c = "y" } }` → `a`, `b.c`.
  /// Giá trị không phải bảng nằm ở chính `key`.
  private static Map<String, String> flat(String key, String v) {
    Map<String, String> out = new HashMap<>();
    flat(key, v.strip(), out);
    return out;
  }

  private static void flat(String key, String v, Map<String, String> out) {
    if (v.startsWith("{") && v.endsWith("}")) {
      for (String kv : GroovyText.splitTopLevel(v.substring(1, v.length() - 1), ',')) {
        int eq = eq(kv);
        if (eq < 0) continue;
        String k = unquote(kv.substring(0, eq));
        flat(key.isEmpty() ? k : key + "." + k, kv.substring(eq + 1).strip(), out);
      }
      return;
    }
    out.put(key, unquote(v));
  }

  /// Dòng logic của tệp TOML: bỏ comment `#`, nối các dòng còn trong `[ ]`/`{ }`.
  private static List<String> lines(String src) {
    List<String> out = new ArrayList<>();
    StringBuilder b = new StringBuilder();
    int depth = 0;
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      if (c == '"' || c == '\'') {
        int j = GroovyText.skipString(src, i);
        b.append(src, i, j);
        i = j - 1;
        continue;
      }
      if (c == '#') {
        int nl = src.indexOf('\n', i);
        if (nl < 0) break;
        i = nl - 1;
        continue;
      }
      if (c == '[' || c == '{') depth++;
      else if ((c == ']' || c == '}') && depth > 0) depth--;
      if (c == '\n' && depth == 0) {
        if (!b.toString().isBlank()) out.add(b.toString().strip());
        b.setLength(0);
      } else b.append(c);
    }
    if (!b.toString().isBlank()) out.add(b.toString().strip());
    return out;
  }

  /// Vị trí dấu `=` đầu tiên ngoài chuỗi; -1 nếu không có.
  private static int eq(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\'') i = GroovyText.skipString(s, i) - 1;
      else if (c == '=') return i;
    }
    return -1;
  }

  /// Bỏ nháy quanh chuỗi TOML; không phải chuỗi thì giữ nguyên (đã trim).
  private static String unquote(String s) {
    String t = s.strip();
    String[] lit = GroovyText.literal(t);
    return lit == null ? t : lit[0];
  }
}
