package bradalia.jdt;

import java.util.ArrayList;
import java.util.List;

/// Cắt văn bản script Gradle (Groovy DSL lẫn Kotlin DSL): câu lệnh, khối `{ }`, đối số, chuỗi.
///
/// Không phải parser: chỉ biết chuỗi, ngoặc và xuống dòng.
final class GroovyText {

  private GroovyText() {}

  /// Một câu lệnh: `head` đã cắt các khối `{ }` tầng trên, `closures` là thân các khối đó.
  record Stmt(String head, List<String> closures) {}

  /// Câu lệnh tầng trên của `src`: hết ở `;` hay xuống dòng, ngoài chuỗi và ngoặc.
  static List<Stmt> statements(String src) {
    List<Stmt> out = new ArrayList<>();
    StringBuilder head = new StringBuilder();
    List<String> closures = new ArrayList<>();
    // `open` is the start of the body of the top-level `{` being read, -1 outside one.
    int depth = 0, open = -1, start = 0;
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      if (c == '\'' || c == '"') {
        int j = skipString(src, i);
        if (open < 0) head.append(src, i, j);
        i = j - 1;
      } else if (c == '(' || c == '[' || c == '{') {
        // Only a `{` outside every bracket opens a closure; one inside `( )` stays in the head.
        if (depth == 0 && c == '{') open = i + 1;
        else if (open < 0) head.append(c);
        depth++;
      } else if (c == ')' || c == ']' || c == '}') {
        if (depth > 0) depth--;
        if (depth == 0 && open >= 0) { closures.add(src.substring(open, i)); open = -1; }
        else if (open < 0) head.append(c);
      } else if (depth == 0 && (c == ';' || c == '\n')) {
        // xuống dòng giữa biểu thức chưa xong: vẫn cùng câu lệnh
        if (c == '\n' && continues(src, start, i)) { head.append(c); continue; }
        String h = head.toString().strip();
        if (!h.isEmpty() || !closures.isEmpty()) out.add(new Stmt(h, closures));
        head.setLength(0);
        closures = new ArrayList<>();
        start = i + 1;
      } else if (open < 0) head.append(c);
    }
    String h = head.toString().strip();
    if (!h.isEmpty() || !closures.isEmpty()) out.add(new Stmt(h, closures));
    return out;
  }

  /// Xuống dòng ở `nl` không kết thúc câu lệnh bắt đầu ở `start`.
  private static boolean continues(String src, int start, int nl) {
    String before = src.substring(start, nl).stripTrailing();
    for (String end : List.of(",", "+", "=", ".", "&&", "||", "?:"))
      if (before.endsWith(end)) return true;
    int a = nl + 1;
    while (a < src.length() && Character.isWhitespace(src.charAt(a))) a++;
    // A chained call on the next line (`.versionRef("x")`, `?.let`) continues the statement.
    if (a + 1 < src.length() && src.charAt(a) == '.' && Character.isJavaIdentifierStart(src.charAt(a + 1))) return true;
    for (String lead : List.of("?.", "?:", "&&", "||"))
      if (src.startsWith(lead, a)) return true;
    return false;
  }

  /// Bỏ `//…` và `/*…*/` ngoài chuỗi; giữ các dấu xuống dòng để mẫu neo theo dòng vẫn đúng.
  static String stripComments(String src) {
    StringBuilder b = new StringBuilder(src.length());
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      if (c == '\'' || c == '"') {
        // Strings are copied whole, so `'https://…'` is never taken for a comment.
        int j = skipString(src, i);
        b.append(src, i, j);
        i = j - 1;
      } else if (src.startsWith("//", i)) {
        int nl = src.indexOf('\n', i);
        if (nl < 0) break;
        i = nl - 1;
      } else if (src.startsWith("/*", i)) {
        int end = src.indexOf("*/", i + 2);
        end = end < 0 ? src.length() : end + 2;
        // Một khối comment thành một dấu cách, cộng các dòng nó chiếm.
        b.append(' ');
        for (int k = i; k < end; k++) if (src.charAt(k) == '\n') b.append('\n');
        i = end - 1;
      } else b.append(c);
    }
    return b.toString();
  }

  /// Tách ở `sep` ngoài chuỗi và ngoặc; mỗi mẩu đã trim. Chuỗi rỗng → danh sách rỗng.
  static List<String> splitTopLevel(String s, char sep) {
    List<String> out = new ArrayList<>();
    if (s.isBlank()) return out;
    int depth = 0, start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"') i = skipString(s, i) - 1;
      else if (c == '(' || c == '[' || c == '{') depth++;
      else if (c == ')' || c == ']' || c == '}') { if (depth > 0) depth--; }
      else if (c == sep && depth == 0) { out.add(s.substring(start, i).strip()); start = i + 1; }
    }
    out.add(s.substring(start).strip());
    return out;
  }

  /// Bỏ các cặp `( )` bọc trọn biểu thức: `((x))` → `x`; `(a) + (b)` giữ nguyên.
  static String unwrapParens(String s) {
    String t = s.strip();
    while (t.startsWith("(") && closing(t) == t.length() - 1) t = t.substring(1, t.length() - 1).strip();
    return t;
  }

  /// Vị trí ngoặc đóng khớp với ngoặc mở ở đầu `s`, bỏ qua chuỗi; -1 nếu không có.
  private static int closing(String s) {
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"') i = skipString(s, i) - 1;
      else if (c == '(' || c == '[' || c == '{') depth++;
      else if ((c == ')' || c == ']' || c == '}') && --depth == 0) return i;
    }
    return -1;
  }

  /// `s.charAt(i)` là dấu nháy: vị trí ngay sau nháy đóng; chuỗi không đóng → `s.length()`.
  /// Biết `\` escape, `'''`/`"""`, và `${…}` (ngoặc, chuỗi lồng) trong nháy kép.
  static int skipString(String s, int i) {
    char q = s.charAt(i);
    String close = String.valueOf(q).repeat(3);
    if (!s.startsWith(close, i)) close = String.valueOf(q);
    int j = i + close.length();
    while (j < s.length()) {
      char c = s.charAt(j);
      if (c == '\\') j += 2;
      else if (q == '"' && c == '$' && j + 1 < s.length() && s.charAt(j + 1) == '{') j = skipInterpolation(s, j + 1);
      else if (s.startsWith(close, j)) return j + close.length();
      else j++;
    }
    return s.length();
  }

  /// `s.charAt(i)` là `{` của `${`: vị trí sau `}` khớp cặp.
  private static int skipInterpolation(String s, int i) {
    int depth = 0;
    for (int j = i; j < s.length(); j++) {
      char c = s.charAt(j);
      if (c == '\'' || c == '"') j = skipString(s, j) - 1;
      else if (c == '{') depth++;
      else if (c == '}' && --depth == 0) return j + 1;
    }
    return s.length();
  }

  /// `e` đúng một chuỗi: `{nội dung, nháy}`; không thì null.
  /// Nội dung chỉ bỏ escape `\'`, `\"`, `\\`; `$…` để nguyên cho `interpolate`.
  static String[] literal(String e) {
    if (e.isEmpty() || (e.charAt(0) != '\'' && e.charAt(0) != '"')) return null;
    // A trailing space tells an unterminated string (length + 1) from one that ends exactly at the
    // end of `e`.
    if (skipString(e + " ", 0) != e.length()) return null;
    String q = String.valueOf(e.charAt(0));
    if (e.startsWith(q.repeat(3))) q = q.repeat(3);
    String body = e.substring(q.length(), e.length() - q.length());
    StringBuilder b = new StringBuilder(body.length());
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (c == '\\' && i + 1 < body.length() && "'\"\\".indexOf(body.charAt(i + 1)) >= 0) c = body.charAt(++i);
      b.append(c);
    }
    return new String[]{ b.toString(), q };
  }
}
