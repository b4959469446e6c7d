// Stand-in for the host platform: the session's open pages, as the views register them by page id.
package kd.bos.mvc;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = AbstractFormView.findView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    public boolean existView(String pageId) {
        return AbstractFormView.findView(pageId) != null;
    }
}
