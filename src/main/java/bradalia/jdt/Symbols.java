package bradalia.jdt;

import java.io.File;
import java.lang.module.ModuleFinder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/** Mapping from JDT bindings to {@code jdt maven} SCIP symbols. */
final class Symbols {
    // scheme and package manager prefix of every symbol
    static final String SCHEME = "jdt maven ";
    // packages of all system modules of the running JDK
    static final Set<String> JDK_PACKAGES = new HashSet<>();

    // version of the running JDK, used as the version of JDK symbols
    static final String JDK_VERSION = System.getProperty("java.specification.version");

    static {
        // Built once at class load from the running JDK, so which types count as JDK depends on
        // the runtime.
        ModuleFinder.ofSystem().findAll()
                .forEach(m -> JDK_PACKAGES.addAll(m.descriptor().packages()));
    }

    private static final Pattern SIMPLE = Pattern.compile("[A-Za-z0-9_+$-]+");
    // source files known to be generated, or to lie outside the project
    static volatile Set<String> generatedFiles = Set.of();
    static volatile Set<String> foreignFiles = Set.of();

    /** Per-run context for building symbols, with memo caches. */
    static final class Ctx {
        final String moduleName;
        final List<String> sourceRoots;
        final Map<String, String> rootModule; // source root -> module name
        final Set<String> allJava;
        final List<Resolver.Jar> jars;
        final JarIndex jarIndex;
        // package part keyed by origin (source/binary) and top-level type path
        private final Map<String, String> pkgMemo = new HashMap<>();
        /**
         * The memo maps are plain HashMaps, so one Ctx must not be shared across threads without
         * outside locking.
         */
        private final Map<String, String> symMemo = new HashMap<>();

        Ctx(String moduleName, List<String> sourceRoots, Map<String, String> rootModule, Set<String> allJava, List<Resolver.Jar> jars,
                JarIndex jarIndex) {
            this.moduleName = moduleName;
            this.sourceRoots = sourceRoots;
            this.rootModule = rootModule;
            this.allJava = allJava;
            this.jars = jars;
            this.jarIndex = jarIndex;
        }

        /** Returns one shared instance per distinct symbol string. */
        String intern(String s) {
            // Keeps the first string stored for a value, so equal symbols share one instance.
            String x = symMemo.putIfAbsent(s, s);
            return x == null ? s : x;
        }
    }

    // SCIP escaping rules.
    static String escPkg(String s) {
        // Spaces separate parts of a symbol, so a space inside a package field is doubled; an
        // empty value becomes ".".
        return s.isEmpty() ? "." : s.replace(" ", "  ");
    }

    static String escName(String n) {
        if (SIMPLE.matcher(n).matches()) {
            return n;
        }
        // Names outside the simple set are backtick-quoted with inner backticks doubled, e.g. a`b
        // becomes `a``b`.
        return "`" + n.replace("`", "``") + "`";
    }

    /** Erased owner type, or null for primitives, arrays, null, type
        variables, captures, wildcards and intersections. */
    static ITypeBinding owner(ITypeBinding t) {
        if (t == null) {
            return null;
        }
        ITypeBinding e = t.getErasure();
        if (e == null || e.isArray() || e.isPrimitive() || e.isNullType()) {
            return null;
        }
        if (e.isTypeVariable() || e.isCapture() || e.isWildcardType() || e.isIntersectionType()) {
            return null;
        }
        return e;
    }

    private static ITypeBinding top(ITypeBinding t) {
        ITypeBinding x = t;
        while (x.getDeclaringClass() != null) {
            // Erasure at each step keeps parameterized outer types from producing distinct
            // bindings.
            x = x.getDeclaringClass().getErasure();
        }
        return x;
    }

    /** Package part of a symbol (scheme, package name and version), memoized
        per top-level type. Null means: emit no symbol at all. */
    static String packagePart(ITypeBinding t, Ctx ctx) {
        ITypeBinding top = top(t);
        IPackageBinding pb = top.getPackage();
        String pkg = pb == null ? "" : pb.getName();
        String topName = simpleName(top);
        String pkgPath = pkg.isEmpty() ? "" : pkg.replace('.', '/') + "/";
        boolean src = t.isFromSource();
        // Source and binary types share a path but resolve differently, so the origin is part of
        // the key.
        String key = (src ? "s:" : "b:") + pkgPath + topName;
        String hit = ctx.pkgMemo.get(key);
        if (hit != null) {
            return hit;
        }
        String r;
        if (src) {
            // the first source root containing the file decides the module
            String mod = null;
            String file = pkgPath + topName + ".java";
            for (String root : ctx.sourceRoots) {
                // Source roots are checked in list order, so an earlier root wins when two hold
                // the same relative path.
                if (ctx.allJava.contains(root.isEmpty() ? file : root + "/" + file)) {
                    mod = ctx.rootModule.get(root);
                    break;
                }
            }
            if (mod == null && generatedFiles.contains(file)) {
                String codegen = "jdt maven codegen . ";
                ctx.pkgMemo.put(key, codegen);
                return codegen;
            }
            // This null result is not memoized, so the lookup repeats on each call for that type.
            if (mod == null && foreignFiles.contains(file)) {
                // file outside the project: no symbol
                return null;
            }
            if (mod == null) {
                // not under a known source root: fall back to the context's module
                mod = ctx.moduleName;
            } else {
                // A source root mapped to the empty module name is written as ".".
                mod = mod.isEmpty() ? "." : mod;
            }
            r = SCHEME + escPkg("repo:" + mod) + " . ";
        } else if (JDK_PACKAGES.contains(pkg)) {
            r = SCHEME + "jdk " + escPkg(JDK_VERSION) + " ";
        } else {
            // library type: find the jar holding its class file
            String bn = top.getBinaryName();
            // Binary names use '$' for nested types, but top() is already top-level, so the entry
            // matches the jar index that drops nested classes.
            String entry = bn == null ? pkgPath + topName : bn.replace('.', '/');
            Resolver.Jar j = ctx.jarIndex.find(ctx.jars, entry);
            // A library type found in no jar still gets a symbol under the "unknown" package.
            r = j == null ? "jdt maven unknown . "
                    : SCHEME + escPkg(j.groupId() + ":" + j.artifactId()) + " " + escPkg(j.version()) + " ";
        }
        ctx.pkgMemo.put(key, r);
        return r;
    }

    /** Simple name from {@code getErasure().getName()} minus any type
        arguments. */
    static String simpleName(ITypeBinding t) {
        String n = t.getErasure().getName();
        int lt = n.indexOf('<');
        // Strips type arguments, e.g. "List<String>" becomes "List".
        return lt >= 0 ? n.substring(0, lt) : n;
    }

    private static boolean localChain(ITypeBinding t) {
        for (ITypeBinding x = t; x != null; x = x.getDeclaringClass()) {
            if (x.isLocal() || x.isAnonymous()) {
                return true;
            }
        }
        return false;
    }

    /** Everything between package part and method descriptor: escaped
        package-path segments, then one type descriptor per nesting level.
        A type that is, or is nested in, a local or anonymous class collapses
        to a single segment holding its binary name below the package. */
    static String typeDescriptors(ITypeBinding t) {
        StringBuilder b = new StringBuilder();
        IPackageBinding pb = top(t).getPackage();
        String pkg = pb == null ? "" : pb.getName();
        if (!pkg.isEmpty()) {
            for (String seg : pkg.split("\\.")) {
                b.append(escName(seg)).append('/');
            }
        }
        if (localChain(t)) {
            String bn = t.getBinaryName();
            String simple;
            if (bn != null) {
                // binary name below the package; the binding key is the
                // fallback when there is no binary name
                simple = pkg.isEmpty() ? bn : bn.substring(pkg.length() + 1);
            } else {
                simple = t.getKey();
            }
            b.append(escName(simple)).append('#');
        } else {
            StringBuilder chain = new StringBuilder();
            for (ITypeBinding x = t; x != null; x = x.getDeclaringClass()) {
                // Inserting at the front walks from the innermost type outward yet yields
                // outer-to-inner order, e.g. "Outer#Inner#".
                chain.insert(0, escName(simpleName(x)) + "#");
            }
            b.append(chain);
        }
        return b.toString();
    }

    static String typeSymbol(ITypeBinding t, Ctx ctx) {
        ITypeBinding o = owner(t);
        if (o == null) {
            return null;
        }
        String pkg = packagePart(o, ctx);
        if (pkg == null) {
            return null;
        }
        return ctx.intern(pkg + typeDescriptors(o));
    }

    static String methodSymbol(IMethodBinding mb, Ctx ctx) {
        // Using the generic declaration keeps every instantiation of a method on one symbol.
        IMethodBinding d = mb.getMethodDeclaration();
        if (d == null) {
            d = mb;
        }
        ITypeBinding dc = d.getDeclaringClass();
        if (dc == null) {
            return null;
        }
        ITypeBinding o = owner(dc);
        if (o == null) {
            // methods of array types are attributed to java.lang.Object
            ITypeBinding e = dc.getErasure();
            if (e != null && e.isArray()) {
                return ctx.intern(SCHEME + "jdk " + escPkg(JDK_VERSION) + " java/lang/Object#" + methodDescriptor(d));
            }
            return null;
        }
        String pkg = packagePart(o, ctx);
        if (pkg == null) {
            return null;
        }
        return ctx.intern(pkg + typeDescriptors(o) + methodDescriptor(d));
    }

    static String methodDescriptor(IMethodBinding d) {
        String name = d.isConstructor() ? "<init>" : d.getName();
        ITypeBinding[] ps = d.getParameterTypes();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ps.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(paramName(ps[i]));
        }
        // Methods without parameters get no disambiguator, so "m()." differs from any overload
        // with parameters.
        return escName(name) + "(" + (ps.length == 0 ? "" : disambiguator(b.toString())) + ").";
    }

    /** Overload disambiguator: hash of the erased parameter type list. */
    static String disambiguator(String params) {
        return "+" + sha8(params);
    }

    /** Erased qualified name of a parameter type with one "[]" per array
        dimension; falls back to the binary name, then the binding key. */
    static String paramName(ITypeBinding p) {
        ITypeBinding e = p.getErasure();
        int dims = 0;
        if (e.isArray()) {
            // Element erasure plus the dimension count gives e.g. "java.lang.String[][]" for
            // String[][].
            dims = e.getDimensions();
            e = e.getElementType().getErasure();
        }
        String q = e.getQualifiedName(); // empty for local and anonymous types
        if (q == null || q.isEmpty()) {
            q = e.getBinaryName();
            if (q == null) {
                q = e.getKey();
            }
        }
        return q + "[]".repeat(dims);
    }

    /** First 4 bytes of the SHA-256 of s, as hex. */
    private static String sha8(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            // Four bytes give eight hex chars, so distinct parameter lists can, rarely, share a
            // disambiguator.
            return HexFormat.of().formatHex(h, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cached class-name set per jar (no META-INF, no nested classes). */
    static final class JarIndex {
        private final Map<File, Set<String>> entries = new HashMap<>();

        synchronized Set<String> classes(File jar) {
            // Synchronized with computeIfAbsent, so each jar is read at most once and the index
            // can be shared across threads.
            return entries.computeIfAbsent(jar, f -> {
                Set<String> s = new HashSet<>();
                try (ZipFile z = new ZipFile(f)) {
                    Enumeration<? extends ZipEntry> en = z.entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.endsWith(".class") && !n.startsWith("META-INF/") && n.indexOf('$') < 0) {
                            // Strips ".class", six chars, e.g. "a/B.class" becomes "a/B".
                            s.add(n.substring(0, n.length() - 6));
                        }
                    }
                } catch (Exception e) {
                    // unreadable jar: match nothing.
                }
                return s;
            });
        }

        /** First jar in list order whose index holds the entry wins. */
        Resolver.Jar find(List<Resolver.Jar> jars, String entry) {
            for (Resolver.Jar j : jars) {
                if (classes(j.file()).contains(entry)) {
                    return j;
                }
            }
            return null;
        }
    }
}
