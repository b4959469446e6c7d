// Stand-in for the host platform: the master id field of base data, referring to the master entity.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
