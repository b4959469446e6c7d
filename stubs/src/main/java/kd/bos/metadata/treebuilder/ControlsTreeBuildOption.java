// Stand-in for the host platform: options of building a layout's control tree: the kinds of layout control left out.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class ControlsTreeBuildOption {
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();

    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }
}
