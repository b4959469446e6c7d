// Stand-in for the host platform: multi-language items of a piece of metadata, by key.
package kd.bos.metadata;

import java.util.LinkedHashMap;

public class LocaleKeyCollection<T> extends LinkedHashMap<String, T> {
    private static final long serialVersionUID = 1L;
}
