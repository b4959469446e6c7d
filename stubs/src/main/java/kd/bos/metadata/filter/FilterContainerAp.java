// Stand-in for the host platform: the layout of a list's filter container.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class FilterContainerAp extends ControlAp<FilterContainerAp> {
}
