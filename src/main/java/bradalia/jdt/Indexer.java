/*
 * Indexes Java sources one module at a time with the Eclipse JDT DOM parser. For each file it
 * produces a list of symbol occurrences, both definitions and references, and it also lists the
 * positions whose bindings JDT only partly recovered. run picks a sourcepath and jar classpath per
 * module, and indexModule feeds the module's files in batches to parse, which hands each
 * compilation unit to a Visitor. Visitors write into batch-local maps and counters, which
 * indexModule merges into docs, facts and the statistics only after the whole batch succeeds.
 * FileText turns JDT offsets into lines and columns, and the static helpers map synthetic or
 * anonymous constructor bindings onto declared constructors.
 */
package bradalia.jdt;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NameQualifiedType;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeMethodReference;

/** Đánh chỉ mục symbol bằng JDT. */
final class Indexer {

  /** Vai trò occurrence: định nghĩa. */
  static final int ROLE_DEFINITION = 1;

  /**
   * One occurrence: a zero-based line from FileText.line, start and end columns in UTF-16 units on
   * that line, the symbol string and the role bits (0 for a reference, ROLE_DEFINITION for a
   * definition).
   */
  record Occ(int line, int start, int end, String symbol, int roles)
      implements Comparable<Occ> {
    @Override
    public int compareTo(Occ o) {
      // Orders by line, then start column, symbol, roles and finally end, so occurrences sharing a
      // start are grouped by symbol before their extent is compared.
      int c = Integer.compare(line, o.line);
      if (c == 0) c = Integer.compare(start, o.start);
      if (c == 0) c = symbol.compareTo(o.symbol);
      if (c == 0) c = Integer.compare(roles, o.roles);
      if (c == 0) c = Integer.compare(end, o.end);
      return c;
    }
  }

  /**
   * A position whose binding was recovered: the relative file path, a one-based line and a UTF-8
   * byte column, ordered by path, then line, then column.
   */
  record Fact(String file, int line, int col) implements Comparable<Fact> {
    @Override
    public int compareTo(Fact o) {
      int c = file.compareTo(o.file);
      if (c == 0) c = Integer.compare(line, o.line);
      if (c == 0) c = Integer.compare(col, o.col);
      return c;
    }
  }

  final SourceTree st;
  final Workspace ws;
  final Deps.Result deps;
  final Notes notes;

  /**
   * Shared by the Ctx of every module, so whatever it accumulates carries over from one module to
   * the next.
   */
  final Symbols.JarIndex jarIndex = new Symbols.JarIndex();
  /**
   * Keyed by relative file path; the TreeMap keeps iteration sorted by path, and each list grows
   * with computeIfAbsent as batches merge.
   */
  final TreeMap<String, List<Occ>> docs = new TreeMap<>();
  final List<Fact> facts = new ArrayList<>();

  /** Debug: khi đặt biến môi trường BRADALIA_JDT_UNRESOLVED, ghi lại call-site không bind. */
  final List<String> unresolvedLog =
      System.getenv("BRADALIA_JDT_UNRESOLVED") == null ? null
      : java.util.Collections.synchronizedList(new ArrayList<>());

  // Thống kê
  long callSites, resolved, recovered, definitions, files, batches;
  /**
   * Counts only modules that had at least one file, because empty modules are skipped before
   * indexing.
   */
  int modulesIndexed;

  /** Cỡ lô khởi điểm; giảm một nửa khi thiếu heap. */
  final int initialBatch;

  /**
   * initialBatch is the starting number of files parsed together per module; indexModule may
   * shrink it after running out of heap.
   */
  Indexer(SourceTree st, Workspace ws, Deps.Result deps, Notes n,
      int initialBatch) {
    this.st = st;
    this.ws = ws;
    this.deps = deps;
    this.notes = n;
    this.initialBatch = initialBatch;
  }

  /**
   * Builds each module's source roots and jars, then indexes it; modules run in the iteration
   * order of ws.modules.
   */
  void run() {
    List<String> allRoots = ws.allRoots();
    List<Resolver.Jar> unionJars = new ArrayList<>();
    // The union of all modules' jars, deduplicated by groupId:artifactId with the first occurrence
    // kept; only modules without dependency info use it.
    Set<String> seenGa = new HashSet<>();
    for (List<Resolver.Jar> js : deps.jars.values())
      for (Resolver.Jar j : js)
        if (seenGa.add(j.groupId() + ":" + j.artifactId())) unionJars.add(j);

    for (Workspace.Module m : ws.modules.values()) {
      // A module with no files is skipped and does not count toward modulesIndexed.
      if (m.files.isEmpty()) continue;
      boolean known = deps.known.contains(m.dir);
      if (!known) notes.add(Notes.Kind.NO_DEPS_INFO, m.name());
      // The LinkedHashSet puts the module's own roots first and drops duplicate roots added from
      // other modules.
      LinkedHashSet<String> roots = new LinkedHashSet<>(m.roots);
      List<Resolver.Jar> jars;
      if (known) {
        // A known module sees the roots of every module in its repository closure; closure entries
        // that name no module in ws.modules are ignored.
        for (String d : deps.repoClosure.getOrDefault(m.dir, List.of())) {
          var dm = ws.modules.get(d);
          if (dm != null) roots.addAll(dm.roots);
        }
        jars = deps.jars.getOrDefault(m.dir, List.of());
      } else {
        // Without dependency info, the module falls back to every root in the workspace plus the
        // union jars, and a NO_DEPS_INFO note records that.
        roots.addAll(allRoots);
        jars = unionJars;
      }
      List<String> rootList = new ArrayList<>(roots);
      Symbols.Ctx ctx = new Symbols.Ctx(m.name(), rootList, ws.rootModule,
          st.allJava, jars, jarIndex);
      indexModule(m, ctx, rootList, jars);
      modulesIndexed++;
    }
  }

  /**
   * Empty by default; any list set through the setter is appended to the sourcepath of every
   * module indexed afterwards, so it must be set before run.
   */
  private List<Path> generatedRoots = List.of();
  void generatedRoots(List<Path> roots) { generatedRoots = roots; }

  private void indexModule(Workspace.Module m, Symbols.Ctx ctx,
      List<String> roots, List<Resolver.Jar> jars) {
    // An empty root string means the source tree root itself, e.g. "" resolves to st.root/"." and
    // normalizes to st.root.
    String[] sp = new String[roots.size()];
    for (int i = 0; i < sp.length; i++)
      sp[i] = st.root.resolve(roots.get(i).isEmpty() ? "." : roots.get(i))
          .normalize().toString();
    // Thêm thư mục nguồn sinh vào sourcepath.
    if (!generatedRoots.isEmpty()) {
      List<String> withGen = new ArrayList<>();
      for (String s : sp) withGen.add(s);
      for (var gr : generatedRoots)
        withGen.add(gr.toAbsolutePath().normalize().toString());
      sp = withGen.toArray(String[]::new);
    }
    // Jars whose file is not a regular file are left off the classpath.
    String[] cp = jars.stream().filter(j -> j.file().isFile())
        .map(j -> j.file().getAbsolutePath()).toArray(String[]::new);

    List<String> mfiles = m.files;
    // A failed chunk is retried from the same index with half the batch size, never below 200. For
    // example, with 1000 files and initialBatch 1000, repeated OutOfMemoryErrors give batch sizes
    // 500, 250, 200, and the next error is rethrown.
    int batch = Math.min(initialBatch, mfiles.size());
    int i = 0;
    while (i < mfiles.size()) {
      List<String> chunk =
          mfiles.subList(i, Math.min(mfiles.size(), i + batch));
      Map<String, List<Occ>> out = new HashMap<>();
      List<Fact> outFacts = new ArrayList<>();
      // Slots: 0 call sites, 1 resolved, 2 recovered, 3 definitions, 4 files, matching the fields
      // summed below.
      long[] stats = new long[5]; // callSites, resolved, recovered, defs, files
      try {
        parse(chunk, cp, sp, ctx, out, outFacts, stats);
      } catch (OutOfMemoryError oom) {
        // Dropping the partial results lets the retry start from empty collections, so nothing
        // from the failed attempt is counted twice.
        out = null;
        outFacts = null; // bỏ kết quả lô dở dang
        System.gc();
        // Once the batch is already at 200 or fewer files, including a module that has fewer than
        // 200 files in all, no smaller retry is attempted.
        if (batch <= 200) throw oom;
        batch = Math.max(200, batch / 2);
        notes.add(Notes.Kind.BATCHED, m.name());
        System.err.printf("module %s: thiếu heap, chia lô %d file%n",
            m.name(), batch);
        continue;
      }
      // Chỉ gộp khi lô thành công.
      for (var e : out.entrySet())
        docs.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
      facts.addAll(outFacts);
      callSites += stats[0];
      resolved += stats[1];
      recovered += stats[2];
      definitions += stats[3];
      files += stats[4];
      batches++;
      // The index advances only after a successful merge, so a retried chunk covers the same
      // files.
      i += chunk.size();
    }
  }

  /**
   * Builds one ASTParser per batch so that createASTs resolves bindings across all files of the
   * chunk together. Binding and statement recovery let broken code still yield nodes, which are
   * flagged as recovered.
   */
  private void parse(List<String> chunk, String[] cp, String[] sp, Symbols.Ctx ctx,
      Map<String, List<Occ>> out, List<Fact> outFacts, long[] stats) {
    ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    parser.setResolveBindings(true);
    parser.setBindingsRecovery(true);
    parser.setStatementsRecovery(true);
    Map<String, String> opts = JavaCore.getOptions();
    // Sets the source, target and compliance level to Java 21 on the option map passed to the
    // parser.
    JavaCore.setComplianceOptions("21", opts);
    // Tắt phân tích doc comment.
    opts.put("org.eclipse.jdt.core.compiler.doc.comment.support", "disabled");
    parser.setCompilerOptions(opts);
    String[] enc = new String[sp.length];
    Arrays.fill(enc, "UTF-8");
    // Every sourcepath entry is read as UTF-8; the final true also adds the running VM's boot
    // classpath.
    parser.setEnvironment(cp, sp, enc, true);

    String[] abs = new String[chunk.size()];
    // Maps the absolute paths handed to JDT back to relative keys; if JDT reports a path not in
    // the map, that path itself becomes the key.
    var relOf = new HashMap<String, String>();
    for (int k = 0; k < chunk.size(); k++) {
      abs[k] = st.root.resolve(chunk.get(k)).toString();
      relOf.put(abs[k], chunk.get(k));
    }
    String[] fenc = new String[abs.length];
    Arrays.fill(fenc, "UTF-8");
    // No binding keys are requested and no progress monitor is passed, so only the per-file
    // callback produces results.
    parser.createASTs(abs, fenc, new String[0], new org.eclipse.jdt.core.dom.FileASTRequestor() {
      @Override
      public void acceptAST(String path, CompilationUnit cu) {
        String rel = relOf.getOrDefault(path, path);
        // Counted before visiting, so a file whose visit fails still adds to the file total.
        stats[4]++;
        try {
          // Rereads the file to get its text for column mapping; cu.getLength() lets FileText
          // detect a leading BOM that JDT did not count.
          FileText text = FileText.read(st.root.resolve(rel), cu.getLength());
          List<Occ> occs = new ArrayList<>();
          cu.accept(new Visitor(rel, text, ctx, occs, outFacts, stats));
          // Khóa tài liệu là đường dẫn tương đối.
          out.put(rel, occs);
        } catch (java.io.IOException | RuntimeException e) {
          notes.add(Notes.Kind.FILE_ERROR, rel + ": " + e);
          // A failed file still gets an empty entry, so it appears in docs even though it has no
          // occurrences.
          out.put(rel, new ArrayList<>());
        }
      }
    }, null);
  }

  // ═══ Trích xuất occurrence ═══

  /** Ánh xạ offset JDT sang dòng, cột UTF-16 và cột byte UTF-8; shift bù BOM mà JDT
   * không tính vào offset. */
  static final class FileText {
    /**
     * text is the full decoded content including any BOM; lineStarts holds the offset of each line
     * start, 0 first and then the offset after each '\n'. A '\r' stays at the end of the previous
     * line.
     */
    final String text;
    final int shift;
    final int[] lineStarts;

    private FileText(String text, int shift) {
      this.text = text;
      this.shift = shift;
      List<Integer> ls = new ArrayList<>();
      ls.add(0);
      for (int i = 0; i < text.length(); i++)
        if (text.charAt(i) == '\n') ls.add(i + 1);
      lineStarts = ls.stream().mapToInt(Integer::intValue).toArray();
    }

    static FileText read(Path p, int jdtLength) throws java.io.IOException {
      String s = new String(java.nio.file.Files.readAllBytes(p),
          java.nio.charset.StandardCharsets.UTF_8);
      // shift is 1 only when the text starts with U+FEFF and is exactly one char longer than JDT's
      // unit; otherwise offsets are used as they are.
      int shift = s.startsWith("\ufeff") && s.length() == jdtLength + 1 ? 1 : 0;
      return new FileText(s, shift);
    }

    int line(int jdtPos) {
      int pos = jdtPos + shift;
      int lo = 0, hi = lineStarts.length - 1;
      while (lo < hi) {
        int mid = (lo + hi + 1) >>> 1;
        if (lineStarts[mid] <= pos) lo = mid; else hi = mid - 1;
      }
      return lo;
    }

    int col16(int jdtPos, int line) { return jdtPos + shift - lineStarts[line]; }

    /**
     * Counts UTF-8 bytes from the line start to the position: 1 for ASCII, 2 below U+0800 (e.g.
     * 'é'), 4 for a surrogate pair whose low half lies before pos, and 3 otherwise, including an
     * unpaired surrogate.
     */
    int colByte(int jdtPos, int line) {
      int pos = jdtPos + shift;
      int start = lineStarts[line], bytes = 0;
      for (int i = start; i < pos && i < text.length();) {
        char c = text.charAt(i);
        if (c < 0x80) bytes += 1;
        else if (c < 0x800) bytes += 2;
        else if (Character.isHighSurrogate(c) && i + 1 < pos
            && Character.isLowSurrogate(text.charAt(i + 1))) {
          bytes += 4; i++;
        } else bytes += 3;
        i++;
      }
      return bytes;
    }
  }

  /**
   * One instance per compilation unit; it writes into the batch-local occurrence list, facts and
   * stats passed in by parse.
   */
  private final class Visitor extends ASTVisitor {
    final String rel;
    final FileText text;
    final Symbols.Ctx ctx;
    final List<Occ> occs;
    final List<Fact> outFacts;
    final long[] stats;

    Visitor(String rel, FileText text, Symbols.Ctx ctx, List<Occ> occs,
        List<Fact> outFacts, long[] stats) {
      this.rel = rel; this.text = text; this.ctx = ctx;
      this.occs = occs; this.outFacts = outFacts; this.stats = stats;
    }

    /**
     * end is start column plus length, so the token is assumed to lie on a single line.
     */
    private void occ(int pos, int len, String symbol, int roles) {
      int line = text.line(pos);
      int col = text.col16(pos, line);
      occs.add(new Occ(line, col, col + len, symbol, roles));
    }

    /**
     * Every call is counted as a call site. It counts as resolved only when a symbol is produced,
     * and a recovered binding also adds a Fact at that position.
     */
    private void ref(ASTNode node, int pos, int len, IMethodBinding mb,
        ITypeBinding createdType) {
      stats[0]++;
      if (mb != null && !mb.isConstructor() && mb.getName().equals("<factory>")) {
        // Binding tổng hợp <factory> quy về constructor khai báo.
        mb = factoryCtor(mb);
      }
      // pos is negative when the keyword search found no anchor. Such calls, and calls with no
      // binding, are only logged when the debug list exists.
      if (pos < 0 || mb == null) {
        if (unresolvedLog != null) {
          int at = node.getStartPosition();
          int line = text.line(at);
          // Whitespace is collapsed and the snippet is cut to 100 chars; the logged line is
          // one-based.
          String snip = node.toString().replaceAll("\\s+", " ");
          unresolvedLog.add(rel + ":" + (line + 1) + "\t"
              + node.getClass().getSimpleName() + "\t"
              + (snip.length() > 100 ? snip.substring(0, 100) : snip));
        }
        return;
      }
      // A null symbol drops the call silently: it is neither counted as resolved nor logged.
      String sym = Symbols.methodSymbol(mb, ctx);
      if (sym == null) return;
      stats[1]++;
      occ(pos, len, sym, 0); // vai trò 0: occurrence tham chiếu
      if (isRecovered(mb, createdType)) {
        stats[2]++;
        int line = text.line(pos);
        outFacts.add(new Fact(rel, line + 1, text.colByte(pos, line)));
      }
    }

    private void def(SimpleName name, String sym) {
      if (sym == null || name == null) return;
      stats[3]++;
      occ(name.getStartPosition(), name.getLength(), sym, ROLE_DEFINITION);
    }

    // ═══ Call site ═══

    @Override public boolean visit(MethodInvocation n) {
      // The anchor is the method name, so in a.b().c() both b and c get their own occurrence;
      // returning true also visits the argument calls.
      SimpleName nm = n.getName();
      ref(n, nm.getStartPosition(), nm.getLength(), n.resolveMethodBinding(), null);
      return true;
    }

    @Override public boolean visit(SuperMethodInvocation n) {
      SimpleName nm = n.getName();
      ref(n, nm.getStartPosition(), nm.getLength(), n.resolveMethodBinding(), null);
      return true;
    }

    @Override public boolean visit(ClassInstanceCreation n) {
      // Anchored at the last simple name of the type, e.g. new java.util.ArrayList<String>()
      // anchors on ArrayList. For an anonymous class body, the binding is swapped for the
      // superclass constructor.
      SimpleName nm = lastName(n.getType());
      IMethodBinding mb = n.resolveConstructorBinding();
      ITypeBinding created = n.getType().resolveBinding();
      if (mb != null && n.getAnonymousClassDeclaration() != null)
        mb = anonymousSuper(mb, n);
      // When lastName finds no name, the call is counted but is neither logged nor recorded.
      if (nm == null) {
        // Không có tên để neo occurrence: chỉ đếm call site.
        stats[0]++;
        return true;
      }
      ref(n, nm.getStartPosition(), nm.getLength(), mb, created);
      return true;
    }

    @Override public boolean visit(ConstructorInvocation n) { // this(...)
      // Searches the statement's span for the whole word this; 4 is its length.
      int p = keyword(n.getStartPosition(), n.getStartPosition() + n.getLength(), "this");
      ref(n, p, 4, n.resolveConstructorBinding(), null);
      return true;
    }

    @Override public boolean visit(SuperConstructorInvocation n) { // super(...)
      // For a qualified outer.super(...), the search begins after the qualifier so that a super
      // inside the qualifier is not matched.
      int from = n.getExpression() != null
          ? n.getExpression().getStartPosition() + n.getExpression().getLength()
          : n.getStartPosition();
      int p = keyword(from, n.getStartPosition() + n.getLength(), "super");
      ref(n, p, 5, n.resolveConstructorBinding(), null);
      return true;
    }

    // ═══ Method reference + lambda ═══

    @Override public boolean visit(ExpressionMethodReference n) {
      // Gives two occurrences: a method reference on the name, and the functional interface type
      // on the :: between the qualifier and the name.
      ref(n, n.getName().getStartPosition(), n.getName().getLength(),
          n.resolveMethodBinding(), null);
      Expression e = n.getExpression();
      functional(n, token(e.getStartPosition() + e.getLength(),
          n.getName().getStartPosition(), "::"), 2);
      return true;
    }

    @Override public boolean visit(TypeMethodReference n) {
      ref(n, n.getName().getStartPosition(), n.getName().getLength(),
          n.resolveMethodBinding(), null);
      Type t = n.getType();
      functional(n, token(t.getStartPosition() + t.getLength(),
          n.getName().getStartPosition(), "::"), 2);
      return true;
    }

    @Override public boolean visit(SuperMethodReference n) {
      ref(n, n.getName().getStartPosition(), n.getName().getLength(),
          n.resolveMethodBinding(), null);
      // The search starts at the node start because the qualifier before :: is super or T.super.
      functional(n, token(n.getStartPosition(), n.getName().getStartPosition(), "::"), 2);
      return true;
    }

    @Override public boolean visit(CreationReference n) {
      Type t = n.getType();
      // The :: is looked for after the type; new is then found as a whole word after it and
      // anchors the constructor reference.
      int sep = token(t.getStartPosition() + t.getLength(),
          n.getStartPosition() + n.getLength(), "::");
      functional(n, sep, 2);
      if (t.isArrayType()) return true;   // `String[]::new`: không có constructor
      int p = keyword(t.getStartPosition() + t.getLength(),
          n.getStartPosition() + n.getLength(), "new");
      ref(n, p, 3, n.resolveMethodBinding(), t.resolveBinding());
      return true;
    }

    @Override public boolean visit(LambdaExpression n) {
      ASTNode body = n.getBody();
      // The arrow is searched between the lambda start and the body start, skipping any comments
      // among the parameters.
      functional(n, token(n.getStartPosition(), body.getStartPosition(), "->"), 2);
      return true;
    }

    /** Gắn kiểu functional interface đích vào token `::`/`->`; khi không resolve được
     * kiểu biểu thức thì lấy kiểu tham số khai báo của lời gọi chứa nó. */
    private void functional(Expression n, int pos, int len) {
      // Uses the erasure, so Function<A,B> and Function<C,D> share one symbol; intersection types,
      // type variables and captures produce nothing.
      if (pos < 0) return;
      ITypeBinding tb = n.resolveTypeBinding();
      boolean fromParam = false;
      if (tb == null) {
        tb = paramType(n);
        fromParam = tb != null;
      }
      if (tb == null) return;
      ITypeBinding e = tb.getErasure() == null ? tb : tb.getErasure();
      if (e.isIntersectionType() || e.isTypeVariable() || e.isCapture()) return;
      String sym = Symbols.typeSymbol(e, ctx);
      if (sym == null) return;
      occ(pos, len, sym, 0);
      // A Fact is added when the erased type is recovered, or when the expression's own type is
      // recovered, did not come from a parameter, and differs from the declared parameter type.
      if (e.isRecovered() || (!fromParam && tb.isRecovered() && !sameAsDeclared(n, e))) {
        int line = text.line(pos);
        outFacts.add(new Fact(rel, line + 1, text.colByte(pos, line)));
      }
    }

    /** Suy kiểu tham số thứ i theo tên + arity khi binding lời gọi không dùng được;
     * null nếu các ứng viên mâu thuẫn hoặc có kiểu recovered. */
    private ITypeBinding byName(MethodInvocation mi, int i) {
      // i is negative when the expression is not a direct argument. For an unqualified call, the
      // receiver is the nearest enclosing type declaration; anonymous class bodies are skipped
      // because they are not AbstractTypeDeclarations.
      if (i < 0) return null;
      ITypeBinding recv;
      if (mi.getExpression() != null) recv = mi.getExpression().resolveTypeBinding();
      else { ASTNode owner = mi; while (owner != null && !(owner instanceof AbstractTypeDeclaration)) owner = owner.getParent(); recv = owner == null ? null : ((AbstractTypeDeclaration) owner).resolveBinding(); }
      if (recv != null && recv.getErasure() != null) recv = recv.getErasure();
      if (recv == null || recv.isRecovered()) return null;
      String name = mi.getName().getIdentifier();
      int arity = mi.arguments().size();
      String found = null; ITypeBinding result = null;
      ArrayDeque<ITypeBinding> todo = new ArrayDeque<>(); Set<String> seen = new HashSet<>();
      todo.add(recv.getErasure() == null ? recv : recv.getErasure());
      // Breadth-first over the receiver, its superclasses and its interfaces, each visited once by
      // binding key; meeting any recovered type gives up.
      while (!todo.isEmpty()) {
        ITypeBinding t = todo.poll();
        if (t == null || !seen.add(t.getKey())) continue;
        if (t.isRecovered()) return null;
        for (IMethodBinding m : t.getDeclaredMethods()) {
          if (!m.getName().equals(name)) continue;
          ITypeBinding[] ps = m.getParameterTypes();
          if (ps.length != arity && !(m.isVarargs() && arity >= ps.length - 1)) continue;
          // At or past the last position of a varargs method, the array's component type is used,
          // e.g. format(String, Object...) with i=2 gives Object. A position past a fixed
          // parameter list yields null and aborts.
          ITypeBinding pt = i >= ps.length - 1 && m.isVarargs() ? (ps[ps.length-1].isArray() ? ps[ps.length-1].getComponentType() : null) : (i < ps.length ? ps[i] : null);
          if (pt == null) return null;
          ITypeBinding e = pt.getErasure() == null ? pt : pt.getErasure();
          if (e.isRecovered() || e.isTypeVariable()) return null;
          String k = e.getKey();
          // Overloads such as run(Runnable) and run(Callable) with one argument give different
          // keys, so null is returned rather than a guess.
          if (found != null && !found.equals(k)) return null; // hai ứng viên khác kiểu → từ chối
          found = k; result = e;
        }
        if (t.getSuperclass() != null) todo.add(t.getSuperclass().getErasure());
        for (ITypeBinding x : t.getInterfaces()) todo.add(x.getErasure());
      }
      return result;
    }

    /** Kiểu đích trùng kiểu tham số khai báo (không recovered). */
    private boolean sameAsDeclared(Expression n, ITypeBinding e) {
      // Compares binding keys of erasures; a missing or recovered declared type counts as
      // different.
      ITypeBinding d = paramType(n);
      return d != null && !(d = d.getErasure() == null ? d : d.getErasure()).isRecovered() && d.getKey().equals(e.getKey());
    }

    private ITypeBinding paramType(Expression n) {
      // Only direct arguments of the five invocation kinds are handled. A plain method call with a
      // missing or recovered binding falls back to byName; the other kinds return null in that
      // case.
      ASTNode p = n.getParent();
      List<?> args; IMethodBinding mb;
      if (p instanceof MethodInvocation mi) { args = mi.arguments(); mb = mi.resolveMethodBinding(); if (mb == null || mb.isRecovered()) return byName(mi, args.indexOf(n)); }
      else if (p instanceof SuperMethodInvocation si) { args = si.arguments(); mb = si.resolveMethodBinding(); }
      else if (p instanceof ClassInstanceCreation ci) { args = ci.arguments(); mb = ci.resolveConstructorBinding(); }
      else if (p instanceof ConstructorInvocation ctorInv) { args = ctorInv.arguments(); mb = ctorInv.resolveConstructorBinding(); }
      else if (p instanceof SuperConstructorInvocation superCtorInv) { args = superCtorInv.arguments(); mb = superCtorInv.resolveConstructorBinding(); }
      else return null;
      if (mb == null || mb.isRecovered()) return null;
      int i = args.indexOf(n);
      ITypeBinding[] ps = mb.getParameterTypes();
      if (i < 0 || ps.length == 0) return null;
      // Varargs example: for m(int, String...), argument index 3 and index 1 both map to String,
      // the component type, while index 0 maps to int.
      if (i < ps.length - 1 || (i == ps.length - 1 && !mb.isVarargs())) return ps[i];
      if (!mb.isVarargs()) return null;
      ITypeBinding last = ps[ps.length - 1];
      return last.isArray() ? last.getComponentType() : null;
    }

    // ═══ Definition ═══

    @Override public boolean visit(MethodDeclaration n) {
      // Covers explicitly written constructors as well as methods; a null binding gives no
      // definition.
      IMethodBinding mb = n.resolveBinding();
      if (mb != null) def(n.getName(), Symbols.methodSymbol(mb, ctx));
      return true;
    }

    @Override public boolean visit(TypeDeclaration n) { typeDef(n); return true; }
    @Override public boolean visit(EnumDeclaration n) { typeDef(n); return true; }
    @Override public boolean visit(RecordDeclaration n) { typeDef(n); return true; }
    @Override public boolean visit(AnnotationTypeDeclaration n) { typeDef(n); return true; }

    /** Định nghĩa kiểu, constructor ngầm định và accessor/phương thức enum tổng hợp. */
    private void typeDef(AbstractTypeDeclaration n) {
      // Records the type itself, then the members the compiler adds that have no declaration in
      // the source.
      ITypeBinding tb = n.resolveBinding();
      if (tb == null) return;
      String typeSym = Symbols.typeSymbol(tb, ctx);
      def(n.getName(), typeSym);
      if (typeSym == null) return;

      // declared holds binding keys of methods written in the body; declaredNoArg holds the names
      // of written zero-parameter methods, used for accessor and values() checks.
      Set<String> declared = new HashSet<>();
      Set<String> declaredNoArg = new HashSet<>(); // tên phương thức không tham số đã khai báo
      for (Object o : n.bodyDeclarations())
        if (o instanceof MethodDeclaration md) {
          if (md.resolveBinding() != null)
            declared.add(md.resolveBinding().getKey());
          if (md.parameters().isEmpty())
            declaredNoArg.add(md.getName().getIdentifier());
        }
      // Constructors in the binding but not in the source, such as a default or canonical record
      // constructor, are defined at the type name; enums are excluded.
      for (IMethodBinding mb : tb.getDeclaredMethods())
        if (mb.isConstructor() && !declared.contains(mb.getKey()) && !tb.isEnum())
          def(n.getName(), Symbols.methodSymbol(mb, ctx));

      // Record: accessor ngầm định cho component chưa khai báo tường minh.
      if (n instanceof RecordDeclaration rd) {
        // A component gets an implicit accessor definition at its own name unless a zero-parameter
        // method with that name is written; the symbol is the type symbol plus the escaped name
        // and "().".
        for (Object o : rd.recordComponents())
          if (o instanceof SingleVariableDeclaration c) {
            String name = c.getName().getIdentifier();
            if (declaredNoArg.contains(name)) continue;
            def(c.getName(), ctx.intern(typeSym + Symbols.escName(name) + "()."));
          }
      }
      // Enum: values()/valueOf(String) tổng hợp.
      else if (n instanceof EnumDeclaration) {
        // values() is defined unless a zero-parameter values is written; valueOf(String) is always
        // added, anchored at the enum name.
        if (!declaredNoArg.contains("values"))
          def(n.getName(), ctx.intern(typeSym + "values()."));
        def(n.getName(), ctx.intern(typeSym + "valueOf("
            + Symbols.disambiguator("java.lang.String") + ")."));
      }
    }

    // ═══ Dò token trong văn bản nguồn ═══

    /** Vị trí (offset JDT) của `op` đầu tiên trong [from,to), bỏ qua comment; -1 nếu không có. */
    private int token(int from, int to, String op) {
      // Works on the raw text, adding the BOM shift to the bounds and removing it from the result.
      // Line and block comments are skipped, and an unterminated block comment ends the scan.
      String s = text.text;
      int sh = text.shift;
      int i = Math.max(0, from + sh), end = Math.min(s.length(), to + sh);
      while (i < end) {
        char c = s.charAt(i);
        if (c == '/' && i + 1 < end && s.charAt(i + 1) == '/') {
          while (i < end && s.charAt(i) != '\n') i++;
          continue;
        }
        if (c == '/' && i + 1 < end && s.charAt(i + 1) == '*') {
          int e = s.indexOf("*/", i + 2);
          i = e < 0 ? end : e + 2;
          continue;
        }
        if (s.startsWith(op, i)) return i - sh;
        i++;
      }
      return -1;
    }

    /** Như token nhưng chỉ khớp nguyên từ khóa. */
    private int keyword(int from, int to, String kw) {
      // Also requires a non-identifier character, or the text edge, on both sides, so this inside
      // thisValue or super inside superclass is not matched.
      String s = text.text;
      int sh = text.shift;
      int i = Math.max(0, from + sh), end = Math.min(s.length(), to + sh);
      while (i < end) {
        char c = s.charAt(i);
        if (c == '/' && i + 1 < end && s.charAt(i + 1) == '/') {
          while (i < end && s.charAt(i) != '\n') i++;
          continue;
        }
        if (c == '/' && i + 1 < end && s.charAt(i + 1) == '*') {
          int e = s.indexOf("*/", i + 2);
          i = e < 0 ? end : e + 2;
          continue;
        }
        if (s.startsWith(kw, i)
            && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1)))
            && (i + kw.length() >= s.length()
                || !Character.isJavaIdentifierPart(s.charAt(i + kw.length()))))
          return i - sh;
        i++;
      }
      return -1;
    }
  }

  // ═══ Trợ giúp AST ═══

  /** SimpleName cuối của kiểu, bỏ qua tham số kiểu. */
  static SimpleName lastName(Type t) {
    // Unwraps parameterized types and returns the last segment of a simple or qualified name, e.g.
    // Map.Entry<K,V> gives Entry; any other kind of type gives null.
    Type x = t;
    while (x instanceof ParameterizedType pt) x = pt.getType();
    if (x instanceof SimpleType s) {
      Name n = s.getName();
      return n instanceof QualifiedName q ? q.getName() : (SimpleName) n;
    }
    if (x instanceof QualifiedType q) return q.getName();
    if (x instanceof NameQualifiedType nq) return nq.getName();
    return null;
  }

  /** Constructor khai báo ứng với binding <factory>: khớp tên kiểu tham số, hoặc duy nhất
   *  theo arity; không thì giữ mb. */
  static IMethodBinding factoryCtor(IMethodBinding mb) {
    // Among constructors of the erased declaring class with the same parameter count, the first
    // whose every Symbols.paramName matches wins. Otherwise a constructor is used only if it is
    // the sole one with that count, and mb is kept when there are none or several.
    ITypeBinding dc = mb.getDeclaringClass();
    if (dc == null) return mb;
    IMethodBinding decl = mb.getMethodDeclaration() == null ? mb : mb.getMethodDeclaration();
    ITypeBinding[] want = decl.getParameterTypes();
    IMethodBinding byArity = null; int arity = 0;
    for (IMethodBinding c : dc.getErasure().getDeclaredMethods())
      if (c.isConstructor() && c.getParameterTypes().length == want.length) {
        byArity = c; arity++;
        ITypeBinding[] ps = c.getParameterTypes();
        boolean same = true;
        for (int i = 0; i < ps.length && same; i++) same = Symbols.paramName(ps[i]).equals(Symbols.paramName(want[i]));
        if (same) return c;
      }
    return arity == 1 ? byArity : mb;
  }

  /** Constructor của lớp cha mà lớp ẩn danh gọi; giữ mb nếu không tìm được. */
  static IMethodBinding anonymousSuper(IMethodBinding mb, ClassInstanceCreation n) {
    // If the body's binding is not anonymous, the constructor's declaring class is tried. The
    // superclass comes from the anonymous type, or else from the created type itself, with Object
    // used for interfaces.
    ITypeBinding anon = n.getAnonymousClassDeclaration().resolveBinding();
    if (anon == null || !anon.isAnonymous()) anon = mb.getDeclaringClass();
    ITypeBinding sup;
    if (anon != null && anon.isAnonymous()) sup = anon.getSuperclass();
    else {
      // Kiểu interface: lớp cha là Object.
      ITypeBinding t = n.getType().resolveBinding();
      if (t == null) return mb;
      t = t.getErasure();
      sup = t.isInterface() ? n.getAST().resolveWellKnownType("java.lang.Object") : t;
    }
    if (sup == null) return mb;

    IMethodBinding decl = mb.getMethodDeclaration() == null ? mb : mb.getMethodDeclaration();
    ITypeBinding[] want = decl.getParameterTypes();
    IMethodBinding best = null;
    // Each parameter must have an equal erasure, or the wanted type must be assignment-compatible
    // with it. The first compatible constructor is kept unless a later one matches exactly.
    for (IMethodBinding c : sup.getErasure().getDeclaredMethods()) {
      if (!c.isConstructor()) continue;
      ITypeBinding[] ps = c.getParameterTypes();
      if (ps.length != want.length) continue;
      boolean ok = true;
      for (int i = 0; i < ps.length && ok; i++)
        ok = ps[i].getErasure().isEqualTo(want[i].getErasure())
            || want[i].getErasure().isAssignmentCompatible(ps[i].getErasure());
      if (ok) {
        // Ưu tiên constructor khớp erasure chính xác.
        if (best == null || exact(c, want)) best = c;
      }
    }
    if (best != null) return best;
    // Không khớp: lấy constructor không tham số.
    for (IMethodBinding c : sup.getErasure().getDeclaredMethods())
      if (c.isConstructor() && c.getParameterTypes().length == 0) return c;
    return mb;
  }

  /** Mọi tham số khớp erasure chính xác. */
  private static boolean exact(IMethodBinding c, ITypeBinding[] want) {
    // Callers check the parameter counts first, so both arrays have the same length.
    ITypeBinding[] ps = c.getParameterTypes();
    for (int i = 0; i < ps.length; i++)
      if (!ps[i].getErasure().isEqualTo(want[i].getErasure())) return false;
    return true;
  }

  /** Binding có phần nào recovered: method, lớp khai báo, tham số, kiểu trả về hoặc kiểu được tạo. */
  static boolean isRecovered(IMethodBinding mb, ITypeBinding created) {
    // Checks the method, its declaring class, each parameter, the return type and finally the
    // created type, returning at the first recovered one.
    if (mb.isRecovered()) return true;
    ITypeBinding dc = mb.getDeclaringClass();
    if (dc != null && dc.isRecovered()) return true;
    for (ITypeBinding p : mb.getParameterTypes())
      if (p != null && p.isRecovered()) return true;
    ITypeBinding rt = mb.getReturnType();
    if (rt != null && rt.isRecovered()) return true;
    return created != null && created.isRecovered();
  }
}
