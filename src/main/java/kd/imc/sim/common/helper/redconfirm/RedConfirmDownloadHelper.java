/*
 * Downloads red confirmation bills through LqptService and converts them to download DTOs.
 * formatLqRequest builds the list query. The download method pages through the list and, for each
 * head, calls queryRedConfirmDetailByLqWithErrorCode, then converts each detail with
 * RedConfirmBillHelper.parseDownloadResponse. A failure at either level returns a result from fail
 * carrying the platform error code and empty data, without throwing, so rows collected before the
 * failure are discarded. Paging stops at an empty page, at a short page or after MAX_PAGES list
 * requests.
 */
package kd.imc.sim.common.helper.redconfirm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 从乐企下载红字确认单
 */
public class RedConfirmDownloadHelper {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmDownloadHelper.class);

    /**
     * 一次下载最多翻的页数
     */
    private static final int MAX_PAGES = 100;

    private RedConfirmDownloadHelper() {
    }

    /**
     * 下载请求转换为乐企红字确认单列表查询请求。以销方身份（identity 为 0 或为空）查询时，当前企业为销方；
     * 以购方身份查询时，当前企业为购方。
     *
     * @param requestDTO 下载请求
     * @param saleInfo   当前企业
     */
    public static RedConfirmDownloadHeadRequest formatLqRequest(AllEleRedConfirmDownLoadRequestDTO requestDTO, SaleInfo saleInfo) {
        // The current company's tax number wins, and the request's taxNo is used only when
        // saleInfo is null or its tax number is blank.
        String taxNo = saleInfo != null && StringUtils.isNotBlank(saleInfo.getSaleTaxNo()) ? saleInfo.getSaleTaxNo() : requestDTO.getTaxNo();
        // A blank company name falls back to the name given in the request for the current
        // company's side.
        String name = saleInfo != null ? saleInfo.getSaleName() : null;
        RedConfirmDownloadHeadRequest request = new RedConfirmDownloadHeadRequest();
        request.setNsrsbh(taxNo);
        // Only identity "1" queries as buyer. Any other value, including null or "0", queries as
        // seller.
        if ("1".equals(requestDTO.getIdentity())) {
            request.setYhjslx("1");
            request.setGmfnsrsbh(taxNo);
            request.setGmfmc(StringUtils.isNotBlank(name) ? name : requestDTO.getBuyerName());
            request.setXsfnsrsbh(requestDTO.getSalerTaxNo());
            request.setXsfmc(requestDTO.getSalerName());
        } else {
            request.setYhjslx("0");
            request.setXsfnsrsbh(taxNo);
            request.setXsfmc(StringUtils.isNotBlank(name) ? name : requestDTO.getSalerName());
            request.setGmfnsrsbh(requestDTO.getBuyerTaxNo());
            request.setGmfmc(requestDTO.getBuyerName());
        }
        request.setHzfpxxqrdbh(requestDTO.getRedConfirmBillNo());
        request.setHzqrxxztDm(requestDTO.getRedConfirmBillStatus());
        request.setLzfpdm(requestDTO.getBlueInvoiceCode());
        request.setLzfphm(requestDTO.getBlueInvoiceNo());
        request.setLrrqq(requestDTO.getStartDate());
        request.setLrrqz(requestDTO.getEndDate());
        // A null page number or one below 1 starts at page 1, and a null or non-positive page size
        // defaults to 50. The download loop then advances from these values.
        request.setPageNumber(requestDTO.getPageNo() == null || requestDTO.getPageNo() < 1 ? 1 : requestDTO.getPageNo());
        request.setPageSize(requestDTO.getPageSize() == null || requestDTO.getPageSize() < 1 ? 50 : requestDTO.getPageSize());
        return request;
    }

    /**
     * 从乐企下载红字确认单：按页查询列表，再逐张查询明细并转换为下载数据。
     * 查询失败时返回乐企的错误码和描述，不抛出异常。
     */
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLqWithErrorCode(
            AllEleRedConfirmDownLoadRequestDTO requestDTO, SaleInfo saleInfo) {
        RedConfirmDownloadHeadRequest headRequest = formatLqRequest(requestDTO, saleInfo);
        // One service instance serves all list pages, while each detail query creates its own.
        LqptService lqptService = new LqptService();
        List<AllEleRedConfirmDownLoadResponseDTO> data = new ArrayList<>(16);
        // page counts list requests rather than the page number sent, which starts from the
        // request's own page number.
        for (int page = 0; page < MAX_PAGES; page++) {
            LqptResponse headResponse = lqptService.send(headRequest);
            if (!headResponse.success()) {
                LOGGER.info(String.format("乐企查询红字确认单列表失败：%s", headResponse.getDescription()));
                return fail(headResponse.getErrcode(), String.format(ResManager.loadKDString("查询“数电票红字确认单”列表信息失败：%s。",
                        "RedConfirmBillHelper_1", "imc-sim-service"), headResponse.getDescription()));
            }
            // Null data or a null list is treated like an empty page.
            RedConfirmDownloadHeadResponse headData = (RedConfirmDownloadHeadResponse) headResponse.getData();
            List<RedConfirmDownloadHeadItem> heads = headData == null ? null : headData.getList();
            // An empty page ends paging normally and keeps the heads already collected.
            if (CollectionUtils.isEmpty(heads)) {
                break;
            }
            for (RedConfirmDownloadHeadItem head : heads) {
                RedConfirmDetailRequest detailRequest = new RedConfirmDetailRequest();
                // Each detail request pairs the querying tax number with the seller tax number,
                // uuid and bill number returned in the head.
                detailRequest.setNsrsbh(headRequest.getNsrsbh());
                detailRequest.setXsfnsrsbh(head.getXsfnsrsbh());
                detailRequest.setUuid(head.getUuid());
                detailRequest.setHzqrdbh(head.getHzfpxxqrdbh());
                AllEleResponseListDTO<RedConfirmDetailResponse> detailResponse = queryRedConfirmDetailByLqWithErrorCode(detailRequest);
                // One failing detail aborts the whole download, and rows from earlier heads are
                // dropped.
                if (!detailResponse.getSuccess()) {
                    return fail(detailResponse.getErrcode(), detailResponse.getDescription());
                }
                for (RedConfirmDetailResponse detail : detailResponse.getData()) {
                    data.add(RedConfirmBillHelper.parseDownloadResponse(detail));
                }
            }
            // A page shorter than the page size is taken as the last one, for example 30 heads
            // with size 50, which saves a request for an empty page.
            if (heads.size() < headRequest.getPageSize()) {
                break;
            }
            // The page number advances on the same request object, so every page reuses the
            // filters set by formatLqRequest.
            headRequest.setPageNumber(headRequest.getPageNumber() + 1);
        }
        LOGGER.info(String.format("乐企下载红字确认单%s张", data.size()));
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response = new AllEleResponseListDTO<>();
        response.setErrcode(ErrorType.SUCCESS.getCode());
        response.setDescription(ErrorType.SUCCESS.getDescription());
        response.setData(data);
        return response;
    }

    /**
     * 查询乐企红字确认单明细，失败时返回乐企的错误码和描述，不抛出异常。
     */
    public static AllEleResponseListDTO<RedConfirmDetailResponse> queryRedConfirmDetailByLqWithErrorCode(RedConfirmDetailRequest requestDTO) {
        LqptResponse response = new LqptService().send(requestDTO);
        if (!response.success()) {
            return fail(response.getErrcode(), String.format(ResManager.loadKDString("查询“数电票红字确认单”明细信息失败：%s。",
                    "RedConfirmBillHelper_2", "imc-sim-service"), response.getDescription()));
        }
        // A null detail still returns success with an empty data list, so the caller adds no row
        // for that head.
        RedConfirmDetailResponse detail = (RedConfirmDetailResponse) response.getData();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("乐企返回的红字确认单明细：%s", JSON.toJSONString(detail)));
        }
        AllEleResponseListDTO<RedConfirmDetailResponse> result = new AllEleResponseListDTO<>();
        result.setErrcode(ErrorType.SUCCESS.getCode());
        result.setDescription(ErrorType.SUCCESS.getDescription());
        // The singleton is copied into an ArrayList, so the data list is modifiable like the list
        // fail returns.
        result.setData(detail == null ? new ArrayList<>(0) : new ArrayList<>(Collections.singletonList(detail)));
        return result;
    }

    private static <T> AllEleResponseListDTO<T> fail(String errcode, String description) {
        AllEleResponseListDTO<T> response = new AllEleResponseListDTO<>();
        // A blank platform code is replaced by the generic failure code, so a result from fail
        // never carries an empty code.
        response.setErrcode(StringUtils.isBlank(errcode) ? ErrorType.FAIL.getCode() : errcode);
        response.setDescription(description);
        // Data is an empty list rather than null, so callers can iterate it without a null check.
        response.setData(new ArrayList<>(0));
        return response;
    }
}
