package kd.imc.sim.formplugin.bill.splitMerge.split;

import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;

/**
 * 单据拆分服务：按拆分规则把一张（合并后的）单据拆成发票
 */
public interface IBillSplitService {

    /**
     * 是否支持该拆分请求
     *
     * @param request 拆分请求
     * @return true 由当前实现拆分
     */
    boolean support(SplitRequestDTO request);

    /**
     * 拆分单据
     *
     * @param request 拆分请求
     * @return 拆分后的发票及单据明细与发票明细的关联关系
     */
    SplitResponseDTO split(SplitRequestDTO request);
}
