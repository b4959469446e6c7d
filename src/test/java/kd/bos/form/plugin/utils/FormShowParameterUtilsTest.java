/*
 * Checks how a BaseShowParameter is built from a closed-callback event whose data holds formId,
 * apiType and appId. apiType "1" gives a modal form, with apiservicetype and appId passed on as
 * custom parameters. "2" opens the form in a new main tab, and a blank appId is left out. An event
 * without data gives null.
 */
package kd.bos.form.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;

class FormShowParameterUtilsTest {
    /**
     * The map goes into the event as its data, and getFormShowParameter reads the form id and both
     * parameters from it.
     */
    private static BaseShowParameter build(String apiType, String appId) {
        Map<String, String> data = new HashMap<>();
        data.put("formId", "bos_user");
        data.put("apiType", apiType);
        data.put("appId", appId);
        return FormShowParameterUtils.getFormShowParameter(new ClosedCallBackEvent(new Object(), "api", data));
    }

    @Test
    void apiTypeOneOpensModalOthersInANewMainTabAndNoDataGivesNull() {
        BaseShowParameter modal = build("1", "bos");
        assertEquals("bos_user", modal.getFormId());
        assertEquals(ShowType.Modal, modal.getOpenStyle().getShowType());
        assertEquals("1", modal.getCustomParam("apiservicetype"));
        assertEquals("bos", modal.getCustomParam("appId"));

        // An appId of a single space counts as blank and is expected to be absent from the custom
        // parameters.
        BaseShowParameter tab = build("2", " ");
        assertEquals(ShowType.MainNewTabPage, tab.getOpenStyle().getShowType());
        assertFalse(tab.getCustomParams().containsKey("appId"));
        assertNull(FormShowParameterUtils.getFormShowParameter(new ClosedCallBackEvent(new Object(), "api", null)));
    }
}
