// Stand-in for the host platform: the metadata service the registry hands in; each form's client metadata is a plain map a caller fills.
package kd.bos.service.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataServiceImpl implements MetadataService {
    private final Map<String, String> clientFormMetas = new ConcurrentHashMap<>();

    public Map<String, String> getClientFormMetas() {
        return clientFormMetas;
    }

    public String loadClientFormMeta(String formId) {
        return clientFormMetas.get(formId);
    }
}
