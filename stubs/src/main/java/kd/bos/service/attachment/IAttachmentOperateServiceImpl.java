// Stand-in for the host platform: the attachment cache of pages, by page id and control key; records what was dropped.
package kd.bos.service.attachment;

import java.util.ArrayList;
import java.util.List;

public class IAttachmentOperateServiceImpl implements IAttachmentOperateService {
    private final List<String> deleted = new ArrayList<>();

    public void deleteAttachCache(String pageId, String key) {
        deleted.add(pageId + "/" + key);
    }
}
