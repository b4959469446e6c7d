// Stand-in for the host platform: the plug-in of the list settings container, which calls its pages' save methods.
package kd.bos.form.plugin;

public class ListFieldsControlPlugin extends AbstractFormPlugin {
}
