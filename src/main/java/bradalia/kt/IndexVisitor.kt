/*
 * Walks Java syntax trees and records each method or constructor call that resolves to a Kotlin
 * declaration. Both visit overrides feed into emit, which maps the call to a target, adds an R
 * record and a J record to the shared local list, and bumps the counter.
 */
package bradalia.kt

import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNewExpression
import org.jetbrains.kotlin.asJava.elements.KtLightElement
import java.nio.file.Path

class IndexVisitor(
    private val root: Path,
    private val defs: MutableMap<String, String>,
    private val lines: KotlinPhase.Lines,
    private val local: ArrayList<String>,
    private val path: String,
    private val stats: KotlinPhase.Stats,
) : JavaRecursiveElementVisitor() {

    /** Records a reference from Java code to a Kotlin-declared method or constructor. */
    fun emit(at: PsiElement?, m: PsiMethod?) {
        if (at == null || m == null) return
        val light = m as? KtLightElement<*, *> ?: return
        // If the light method has no Kotlin origin of its own, the containing class's origin is
        // used instead.
        val origin = light.kotlinOrigin ?: (m.containingClass as? KtLightElement<*, *>)?.kotlinOrigin ?: return
        val name = if (m.isConstructor) "<init>" else m.name
        val target = KotlinPhase.repoTarget(root, origin, name, defs) ?: return
        val (line, col, bytes) = lines.pos(at.textRange.startOffset)
        // The end column is the start column plus the name's length.
        val end = col + at.textLength
        local.add("R\t${path}\t$line\t$col\t$end\t$target")
        local.add("J\t${path}\t$line\t$col\t$bytes")
        stats.javaToKotlin.incrementAndGet()
    }

    override fun visitMethodCallExpression(e: PsiMethodCallExpression) {
        // Children are visited first, so records for calls nested in the arguments come before
        // this call's records.
        super.visitMethodCallExpression(e)
        // A failed resolution becomes null, which emit skips.
        emit(e.methodExpression.referenceNameElement, runCatching { e.resolveMethod() }.getOrNull())
    }

    override fun visitNewExpression(e: PsiNewExpression) {
        super.visitNewExpression(e)
        emit(e.classReference?.referenceNameElement, runCatching { e.resolveConstructor() }.getOrNull())
    }
}
