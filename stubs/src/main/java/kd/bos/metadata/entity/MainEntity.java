// Stand-in for the host platform: the main (root) entity of designer metadata.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class MainEntity extends Entity<MainEntityType> {
}
