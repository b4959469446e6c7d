// Stand-in for the host platform: a picture field (its value is the picture's URL).
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp(String name) {
        super(name, String.class);
    }
}
