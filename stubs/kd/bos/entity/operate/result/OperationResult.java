// Stand-in for the platform host's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private boolean success = true;

    public boolean isSuccess() {
        return success && errors.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        if (message != null) {
            return message;
        }
        StringBuilder s = new StringBuilder();
        for (IOperateInfo info : errors) {
            s.append(s.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return s.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success " : "failed ") + successPkIds + (errors.isEmpty() ? "" : " " + errors);
    }
}
