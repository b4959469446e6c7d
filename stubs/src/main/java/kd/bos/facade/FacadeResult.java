// Stand-in for the host platform: what a lifecycle facade may hand back to change an operation (null: nothing).
package kd.bos.facade;

public class FacadeResult {
}
