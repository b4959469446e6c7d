// Stand-in for the host platform: how an entry grid shows its rows.
package kd.bos.form.control;

public enum EntryViewType {
    TiledView
}
