/*
 * Scans Kotlin and Java sources for top-level classes that carry a JPA Entity, Embeddable or
 * MappedSuperclass annotation, and writes a Java static metamodel class `X_` for each one into the
 * output directory. `run` opens an analysis session and walks every file once. That pass collects
 * a Model for each annotated class and also the name of every class already in source, and any
 * generated name found in that set is skipped. Kotlin classes are read through the Analysis API
 * and Java classes through PSI, and both become the same Model, which `source` renders with help
 * from `text`. The session's disposable is released in `finally`, whether generation succeeds or
 * throws.
 */
package bradalia.kt

import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypeParameter
import com.intellij.psi.PsiWildcardType
import java.nio.file.Files
import java.nio.file.Paths
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedClassSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaPropertySymbol
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaTypeMappingMode
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid

/**
 * JPA Static Metamodel: entity (có @Entity/@Embeddable/@MappedSuperclass, namespace
 * jakarta hoặc javax) → lớp `X_`. Sinh vào OUT. Bỏ lớp `X_` đã có trong mã nguồn.
 */
object JpaMetamodel {

    /**
     * Short names of the three annotations that nsOf matches under either persistence namespace.
     */
    private val KINDS = listOf("Entity", "Embeddable", "MappedSuperclass")

    @JvmStatic
    fun run(tree: String, files: List<String>, jars: List<String>, stdlib: String?, jdkHome: String, out: String): List<String> {
        val root = Paths.get(tree)
        // Classpath entries missing on disk are dropped, and the stdlib path is appended only when
        // no kept jar's file name starts with kotlin-stdlib.
        val cp = jars.map { Paths.get(it) }.filter { Files.exists(it) }.toMutableList()
        if (stdlib != null && cp.none { it.fileName.toString().startsWith("kotlin-stdlib") }) cp.add(Paths.get(stdlib))

        val d = Disposer.newDisposable("bradalia-jpa")
        try {
            val all = KotlinPhase.session(d, root, files, cp, jdkHome)
            val models = mutableListOf<Model>()
            val existing = HashSet<String>()
            // A single pass fills both `existing` and `models`, so a hand-written `Order_` in
            // either language stops generation for an `Order` in the other.
            for (f in all) when (f) {
                is KtFile -> f.accept(object : KtTreeVisitorVoid() {
                    override fun visitClass(c: KtClass) {
                        // The super call runs first so nested classes are visited as well; their
                        // names enter `existing`, although kotlinModel gives them no model.
                        super.visitClass(c)
                        c.fqName?.asString()?.let { existing.add(it) }
                        kotlinModel(c)?.let { models.add(it) }
                    }
                })
                is PsiJavaFile -> for (c in f.classes) {
                    c.qualifiedName?.let { existing.add(it) }
                    javaModel(c)?.let { models.add(it) }
                }
            }
            // Keys are fully qualified names, and removePrefix handles the empty package: pkg ""
            // with name "Base" gives ".Base", which becomes "Base".
            val known = models.associateBy { (it.pkg + "." + it.name).removePrefix(".") }
            val notes = mutableListOf<String>()
            var n = 0
            for (m in models) {
                // For example, pkg "com.shop" and name "Order" give "com.shop.Order_".
                val fqn = (if (m.pkg.isEmpty()) "" else m.pkg + ".") + m.name + "_"
                if (fqn in existing) continue    // đã có trong mã nguồn → bỏ
                val dir = Paths.get(out).resolve(m.pkg.replace('.', '/'))
                Files.createDirectories(dir)
                // The superclass is extended only when it is also a model in this run, so superFqn
                // "com.shop.Base" in `known` yields `extends com.shop.Base_`, while an annotated
                // superclass outside the scanned sources gives no extends clause.
                Files.writeString(dir.resolve(m.name + "_.java"), source(m, m.superFqn in known))
                n++
            }
            // The output-root line goes first and only when at least one file was written; the
            // summary line with the count is always added.
            if (n > 0) notes.add(0, "R\t$out")
            notes.add("S\tjpa metamodel: $n lớp")
            return notes
        } finally {
            Disposer.dispose(d)
        }
    }

    /**
     * ns is the matched persistence package, which also selects the metamodel package; superFqn
     * stays null unless the direct superclass is annotated.
     */
    private class Model(val pkg: String, val name: String, val ns: String, val superFqn: String?, val attrs: List<Attr>)
    private class Attr(val name: String, val type: PsiType)

    // ---- entity? ----

    private fun nsOf(fqn: String?): String? {
        if (fqn == null) return null
        /**
         * Returns the first namespace under which fqn equals one of the three kind names exactly,
         * and null for any other annotation, such as Table.
         */
        return listOf("jakarta.persistence", "javax.persistence").firstOrNull { ns ->
            KINDS.any { fqn == "$ns.$it" }
        }
    }

    private fun kotlinModel(c: KtClass): Model? {
        // Local classes, and classes whose grandparent PSI is a class (nested in a class body),
        // are rejected, so only top-level classes become models.
        if (c.isLocal || c.parent?.parent is KtClassOrObject) return null
        return analyze(c) {
            val sym = c.symbol as? KaNamedClassSymbol ?: return@analyze null
            val ns = sym.annotations.firstNotNullOfOrNull { nsOf(it.classId?.asSingleFqName()?.asString()) } ?: return@analyze null
            val attrs = ArrayList<Attr>()
            // The class's type variables become their bound (its own type variables as Any?), or
            // Any?, because `X_` has no type parameters.
            val any = createSubstitutor(sym.typeParameters.associateWith { builtinTypes.nullableAny })
            // For class Box<T : Comparable<T>>, `any` maps T to Any?, so the bound becomes
            // Comparable<Any?>, and `erase` maps T to that; a property `val v: T` is then typed
            // Comparable<Any?>.
            val erase = createSubstitutor(sym.typeParameters.associateWith { p -> p.upperBounds.firstOrNull()?.let { any.substitute(it) } ?: builtinTypes.nullableAny })
            for (s in sym.declaredMemberScope.callables) {
                // Properties without a backing field, such as those with only a custom getter,
                // have no column and are skipped.
                if (s !is KaPropertySymbol || s.isStatic || !s.hasBackingField) continue
                // chỉ cột persistent (bỏ @Transient)
                val anns = s.annotations.mapNotNull { it.classId?.shortClassName?.asString() } +
                    s.backingFieldSymbol?.annotations.orEmpty().mapNotNull { it.classId?.shortClassName?.asString() }
                // Annotations are checked on both the property and its backing field, matched by
                // short name, so a Transient from either namespace excludes the property.
                if ("Transient" in anns) continue
                // When the property has no PSI, the class is used as the context for type mapping.
                val psi = s.psi ?: c
                // A property whose type can't be mapped to a PsiType is skipped instead of failing
                // the whole class.
                val t = erase.substitute(s.returnType).asPsiType(psi, false, KaTypeMappingMode.DEFAULT_UAST, false) ?: continue
                attrs.add(Attr(s.name.asString(), t))
            }
            // The first supertype whose class carries one of the three annotations becomes
            // superFqn.
            val sup = sym.superTypes.firstNotNullOfOrNull { st ->
                val s2 = (st as? KaClassType)?.symbol as? KaNamedClassSymbol ?: return@firstNotNullOfOrNull null
                if (s2.annotations.any { nsOf(it.classId?.asSingleFqName()?.asString()) != null }) s2.classId?.asSingleFqName()?.asString()
                else null
            }
            // The package is taken from the containing file, and an unnamed class yields no model.
            Model(c.containingKtFile.packageFqName.asString(), c.name ?: return@analyze null, ns, sup, attrs)
        }
    }

    private fun javaModel(c: PsiClass): Model? {
        // Nested Java classes return null, matching the Kotlin side.
        if (c.containingClass != null) return null
        val ns = c.annotations.firstNotNullOfOrNull { nsOf(it.qualifiedName) } ?: return null
        // Static fields, fields with the transient modifier and fields with any annotation whose
        // name ends in ".Transient" are left out.
        val attrs = c.fields.filter { !it.hasModifierProperty("static") && !it.hasModifierProperty("transient") }
            .filter { it.annotations.none { a -> a.qualifiedName?.endsWith(".Transient") == true } }
            .map { Attr(it.name, it.type) }
        // Only the direct superclass is checked, so an annotated grandparent behind an unannotated
        // parent gives null.
        val sup = c.superClass?.takeIf { it.annotations.any { a -> nsOf(a.qualifiedName) != null } }?.qualifiedName
        val pkg = (c.containingFile as? PsiJavaFile)?.packageName ?: ""
        return Model(pkg, c.name ?: return null, ns, sup, attrs)
    }

    // ---- sinh ----

    private fun text(t: PsiType): String = when (t) {
        is PsiPrimitiveType -> t.boxedTypeName ?: "java.lang.Object"
        is PsiWildcardType -> t.bound?.let { text(it) } ?: "java.lang.Object"
        is PsiArrayType -> text(t.componentType) + "[]"
        is PsiClassType -> {
            val c = t.resolve()
            // A type variable (of a generic mapped superclass) becomes its erasure, its first bound
            // without arguments or Object, because `X_` has no type parameters.
            if (c is PsiTypeParameter) c.extendsListTypes.firstOrNull()?.let { text(it.rawType()) } ?: "java.lang.Object"
            else {
                // Unresolved classes fall back to raw canonical text, and arguments render
                // recursively with wildcards reduced to their bound, e.g. List<? extends Number>
                // becomes java.util.List<java.lang.Number>; primitives are boxed, e.g. int becomes
                // java.lang.Integer.
                val raw = c?.qualifiedName ?: t.rawType().canonicalText
                val params = t.parameters
                if (params.isEmpty()) raw else raw + params.joinToString(", ", "<", ">") { text(it) }
            }
        }
        else -> t.canonicalText
    }

    /**
     * Inserts an underscore between a lowercase letter or digit and the next capital, then
     * uppercases: "orderDate" gives "ORDER_DATE", "line2Total" gives "LINE2_TOTAL" and "URLValue"
     * gives "URLVALUE".
     */
    private fun upperSnake(name: String): String =
        name.replace(Regex("([a-z0-9])([A-Z])"), "\$1_\$2").uppercase()

    private fun source(m: Model, superHasMeta: Boolean): String {
        // The metamodel package follows the entity's namespace, e.g. javax.persistence.metamodel.
        val mm = m.ns + ".metamodel"
        val owner = (if (m.pkg.isEmpty()) "" else m.pkg + ".") + m.name
        val b = StringBuilder()
        b.append("// Sinh bởi bradalia (JPA static metamodel, như hibernate-processor) — không sửa.\n")
        if (m.pkg.isNotEmpty()) b.append("package ${m.pkg};\n\n")
        b.append("@$mm.StaticMetamodel($owner.class)\n")
        b.append("public abstract class ${m.name}_")
        if (superHasMeta && m.superFqn != null) b.append(" extends ${m.superFqn}_")
        b.append(" {\n")
        for (a in m.attrs) {
            val t = a.type
            val pt = t as? PsiClassType
            val raw = pt?.resolve()?.qualifiedName
            val args = pt?.parameters?.map { text(it) } ?: emptyList()
            // The attribute kind is picked from the resolved raw type and its argument count, e.g.
            // List<String> gives ListAttribute<Owner, java.lang.String>; a raw List, or a subtype
            // such as ArrayList, falls through to SingularAttribute.
            val decl = when {
                raw == "java.util.List" && args.size == 1 -> "$mm.ListAttribute<$owner, ${args[0]}>"
                raw == "java.util.Set" && args.size == 1 -> "$mm.SetAttribute<$owner, ${args[0]}>"
                (raw == "java.util.Collection" || raw == "java.lang.Iterable") && args.size == 1 -> "$mm.CollectionAttribute<$owner, ${args[0]}>"
                raw == "java.util.Map" && args.size == 2 -> "$mm.MapAttribute<$owner, ${args[0]}, ${args[1]}>"
                else -> "$mm.SingularAttribute<$owner, ${text(t)}>"
            }
            b.append("    public static volatile $decl ${a.name};\n")
        }
        // Name constants follow all the attribute fields, one per attribute in the same order.
        for (a in m.attrs) b.append("    public static final String ${upperSnake(a.name)} = \"${a.name}\";\n")
        b.append("}\n")
        return b.toString()
    }
}
