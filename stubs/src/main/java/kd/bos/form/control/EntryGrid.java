// Stand-in for the host platform: the grid of an entry; keeps the listeners of its row binding.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> bindDataListeners = new java.util.ArrayList<>();

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }
}
