/*
 * Test helper for the list setting tests. registerList() registers the bd_material entity with its
 * three fields and a form config that points at it. reset() clears those caches, the saved schemes
 * and the request context.
 */
package kd.bos.form.plugin.list;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.query.SchemeQuery;

/** The list the settings dialogs configure: form and entity "bd_material" (number, name, picture). */
final class ListSettings {
    /**
     * Used by both dialogs as their ListFieldsControlKey and as the prefix of the user setting
     * keys they write, with suffixes such as .s1 and .s1_sort.
     */
    static final String KEY = "bd_material_list";

    private ListSettings() {
    }

    static void registerList() {
        MainEntityType type = new MainEntityType("bd_material");
        // These captions appear in the plug-ins' messages, as the duplicate-field error in the
        // sort test shows with Name.
        type.addProperty(new TextProp("number")).caption("Number");
        type.addProperty(new TextProp("name")).caption("Name");
        type.addProperty(new PictureProp("picture")).caption("Picture");
        EntityMetadataCache.register(type);
        FormConfig config = new FormConfig();
        config.setEntityTypeId("bd_material");
        FormMetadataCache.putFormConfig("bd_material", config);
    }

    static void reset() {
        FormMetadataCache.clear();
        EntityMetadataCache.clear();
        SchemeQuery.clear();
        RequestContext.reset();
    }
}
