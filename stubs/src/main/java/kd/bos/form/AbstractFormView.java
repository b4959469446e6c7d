// Stand-in for the host platform: the one plain view. It holds its show parameter, model, page cache, plug-ins and
// controls, fires the host's lifecycle and user actions on the plug-ins, and records what it is asked to do. Each user
// action after the opening is a request, for which the view makes its plug-ins afresh from their classes (see request).
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;

public class AbstractFormView implements IFormView {
    /** Every open view by page id, as the host's session keeps them. */
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    protected final FormShowParameter showParameter;
    protected IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final FormViewPluginProxy pluginProxy;
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private Control rootControl = new kd.bos.form.container.Container("root");
    private final Map<Class<?>, Object> services = new HashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String[]> notices = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, AbstractOperate> operationInstances = new HashMap<>();
    private kd.bos.form.operate.FormOperate formOperate;
    private final List<IFormView> formActionsSent = new ArrayList<>();
    private Object returnedData;
    private boolean returned;
    private boolean closed;
    private boolean opened;
    private int requestDepth;
    /** Keys of the controls plug-ins made (onGetControl): they live for one request. */
    private final List<String> requestControls = new ArrayList<>();

    /** The model's changes reach the plug-ins of the current request; a change the user makes starts one. */
    private final IDataModelChangeListener modelListener = new IDataModelChangeListener() {
        public void propertyChanged(PropertyChangedArgs e) {
            toPlugins(listener -> listener.propertyChanged(e));
        }

        public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
            toPlugins(listener -> listener.afterMoveEntryUp(e));
        }

        public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
            toPlugins(listener -> listener.afterMoveEntryDown(e));
        }

        public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
            toPlugins(listener -> listener.afterSetEntryTop(e));
        }

        public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
            toPlugins(listener -> listener.afterSetEntryBottom(e));
        }
    };

    public AbstractFormView(FormShowParameter showParameter, IDataModel model) {
        this(showParameter, model, new FormViewPluginProxy());
    }

    /** A bill, list or report view passes its own kind of plug-in proxy. */
    protected AbstractFormView(FormShowParameter showParameter, IDataModel model, FormViewPluginProxy pluginProxy) {
        this.showParameter = showParameter;
        this.model = model;
        this.pluginProxy = pluginProxy;
        services.put(IClientViewProxy.class, clientProxy);
        services.put(IPageCache.class, pageCache);
        services.put(FormViewPluginProxy.class, pluginProxy);
        VIEWS.put(showParameter.getPageId(), this);
        if (model != null) {
            model.addDataModelChangeListener(modelListener);
        }
    }

    // ---- the host's part: building the view and firing the lifecycle and user actions ----

    /**
     * Builds a form as the host does for plug-ins that shape it at run time: they give custom control metadata
     * (recorded, see getCustomControlMetas) and may replace the entity type; the model is then made of that type.
     */
    public static AbstractFormView create(FormShowParameter showParameter, kd.bos.entity.MainEntityType entityType,
            IFormPlugin... plugins) {
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(showParameter);
        kd.bos.entity.MainEntityType type = entityType;
        for (IFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
            kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(type);
            plugin.getEntityType(typeArgs);
            if (typeArgs.getNewEntityType() != null) {
                type = typeArgs.getNewEntityType();
            }
        }
        AbstractFormView view = new AbstractFormView(showParameter, new kd.bos.entity.datamodel.AbstractFormDataModel(type));
        view.customControlMetas.addAll(metas.getItems());
        for (IFormPlugin plugin : plugins) {
            view.addPlugin(plugin);
        }
        return view;
    }

    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public AbstractFormView addPlugin(IFormPlugin plugin) {
        pluginProxy.registerPlugin(this, plugin);
        return this;
    }

    /**
     * Runs a user action as the host runs a request: unless one is running already (an action a plug-in takes), the
     * form's plug-ins are made afresh from their classes, the controls they made and the last request's listeners
     * dropped, then initialize and registerListener; the action follows. Per-page state lives in the page cache and
     * the model.
     */
    public <T> T request(Supplier<T> action) {
        if (requestDepth++ == 0 && opened) {
            requestControls.forEach(controls::remove);
            requestControls.clear();
            controls.values().forEach(Control::clearListeners);
            pluginProxy.renew(this);
            EventObject event = new EventObject(this);
            pluginProxy.fire(IFormPlugin::initialize);
            pluginProxy.fire(p -> p.registerListener(event));
        }
        try {
            return action.get();
        } finally {
            requestDepth--;
        }
    }

    /** A user action that gives nothing back. */
    public void request(Runnable action) {
        request(() -> {
            action.run();
            return null;
        });
    }

    private void toPlugins(Consumer<IDataModelChangeListener> hook) {
        request(() -> pluginProxy.fire(p -> {
            if (p instanceof IDataModelChangeListener) {
                hook.accept((IDataModelChangeListener)p);
            }
        }));
    }

    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(), control);
        return control;
    }

    public void setRootControl(Control rootControl) {
        rootControl.setView(this);
        this.rootControl = rootControl;
    }

    public void putService(Class<?> serviceClass, Object service) {
        services.put(serviceClass, service);
    }

    public FormViewPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    /** Opens the form as the host does: initialize, registerListener, preOpenForm, new data, bind. False when a plug-in cancels. */
    public boolean open() {
        return request(this::openForm);
    }

    private boolean openForm() {
        opened = true;
        EventObject event = new EventObject(this);
        pluginProxy.fire(IFormPlugin::initialize);
        pluginProxy.fire(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this);
        pluginProxy.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            if (preOpen.getCancelMessage() != null) {
                notices.add(new String[] {"message", preOpen.getCancelMessage()});
            }
            closed = true;
            return false;
        }
        if (model != null) {
            if (model.isDataLoaded()) {
                pluginProxy.fire(p -> p.afterLoadData(event));
            } else {
                BizDataEventArgs newData = new BizDataEventArgs(this);
                pluginProxy.fire(p -> p.createNewData(newData));
                model.beginInit();
                model.createNewData(newData.getDataEntity() != null ? newData.getDataEntity() : newDataEntity());
                model.endInit();
                pluginProxy.fire(p -> p.afterCreateNewData(event));
            }
        }
        pluginProxy.fire(p -> p.beforeBindData(event));
        pluginProxy.fire(p -> p.afterBindData(event));
        return true;
    }

    /** The data a new form starts with when no plug-in gives it: a blank object of the model's type. */
    protected DynamicObject newDataEntity() {
        return new DynamicObject(model.getDataEntityType());
    }

    /** A user's click on a control. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        control.click();
    }

    /** The user's answer to the last confirmation box, delivered to the plug-in it names. */
    public void answerConfirm(MessageBoxResult result) {
        request(() -> deliverConfirm(result));
    }

    private void deliverConfirm(MessageBoxResult result) {
        Object[] confirm = confirms.get(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener)confirm[1];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String)confirm[2]);
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (listener.getClassName() == null || plugin.getClass().getName().equals(listener.getClassName())) {
                plugin.confirmCallBack(event);
            }
        }
        AbstractOperate operate = operationInstances.get(listener.getClassName());
        if (operate != null) {
            operate.confirmCallBack(event);
        }
    }

    /** The host hands a closed child's result to the plug-in its callback names, or creates that class when no plug-in is it. */
    public void fireClosedCallBack(CloseCallBack callBack, Object returnData) {
        request(() -> deliverClosedCallBack(callBack, returnData));
    }

    private void deliverClosedCallBack(CloseCallBack callBack, Object returnData) {
        // the host's event comes from the view's controller when it has one
        Object controller = services.get(kd.bos.mvc.form.IFormController.class);
        ClosedCallBackEvent event = new ClosedCallBackEvent(controller != null ? controller : this, callBack.getActionId(), returnData);
        event.setView(this);
        boolean delivered = false;
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
                delivered = true;
            }
        }
        if (!delivered && callBack.getClassName() != null) {
            try {
                Object target = Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
                if (target instanceof IFormPlugin) {
                    ((IFormPlugin)target).setView(this);
                    ((IFormPlugin)target).closedCallBack(event);
                } else if (target instanceof ICloseCallBack) {
                    ((ICloseCallBack)target).closedCallBack(event);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- what was recorded ----

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public String getLastNotice(String kind) {
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i)[0].equals(kind)) {
                return notices.get(i)[1];
            }
        }
        return null;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isReturned() {
        return returned;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The visible state last set for a key, or null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key.toLowerCase());
    }

    public Boolean getEnable(String key) {
        return enabled.get(key.toLowerCase());
    }

    public Boolean getEnable(String key, int row) {
        return enabled.get(key.toLowerCase() + "#" + row);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getInvokedOperations() {
        return operations;
    }

    public List<IFormView> getFormActionsSent() {
        return formActionsSent;
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /** The open view of a page id, as the host's session finds it. */
    public static IFormView findView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static void clearViews() {
        VIEWS.clear();
    }

    // ---- IFormView ----

    public String getPageId() {
        return showParameter.getPageId();
    }

    public String getEntityId() {
        return model == null ? showParameter.getFormId() : model.getDataEntityType().getName();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /** A registered control, or else the editor or grid of a field or entry of the model. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key.toLowerCase());
        if (control == null) {
            // the host asks the plug-ins for controls its layout does not have
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(key);
            pluginProxy.fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                control = addControl(args.getControl());
                requestControls.add(key.toLowerCase());
            }
        }
        if (control == null && model != null) {
            IDataEntityProperty property = model.getDataEntityType().findProperty(key);
            if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                control = addControl(new kd.bos.form.field.MulBasedataEdit(property.getName()));
            } else if (property instanceof kd.bos.entity.property.BasedataProp) {
                control = addControl(new kd.bos.form.field.BasedataEdit(property.getName()));
            } else if (property instanceof DynamicCollectionProperty) {
                control = addControl(new EntryGrid(property.getName()));
            } else if (property instanceof ComboProp) {
                control = addControl(new ComboEdit(property.getName()));
            } else if (property != null) {
                control = addControl(new FieldEdit(property.getName()));
            } else if (model.getDataEntityType().getEntity(key) != null) {
                control = addControl(new EntryGrid(key));
            }
        }
        return (T)control;
    }

    public Control getRootControl() {
        return rootControl;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IDataModel.class || (model != null && serviceClass.isInstance(model))) {
            return (T)model;
        }
        return (T)services.get(serviceClass);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public IFormView getParentView() {
        return getView(showParameter.getParentPageId());
    }

    /** The main page the form lies in: the view of its root page id. */
    public IFormView getMainView() {
        return getView(showParameter.getRootPageId());
    }

    public IFormView getParentViewNoPlugin() {
        return getParentView();
    }

    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
        if (parameter instanceof kd.bos.parameter.ParameterShowParameter && parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            ((kd.bos.parameter.ParameterShowParameter)parameter).createEmbeddedView();
        }
    }

    public void cacheFormShowParameter() {
    }

    public void returnDataToParent(Object value) {
        returnedData = value;
        returned = true;
    }

    /** Closes as the host does, once: beforeClosed (a plug-in may cancel), then the parent's close callback. */
    public void close() {
        request(() -> closeForm());
    }

    private void closeForm() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        pluginProxy.fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closed = true;
        VIEWS.remove(getPageId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (callBack != null && parent instanceof AbstractFormView) {
            ((AbstractFormView)parent).fireClosedCallBack(callBack, returnedData);
        }
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase() + "#" + row, value);
        }
    }

    public void updateView() {
        updatedKeys.add("*");
    }

    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public void sendFormAction(IFormView view) {
        formActionsSent.add(view);
    }

    public void showTipNotification(String message) {
        notices.add(new String[] {"tip", message});
    }

    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        notices.add(new String[] {"error", message});
    }

    public void showSuccessNotification(String message) {
        notices.add(new String[] {"success", message});
    }

    public void showMessage(String message) {
        notices.add(new String[] {"message", message});
    }

    public void showErrMessage(String errorCode, String message) {
        notices.add(new String[] {"errmessage", message});
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        showConfirm(message, detail, options, type, listener, buttonCaptions, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        notices.add(new String[] {"confirm", message});
        confirms.add(new Object[] {message, listener, customValue});
    }

    public void showLoading(LocaleString text) {
    }

    public void hideLoading() {
    }

    public void openUrl(String url) {
        urls.add(url);
    }

    public void download(String url) {
        downloads.add(url);
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /**
     * Runs an operation as the host does: the form's metadata names its class and parameters; the class is created,
     * given the view, metadata and option, and executed. A key the form does not declare is only recorded.
     */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return request(() -> runOperation(operationKey, option));
    }

    private OperationResult runOperation(String operationKey, OperateOption option) {
        operations.add(operationKey);
        Object[] declared = FormMetadataCache.getOperation(getFormId(), operationKey);
        if (declared == null) {
            return new OperationResult();
        }
        try {
            AbstractOperate operate = (AbstractOperate)((Class<?>)declared[0]).getDeclaredConstructor().newInstance();
            operate.setView(this);
            @SuppressWarnings("unchecked")
            Map<String, Object> opMeta = new HashMap<>((Map<String, Object>)declared[1]);
            operate.initialize(opMeta);
            operate.setOption(option);
            prepareOperation(operate);
            operationInstances.put(operate.getClass().getName(), operate);
            formOperate = operate instanceof kd.bos.form.operate.FormOperate ? (kd.bos.form.operate.FormOperate)operate : null;
            return operate.execute();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form operation invoked last (the one running or answering its callbacks), or null. */
    public kd.bos.form.operate.FormOperate getFormOperate() {
        return formOperate;
    }

    /** What a kind of view hands an operation before it runs (a list: its selected rows). */
    protected void prepareOperation(AbstractOperate operate) {
    }

    public void showOperationResult(OperationResult result) {
        notices.add(new String[] {"operationresult", result.getMessage()});
    }

    public void showOperationResult(OperationResult result, String operateName) {
        showOperationResult(result);
    }

    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }
}
