package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;

/**
 * 开放接口的返回结果
 */
public class ResponseVo {

    private ResponseVo() {
    }

    /**
     * 成功结果，message 为提示信息
     */
    public static ApiResult success(String message) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(message);
        return result;
    }

    /**
     * 失败结果，带错误码和错误信息
     */
    public static ApiResult fail(String errorCode, String message) {
        ApiResult result = ApiResult.fail(message);
        result.setErrorCode(errorCode);
        return result;
    }
}
