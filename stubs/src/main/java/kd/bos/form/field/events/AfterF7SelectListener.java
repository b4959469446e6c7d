// Stand-in for the host platform: listens after the user chose in a base data editor's selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
