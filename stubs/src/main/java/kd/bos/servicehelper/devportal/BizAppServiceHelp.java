// Stand-in for the host platform: reads clouds, apps and their forms from the meta route's host tables (t_meta_*).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;

public class BizAppServiceHelp {
    /**
     * The runtime tree: a holder node whose children are the clouds (all, or those of cloudIds), in sequence; at
     * level "app" each cloud carries its apps (all, or those of appIds) as children. A node's data is its level ("cloud", "app").
     */
    public static Object getRuntimeSubsysTree(String[] cloudIds, String[] appIds, String[] options, String level) {
        TreeNode root = new TreeNode("", "root", "root");
        root.setChildren(new ArrayList<>());
        Map<String, TreeNode> clouds = new LinkedHashMap<>();
        DB.query(DBRoute.meta, "SELECT FID, FNAME FROM t_meta_bizcloud ORDER BY FSEQ, FID", rs -> {
            while (rs.next()) {
                String id = rs.getString(1);
                if (cloudIds == null || Arrays.asList(cloudIds).contains(id)) {
                    TreeNode cloud = new TreeNode(root.getId(), id, rs.getString(2), "cloud");
                    clouds.put(id, cloud);
                    root.getChildren().add(cloud);
                }
            }
            return null;
        });
        if ("app".equals(level)) {
            DB.query(DBRoute.meta, "SELECT FID, FNAME, FBIZCLOUDID FROM t_meta_bizapp ORDER BY FSEQ, FID", rs -> {
                while (rs.next()) {
                    TreeNode cloud = clouds.get(rs.getString(3));
                    String id = rs.getString(1);
                    if (cloud != null && (appIds == null || Arrays.asList(appIds).contains(id))) {
                        TreeNode app = new TreeNode(cloud.getId(), id, rs.getString(2), "app");
                        if (cloud.getChildren() == null) {
                            cloud.setChildren(new ArrayList<>());
                        }
                        cloud.getChildren().add(app);
                    }
                }
                return null;
            });
        }
        return root;
    }

    /** Every app: id, number, name, type ("0" original, else extension), masterid, bizcloud. */
    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectType type = new DynamicObjectType("bos_devportal_bizapp");
        for (String name : new String[] {"id", "number", "name", "type", "masterid", "bizcloud"}) {
            type.addProperty(new DynamicSimpleProperty(name, String.class, null));
        }
        DynamicObjectCollection apps = new DynamicObjectCollection(type, null);
        DB.query(DBRoute.meta, "SELECT FID, FNUMBER, FNAME, FTYPE, FMASTERID, FBIZCLOUDID FROM t_meta_bizapp ORDER BY FSEQ, FID", rs -> {
            while (rs.next()) {
                DynamicObject app = new DynamicObject(type);
                for (int i = 0; i < 6; i++) {
                    app.set(i, rs.getString(i + 1));
                }
                apps.add(app);
            }
            return null;
        });
        return apps;
    }

    /** The app of the form with this number, or null. */
    public static String getAppIdByFormNum(String formNum) {
        return DB.query(DBRoute.meta, "SELECT FBIZAPPID FROM t_meta_mainentityinfo WHERE FNUMBER = ?", new Object[] {formNum},
                rs -> rs.next() ? rs.getString(1) : null);
    }

}
