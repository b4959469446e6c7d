// Stand-in for the host platform: the multi-select editor of a flex property, with its custom display property.
package kd.bos.form.field;

public class MulBasedataFlexEdit extends MulBasedataEdit {
    private String cusDisplayProperty;

    public void setCusDisplayProperty(String cusDisplayProperty) {
        this.cusDisplayProperty = cusDisplayProperty;
    }
}
