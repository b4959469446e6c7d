// Stand-in for the host platform: the show parameter of a parameter (option) form.
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
