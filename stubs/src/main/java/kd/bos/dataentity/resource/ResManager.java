// Stand-in for the host platform: multi-language resources; gives the default text, formatted with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(kd.bos.lang.Lang lang, String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }
}
