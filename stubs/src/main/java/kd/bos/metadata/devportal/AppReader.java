// Stand-in for the host platform: reads apps (bos_devportal_bizapp rows of the store) by number.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppReader {
    public static String getAppIdByNumber(String number) {
        List<DynamicObject> apps = MemoryStore.query("bos_devportal_bizapp", new QFilter("number", "=", number));
        return apps.isEmpty() ? null : String.valueOf(apps.get(0).getPkValue());
    }
}
