// Stand-in for the platform host's decimal property (amounts, prices, quantities); a new row holds 0.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
}
