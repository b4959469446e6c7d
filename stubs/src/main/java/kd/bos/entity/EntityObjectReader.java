// Stand-in for the host platform: the forms (bos_entityobject rows of the store: number, name, bizappid -> app with bizcloud) of an app or a cloud.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class EntityObjectReader {
    private static List<DynamicObject> load(QFilter owner, QFilter[] filters) {
        QFilter[] all = new QFilter[filters.length + 1];
        System.arraycopy(filters, 0, all, 0, filters.length);
        all[filters.length] = owner;
        return MemoryStore.query("bos_entityobject", all);
    }

    public static Object[] loadEntityNumbersInCloud(String cloudId, QFilter[] filters) {
        return load(new QFilter("bizappid.bizcloud", "=", cloudId), filters).stream().map(o -> o.getString("number")).toArray();
    }

    public static Object[] loadEntityNumbersInApp(String appId, QFilter[] filters) {
        return load(new QFilter("bizappid", "=", appId), filters).stream().map(o -> o.getString("number")).toArray();
    }

    /** One node per form of the app: id the form number, text its name, parent the app. */
    public static List<TreeNode> buildBillNodesInApp(String appId, QFilter[] filters) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject form : load(new QFilter("bizappid", "=", appId), filters)) {
            nodes.add(new TreeNode(appId, form.getString("number"), form.getLocaleString("name").getLocaleValue()));
        }
        return nodes;
    }
}
