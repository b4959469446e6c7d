// Stand-in for the host platform: listens to a data model's changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    default void afterSetEntryTop(AfterMoveEntryEventArgs e) {
    }

    default void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
    }
}
