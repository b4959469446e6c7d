// Stand-in for the host platform: reads system custom parameters.
package kd.bos.param.service;

import java.util.Map;

import kd.bos.entity.param.CustomParam;

public interface IParameterReaderService {
    Map<String, String> loadCustomParameterFromCache(CustomParam customParam);
}
