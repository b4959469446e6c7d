/*
 * Tests the fieldconfig operation, which gathers a form's visible fields by group, merges in the
 * user's saved layout, opens the ide_fieldconfig dialog modally and then applies the config the
 * dialog returns. setUp registers form metadata with a basepanel captioned Basic, and a control
 * tree with fields at the root, a visible panel, a hidden panel and an auditor field with a
 * visibility mask. The groups reach the dialog as JSON in fieldConfigMap, keyed by the form id for
 * root fields and by container key otherwise, next to a treeview JSON. The user setting is stored
 * for user 1 under SETTING and cleared in tearDown.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class FieldConfigTest {
    /**
     * User setting key: the form id followed by layout.fieldConfig.
     */
    private static final String SETTING = "test_form.layout.fieldConfig";
    private AbstractFormView form;

    /**
     * Builds a field editor with a caption, which the dialog data carries as fieldName.
     */
    private static FieldEdit field(String key, String caption) {
        FieldEdit field = new FieldEdit(key);
        field.setDisplayName(caption);
        return field;
    }

    @BeforeEach
    void setUp() {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("basepanel");
        panelAp.setName(new LocaleString("Basic"));
        FormMetadata metadata = new FormMetadata();
        metadata.setId("FORM01");
        metadata.getItems().add(panelAp);
        MetadataDao.register("test_form", MetaCategory.Form, metadata);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_form");
        form = new AbstractFormView(parameter, new AbstractFormDataModel(new MainEntityType("test_form")));
        FormRoot root = new FormRoot("root");
        root.getItems().add(field("billno", "Number"));
        Container panel = new Container("basepanel");
        FieldEdit notInNew = field("auditor", "Auditor");
        // The visibility mask 8 | 4, which is 12, is expected to keep auditor out of the listed
        // fields.
        notInNew.setVisibleIntegerVal(8 | 4);
        panel.getItems().add(field("name", "Name"));
        panel.getItems().add(field("qty", "Qty"));
        panel.getItems().add(notInNew);
        panel.getItems().add(new EntryGrid("entryentity"));
        root.getItems().add(panel);
        Container hidden = new Container("hiddenpanel");
        // Fields under an invisible container are left out, so secret never reaches the dialog.
        hidden.setInvisible(true);
        hidden.getItems().add(field("secret", "Secret"));
        root.getItems().add(hidden);
        root.getItems().add(field("remark", "Remark"));
        form.setRootControl(root);
        OperateHost.declare("test_form", FieldConfig.class, "fieldconfig", null);
    }

    @AfterEach
    void tearDown() {
        UserConfigServiceHelper.clearSetting(1L, SETTING);
        MetadataDao.clear();
        OperateHost.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    void opensTheFieldGroupsMergedWithTheUsersSettingAndAppliesTheReturnedConfig() {
        // Saved layout for basepanel: qty first and hidden, plus a key gone that the form no
        // longer has and that is dropped.
        UserConfigServiceHelper.setSetting(1L, SETTING,
                "{\"basepanel\":[{\"fieldKey\":\"qty\",\"seq\":1,\"hide\":true},{\"fieldKey\":\"gone\",\"seq\":2}]}");
        form.invokeOperation("fieldconfig");
        FormShowParameter shown = form.getLastShownForm();
        assertEquals("ide_fieldconfig", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("test_form", shown.getCustomParam("entityFormId"));

        String groupsJson = shown.getCustomParam("fieldConfigMap");
        // The root group is keyed by the form id and comes before basepanel in the JSON.
        assertTrue(groupsJson.indexOf("test_form") < groupsJson.indexOf("basepanel"));
        assertFalse(groupsJson.contains("hiddenpanel") || groupsJson.contains("auditor") || groupsJson.contains("gone"));
        Map<String, List<Map<String, Object>>> groups = SerializationUtils.fromJsonString(groupsJson, Map.class);
        assertEquals("billno", groups.get("test_form").get(0).get("fieldKey"));
        // a field after a group keeps counting in its own group
        assertEquals(List.of("remark", 2), List.of(groups.get("test_form").get(1).get("fieldKey"), groups.get("test_form").get(1).get("seq")));
        List<Map<String, Object>> panel = groups.get("basepanel");
        assertEquals("qty", panel.get(0).get("fieldKey"));
        assertEquals(true, panel.get(0).get("hide"));
        // name has no saved entry, so it follows the saved qty in the panel and keeps its caption
        // Name.
        assertEquals("name", panel.get(1).get("fieldKey"));
        assertEquals("Name", panel.get(1).get("fieldName"));
        // The tree view takes group captions from the form metadata, here the panel name Basic.
        assertTrue(((String)shown.getCustomParam("treeview")).contains("\"text\":\"Basic\""));

        // A dialog view on the shown parameter returns a fieldConfig map from group to field
        // entries; closing it hands the map to the parent form, which then hides qty and shows
        // name.
        AbstractFormView dialog = new AbstractFormView(shown, null);
        dialog.returnDataToParent(OperateHost.params("fieldConfig", OperateHost.params("basepanel",
                List.of(OperateHost.params("fieldKey", "qty", "hide", true), OperateHost.params("fieldKey", "name", "hide", false)))));
        dialog.close();
        assertFalse(form.getVisible("qty"));
        assertTrue(form.getVisible("name"));
    }
}
