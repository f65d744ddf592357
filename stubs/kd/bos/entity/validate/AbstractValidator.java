// Stand-in for the platform host's operation validator.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperationResult result;
    private String operateKey;
    private String entityKey;

    public abstract void validate();

    public void init(ExtendedDataEntity[] dataEntities, OperationResult result, String operateKey, String entityKey) {
        this.dataEntities = dataEntities;
        this.result = result;
        this.operateKey = operateKey;
        this.entityKey = entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addErrorInfo(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "", "", message, ErrorLevel.Error));
    }
}
