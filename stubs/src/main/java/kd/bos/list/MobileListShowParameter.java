// Stand-in for the host platform: the show parameter of a mobile list.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
    private static final long serialVersionUID = 1L;
}
