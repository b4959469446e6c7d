// Stand-in for the host platform: an AI assistant command handed to a bill web-API plug-in, and its result.
package kd.bos.bill.events;

import java.util.EventObject;

import kd.bos.ai.model.CommandModel;
import kd.bos.entity.api.ApiResult;

public class AICommandEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final CommandModel command;
    private ApiResult result;

    public AICommandEvent(Object source, CommandModel command) {
        super(source);
        this.command = command;
    }

    public CommandModel getCommand() { return command; }

    public ApiResult getResult() { return result; }

    public void setResult(ApiResult result) { this.result = result; }
}
