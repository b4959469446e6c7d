// Stand-in for the host platform: listens to an entry grid's column select-all box.
package kd.bos.form.control.events;

public interface EntryGridColAllCheckedListener {
    void entryGridColAllChecked(EntryGridColAllCheckedEvent e);
}
