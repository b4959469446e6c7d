// Stand-in for the host platform: the base of the template tree lists (the standard tree list as it is).
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
