// Stand-in for the host platform: the designer metadata of a form (layout): its number, name, the form it lays out, whether it is a mobile layout, and its controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private String key;
    private LocaleString name;
    private String bizFormId;
    private boolean mobile;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizFormId() {
        return bizFormId;
    }

    public void setBizFormId(String bizFormId) {
        this.bizFormId = bizFormId;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    protected List<ControlAp<?>> getLayoutItems() {
        return items;
    }
}
