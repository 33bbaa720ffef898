/*
 * Answers type questions about a parsed Groovy AST: the declared return type of a method found by
 * name and arity, the declared type of a property or field, the element type of one iteration
 * step, and a supertype's generic argument. Class names are looked up first in the repo map and
 * then through a compilation unit's class-node resolver over the given jars, and byFqn memoises
 * each result, misses included. Every query maps the class's type variables to the receiver's
 * arguments, then climbs the superclass before the interfaces, re-binding the variables at each
 * hop through superBindings and stopping after depth 10. Answers pass through subst and then
 * anchor, so their generic arguments are bound and refer to resolved classes. returnType keeps its
 * class arguments in an instance field for the length of one call and clears it afterwards.
 */
package bradalia.jdt;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.PropertyNode;
import org.codehaus.groovy.control.ClassNodeResolver;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;

/** Repo-first type queries over the parsed Groovy AST: declared return, field and element
 *  types, following superclasses and interfaces and re-binding generic arguments along the
 *  way. Names missing from the repo AST are looked up on the classpath. Every answer may be
 *  null. */
final class GroovyTypes {

    /**
     * Tried in this order after the module's imports, its package and its star imports; each
     * prefix ends with a dot, so the name is appended directly.
     */
    private static final String[] DEFAULT_PACKAGES = {
        "java.lang.", "java.util.", "java.io.", "java.net.", "groovy.lang.", "groovy.util."
    };

    /**
     * Class nodes parsed from source, keyed by name; lookup also queries it with '$'-joined nested
     * forms.
     */
    private final Map<String, ClassNode> repo;
    /** Used only as a resolver for classpath/JDK names (asm-based). */
    private final CompilationUnit cu;
    /**
     * Memo for byFqn keyed by the queried name; an empty Optional records a miss, so a failed
     * lookup is not repeated.
     */
    private final Map<String, Optional<ClassNode>> cache = new HashMap<>();

    GroovyTypes(Map<String, ClassNode> repoAst, List<File> classpathJars) {
        this.repo = repoAst;
        List<URL> urls = new ArrayList<>();
        for (File f : classpathJars) {
            // A file whose path cannot be turned into a URL is skipped and the remaining jars are
            // still used.
            try { urls.add(f.toURI().toURL()); } catch (MalformedURLException ignore) { }
        }
        // The parent is the platform loader, not the application loader, so classes on this
        // program's own classpath are not reached through it.
        ClassLoader parent = new URLClassLoader(urls.toArray(URL[]::new),
                ClassLoader.getPlatformClassLoader());
        CompilerConfiguration cfg = new CompilerConfiguration();
        Map<String, Boolean> opt = new HashMap<>(cfg.getOptimizationOptions());
        // asmResolving on and classLoaderResolving off make the resolver build class nodes from
        // class-file bytes rather than from loaded classes.
        opt.put("asmResolving", Boolean.TRUE);
        opt.put("classLoaderResolving", Boolean.FALSE);
        cfg.setOptimizationOptions(opt);
        // The unit has no sources; it is used only through getClassNodeResolver in lookup.
        this.cu = new CompilationUnit(cfg, null, new GroovyClassLoader(parent, cfg));
    }

    ClassNode byFqn(String name) {
        // Null and empty names return null without touching the cache.
        if (name == null || name.isEmpty()) {
            return null;
        }
        return cache.computeIfAbsent(name, n -> Optional.ofNullable(lookup(n))).orElse(null);
    }

    private ClassNode lookup(String n) {
        // Repo nodes take precedence over classpath classes with the same name.
        ClassNode r = repo.get(n);
        if (r != null) {
            return r;
        }
        // '.'-for-'$' applied one nesting level at a time, each candidate asked of the resolver
        // and then of the repo
        String cand = n;
        // Example for "a.b.Outer.Inner": the resolver is asked for it, then the repo for
        // "a.b.Outer$Inner", then the resolver for that, then the repo for "a.b$Outer$Inner", and
        // so on; the fourth rewritten candidate is only checked against the repo.
        for (int hop = 0; hop < 4; hop++) {
            try {
                ClassNodeResolver.LookupResult lr = cu.getClassNodeResolver().resolveName(cand, cu);
                if (lr != null && lr.isClassNode()) {
                    return lr.getClassNode();
                }
            } catch (Exception | LinkageError ignored) { }
            int i = cand.lastIndexOf('.');
            if (i < 0) {
                // No dot left means there is no further nesting level to try.
                break;
            }
            cand = cand.substring(0, i) + '$' + cand.substring(i + 1);
            ClassNode viaRepo = repo.get(cand);
            if (viaRepo != null) {
                return viaRepo;
            }
        }
        return null;
    }

    /** The class a type reference names, following redirects and the module's imports;
     *  null for placeholders, arrays, primitives and names that cannot be found. */
    ClassNode resolve(ClassNode raw, ModuleNode importScope) {
        if (raw == null || raw.isGenericsPlaceHolder() || raw.isArray() || ClassHelper.isPrimitiveType(raw)) {
            return null;
        }
        // A class parsed from source is itself the definition and needs no name lookup.
        if (raw.isPrimaryClassNode()) {
            return raw;
        }
        if (raw.redirect() != raw) {
            // A redirect points at the node that holds the definition, so the answer comes from
            // there.
            return resolve(raw.redirect(), importScope);
        }
        // The unresolved name is preferred whenever it is present.
        String name = raw.getUnresolvedName() == null ? raw.getName() : raw.getUnresolvedName();
        if (name == null) {
            return null;
        }
        // '$' becomes '.' so the first segment can be matched against imports; lookup reintroduces
        // '$' one level at a time.
        return resolveName(name.replace('$', '.'), importScope);
    }

    /**
     * Tries, in order: a single-type import of the first segment, the module's package, its star
     * imports, DEFAULT_PACKAGES, the two java.math names, and finally the name taken as fully
     * qualified. Example: "Outer.Inner" with an import of a.b.Outer gives simple "Outer" and tail
     * ".Inner", and tries "a.b.Outer.Inner" first.
     */
    ClassNode resolveName(String name, ModuleNode scope) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String simple = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        String tail = name.contains(".") ? name.substring(name.indexOf('.')) : "";
        if (scope != null) {
            // getImport is keyed by the import's alias, so a renamed import matches on its alias
            // and not on its class's simple name.
            ImportNode imp = scope.getImport(simple);
            if (imp != null) {
                ClassNode c = byFqn(imp.getClassName().replace('$', '.') + tail);
                if (c != null) {
                    return c;
                }
            }
            String pkg = scope.getPackageName();
            if (pkg != null && !pkg.isEmpty()) {
                // A dot is added only when the package name does not already end with one.
                ClassNode c = byFqn((pkg.endsWith(".") ? pkg : pkg + ".") + name);
                if (c != null) {
                    return c;
                }
            }
            for (ImportNode star : scope.getStarImports()) {
                // The star import's package name is concatenated without a separator, so it has to
                // end with a dot.
                ClassNode c = byFqn(star.getPackageName() + name);
                if (c != null) {
                    return c;
                }
            }
        }
        for (String p : DEFAULT_PACKAGES) {
            ClassNode c = byFqn(p + name);
            if (c != null) {
                return c;
            }
        }
        // These two are matched only as exact simple names, since java.math is not among
        // DEFAULT_PACKAGES.
        if (name.equals("BigDecimal")) {
            return byFqn("java.math.BigDecimal");
        }
        if (name.equals("BigInteger")) {
            return byFqn("java.math.BigInteger");
        }
        // An undotted name found nowhere yields null; a dotted one is given one last try as fully
        // qualified.
        return name.contains(".") ? byFqn(name) : null;
    }

    /** Return type of `name(args)` declared on `resolved` or its supertypes, with generics bound
     *  from `recv` (parameterised or raw), or null. `classArgs` are the resolved types of the
     *  call's `T.class` arguments, in order. */
    ClassNode returnType(ClassNode resolved, ClassNode recv, String name, int argc, boolean staticOnly) {
        // Passes an empty list, so no method's placeholders are bound from class arguments.
        return returnType(resolved, recv, name, argc, staticOnly, List.of());
    }

    ClassNode returnType(ClassNode resolved, ClassNode recv, String name, int argc, boolean staticOnly,
            List<ClassNode> classArgs) {
        if (resolved == null || name == null) {
            return null;
        }
        // withClassArgs reads this field during the walk; the finally block restores the empty
        // list even if the walk throws.
        this.classArgs = classArgs;
        try {
            // bindings maps resolved's own type variables to recv's arguments, and walk starts
            // from that map.
            return walk(resolved, bindings(resolved, recv), name, argc, staticOnly, 0);
        } finally {
            this.classArgs = List.of();
        }
    }

    private List<ClassNode> classArgs = List.of();

    /**
     * Checks the methods c declares, then a getter-named property, then the supertypes. The depth
     * cap ends the search on very deep or cyclic hierarchies.
     */
    private ClassNode walk(ClassNode c, Map<String, ClassNode> bind, String name, int argc,
            boolean staticOnly, int depth) {
        if (c == null || depth > 10) {
            return null;
        }
        ClassNode found = null;
        boolean conflict = false;
        List<MethodNode> ms;
        try {
            // A class whose methods cannot be read gives null here, and its supertypes are not
            // searched.
            ms = c.getDeclaredMethods(name);
        } catch (Exception | LinkageError e) {
            return null;
        }
        for (MethodNode m : ms) {
            if (staticOnly && !m.isStatic()) {
                continue;
            }
            int np = m.getParameters().length;
            // A last parameter of any array type accepts argc of at least np - 1: m(String,
            // Object[]) matches argc 1, 2 or 5.
            boolean arity = np == argc || (np > 0 && m.getParameters()[np - 1].getType().isArray() && argc >= np - 1);
            if (!arity) {
                continue;
            }
            if (m.isDynamicReturnType()) {
                // no declared return type: the answer is ambiguous
                conflict = true;
                continue;
            }
            Map<String, ClassNode> mb = withClassArgs(bind, m);
            ClassNode rt = anchor(subst(m.getReturnType(), mb, m), c.getModule(), 0);
            // When class arguments bound something for this overload, its return type is taken at
            // once and the remaining overloads are not compared.
            if (mb != bind && rt != null) {
                return rt;
            }
            if (rt == null) {
                continue;
            }
            if (found == null) {
                found = rt;
            } else if (!sameType(found, rt)) {
                conflict = true;
            }
        }
        if (conflict) {
            // A conflict returns null even when one type was found, and the supertypes are not
            // searched.
            return null;
        }
        if (found != null) {
            return found;
        }
        // Example: "getFooBar" with no arguments looks up property "fooBar"; the length check
        // makes charAt(3) valid.
        if (name.startsWith("get") && argc == 0 && name.length() > 3) {
            String prop = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            PropertyNode pn = c.getProperty(prop);
            // A property declared without a type gives no answer here and lets the supertype
            // search go on.
            if (pn != null && !pn.getField().isDynamicTyped()) {
                return anchor(subst(pn.getType(), bind, null), c.getModule(), 0);
            }
        }
        // the superclass is searched before the interfaces
        ClassNode sup = null;
        try {
            // The argument false returns this node's own superclass reference, whose generic
            // arguments superBindings reads.
            sup = c.getUnresolvedSuperClass(false);
        } catch (Exception | LinkageError ignored) { }
        List<ClassNode> supers = new ArrayList<>();
        // java.lang.Object is never walked.
        if (sup != null && !"java.lang.Object".equals(sup.getName())) {
            supers.add(sup);
        }
        try {
            for (ClassNode face : c.getInterfaces()) {
                supers.add(face);
            }
        } catch (Exception | LinkageError ignored) { }
        for (ClassNode s : supers) {
            ClassNode sd = superDef(c, s);
            if (sd == null) {
                continue;
            }
            // Supertypes are tried in list order and the first non-null answer wins, so a
            // superclass answer hides an interface's.
            ClassNode r = walk(sd, superBindings(sd, s, bind, c.getModule()), name, argc, staticOnly, depth + 1);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Declared type of a property or field of `resolved`, with generics bound from `recv`.
     *  Returns null when the member is absent or declared without an explicit type. */
    ClassNode fieldType(ClassNode resolved, ClassNode recv, String name) {
        if (resolved == null) {
            return null;
        }
        try {
            // A property is checked before a field of the same name, and only on resolved itself;
            // supertypes are not searched.
            PropertyNode pn = resolved.getProperty(name);
            if (pn != null && !pn.getField().isDynamicTyped()) {
                return anchor(subst(pn.getType(), bindings(resolved, recv), null), resolved.getModule(), 0);
            }
            FieldNode fn = resolved.getField(name);
            if (fn != null && !fn.isDynamicTyped()) {
                return anchor(subst(fn.getType(), bindings(resolved, recv), null), resolved.getModule(), 0);
            }
        } catch (Exception | LinkageError ignored) { }
        return null;
    }

    /** The element type of one iteration step over recv (parameterised or raw), or null.
     *  Iterable, Iterator, Stream and Enumeration yield their argument; Map yields a Map.Entry. */
    ClassNode iterElem(ClassNode resolved, ClassNode recv) {
        return iterWalk(resolved, bindings(resolved, recv), 0);
    }

    private ClassNode iterWalk(ClassNode c, Map<String, ClassNode> bind, int depth) {
        if (c == null || depth > 10) {
            return null;
        }
        String n = c.getName();
        // Matching is by exact fully qualified name; the first type variable, through bind, is the
        // element type.
        if (n.equals("java.lang.Iterable") || n.equals("java.util.Iterator")
                || n.equals("java.util.stream.Stream") || n.equals("java.util.Enumeration")) {
            return typeArg(c, bind, 0);
        }
        if (n.equals("java.util.Map")) {
            ClassNode k = typeArg(c, bind, 0);
            ClassNode v = typeArg(c, bind, 1);
            // An entry is built only when both key and value are bound; either missing gives null.
            if (k == null || v == null) {
                return null;
            }
            // The entry node is created fresh and given its two arguments, each wrapped as a
            // GenericsType.
            ClassNode entry = ClassHelper.makeWithoutCaching("Map.Entry");
            entry.setGenericsTypes(new GenericsType[] {new GenericsType(k), new GenericsType(v)});
            return entry;
        }
        List<ClassNode> supers = new ArrayList<>();
        try {
            ClassNode sup = c.getUnresolvedSuperClass(false);
            if (sup != null && !"java.lang.Object".equals(sup.getName())) {
                supers.add(sup);
            }
            for (ClassNode face : c.getInterfaces()) {
                supers.add(face);
            }
        } catch (Exception | LinkageError ignored) {
            return null;
        }
        for (ClassNode s : supers) {
            ClassNode sd = superDef(c, s);
            if (sd == null) {
                continue;
            }
            ClassNode r = iterWalk(sd, superBindings(sd, s, bind, c.getModule()), depth + 1);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** When the caller passed `T.class` arguments to a generic method, bind the placeholder of
     *  each matching `Class<V>` parameter to the class argument's type. Returns `bind` itself
     *  when nothing was bound. */
    private Map<String, ClassNode> withClassArgs(Map<String, ClassNode> bind, MethodNode m) {
        // Only methods that declare their own type variables can bind from class arguments.
        if (classArgs.isEmpty() || m.getGenericsTypes() == null) {
            return bind;
        }
        Map<String, ClassNode> out = null;
        Parameter[] ps = m.getParameters();
        // Pairs the i-th class argument with the i-th parameter. Example: <V> V read(Class<V> t)
        // with classArgs [Foo] binds V to Foo.
        for (int i = 0; i < ps.length && i < classArgs.size(); i++) {
            ClassNode arg = classArgs.get(i);
            ClassNode pt = ps[i].getType();
            // Parsed as arg == null || pt == null || (neither name matches), so both
            // "java.lang.Class" and the bare "Class" are accepted.
            if (arg == null || pt == null || !"java.lang.Class".equals(pt.getName())
                    && !"Class".equals(pt.getName())) {
                continue;
            }
            GenericsType[] g = pt.getGenericsTypes();
            if (g != null && g.length == 1 && g[0].getType() != null
                    && g[0].getType().isGenericsPlaceHolder()) {
                if (out == null) {
                    // The caller's map is left unchanged, so walk can tell from identity alone
                    // whether anything was bound.
                    out = new HashMap<>(bind);
                }
                // The key is the placeholder's unresolved name, which subst looks up.
                out.put(g[0].getType().getUnresolvedName(), arg.getPlainNodeReference());
            }
        }
        return out == null ? bind : out;
    }

    /**
     * Gives the class definition behind a supertype reference taken from c.
     */
    private ClassNode superDef(ClassNode c, ClassNode s) {
        if (s.isResolved() || s.isPrimaryClassNode()) {
            return s.redirect();
        }
        if (s.redirect() != s) {
            return s.redirect();
        }
        String n = s.getUnresolvedName() == null ? s.getName() : s.getUnresolvedName();
        // A dotted name is first tried as fully qualified; otherwise it is resolved against c's
        // module, where the reference was written.
        ClassNode r = n != null && n.contains(".") ? byFqn(n) : null;
        return r != null ? r : (n == null ? null : resolveName(n, c.getModule()));
    }

    /** The recv's `i`-th generic argument at its supertype `superName`, chained through the
     *  hierarchy; null when the supertype is absent or the argument is unbound. */
    ClassNode superArg(ClassNode resolved, ClassNode recv, String superName, int i) {
        return superArgWalk(resolved, bindings(resolved, recv), superName, i, 0);
    }

    /**
     * Example: for MyList extends ArrayList<String> and superName "java.util.List", the hop to
     * ArrayList binds its E to String, and the hop to List carries E as String.
     */
    private ClassNode superArgWalk(ClassNode c, Map<String, ClassNode> bind, String superName,
            int i, int depth) {
        if (c == null || depth > 10) {
            return null;
        }
        // The name comparison is exact, so superName has to be fully qualified.
        if (c.getName().equals(superName)) {
            return typeArg(c, bind, i);
        }
        List<ClassNode> supers = new ArrayList<>();
        try {
            ClassNode sup = c.getUnresolvedSuperClass(false);
            if (sup != null && !"java.lang.Object".equals(sup.getName())) {
                supers.add(sup);
            }
            for (ClassNode face : c.getInterfaces()) {
                supers.add(face);
            }
        } catch (Exception | LinkageError ignored) {
            return null;
        }
        for (ClassNode s : supers) {
            ClassNode sd = superDef(c, s);
            if (sd == null) {
                continue;
            }
            ClassNode r = superArgWalk(sd, superBindings(sd, s, bind, c.getModule()), superName, i, depth + 1);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reads argument i: it maps the class's i-th type variable through bind, returning null when
     * that variable is unbound.
     */
    private ClassNode typeArg(ClassNode c, Map<String, ClassNode> bind, int i) {
        GenericsType[] ps = c.getGenericsTypes();
        // A class with no more than i type variables gives null.
        if (ps == null || ps.length <= i) {
            return null;
        }
        return bind.get(ps[i].getName());
    }

    /** Generic variable name to argument type; empty for a raw recv or mismatched arity. */
    private static Map<String, ClassNode> bindings(ClassNode resolved, ClassNode recv) {
        // Example: Map<K,V> read through recv Map<String,Integer> gives {K: String, V: Integer}; a
        // raw recv gives an empty map, so subst later finds K and V unbound.
        Map<String, ClassNode> out = new HashMap<>();
        GenericsType[] ps = resolved.getGenericsTypes();
        GenericsType[] as = recv == null ? null : recv.getGenericsTypes();
        if (ps == null || as == null || ps.length != as.length) {
            return out;
        }
        for (int i = 0; i < ps.length; i++) {
            ClassNode a = argType(as[i]);
            if (a != null) {
                out.put(ps[i].getName(), a);
            }
        }
        return out;
    }

    /** The supertype's generic variables bound to the arguments written in the subtype's
     *  `extends`/`implements` clause, with the subtype's own variables substituted from `bind`. */
    private Map<String, ClassNode> superBindings(ClassNode sc, ClassNode superType,
            Map<String, ClassNode> bind, ModuleNode scope) {
        // Keys are sc's own variable names and values are the arguments written in the extends or
        // implements clause. Example: Box<T> extends Base<List<T>> with bind {T: String} maps
        // Base's variable to List<String>.
        Map<String, ClassNode> out = new HashMap<>();
        GenericsType[] ps = sc.getGenericsTypes();
        GenericsType[] as = superType.getGenericsTypes();
        if (ps == null || as == null || ps.length != as.length) {
            return out;
        }
        for (int i = 0; i < ps.length; i++) {
            ClassNode a = argType(as[i]);
            if (a != null) {
                // The written argument belongs to the subtype's source, so it is anchored in the
                // subtype's module; an argument that is itself an unbound variable is dropped.
                a = anchor(subst(a, bind, null), scope, 0);
                if (a != null) {
                    out.put(ps[i].getName(), a);
                }
            }
        }
        return out;
    }

    /** Replace a type reference and its generic arguments, recursively, by the classes they
     *  resolve to in `scope`; parts that cannot be resolved are kept as they are. */
    ClassNode anchor(ClassNode cn, ModuleNode scope, int depth) {
        // Placeholders and primitives are returned unchanged, and so is everything past depth 6.
        if (cn == null || depth > 6 || cn.isGenericsPlaceHolder() || ClassHelper.isPrimitiveType(cn)) {
            return cn;
        }
        if (cn.isArray()) {
            ClassNode ct = anchor(cn.getComponentType(), scope, depth + 1);
            // An array is rebuilt around its anchored component type.
            return ct == null ? cn : ct.makeArray();
        }
        ClassNode def = resolve(cn, scope);
        if (def == null) {
            return cn;
        }
        // The rebuilt generic arguments are set on this plain reference, not on def.
        ClassNode base = def.getPlainNodeReference();
        GenericsType[] gs = cn.getGenericsTypes();
        if (gs == null || gs.length <= 0) {
            return base;
        }
        GenericsType[] ng = new GenericsType[gs.length];
        for (int i = 0; i < gs.length; i++) {
            GenericsType g = gs[i];
            if (g.isWildcard()) {
                // Only the first upper bound of a bounded wildcard is kept; a wildcard without
                // upper bounds is kept as it stands.
                ClassNode[] ub = g.getUpperBounds();
                if (ub != null && ub.length > 0) {
                    GenericsType w = new GenericsType(ClassHelper.OBJECT_TYPE,
                            new ClassNode[] {anchor(ub[0], scope, depth + 1)}, null);
                    w.setWildcard(true);
                    ng[i] = w;
                } else {
                    ng[i] = g; // unbounded `?`
                }
            } else {
                ng[i] = new GenericsType(anchor(g.getType(), scope, depth + 1));
            }
        }
        base.setGenericsTypes(ng);
        base.setUsingGenerics(true);
        return base;
    }

    /** A concrete type argument: a wildcard gives its first upper bound, or Object. */
    static ClassNode argType(GenericsType g) {
        if (g == null) {
            return null;
        }
        // Example: "? extends Number" gives Number, and an unbounded "?" gives Object.
        if (g.isWildcard()) {
            return g.getUpperBounds() != null && g.getUpperBounds().length > 0
                    ? g.getUpperBounds()[0] : ClassHelper.OBJECT_TYPE;
        }
        return g.getType();
    }

    /** t with its generic variables replaced by `bind`; null when t itself is a variable
     *  missing from `bind`. */
    private static ClassNode subst(ClassNode t, Map<String, ClassNode> bind, MethodNode m) {
        if (t == null) {
            return null;
        }
        // A variable is looked up by its unresolved name, the key that bindings and withClassArgs
        // use.
        if (t.isGenericsPlaceHolder()) {
            String n = t.getUnresolvedName();
            ClassNode bound = bind.get(n);
            if (bound != null) {
                return bound;
            }
            // unbound variable: no answer
            return null;
        }
        if (t.isArray()) {
            ClassNode ct = subst(t.getComponentType(), bind, m);
            // An array of an unbound variable is itself unbound.
            return ct == null ? null : ct.makeArray();
        }
        GenericsType[] gs = t.getGenericsTypes();
        if (gs == null || gs.length == 0) {
            return t;
        }
        // one unbound argument drops the whole parameterisation to the raw type
        GenericsType[] ng = new GenericsType[gs.length];
        for (int i = 0; i < gs.length; i++) {
            GenericsType g = gs[i];
            if (g.isWildcard()) {
                ng[i] = g;
                continue;
            }
            ClassNode a = subst(g.getType(), bind, m);
            if (a == null) {
                return t.getPlainNodeReference();
            }
            ng[i] = new GenericsType(a);
        }
        ClassNode r = t.getPlainNodeReference();
        r.setGenericsTypes(ng);
        r.setUsingGenerics(true);
        return r;
    }

    private static boolean sameType(ClassNode a, ClassNode b) {
        if (a == null || b == null) {
            // Two nulls count as the same type; a null and a non-null do not.
            return a == b;
        }
        // Two types count as the same when GroovyJava.type gives equal results for both.
        return GroovyJava.type(a).equals(GroovyJava.type(b));
    }
}
