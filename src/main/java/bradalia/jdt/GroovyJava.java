/*
 * Translates Groovy source into Java-syntax text. Each file is parsed only up to the conversion
 * phase, and a single-use Emitter walks the resulting AST and prints Java for it. In batch mode
 * every file is parsed first, and their classes go into one shared name-to-ClassNode repository,
 * to which Java signatures collected from the tree are added without replacing Groovy classes.
 * Each file is then emitted with a GroovyTypes environment cached per module, and one JSON line
 * per converted file is written. The Emitter pads newlines so each construct stays on its source
 * line. It keeps a stack of local scopes plus flags that steer type inference, and it falls back
 * to the plain Groovy form whenever a type is unsure.
 */
package bradalia.jdt;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.PropertyNode;
import org.codehaus.groovy.ast.expr.AnnotationConstantExpression;
import org.codehaus.groovy.ast.expr.AttributeExpression;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ClosureListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.ElvisOperatorExpression;
import org.codehaus.groovy.ast.expr.EmptyExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.FieldExpression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.ListExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.NamedArgumentListExpression;
import org.codehaus.groovy.ast.expr.NotExpression;
import org.codehaus.groovy.ast.expr.PostfixExpression;
import org.codehaus.groovy.ast.expr.PrefixExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.SpreadMapExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.CaseStatement;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.SwitchStatement;
import org.codehaus.groovy.ast.stmt.TryCatchStatement;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.syntax.Types;

/**
 * Groovy → Java: dịch nguồn .groovy thành text cú pháp Java để đưa vào stage Java sẵn có.
 * Ánh xạ khái niệm Groovy → cấu trúc Java: `a <=> b` → `a.compareTo(b)`,
 * closure `{…}` → `(x) -> {…}`, `def`/không kiểu ⇒ `var` hoặc `Object`,
 * property ⇒ field + getter/setter.
 * ENV: mặc định bật, `BRADALIA_GROOVY_JAVA=0`/`off` tắt. Lỗi 1 file không dừng cả lượt.
 */
public final class GroovyJava {
    /**
     * Environment switch read by run: the value "0", or "off" in any letter case, makes run return
     * null before it looks at the tree; unset or any other value leaves translation on.
     */
    static final String ENV = "BRADALIA_GROOVY_JAVA";
    /**
     * File name, inside the output directory, of the result: one JSON object per line, holding the
     * relative path and the translated text of one successfully converted file.
     */
    static final String OUT = "transpiled.jsonl";
    /**
     * Written right after the package clause of every emitted file, so that simple names from
     * Groovy's implicit imports, plus BigInteger and BigDecimal, still resolve in the Java text
     * without rewriting each type reference.
     */
    private static final String DEFAULT_IMPORTS = "import java.util.*; import java.io.*; import java.net.*; import groovy.lang.*; import groovy.util.*; import java.math.BigInteger; import java.math.BigDecimal;";
    /**
     * Holds only static entry points and the nested Emitter, so it is never instantiated.
     */
    private GroovyJava() {}

    /**
     * Two modes: exactly three arguments starting with "--tree" run the batch translation of a
     * source tree into an output directory and print the Result, or "null" when disabled or empty;
     * any other arguments are treated as single Groovy files, each printed after a "// ==== path"
     * banner.
     */
    public static void main(String[] args) throws IOException {
        CompilerConfiguration cfg = new CompilerConfiguration();
        cfg.setSourceEncoding("UTF-8");
        // One class loader serves every file of this invocation and is closed by
        // try-with-resources when the loop ends or an exception escapes.
        try (GroovyClassLoader gcl = new GroovyClassLoader(GroovyJava.class.getClassLoader(), cfg)) {
            if (args.length == 3 && args[0].equals("--tree")) {
                Result r = run(java.nio.file.Path.of(args[1]), java.nio.file.Path.of(args[2]));
                System.out.println(r);
                return;
            }
            for (String arg : args) {
                System.out.println("// ==== " + arg);
                // In file mode a file is parsed and emitted with a repository holding only its own
                // classes, plus optional jars from BRADALIA_GROOVY_CP, so types declared in
                // sibling files stay unknown here.
                System.out.println(convert(cfg, gcl, java.nio.file.Path.of(arg)));
            }
        }
    }

    /**
     * Counts of one batch: files is every discovered source, converted counts lines written to the
     * JSONL, failed counts parse failures plus emit failures, so converted + failed == files; for
     * example 10 sources with 1 parse error and 2 emit errors give Result(10, 7, 3).
     */
    record Result(int files, int converted, int failed) {}

    /** Dịch Groovy → Java + ghi transpiled.jsonl vào outputDir. Lỗi từng file không dừng cả lượt. */
    static Result run(java.nio.file.Path tree, java.nio.file.Path out) throws IOException {
        // With no dependency data, moduleOf yields "" and jarsOf an empty list for every file, so
        // one GroovyTypes without jars serves the whole tree.
        return run(tree, out, null);
    }
    /** Có Deps (đa-module): mỗi file dùng classpath jar dep của module chứa nó. */
    static Result run(java.nio.file.Path tree, java.nio.file.Path out, Deps.Result dr) throws IOException {
        String env = System.getenv(ENV);
        // Disabled translation returns null rather than a zero Result, so callers must tell "not
        // run" apart from "nothing converted".
        if ("0".equals(env) || "off".equalsIgnoreCase(env)) return null;
        List<java.nio.file.Path> sources = GroovyStubs.groovyFiles(tree);
        // A tree without Groovy files also returns null, and the output directory is not created.
        if (sources.isEmpty()) return null;
        Files.createDirectories(out);
        CompilerConfiguration cfg = new CompilerConfiguration();
        cfg.setSourceEncoding("UTF-8");
        int ok = 0, failed = 0;
        // Files.newBufferedWriter truncates an existing transpiled.jsonl, so each run replaces the
        // previous output; both resources are closed even when a later step throws.
        try (GroovyClassLoader gcl = new GroovyClassLoader(GroovyJava.class.getClassLoader(), cfg);
             java.io.Writer w = Files.newBufferedWriter(out.resolve(OUT), StandardCharsets.UTF_8)) {
            // PASS 1: parse + ghi repo (mọi file, KHÔNG dịch) để type-resolve cross-file nhất quán.
            Map<java.nio.file.Path, ModuleNode> parsed = new java.util.LinkedHashMap<>();
            // Keyed by ClassNode.getName; when two files declare the same class name the file
            // parsed later replaces the earlier entry.
            Map<String, ClassNode> repo = new HashMap<>();
            for (java.nio.file.Path p : sources) {
                try {
                    // Every file is parsed before any is emitted so that type lookups during
                    // emission can see classes from files that come later in source order.
                    ModuleNode m = parse(cfg, gcl, p);
                    parsed.put(p, m);
                    for (ClassNode c : m.getClasses()) repo.put(c.getName(), c);
                } catch (Exception | LinkageError | StackOverflowError e) {
                    failed++;
                    if (System.getenv("BRADALIA_GROOVY_DEBUG") != null) System.err.println("groovy→java lỗi " + tree.relativize(p) + ": " + e);
                }
            }
            // Chữ ký Java vào repo (không ghi đè lớp Groovy cùng tên).
            try { Map<String, ClassNode> jr = new HashMap<>(); JavaSigs.collect(tree, jr); for (var e : jr.entrySet()) repo.putIfAbsent(e.getKey(), e.getValue()); }
            catch (IOException | RuntimeException e) { if (System.getenv("BRADALIA_GROOVY_DEBUG") != null) System.err.println("groovy→java: chữ ký Java lỗi " + e); }
            // PASS 2: dịch, GroovyTypes riêng theo module của file (classpath dep).
            Map<String, GroovyTypes> envs = new HashMap<>();
            // parsed is a LinkedHashMap, so files are emitted and JSON lines written in the order
            // groovyFiles returned them, minus those that failed to parse.
            for (var e : parsed.entrySet()) {
                // The relative path is normalized to '/' separators so it can be prefix-matched
                // against module directories and is the same on every platform.
                String rel = tree.relativize(e.getKey()).toString().replace(File.separatorChar, '/');
                String mod = moduleOf(rel, dr);
                // computeIfAbsent builds one GroovyTypes per module key and reuses it for every
                // file in that module; all of them share the same repo but differ in classpath
                // jars.
                GroovyTypes types = envs.computeIfAbsent(mod, k -> new GroovyTypes(repo, jarsOf(k, dr)));
                try {
                    // A new Emitter per file is needed because it holds the output buffer, line
                    // counter, temporaries counter and scope stack of a single module.
                    String java = new Emitter(types).module(e.getValue());
                    // The line is written only after the whole module has been emitted, so a file
                    // that throws midway leaves no partial record in the JSONL.
                    w.write("{\"path\":" + Json.str(rel) + ",\"text\":" + Json.str(java) + "}\n");
                    ok++;
                } catch (Exception | LinkageError | StackOverflowError ex) {
                    failed++;
                    if (System.getenv("BRADALIA_GROOVY_DEBUG") != null) System.err.println("groovy→java lỗi " + rel + ": " + ex);
                }
            }
        }
        // files counts all sources, including those that failed in pass 1 and never reached the
        // emitter.
        return new Result(sources.size(), ok, failed);
    }

    static ModuleNode parse(CompilerConfiguration cfg, GroovyClassLoader gcl, java.nio.file.Path file) {
        // A fresh CompilationUnit per file keeps each parse independent; stopping at
        // Phases.CONVERSION gives the syntax tree before class resolution, so type names appear as
        // written and no bytecode is produced.
        CompilationUnit cu = new CompilationUnit(cfg, null, gcl);
        cu.addSource(file.toFile());
        cu.compile(Phases.CONVERSION); // tới conversion: cú pháp → AST (đủ để dịch)
        // One added source produces one module, which is why the first and only module is
        // returned.
        return cu.getAST().getModules().get(0);
    }

    static String convert(CompilerConfiguration cfg, GroovyClassLoader gcl, java.nio.file.Path file) {
        ModuleNode m = parse(cfg, gcl, file);
        Map<String, ClassNode> repo = new HashMap<>();
        for (ClassNode c : m.getClasses()) repo.put(c.getName(), c);
        List<File> jars = new ArrayList<>();
        String cp = System.getenv("BRADALIA_GROOVY_CP"); // tuỳ chọn: classpath jar cho type-resolve
        // The variable is split on the platform path separator and empty entries are skipped; on
        // Unix "a.jar::b.jar" yields the two jars a.jar and b.jar.
        if (cp != null) for (String x : cp.split(File.pathSeparator)) if (!x.isEmpty()) jars.add(new File(x));
        return new Emitter(new GroovyTypes(repo, jars)).module(m);
    }

    /** Module của file .groovy theo rel-path: module có thư mục dài nhất bao file. */
    static String moduleOf(String rel, Deps.Result dr) {
        // Without dependency data every file belongs to the single module "".
        if (dr == null) return "";
        String best = "";
        for (String d : dr.moduleDirs) {
            // Longest-prefix match on whole directory names: with dirs "", "core" and "core/api",
            // the path "core/api/X.groovy" picks "core/api", while "core2/Y.groovy" picks ""
            // because the prefix must be followed by '/'; on equal lengths the later directory
            // wins because of >=.
            if ((d.isEmpty() || rel.startsWith(d + "/")) && d.length() >= best.length()) best = d;
        }
        return best;
    }
    /** Classpath cho module: jar dep của chính nó; không có → jar dep của mọi module. */
    static List<File> jarsOf(String mod, Deps.Result dr) {
        // No dependency data means no jars, so types resolve only through the repo.
        if (dr == null) return List.of();
        List<Resolver.Jar> js = dr.jars.get(mod);
        List<File> out = new ArrayList<>();
        // A module with its own jar entry gets exactly that list, even if it is empty.
        if (js != null) { for (Resolver.Jar j : js) out.add(j.file()); return out; }
        Set<File> all = new java.util.LinkedHashSet<>();
        for (List<Resolver.Jar> l : dr.jars.values()) for (Resolver.Jar j : l) all.add(j.file());
        // A module missing from the jar map gets the union of every module's jars, de-duplicated
        // by the LinkedHashSet in first-seen order.
        out.addAll(all); return out;
    }

    /** Dịch Groovy SOURCE TEXT → Java text (cho test bằng string; không classpath jar). */
    static String convertText(String name, String text) {
        CompilerConfiguration cfg = new CompilerConfiguration();
        try (GroovyClassLoader gcl = new GroovyClassLoader(GroovyJava.class.getClassLoader(), cfg)) {
            CompilationUnit cu = new CompilationUnit(cfg, null, gcl);
            cu.addSource(name, text);
            cu.compile(Phases.CONVERSION);
            ModuleNode m = cu.getAST().getModules().get(0);
            Map<String, ClassNode> repo = new HashMap<>();
            for (ClassNode c : m.getClasses()) repo.put(c.getName(), c);
            return new Emitter(new GroovyTypes(repo, List.of())).module(m);
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /** Dịch Groovy → Java TEXT qua AST-walk, giữ số dòng nguồn. */
    static final class Emitter {
        /**
         * Output buffer; text is only appended, and newlines enter it only through to() and the
         * final newline of module(), which keeps line equal to the number of lines written.
         */
        private final StringBuilder b = new StringBuilder();
        /**
         * 1-based line the buffer is currently on; it only grows, so a node whose source line is
         * already passed is written on the current line rather than earlier.
         */
        private int line = 1;
        /**
         * Counter for __tN temporaries of tuple assignments; it lives as long as the Emitter, so
         * names are unique within one file.
         */
        private int tmp = 0;
        /**
         * ArrayDeque.push adds at the head and iteration starts there, so lookups find the
         * innermost declaration first; a null value records a name declared with an unknown type.
         */
        private final ArrayDeque<Map<String, ClassNode>> scopes = new ArrayDeque<>(); // biến local → kiểu
        private ClassNode current;                                  // class đang duyệt (getter/field)
        private ClassNode[] closureHint;                            // kiểu param suy ra cho closure kế (GDK elem)
        private boolean lvalue;                                     // đang ở vế trái gán → không suy ra getter
        private final GroovyTypes env;
        private ModuleNode mod;
        private ClassNode anon;                                     // anonymous class đang duyệt
        private boolean receiver;                                   // đang in receiver của lời gọi/property
        private boolean statik;                                     // đang trong method static (không có `this`)
        /**
         * The environment answers repository and classpath questions; everything else in the
         * Emitter is per-file state.
         */
        Emitter(GroovyTypes env) { this.env = env; }
        private void push() { scopes.push(new HashMap<>()); }
        private void pop() { scopes.pop(); }
        /**
         * Ignored when no scope is open or the name is null, so declarations outside any class or
         * method body are not recorded.
         */
        private void declare(String name, ClassNode t) { if (!scopes.isEmpty() && name != null) scopes.peek().put(name, t); }
        /**
         * Needed besides lookup because a name declared with an unknown type maps to null, which
         * lookup cannot tell apart from an undeclared name.
         */
        private boolean declared(String name) { for (Map<String, ClassNode> s : scopes) if (s.containsKey(name)) return true; return false; }
        private ClassNode lookup(String name) { for (Map<String, ClassNode> s : scopes) if (s.containsKey(name)) return s.get(name); return null; }

        /**
         * Null, Object and def all count as unknown, so an inferred type never turns into a
         * useless cast to Object; the unresolved name is preferred because at the conversion phase
         * it is the name as written in the source.
         */
        private static boolean known(ClassNode t) { if (t == null) return false; String n = t.getUnresolvedName() == null ? t.getName() : t.getUnresolvedName(); return !n.equals("Object") && !n.equals("java.lang.Object") && !n.equals("def"); }

        /** Suy kiểu CHỈ khi CHẮC — đã khai báo (scope) hoặc trả về từ repo/JDK — không đoán
         *  bằng tên dựng sẵn (đoán sai ⇒ ép kiểu sai ⇒ lỗi dây chuyền). Kiểu không rõ ⇒ null ⇒ giữ dạng GỐC. */
        private ClassNode typeOf(Expression e) { try { return typeOf0(e); } catch (Exception | LinkageError ex) { return null; } }
        /**
         * Cases are tried in order and the first that applies decides; any case that cannot prove
         * a type returns null instead of guessing.
         */
        private ClassNode typeOf0(Expression e) {
            if (e == null) return null;
            if (e instanceof VariableExpression v) {
                if (v.isThisExpression()) return current;
                ClassNode t = lookup(v.getName());                      // biến khai báo; chưa khai báo ⇒ getter của class hiện tại
                // A bare name that is not a local falls back to a zero-argument getter of the
                // current class: "count" looks for getCount(), and if several match, the last one
                // in the list wins.
                if (t == null && !declared(v.getName()) && current != null && !v.getName().isEmpty()) {
                    String g = "get" + Character.toUpperCase(v.getName().charAt(0)) + v.getName().substring(1);
                    for (MethodNode m : current.getMethods(g)) if (m.getParameters().length == 0 && !m.isDynamicReturnType()) t = m.getReturnType();
                }
                return known(t) ? t : null;
            }
            if (e instanceof CastExpression c) return c.getType();      // (Type) x ⇒ Type
            // Subscript typing: for Map<String, Integer> m, m[k] gives Integer (argument 1); for
            // List<Foo> l, l[0] gives Foo (argument 0); for Foo[] a, a[0] gives Foo.
            if (e instanceof BinaryExpression be && be.getOperation().getText().equals("[")) { // receiver[i] ⇒ elem kiểu
                ClassNode t = typeOf(be.getLeftExpression()); if (t == null) return null;
                if (t.isArray()) return t.getComponentType();           // mảng: kiểu phần tử
                String s = simple(t); ClassNode r = MAPS.contains(s) ? genericArg(t, 1) : ITERABLES.contains(s) ? genericArg(t, 0) : null; // List<T>/Map<K,V>
                // Only when the simple name is not a known collection: a user class extending
                // LinkedHashMap<String, Foo> is resolved and its Map value argument is looked up,
                // then its List element argument.
                if (r == null && !MAPS.contains(s) && !ITERABLES.contains(s)) { // superclass generic: class X extends LinkedHashMap<K,V>
                    ClassNode def = env.resolve(t, mod);
                    if (def != null) { r = env.superArg(def, t, "java.util.Map", 1); if (r == null) r = env.superArg(def, t, "java.util.List", 0); }
                }
                return known(r) ? r : null;
            }
            // Anonymous-class creations and this(...)/super(...) calls are excluded because their
            // node type is not the created value's usable type.
            if (e instanceof ConstructorCallExpression ce && !ce.isUsingAnonymousInnerClass() && !ce.isSpecialCall()) return ce.getType();
            if (e instanceof GStringExpression) return ClassHelper.STRING_TYPE;
            if (e instanceof ConstantExpression c && c.getValue() instanceof String) return ClassHelper.STRING_TYPE;
            if (e instanceof ElvisOperatorExpression el) return typeOf(el.getTrueExpression());
            // this.prop and implicit-this properties are typed from the class scope that classDecl
            // filled with field and property types.
            if (e instanceof PropertyExpression pe && (pe.isImplicitThis() || (pe.getObjectExpression() instanceof VariableExpression thisRef && thisRef.isThisExpression()))) {
                String n = propName(pe.getProperty()); ClassNode t = n == null ? null : lookup(n); return known(t) ? t : null; } // this.prop của chính class
            // Method call with an explicit receiver other than this; the arity and the
            // class-valued arguments are passed to env.returnType to pick the overload.
            if (e instanceof MethodCallExpression mc && !mc.isImplicitThis() && !(mc.getObjectExpression() instanceof VariableExpression tv && tv.isThisExpression())) {
                String name = mc.getMethodAsString();
                // A non-tuple argument expression counts as zero arguments.
                int n = mc.getArguments() instanceof TupleExpression t ? t.getExpressions().size() : 0;
                ClassNode rt = typeOf(mc.getObjectExpression());
                ClassNode r = null;
                List<ClassNode> classArgs = new ArrayList<>(); // arg là Class → method generic theo Class
                // classArgs has one entry per argument, null where the argument is not a class
                // reference, so generic methods keyed on a Class argument can be typed.
                if (mc.getArguments() instanceof TupleExpression ta) for (Expression arg : ta.getExpressions()) classArgs.add(classRef(arg));
                if (rt != null) {
                    r = env.returnType(env.resolve(rt, mod), rt, name, n, false, classArgs);
                    // Fallbacks run only when the receiver type itself gives no answer;
                    // find/first/max on List<Foo> gives Foo through elemType.
                    if (r == null && name != null && GDK_ONE.contains(name)) r = elemType(rt);       // GDK pick-one trên Iterable: find/getAt(int) → T
                    if (r == null && name != null && GDK_SAME.contains(name) && elemType(rt) != null) // GDK same-type trên Iterable/array → cùng receiver type
                        r = (rt.isArray() || MAPS.contains(simple(rt))) ? null : rt;                   // findAll/sort/take… trên List<T> → List<T>
                    // tap and identity return their receiver, so the receiver type carries over;
                    // with is excluded because it returns the closure's result.
                    if (r == null && name != null && GDK_SELF.contains(name) && !name.equals("with")) r = rt; // trả chính receiver, kiểu giữ
                    if (r == null && "collect".equals(name) && mc.getArguments() instanceof TupleExpression ca && !ca.getExpressions().isEmpty()
                            && ca.getExpressions().get(ca.getExpressions().size() - 1) instanceof ClosureExpression ce) {
                        // collect is typed only when its last argument is a closure whose result
                        // can be inferred; for example if the closure's last expression types as
                        // String on a List<Foo>, the call types as List<String>.
                        ClassNode res = closureResult(ce, closureParams(name, rt, ce.getParameters() == null ? 0 : Math.max(1, ce.getParameters().length)));
                        // The node is built without caching so setting generics on it cannot alter
                        // the shared java.util.List ClassNode.
                        if (res != null) { ClassNode list = ClassHelper.makeWithoutCaching("java.util.List"); list.setGenericsTypes(new GenericsType[]{ new GenericsType(res) }); list.setUsingGenerics(true); r = list; }
                    }
                } else {                                                  // receiver không rõ kiểu ⇒ thử ClassName.method(...) static
                    // An untyped receiver may be a class name, as in Util.make(), so the method is
                    // looked up as static on that class.
                    ClassNode cls = classRef(mc.getObjectExpression());
                    if (cls != null) r = env.returnType(cls, cls, name, n, true);
                }
                return known(r) ? r : null;
            }
            if (e instanceof PropertyExpression propExpr && !propExpr.isImplicitThis() && propName(propExpr.getProperty()) != null
                    && !(propExpr.getObjectExpression() instanceof VariableExpression thisRef && thisRef.isThisExpression())) {  // KHÔNG this.f (xử lý ở nhánh this-field)
                String name = propName(propExpr.getProperty());
                ClassNode rt0 = typeOf(propExpr.getObjectExpression());
                // This local statik shadows the field: it is true when the receiver has no value
                // type, which means the receiver can only be a class reference.
                boolean statik = rt0 == null; ClassNode rt = rt0;
                ClassNode def = rt != null ? env.resolve(rt, mod) : classRef(propExpr.getObjectExpression());   // x.prop instance, hoặc ClassName.CONST / OuterClass.Inner
                if (def == null) return null; if (rt == null) rt = def;
                // map.key on an instance reads the map's value type, matching how property()
                // prints map.get("key").
                if (!statik && MAPS.contains(simple(rt))) { ClassNode v = genericArg(rt, 1); return known(v) ? v : null; } // map.key ⇒ value type
                boolean nestedClass = statik && env.byFqn(def.getName() + "$" + name) != null;
                // When Outer$name exists, Outer.name denotes a nested class, which is a type
                // rather than a value, so no type is returned.
                if (nestedClass) return null;                            // OuterClass.Inner ⇒ KIỂU, không phải giá trị
                String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                // All-caps names such as MAX_DELTA skip getters and go straight to the field type;
                // otherwise getX is tried, then isX, then a field called name.
                ClassNode r = isConstName(name) ? null : env.returnType(def, rt, "get" + cap, 0, statik);   // hằng VIẾT_HOA ⇒ field static, không getter
                if (r == null && !isConstName(name)) r = env.returnType(def, rt, "is" + cap, 0, statik);
                if (r == null) r = env.fieldType(def, rt, name);                           // cuối cùng: kiểu field
                return known(r) ? r : null;
            }
            // Self-calls: among current's methods with the same name and arity, exactly one
            // statically typed overload must match; none falls back to env.returnType on current,
            // and two or more give null.
            if (e instanceof MethodCallExpression callExpr && current != null && (callExpr.isImplicitThis() || (callExpr.getObjectExpression() instanceof VariableExpression thisRef && thisRef.isThisExpression()))) { // helper() / this.helper() tự gọi
                int n = callExpr.getArguments() instanceof TupleExpression t ? t.getExpressions().size() : 0;
                ClassNode found = null; int hits = 0;
                for (MethodNode m : current.getMethods(callExpr.getMethodAsString() == null ? "" : callExpr.getMethodAsString())) if (m.getParameters().length == n && !m.isDynamicReturnType()) { found = m.getReturnType(); hits++; }
                if (hits == 1 && known(found)) return found;    // CHỈ khi đúng 1 overload — tránh nhận overload sai kiểu
                if (hits == 0) { ClassNode r = env.returnType(current, current, callExpr.getMethodAsString(), n, false); return known(r) ? r : null; }
                return null;
            }
            // Every other node, including numbers, lists and maps, is treated as unknown.
            return null;
        }

        /** Closure thật sự dùng implicit `it` (chưa khai param)? Duyệt code body, bỏ qua closure lồng có `it` ngầm riêng. */
        private static boolean usesIt(Statement code) {
            // The one-element array lets the anonymous visitor set a flag the enclosing method can
            // read.
            boolean[] hit = {false};
            code.visit(new CodeVisitorSupport() {
                public void visitVariableExpression(VariableExpression v) { if (v.getName().equals("it")) hit[0] = true; }
                @Override public void visitClosureExpression(ClosureExpression c) {
                    // A nested closure with an empty parameter array has its own implicit it and
                    // is skipped; nested closures with explicit parameters, or none at all, are
                    // descended, because an it inside them refers to the outer one.
                    Parameter[] p = c.getParameters(); if (p != null && p.length == 0) return; // closure lồng có `it` ngầm của riêng nó ⇒ KHÔNG tính
                    super.visitClosureExpression(c);
                }
            });
            return hit[0];
        }
        /** Suy kiểu kết quả closure: typeOf expression cuối khi params đã biết. */
        private ClassNode closureResult(ClosureExpression ce, ClassNode[] ps) {
            // Only block bodies with at least one statement are inferred, and only when the
            // parameter types are known.
            if (ps == null || !(ce.getCode() instanceof BlockStatement bs) || bs.getStatements().isEmpty()) return null;
            Statement last = bs.getStatements().get(bs.getStatements().size() - 1);
            // Only a trailing expression statement or return yields a value; a trailing if, loop
            // or declaration gives null.
            Expression tail = last instanceof ExpressionStatement es ? es.getExpression() : last instanceof ReturnStatement rs ? rs.getExpression() : null;
            if (tail == null) return null;
            push(); Parameter[] cps = ce.getParameters();
            // An implicit-it closure takes the single hinted type; explicit parameters take their
            // declared type or the hint at the same position; a count mismatch declares nothing.
            if (cps != null && cps.length == 0 && ps.length == 1) declare("it", ps[0]); else if (cps != null && cps.length == ps.length) for (int i = 0; i < ps.length; i++) declare(cps[i].getName(), cps[i].isDynamicTyped() ? ps[i] : cps[i].getType());
            // The scope is popped in finally, so an exception during inference leaves the scope
            // stack balanced.
            try { return typeOf(tail); } finally { pop(); }
        }
        /** Expression tham chiếu đến một class (`Foo` / tên viết hoa không phải biến local) ⇒ kiểu đó; còn lại null. */
        private ClassNode classRef(Expression e) {
            // A ClassExpression is already a type reference and only needs resolving.
            if (e instanceof ClassExpression ce) return env.resolve(ce.getType(), mod);   // `Foo` / `foo.Bar` / `Nested.Inner`
            // A capitalised bare name that is not a local is tried as a class through the repo and
            // imports; lowercase names never are.
            if (e instanceof VariableExpression v && !v.isThisExpression() && !v.isSuperExpression() && lookup(v.getName()) == null && !v.getName().isEmpty() && Character.isUpperCase(v.getName().charAt(0)))
                return env.resolveName(v.getName(), mod); // tên viết hoa ⇒ tra qua repo + import
            return null;
        }

        // GDK suy kiểu generic từ closure: receiver kiểu ⇒ kiểu phần tử, rồi tham số closure.
        private static final Set<String> ITERABLES = Set.of("List", "ArrayList", "LinkedList", "Set",
                "HashSet", "LinkedHashSet", "TreeSet", "SortedSet", "NavigableSet", "Collection", "Iterable", "Queue",
                "Deque", "ArrayDeque", "Iterator", "Enumeration", "CopyOnWriteArrayList", "ConcurrentLinkedQueue",
                "BlockingQueue", "LinkedBlockingQueue", "Vector", "Stack");
        /**
         * Matching against these sets uses the simple name only, so the package of the type is not
         * checked.
         */
        private static final Set<String> MAPS = Set.of("Map", "HashMap", "LinkedHashMap", "TreeMap",
                "SortedMap", "NavigableMap", "ConcurrentHashMap", "ConcurrentMap", "Hashtable", "WeakHashMap",
                "IdentityHashMap", "EnumMap");
        /**
         * GDK methods whose closure parameters can be typed from the receiver by closureParams.
         */
        private static final Set<String> GDK_ELEM = Set.of("each", "eachWithIndex", "find", "findAll",
                "findResult", "findResults", "collect", "collectMany", "collectEntries", "any", "every", "count", "sum",
                "max", "min", "sort", "toSorted", "unique", "toUnique", "groupBy", "countBy", "split", "takeWhile",
                "dropWhile", "findIndexOf", "findLastIndexOf", "findIndexValues", "removeAll", "retainAll", "removeIf",
                "forEach", "collectWithIndex", "withDefault", "sumBy", "indexed", "partition", "inject");
        /**
         * Object-level GDK methods that methodCall routes to DefaultGroovyMethods when the
         * receiver does not declare a method of that name itself.
         */
        private static final Set<String> GDK_ANY = Set.of("hasProperty", "respondsTo", "getProperties",
                "getMetaPropertyValues", "inspect", "dump", "asType", "isCase", "getMetaClass", "metaClass");
        /**
         * Methods returning their receiver or taking it as the closure argument; methodCall hints
         * the closure with the receiver type.
         */
        private static final Set<String> GDK_SELF = Set.of("tap", "with", "identity");
        /**
         * Methods whose result is one element of the receiver, so typeOf gives the element type.
         */
        private static final Set<String> GDK_ONE = Set.of("find", "first", "last", "head", "max", "min", "getAt", "pop",
                "findResult");
        /**
         * Methods returning a collection of the same kind as a List-like receiver; arrays and maps
         * are excluded in typeOf.
         */
        private static final Set<String> GDK_SAME = Set.of("findAll", "sort", "toSorted", "unique",
                "toUnique", "reverse", "take", "drop", "takeWhile", "dropWhile", "tail", "init", "asImmutable",
                "asUnmodifiable");
        /**
         * Implicit-this calls of these names become static calls on the mapped runtime class when
         * the current class declares no method with that name.
         */
        private static final Map<String, String> GDK_OBJECT = Map.of(
                "println", "org.codehaus.groovy.runtime.DefaultGroovyMethods",
                "print", "org.codehaus.groovy.runtime.DefaultGroovyMethods",
                "printf", "org.codehaus.groovy.runtime.DefaultGroovyMethods",
                "sprintf", "org.codehaus.groovy.runtime.DefaultGroovyMethods",
                "sleep", "org.codehaus.groovy.runtime.DefaultGroovyStaticMethods");

        /** Tên giản đơn của kiểu (bỏ package). */
        private static String simple(ClassNode t) { String n = t.getUnresolvedName() == null ? t.getName() : t.getUnresolvedName(); int d = n.lastIndexOf('.'); return d >= 0 ? n.substring(d + 1) : n; }

        /** Tham số kiểu thứ i — không có/placeholder ⇒ null. */
        private static ClassNode genericArg(ClassNode t, int i) {
            // For Map<String, List<Foo>>, index 1 gives List<Foo>; an index past the declared
            // arguments or a raw type gives null.
            GenericsType[] gs = t.getGenericsTypes();
            if (gs == null || gs.length <= i) return null; GenericsType g = gs[i];
            if (g.isWildcard()) return GroovyTypes.argType(g);
            // A type variable such as T is not a concrete type and yields null.
            return g.isPlaceholder() ? null : g.getType();
        }
        /**
         * Same exception guard as typeOf, since resolving user types can reach the classpath.
         */
        private ClassNode elemType(ClassNode t) { try { return elemType0(t); } catch (Exception | LinkageError e) { return null; } }
        private ClassNode elemType0(ClassNode t) {
            if (t == null) return null;
            if (t.isArray()) return t.getComponentType();
            String s = simple(t);
            if (ITERABLES.contains(s)) return genericArg(t, 0);            // List<T> ⇒ T — AST generic
            if (MAPS.contains(s) || s.equals("String") || s.equals("CharSequence")) {
                // The Map.Entry node carries K and V, and forStmt recognises it by its name
                // "Map.Entry" to iterate entrySet().
                if (MAPS.contains(s)) { ClassNode k = genericArg(t, 0), v = genericArg(t, 1); if (k != null && v != null) { ClassNode e = ClassHelper.makeWithoutCaching("Map.Entry"); e.setGenericsTypes(new GenericsType[]{new GenericsType(k), new GenericsType(v)}); return e; } return null; } // Map<K,V> ⇒ Entry
                // Iterating a String or CharSequence in Groovy yields one-character strings, so
                // the element type is String.
                return s.equals("String") || s.equals("CharSequence") ? ClassHelper.STRING_TYPE : null;                                                                      // String ⇒ từng ký tự là String
            }
            ClassNode def = env.resolve(t, mod);                     // kiểu tự định nghĩa: tra Iterable/iterator() qua repo hoặc classpath
            // A user-defined type is resolved and asked for its iteration element through
            // env.iterElem.
            return def == null ? null : env.iterElem(def, t);
        }
        /** Trả kiểu RÕ cho tham số closure của GDK (theo tên method + kiểu receiver + số tham số), hoặc null. */
        private ClassNode[] closureParams(String name, ClassNode t, int n) {
            // n is 0 for an explicit no-argument closure and at least 1 for an implicit-it
            // closure, because methodCall passes max(1, length) when parameters exist.
            if (t == null || name == null || !GDK_ELEM.contains(name)) return null;
            boolean map = !t.isArray() && MAPS.contains(simple(t));
            // inject's first closure parameter is the accumulator, whose type cannot be inferred,
            // so no hint is given.
            if (name.equals("inject")) ; // accumulator dynamic ⇒ không gán kiểu
            else if (map && n == 2 && !name.endsWith("WithIndex")) {  // closure 2 tham số trên Map ⇒ (key, value)
                ClassNode k = genericArg(t, 0), v = genericArg(t, 1); return k != null && v != null ? new ClassNode[]{k, v} : null;
            } else {
                ClassNode e = elemType(t); if (e == null) return null;
                // List<Foo>.eachWithIndex { x, i -> } gives [Foo, int].
                if (n == 2 && name.endsWith("WithIndex")) return new ClassNode[]{e, ClassHelper.int_TYPE}; // (elem, i)
                if (n == 2 && (name.equals("sort") || name.equals("max") || name.equals("min") || name.equals("toSorted") || name.equals("unique") || name.equals("toUnique")))
                    return new ClassNode[]{e, e};                           // comparator 2-arg ⇒ (elem,elem)
                // sort { a, b -> } on List<Foo> gives [Foo, Foo]; any other two-parameter or
                // larger closure stays untyped.
                return n <= 1 ? new ClassNode[]{e} : null;                   // 0/1-param; còn lại giữ untyped
            }
            return null;
        }

        /**
         * Nodes without a position carry a negative line, and to() then adds nothing.
         */
        private void at(ASTNode n) { if (n != null) to(n.getLineNumber()); }
        private void to(int target) { while (target > line) { b.append('\n'); line++; } }
        /**
         * Returns this so writes can be chained.
         */
        private Emitter w(String s) { b.append(s); return this; }

        // ----- module / class -----
        String module(ModuleNode m) {
            // mod is kept for every later env.resolve call made while this module is emitted.
            this.mod = m;
            // The package name can carry a trailing dot, which trimDot removes before it is
            // printed.
            if (m.getPackage() != null) { at(m.getPackage()); w("package ").w(trimDot(m.getPackageName())).w("; "); }
            w(DEFAULT_IMPORTS);  // import mặc định của Groovy
            List<ImportNode> imports = new ArrayList<>();
            // Static imports are kept in maps keyed by alias, so their values are gathered into
            // one list and sorted by line with the rest.
            imports.addAll(m.getImports()); imports.addAll(m.getStarImports()); imports.addAll(m.getStaticImports().values()); imports.addAll(m.getStaticStarImports().values());
            imports.sort(java.util.Comparator.comparingInt(ASTNode::getLineNumber));
            for (ImportNode i : imports) { at(i); w(" import "); if (i.isStatic()) w("static ");
                // A static star import prints the class name, a normal one the package; both end
                // in ".*;".
                if (i.isStar()) w(i.isStatic() ? i.getClassName() : trimDot(i.getPackageName())).w(".*;");
                else if (i.isStatic()) w(i.getClassName()).w(".").w(i.getFieldName()).w(";");
                else w(i.getClassName()).w(";"); }
            // Inner classes are left out here because classDecl emits them inside their outer
            // class.
            List<ClassNode> top = new ArrayList<>(); for (ClassNode c : m.getClasses()) if (!(c instanceof InnerClassNode)) top.add(c);
            // firstLine counts annotations above a class, so an annotated class keeps its
            // annotation lines before the declaration.
            top.sort(java.util.Comparator.comparingInt(GroovyJava::firstLine));
            for (ClassNode c : top) { b.append(' '); classDecl(c, m); }
            b.append('\n'); return b.toString();
        }

        private void classDecl(ClassNode c, ModuleNode m) {
            annotations(c);
            // at(c) comes after the annotations so the header lands on the class line even when
            // annotations sit on earlier lines.
            at(c);
            // Traits are printed as interfaces; annotation and enum definitions get their own
            // keywords.
            boolean iface = c.isInterface() || isTrait(c), annotation = c.isAnnotationDefinition(), isEnum = c.isEnum();
            int mod = c.getModifiers();
            // Without private or protected the class is public, the Groovy default for classes.
            if (java.lang.reflect.Modifier.isPrivate(mod)) w("private "); else if (java.lang.reflect.Modifier.isProtected(mod)) w("protected "); else w("public ");
            // static is written only for inner classes, the only place Java allows it on a class.
            if ((c instanceof InnerClassNode) && java.lang.reflect.Modifier.isStatic(mod)) w("static ");
            if (java.lang.reflect.Modifier.isAbstract(mod) && !iface) w("abstract ");
            if (java.lang.reflect.Modifier.isFinal(mod)) w("final ");
            w(annotation ? "@interface " : iface ? "interface " : isEnum ? "enum " : "class ").w(simpleName(c));
            generics(c.getGenericsTypes());
            // The unresolved superclass keeps the source spelling; Object is dropped under any of
            // its spellings.
            ClassNode sup = c.getUnresolvedSuperClass(false);
            if (!iface && !isEnum && !annotation && sup != null && !ClassHelper.OBJECT_TYPE.equals(sup) && !"java.lang.Object".equals(sup.getName()) && !"Object".equals(sup.getName()))
                w(" extends ").w(type(sup));
            ClassNode[] ifs = c.getInterfaces();
            // Interfaces extend their super-interfaces, classes implement them, and annotation
            // definitions list none.
            if (!annotation && ifs != null && ifs.length > 0) { w(iface ? " extends " : " implements "); for (int i = 0; i < ifs.length; i++) { if (i > 0) w(", "); w(type(ifs[i])); } }
            w(" {");

            // The outer current is saved and restored at the end, so an inner class sees only its
            // own members and the outer context comes back after it.
            ClassNode outer = current; current = c; push();
            // Typed fields, and def final fields with a literal or new initializer, are declared
            // in the class scope so typeOf can type bare names and this.x.
            for (FieldNode f : c.getFields()) { if (!f.isDynamicTyped()) declare(f.getName(), f.getType()); else if (finalInitType(f) != null) declare(f.getName(), finalInitType(f)); } // field kiểu khai báo / `def` final ⇒ kiểu suy từ init
            for (PropertyNode p : c.getProperties()) { if (!p.getField().isDynamicTyped()) declare(p.getName(), p.getType()); }
            logField(c);  // @Slf4j/@Log/@Log4j/@Log4j2/@Commons/@JBossLog/@PlatformLog → khai báo field logger trước khi duyệt code
            // Field/property/constructor/method/inner class xuất theo thứ tự dòng nguồn; hằng enum đứng đầu, khối init/static ở cuối.
            List<ASTNode> members = new ArrayList<>();
            List<FieldNode> enumConsts = new ArrayList<>();
            // Holds the names of fields already emitted, so a property backed by such a field is
            // not emitted a second time.
            Set<String> backing = new HashSet<>();   // tên field đã xuất ⇒ property cùng tên không xuất lại
            for (FieldNode f : c.getFields()) {
                if (f.isEnum()) { enumConsts.add(f); continue; }                              // hằng enum gom dòng đầu (Java bắt buộc)
                // Names starting with $ or __ are treated as synthetic and never printed.
                if (f.getName().startsWith("$") || f.getName().startsWith("__")) continue;    // field synthetic
                members.add(f); backing.add(f.getName());
            }
            // A property reaches the member list only when no field with its name was collected.
            for (PropertyNode p : c.getProperties()) if (!backing.contains(p.getName())) members.add(p);
            for (ConstructorNode k : c.getDeclaredConstructors()) members.add(k);
            // The static initializer is emitted separately at the end and synthetic methods are
            // skipped.
            for (MethodNode mn : c.getMethods()) { if (!mn.getName().equals("<clinit>") && !mn.isSynthetic()) members.add(mn); }
            // Anonymous inner classes are emitted where they are created, by ctorCall.
            Iterator<InnerClassNode> it = c.getInnerClasses(); while (it.hasNext()) { InnerClassNode in = it.next(); if (!in.isAnonymous()) members.add(in); }
            // Members without a line sort last through firstLine's Integer.MAX_VALUE.
            members.sort(java.util.Comparator.comparingInt(GroovyJava::firstLine));

            // Enum constants must precede other members in Java, so they are written first, in
            // line order, regardless of where other members appear.
            if (isEnum) {
                enumConsts.sort(java.util.Comparator.comparingInt(ASTNode::getLineNumber));
                for (int i = 0; i < enumConsts.size(); i++) {
                    FieldNode f = enumConsts.get(i);
                    annotations(f);
                    at(f); if (i > 0) w(", "); w(f.getName());
                    Expression init = f.getInitialExpression();
                    // A constant such as RED(1, 2) stores its arguments as a list initializer,
                    // which is printed back as arguments.
                    if (init instanceof ListExpression le && !le.getExpressions().isEmpty()) { w("("); exprList(le.getExpressions()); w(")"); }
                }
                w(";"); // enum bắt buộc ; (kể cả rỗng) trước member khác
            }
            // Keys have the form name/arity, for example getName/0 or setName/1, so accessors skip
            // getters and setters the class writes itself.
            Set<String> methodNames = new HashSet<>(); for (MethodNode mn : c.getMethods()) methodNames.add(mn.getName() + "/" + mn.getParameters().length);
            for (ASTNode n : members) {
                b.append(' ');
                if (n instanceof FieldNode f) {
                    field(f, c, iface);
                    PropertyNode p = c.getProperty(f.getName());     // field là backing của property ⇒ phát getter/setter
                    // No accessors are generated in interfaces.
                    if (p != null && !iface) accessors(p, methodNames);
                } else if (n instanceof PropertyNode p) {
                    field(p.getField(), c, iface);
                    if (!iface) accessors(p, methodNames);
                } else if (n instanceof InnerClassNode in) classDecl(in, m);
                else if (n instanceof MethodNode mn) method(mn, c, iface || annotation);
            }
            // The extra braces around stmt's own block form a Java instance initializer; these are
            // emitted after all members.
            for (Statement s : c.getObjectInitializerStatements()) { b.append(' '); at(s); w("{ "); stmt(s); w(" }"); }
            MethodNode clinit = c.getMethod("<clinit>", Parameter.EMPTY_ARRAY); // khối static (<clinit>) ⇒ `static { }`
            // A static initializer with a body becomes a static { } block at the end of the class.
            if (clinit != null && clinit.getCode() != null) { b.append(' '); at(clinit.getCode()); w("static { "); stmt(clinit.getCode()); w(" }"); }
            w(" }");
            // The class scope is popped before current is restored, so declarations never leak
            // into the outer class.
            pop(); current = outer;
        }

        /** Field `def` final có init literal/new ⇒ suy kiểu từ initialExpression. */
        private ClassNode finalInitType(FieldNode f) {
            if (!java.lang.reflect.Modifier.isFinal(f.getModifiers()) || f.getInitialExpression() == null) return null;
            Expression i = f.getInitialExpression();
            if (i instanceof ConstantExpression c && c.getValue() != null) {
                Object v = c.getValue(); if (v instanceof String) return ClassHelper.STRING_TYPE;
                if (v instanceof Integer) return ClassHelper.int_TYPE; if (v instanceof Long) return ClassHelper.long_TYPE;
                if (v instanceof Boolean) return ClassHelper.boolean_TYPE; return null; }
            if (i instanceof GStringExpression) return ClassHelper.STRING_TYPE;
            if (i instanceof ConstructorCallExpression cc && !cc.isUsingAnonymousInnerClass()) return cc.getType();
            return null;
        }
        /** @Slf4j (và bản khác) inject field `log` KHÔNG hiện trong AST nguồn ⇒ khi lớp có annotation đó
         *  thì khai báo field logger cho code dùng. */
        private void logField(ClassNode c) {
            for (AnnotationNode ann : c.getAnnotations()) {
                String n = simple(ann.getClassNode());
                String t = switch (n) {
                    case "Slf4j" -> "org.slf4j.Logger";
                    case "Log" -> "java.util.logging.Logger";
                    case "Log4j" -> "org.apache.log4j.Logger";
                    case "Log4j2" -> "org.apache.logging.log4j.Logger";
                    case "Commons" -> "org.apache.commons.logging.Log";
                    case "JBossLog" -> "org.jboss.logging.Logger";
                    case "PlatformLog" -> "java.lang.System.Logger";
                    default -> null;
                };
                if (t == null) continue;
                // tên field tham số hoá: @Slf4j("rlog") → `rlog`; mặc định `log`
                String name = "log";
                // A non-empty string value member renames the field, so @Slf4j("rlog") declares
                // rlog.
                if (ann.getMember("value") instanceof ConstantExpression ce && ce.getValue() instanceof String memberName && !memberName.isEmpty()) name = memberName;
                // A field the class already declares under that name is left alone.
                if (c.getField(name) != null) continue; // đã khai báo tường minh
                w(" private static final ").w(t).w(" ").w(name).w(" = null;");
                declare(name, ClassHelper.makeWithoutCaching(t));
            }
        }

        private void annotations(org.codehaus.groovy.ast.AnnotatedNode n) {
            for (AnnotationNode ann : n.getAnnotations()) { at(ann); annotation(ann); b.append(' '); }
        }

        private void annotation(AnnotationNode ann) {
            w("@").w(type(ann.getClassNode()));
            Map<String, Expression> mem = ann.getMembers();
            if (mem.isEmpty()) return;
            w("(");
            boolean first = true;
            for (Map.Entry<String, Expression> e : mem.entrySet()) {
                if (e.getValue() instanceof ClosureExpression) continue;
                if (!first) w(", "); first = false;
                if (mem.size() != 1 || !e.getKey().equals("value")) w(e.getKey()).w(" = ");
                annValue(e.getValue());
            }
            w(")");
        }

        /**
         * List values become Java array initializers such as {A, B}, and nested annotations print
         * recursively.
         */
        private void annValue(Expression e) {
            if (e instanceof ListExpression le) { w("{"); for (int i = 0; i < le.getExpressions().size(); i++) { if (i > 0) w(", "); annValue(le.getExpression(i)); } w("}"); }
            else if (e instanceof AnnotationConstantExpression ac) annotation((AnnotationNode) ac.getValue());
            else expr(e);
        }

        /**
         * Interface fields get no modifiers; elsewhere a field without visibility that backs a
         * property becomes private, and any other keeps package access.
         */
        private void field(FieldNode f, ClassNode owner, boolean iface) {
            annotations(f);
            at(f);
            int mod = f.getModifiers();
            if (!iface) {
                if (java.lang.reflect.Modifier.isPublic(mod)) w("public "); else if (java.lang.reflect.Modifier.isProtected(mod)) w("protected "); else if (java.lang.reflect.Modifier.isPrivate(mod) || owner.getProperty(f.getName()) != null) w("private ");
                if (java.lang.reflect.Modifier.isStatic(mod)) w("static "); if (java.lang.reflect.Modifier.isFinal(mod)) w("final ");
            }
            // An untyped field takes its type from a final literal or new initializer; when none
            // can be found it is printed as Object.
            ClassNode ft = f.isDynamicTyped() ? finalInitType(f) : f.getType(); // final field `def` có init literal ⇒ kiểu được
            w(ft == null ? "Object" : type(ft)).w(" ").w(f.getName());
            if (f.getInitialExpression() != null) { w(" = "); expr(f.getInitialExpression()); }
            w(";");
        }

        /** Property ⇒ getter `getXxx()` (boolean thêm `isXxx()`) + setter `setXxx(v)` nếu class chưa tự khai. */
        private void accessors(PropertyNode p, Set<String> methodNames) {
            // For boolean active it writes isActive(), getActive() and setActive(boolean v); a
            // final property gets only getters, and a static setter assigns without this.
            ClassNode ft = p.getField().isDynamicTyped() ? finalInitType(p.getField()) : p.getType();
            String t = ft == null ? "Object" : type(ft);
            String cap = Character.toUpperCase(p.getName().charAt(0)) + p.getName().substring(1);
            String st = java.lang.reflect.Modifier.isStatic(p.getModifiers()) ? "static " : "";
            for (String getter : "boolean".equals(t) ? List.of("is" + cap, "get" + cap) : List.of("get" + cap)) // trả về field theo tên gốc
                if (!methodNames.contains(getter + "/0")) w(" public ").w(st).w(t).w(" ").w(getter).w("() { return ").w(p.getName()).w("; }");
            if (!java.lang.reflect.Modifier.isFinal(p.getModifiers()) && !methodNames.contains("set" + cap + "/1"))
                w(" public ").w(st).w("void set").w(cap).w("(").w(t).w(" v) { ").w(st.isEmpty() ? "this." : "").w(p.getName()).w(" = v; }");
        }

        /**
         * Emission order: annotations, modifiers, type parameters, return type, name, parameters,
         * throws clause, then either a body or a semicolon, followed by overloads for default
         * parameters.
         */
        private void method(MethodNode mn, ClassNode owner, boolean iface) {
            annotations(mn);
            at(mn);
            boolean ctor = mn instanceof ConstructorNode;
            int mod = mn.getModifiers();
            if (java.lang.reflect.Modifier.isPrivate(mod)) w("private "); else if (java.lang.reflect.Modifier.isProtected(mod)) w("protected "); else if (!iface) w("public ");
            if (java.lang.reflect.Modifier.isStatic(mod)) w("static ");
            if (java.lang.reflect.Modifier.isAbstract(mod) && !iface) w("abstract ");
            // Only non-static, non-private interface methods with a body get default; annotation
            // members never do.
            if (iface && mn.getCode() != null && !owner.isAnnotationDefinition() && !java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isPrivate(mod)) w("default "); // interface có thân ⇒ default method
            generics(mn.getGenericsTypes());
            // Type parameters need a separating space before the return type, as in <T> T get().
            if (mn.getGenericsTypes() != null) w(" ");
            // A dynamic return type is printed as Object; ret also decides whether body turns the
            // last statement into a return, and is passed on to defaultOverloads.
            String ret = ctor ? "" : (mn.isDynamicReturnType() ? "Object" : type(mn.getReturnType()));
            if (!ctor) w(ret).w(" ");
            w(ctor ? simpleName(owner) : javaName(mn.getName()));
            Parameter[] ps = mn.getParameters();
            params(ps);
            ClassNode[] ex = mn.getExceptions();
            if (ex != null && ex.length > 0) { w(" throws "); for (int i = 0; i < ex.length; i++) { if (i > 0) w(", "); w(type(ex[i])); } }
            Statement code = mn.getCode();
            // A body is printed when the method has code and is not abstract, or is abstract yet
            // has a non-empty block; otherwise only a semicolon follows.
            if (code != null && (!java.lang.reflect.Modifier.isAbstract(mod) || (code instanceof BlockStatement bs && !bs.isEmpty()))) {
                w(" { ");
                // Only typed parameters are declared in the new method scope.
                push(); for (Parameter p : ps) { if (!p.isDynamicTyped()) declare(p.getName(), p.getType()); }
                // statik is saved and restored so a static method nested in an anonymous or inner
                // class does not change the state of its surrounding method.
                boolean wasStatic = statik; statik = java.lang.reflect.Modifier.isStatic(mod);
                body(code, !ctor && !"void".equals(ret));
                statik = wasStatic; pop();
                w(" }");
            } else {
                // phần tử annotation có giá trị mặc định ⇒ `default <giá trị>`
                if (owner.isAnnotationDefinition() && mn.hasAnnotationDefault() && code instanceof ExpressionStatement es) { w(" default "); annValue(es.getExpression()); }
                w(";");
            }
            // Overloads follow the full method so they keep its position in the output.
            defaultOverloads(mn, owner, ret, ctor, iface);
        }

        /** Method có tham số mặc định ⇒ emit thêm overload bỏ dần tham số mặc định từ cuối, gọi bản đủ tham số. */
        private void defaultOverloads(MethodNode mn, ClassNode owner, String ret, boolean ctor, boolean iface) {
            Parameter[] ps = mn.getParameters();
            List<Integer> withDefault = new ArrayList<>();
            for (int i = 0; i < ps.length; i++) if (ps[i].hasInitialExpression()) withDefault.add(i);
            for (int drop = 1; drop <= withDefault.size(); drop++) {
                Set<Integer> dropped = new HashSet<>(withDefault.subList(withDefault.size() - drop, withDefault.size()));
                w(" ");
                int mod = mn.getModifiers();
                // Only private is carried over; outside interfaces every other overload is public.
                if (java.lang.reflect.Modifier.isPrivate(mod)) w("private "); else if (!iface) w("public ");
                if (java.lang.reflect.Modifier.isStatic(mod)) w("static ");
                // interface non-static overload PHẢI có `default `
                if (iface && !java.lang.reflect.Modifier.isStatic(mod)) w("default ");
                if (!ctor) w(ret).w(" ");
                w(ctor ? simpleName(owner) : javaName(mn.getName())).w("(");
                boolean first = true;
                for (int i = 0; i < ps.length; i++) {
                    if (dropped.contains(i)) continue;
                    if (!first) w(", "); first = false; param(ps[i]);
                }
                w(") { ");
                // Constructors forward through this(...); methods forward through a call that
                // returns unless the result is void.
                if (ctor) { w("this("); } else { w("void".equals(ret) ? "" : "return ").w(javaName(mn.getName())).w("("); }
                for (int i = 0; i < ps.length; i++) {
                    if (i > 0) w(", ");
                    // The default expression is printed again in each overload that drops its
                    // parameter.
                    if (dropped.contains(i)) expr(ps[i].getInitialExpression());
                    else w(ps[i].getName());
                }
                w("); }");
            }
        }

        private void params(Parameter[] ps) {
            w("(");
            for (int i = 0; i < ps.length; i++) { if (i > 0) w(", "); param(ps[i]); }
            w(")");
        }

        private void param(Parameter p) {
            for (AnnotationNode ann : p.getAnnotations()) { annotation(ann); w(" "); }
            // Untyped parameters are printed as Object and names pass through javaName, so a
            // parameter named default becomes default_.
            w(p.isDynamicTyped() ? "Object" : type(p.getType())).w(" ").w(javaName(p.getName()));
        }

        /** Thân method: lệnh cuối thành return nếu method có trả về (Groovy trả lệnh cuối). */
        private void body(Statement s, boolean returns) {
            if (s instanceof BlockStatement bs) {
                List<Statement> ss = bs.getStatements();
                // Only the last statement of a block can become the implicit return, and every
                // statement is followed by a space.
                for (int i = 0; i < ss.size(); i++) { Statement x = ss.get(i); if (returns && i == ss.size() - 1) tail(x); else stmt(x); b.append(' '); }
            } else { if (returns) tail(s); else stmt(s); }
        }

        private void tail(Statement s) {
            // A plain expression becomes return expr; declarations and assignments stay statements
            // because Groovy does not treat them as the value here.
            if (s instanceof ExpressionStatement es && !(es.getExpression() instanceof DeclarationExpression) && !isAssignment(es.getExpression())) { at(s); w("return "); expr(es.getExpression()); w(";"); }
            else if (s instanceof org.codehaus.groovy.ast.stmt.IfStatement is) {
                // Both branches are rewritten, so if (x) 1 else 2 becomes if (x) { return 1; }
                // else { return 2; }.
                at(is); w("if ("); expr(is.getBooleanExpression()); w(") { "); body(is.getIfBlock(), true); w(" }");
                if (!(is.getElseBlock() instanceof EmptyStatement)) { w(" else { "); body(is.getElseBlock(), true); w(" }"); } // nhánh else cũng trả giá trị
            } else stmt(s);
        }

        /**
         * True for =, += and the other compound assignments, as classified by Types.isAssignment.
         */
        private static boolean isAssignment(Expression e) { return e instanceof BinaryExpression be && Types.isAssignment(be.getOperation().getType()); }

        private void block(Statement s) {
            w("{ ");
            // A single statement is wrapped in braces as well, so if and loop bodies always form
            // Java blocks.
            if (s instanceof BlockStatement bs) for (Statement x : bs.getStatements()) { stmt(x); b.append(' '); }
            else stmt(s);
            w(" }");
        }

        private void stmt(Statement s) {
            // at() runs first, so every statement begins on its source line.
            at(s);
            if (s instanceof BlockStatement) block(s);
            else if (s instanceof ExpressionStatement es) {
                Expression e = es.getExpression();
                if (e instanceof DeclarationExpression de) declaration(de);
                else if (e instanceof BinaryExpression be && be.getOperation().getType() == Types.ASSIGN && be.getLeftExpression() instanceof TupleExpression t) {
                    // A tuple assignment stores the right side in a numbered temporary (`__t0`,
                    // `__t1`, ...) and assigns each target its own element of it.
                    String tv = "__t" + (tmp++);                       // (a, b) = e ⇒ var tv = e; a = tv.get(0); b = tv.get(1);
                    // The right side is typed so element() can choose [i] for an array or .get(i)
                    // for anything else.
                    ClassNode rt = typeOf(be.getRightExpression());
                    w("var ").w(tv).w(" = "); expr(be.getRightExpression()); w(";");
                    List<Expression> xs = t.getExpressions();
                    // (a, b) = pair() becomes var __t0 = pair(); a = __t0.get(0); b =
                    // __t0.get(1);.
                    for (int i = 0; i < xs.size(); i++) { w(" "); expr(xs.get(i)); w(" = ").w(tv).w(element(rt, i)).w(";"); }
                }
                else { expr(e); w(";"); }
            }
            else if (s instanceof ReturnStatement rs) {
                // A synthetic return, null with no source line, prints as a bare return; every
                // other return prints its expression, even when it is null.
                if (rs.isReturningNullOrVoid() && rs.getExpression() instanceof ConstantExpression ce && ce.getValue() == null && rs.getLineNumber() < 0) w("return;");
                else { w("return "); expr(rs.getExpression()); w(";"); }
            }
            else if (s instanceof org.codehaus.groovy.ast.stmt.IfStatement is) {
                w("if ("); expr(is.getBooleanExpression()); w(") "); block(is.getIfBlock());
                if (!(is.getElseBlock() instanceof EmptyStatement)) { w(" else "); block(is.getElseBlock()); }
            }
            else if (s instanceof org.codehaus.groovy.ast.stmt.WhileStatement ws) { w("while ("); expr(ws.getBooleanExpression()); w(") "); block(ws.getLoopBlock()); }
            else if (s instanceof org.codehaus.groovy.ast.stmt.DoWhileStatement dw) { w("do "); block(dw.getLoopBlock()); w(" while ("); expr(dw.getBooleanExpression()); w(");"); }
            else if (s instanceof ForStatement fs) forStmt(fs);
            else if (s instanceof SwitchStatement ss) {
                w("switch ("); expr(ss.getExpression()); w(") { ");
                for (CaseStatement cs : ss.getCaseStatements()) { at(cs); w("case "); expr(cs.getExpression()); w(": "); stmt(cs.getCode()); b.append(' '); }
                if (!(ss.getDefaultStatement() instanceof EmptyStatement)) { at(ss.getDefaultStatement()); w("default: "); stmt(ss.getDefaultStatement()); }
                w(" }");
            }
            else if (s instanceof TryCatchStatement ts) {
                w("try "); block(ts.getTryStatement());
                for (CatchStatement c : ts.getCatchStatements()) {
                    at(c); w(" catch (");
                    Parameter v = c.getVariable();
                    // An untyped catch variable is printed as Exception.
                    w(v.isDynamicTyped() ? "Exception" : type(v.getType())).w(" ").w(javaName(v.getName())); w(") "); block(c.getCode());
                }
                // The finally block is printed only when the statement has one that is not empty.
                if (!(ts.getFinallyStatement() instanceof EmptyStatement) && ts.getFinallyStatement() != null) { w(" finally "); block(ts.getFinallyStatement()); }
            }
            else if (s instanceof org.codehaus.groovy.ast.stmt.ThrowStatement th) { w("throw "); expr(th.getExpression()); w(";"); }
            else if (s instanceof org.codehaus.groovy.ast.stmt.BreakStatement) w("break;");
            else if (s instanceof org.codehaus.groovy.ast.stmt.ContinueStatement) w("continue;");
            else if (s instanceof org.codehaus.groovy.ast.stmt.AssertStatement as) { w("assert "); expr(as.getBooleanExpression()); w(";"); }
            else if (s instanceof org.codehaus.groovy.ast.stmt.SynchronizedStatement sy) { w("synchronized ("); expr(sy.getExpression()); w(") "); block(sy.getCode()); }
            else if (s instanceof EmptyStatement) w(";");
            else if (s instanceof CaseStatement cs) stmt(cs.getCode()); // case đứng trần
            else w(";");
        }

        private void forStmt(ForStatement fs) {
            Expression coll = fs.getCollectionExpression();
            // A classic for(;;) is held as a list of init, condition and update; an
            // EmptyExpression in any slot leaves that slot blank.
            if (coll instanceof ClosureListExpression cl) {          // for (;;)
                List<Expression> es = cl.getExpressions();
                w("for (");
                if (es.size() > 0 && !(es.get(0) instanceof EmptyExpression)) { Expression init = es.get(0); if (init instanceof DeclarationExpression de) declHead(de); else expr(init); }
                w("; ");
                if (es.size() > 1 && !(es.get(1) instanceof EmptyExpression)) expr(es.get(1));
                w("; ");
                if (es.size() > 2 && !(es.get(2) instanceof EmptyExpression)) expr(es.get(2));
                w(") "); block(fs.getLoopBlock());
            } else {                                                  // for (x in coll)
                Parameter v = fs.getVariable();
                // An untyped loop variable takes the element type of the collection, if known:
                // over Map<String, Integer> m it becomes Map.Entry<String, Integer> and
                // m.entrySet() is iterated.
                ClassNode vt = v.isDynamicTyped() ? elemType(typeOf(coll)) : v.getType();   // def-biến ⇒ kiểu phần tử
                // An unknown element type falls back to var.
                w("for (").w(vt == null ? "var" : type(vt)).w(" ").w(javaName(v.getName())).w(" : ");
                boolean map = vt != null && v.isDynamicTyped() && "Map.Entry".equals(vt.getName());   // lặp map (def e : map) ⇒ entrySet
                expr(coll); if (map) w(".entrySet()");
                // The loop variable lives in its own scope, popped after the body.
                w(") "); push();
                if (vt != null) declare(v.getName(), vt);
                block(fs.getLoopBlock()); pop();
            }
        }

        private void declaration(DeclarationExpression de) { declHead(de); w(";"); }

        /** Phần tử thứ i của vế phải phép gán nhiều biến: mảng ⇒ `[i]`, còn lại ⇒ `.get(i)`. */
        private static String element(ClassNode rt, int i) { return rt != null && rt.isArray() ? "[" + i + "]" : ".get(" + i + ")"; }

        /**
         * For def (String a, b) = list this writes var __t0 = list; String a = (String)
         * __t0.get(0); Object b = __t0.get(1), leaving the final semicolon to declaration().
         */
        private void declHead(DeclarationExpression de) {
            if (de.isMultipleAssignmentDeclaration()) {
                TupleExpression t = de.getTupleExpression();          // def (a, b) = e ⇒ mỗi biến một phần tử, biến có kiểu thì ép kiểu
                String tv = "__t" + (tmp++);
                ClassNode rt = typeOf(de.getRightExpression());
                w("var ").w(tv).w(" = "); expr(de.getRightExpression());
                List<Expression> xs = t.getExpressions();
                for (int i = 0; i < xs.size(); i++)
                    if (xs.get(i) instanceof VariableExpression ve) { w("; ").w(ve.isDynamicTyped() ? "Object" : type(ve.getOriginType())).w(" ").w(javaName(ve.getName())).w(" = ").w(ve.isDynamicTyped() ? "" : "(" + type(ve.getOriginType()) + ") ").w(tv).w(element(rt, i)); }
                return;
            }
            VariableExpression v = de.getVariableExpression();
            Expression r = de.getRightExpression();
            boolean init = !(r instanceof EmptyExpression);
            // def x = "s" becomes String x = "s", def x = foo() with an unknown result becomes var
            // x = foo(), and a bare def x becomes Object x.
            ClassNode inferred = v.isDynamicTyped() && init ? typeOf(r) : null;   // def x = <expr có kiểu chắc> ⇒ dùng kiểu đó
            String t = v.isDynamicTyped() ? (inferred != null ? type(inferred) : (init ? "var" : "Object")) : type(v.getOriginType()); // không suy được: `var` khi có init, `Object` khi không
            w(t).w(" ").w(javaName(v.getName()));
            if (init) { w(" = "); expr(r); }
            // The name is declared even when its type is unknown, so later code treats it as a
            // local rather than a getter or class name.
            declare(v.getName(), v.isDynamicTyped() ? inferred : v.getOriginType());
        }

        private void exprList(List<Expression> es) { for (int i = 0; i < es.size(); i++) { if (i > 0) w(", "); expr(es.get(i)); } }

        private void args(Expression arg) {
            w("(");
            // Named arguments inside an argument tuple are packed into a single map argument.
            if (arg instanceof TupleExpression t) {
                List<Expression> es = t.getExpressions();
                for (int i = 0; i < es.size(); i++) { if (i > 0) w(", "); Expression x = es.get(i);
                    if (x instanceof NamedArgumentListExpression na) mapOf(na.getMapEntryExpressions());  // named args ⇒ map
                    else expr(x); }
            } else if (arg != null) expr(arg);
            w(")");
        }

        /**
         * [a: 1, b: x] becomes ScriptBytecodeAdapter.createMap(new Object[]{"a", 1, "b", x}): keys
         * and values alternate in one flat array.
         */
        private void mapOf(List<MapEntryExpression> es) {
            w("org.codehaus.groovy.runtime.ScriptBytecodeAdapter.createMap(new Object[]{");
            boolean first = true;
            for (MapEntryExpression me : es) { if (!first) w(", "); first = false;
                // A spread entry `*:m` is emitted as Groovy compiles it: the key marks the spread
                // value, whose entries createMap copies in.
                if (me.getKeyExpression() instanceof SpreadMapExpression sm) { w("org.codehaus.groovy.runtime.ScriptBytecodeAdapter.spreadMap("); expr(sm.getExpression()); w("), "); expr(me.getValueExpression()); continue; } // `*:m` ⇒ spreadMap(m), m
                expr(me.getKeyExpression()); w(", "); expr(me.getValueExpression()); }   // createMap(k, v, ...)
            w("})");
        }

        private void expr(Expression e) {
            // A missing expression prints null so the surrounding syntax stays complete.
            if (e == null) { w("null"); return; }
            at(e);
            // Subclasses are tested before their parents: DeclarationExpression before
            // BinaryExpression, Elvis before Ternary, AttributeExpression before
            // PropertyExpression.
            if (e instanceof MethodCallExpression mc) methodCall(mc);
            else if (e instanceof StaticMethodCallExpression sc) { w(type(sc.getOwnerType())).w(".").w(javaName(sc.getMethod())); args(sc.getArguments()); }
            else if (e instanceof ConstructorCallExpression cc) ctorCall(cc);
            else if (e instanceof DeclarationExpression de) expr(de.getRightExpression());   // khai báo trong biểu thức ⇒ chỉ lấy vế phải
            else if (e instanceof ElvisOperatorExpression el) { w("("); expr(el.getTrueExpression()); w(" != null ? "); expr(el.getTrueExpression()); w(" : "); expr(el.getFalseExpression()); w(")"); }
            else if (e instanceof org.codehaus.groovy.ast.expr.TernaryExpression te) { w("("); expr(te.getBooleanExpression()); w(" ? "); expr(te.getTrueExpression()); w(" : "); expr(te.getFalseExpression()); w(")"); }
            else if (e instanceof BinaryExpression be) binary(be);
            else if (e instanceof AttributeExpression ae) { expr(ae.getObjectExpression()); w(".").w(propName(ae.getProperty())); } // `o.@f` ⇒ truy cập field trực tiếp
            else if (e instanceof PropertyExpression pe) property(pe);
            else if (e instanceof VariableExpression ve) {
                // Tên trần không phải biến/field/property nhưng class có getter getX() ⇒ gọi getter.
                if (!lvalue && !ve.isThisExpression() && !ve.isSuperExpression() && !declared(ve.getName()) && current != null
                        && current.getField(ve.getName()) == null && current.getProperty(ve.getName()) == null && !ve.getName().isEmpty() && Character.isLowerCase(ve.getName().charAt(0))) {
                    String g = "get" + Character.toUpperCase(ve.getName().charAt(0)) + ve.getName().substring(1);
                    boolean own = false; for (MethodNode m : current.getMethods(g)) own |= m.getParameters().length == 0; // chỉ getter khai báo trong chính class
                    // In a class declaring getSize() but no size field or property, a bare size
                    // becomes getSize(); a getter that takes parameters does not count.
                    if (own) { w(g).w("()"); return; }
                }
                // Tên viết hoa (không phải hằng) trỏ tới một class, dùng như giá trị ⇒ `Foo.class`.
                boolean classValue = !receiver && !ve.isThisExpression() && !ve.isSuperExpression() && lookup(ve.getName()) == null && !ve.getName().isEmpty()
                        && Character.isUpperCase(ve.getName().charAt(0)) && !isConstName(ve.getName()) && safeClassRef(ve) != null;
                // A capitalised non-constant name that resolves to a class and is not a call
                // receiver becomes a class literal: def t = Foo prints Foo.class, while Math.max
                // keeps Math bare.
                w(javaName(ve.getName()));
                if (classValue) w(".class");
            }
            else if (e instanceof ConstantExpression ce) constant(ce);
            else if (e instanceof GStringExpression gs) gstring(gs);
            else if (e instanceof ClosureExpression ce) closure(ce);
            else if (e instanceof ListExpression le) { if (le.getExpressions().isEmpty()) w("new java.util.ArrayList<>()"); else { w("new java.util.ArrayList<>(java.util.Arrays.asList("); exprList(le.getExpressions()); w("))"); } }
            else if (e instanceof MapExpression me) { if (me.getMapEntryExpressions().isEmpty()) w("new java.util.LinkedHashMap<>()"); else mapOf(me.getMapEntryExpressions()); }
            else if (e instanceof org.codehaus.groovy.ast.expr.RangeExpression re) { w("new groovy.lang.IntRange("); if (re.isExclusiveLeft() || re.isExclusiveRight()) w(!re.isExclusiveLeft() + ", " + !re.isExclusiveRight() + ", "); expr(re.getFrom()); w(", "); expr(re.getTo()); w(")"); }
            else if (e instanceof CastExpression ce) { w("((").w(type(ce.getType())).w(") "); expr(ce.getExpression()); w(")"); }
            else if (e instanceof ClassExpression ce) w(type(ce.getType())).w(".class");
            else if (e instanceof NotExpression ne) { w("!("); expr(ne.getExpression()); w(")"); }
            else if (e instanceof org.codehaus.groovy.ast.expr.BooleanExpression be) expr(be.getExpression());
            else if (e instanceof org.codehaus.groovy.ast.expr.UnaryMinusExpression um) { w("-("); expr(um.getExpression()); w(")"); }
            else if (e instanceof org.codehaus.groovy.ast.expr.UnaryPlusExpression up) expr(up.getExpression());
            else if (e instanceof org.codehaus.groovy.ast.expr.BitwiseNegationExpression bn) { w("~("); expr(bn.getExpression()); w(")"); }
            else if (e instanceof PostfixExpression pf) { boolean was = lvalue; lvalue = true; expr(pf.getExpression()); lvalue = was; w(pf.getOperation().getText()); }
            else if (e instanceof PrefixExpression prefixExpr) { w(prefixExpr.getOperation().getText()); boolean was = lvalue; lvalue = true; expr(prefixExpr.getExpression()); lvalue = was; } // ++/-- ⇒ toán hạng là đích gán
            else if (e instanceof org.codehaus.groovy.ast.expr.ArrayExpression arrayExpr) {
                w("new ").w(type(arrayExpr.getElementType()));
                // new int[n][m] keeps its size expressions; without sizes the elements become an
                // initializer such as new String[]{a, b}.
                if (arrayExpr.getSizeExpression() != null && !arrayExpr.getSizeExpression().isEmpty()) for (Expression s : arrayExpr.getSizeExpression()) { w("["); expr(s); w("]"); }
                else { w("[]{"); exprList(arrayExpr.getExpressions()); w("}"); }
            }
            else if (e instanceof org.codehaus.groovy.ast.expr.MethodPointerExpression mp) { expr(mp.getExpression()); w("::"); Expression n = mp.getMethodName(); w(n instanceof ConstantExpression c ? javaName(String.valueOf(c.getValue())) : "call"); } // x.&m ⇒ x::m; tên động ⇒ ::call
            else if (e instanceof FieldExpression fe) w("this.").w(fe.getFieldName());
            else if (e instanceof org.codehaus.groovy.ast.expr.SpreadExpression se) expr(se.getExpression());
            else if (e instanceof SpreadMapExpression sm) expr(sm.getExpression());
            else if (e instanceof NamedArgumentListExpression na) mapOf(na.getMapEntryExpressions()); // named args ⇒ map
            else if (e instanceof MapEntryExpression me) expr(me.getValueExpression());
            else if (e instanceof TupleExpression tu) exprList(tu.getExpressions());
            else if (e instanceof AnnotationConstantExpression) w("null");
            else if (e instanceof EmptyExpression) w("null");
            else w("null"); // node không ánh xạ — null còn hơn output hỏng
        }

        /**
         * Checks run in a fixed order: dynamic name, local closure variable, GDK print helpers,
         * tap/with/identity, other Object-level GDK methods, then a normal call.
         */
        private void methodCall(MethodCallExpression mc) {
            Expression obj = mc.getObjectExpression();
            String name = mc.getMethodAsString();
            boolean implicitThis = mc.isImplicitThis() || (obj instanceof VariableExpression v && v.isThisExpression() && mc.isImplicitThis());
            // x."$m"(a) becomes x.invokeMethod(<m>, java.util.List.of(a)); with an implicit
            // receiver the call is unqualified.
            if (name == null) { // tên method là expression (x."$m"(..)) ⇒ gọi qua invokeMethod
                if (!implicitThis) { expr(obj); w("."); }
                w("invokeMethod("); expr(mc.getMethod()); w(", java.util.List.of"); args(mc.getArguments()); w(")");
                return;
            }
            // def f = { ... }; f(1) becomes f.call(1), but only when the class declares no method
            // named f.
            if (implicitThis && declared(name) && current != null && current.getMethods(name).isEmpty()) { w(javaName(name)).w(".call"); args(mc.getArguments()); return; } // tên là BIẾN-closure ⇒ gọi qua .call
            // println/print/printf/sprintf/sleep không có trong class ⇒ gọi bản GDK static.
            if (implicitThis && GDK_OBJECT.containsKey(name) && current != null && current.getMethods(name).isEmpty()) {
                w(GDK_OBJECT.get(name)).w(".").w(name).w("(");
                // Instance GDK print methods take `this` as their first argument, or the class in
                // a static method; `sleep` is static and gets only its own arguments.
                if (!name.equals("sleep")) { w(statik ? simpleName(current) + ".class" : "this"); if (mc.getArguments() instanceof TupleExpression t && !t.getExpressions().isEmpty()) w(", "); }
                if (mc.getArguments() instanceof TupleExpression t) exprList(t.getExpressions());
                w(")"); return;
            }
            // GDK tap/with/identity với đúng 1 closure: nếu receiver không tự có method cùng tên ⇒ DefaultGroovyMethods.name(obj, closure).
            if (!implicitThis && GDK_SELF.contains(name) && mc.getArguments() instanceof TupleExpression t && t.getExpressions().size() == 1
                    && t.getExpressions().get(0) instanceof ClosureExpression ce) {
                ClassNode rt = typeOf(obj);
                boolean own = false;
                // If the receiver's type declares its own one-argument method of that name, the
                // normal call path is used instead.
                try { ClassNode def = rt == null ? null : env.resolve(rt, mod); own = def != null && env.returnType(def, rt, name, 1, false) != null; } catch (Exception | LinkageError ex) { own = false; }
                if (!own) {
                    w("org.codehaus.groovy.runtime.DefaultGroovyMethods.").w(name).w("(");
                    expr(obj); w(", ");
                    // The hint makes the closure's single parameter carry the receiver type, so
                    // obj.with { it.x } can type it.
                    closureHint = rt == null ? null : new ClassNode[]{ rt }; // tham số closure = kiểu receiver
                    expr(ce); closureHint = null;
                    w(")");
                    return;
                }
            }
            // GDK trên mọi Object (dump/inspect/hasProperty…): receiver không tự có method đó ⇒ DefaultGroovyMethods.name(obj, args).
            if (!implicitThis && GDK_ANY.contains(name) && !(obj instanceof ClassExpression)) {
                ClassNode receiverType = typeOf(obj);
                boolean own;
                try {
                    ClassNode receiverDef = receiverType == null ? null : env.resolve(receiverType, mod);
                    int argCount = mc.getArguments() instanceof TupleExpression argTuple ? argTuple.getExpressions().size() : 0;
                    // Arity is part of the check, so only an own method with the same argument
                    // count suppresses the GDK rewrite.
                    own = receiverDef != null && env.returnType(receiverDef, receiverType, name, argCount, false) != null;
                } catch (Exception | LinkageError ex) { own = false; }
                if (!own) {
                    w("org.codehaus.groovy.runtime.DefaultGroovyMethods.").w(name).w("(");
                    expr(obj);
                    if (mc.getArguments() instanceof TupleExpression argTuple && !argTuple.getExpressions().isEmpty()) { w(", "); exprList(argTuple.getExpressions()); }
                    w(")");
                    return;
                }
            }
            // exprRecv keeps a receiver variable from becoming a class literal and parenthesises
            // complex receivers.
            if (!implicitThis) { exprRecv(obj); w("."); }
            else if (anon != null && current != null && anon.getMethods(name).isEmpty() && !current.getMethods(name).isEmpty())
                w(simpleName(current)).w(".this.");      // trong anonymous class, method của lớp ngoài ⇒ Outer.this.m()
            w(javaName(name));
            // Closure parameters are hinted only when the receiver type is known; otherwise args
            // prints the arguments unhinted.
            ClassNode recvType = implicitThis ? null : typeOf(obj); // kiểu receiver khi chắc ⇒ suy kiểu tham số closure GDK
            if (recvType != null && mc.getArguments() instanceof TupleExpression argTuple) {
                w("(");
                List<Expression> es = argTuple.getExpressions();
                for (int i = 0; i < es.size(); i++) {
                    if (i > 0) w(", ");
                    Expression x = es.get(i);
                    if (x instanceof ClosureExpression ce) {
                        // An implicit-it closure counts as one parameter and an explicit
                        // no-argument closure as zero.
                        int n = ce.getParameters() == null ? 0 : Math.max(1, ce.getParameters().length);
                        try { closureHint = closureParams(name, recvType, n); } catch (Exception | LinkageError ex) { closureHint = null; }
                        // The hint is cleared after each closure, even though closure() consumes
                        // it, so the next argument never inherits it.
                        expr(x); closureHint = null;
                    } else if (x instanceof NamedArgumentListExpression na) {
                        mapOf(na.getMapEntryExpressions());   // named args ⇒ map
                    } else expr(x);
                }
                w(")");
            } else args(mc.getArguments());
        }

        /** classRef không ném (dùng khi in biểu thức). */
        private ClassNode safeClassRef(Expression e) { try { return classRef(e); } catch (Exception | LinkageError x) { return null; } }

        /** Receiver của method-call/property: biến trần in nguyên tên (không thành `Foo.class`);
         *  biểu thức phức hoặc literal số ⇒ bọc ( ) để `.method` gắn đúng vào receiver. */
        private void exprRecv(Expression obj) {
            // A bare variable receiver is printed with receiver set, so a class name stays bare
            // before .method; the flag is restored afterwards.
            if (obj instanceof VariableExpression) { boolean was = receiver; receiver = true; expr(obj); receiver = was; return; }
            boolean paren = obj instanceof BinaryExpression || obj instanceof org.codehaus.groovy.ast.expr.TernaryExpression
                || obj instanceof CastExpression || obj instanceof NotExpression
                || obj instanceof org.codehaus.groovy.ast.expr.UnaryMinusExpression || obj instanceof ClosureExpression
                || (obj instanceof ConstantExpression c && c.getValue() instanceof Number); // Java: `1.x` không hợp lệ ⇒ (1).x
            if (paren) w("("); expr(obj); if (paren) w(")");
        }

        private void ctorCall(ConstructorCallExpression cc) {
            // this(...) and super(...) calls inside constructors print as keyword calls.
            if (cc.isSuperCall()) { w("super"); args(cc.getArguments()); return; }
            if (cc.isThisCall()) { w("this"); args(cc.getArguments()); return; }
            ClassNode t = cc.getType();
            if (cc.isUsingAnonymousInnerClass() && t instanceof InnerClassNode in) {   // anonymous class ⇒ `new Base(args) { members }`
                ClassNode base = in.getUnresolvedSuperClass(false);
                ClassNode[] ifs = in.getInterfaces();
                // When the anonymous class extends only Object, its first interface names the
                // creation: new Runnable() { ... } rather than new Object().
                ClassNode shown = ifs != null && ifs.length > 0 && (base == null || "java.lang.Object".equals(base.getName()) || "Object".equals(base.getName())) ? ifs[0] : base;
                w("new ").w(type(shown)); args(cc.getArguments()); w(" {");
                List<ASTNode> members = new ArrayList<>();
                // Outer-instance fields named this$... and other $-prefixed synthetic fields are
                // left out.
                for (FieldNode f : in.getFields()) if (!f.getName().startsWith("$") && !f.getName().startsWith("this$")) members.add(f);
                for (MethodNode mn : in.getMethods()) if (!mn.isSynthetic()) members.add(mn);
                members.sort(java.util.Comparator.comparingInt(GroovyJava::firstLine));
                // anon is set while the body is emitted so implicit calls can be routed to
                // Outer.this; the previous value is restored for nesting.
                ClassNode was = anon; anon = in;
                for (ASTNode n : members) { b.append(' '); if (n instanceof FieldNode f) field(f, in, false); else method((MethodNode) n, in, false); }
                anon = was;
                w(" }");
                return;
            }
            w("new ").w(type(t)); args(cc.getArguments());
        }

        /** x.prop ⇒ getter / map.get / field theo kiểu receiver khi biết; không rõ ⇒ giữ `.prop`. */
        private void property(PropertyExpression pe) {
            // Order of choice: bare name for implicit this, getProperty for dynamic names, then
            // typed accessors, and finally plain .name.
            String name = propName(pe.getProperty());
            Expression obj = pe.getObjectExpression();
            if (pe.isImplicitThis()) { w(name); return; }
            if (name == null) { exprRecv(obj); w(".getProperty("); expr(pe.getProperty()); w(")"); return; }  // tên property động ⇒ getProperty(expr)
            // In an assignment target, or for an all-caps constant, the receiver is not typed, so
            // no getter rewrite can happen.
            ClassNode rt = !lvalue && !isConstName(name) ? typeOf(obj) : null; // vế trái gán / hằng ⇒ không đổi thành getter
            boolean self = obj instanceof VariableExpression v && v.isThisExpression(); // this.prop ⇒ field trực tiếp
            if (rt != null && !self && !pe.isSpreadSafe()) {
                String accessor = null;
                // arr.length stays a field access, x.class becomes getClass(), map.key becomes
                // map.get("key"), and person.name with a getName() becomes person.getName();
                // isName() is tried next.
                if (rt.isArray() && name.equals("length")) accessor = ".length";
                else if (name.equals("class")) accessor = ".getClass()";
                else if (MAPS.contains(simple(rt))) accessor = ".get(" + Json.str(name) + ")";   // map.key ⇒ map.get("key")
                else {
                    String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);   // getter getX() / isX() nếu kiểu có
                    try { ClassNode def = env.resolve(rt, mod); if (def != null && env.returnType(def, rt, "get" + cap, 0, false) != null) accessor = ".get" + cap + "()"; else if (def != null && env.returnType(def, rt, "is" + cap, 0, false) != null) accessor = ".is" + cap + "()"; }
                    catch (Exception | LinkageError ex) { accessor = null; }
                }
                if (accessor != null) { exprRecv(obj); w(accessor); return; }
            }
            // Unknown receivers, this.prop and spread-safe *. keep the .name form.
            exprRecv(obj); w(".").w(name); }
        /** Hằng viết hoa-tất (MAX_DELTA/PURPOSE) — field static, không getter. */
        private static boolean isConstName(String n) { if (n == null || n.isEmpty() || !Character.isUpperCase(n.charAt(0))) return false; for (int i = 0; i < n.length(); i++) { char c = n.charAt(i); if (!Character.isUpperCase(c) && !Character.isDigit(c) && c != '_') return false; } return true; }
        /**
         * The name passes through javaName, so a property named foo-bar prints as foo_bar; a
         * non-string name gives null, which marks a dynamic property.
         */
        private static String propName(Expression p) {
            if (p instanceof ConstantExpression c && c.getValue() instanceof String s) return javaName(s);
            return null;
        }

        private void binary(BinaryExpression be) {
            String op = be.getOperation().getText();
            Expression l = be.getLeftExpression(), r = be.getRightExpression();
            switch (op) {
                case "[" -> {                                          // receiver[i] ⇒ giữ dạng chỉ số, ép kiểu phần tử khi biết
                    // In an assignment target no cast is added; for a List<Foo> l, l[0] prints as
                    // ((Foo) l[0]).
                    ClassNode it = lvalue ? null : typeOf(be);         // ở vế trái gán ⇒ không ép kiểu
                    ClassNode lt = typeOf(l);
                    // A Java array already has a typed element, so no cast is added for array
                    // receivers.
                    boolean cast = it != null && (lt == null || !lt.isArray());   // mảng Java đã có kiểu ⇒ không ép
                    if (cast) w("((").w(type(it)).w(") ");
                    exprRecv(l); w("["); expr(r); w("]");
                    if (cast) w(")");
                    if (System.getenv("BRADALIA_GROOVY_DEBUG") != null && it == null) System.err.println("groovy→java: chỉ số không kiểu, receiver " + (lt == null ? "?" : type(lt)) + " dòng " + be.getLineNumber());
                }
                // x in list becomes list.contains(x), and !in negates the whole call.
                case "in" -> { exprRecv(r); w(".contains("); expr(l); w(")"); }
                case "!in" -> { w("!"); exprRecv(r); w(".contains("); expr(l); w(")"); }
                // =~ yields a Matcher; both sides are converted with String.valueOf, so null and
                // non-string operands are accepted.
                case "=~" -> { w("java.util.regex.Pattern.compile(String.valueOf("); expr(r); w(")).matcher(String.valueOf("); expr(l); w("))"); } // Groovy =~ trả Matcher
                case "==~" -> { w("String.valueOf("); expr(l); w(").matches(String.valueOf("); expr(r); w("))"); }
                // a ** b becomes Math.pow(a, b), which always produces a double.
                case "**" -> { w("Math.pow("); expr(l); w(", "); expr(r); w(")"); }
                case "<=>" -> { exprRecv(l); w(".compareTo("); expr(r); w(")"); }
                // A right side that is not a class expression prints as instanceof Object.
                case "instanceof", "!instanceof" -> { if (op.startsWith("!")) w("!("); expr(l); w(" instanceof "); w(r instanceof ClassExpression ce ? type(ce.getType()) : "Object"); if (op.startsWith("!")) w(")"); }
                default -> {
                    boolean isAssign = Types.isAssignment(be.getOperation().getType());
                    // gán vào property tên động (x."$k" = v) ⇒ x.setProperty(k, v)
                    if (isAssign && l instanceof PropertyExpression lhsProp && !(l instanceof AttributeExpression) && propName(lhsProp.getProperty()) == null && !lhsProp.isImplicitThis()) {
                        exprRecv(lhsProp.getObjectExpression()); w(".setProperty("); expr(lhsProp.getProperty()); w(", "); expr(r); w(")"); return;
                    }
                    if (isAssign && l instanceof TupleExpression) { expr(r); return; } // gán tuple ngoài câu lệnh ⇒ chỉ vế phải
                    // x.prop = v trên receiver có kiểu ⇒ x.setProp(v) / map.put("prop", v)
                    if (op.equals("=") && l instanceof PropertyExpression lhsProp && !(l instanceof AttributeExpression) && !lhsProp.isImplicitThis() && propName(lhsProp.getProperty()) != null) {
                        ClassNode rt = typeOf(lhsProp.getObjectExpression());
                        boolean self = lhsProp.getObjectExpression() instanceof VariableExpression v && v.isThisExpression();
                        // p.name = v on a typed non-array receiver becomes p.setName(v), or
                        // map.put("name", v) for a map type; this.name = v stays a plain
                        // assignment.
                        if (rt != null && !self && !rt.isArray()) { String n = propName(lhsProp.getProperty()); exprRecv(lhsProp.getObjectExpression());
                            if (MAPS.contains(simple(rt))) w(".put(").w(Json.str(n)).w(", ");
                            else w(".set").w(Character.toUpperCase(n.charAt(0)) + n.substring(1)).w("(");
                            expr(r); w(")"); return; }
                    }
                    // Assignments print without parentheses so they remain valid statements;
                    // lvalue keeps the target from becoming a getter call, **= is written as *=
                    // and ?= as =.
                    if (isAssign) { boolean was = lvalue; lvalue = true; expr(l); lvalue = was; w(" ").w(op.equals("**=") ? "*=" : op.equals("?=") ? "=" : op).w(" "); expr(r); return; }
                    // Each non-assignment operator is wrapped in parentheses, so a + b * c prints
                    // as (a + (b * c)) and the tree's grouping survives; === and !== become == and
                    // !=.
                    String jop = switch (op) { case "===" -> "=="; case "!==" -> "!="; case "**=" -> "*="; case "?=" -> "="; default -> op; };
                    boolean assign = Types.isAssignment(be.getOperation().getType());
                    if (!assign) w("(");
                    expr(l); w(" ").w(jop).w(" "); expr(r);
                    if (!assign) w(")");
                }
            }
        }

        /**
         * 5L prints as 5L, 1.5f as 1.5F, other numbers through toString; characters and strings
         * pass through Json.str.
         */
        private void constant(ConstantExpression ce) {
            Object v = ce.getValue();
            if (v == null) w("null");
            else if (v instanceof String s) w(Json.str(s));        // literal → Java string literal
            else if (v instanceof Character c) w(Json.str(String.valueOf(c)));
            else if (v instanceof Boolean bv) w(bv.toString());
            else if (v instanceof Long val) w(val + "L");            // Long ⇒ hậu tố L
            else if (v instanceof Float fv) w(fv + "F");            // Float ⇒ hậu tố F
            else if (v instanceof Number n) w(n.toString());
            else w(Json.str(String.valueOf(v)));
        }

        private void gstring(GStringExpression gs) {
            List<ConstantExpression> strs = gs.getStrings();
            List<Expression> vals = gs.getValues();
            w("(");
            boolean first = true;
            // "a${x}b" has strings [a, b] and values [x], printing ("a" + (x) + "b"); a GString
            // with nothing in it prints ("").
            for (int i = 0; i < Math.max(strs.size(), vals.size()); i++) {
                if (i < strs.size()) { if (!first) w(" + "); first = false; w(Json.str(String.valueOf(strs.get(i).getValue()))); }
                if (i < vals.size()) {
                    if (!first) w(" + "); first = false;
                    Expression v = vals.get(i);
                    // A lazy ${-> expr} holding a single expression prints that expression
                    // directly, evaluated immediately.
                    if (v instanceof ClosureExpression c && c.getCode() instanceof BlockStatement bs && bs.getStatements().size() == 1 && bs.getStatements().get(0) instanceof ExpressionStatement es)
                        v = es.getExpression();                         // ${-> expr} (closure GString lazy) ⇒ emit thẳng expr — KHÔNG bọc lambda
                    w("("); expr(v); w(")"); // Object + String = String (Groovy/Java)
                }
            }
            // With no pieces at all, an empty string literal keeps the parentheses from being
            // empty.
            if (first) w("\"\"");
            w(")");
        }

        private void closure(ClosureExpression ce) {
            // The hint is read and cleared at once, so closures nested in the body do not receive
            // it.
            ClassNode[] hint = closureHint; closureHint = null;   // tiêu thụ hint ngay — tránh rò xuống closure lồng
            Parameter[] ps = ce.getParameters();
            List<String> names = new ArrayList<>();
            List<ClassNode> types = new ArrayList<>();
            // { it * 2 } becomes (it) -> { return ...; }, and with a Foo hint (Foo it) ->; an
            // empty parameter list without a hint or a use of it prints ().
            if (ps != null && ps.length == 0 && (hint != null || usesIt(ce.getCode()))) { names.add("it"); types.add(hint != null && hint.length == 1 ? hint[0] : null); } // closure dùng `it` ⇒ `it` TƯỜNG MINH (Java KHÔNG có biến implicit)
            else if (ps == null || ps.length != 0) {
                if (ps != null) for (int i = 0; i < ps.length; i++) {
                    names.add(javaName(ps[i].getName()));
                    ClassNode t = !ps[i].isDynamicTyped() ? ps[i].getType() : (hint != null && hint.length == ps.length ? hint[i] : null);
                    types.add(t);
                }
            }
            // Java lambdas cannot mix typed and untyped parameters, so types are written only when
            // every parameter has one.
            boolean allTyped = !types.isEmpty() && types.stream().allMatch(x -> x != null);
            w("(");
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) w(", ");
                if (allTyped) w(type(types.get(i))).w(" ");
                w(names.get(i));
            }
            w(") -> ");
            push();
            // Parameters are declared in a new scope, with null for unknown types, so names inside
            // the body are treated as locals.
            for (int i = 0; i < names.size(); i++) if (types.get(i) != null) declare(names.get(i), types.get(i)); else declare(names.get(i), null);
            // The last statement of a closure body becomes its return value, as Groovy closures
            // return their last expression.
            w("{ "); body(ce.getCode(), true); w(" }");
            pop();
        }

        private void generics(GenericsType[] gs) {
            if (gs == null || gs.length == 0) return;
            w("<");
            for (int i = 0; i < gs.length; i++) { if (i > 0) w(", "); w(generic(gs[i])); }
            w(">");
        }

        private static String generic(GenericsType g) {
            if (g.isWildcard()) {
                StringBuilder s = new StringBuilder("?");
                // Only the first upper bound of a wildcard is printed; otherwise a lower bound
                // gives ? super.
                if (g.getUpperBounds() != null && g.getUpperBounds().length > 0) s.append(" extends ").append(type(g.getUpperBounds()[0]));
                else if (g.getLowerBound() != null) s.append(" super ").append(type(g.getLowerBound()));
                return s.toString();
            }
            // A type parameter declaration keeps all its bounds: T extends Comparable<T> &
            // Serializable.
            if (g.isPlaceholder() || g.getUpperBounds() != null) {
                StringBuilder s = new StringBuilder(g.getName());
                if (g.getUpperBounds() != null && g.getUpperBounds().length > 0) {
                    s.append(" extends ");
                    for (int i = 0; i < g.getUpperBounds().length; i++) { if (i > 0) s.append(" & "); s.append(type(g.getUpperBounds()[i])); }
                }
                return s.toString();
            }
            return type(g.getType());
        }

    }

    // ----- tên/kiểu Groovy↔Java -----
    static String type(ClassNode t) {
        // Null prints as Object and arrays recurse on the component: Foo[][] stays Foo[][].
        if (t == null) return "Object";
        if (t.isArray()) return type(t.getComponentType()) + "[]";
        String n = t.getUnresolvedName();
        if (n == null || n.isEmpty()) n = t.getName();
        // Outer$Inner prints as Outer.Inner, the Java source form of a nested type.
        n = n.replace('$', '.');
        StringBuilder s = new StringBuilder(n);
        GenericsType[] gs = t.getGenericsTypes();
        // The arguments of a type variable are not printed, so a placeholder T stays T.
        if (gs != null && gs.length > 0 && !t.isGenericsPlaceHolder()) {       // tham số kiểu, trừ khi chính t là placeholder
            s.append('<');
            for (int i = 0; i < gs.length; i++) { if (i > 0) s.append(", "); s.append(Emitter.generic(gs[i])); }
            s.append('>');
        }
        return s.toString();
    }

    static String simpleName(ClassNode c) {
        String n = c.getNameWithoutPackage();                  // Outer$Inner ⇒ Inner
        int d = n.lastIndexOf('$');
        // A binary nested name such as Outer$Inner keeps only Inner, which is what a class
        // declaration needs.
        return d >= 0 ? n.substring(d + 1) : n;
    }

    private static boolean isTrait(ClassNode c) {
        for (AnnotationNode ann : c.getAnnotations()) {
            String n = ann.getClassNode().getName();
            // Matches both the simple name Trait and any qualified name ending in .Trait.
            if (n.equals("Trait") || n.endsWith(".Trait")) return true;
        }
        return false;
    }

    static int firstLine(ASTNode n) {
        int l = n.getLineNumber();
        if (n instanceof org.codehaus.groovy.ast.AnnotatedNode an)
            for (AnnotationNode ann : an.getAnnotations())
                if (ann.getLineNumber() > 0 && (l < 0 || ann.getLineNumber() < l)) l = ann.getLineNumber();
        if (n instanceof PropertyNode p && l < 0) l = p.getField().getLineNumber();
        // Nodes without any line sort after all positioned ones.
        return l < 0 ? Integer.MAX_VALUE : l;
    }

    /**
     * "com.x." becomes "com.x"; null or a name without a trailing dot passes through unchanged.
     */
    private static String trimDot(String s) { return s != null && s.endsWith(".") ? s.substring(0, s.length() - 1) : s; }

    /**
     * Words that javaName suffixes with an underscore when a converted name equals one of them.
     */
    private static final Set<String> JAVA_KEYWORDS = Set.of(
        "abstract","boolean","byte","char","class","const","double","enum","extends","final","float","goto",
        "implements","import","int","interface","long","native","package","short","strictfp","transient","volatile",
        "default","case","switch","do","while","for","if","else","try","catch","finally","throw","throws","new",
        "return","break","continue","static","public","private","protected","synchronized","void","instanceof","assert");

    /** Tên Groovy → định danh Java hợp lệ (`is_active`→giữ; `admin-user`→admin_user; `for`→`for_`; rỗng → `__`). */
    static String javaName(String n) {
        if (n == null || n.isEmpty()) return "__";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Invalid characters become underscores: "1st" becomes "_st"; a $ is kept because Java
            // identifiers may start with it.
            s.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
        }
        String r = s.toString();
        // The keyword check runs after character replacement, so class becomes class_ while a name
        // like my-class becomes my_class.
        return JAVA_KEYWORDS.contains(r) ? r + "_" : r;
    }
}
