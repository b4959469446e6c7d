// Stand-in for the host platform: the KSQL translator, doing no dialect translation. It checks that quotes and parentheses
// are balanced (else SqlTranslateException), then gives the statement under its type's comment header, with the whitespace
// outside quoted literals folded and the literals as they are.
package kd.bos.ksql;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {
    public static String translate(String ksql, int dbType, FormatOptions options) throws SqlTranslateException {
        int depth = 0;
        boolean quoted = false;
        StringBuilder folded = new StringBuilder();
        for (char c : ksql.trim().toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                throw new SqlTranslateException("unexpected ')'");
            }
            if (quoted || c == '\'' || !Character.isWhitespace(c)) {
                folded.append(c);
            } else if (folded.charAt(folded.length() - 1) != ' ') {
                folded.append(' ');
            }
        }
        if (quoted || depth != 0) {
            throw new SqlTranslateException(quoted ? "unclosed quote" : "unclosed '('");
        }
        return "/*dialect*/ -- " + DbType.getName(dbType) + "\n" + folded;
    }
}
