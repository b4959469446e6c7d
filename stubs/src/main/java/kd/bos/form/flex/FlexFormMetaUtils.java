// Stand-in for the host platform: the flex form metadata cache; the stand-in builds no flex forms, so there is nothing to drop.
package kd.bos.form.flex;

public class FlexFormMetaUtils {
    public static void clearFlexFormMeta() {
    }
}
