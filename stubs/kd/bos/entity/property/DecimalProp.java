// Stand-in for the platform host's decimal property: unset it reads as zero; a header field may be the form's sum of an entry field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    /** "entry.field" when the form fills this header field with the sum of that entry field, else null. */
    private String sumOf;

    public String getSumOf() {
        return sumOf;
    }

    public void setSumOf(String sumOf) {
        this.sumOf = sumOf;
    }
}
