/*
 * Collects gaps found during analysis, grouped by Kind, each kind with a sorted set of distinct
 * sample strings. Every method is synchronized on the instance, so concurrent threads can add
 * while another reads a count or a summary. reason() builds a short text summary and all() gives
 * one row per sample.
 */
package bradalia.jdt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Phan loai khoang trong phan tich, moi loai kem cac mau. */
final class Notes {
    /**
     * Each constant carries a human-readable label that reason() prints after the count.
     */
    enum Kind {
        MISSING_ARTIFACT("artifact kh" + "\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c"),
        SNAPSHOT("dependency SNAPSHOT ngo\u00e0i repo b\u1ecb b\u1ecf qua"),
        NO_VERSION("dependency kh\u00f4ng x\u00e1c \u0111\u1ecbnh \u0111\u01b0\u1ee3c phi\u00ean b\u1ea3n"),
        POM_ERROR("pom kh\u00f4ng d\u1ef1ng \u0111\u01b0\u1ee3c effective model"),
        GRADLE_UNREADABLE("khai b\u00e1o Gradle kh\u00f4ng \u0111\u1ecdc t\u0129nh \u0111\u01b0\u1ee3c"),
        NO_DEPS_INFO("module kh\u00f4ng c\u00f3 th\u00f4ng tin dependency"),
        FILE_ERROR("file Java l\u1ed7i khi ph\u00e2n t\u00edch"),
        BATCHED("module ph\u1ea3i chia l\u00f4 v\u00ec thi\u1ebfu heap"),
        KOTLIN("pha Kotlin kh\u00f4ng ch\u1ea1y tr\u1ecdn"),
        CODEGEN("m" + "ã sinh lúc build chưa dựng lại đủ");

        final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /**
     * A TreeMap with enum keys iterates in declaration order, and the TreeSet removes duplicate
     * samples and sorts them. A kind appears only after its first add.
     */
    private final Map<Kind, TreeSet<String>> items = new TreeMap<>();

    synchronized void add(Kind kind, String sample) {
        // Adding the same sample again leaves the count unchanged.
        items.computeIfAbsent(kind, k -> new TreeSet<>()).add(sample);
    }

    synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    synchronized int count(Kind kind) {
        TreeSet<String> s = items.get(kind);
        return s == null ? 0 : s.size();
    }

    synchronized String reason() {
        List<String> parts = new ArrayList<>();
        for (var e : items.entrySet()) {
            TreeSet<String> s = e.getValue();
            // Each part reads "<count> <label> (s1, s2, s3, …)". At most three samples are shown,
            // each passed through JooqCodegen.snippet with a limit of 240, and the ellipsis
            // appears only when there are more than three. With no items the result is "".
            StringBuilder b = new StringBuilder().append(s.size()).append(' ').append(e.getKey().label);
            List<String> sample = new ArrayList<>();
            for (String x : s) {
                if (sample.size() == 3) {
                    break;
                }
                sample.add(JooqCodegen.snippet(x, 240));
            }
            b.append(" (").append(String.join(", ", sample)).append(s.size() > 3 ? ", …)" : ")");
            parts.add(b.toString());
        }
        return String.join("; ", parts);
    }

    /** {kind, sample} listing. */
    synchronized List<String[]> all() {
        List<String[]> r = new ArrayList<>();
        // Rows are ordered by kind, then by sample, and the kind is given as the enum constant
        // name.
        items.forEach((k, s) -> s.forEach(x -> r.add(new String[] {k.name(), x})));
        return r;
    }
}
