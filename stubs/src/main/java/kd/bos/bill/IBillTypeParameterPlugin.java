// Stand-in for the host platform: a bill type parameter form's plug-in that checks its values, writing its messages.
package kd.bos.bill;

public interface IBillTypeParameterPlugin {
    boolean check(StringBuilder message);
}
