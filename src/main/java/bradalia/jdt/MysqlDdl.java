/*
 * Rewrites MySQL ALTER or CREATE TABLE statements into a narrower form, and returns any other
 * statement unchanged. normalize passes the text through a fixed sequence of string rewrites, each
 * working on the previous one's output. Generated-column expressions and FIRST/AFTER position
 * clauses are removed first, so the later patterns cannot match inside that removed text. Column
 * names after RENAME, MODIFY and CHANGE are then rewritten, and double-quoted literals in ENUM/SET
 * lists and DEFAULT clauses become single-quoted. Last, unnamed UNIQUE keys get CONSTRAINT names.
 * The helpers close, quote and the Pattern constants hold no state, so every call works only on
 * its argument.
 */
package bradalia.jdt;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MysqlDdl {
    private MysqlDdl() { }

    /**
     * Leading "--" comment lines are skipped, so a statement that starts with a comment still
     * counts as table DDL; matching ignores case.
     */
    private static final Pattern TABLE_DDL = Pattern.compile(
            "(?is)^(?:\\s*--[^\\n]*\\n)*\\s*(?:alter|create)\\s+table\\b");
    private static final String IDENT = "(?:`[^`]+`|\\w+)";

    private static final Pattern GENERATED =
            Pattern.compile("(?i)\\s+generated\\s+always\\s+as\\s*\\(");
    private static final Pattern STORAGE = Pattern.compile("(?i)^\\s*(?:virtual|stored)\\b");
    /**
     * The position clause matches only when a comma, semicolon, closing parenthesis or the end of
     * text follows it. Group 1 is the token before it, so "add c int after b," becomes "add c
     * int,".
     */
    private static final Pattern POSITION = Pattern.compile("(?i)(\\S+)(\\s+)("
            + "first|after\\s+(?:`[^`]+`|\\w+))(?=\\s*(?:,|;|\\)|$))");
    /**
     * After these tokens, FIRST or AFTER is taken as a name rather than a position, so "drop
     * first," is kept as written.
     */
    private static final Set<String> NOT_BEFORE_POSITION = Set.of(
            "column", "add", "drop", "modify", "change", "rename", "to", "as", ",", "(");
    /**
     * "rename t2" becomes "rename to t2". The lookahead leaves RENAME
     * TO/AS/COLUMN/INDEX/KEY/CONSTRAINT alone.
     */
    private static final Pattern RENAME = Pattern.compile("(?i)\\brename\\s+(?!to\\b|as\\b|column\\b|index\\b|key\\b|constraint\\b)((?:`[^`]+`|\\w+))");
    /**
     * Only a bare word matches as the name, so an already backquoted name is not quoted twice.
     */
    private static final Pattern MODIFY = Pattern.compile("(?i)\\bmodify(\\s+column(?=\\s))?\\s+(?!column\\b)(\\w+)\\b");
    /**
     * The old name may already be backquoted, but the new one must be a bare word: "change a b
     * int" becomes "change `a` `b` int".
     */
    private static final Pattern CHANGE = Pattern.compile(
            "(?i)\\bchange(\\s+column(?=\\s))?\\s+(?!column\\b)(\\w+|`[^`]+`)\\s+(\\w+)\\b");
    private static final Pattern ENUM = Pattern.compile("(?i)\\b(?:enum|set)\\s*\\(");
    /**
     * Backslash escapes may appear inside the quotes, and embedded single quotes are doubled, so
     * default "it's" becomes default 'it''s'.
     */
    private static final Pattern DEFAULT_DQ = Pattern.compile("(?i)(\\bdefault\\s+)\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern DQ = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern UNIQUE = Pattern.compile(
            "(?i)\\bunique(?:\\s+(?:key|index))?\\s*\\(\\s*((?:`[^`]+`|\\w+))");
    /**
     * Both patterns end in $, so they test only the text just before a UNIQUE match.
     */
    private static final Pattern NAMED_BEFORE = Pattern.compile(
            "(?i)\\bconstraint\\s+(?:`[^`]+`|\\w+)\\s*$");
    private static final Pattern ADD_BEFORE = Pattern.compile("(?i)(?:[,(]|\\badd)\\s*$");

    static String normalize(String stmt) {
        if (!TABLE_DDL.matcher(stmt).find()) {
            return stmt;
        }
        String s = stripGenerated(stmt);
        s = stripPositions(s);
        s = RENAME.matcher(s).replaceAll("rename to $1");
        s = MODIFY.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "modify" + (m.group(1) == null ? "" : m.group(1)) + " `" + m.group(2) + "`"));
        s = CHANGE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "change" + (m.group(1) == null ? "" : m.group(1)) + " " + quote(m.group(2))
                        + " `" + m.group(3) + "`"));
        s = singleQuoteEnums(s);
        s = DEFAULT_DQ.matcher(s)
                .replaceAll(m -> Matcher.quoteReplacement(
                        m.group(1) + "'" + m.group(2).replace("'", "''") + "'"));
        return nameUniques(s);
    }

    private static String nameUniques(String s) {
        Matcher m = UNIQUE.matcher(s);
        StringBuilder b = new StringBuilder();
        Set<String> names = new HashSet<>();
        while (m.find()) {
            // Only up to 200 characters before the match are inspected.
            String before = s.substring(Math.max(0, m.start() - 200), m.start());
            // A UNIQUE that already follows CONSTRAINT name, or that does not follow a comma, an
            // opening parenthesis or ADD, keeps its text; the rest are named after their first
            // column; a name already given in this statement gets a suffix (`a`, `a_2`, ...).
            boolean unnamed = !NAMED_BEFORE.matcher(before).find()
                    && ADD_BEFORE.matcher(before).find();
            String name = quote(m.group(1));
            // names.add returns false for a name already used, so the suffix count starts at 2:
            // unique(a) followed by unique(a,b) yields `a` and `a_2`. Because of the
            // short-circuit, UNIQUEs that are left unnamed never register a name.
            for (int i = 2; unnamed && !names.add(name); i++)
                name = quote(m.group(1).replace("`", "") + "_" + i);
            // quoteReplacement makes any $ or backslash in the text literal.
            m.appendReplacement(b, Matcher.quoteReplacement(
                    unnamed ? "constraint " + name + " " + m.group() : m.group()));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static String quote(String id) {
        // Only the leading character is checked to decide whether the name is already backquoted.
        return id.startsWith("`") ? id : "`" + id + "`";
    }

    /**
     * Returns the index of the parenthesis that balances the one at open, or -1 if none does.
     * Quoted text, single or double, is skipped, and a backslash escapes the next character
     * inside it.
     */
    private static int close(String s, int open) {
        int depth = 0;
        // str holds the quote character of the open string, or 0 when outside one; depth counts
        // parentheses starting from open.
        char str = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str != 0) {
                if (c == '\\') { i++; }
                else if (c == str) { str = 0; }
            } else if (c == '\'' || c == '"') { str = c; }
            else if (c == '(') { depth++; }
            else if (c == ')' && --depth == 0) { return i; }
        }
        return -1;
    }

    private static String stripGenerated(String s) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        Matcher m = GENERATED.matcher(s);
        while (m.find(from)) {
            // m.end() - 1 is the opening parenthesis the pattern ends with.
            int end = close(s, m.end() - 1);
            if (end < 0) {
                // On an unbalanced expression the loop stops, and the rest of the text, this match
                // included, is kept as written.
                break;
            }
            // The whitespace before GENERATED, the expression and an optional VIRTUAL/STORED are
            // all dropped: "c int generated always as (a+1) stored," becomes "c int,".
            b.append(s, from, m.start());
            from = end + 1;
            Matcher st = STORAGE.matcher(s.substring(from));
            if (st.find()) {
                from += st.end();
            }
        }
        return b.append(s.substring(from)).toString();
    }

    private static String stripPositions(String s) {
        Matcher m = POSITION.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            // Locale.ROOT keeps the lowercasing the same under any default locale.
            String prev = m.group(1).toLowerCase(Locale.ROOT);
            if (NOT_BEFORE_POSITION.contains(prev)) {
                m.appendReplacement(b, Matcher.quoteReplacement(m.group()));
                continue;
            }
            // Only group 1 is kept, which drops the whitespace and the position clause.
            m.appendReplacement(b, Matcher.quoteReplacement(m.group(1)));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static String singleQuoteEnums(String s) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        Matcher m = ENUM.matcher(s);
        while (m.find(from)) {
            int end = close(s, m.end() - 1);
            if (end < 0) {
                break;
            }
            // Text up to and including the opening parenthesis is copied; only the list inside it
            // is rewritten.
            b.append(s, from, m.end());
            String inner = s.substring(m.end(), end);
            b.append(DQ.matcher(inner).replaceAll(
                    x -> Matcher.quoteReplacement("'" + x.group(1).replace("'", "''") + "'")));
            // from stops at the closing parenthesis, so it is copied with the following text.
            from = end;
        }
        return b.append(s.substring(from)).toString();
    }
}
