// Stand-in for the platform host's operation service: runs the registered op plug-ins, then the standard work.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] rows,
            OperateOption option) {
        return Operations.execute(operationKey, entityName, rows, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        return Operations.execute(operationKey, entityName, Operations.loadAll(entityName, pks), option);
    }
}
