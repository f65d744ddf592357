/*
 * Gets and formats the fully digital credit quota for a tax number, using cached values before
 * calling the tax bureau. getCreditQuota returns the cached available quota if present. Otherwise
 * it checks login, posts QUERY_CREDIT_QUOTA, caches the formatted total and available amounts
 * under the two key prefixes, and returns the available amount. Every failure path returns "0.00"
 * without caching, so the next call queries again.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.dto.allele.CreditQuotaResponseDTO;

/**
 * 数电授信额度。可用额度缓存在 "creditQuota_"+税号，总额度缓存在 "totalCreditQuota_"+税号，
 * 缓存4小时（14400秒）；数电开票成功后按返回的额度刷新缓存。
 */
public class CreditQuotaHelper {

    public static final String CREDIT_QUOTA_KEY = "creditQuota_";

    public static final String TOTAL_CREDIT_QUOTA_KEY = "totalCreditQuota_";

    public static final int CACHE_SECONDS = 14400;

    private static final String ZERO = "0.00";

    private CreditQuotaHelper() {
    }

    /**
     * 千分位、两位小数（四舍五入）的金额文本，例如 1234.5 得 "1,234.50"；null 得 "0.00"
     */
    public static String getNumberFormat(BigDecimal amount) {
        if (amount == null) {
            return ZERO;
        }
        // Built on each call with the default locale's separators. Examples: 0.005 gives "0.01"
        // and -1234.5 gives "-1,234.50".
        DecimalFormat format = new DecimalFormat("#,##0.00");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount);
    }

    /**
     * 税号的可用授信额度（千分位文本）。先取缓存；没有缓存时向税局查询：需要登录时打开税局登录
     * （登录回调按 request_path 刷新额度）并返回 "0.00"，查询失败时提示原因并返回 "0.00"，
     * 成功时缓存可用额度和总额度并返回可用额度。
     */
    public static String getCreditQuota(AbstractFormPlugin plugin, String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return ZERO;
        }
        // A cached value is returned as is, with no refresh until it expires.
        String creditQuota = CacheHelper.get(CREDIT_QUOTA_KEY + taxNo);
        if (StringUtils.isNotBlank(creditQuota)) {
            return creditQuota;
        }
        String requestPath = AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath();
        Map<String, Object> params = new HashMap<>(4);
        params.put("salertaxno", taxNo);
        params.put("request_path", requestPath);
        // When login is needed the result is "0.00" and no query is sent.
        if (AllEleServiceHelper.isNeedLogin(plugin, params)) {
            return ZERO;
        }
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setRequest_path(requestPath);
        AllEleResponseDTO<CreditQuotaResponseDTO> response = AllEleServiceHelper.doPost(taxNo, request, CreditQuotaResponseDTO.class);
        // A null response shows nothing. A failed response shows its description only when a form
        // plugin is given.
        if (response == null || !response.getSuccess() || response.getData() == null) {
            if (response != null && plugin != null) {
                plugin.getView().showTipNotification(response.getDescription());
            }
            return ZERO;
        }
        CreditQuotaResponseDTO data = response.getData();
        // The total is cached on its own, so it can be stored even when the available amount is
        // blank. A blank total is not cached.
        if (StringUtils.isNotBlank(data.getTotalVolume())) {
            CacheHelper.put(TOTAL_CREDIT_QUOTA_KEY + taxNo, getNumberFormat(new BigDecimal(data.getTotalVolume())), CACHE_SECONDS);
        }
        if (StringUtils.isBlank(data.getAvailableVolume())) {
            return ZERO;
        }
        // For example, "12345.678" is cached and returned as "12,345.68".
        creditQuota = getNumberFormat(new BigDecimal(data.getAvailableVolume()));
        CacheHelper.put(CREDIT_QUOTA_KEY + taxNo, creditQuota, CACHE_SECONDS);
        return creditQuota;
    }
}
