// Stand-in for the host platform: the list navigation operation (first, previous, next, last bill), a bill operation.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.DefaultBillFormOperate;

public class Navigation extends DefaultBillFormOperate {
}
