// Stand-in for the host platform: the attachment service of a page.
package kd.bos.service.attachment;

public interface IAttachmentOperateService {
    void deleteAttachCache(String pageId, String key);
}
