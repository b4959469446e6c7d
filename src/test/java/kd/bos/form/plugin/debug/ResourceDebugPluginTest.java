/*
 * Drives the resource debug form end to end against a real ResourceDebugPlugin. registerForm puts
 * one form with two localized texts into the metadata registry and the meta tables. open builds
 * the form's model, code editor and buttons around the plugin, and click presses one button and
 * returns what the plugin left in the code editor. Within a test, later clicks on the same view
 * see the file and DB caches that earlier clicks filled or cleared. unregisterForm removes the
 * registry entry and both table rows after all tests.
 */
package kd.bos.form.plugin.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

class ResourceDebugPluginTest {
    /** The form's id "Rd1+x/y=" as resource ids write it. */
    private static final String CLEAR_ID = "Rd1_1_x_2_y_";
    /**
     * NAME and DESC are the resource ids of the form's two texts, both built on CLEAR_ID, so
     * lookups by these ids reach the form registered below.
     */
    private static final String NAME = CLEAR_ID + ".name";
    private static final String DESC = CLEAR_ID + ".desc";
    /**
     * System property used as the switch for the multi-language DB cache.
     * withoutTheDbCacheTheFirstLoadFillsTheCustomTexts sets it to "false" and clears it in
     * finally, so the other tests run with it unset.
     */
    private static final String CACHE_PROPERTY = "kd.bos.multi_lang_resource.db_cache_manager";

    /**
     * Builds a text with zh_CN and en_US values that carries the given resource id, the shape kept
     * in the form's locale resource items.
     */
    private static LocaleString text(String resId, String zh, String en) {
        LocaleString text = new LocaleString("zh_CN", zh);
        text.setItem("en_US", en);
        text.setResourceId(resId);
        return text;
    }

    @BeforeAll
    static void registerForm() {
        AbstractMetadata form = new AbstractMetadata() {
        };
        form.setId("Rd1+x/y=");
        form.getLocaleResItems().put("name", text(NAME, "物料", "Material"));
        // desc has the same value in both locales and name a distinct en_US value, which is how
        // detectorform tells the untranslated entry apart.
        form.getLocaleResItems().put("desc", text(DESC, "描述", "描述"));
        MetadataDao.register("rd_demo", MetaCategory.Form, form);
        // These rows link form number rd_demo to app rdapp with number rdemo, the app number open
        // sets, so app-wide lookups can reach the form.
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (FID, FNUMBER) values (?, ?)", new Object[] {"rdapp", "rdemo"});
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (FID, FNUMBER, FBIZAPPID) values (?, ?, ?)",
                new Object[] {"Rd1+x/y=", "rd_demo", "rdapp"});
    }

    @AfterAll
    static void unregisterForm() {
        MetadataDao.clear();
        DB.execute(DBRoute.meta, "delete from t_meta_formdesign where FID = ?", new Object[] {"Rd1+x/y="});
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where FID = ?", new Object[] {"rdapp"});
    }

    /**
     * Every field is a plain text property and every button key is added as a control before open.
     * The values are set only after open, and localeid is always en_US, which is why the expected
     * texts are the English ones.
     */
    private static AbstractFormView open(String routeApp, String resId, String isv) {
        MainEntityType type = new MainEntityType("bos_resourcedebug");
        for (String field : new String[] {"routeappnumber", "appnumber", "resid", "isv", "localeid"}) {
            type.addProperty(new TextProp(field));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_resourcedebug");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new CodeEdit("codeeditap"));
        for (String key : new String[] {"bt_file", "bt_file_cache", "bt_clear_db_cache", "bt_clear_file_cache", "getlangstring",
                "getformresobject", "getcustomresourcestring", "handlefirstload", "readlangxmltojson", "resourcecache_get",
                "metaservice_getresource", "findresources", "detectorform", "nofileresource", "getcachestate"}) {
            view.addControl(new Button(key));
        }
        view.addPlugin(new ResourceDebugPlugin());
        view.open();
        view.getModel().setValue("routeappnumber", routeApp);
        view.getModel().setValue("appnumber", "rdemo");
        view.getModel().setValue("resid", resId);
        view.getModel().setValue("isv", isv);
        view.getModel().setValue("localeid", "en_US");
        return view;
    }

    /**
     * Returns the editor text after the click, which is null when the plugin wrote nothing, as
     * with a blank resId.
     */
    private static String click(AbstractFormView view, String key) {
        view.click(key);
        return ((CodeEdit)view.getControl("codeeditap")).getText();
    }

    @Test
    void aBlankResourceIdIsRefusedAndOneWithoutFormPartShowsTheError() {
        // A resId of one space stops bt_file with the notice and leaves the editor null.
        AbstractFormView view = open(null, " ", "kingdee");
        assertNull(click(view, "bt_file"));
        assertEquals("resId is null", view.getLastNotice("message"));
        // "abc" has no '.' part, so getlangstring reports the positions it found, begin 0 and end
        // -1, over length 3, instead of a text.
        assertEquals("begin 0,\n end -1,\n length 3", click(open(null, "abc", "kingdee"), "getlangstring"));
    }

    @Test
    void fileTextsOfTheAppAndOfAnIsvLocallyAndRouted() {
        assertEquals("Material (file)", click(open(null, NAME, "kingdee"), "bt_file"));
        // Route app "bos" gives the same file text as no route, while isv1 has its own file text.
        assertEquals("Material (file)", click(open("bos", NAME, "kingdee"), "bt_file"));
        assertEquals("Isv material", click(open(null, NAME, "isv1"), "bt_file_cache"));
        AbstractFormView view = open(null, NAME, "kingdee");
        assertEquals(" resId:" + NAME + ",\nvalue:Material (file)", click(view, "metaservice_getresource"));
        // resourcecache_get lists name=value lines of what bt_file cached, so once the file cache
        // is cleared it prints an empty string.
        assertEquals(NAME + "=Material (file)\n", click(view, "resourcecache_get"));
        assertEquals("clear file cache success.", click(view, "bt_clear_file_cache"));
        assertEquals("", click(view, "resourcecache_get"));
        assertTrue(click(view, "findresources").contains("en_US - "));
    }

    @Test
    void formTextsGoThroughTheDbCache() {
        AbstractFormView view = open(null, NAME, "kingdee");
        // getlangstring fills the DB cache, getcachestate ends with the cached value until
        // bt_clear_db_cache, then reports not cached.
        assertEquals("Material", click(view, "getlangstring"));
        assertTrue(click(view, "getcachestate").endsWith("cache:Material"));
        assertEquals("clear DB cache success.", click(view, "bt_clear_db_cache"));
        assertTrue(click(view, "getcachestate").endsWith("cache:not cached"));
        // With route app "bos" the state output starts with statistics.
        assertTrue(click(open("bos", NAME, "kingdee"), "getcachestate").startsWith("stats:"));
        assertTrue(click(view, "readlangxmltojson").contains("\"" + NAME + "\":\"Material\""));
    }

    @Test
    void withoutTheDbCacheTheFirstLoadFillsTheCustomTexts() {
        System.setProperty(CACHE_PROPERTY, "false");
        try {
            AbstractFormView view = open(null, NAME, "kingdee");
            // With the DB cache off, getformresobject prints CLEAR_ID and a line separator, and
            // the custom texts stay empty until handlefirstload fills them.
            assertEquals(CLEAR_ID + System.lineSeparator(), click(view, "getformresobject"));
            assertEquals("", click(view, "getcustomresourcestring"));
            assertEquals("successful,\n please call getCustomResourceString method to view the result.", click(view, "handlefirstload"));
            assertEquals("Material", click(view, "getcustomresourcestring"));
        } finally {
            System.clearProperty(CACHE_PROPERTY);
        }
    }

    @Test
    void untranslatedAndMissingTextsOfTheAppsForms() {
        AbstractFormView view = open(null, NAME, "kingdee");
        // detectorform lists texts whose locales match, so DESC appears and NAME does not;
        // nofileresource names the form id and the texts it holds that have no file entry.
        String untranslated = click(view, "detectorform");
        assertTrue(untranslated.contains(DESC));
        assertFalse(untranslated.contains(NAME));
        String missing = click(view, "nofileresource");
        assertTrue(missing.contains("Rd1+x/y=") && missing.contains(DESC));
        assertFalse(missing.contains(NAME));
    }
}
