// Stand-in for the host platform: multi-language resources; gives the default text, formatted with the arguments; a text known only by id comes from "<project>.properties" on the class path.
package kd.bos.dataentity.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(kd.bos.lang.Lang lang, String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }

    /** The text of a resource known only by id, read from "<project>.properties" (UTF-8) on the class path; the id when it has none. */
    public static String getKDString(String resourceId, String project, Object... args) {
        Properties texts = new Properties();
        try (InputStream in = ResManager.class.getResourceAsStream("/" + project + ".properties")) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return loadKDString(texts.getProperty(resourceId, resourceId), resourceId, project, args);
    }

    /** The default text in the current language. */
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
