// Stand-in for the host platform: hears each cell a grid packs for the client, and may change its value.
package kd.bos.form.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
