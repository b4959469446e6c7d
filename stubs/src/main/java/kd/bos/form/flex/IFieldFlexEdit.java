// Stand-in for the host platform: marks the editor of a flex field's dimension (key "$$<flex>__<dimension>").
package kd.bos.form.flex;

public interface IFieldFlexEdit {
}
