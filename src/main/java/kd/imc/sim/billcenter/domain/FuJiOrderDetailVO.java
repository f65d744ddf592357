/*
 * Holds one tabular data block made of column names, column types and rows. A row in exec0 is a
 * bare list of values with no keys of its own, so the column a value belongs to can only be found
 * from its position among the column names.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 富基零售接口返回的数据块：fieldName 为列名，exec0 为各行列值
 */
public class FuJiOrderDetailVO {

    /** 列名 */
    private List<String> fieldName;

    /** 列类型 */
    private List<String> fieldType;

    /** 行数据 */
    private List<List<Object>> exec0;

    public List<String> getFieldName() {
        return fieldName;
    }

    public void setFieldName(List<String> fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getFieldType() {
        return fieldType;
    }

    public void setFieldType(List<String> fieldType) {
        this.fieldType = fieldType;
    }

    public List<List<Object>> getExec0() {
        return exec0;
    }

    public void setExec0(List<List<Object>> exec0) {
        this.exec0 = exec0;
    }
}
