// Stand-in for the host platform: a base data field of designer metadata (its default value is chosen in the default value editor).
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.Field;

public class BasedataField extends Field<BasedataProp> {
}
