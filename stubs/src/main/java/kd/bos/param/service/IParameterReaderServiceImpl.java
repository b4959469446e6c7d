// Stand-in for the host platform: the parameter reader the host registers; system custom parameters are a plain map.
package kd.bos.param.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;

public class IParameterReaderServiceImpl implements IParameterReaderService {
    private final Map<String, String> customParameters = new ConcurrentHashMap<>();

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        for (String key : customParam.getSearchKeySet()) {
            values.put(key, customParameters.get(key));
        }
        return values;
    }
}
