// Stand-in for the host platform: the layout of a form itself.
package kd.bos.metadata.form;

public class FormAp extends ControlAp<FormAp> {
}
