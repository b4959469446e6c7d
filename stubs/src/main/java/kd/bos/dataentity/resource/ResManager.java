// Stand-in for the host platform: multi-language resources; gives the default text, formatted with the arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(kd.bos.lang.Lang lang, String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }

    /** No resource files here: the text of a resource known only by id is its id. */
    public static String getKDString(String resourceId, String project, Object... args) {
        return resourceId;
    }

    /** The default text in the current language. */
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
