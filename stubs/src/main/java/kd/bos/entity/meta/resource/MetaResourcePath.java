// Stand-in for the host platform: where a form's resources come from: the app, the form and its (app, form clear id) paths.
package kd.bos.entity.meta.resource;

import java.util.List;

import kd.bos.dataentity.Tuple;

public class MetaResourcePath {
    private final String appNumber;
    private final String formId;
    private final List<Tuple<String, String>> resPathList;

    public MetaResourcePath(String appNumber, String formId, List<Tuple<String, String>> resPathList) {
        this.appNumber = appNumber;
        this.formId = formId;
        this.resPathList = resPathList;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getFormId() {
        return formId;
    }

    public List<Tuple<String, String>> getResPathList() {
        return resPathList;
    }
}
