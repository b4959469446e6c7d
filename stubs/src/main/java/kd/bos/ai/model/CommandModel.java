// Stand-in for the host platform: an AI assistant command: its parameters in, or its type and para out to a client.
package kd.bos.ai.model;

import java.util.HashMap;
import java.util.Map;

public class CommandModel {
    private String type;
    private Map<String, Object> para;
    private Map<String, Object> parameter = new HashMap<>();

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public Map<String, Object> getPara() { return para; }

    public void setPara(Map<String, Object> para) { this.para = para; }

    public Map<String, Object> getParameter() { return parameter; }

    public void setParameter(Map<String, Object> parameter) { this.parameter = parameter; }
}
