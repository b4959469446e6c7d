// Stand-in for the host platform: one converted language resource (its data is JSON text).
package kd.bos.entity.meta.resource;

public class MetaLangResObject {
    private final String data;

    public MetaLangResObject(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
