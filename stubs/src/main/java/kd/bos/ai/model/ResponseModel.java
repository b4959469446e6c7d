// Stand-in for the host platform: an answer of the AI assistant with its kind and model.
package kd.bos.ai.model;

public class ResponseModel {
    private final String type;
    private final Object model;

    private ResponseModel(String type, Object model) {
        this.type = type;
        this.model = model;
    }

    public static ResponseModel createUiNameResponse(UiNameModel model) {
        return new ResponseModel("uiName", model);
    }

    public Object getModel() { return model; }
}
