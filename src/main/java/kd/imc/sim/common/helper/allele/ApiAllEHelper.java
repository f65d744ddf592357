/*
 * Checks, for API calls, that a tax number has a logged-in e-tax bureau account. Checks run in
 * order: tax number present, account given or configured, then login state. The first failure
 * returns a failed ApiResult with ApiErrCodeEnum.ERROR, and null means every check passed.
 */
package kd.imc.sim.common.helper.allele;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

/**
 * 数电接口（API 调用场景）辅助类
 */
public class ApiAllEHelper {

    private static final Log LOGGER = LogFactory.getLog(ApiAllEHelper.class);

    private ApiAllEHelper() {
    }

    /**
     * 数电电子税局登录校验。没有传入账号时取税号登记的电子税局账号。
     *
     * @param taxNo   税号
     * @param account 电子税局账号
     * @return 校验通过返回 null，否则返回失败原因
     */
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        if (StringUtils.isBlank(taxNo)) {
            return ApiResult.fail(ResManager.loadKDString("“税号”不能为空。", "ApiAllEHelper_0", "imc-sim-common"),
                    ApiErrCodeEnum.ERROR.getCode());
        }
        String eleAccount = account;
        if (StringUtils.isBlank(eleAccount)) {
            // Used only when no account was passed in.
            eleAccount = AllEleAuthHelper.getEleAccount(taxNo, true);
        }
        if (StringUtils.isBlank(eleAccount)) {
            return ApiResult.fail(String.format(ResManager.loadKDString("税号%s未配置电子税局账号。", "ApiAllEHelper_1", "imc-sim-common"),
                    taxNo), ApiErrCodeEnum.ERROR.getCode());
        }
        // The account is already known here, from the caller or from the configuration.
        if (!AllEleServiceHelper.checkLogin(taxNo, eleAccount)) {
            // The failure is logged with tax number and account before the localized message is
            // returned.
            LOGGER.info(String.format("税号%s的电子税局账号%s未登录", taxNo, eleAccount));
            return ApiResult.fail(String.format(ResManager.loadKDString("税号%1$s的电子税局账号%2$s未登录或登录已失效，请先登录电子税局。", "ApiAllEHelper_2", "imc-sim-common"),
                    taxNo, eleAccount), ApiErrCodeEnum.ERROR.getCode());
        }
        return null;
    }
}
