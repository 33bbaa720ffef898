/*
 * Indexes a source tree with the Kotlin Analysis API and turns the result into tab-separated text
 * lines. It writes D lines for declarations inside the tree, T lines for call sites, operator uses
 * and lambdas that point at their target symbol, and one closing S summary line. run builds a
 * standalone session through session, keeps every Kotlin file plus the Java files whose
 * identifiers match a Kotlin-declared name, and hands each file to indexFile, which applies the
 * Kotlin or the Java visitor. The visitors resolve each site and turn the resolved symbol into a
 * SCIP-style string through symbolOf, functionalTarget, repoTarget and libTarget, while repo
 * declarations are stored once in the shared defs map keyed by symbol. The out queue, defs map and
 * Stats counters are shared by worker threads, and all PSI and analysis work has to finish before
 * run disposes the session's root disposable.
 */
package bradalia.kt

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNewExpression
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.KaFunctionCall
import org.jetbrains.kotlin.analysis.api.resolution.KaSuccessCallInfo
import org.jetbrains.kotlin.analysis.api.symbols.KaClassKind
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaCallableSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaConstructorSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSamConstructorSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolOrigin
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaDefinitelyNotNullType
import org.jetbrains.kotlin.analysis.api.types.KaErrorType
import org.jetbrains.kotlin.analysis.api.types.KaFlexibleType
import org.jetbrains.kotlin.analysis.api.types.KaFunctionType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.analysis.api.types.KaTypeParameterType
import org.jetbrains.kotlin.analysis.project.structure.builder.KtLibraryModuleBuilder
import org.jetbrains.kotlin.analysis.project.structure.builder.KtSdkModuleBuilder
import org.jetbrains.kotlin.analysis.project.structure.builder.KtSourceModuleBuilder
import org.jetbrains.kotlin.platform.jvm.JvmPlatforms
import org.jetbrains.kotlin.psi.KtAnnotatedExpression
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtLabeledExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtParenthesizedExpression
import org.jetbrains.kotlin.psi.KtPrimaryConstructor
import org.jetbrains.kotlin.psi.KtSecondaryConstructor
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList

object KotlinPhase {
    /**
     * Target used for every functional value that is not typed by an interface: function types,
     * non-interface classes, type parameters and primitive vararg arrays all collapse onto this
     * one stdlib symbol.
     */
    private val FUNCTION_TYPE = "kt maven kotlin-stdlib . kotlin/Function#"

    /**
     * Counters are atomics because one Stats instance is updated from several ForkJoinPool threads
     * at once; run reads them only after all indexing has finished.
     */
    class Stats {
        val calls = java.util.concurrent.atomic.AtomicInteger()
        val resolved = java.util.concurrent.atomic.AtomicInteger()
        val javaToKotlin = java.util.concurrent.atomic.AtomicInteger()
        val functionals = java.util.concurrent.atomic.AtomicInteger()
        val functionalsTyped = java.util.concurrent.atomic.AtomicInteger()
        /**
         * Kotlin files that finished indexing; a file that throws on both attempts is not counted.
         */
        val ktFiles = java.util.concurrent.atomic.AtomicInteger()
        // BRADALIA_KOTLIN_UNRESOLVED=<path> → liệt kê mọi call site không resolve được.
        val unresolved: java.util.concurrent.ConcurrentLinkedQueue<String>? =
            if (System.getenv("BRADALIA_KOTLIN_UNRESOLVED") != null) java.util.concurrent.ConcurrentLinkedQueue() else null
    }

    // Produces the index lines of the Kotlin files (and of the Java files that mention Kotlin names),
    // ending with one S summary line.
    @JvmStatic
    fun run(tree: String, files: List<String>, jars: List<String>, stdlib: String?, jdkHome: String, threads: Int): List<String> = run {
        // t0 marks the start of the whole run; the S line reports the total time, the
        // session-building share up to tSession and the resolution share after it.
        val treeRoot = Paths.get(tree)
        val t0 = System.nanoTime()
        // Jar paths that do not exist are dropped silently; the separate stdlib jar is appended
        // only when no kept jar's file name starts with kotlin-stdlib, so the stdlib is never put
        // on the classpath twice.
        val jarPaths = jars.map { Paths.get(it) }.filter { Files.exists(it) }.toMutableList()
        if (stdlib != null && jarPaths.none { it.fileName.toString().startsWith("kotlin-stdlib") }) jarPaths.add(Paths.get(stdlib))
        // Owns the analysis session and its PSI; every use of psiFiles must stay inside the try
        // below, since the finally disposes it.
        val rootDisposable = Disposer.newDisposable("bradalia-kotlin")
        try {
            val psiFiles = session(rootDisposable, treeRoot, files, jarPaths, jdkHome)
            // Tên mà Kotlin khai báo (class/object và file facade); file `.java` chỉ được phân tích
            // khi có identifier trùng một trong các tên này. Mọi `.kt` đều giữ.
            val taint = HashSet<String>()
            // Example: a file named my-utils.kt becomes my_utils and adds the facade name
            // My_utilsKt; each named class or object anywhere in the file, nested ones included,
            // adds its simple name.
            for (f in psiFiles) if (f is KtFile) {
                val ktName = f.name.removeSuffix(".kt").replace(Regex("[^A-Za-z0-9_]"), "_")
                taint.add(ktName.replaceFirstChar { it.uppercaseChar() } + "Kt") // file-facade
                f.accept(object : KtTreeVisitorVoid() {
                    override fun visitClassOrObject(klass: KtClassOrObject) {
                        super.visitClassOrObject(klass); klass.name?.let { taint.add(it) }
                    }
                })
            }
            // The whole text is scanned, comments and string literals included, so a Java file is
            // also kept when a Kotlin name appears only inside a comment or string.
            val ident = Regex("[A-Za-z_][A-Za-z0-9_]*")
            val analyze = psiFiles.filter { f ->
                if (f !is PsiJavaFile) return@filter true
                ident.findAll(f.viewProvider.contents).any { taint.contains(it.value) }
            }
            val tSession = System.nanoTime()
            val out = java.util.concurrent.ConcurrentLinkedQueue<String>()
            val defs = java.util.concurrent.ConcurrentHashMap<String, String>()
            val stats = Stats()
            // File ném lỗi trong lượt đầu được gom lại và thử lại tuần tự một lần;
            // file vẫn lỗi thì bị bỏ qua, phần còn lại vẫn ra kết quả.
            val failed = java.util.concurrent.ConcurrentLinkedQueue<PsiFile>()
            // Sorting by virtual file path (or name when there is none) gives a stable processing
            // order; output order comes from the final sort anyway.
            val batch = analyze.sortedWith(compareBy({ it.virtualFile?.path ?: it.name }))
            // With threads of 1 or less, files run one by one on the calling thread.
            if (threads <= 1) {
                for (f in batch) try {
                    indexFile(treeRoot, f, out, defs, stats)
                } catch (_: Throwable) {
                    failed.add(f)
                }
            } else {
                // Starting parallelStream from inside a task of this pool makes its work run on
                // this pool's workers, so at most threads files are analysed at the same time.
                val pool = java.util.concurrent.ForkJoinPool(threads)
                try {
                    pool.submit(Runnable { batch.parallelStream().forEach { f -> try { indexFile(treeRoot, f, out, defs, stats) } catch (_: Throwable) { failed.add(f) } } }).get()
                } finally {
                    pool.shutdown()
                }
            }
            // A file is merged into out and stats only after its visit completes, so a file that
            // failed in the first pass adds nothing there and the retry cannot count it twice; D
            // lines it already put in defs are kept by putIfAbsent.
            var skipped = 0
            for (f in failed.sortedWith(compareBy { it.virtualFile?.path ?: "" })) {
                try {
                    indexFile(treeRoot, f, out, defs, stats)
                } catch (e: Throwable) {
                    skipped++
                    System.err.println("kotlin: bỏ qua ${rel(treeRoot, f)}: ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
                }
            }
            // Written even when nothing was left unresolved, which gives an empty file.
            System.getenv("BRADALIA_KOTLIN_UNRESOLVED")?.let {
                Files.write(Paths.get(it), (stats.unresolved?.sorted() ?: emptyList<String>()))
            }
            // defs values are merged with the T lines, then sorted and de-duplicated; the S line
            // is appended after sorting, so it is always last.
            val result = (out + defs.values).sorted().distinct().toMutableList()
            val t2 = System.nanoTime()
            // With zero call sites the resolved percentage is reported as 100.0 instead of
            // dividing by zero.
            result.add(String.format(
                "S\tkotlin %d file, %d call site, resolved %.1f%%, java→kotlin %d, lambda có kiểu %d/%d, bỏ qua %d — %.1fs (phiên %.1fs, giải %.1fs)",
                stats.ktFiles.get(), stats.calls.get(),
                if (stats.calls.get() == 0) 100.0 else 100.0 * stats.resolved.get() / stats.calls.get(),
                stats.javaToKotlin.get(), stats.functionalsTyped.get(), stats.functionals.get(), skipped,
                (t2 - t0) / 1e9, (tSession - t0) / 1e9, (t2 - tSession) / 1e9))
            result
        } finally {
            // Runs on success and on failure alike, so the session is freed even when run throws.
            Disposer.dispose(rootDisposable)
        }
    }

    /**
     * Builds a standalone session with three modules: a JDK SDK module read from jdkHome, a
     * library module holding the jar paths, and a source module named repo that holds the listed
     * files and depends on both.
     */
    internal fun session(disposable: Disposable, treeRoot: Path, files: List<String>, jarPaths: List<Path>, jdkHome: String): List<PsiFile> {
        val builder = org.jetbrains.kotlin.analysis.api.standalone.buildStandaloneAnalysisAPISession(disposable, unitTestMode = false) {
            buildKtModuleProvider {
                platform = JvmPlatforms.defaultJvmPlatform
                val jdk = KtSdkModuleBuilder(coreApplicationEnvironment, project).apply {
                    platform = JvmPlatforms.defaultJvmPlatform
                    addBinaryRootsFromJdkHome(Paths.get(jdkHome), isJre = true)
                    libraryName = "JDK"
                }.build()
                val library = KtLibraryModuleBuilder(coreApplicationEnvironment, project, isSdk = false).apply {
                    platform = JvmPlatforms.defaultJvmPlatform
                    addBinaryRoots(jarPaths)
                    libraryName = "classpath"
                }.build()
                addModule(KtSourceModuleBuilder(coreApplicationEnvironment, project).apply {
                    platform = JvmPlatforms.defaultJvmPlatform
                    moduleName = "repo"
                    // Each entry of files is resolved against the tree root, so entries are
                    // expected to be relative to it.
                    addSourceRoots(files.map { treeRoot.resolve(it) })
                    addRegularDependency(jdk)
                    addRegularDependency(library)
                }.build())
            }
        }
        // Returns every PSI file of every module; the caller filters it by type, with KtFile and
        // PsiJavaFile handled and other kinds ignored.
        return builder.modulesWithFiles.values.flatten()
    }

    /**
     * Path of the file relative to the tree root with forward slashes; a file without a virtual
     * file falls back to its bare name, and a file outside the root yields a path starting with
     * "..".
     */
    private fun rel(root: Path, f: PsiFile): String {
        val p = f.virtualFile?.path ?: return f.name
        return root.relativize(Paths.get(p)).toString().replace('\\', '/')
    }

    /**
     * First 4 bytes of the SHA-256 digest as 8 lowercase hex characters, enough to tell same-named
     * declarations in one file apart by offset.
     */
    private fun hash(s: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(4).joinToString("") { "%02x".format(it) }

    /**
     * Element whose position anchors a declaration: a primary constructor uses its class's name
     * identifier (null when the class has none), a secondary constructor uses its constructor
     * keyword, and named elements without an identifier fall back to themselves.
     */
    private fun nameElement(psi: PsiElement): PsiElement? = when (psi) {
        is KtPrimaryConstructor -> psi.getContainingClassOrObject().nameIdentifier
        is KtSecondaryConstructor -> psi.getConstructorKeyword()
        is KtClassOrObject -> psi.nameIdentifier ?: psi
        is PsiNameIdentifierOwner -> psi.nameIdentifier ?: psi
        else -> psi
    }

    // Anchor the D line at the declaration NAME (line/col of the identifier); KtPrimaryConstructor
    // anchors onto the class name; `<init>` gets backticks.
    internal fun repoTarget(root: Path, psi: PsiElement, method: String, defs: MutableMap<String, String>): String? {
        val el = nameElement(psi) ?: return null
        val containing = el.containingFile ?: return null
        val path = rel(root, containing)
        // Declarations outside the tree get no repo symbol; callers then emit nothing or fall back
        // to another target.
        if (path.startsWith("..")) return null
        // Only line and column are used, both counted from zero, with the column in characters
        // from the start of the line.
        val (line, column) = Lines(containing.viewProvider.contents).pos(el.textRange.startOffset)
        val desc = if (method == "<init>") "`<init>`" else method
        // Hash của path:offset tách các khai báo trùng tên thành symbol riêng.
        val pos = "+" + hash(path + ":" + el.textRange.startOffset)
        // Example: method foo declared in src/Main.kt gives kt maven repo . src.Main.kt#foo(+h).,
        // where h is the 8-character hash of the path and offset.
        val sym = "kt maven repo . ${path.replace('/', '.').replace(' ', '_')}#$desc($pos)."
        // End column is the start column plus the anchor's length, so the D line assumes a
        // single-line name; the first D line stored for a symbol wins.
        defs.putIfAbsent(sym, "D\t$path\t$line\t$column\t${column + el.textLength}\t$sym")
        return sym
    }

    /**
     * Symbol for a declaration outside the repo, placed in a package chosen by the Java package
     * prefix.
     */
    private fun libTarget(pkg: String, cls: String?, name: String): String {
        val lib = when {
            pkg.startsWith("java.") || pkg.startsWith("javax.") || pkg.startsWith("jdk.") || pkg.startsWith("sun.") -> "jdk"
            pkg == "kotlin" || pkg.startsWith("kotlin.") -> "kotlin-stdlib"
            else -> "deps"
        }
        // Example: pkg java.util, cls Map.Entry, name getKey gives kt maven jdk .
        // java/util/Map#Entry#getKey(). and a top-level function with cls null skips the class
        // part.
        val desc = buildString {
            append(pkg.replace('.', '/')).append('/')
            if (cls != null) append(cls.replace('.', '#')).append('#')
            append(if (name == "<init>") "`<init>`" else name.replace(' ', '_'))
            append("().")
        }
        return "kt maven $lib . $desc"
    }

    // Like libTarget, but a non-JDK, non-stdlib symbol goes to the `codegen` package instead of `deps`.
    private fun codegenTarget(pkg: String, cls: String?, name: String): String =
        libTarget(pkg, cls, name).replace("kt maven deps .", "kt maven codegen .")

    /**
     * Turns a resolved call target into a symbol string, or null when the target is not a
     * function, has no name, or comes from an origin not handled below.
     */
    internal fun symbolOf(analysis: KaSession, root: Path, sym: KaSymbol, defs: MutableMap<String, String>): String? = with(analysis) {
        // A fake override, such as an inherited member seen through a subclass, is mapped back to
        // the declaration it copies, so calls through subclasses share one symbol.
        val funcSymbol = ((sym as? KaCallableSymbol)?.fakeOverrideOriginal ?: sym) as? KaFunctionSymbol ?: return null
        val name = if (funcSymbol is KaConstructorSymbol) "<init>" else funcSymbol.callableId?.callableName?.asString() ?: return null
        return when (funcSymbol.origin) {
            KaSymbolOrigin.SOURCE, KaSymbolOrigin.JAVA_SOURCE -> {
                val psi = funcSymbol.psi ?: return null
                // A source file with no virtual file path counts as inside the tree here; only a
                // path that is present and outside the root goes to the codegen package.
                val inTree = psi.containingFile?.virtualFile?.path?.let { Paths.get(it).startsWith(root) } != false
                if (!inTree) {
                    if (funcSymbol is KaConstructorSymbol) {
                        val cid = funcSymbol.containingClassId ?: return null
                        codegenTarget(cid.packageFqName.asString(), cid.relativeClassName.asString(), "<init>")
                    } else {
                        val cid = funcSymbol.callableId ?: return null
                        codegenTarget(cid.packageName.asString(), cid.className?.asString(), name)
                    }
                } else repoTarget(root, psi, name, defs)
            }
            // Members generated by the compiler for source classes all share the kotlin.generated
            // package with no class, so they are told apart only by name.
            KaSymbolOrigin.SOURCE_MEMBER_GENERATED -> libTarget("kotlin.generated", null, name)
            // A constructor reached through a typealias points at the class it expands to, with
            // the D line only when that class is declared in the tree.
            KaSymbolOrigin.TYPEALIASED_CONSTRUCTOR -> {
                val cid = (funcSymbol as? KaConstructorSymbol)?.containingClassId ?: return null
                val psi = funcSymbol.psi
                val inTree = psi?.containingFile?.virtualFile?.path?.let { Paths.get(it).startsWith(root) } == true
                if (psi != null && inTree) repoTarget(root, psi, "<init>", defs)
                else libTarget(cid.packageFqName.asString(), cid.relativeClassName.asString(), "<init>")
            }
            // Library and SAM-constructor calls never produce D lines, only symbols named after
            // the containing class or callable id.
            KaSymbolOrigin.LIBRARY, KaSymbolOrigin.JAVA_LIBRARY, KaSymbolOrigin.SAM_CONSTRUCTOR ->
                if (funcSymbol is KaConstructorSymbol) {
                    val cid = funcSymbol.containingClassId ?: return null
                    libTarget(cid.packageFqName.asString(), cid.relativeClassName.asString(), "<init>")
                } else {
                    val cid = funcSymbol.callableId ?: return null
                    libTarget(cid.packageName.asString(), cid.className?.asString(), name)
                }
            else -> null
        }
    }

    // SCIP package coordinate of a class symbol; in-repo source classes also record a D line.
    private fun KaSession.typeSymbol(root: Path, symbol: KaClassSymbol, defs: MutableMap<String, String>): String? {
        // A class without a class id gets no symbol, and neither do local classes, since the
        // analysis API gives them no class id.
        val cid = symbol.classId ?: return null
        val pkg = cid.packageFqName.asString()
        val prefix = (if (pkg.isEmpty()) "" else pkg.replace('.', '/') + "/")
        val desc = prefix + cid.relativeClassName.asString().replace('.', '#') + "#"
        val psi = symbol.psi
        // Null when the class has no PSI or its file has no path, which sends it to the library
        // branches below.
        val inTree = psi?.containingFile?.virtualFile?.path?.let { Paths.get(it).startsWith(root) }
        if (psi != null && inTree == true && (symbol.origin == KaSymbolOrigin.SOURCE || symbol.origin == KaSymbolOrigin.JAVA_SOURCE)) {
            val el = nameElement(psi) ?: return null
            val containing = el.containingFile ?: return null
            val path = rel(root, containing)
            val (line, column) = Lines(containing.viewProvider.contents).pos(el.textRange.startOffset)
            val sym = "kt maven repo . $desc"
            defs.putIfAbsent(sym, "D\t$path\t$line\t$column\t${column + el.textLength}\t$sym")
            return sym
        }
        // Java source nằm ngoài cây repo → gói `codegen`.
        if (psi?.containingFile?.virtualFile?.path?.let { Paths.get(it).startsWith(root) } == false &&
            symbol.origin == KaSymbolOrigin.JAVA_SOURCE) return "kt maven codegen . $desc"
        // Only java. and javax. count as JDK here, and a class from an empty package gets a
        // descriptor with no package prefix.
        val lib = when {
            pkg.startsWith("java.") || pkg.startsWith("javax.") -> "jdk"
            pkg == "kotlin" || pkg.startsWith("kotlin.") -> "kotlin-stdlib"
            else -> "deps"
        }
        return "kt maven $lib . $desc"
    }

    // Maps a functional type to its target: interfaces to their own symbol, function types, other
    // classes and type parameters to the stdlib kotlin/Function# symbol, error types to null.
    private fun KaSession.classify(root: Path, t0: KaType, defs: MutableMap<String, String>): String? {
        // A flexible type from Java is classified by its lower bound, and a definitely-non-null
        // type by the type it wraps, so platform and T & Any types resolve like their plain form.
        val t = if (t0 is KaFlexibleType) t0.lowerBound else t0
        return when (val type = if (t is KaDefinitelyNotNullType) t.original else t) {
            is KaErrorType -> null
            is KaFunctionType -> FUNCTION_TYPE
            is KaClassType -> {
                // Interfaces keep their own type symbol (SAM and fun interfaces land here), while
                // every other class kind collapses to FUNCTION_TYPE.
                val symbol = type.symbol as? KaClassSymbol ?: return null
                if (symbol.classKind != KaClassKind.INTERFACE) FUNCTION_TYPE
                else typeSymbol(root, symbol, defs)
            }
            is KaTypeParameterType -> FUNCTION_TYPE
            else -> null
        }
    }

    // Functional type that the expression `e` (after label/parentheses/annotation wrappers) is typed
    // against: the parameter it fills when it is a call argument, else its expected type, else its
    // own type. Null when the type cannot be classified.
    internal fun functionalTarget(analysis: KaSession, root: Path, e: KtExpression, defs: MutableMap<String, String>): String? = with(analysis) {
        // Climbs through labels, parentheses and annotations so that l@{ ... } or ({ ... }) is
        // matched against the argument slot the outermost wrapper occupies.
        var arg: KtExpression = e
        while (true) {
            val p = arg.parent
            if (p is KtLabeledExpression || p is KtParenthesizedExpression ||
                p is KtAnnotatedExpression
            ) {
                arg = p; continue
            }
            break
        }
        // Only a call argument takes the argument branch; anything else falls back to the expected
        // type and then the expression's own type.
        val va = arg.parent as? KtValueArgument
        if (va != null) {
            // A parenthesized argument sits in a KtValueArgumentList under the call, while a
            // trailing lambda argument is a direct child of the call, so both parents are tried.
            val call = ((va.parent as? KtValueArgumentList)?.parent ?: va.parent) as? KtCallElement ?: return null
            val info = try { call.resolveToCall() } catch (_: Exception) { return null }
            val fc = (info as? KaSuccessCallInfo)?.call as? KaFunctionCall<*> ?: return null
            val fsig = fc.signature
            // For a SAM constructor call such as Runnable { }, the lambda's type is the
            // constructor's return type, the interface itself.
            if (fsig.symbol is KaSamConstructorSymbol) {
                return classify(root, fsig.returnType, defs)
            }
            // Mapping is keyed by the outermost wrapper found above, not by the lambda itself, so
            // a missing entry returns null.
            val sig = fc.valueArgumentMapping[arg] ?: return null
            // For a vararg parameter the classified type is the element type: the first type
            // argument of kotlin.Array, FUNCTION_TYPE for primitive arrays, else the parameter
            // type as it stands.
            if (sig.symbol.isVararg) {
                val elem = (sig.returnType as? KaClassType)?.classId?.asSingleFqName()?.asString()
                if (elem == "kotlin.Array") return (sig.returnType as KaClassType).typeArguments.firstOrNull()?.type?.let { classify(root, it, defs) }
                if (elem != null && elem.startsWith("kotlin.") && elem.endsWith("Array")) {
                    return FUNCTION_TYPE // primitive arrays (IntArray, …)
                }
                return classify(root, sig.returnType, defs)
            }
            return classify(root, sig.returnType, defs)
        }
        // Outside an argument position, for instance a lambda assigned to a typed property, the
        // expected type decides; only with none does the lambda's own inferred type count.
        arg.expectedType?.let { return classify(root, it, defs) }
        return classify(root, e.expressionType ?: return null, defs)
    }

    /**
     * Binary operators recorded as calls; assignment, equality, identity, && and || and ?: are
     * left out, so those sites are neither counted nor resolved.
     */
    internal val OPERATOR_TOKENS = setOf("+", "-", "*", "/", "%", "..", "..<", "<", ">", "<=", ">=",
        "in", "!in", "+=", "-=", "*=", "/=", "%=")

    /**
     * Kotlin visitor: calls and operator uses add to the shared calls and resolved counters and
     * produce T lines, lambdas add T lines typed by functionalTarget, and every line goes to
     * local, which its caller merges.
     */
    private class IndexFileVisitor(
        private val stats: Stats,
        private val lines: Lines,
        private val path: String,
        private val calls: Ref.IntRef,
        private val session: KaSession,
        private val root: Path,
        private val defs: MutableMap<String, String>,
        private val resolved: Ref.IntRef,
        private val local: MutableList<String>
    ) : KtTreeVisitorVoid() {
        override fun visitCallExpression(expression: KtCallExpression) {
            // Children are visited first, so calls nested in arguments are recorded before the
            // enclosing call; line order does not matter, since run sorts everything.
            super.visitCallExpression(expression)
            // A call with no callee expression is anchored on the whole call.
            record(expression.calleeExpression ?: expression, expression)
        }

        override fun visitBinaryExpression(expression: KtBinaryExpression) {
            super.visitBinaryExpression(expression)
            // The T line is anchored on the operator token, for example the + in a + b, while
            // resolution runs on the whole binary expression.
            if (expression.operationReference.text in OPERATOR_TOKENS) record(expression.operationReference, expression)
        }

        // Every lambda is counted, and only those with a classifiable target also count as typed
        // and add a T line anchored at the lambda's start.
        override fun visitLambdaExpression(lambdaExpression: KtLambdaExpression) {
            super.visitLambdaExpression(lambdaExpression)
            stats.functionals.incrementAndGet()
            val target = try {
                functionalTarget(session, root, lambdaExpression, defs)
            } catch (_: Exception) {
                null
            } ?: return
            stats.functionalsTyped.incrementAndGet()
            local.add(line(lambdaExpression, target))
        }

        // Counts a call site and emits a T line when its callee resolves.
        private fun record(anchor: PsiElement, call: KtElement) {
            // The call is counted before resolution, so a failing or unresolved call still lowers
            // the resolved percentage.
            calls.element++
            val target = try {
                // A failed resolution, a call that is not a function call, or a symbol that
                // symbolOf cannot map all leave target null; an exception from resolution is
                // treated the same way.
                with(session) {
                    ((call.resolveToCall() as? KaSuccessCallInfo)?.call as? KaFunctionCall<*>)
                        ?.let { symbolOf(session, root, it.signature.symbol, defs) }
                }
            } catch (_: Exception) {
                null
            }
            // Unresolved entries carry a 1-based line, unlike the 0-based lines of the index
            // output, and the call text is flattened onto one line.
            if (target == null) {
                stats.unresolved?.add("$path:${lines.pos(call.textRange.startOffset).first + 1}: ${call.text.replace('\n', ' ')}")
                return
            }
            resolved.element++
            local.add(line(anchor, target))
        }

        // Builds a T line: path, 0-based line, start and end column of the anchor, and symbol; the
        // end column assumes the anchor stays on one line.
        private fun line(el: PsiElement, sym: String): String {
            val (line, column) = lines.pos(el.textRange.startOffset)
            return "T\t$path\t$line\t$column\t${column + el.textLength}\t$sym"
        }
    }

    /**
     * Java visitor: only calls and constructor invocations that resolve to a Kotlin declaration in
     * the tree produce T lines, each counted as a Java-to-Kotlin reference.
     */
    private class JavaIndexFileVisitor(
        private val root: Path,
        private val defs: MutableMap<String, String>,
        private val lines: Lines,
        private val local: MutableList<String>,
        private val path: String,
        private val stats: Stats
    ) : JavaRecursiveElementVisitor() {
        override fun visitMethodCallExpression(expression: PsiMethodCallExpression) {
            super.visitMethodCallExpression(expression)
            // Calls that do not resolve are skipped without being counted, unlike the Kotlin side,
            // which counts every call site.
            val method = expression.resolveMethod() ?: return
            val name = expression.methodExpression.referenceName ?: return
            record(expression.methodExpression.referenceNameElement ?: expression, method, name)
        }

        /**
         * The T line for new is anchored on the class reference, or on the whole expression when
         * there is none.
         */
        override fun visitNewExpression(expression: PsiNewExpression) {
            super.visitNewExpression(expression)
            val ctor = expression.resolveConstructor() ?: return
            record(expression.classReference ?: expression, ctor, "<init>")
        }

        // Emits a T line when a Java call lands on a Kotlin declaration of the repo.
        private fun record(anchor: PsiElement, target: PsiElement, name: String) {
            // Navigation leads from the Java-visible element to its Kotlin source, and any target
            // whose navigation element is not Kotlin PSI is ignored.
            val origin = target.navigationElement as? KtElement ?: return
            // Kotlin constructors are always named <init>, whatever name Java used at the site.
            val sym = repoTarget(root, origin, if (isCtor(origin)) "<init>" else name, defs) ?: return
            stats.javaToKotlin.incrementAndGet()
            val (line, column) = lines.pos(anchor.textRange.startOffset)
            local.add("T\t$path\t$line\t$column\t${column + anchor.textLength}\t$sym")
        }
    }

    /**
     * Indexes one file into out; Kotlin lines are collected in a local list and merged only once
     * the whole visit succeeds, so a file that throws leaves out unchanged.
     */
    private fun indexFile(root: Path, f: PsiFile, out: MutableCollection<String>, defs: MutableMap<String, String>, stats: Stats) {
        val path = rel(root, f)
        when (f) {
            is KtFile -> {
                val lines = Lines(f.viewProvider.contents)
                val local = ArrayList<String>()
                // Per-file call counters, added to the shared Stats only after the visit finishes.
                val calls = Ref.IntRef()
                val resolved = Ref.IntRef()
                // Lambda counts and misses also go to a Stats of this file's own.
                val own = Stats()
                // All resolution for the file runs inside one analyze block on the file, and the
                // visitor receives the session as this.
                analyze(f) {
                    f.accept(KotlinIndexVisitor(own, lines, path, calls, this, root, defs, resolved, local))
                }
                out.addAll(local)
                stats.ktFiles.incrementAndGet()
                stats.calls.addAndGet(calls.element); stats.resolved.addAndGet(resolved.element)
                stats.functionals.addAndGet(own.functionals.get()); stats.functionalsTyped.addAndGet(own.functionalsTyped.get())
                // Per-file misses are copied only when both the file's Stats and the shared Stats
                // collect them, which happens when the environment variable is set.
                own.unresolved?.let { stats.unresolved?.addAll(it) }
            }
            is PsiJavaFile -> {
                // Java files update stats directly through the visitor and add no file or call
                // counts.
                val lines = Lines(f.viewProvider.contents)
                val local = ArrayList<String>()
                f.accept(IndexVisitor(root, defs, lines, local, path, stats))
                out.addAll(local)
            }
        }
    }

    /**
     * True for both primary and secondary Kotlin constructors.
     */
    private fun isCtor(psi: PsiElement): Boolean =
        psi is KtConstructor<*>

    /**
     * Converts character offsets of one text into line positions, with all line starts computed
     * once up front.
     */
    class Lines(private val text: CharSequence) {
        // Offset of each line start: 0 first, then the position after each newline; for example
        // "ab\ncd" gives [0, 3].
        private val starts: IntArray = run {
            val s = ArrayList<Int>().apply { add(0) }
            for (i in 0 until text.length) if (text[i] == '\n') s.add(i + 1)
            s.toIntArray()
        }
        // Returns the 0-based line, the column in characters and the column as a count of UTF-8
        // bytes of the line's prefix; the callers here use only the first two.
        fun pos(offset: Int): Triple<Int, Int, Int> {
            var lo = 0; var hi = starts.size - 1
            while (lo < hi) { val mid = (lo + hi + 1) / 2; if (starts[mid] <= offset) lo = mid else hi = mid - 1 }
            return Triple(lo, offset - starts[lo], text.subSequence(starts[lo], offset).toString().toByteArray().size)
        }
    }
}
