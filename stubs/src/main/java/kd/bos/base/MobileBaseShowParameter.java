// Stand-in for the host platform: the show parameter of a mobile base data form.
package kd.bos.base;

public class MobileBaseShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;
}
