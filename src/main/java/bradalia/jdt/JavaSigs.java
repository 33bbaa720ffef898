/*
 * Builds signature-only Groovy ClassNode skeletons from Java sources by walking a directory tree,
 * parsing each matching file with the Eclipse JDT parser without binding resolution, and
 * converting every declared type into a ClassNode keyed by its dotted, '$'-nested name. collect
 * gathers the paths first and then feeds each file through one reused parser to file. file builds
 * one ModuleNode holding the package and type imports, which every type in that unit shares. type
 * recurses through nested declarations to add fields, methods and record accessors. All type text
 * goes through typeNode, which rebuilds arrays, generics, wildcards and type-parameter
 * placeholders from the strings the JDT nodes print.
 */
package bradalia.jdt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;

/**
 * Reads the tree's main Java sources into a ClassNode per type, carrying
 * signatures only (no bodies). Files that fail to parse are skipped.
 */
final class JavaSigs {
    /**
     * Only static helpers; no instances are made.
     */
    private JavaSigs() {}

    /**
     * Adds entries to the caller's map rather than returning one, so several trees can be merged;
     * a type name seen twice keeps the later file's node.
     */
    static void collect(Path tree, Map<String, ClassNode> out) throws IOException {
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(tree, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) {
                // A root path such as a filesystem root has no file name, so an empty name stands
                // in and never matches the pruned names.
                String n = d.getFileName() == null ? "" : d.getFileName().toString();
                // The starting directory itself is never pruned, even if it is named .git; only
                // nested .git and node_modules directories are skipped.
                if (!d.equals(tree) && (n.equals(".git") || n.equals("node_modules")))
                    return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                // Separators are normalised to '/' so the "/src/main/" test works on any platform;
                // the leading "/" lets "src/main/A.java" at the tree root match as
                // "/src/main/A.java".
                String rel = tree.relativize(f).toString().replace(File.separatorChar, '/');
                if (rel.endsWith(".java") && ("/" + rel).contains("/src/main/")
                        && !SourceTree.excluded(rel)) files.add(f);
                return FileVisitResult.CONTINUE;
            }
        });
        // One parser serves every file, set to the newest language level the JDT library knows,
        // with Java 21 compliance options.
        org.eclipse.jdt.core.dom.ASTParser parser = org.eclipse.jdt.core.dom.ASTParser.newParser(
                org.eclipse.jdt.core.dom.AST.getJLSLatest());
        Map<String, String> opts = org.eclipse.jdt.core.JavaCore.getOptions();
        org.eclipse.jdt.core.JavaCore.setComplianceOptions("21", opts);
        for (Path f : files) {
            // Kind, bindings and options are set again before each file because ASTParser returns
            // to its defaults after every createAST call. LinkageError and StackOverflowError are
            // caught too, so one deeply nested or unloadable file does not stop the rest.
            try {
                parser.setKind(org.eclipse.jdt.core.dom.ASTParser.K_COMPILATION_UNIT);
                // With bindings off no classpath is needed, and every type stays as the text
                // written in the source.
                parser.setResolveBindings(false);
                parser.setCompilerOptions(opts);
                parser.setSource(Files.readString(f, StandardCharsets.UTF_8).toCharArray());
                org.eclipse.jdt.core.dom.CompilationUnit cu =
                        (org.eclipse.jdt.core.dom.CompilationUnit) parser.createAST(null);
                file(cu, out);
            } catch (Exception | LinkageError | StackOverflowError skip) {
                // Files that cannot be read or parsed are skipped
            }
        }
    }

    /**
     * Turns one parsed compilation unit into ClassNodes for each of its top-level types and their
     * nested types.
     */
    private static void file(org.eclipse.jdt.core.dom.CompilationUnit cu, Map<String, ClassNode> out) {
        // A file in the default package gives an empty package name and hence no name prefix.
        String pkg = cu.getPackage() == null ? "" : cu.getPackage().getName().getFullyQualifiedName();
        ModuleNode module = new ModuleNode((org.codehaus.groovy.control.SourceUnit) null);
        // Groovy stores package names with a trailing dot, e.g. "a.b" becomes "a.b.".
        if (!pkg.isEmpty()) module.setPackageName(pkg + ".");
        for (Object o : cu.imports()) {
            org.eclipse.jdt.core.dom.ImportDeclaration i = (org.eclipse.jdt.core.dom.ImportDeclaration) o;
            // Static imports name members, not types, so they are left out of the module.
            if (i.isStatic()) continue;
            String n = i.getName().getFullyQualifiedName();
            // "import java.util.*" is stored as star package "java.util.".
            if (i.isOnDemand()) module.addStarImport(n + ".");
            else {
                // The simple name is the import alias, so "java.util.List" is registered under
                // "List".
                String simple = n.substring(n.lastIndexOf('.') + 1);
                module.addImport(simple, ClassHelper.makeWithoutCaching(n));
            }
        }
        for (Object o : cu.types()) {
            type((org.eclipse.jdt.core.dom.AbstractTypeDeclaration) o,
                    pkg.isEmpty() ? "" : pkg + ".", module, Set.of(), out);
        }
    }

    /**
     * Registers the node for one type declaration, then adds enum constants, record accessors,
     * methods and fields, and recurses into member types with the prefix "Outer$" so a nested type
     * becomes "p.Outer$Inner".
     */
    private static void type(org.eclipse.jdt.core.dom.AbstractTypeDeclaration t, String prefix, ModuleNode module,
                             Set<String> outerTps, Map<String, ClassNode> out) {
        String fqn = prefix + t.getName().getIdentifier();
        // A copy, so this type's own parameters do not leak into the caller's set.
        Set<String> tps = new HashSet<>(outerTps);
        List<GenericsType> gts = new ArrayList<>();
        if (t instanceof org.eclipse.jdt.core.dom.TypeDeclaration td) {
            for (Object o : td.typeParameters()) {
                String n = ((org.eclipse.jdt.core.dom.TypeParameter) o).getName().getIdentifier();
                tps.add(n);
                gts.add(new GenericsType(placeholder(n)));
            }
        } else if (t instanceof org.eclipse.jdt.core.dom.RecordDeclaration rd) {
            for (Object o : rd.typeParameters()) {
                String n = ((org.eclipse.jdt.core.dom.TypeParameter) o).getName().getIdentifier();
                tps.add(n);
                gts.add(new GenericsType(placeholder(n)));
            }
        }
        boolean iface = t instanceof org.eclipse.jdt.core.dom.TypeDeclaration td && td.isInterface();
        // Every type is marked public whatever its declared access; only interfaces also get
        // INTERFACE and ABSTRACT.
        int mods = Modifier.PUBLIC | (iface ? Modifier.INTERFACE | Modifier.ABSTRACT : 0);
        // Enums and records keep Object as superclass here; only class declarations read an
        // extends clause.
        ClassNode sup = ClassHelper.OBJECT_TYPE;
        List<ClassNode> ifs = new ArrayList<>();
        if (t instanceof org.eclipse.jdt.core.dom.TypeDeclaration cls) {
            // Supertypes are read with this type's parameters in scope, so "extends Base<T>"
            // yields Base with a placeholder T.
            if (cls.getSuperclassType() != null) sup = typeNode(cls.getSuperclassType().toString(), tps);
            for (Object o : cls.superInterfaceTypes()) {
                ClassNode i = typeNode(o.toString(), tps);
                ifs.add(i);
            }
        } else if (t instanceof org.eclipse.jdt.core.dom.EnumDeclaration ed) {
            for (Object o : ed.superInterfaceTypes()) ifs.add(typeNode(o.toString(), tps));
        } else if (t instanceof org.eclipse.jdt.core.dom.RecordDeclaration rd) {
            for (Object o : rd.superInterfaceTypes()) ifs.add(typeNode(o.toString(), tps));
        }
        ClassNode cn = new ClassNode(fqn, mods, sup, ifs.toArray(ClassNode[]::new), null);
        if (!gts.isEmpty()) {
            cn.setGenericsTypes(gts.toArray(GenericsType[]::new));
            cn.setUsingGenerics(true);
        }
        cn.setModule(module);
        // The node is stored before its members are added, so nested types and later files see the
        // same instance.
        out.put(fqn, cn);
        // Enum constants become public static fields of the enum's own type.
        if (t instanceof org.eclipse.jdt.core.dom.EnumDeclaration ed)
            for (Object o : ed.enumConstants())
                cn.addField(((org.eclipse.jdt.core.dom.EnumConstantDeclaration) o).getName().getIdentifier(),
                        Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, cn, null);
        if (t instanceof org.eclipse.jdt.core.dom.RecordDeclaration rd) {
            // Record components become public accessor methods; no fields are added
            for (Object o : rd.recordComponents()) {
                org.eclipse.jdt.core.dom.SingleVariableDeclaration c =
                        (org.eclipse.jdt.core.dom.SingleVariableDeclaration) o;
                ClassNode ct = typeNode(c.getType().toString(), tps);
                cn.addMethod(c.getName().getIdentifier(), Modifier.PUBLIC, ct,
                        Parameter.EMPTY_ARRAY, ClassNode.EMPTY_ARRAY, null);
            }
        }
        for (Object o : t.bodyDeclarations()) {
            org.eclipse.jdt.core.dom.BodyDeclaration bd =
                    (org.eclipse.jdt.core.dom.BodyDeclaration) o;
            if (bd instanceof org.eclipse.jdt.core.dom.MethodDeclaration md && !md.isConstructor()) {
                // Method type parameters are added on top of the type's, so "<R> R map()" resolves
                // R as a placeholder.
                Set<String> mtps = new HashSet<>(tps);
                for (Object tp : md.typeParameters())
                    mtps.add(((org.eclipse.jdt.core.dom.TypeParameter) tp).getName().getIdentifier());
                ClassNode ret = md.getReturnType2() == null ? ClassHelper.VOID_TYPE
                        : typeNode(md.getReturnType2().toString() + "[]".repeat(md.getExtraDimensions()), mtps);
                List<Parameter> ps = new ArrayList<>();
                for (Object p : md.parameters()) {
                    org.eclipse.jdt.core.dom.SingleVariableDeclaration v =
                            (org.eclipse.jdt.core.dom.SingleVariableDeclaration) p;
                    ClassNode pt = typeNode(v.getType().toString() + "[]".repeat(v.getExtraDimensions()), mtps);
                    // A varargs parameter's type text holds only the element type, so "String...
                    // a" gains one array level to become String[].
                    if (v.isVarargs()) pt = pt.makeArray();
                    ps.add(new Parameter(pt, v.getName().getIdentifier()));
                }
                // Every method is public, keeping only the static flag; thrown exceptions are not
                // recorded.
                cn.addMethod(md.getName().getIdentifier(),
                        Modifier.PUBLIC | (Modifier.isStatic(md.getModifiers()) ? Modifier.STATIC : 0),
                        ret, ps.toArray(Parameter[]::new), ClassNode.EMPTY_ARRAY, null);
            } else if (bd instanceof org.eclipse.jdt.core.dom.FieldDeclaration fd) {
                String ft = fd.getType().toString();
                int fm = Modifier.PUBLIC | (Modifier.isStatic(fd.getModifiers()) ? Modifier.STATIC : 0);
                for (Object f : fd.fragments()) {
                    org.eclipse.jdt.core.dom.VariableDeclarationFragment vf =
                            (org.eclipse.jdt.core.dom.VariableDeclarationFragment) f;
                    String n = vf.getName().getIdentifier();
                    // Only the first field with a given name is kept; a repeated declaration is
                    // ignored. Brackets after a name ("int a, b[]") belong to that field alone.
                    if (cn.getDeclaredField(n) == null)
                        cn.addField(n, fm, typeNode(ft + "[]".repeat(vf.getExtraDimensions()), tps), null);
                }
            } else if (bd instanceof org.eclipse.jdt.core.dom.AbstractTypeDeclaration inner) {
                // Non-static inner types keep the enclosing type parameters in scope
                type(inner, fqn + "$", module,
                        Modifier.isStatic(inner.getModifiers()) ? Set.of() : tps, out);
            }
        }
    }

    /**
     * A fresh, uncached node flagged as a generics placeholder, so a name like T is never taken
     * for a class.
     */
    private static ClassNode placeholder(String n) {
        ClassNode p = ClassHelper.makeWithoutCaching(n);
        p.setGenericsPlaceHolder(true);
        return p;
    }

    /**
     * Parses a type's source text in steps: strip annotations, peel trailing "[]" or "..."
     * recursively into arrays, collapse outer arguments, match primitives, then placeholders, then
     * a class with optional arguments. "List<String>[]" becomes an array of List with one argument
     * String.
     */
    static ClassNode typeNode(String s, Set<String> tps) {
        s = stripAnnotations(s).trim();
        if (s.endsWith("[]")) return typeNode(s.substring(0, s.length() - 2), tps).makeArray();
        if (s.endsWith("...")) return typeNode(s.substring(0, s.length() - 3), tps).makeArray();
        // An outer type's arguments are dropped, so "Outer<T>.Inner" names Outer.Inner.
        s = s.replaceAll("<[^<>]*>\\.", ".");
        int lt = s.indexOf('<');
        // The base name is the text before the first '<', e.g. "Map" from "Map<K,V>".
        String name = lt < 0 ? s : s.substring(0, lt).trim();
        ClassNode prim = switch (name) {
            case "int" -> ClassHelper.int_TYPE;
            case "long" -> ClassHelper.long_TYPE;
            case "boolean" -> ClassHelper.boolean_TYPE;
            case "double" -> ClassHelper.double_TYPE;
            case "float" -> ClassHelper.float_TYPE;
            case "short" -> ClassHelper.short_TYPE;
            case "byte" -> ClassHelper.byte_TYPE;
            case "char" -> ClassHelper.char_TYPE;
            case "void" -> ClassHelper.VOID_TYPE;
            default -> null;
        };
        if (prim != null) return prim;
        // A bare name that matches a type parameter in scope becomes a placeholder; a name with
        // arguments is always treated as a class.
        if (lt < 0 && tps.contains(name)) return placeholder(name);
        ClassNode c = ClassHelper.makeWithoutCaching(name);
        // Arguments are read only when the text ends in '>', so "Map<K,V>" gives two arguments.
        if (lt >= 0 && s.endsWith(">")) {
            // For "Map<String, List<Integer>>" the inner text "String, List<Integer>" splits into
            // "String" and " List<Integer>", each trimmed and converted recursively.
            List<String> args = splitTop(s.substring(lt + 1, s.length() - 1));
            List<GenericsType> gs = new ArrayList<>();
            for (String a : args) gs.add(generic(a.trim(), tps));
            c.setGenericsTypes(gs.toArray(GenericsType[]::new));
            c.setUsingGenerics(true);
        }
        return c;
    }

    /**
     * Builds one generic argument. "? extends Number" gets upper bound Number, "? super T" gets
     * lower bound T, and a bare "?" is an unbounded wildcard over Object; 8 and 6 are the lengths
     * of "extends " and "super ".
     */
    private static GenericsType generic(String a, Set<String> tps) {
        if (a.startsWith("?")) {
            String rest = a.substring(1).trim();
            GenericsType g;
            if (rest.startsWith("extends ")) g = new GenericsType(ClassHelper.OBJECT_TYPE,
                    new ClassNode[]{typeNode(rest.substring(8), tps)}, null);
            else if (rest.startsWith("super ")) g = new GenericsType(ClassHelper.OBJECT_TYPE,
                    null, typeNode(rest.substring(6), tps));
            else g = new GenericsType(ClassHelper.OBJECT_TYPE);
            g.setWildcard(true);
            return g;
        }
        return new GenericsType(typeNode(a, tps));
    }

    /**
     * Splits on commas at nesting depth zero only: "K, Map<A,B>" gives "K" and " Map<A,B>". An
     * empty input gives one empty element.
     */
    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    private static String stripAnnotations(String s) {
        return s.replaceAll("@[\\w.]+(\\([^)]*\\))?\\s*", "");
    }
}
