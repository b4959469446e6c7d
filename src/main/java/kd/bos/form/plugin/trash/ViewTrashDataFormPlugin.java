/*
 * Shows a recycle-bin snapshot of a bill as a read-only form. When the form opens with a
 * bos_trashdata id, createNewData sets view status, loads the snapshot through DataTrashService,
 * drops the code-rule plugin and clears every entry grid's bind-data listeners, which it reaches
 * by reflection. registerListener clears those listeners too, earlier in the form's lifecycle.
 * After data binding, afterBindData forces the client into view status. It then walks the form's
 * client metadata tree to hide every toolbar item and button except the one whose opk is close.
 */
package kd.bos.form.plugin.trash;

import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.operation.trash.DataTrashService;

public class ViewTrashDataFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same walk runs again at the end of createNewData; it only empties listener lists, so
        // repeating it changes nothing else.
        disableBindEntryGridDataEvent(this.getView().getRootControl());
    }

    /**
     * 加载回收站中的单据数据快照，并去掉分录面板的动态加载事件
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("bos_trashdata");
        // Without this custom param the form keeps the data built by the superclass, and none of
        // the read-only setup below runs, including the code-rule plugin removal.
        if (id == null) {
            return;
        }
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        // getViewData reports through this holder whether the entry data was too large to show in
        // full; starting at FALSE keeps the unboxing below from meeting null if the service never
        // sets it.
        RefObject<Boolean> existsLargeData = new RefObject<Boolean>(Boolean.FALSE);
        DynamicObject viewData = DataTrashService.create().getViewData(id, existsLargeData);

        if (existsLargeData.getValue().booleanValue()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该单据分录数量超过5000条，最大仅显示5000条。", "ViewTrashDataFormPlugin_0",
                    "bos-form-business", new Object[0]), Integer.valueOf(60000));
        }
        e.setDataEntity(viewData);

        /**
         * 查看单据时不初始化单据编号生成插件
         */
        FormViewPluginProxy service = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        // Only the first plugin whose class name matches is removed; breaking right after remove
        // stops the loop before the shifted indices can skip or misread an element.
        for (int i = 0; i < service.getPlugIns().size(); ++i) {
            if (((IFormPlugin) service.getPlugIns().get(i)).getClass().getName().equals(
                "kd.bos.form.plugin.CodeRulePlugin")) {
                service.getPlugIns().remove(i);
                break;
            }
        }
        disableBindEntryGridDataEvent(this.getView().getRootControl());
    }

    /**
     * 屏蔽分录面板的动态加载事件，递归遍历容器
     */
    private void disableBindEntryGridDataEvent(Control control) {
        // Non-containers end the walk, containers that are not entry grids are searched child by
        // child, and an EntryGrid has its listeners cleared without descending into its own items.
        if (!(control instanceof Container)) {
            return;
        }
        if (!(control instanceof EntryGrid)) {
            for (Control item : ((Container) control).getItems()) {
                disableBindEntryGridDataEvent(item);
            }
            return;
        }
        // The private list is cleared in place, so the grid keeps the same list object but with no
        // EntryGridBindDataListener left in it.
        List<EntryGridBindDataListener> list = ((List<EntryGridBindDataListener>) ViewTrashDataFormPlugin.callGetPrivateField(
            control, "bindDataListeners"));
        list.clear();
    }

    /**
     * Finds the field anywhere in the object's class hierarchy, opens access and returns its
     * current value; a missing field or an access failure surfaces as RuntimeException.
     */
    private static Object callGetPrivateField(Object o, String fieldName) {
        try {
            Field field = getFieldByName(o.getClass(), fieldName);
            if (field == null) {
                throw new RuntimeException(fieldName + "not exists.");
            }
            field.setAccessible(true);
            Object value = field.get(o);
            return value;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据类名以及字段名字获取class字段，如果当前类中找不到，将会去父类继续递归查找
     */
    private static Field getFieldByName(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField sees only this class's own fields, so on failure the search moves
            // up until getSuperclass returns null above Object, and then yields null.
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            if (clazz.getSuperclass() != null) {
                return getFieldByName(clazz.getSuperclass(), fieldName);
            }
            return null;
        }
    }

    /**
     * 查看单据时隐藏除关闭外的工具栏按钮和按钮
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(
            IClientViewProxy.class);
        // Removing before adding leaves a single setFormStatus action carrying the VIEW value
        // instead of any status already queued.
        clientViewProxy.removeAction("setFormStatus");
        clientViewProxy.addAction("setFormStatus", BillOperationStatus.VIEW.getValue());

        MetadataService metadataService = (MetadataService) ServiceFactory.getService(
            MetadataService.class);
        String metadata = metadataService.loadClientFormMeta(
            this.getView().getFormShowParameter().getFormId());
        // The JSON is mapped onto the ClientControl tree, keeping only type, id, items and opk for
        // each node.
        ClientControl clientControl = (ClientControl) SerializationUtils.fromJsonString(metadata,
            ClientControl.class);
        this.visitControl(clientControl, (parent, child) -> {
            // A bar item is hidden only when its direct parent is a toolbar, any button is hidden
            // wherever it sits, and anything whose opk is close stays visible.
            if (parent != null && "toolbar".equals(parent.getType()) && "baritem".equals(
                child.getType()) && !"close".equals(child.getOpk())) {
                this.getView().setVisible(Boolean.FALSE, new String[] { child.getId() });
            }
            if ("button".equals(child.getType()) && !"close".equals(child.getOpk())) {
                this.getView().setVisible(Boolean.FALSE, new String[] { child.getId() });
            }
        });
    }

    /**
     * 遍历单据控件
     */
    private void visitControl(ClientControl control,
        BiConsumer<ClientControl, ClientControl> consumer) {
        // For a root R holding toolbar T with leaf B, the consumer sees (R,T), (T,B), then
        // (null,B) when the recursion reaches B; that second, parentless visit can only match the
        // button rule again. A root with no items is passed once as (null, root).
        if (control.getItems() == null || control.getItems().size() <= 0) {
            consumer.accept(null, control);
        } else {
            for (ClientControl item : control.getItems()) {
                consumer.accept(control, item);
                this.visitControl(item, consumer);
            }
        }
    }

    /**
     * 客户端控件模型
     */
    static class ClientControl {
        private String type;
        private String id;
        private List<ClientControl> items;
        private String opk;

        ClientControl() {
        }

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<ClientControl> getItems() {
            return this.items;
        }

        public void setItems(List<ClientControl> items) {
            this.items = items;
        }

        public String getOpk() {
            return this.opk;
        }

        public void setOpk(String opk) {
            this.opk = opk;
        }
    }
}
