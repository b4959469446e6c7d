// Stand-in for the host platform: the client state of an entry grid as the view's client proxy holds it.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public class EntryState extends AbstractGrid.GridState {
    private static final long serialVersionUID = 1L;
}
