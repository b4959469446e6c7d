// Stand-in for the host platform: reads a properties file through the class loader the subclass names, once.
package kd.bos.properties;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Loads the file on the first lookup only; a missing file leaves every key null.
 */
public abstract class AbstractPropertyReader {
    private Properties properties;

    protected abstract String getConfigFileName();

    protected abstract ClassLoader getClassLoader();

    public String getProperty(String key) {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
                if (in != null) {
                    loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            properties = loaded;
        }
        return properties.getProperty(key);
    }
}
