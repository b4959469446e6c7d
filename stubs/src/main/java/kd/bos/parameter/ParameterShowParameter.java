// Stand-in for the host platform: the show parameter of a parameter form; shown in a container it opens as an embedded view (found by its page id) over a parameter model of the form's registered entity type.
package kd.bos.parameter;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.AbstractFormView;

public class ParameterShowParameter extends kd.bos.form.FormShowParameter {
    private static final long serialVersionUID = 1L;

    /** The host's part of showing it in a container: the embedded view, opened. */
    public AbstractFormView createEmbeddedView() {
        MainEntityType type = EntityMetadataCache.contains(getFormId()) ? EntityMetadataCache.getDataEntityType(getFormId())
                : new MainEntityType(getFormId());
        AbstractFormView view = new AbstractFormView(this, new ParameterDataModel(type));
        view.open();
        return view;
    }
}
