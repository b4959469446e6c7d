// Stand-in for the host platform: a text field of designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.Field;

public class TextField extends Field<TextProp> {
}
