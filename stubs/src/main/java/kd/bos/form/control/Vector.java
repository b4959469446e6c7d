// Stand-in for the host platform: a vector icon control the user can click.
package kd.bos.form.control;

public class Vector extends Control {
    public Vector(String key) {
        super(key);
    }
}
