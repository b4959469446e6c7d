// Stand-in for the host platform: a form's texts in one language and the clear ids of the forms it inherits, in order.
package kd.bos.entity.meta.resource;

import java.util.List;
import java.util.Map;

class FormResObject {
    private final Map<String, String> texts;
    private final List<String> inheritClearIdSorted;

    FormResObject(Map<String, String> texts, List<String> inheritClearIdSorted) {
        this.texts = texts;
        this.inheritClearIdSorted = inheritClearIdSorted;
    }

    Map<String, String> getTexts() {
        return texts;
    }
}
