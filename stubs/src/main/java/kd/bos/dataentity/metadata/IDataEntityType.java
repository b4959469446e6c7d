// Stand-in for the host platform: the type of a data entity, with its properties looked up by name ignoring case.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty findProperty(String name);

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();
}
