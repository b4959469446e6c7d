// Stand-in for the host platform: the languages the code names; the current one comes from the request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    /** The Java locale of the language, e.g. zh_CN gives language zh, country CN. */
    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }

    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name) || lang.name().replace('_', '-').equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
