// Stand-in for the host platform: a piece of designer metadata, known by its id, with its multi-language texts.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;
    private final LocaleKeyCollection<kd.bos.dataentity.entity.LocaleString> localeResItems = new LocaleKeyCollection<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The metadata's multi-language texts, by item key. */
    public LocaleKeyCollection<kd.bos.dataentity.entity.LocaleString> getLocaleResItems() {
        return localeResItems;
    }
}
