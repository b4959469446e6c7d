// Stand-in for the host platform: the run mode's black lists (app id -> number, entity id -> number), plain maps.
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

public class RunModeServiceHelper {
    private static final Map<String, String> APP_BLACKLIST = new LinkedHashMap<>();
    private static final Map<String, String> ENTITY_BLACKLIST = new LinkedHashMap<>();

    public static Map<String, String> getAppBlacklist() {
        return APP_BLACKLIST;
    }

    public static Map<String, String> getAllEntityBlacklist() {
        return ENTITY_BLACKLIST;
    }

    /** The black-listed entities' numbers, quoted and comma-joined for an SQL in-list; empty when none. */
    public static String getEntityNumFromBlacklist() {
        StringBuilder numbers = new StringBuilder();
        for (String number : ENTITY_BLACKLIST.values()) {
            numbers.append(numbers.length() == 0 ? "" : ",").append('\'').append(number.replace("'", "''")).append('\'');
        }
        return numbers.toString();
    }

    /** The filters with one more: the field is none of the black-listed entity ids. */
    public static kd.bos.orm.query.QFilter[] getEntityIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        if (ENTITY_BLACKLIST.isEmpty()) {
            return filters;
        }
        kd.bos.orm.query.QFilter[] all = java.util.Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = new kd.bos.orm.query.QFilter(field, "not in", ENTITY_BLACKLIST.keySet().toArray());
        return all;
    }
}
