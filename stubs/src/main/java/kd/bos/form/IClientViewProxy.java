// Stand-in for the host platform: the view's channel to the client (actions sent, entry states received).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void removeAction(String actionName);

    void invokeControlMethod(String key, String methodName, Object... args);

    void addRuleAction(String actionId, int row);

    void addRuleAction(String actionId, int row, int parentRow);

    EntryState getEntryState(String key);

    void setFieldProperty(String key, String property, Object value);

    void appendRow(String key, java.util.List<Object> rowValues);
}
