/*
 * Builds tab-separated reference records for one Kotlin file. It walks the PSI tree and resolves
 * named calls, infix calls, some operators, `for` iterators, property delegates, lambdas,
 * anonymous functions and callable references through the shared KaSession. Each resolved symbol
 * is turned into an id by KotlinPhase.symbolOf using the shared defs map, and the id is appended
 * to local as an "R" line. Every override calls super first, so nested expressions are recorded
 * before the expression that contains them. Only named calls that fail to resolve are reported
 * through miss, and they are counted in calls but not in resolved.
 */
package bradalia.kt

import com.intellij.psi.PsiElement
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.resolution.KaCall
import org.jetbrains.kotlin.analysis.api.resolution.KaCompoundAccessCall
import org.jetbrains.kotlin.analysis.api.resolution.KaErrorCallInfo
import org.jetbrains.kotlin.analysis.api.resolution.KaSingleCall
import org.jetbrains.kotlin.analysis.api.resolution.KaSuccessCallInfo
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbol
import org.jetbrains.kotlin.analysis.api.types.KaErrorType
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtArrayAccessExpression
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtForExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPrefixExpression
import org.jetbrains.kotlin.psi.KtPropertyDelegate
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid

/** Walks one file's tree and records the resolved references into [local]. */
internal class KotlinIndexVisitor(
    private val stats: KotlinPhase.Stats,
    private val lines: KotlinPhase.Lines,
    private val path: String,
    private val calls: Ref.IntRef,
    private val analysis: KaSession,
    private val root: Path,
    private val defs: MutableMap<String, String>,
    private val resolved: Ref.IntRef,
    private val local: ArrayList<String>,
) : KtTreeVisitorVoid() {

    /**
     * Records one failed resolution as "path:line:col, reason, snippet". The line is shifted to
     * 1-based and the snippet is the first line of the parent's text, cut to 100 characters.
     */
    fun miss(name: KtSimpleNameExpression, reason: String) {
        // Nothing is recorded unless the stats object carries an unresolved sink.
        val t = stats.unresolved ?: return
        val (startLine, col) = lines.pos(name.textRange.startOffset)
        t.add("$path:${startLine + 1}:$col\t$reason\t${name.parent?.text?.lineSequence()?.firstOrNull()?.take(100)}")
    }

    /**
     * Resolves the call around name and emits a reference on name alone. Every failure path calls
     * miss and returns before resolved is incremented, so calls minus resolved gives the number of
     * failures.
     */
    fun ref(name: KtSimpleNameExpression, call: KtElement) {
        // Counted before resolution, so calls that throw or fail are included.
        calls.element++
        val info = try {
            with(analysis) { call.resolveToCall() }
        } catch (e: Exception) {
            miss(name, "exception ${e.javaClass.simpleName}")
            return
        }
        // The when covers success, error and null results, and each branch either yields a KaCall
        // or returns.
        val kcall: KaCall = when (info) {
            is KaSuccessCallInfo -> info.call
            // A single candidate is taken even when resolution reported an error.
            is KaErrorCallInfo ->
                if (info.candidateCalls.size == 1)
                    info.candidateCalls.first()
                else {
                    // Zero or two-plus candidates are ambiguous, so no guess is made.
                    miss(name, "lỗi: ${info.candidateCalls.size} ứng viên")
                    return
                }
            null -> {
                miss(name, "không giải được")
                return
            }
        }
        // Calls that are not single calls, such as compound accesses, give a null single and so a
        // null sym, and they end at the check further down.
        val single = kcall as? KaSingleCall<*, *>
        // Receiver chưa giải được kiểu → để trống, đừng trúng bừa.
        if (single?.dispatchReceiver?.type is KaErrorType ||
            single?.extensionReceiver?.type is KaErrorType
        ) {
            miss(name, "receiver kiểu lỗi")
            return
        }
        val sym = single?.signature?.symbol
        // The trace fires only when the variable equals "path:line" with a 1-based line, for
        // example "src/A.kt:12".
        System.getenv("BRADALIA_KOTLIN_TRACE")?.let { tr ->
            val (l, c) = lines.pos(name.textRange.startOffset)
            if (tr == "$path:${l + 1}") {
                System.err.println(
                    "trace $path:${l + 1}:$c ${name.text}: " +
                        "call=${kcall.javaClass.simpleName} " +
                        "symbol=${sym?.callableId} origin=${sym?.origin} " +
                        "dispatch=${single?.dispatchReceiver?.type} extension=${single?.extensionReceiver?.type}"
                )
            }
        }
        if (sym == null) {
            miss(name, "không phải lời gọi hàm (${kcall.javaClass.simpleName})")
            return
        }
        // symbolOf returns null for symbols it cannot map, and that case is logged with the symbol
        // class and origin.
        val id = KotlinPhase.symbolOf(analysis, root, sym, defs)
        if (id == null) {
            miss(name, "symbol ${sym.javaClass.simpleName} origin ${sym.origin}")
            return
        }
        resolved.element++
        // Chỉ đánh dấu phần tên, không gồm receiver.
        val ref = name.getReferencedNameElement()
        val (line, startCol) = lines.pos(ref.textRange.startOffset)
        // Columns cover only the name token, so for a name at column 4 with length 3 the record is
        // "R, path, line, 4, 7, id". The line is kept as lines.pos returns it, without the +1 that
        // miss adds.
        local.add("R\t$path\t$line\t$startCol\t${startCol + ref.textLength}\t$id")
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        // Only simple-name callees are handled, so a call such as `f()()`, whose callee is itself
        // a call, is skipped.
        val nameExpression = expression.calleeExpression as? KtSimpleNameExpression ?: return
        ref(nameExpression, expression)
    }

    /**
     * Symbol của operator — null nếu receiver lỗi kiểu hoặc call không thuộc
     * loại đã biết. Với compound access, lấy symbol của phép toán.
     */
    fun operatorSymbol(c: KaCall): KaSymbol? =
        when (c) {
            is KaCompoundAccessCall ->
                c.compoundOperation.operationPartiallyAppliedSymbol.signature.symbol
            is KaSingleCall<*, *> ->
                if (
                    c.dispatchReceiver?.type is KaErrorType ||
                        c.extensionReceiver?.type is KaErrorType
                ) {
                    // Same error-receiver guard as in ref, so an operator on a badly typed
                    // receiver yields no reference.
                    null
                } else {
                    c.signature.symbol
                }
            else -> null
        }

    /**
     * Operator ngầm định: gắn tham chiếu vào token [at] đã viết trong code.
     */
    fun implicit(at: PsiElement?, c: KaCall?) {
        // Unlike ref, the implicit path drops failures silently and touches neither counter.
        at ?: return
        c ?: return
        val sym = operatorSymbol(c) ?: return
        val id = KotlinPhase.symbolOf(analysis, root, sym, defs) ?: return
        val (line, col) = lines.pos(at.textRange.startOffset)
        local.add("R\t$path\t$line\t$col\t${col + at.textLength}\t$id")
    }

    fun implicitOf(at: PsiElement?, e: KtElement) {
        val info =
            try {
                with(analysis) { e.resolveToCall() }
            } catch (_: Exception) {
                return
            }
        // Error results are ignored here, with no single-candidate fallback.
        implicit(at, (info as? KaSuccessCallInfo)?.call)
    }

    override fun visitArrayAccessExpression(expression: KtArrayAccessExpression) {
        super.visitArrayAccessExpression(expression)
        // The reference covers the bracket part `[...]`, which stands for the get or set operator.
        implicitOf(expression.indicesNode, expression)
    }

    override fun visitPrefixExpression(expression: KtPrefixExpression) {
        super.visitPrefixExpression(expression)
        val op = expression.operationReference.getReferencedNameElement()
        // Only unary minus and plus are linked, and other prefix operators such as `!` or `++`
        // produce nothing.
        if (op.text == "-" || op.text == "+") implicitOf(op, expression)
    }

    override fun visitForExpression(expression: KtForExpression) {
        super.visitForExpression(expression)
        val loop =
            try {
                with(analysis) { expression.resolveCall() }
            } catch (_: Exception) {
                null
            }
        // firstChild is the `for` keyword, which receives the iterator() call's symbol.
        implicit(expression.firstChild, loop?.iteratorCall)
    }

    /**
     * Delegate `by ...`: gắn getValue vào từ khóa `by`, setValue vào biểu
     * thức delegate.
     */
    override fun visitPropertyDelegate(delegate: KtPropertyDelegate) {
        super.visitPropertyDelegate(delegate)
        val call =
            try {
                with(analysis) { delegate.resolveCall() }
            } catch (_: Exception) {
                null
            } ?: return
        // getValue is attached to the `by` keyword.
        implicit(delegate.byKeywordNode.psi, call.valueGetterCall)
        // setValue is attached to the delegate expression, and a null setter call, as for a
        // read-only property, adds nothing.
        implicit(delegate.expression, call.valueSetterCall)
    }

    /** Lambda/hàm ẩn danh/callable ref: gắn đích kiểu hàm vào từng vị trí [at]. */
    fun functional(e: KtExpression, vararg at: PsiElement?) {
        // functionals counts every attempt and functionalsTyped counts those that resolved, so the
        // gap between them is the number of untyped ones.
        stats.functionals.incrementAndGet()
        val sym =
            try {
                KotlinPhase.functionalTarget(analysis, root, e, defs)
            } catch (_: Exception) {
                null
            } ?: return
        stats.functionalsTyped.incrementAndGet()
        // Positions are deduplicated by start offset. For a bare `::foo` the expression start and
        // the `::` token coincide, so one record is written.
        for (a in at.filterNotNull().distinctBy { it.textRange.startOffset }) {
            val (line, col) = lines.pos(a.textRange.startOffset)
            // Functional records span a single column (col to col + 1) rather than the whole
            // token.
            local.add("R\t$path\t$line\t$col\t${col + 1}\t$sym")
        }
    }

    override fun visitLambdaExpression(expression: KtLambdaExpression) {
        super.visitLambdaExpression(expression)
        functional(expression, expression)
    }

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        // Only anonymous functions are treated as functional values.
        if (function.nameIdentifier == null) functional(function, function)
    }

    override fun visitCallableReferenceExpression(expression: KtCallableReferenceExpression) {
        super.visitCallableReferenceExpression(expression)
        // Mark both the expression start and the `::` token.
        functional(expression, expression, expression.doubleColonTokenReference)
        // Besides the functional-type target, the referenced callable itself is linked on its
        // name.
        val name = expression.callableReference
        val id =
            try {
                with(analysis) { name.mainReference.resolveToSymbol() }
                    ?.let { KotlinPhase.symbolOf(analysis, root, it, defs) }
            } catch (_: Exception) {
                null
            } ?: return
        val ref = name.getReferencedNameElement()
        val (line, col) = lines.pos(ref.textRange.startOffset)
        local.add("R\t$path\t$line\t$col\t${col + ref.textLength}\t$id")
    }

    override fun visitBinaryExpression(expression: KtBinaryExpression) {
        super.visitBinaryExpression(expression)
        val op = expression.operationReference
        val tok = op.getReferencedNameElement().text
        // The first matching branch wins, and other binary tokens produce nothing.
        when {
            // Infix call `a bar b`: resolve như lời gọi hàm.
            tok.firstOrNull()?.let { Character.isJavaIdentifierStart(it) } == true &&
                op.getReferencedNameElement().text != "in" -> ref(op, expression)
            // Toán tử trong [KotlinPhase.OPERATOR_TOKENS] (kể cả `in`) → operator ngầm định.
            KotlinPhase.OPERATOR_TOKENS.contains(op.getReferencedNameElement().text) ->
                implicitOf(op.getReferencedNameElement(), expression)
        }
    }
}
