// Stand-in for the host platform: a facade the host calls around form operations.
package kd.bos.facade.form;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IFormLifecycleFacade {
    FacadeResult beforeInvokeOperation(Map<String, Object> params);
}
