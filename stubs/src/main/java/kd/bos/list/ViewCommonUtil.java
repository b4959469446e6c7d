// Stand-in for the host platform: a list column's "visible" bits: bit 0 shown in the list, bit 1 shown in a lookup.
package kd.bos.list;

public class ViewCommonUtil {
    public static boolean getListColumnVisible(boolean isList, boolean isLookup, int visible) {
        return isLookup ? (visible & 2) != 0 : (visible & 1) != 0;
    }
}
