// Stand-in for the host platform: the plug-in the host adds to bill forms to give new bills their number.
package kd.bos.form.plugin;

public class CodeRulePlugin extends AbstractFormPlugin {
}
