// Stand-in for the host platform: the base of base-data controllers; the F7 list calls buildBaseDataCoreFilter before it queries.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
