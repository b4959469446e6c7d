// Stand-in for the host platform: marks an attachment field.
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
