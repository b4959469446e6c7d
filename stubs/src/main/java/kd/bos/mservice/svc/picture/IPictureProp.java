// Stand-in for the host platform: marks a picture field.
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
