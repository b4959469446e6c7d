/*
 * Checks the filters that the app and form pickers add to a base-data list. The constructor seeds
 * the memory store with five apps and one form per app, plus a form whose number is on the product
 * form blacklist. It also fills the product and run-mode blacklists and sets the current user's
 * admin apps. JUnit builds a new instance for each test, so the seeding is repeated each time, and
 * reset clears it all afterwards. Each test runs a controller's buildBaseDataCoreFilter, queries
 * the store with the filters it added and compares primary keys.
 */
package kd.bos.form.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

class DataControllersTest {
    /**
     * Three base-data types: an app points to its cloud through bizcloud, and a form points to its
     * app through bizappid.
     */
    private final BasedataEntityType cloud = new BasedataEntityType("bos_devportal_bizcloud");
    private final BasedataEntityType app = new BasedataEntityType("bos_devportal_bizapp");
    private final BasedataEntityType form = new BasedataEntityType("bos_entityobject");

    DataControllersTest() {
        app.addProperty(new TextProp("number"));
        app.addProperty(new BasedataProp("bizcloud", cloud));
        form.addProperty(new TextProp("number"));
        form.addProperty(new BasedataProp("bizappid", app));
        ProductSettingService settings = ServiceFactory.getService(ProductSettingService.class);
        // The blacklists are APP_HIDDEN in the product app list, bos_hiddenform in the product
        // form list, APP_RUNMODE in the run-mode app list and bos_runmodeform in the run-mode
        // entity list.
        settings.getAppIdBlackList().add("APP_HIDDEN");
        settings.getFormBlackList().add("bos_hiddenform");
        RunModeServiceHelper.getAppBlacklist().put("APP_RUNMODE", "runmode_app");
        RunModeServiceHelper.getAllEntityBlacklist().put("E1", "bos_runmodeform");
        // The current user gets APP_OWN and APP_NOCODE as admin apps.
        PermissionServiceHelper.setAdminApps(RequestContext.get().getCurrUserId(),
                new AdminAppResult(true, Arrays.asList("APP_OWN", "APP_NOCODE")));
        // The cloud is saved under a fixed id, and only APP_NOCODE refers to it.
        DynamicObject lowCode = save(new DynamicObject(cloud), "2HGKCE94QELW");
        for (String id : new String[] {"APP_HIDDEN", "APP_RUNMODE", "APP_OWN", "APP_NOCODE", "APP_OTHER"}) {
            DynamicObject row = save(new DynamicObject(app), id);
            row.set("bizcloud", "APP_NOCODE".equals(id) ? lowCode : null);
            DynamicObject entity = save(new DynamicObject(form), "F_" + id);
            // Each form number is form_ plus the lower-cased app id, for example APP_OWN gives
            // form_app_own.
            entity.set("number", "form_" + id.toLowerCase());
            entity.set("bizappid", row);
        }
        // F_BLACK has no app and carries the blacklisted form number.
        save(new DynamicObject(form), "F_BLACK").set("number", "bos_hiddenform");
    }

    private static DynamicObject save(DynamicObject entity, String id) {
        entity.setPkValue(id);
        return MemoryStore.save(entity);
    }

    @AfterEach
    void reset() {
        ProductSettingService settings = ServiceFactory.getService(ProductSettingService.class);
        settings.getAppIdBlackList().clear();
        settings.getFormBlackList().clear();
        RunModeServiceHelper.getAppBlacklist().clear();
        RunModeServiceHelper.getAllEntityBlacklist().clear();
        PermissionServiceHelper.setAdminApps(RequestContext.get().getCurrUserId(), null);
        MemoryStore.clear();
    }

    /**
     * Runs the controller's filters against the store and returns the matching primary keys in
     * store order.
     */
    private static List<Object> ids(String entity, BaseDataCustomControllerEvent event) {
        return MemoryStore.query(entity, event.getQFilters().toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void appPickerHidesBlacklistedAndLowCodeAppsAndKeepsAdminApps() {
        ListShowParameter parameter = new ListShowParameter();
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(parameter);
        new BizAppDataController().buildBaseDataCoreFilter(event);
        // With no parameters, only the blacklisted APP_HIDDEN and APP_RUNMODE are left out.
        assertEquals(Arrays.asList("APP_OWN", "APP_NOCODE", "APP_OTHER"), ids("bos_devportal_bizapp", event));

        parameter.setCustomParam("hideNoCode", true);
        parameter.setCustomParam("isAdminCtrl", Boolean.TRUE);
        event = new BaseDataCustomControllerEvent(parameter);
        new BizAppDataController().buildBaseDataCoreFilter(event);
        // Together the two parameters leave only APP_OWN. APP_NOCODE is the app on that cloud, and
        // APP_OTHER is not among the admin apps.
        assertEquals(Arrays.asList("APP_OWN"), ids("bos_devportal_bizapp", event));
    }

    @Test
    void formPickerHidesBlacklistedFormsAndFormsOfBlacklistedApps() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_entityobject");
        parameter.setCustomParam("isAdminCtrl", Boolean.TRUE);
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(parameter);
        new EntityObjectDataController().buildBaseDataCoreFilter(event);
        // Left out are F_BLACK (its number is blacklisted), the forms of the blacklisted apps, and
        // F_APP_OTHER, whose app is not an admin app.
        assertEquals(Arrays.asList("F_APP_OWN", "F_APP_NOCODE"), ids("bos_entityobject", event));

        parameter.setBillFormId("bos_user");
        event = new BaseDataCustomControllerEvent(parameter);
        new EntityObjectDataController().buildBaseDataCoreFilter(event);
        // When the list is for another bill form, the controller adds no filter.
        assertTrue(event.getQFilters().isEmpty());
    }
}
