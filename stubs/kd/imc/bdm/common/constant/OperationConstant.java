// Replacement for the sibling base-data module's operation helpers: the error text of an operation result.
package kd.imc.bdm.common.constant;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationConstant {

    private OperationConstant() {
    }

    /**
     * The messages of the result's errors and validation failures, one per line; with none of those
     * the result's own message; "" for a null result.
     */
    public static String getErrorMsg(OperationResult operationResult) {
        if (operationResult == null) {
            return "";
        }
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        if (infos == null || infos.isEmpty()) {
            String message = operationResult.getMessage();
            return message == null ? "" : message;
        }
        StringBuilder msg = new StringBuilder();
        for (IOperateInfo info : infos) {
            if (info.getMessage() == null || info.getMessage().isEmpty()) {
                continue;
            }
            if (msg.length() > 0) {
                msg.append('\n');
            }
            msg.append(info.getMessage());
        }
        return msg.toString();
    }
}
