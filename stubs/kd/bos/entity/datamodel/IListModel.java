// Stand-in for the platform host's list model interface.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
