// Stand-in for the host platform: a sub-entry grid shown inside its parent entry's grid.
package kd.bos.form.control;

public class EmbedSubEntryGrid extends EntryGrid {
    public EmbedSubEntryGrid(String key) {
        super(key);
    }
}
