/*
 * Builds the ApiResult replies of the open API. The success variants wrap optional data and set
 * the prompt message. The fail variants set the message and the error code, and the enum variant
 * delegates to the string variant so both set the same fields.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * 开放接口的返回结果
 */
public class ResponseVo {

    /**
     * The private constructor leaves only the static factories for callers to use.
     */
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
     * 成功结果，message 为提示信息，data 为返回的数据
     */
    public static ApiResult success(String message, Object data) {
        ApiResult result = ApiResult.success(data);
        result.setMessage(message);
        return result;
    }

    /**
     * 失败结果，错误码和错误信息取自接口错误码
     */
    public static ApiResult fail(ApiErrCodeEnum errCode) {
        return fail(errCode.getCode(), errCode.getMsg());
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
