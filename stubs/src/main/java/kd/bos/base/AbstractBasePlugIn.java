// Stand-in for the host platform: the base of base data form plug-ins (a bill plug-in).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
