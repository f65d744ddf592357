/*
 * Holds the pass or fail state and an optional reason for one row's checks, with success
 * defaulting to true.
 */
package kd.imc.sim.common;

/**
 * 导入、异步处理中一行数据的校验结果：初始为成功，任一校验失败后置为失败且不再恢复
 */
public class AsyncCheckDTO {

    private boolean success = true;

    /**
     * 失败原因（可选）
     */
    private String message;

    public AsyncCheckDTO() {
    }

    /**
     * Passing false here starts the row as failed, with no message.
     */
    public AsyncCheckDTO(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
