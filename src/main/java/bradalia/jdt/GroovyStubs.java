package bradalia.jdt;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.tools.javac.JavaStubCompilationUnit;

/**
 * Stub Java của các lớp Groovy trong cây: Java gọi lớp Groovy bind qua stub trên sourcepath JDT.
 * Stub do chính bộ sinh stub của Groovy ghi ra, theo package (`com/ex/Greeter.java`).
 */
final class GroovyStubs {
    private GroovyStubs() {}

    record Result(Path root, int files, int failed) {}

    /** null nếu cây không có file Groovy. Lỗi 1 file không làm mất stub của file khác. */
    static Result run(Path tree, Path outDir) throws IOException {
        List<Path> sources = groovyFiles(tree);
        if (sources.isEmpty()) return null;
        Files.createDirectories(outDir);
        CompilerConfiguration cfg = new CompilerConfiguration();
        cfg.setSourceEncoding("UTF-8");
        int failed = 0;
        try (GroovyClassLoader gcl = new GroovyClassLoader(GroovyStubs.class.getClassLoader(), cfg)) {
            JavaStubCompilationUnit cu = new JavaStubCompilationUnit(cfg, gcl, outDir.toFile());
            // One compilation unit fails whole on a syntax error or on two classes of the same
            // name, so each file is parsed alone first and only the clean ones are added.
            Set<String> names = new HashSet<>();
            for (Path p : sources) {
                try {
                    ModuleNode m = GroovyJava.parse(cfg, gcl, p);
                    boolean dup = false;
                    for (ClassNode c : m.getClasses()) dup |= names.contains(c.getName());
                    // lớp trùng tên: file đến trước giữ stub, file sau tính là lỗi
                    if (dup) {
                        failed++;
                        continue;
                    }
                    for (ClassNode c : m.getClasses()) names.add(c.getName());
                } catch (Exception | LinkageError | StackOverflowError e) {
                    failed++;
                    continue;
                }
                cu.addSource(p.toFile());
            }
            // Unresolved types do not fail the unit; the stub keeps the name as written.
            cu.compile();
        }
        return new Result(outDir, sources.size(), failed);
    }

    /** File .groovy sản phẩm, sắp xếp: bỏ test, buildSrc, build-logic, gradle/plugins như Kotlin. */
    static List<Path> groovyFiles(Path tree) throws IOException {
        List<Path> out = new ArrayList<>();
        for (String rel : KotlinBridge.files(tree, GroovyStubs::production)) out.add(tree.resolve(rel));
        return out;
    }

    private static boolean production(String rel) {
        if (!rel.endsWith(".groovy") || SourceTree.excluded(rel)) return false;
        // The same build-logic and test markers KotlinBridge.production drops for .kt.
        String p = "/" + rel;
        for (String x : new String[] {"/test/groovy/", "/buildSrc/", "/build-logic/", "/gradle/plugins/"})
            if (p.contains(x)) return false;
        return true;
    }
}
