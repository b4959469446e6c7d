// Stand-in for the host platform: a multi-language text field of designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.Field;

public class MuliLangTextField extends Field<TextProp> {
}
