package bradalia.jdt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jooq.Asterisk;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.QualifiedAsterisk;
import org.jooq.Select;
import org.jooq.SelectFieldOrAsterisk;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.QOM;
import org.jooq.util.xml.jaxb.Column;
import org.jooq.util.xml.jaxb.InformationSchema;
import org.jooq.util.xml.jaxb.View;

/**
 * Suy kiểu cột của view cho codegen jOOQ: interpreter để cột view chỉ trỏ tới một
 * cột bảng là {@code other}, và view {@code SELECT *} không có cột nào. Lớp này
 * parse lại view_definition, tìm cột nguồn trong chính InformationSchema và điền
 * kiểu / thêm cột.
 */
final class ViewTypes {

    /** Một cột đầu ra của select: tên và cột nguồn trong is (null nếu không suy được). */
    private record Out(String name, Column src) { }

    /** Một bảng trong FROM: tên để qualify (alias hoặc tên bảng) và các cột (null nếu chưa biết). */
    private record Scope(String alias, List<Out> cols) { }

    /**
     * Static utility; never instantiated.
     */
    private ViewTypes() {
    }

    /** Điền kiểu cột view trong is (tại chỗ); không bao giờ ném lỗi. */
    static void infer(InformationSchema is, DSLContext ctx) {
        try {
            // parse mỗi view một lần; view không parse được thì giữ nguyên
            Map<View, Select<?>> parsed = new LinkedHashMap<>();
            for (View v : is.getViews()) {
                try {
                    Select<?> s = ctx.parser().parseSelect(v.getViewDefinition());
                    if (s != null) parsed.put(v, s); // definition rỗng → null
                } catch (RuntimeException e) { /* bỏ view này */ }
            }
            // A pass only changes a column from other to a real type, or gives a star view its
            // columns once, so the loop ends; a view over a view resolves in a later pass.
            boolean changed = true;
            while (changed) {
                changed = false;
                for (Map.Entry<View, Select<?>> e : parsed.entrySet()) {
                    try {
                        if (fill(is, e.getKey(), e.getValue())) changed = true;
                    } catch (RuntimeException ex) { /* view này giữ nguyên, các view khác vẫn chạy */ }
                }
            }
        } catch (RuntimeException e) {
            // Runs outside the try around GenerationTool: a failure here keeps the types that the
            // interpreter gave rather than losing the whole jOOQ step.
        }
    }

    /** Một lượt cho một view; trả về true nếu is đã đổi. */
    private static boolean fill(InformationSchema is, View v, Select<?> s) {
        List<Out> out = outputs(is, s);
        if (out == null) return false; // còn `*` chưa mở được — thử lại lượt sau
        List<Column> cols = new ArrayList<>();
        for (Column c : is.getColumns())
            if (Objects.equals(c.getTableSchema(), v.getTableSchema())
                    && Objects.equals(c.getTableName(), v.getTableName()))
                cols.add(c);
        boolean changed = false;
        // view SELECT * không có cột: thêm cột theo thứ tự của select
        if (cols.isEmpty()) {
            for (int i = 0; i < out.size(); i++) {
                Column c = new Column();
                c.setTableSchema(v.getTableSchema());
                c.setTableName(v.getTableName());
                c.setColumnName(out.get(i).name());
                c.setDataType("other");
                c.setOrdinalPosition(i + 1);
                is.getColumns().add(c);
                cols.add(c);
                changed = true;
            }
        }
        // A CREATE VIEW v (a, b) column list is not in the definition, so view columns and select
        // fields are matched by position, not by name.
        cols.sort(Comparator.comparing(Column::getOrdinalPosition, Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < Math.min(cols.size(), out.size()); i++) {
            Column c = cols.get(i), src = out.get(i).src();
            if (src == null || !"other".equalsIgnoreCase(c.getDataType())) continue;
            if (src.getDataType() == null || "other".equalsIgnoreCase(src.getDataType())) continue;
            c.setDataType(src.getDataType());
            c.setCharacterMaximumLength(src.getCharacterMaximumLength());
            c.setNumericPrecision(src.getNumericPrecision());
            c.setNumericScale(src.getNumericScale());
            changed = true;
        }
        return changed;
    }

    /** Các cột đầu ra của select theo vị trí, hoặc null nếu có `*` chưa mở được. */
    private static List<Out> outputs(InformationSchema is, Select<?> s) {
        List<Scope> scope = new ArrayList<>();
        for (Table<?> t : s.$from()) scope(is, t, scope);
        List<Out> out = new ArrayList<>();
        for (SelectFieldOrAsterisk f : s.$select()) {
            if (f instanceof Asterisk) {
                // `*`: mọi cột của mọi bảng trong FROM, theo thứ tự
                if (scope.isEmpty()) return null;
                for (Scope sc : scope) {
                    if (sc.cols() == null) return null;
                    out.addAll(sc.cols());
                }
            } else if (f instanceof QualifiedAsterisk qa) {
                Scope sc = find(scope, qa.$table().getQualifiedName().last());
                if (sc == null || sc.cols() == null) return null;
                out.addAll(sc.cols());
            } else if (f instanceof Field<?> field) {
                out.add(new Out(field.getName(), column(scope, field)));
            } else {
                return null;
            }
        }
        return out;
    }

    /** Thêm bảng t của FROM vào scope, qua join, alias và bảng dẫn xuất. */
    private static void scope(InformationSchema is, Table<?> t, List<Scope> scope) {
        if (t instanceof QOM.JoinTable<?, ?> j) {
            scope(is, j.$table1(), scope);
            scope(is, j.$table2(), scope);
        } else if (t instanceof QOM.TableAlias<?> a) {
            scope.add(new Scope(a.$alias().last(), columns(is, a.$table())));
        } else {
            // A table whose columns are unknown still takes its place, so a star over it waits
            // for a later pass while the other fields resolve now.
            scope.add(new Scope(t.getQualifiedName().last(), columns(is, t)));
        }
    }

    /** Cột của một bảng trong FROM: bảng dẫn xuất theo select của nó, bảng/view theo is. */
    private static List<Out> columns(InformationSchema is, Table<?> t) {
        if (t instanceof QOM.DerivedTable<?> d) return outputs(is, d.$arg1());
        Name n = t.getQualifiedName();
        String schema = n.parts().length > 1 ? n.parts()[n.parts().length - 2].last() : null;
        // MySQL và H2 viết tên khác hoa thường — so không phân biệt
        List<Column> hit = new ArrayList<>();
        for (Column c : is.getColumns()) {
            if (c.getTableName() == null || !c.getTableName().equalsIgnoreCase(n.last())) continue;
            if (schema != null && !schema.equalsIgnoreCase(c.getTableSchema())) continue;
            // Without a schema qualifier, the first schema that has the table wins and others are
            // not mixed in.
            if (!hit.isEmpty() && !Objects.equals(hit.get(0).getTableSchema(), c.getTableSchema())) continue;
            hit.add(c);
        }
        // bảng không có cột (view * chưa mở, hoặc không có trong is) → chưa biết
        if (hit.isEmpty()) return null;
        hit.sort(Comparator.comparing(Column::getOrdinalPosition, Comparator.nullsLast(Comparator.naturalOrder())));
        List<Out> out = new ArrayList<>();
        for (Column c : hit) out.add(new Out(c.getColumnName(), c));
        return out;
    }

    /** Cột nguồn của field (qua alias): `col` hoặc `t.col`; null nếu là biểu thức/không thấy. */
    private static Column column(List<Scope> scope, Field<?> f) {
        if (f instanceof QOM.FieldAlias<?> a) f = a.$field();
        // The parser has no meta for view definitions, so a plain column reference comes back as a
        // TableField; any other field is an expression and keeps its type.
        if (!(f instanceof TableField<?, ?>)) return null;
        Name n = f.getQualifiedName();
        String col = n.last();
        if (n.parts().length > 1) {
            Out o = out(find(scope, n.parts()[n.parts().length - 2].last()), col);
            return o == null ? null : o.src();
        }
        for (Scope sc : scope) {
            Out o = out(sc, col);
            if (o != null) return o.src();
        }
        return null;
    }

    /** Bảng trong scope theo alias, không phân biệt hoa thường. */
    private static Scope find(List<Scope> scope, String alias) {
        for (Scope sc : scope)
            if (sc.alias().equalsIgnoreCase(alias)) return sc;
        return null;
    }

    /** Cột theo tên trong một bảng của scope (null nếu bảng hoặc cột không biết). */
    private static Out out(Scope sc, String col) {
        if (sc == null || sc.cols() == null) return null;
        for (Out o : sc.cols())
            if (o.name().equalsIgnoreCase(col)) return o;
        return null;
    }
}
