// Stand-in for the platform host's entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);
}
