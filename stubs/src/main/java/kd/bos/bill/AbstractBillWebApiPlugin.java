// Stand-in for the host platform: base of bill web-API plug-ins; the host calls doAICommand for an assistant command.
package kd.bos.bill;

import kd.bos.bill.events.AICommandEvent;

public abstract class AbstractBillWebApiPlugin {
    public void doAICommand(AICommandEvent e) {
    }
}
