// Stand-in for the host platform: marks the view of a mobile form.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
