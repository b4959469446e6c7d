// Stand-in for the host platform: marks an operation of a form.
package kd.bos.form.operate;

public interface IFormOperate {
}
