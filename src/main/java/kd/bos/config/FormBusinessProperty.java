/*
 * Gives static lookup of settings from bos-form-business_config.properties through one shared
 * reader that loads the file with this class's class loader.
 */
package kd.bos.config;

import kd.bos.properties.AbstractPropertyReader;

public class FormBusinessProperty extends AbstractPropertyReader {
    private static final FormBusinessProperty INSTANCE = new FormBusinessProperty();

    protected String getConfigFileName() {
        return "bos-form-business_config.properties";
    }

    protected ClassLoader getClassLoader() {
        return FormBusinessProperty.class.getClassLoader();
    }

    public static String get(String key) {
        return INSTANCE.getProperty(key);
    }
}
