// Stand-in for the host platform: a plain KSQL translator. It checks that quotes and parentheses are balanced
// (else SqlTranslateException), then gives the statement with its whitespace folded and its type's comment header.
package kd.bos.ksql;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {
    public static String translate(String ksql, int dbType, FormatOptions options) throws SqlTranslateException {
        int depth = 0;
        boolean quoted = false;
        for (char c : ksql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                throw new SqlTranslateException("unexpected ')'");
            }
        }
        if (quoted || depth != 0) {
            throw new SqlTranslateException(quoted ? "unclosed quote" : "unclosed '('");
        }
        return "/*dialect*/ -- " + DbType.getName(dbType) + "\n" + ksql.trim().replaceAll("\\s+", " ");
    }
}
