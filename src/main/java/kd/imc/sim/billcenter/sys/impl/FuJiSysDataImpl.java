/*
 * Pulls one sales receipt from a remote retail system, keyed by register number and receipt
 * number, stores it as a bill-center source bill and returns it as BillVo rows. It also posts
 * issued-invoice results back to that system and relays manual callbacks. In getData, the flow
 * takes a distributed lock, checks the existing bill status, then fetches the receipt through
 * doGetDataService and getHttpResult as a signed form POST. It then logs the raw reply, checks the
 * configured limit date and builds the bill in dealCreateBillCenterDataMethod. The reply is parsed
 * by getFuJiOrderDataMethod into a map from row index to an array of single-key objects, and every
 * helper reads fields from that shared map.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.FuJiOrderDataVO;
import kd.imc.sim.billcenter.domain.FuJiOrderDetailVO;
import kd.imc.sim.billcenter.domain.FuJiOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 富基零售系统数据拉取
 */
public class FuJiSysDataImpl implements ExternalSystemsDataService
{
	
	private static final Log logger = LogFactory.getLog(FuJiSysDataImpl.class);

	/**
	 * Any exception raised after the lock is held is turned into a single BillErrorVo with failNum
	 * 1 and returned rather than thrown. A failed tryLock or missing parameters still throw to the
	 * caller, because they sit outside the inner catch.
	 */
	@Override
	public List<BillVo> getData(JSONObject paramObject)
	{
		List<BillVo> applyBillList = new ArrayList<BillVo>();
		// 前端系统请求页面参数
		String paramContent = paramObject.getString("paramContent");
		String systemCode = paramObject.getString("systemCode");
		logger.info("FuJiSysDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
		// Both values are required. If either is empty, the PARAM_IS_NULL error is thrown with the
		// system code as its argument.
		if (!StringUtils.isEmpty(paramContent) && !StringUtils.isEmpty(systemCode))
		{
			//拉取数据，加锁,执行完成必须解锁
			try (DLock lock = DLock.create("getFuJiOrderThread", "getFuJiOrderLogic"))
			{
				// tryLock does not wait, so a second concurrent pull fails at once. This exception
				// sits outside the inner try, so it reaches the caller instead of becoming an
				// error row.
				if (!lock.tryLock())
				{
					String errorMsg = ResManager.loadKDString("当前正在拉取订单数据，请稍候重试。", "CenterElectronicsDataImpl_14", "imc-sim-service");
					throw new KDBizException(errorMsg);
				}
				try
				{
					// 1、根据来源系统获取相关信息	
					BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
					// The front-system configuration row supplies the URL, the signing key and the
					// request parameters used by doGetDataService and by the callbacks.
					DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
					if (frontSystemObject == null)
						throw new KDBizException(String.format(ResManager.loadKDString("系统%1$s参数配置匹配失败。", "FuJiSysDataImpl_0", "imc-sim-service"), systemCode));
					BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
					// 2、根据参数选择测试拉取还是正式拉取 
					String result = "";
					// client_enc_key serves two roles: it is the signing key in doGetDataService
					// and the test switch here. Boolean.parseBoolean returns true only for the
					// text true, ignoring case, so any real key leaves flag false.
					String client_enc_key = frontSystemObject.getString("client_enc_key");
					// 根据页面前端订单编号判断是否存在相关订单数据
					String billNoParam = getBillNoParamMethod(paramContent);
					boolean flag = false;
					if (StringUtils.isNotEmpty(client_enc_key)) {
						flag = Boolean.parseBoolean(client_enc_key);
					}
					// 测试拉取
					if (flag) {
						// A fixed reply is used instead of calling the remote system. Its exec0
						// row carries CODE -1, so getFuJiOrderDataMethod later throws, and a test
						// pull always ends as an error row through the catch below.
						result = "{\"compression\":\"0\",\"info\":\"执行成功\",\"sign\":\"AFBEF1839B6397A29412510D2EA0C5AE\",\"status\":\"1\","
								+ "\"value\":\"{\\\"GETINVOICE\\\":{\\\"exec0\\\":[[\\\"-1\\\",\\\"该小票不存在\\\"]],\\\"fieldName\\\":[\\\"CODE\\\",\\\"MSG\\\"],\\\"fieldType\\\":[\\\"S\\\",\\\"S\\\"]}}\"}";
					} else {
						// 根据页面获取相关参数、先校验单据中心是否存在相关订单数据，
						DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNoParam, systemCode);
						// 为空则直接调用相关接口，否则去判断是否做相关的拦截规则
						if (dynamicObject == null) {
							result = doGetDataService(frontSystemObject, paramContent);
						} else {
							// 原始订单编号	
							String billno = dynamicObject.getString("billno");
							// 发票状态
							String invoice_status = dynamicObject.getString("invoice_status");
							// 下推状态
							String push_status = dynamicObject.getString("pushstatus");	 
							logger.info("FuJiSysDataImpl, 原始订单编号：{}，发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);
							// Checks run in order: invoice status 1 or 5 refuses as already
							// invoiced, 2 refuses as partly invoiced, and only after that push
							// status 0 or 1 refuses as already pushed. Each refusal returns a
							// one-element error list without calling the remote system.
							if ("1".equals(invoice_status) || "5".equals(invoice_status)) {
								BillErrorVo billErrorVo = new BillErrorVo();
								billErrorVo.setFailNum(1);
								// 当前订单编号:{0}，已经完成开票操作！
								String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！", "FuJiSysDataImpl_4", "imc-sim-service"), billNoParam);
								billErrorVo.setErrorMsg(errorMsg);
								applyBillList.add(billErrorVo);
								return applyBillList;
							} else if ("2".equals(invoice_status)) {
								BillErrorVo billErrorVo = new BillErrorVo();
								// 此订单已部分开票，请联系客服开具剩余发票金额!
								String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "FuJiSysDataImpl_5", "imc-sim-service");
								billErrorVo.setErrorMsg(errorMsg);
								billErrorVo.setFailNum(1);
								applyBillList.add(billErrorVo);
								return applyBillList;
							} else if ("0".equals(push_status) || "1".equals(push_status) ) {
								BillErrorVo billErrorVo = new BillErrorVo();
								// 此订单已下推或部分下推处理，不能重复拉取账单数据。#GalaSysDataImpl_13#
								String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据。","GalaSysDataImpl_13", "imc-sim-service");
								billErrorVo.setErrorMsg(errorMsg);
								billErrorVo.setFailNum(1);
								applyBillList.add(billErrorVo);
								return applyBillList;
							}
							// An existing record that is neither invoiced nor pushed is fetched
							// again. dealCreateBillCenterDataMethod then overwrites it instead of
							// adding a duplicate.
							result = doGetDataService(frontSystemObject, paramContent);
						} 	
					}
					// 调用存储日志操作，将拉取的初始数据存入相关数据包中
					dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);
					// 判断当前拉取的账单日期是否早于设定的限制日期
					String errorMsg = dealCheckNoPullBillDataMethod(systemCode, result);
					if (StringUtils.isNotEmpty(errorMsg))
						throw new KDBizException(errorMsg);
					// 生成原始单据数据
					dealCreateBillCenterDataMethod(result, paramContent, systemCode, applyBillList);
				    // 进行参数校验
				    flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
				    if (flag)
				    	billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);	
				} catch (Exception ex) {
					// The message may be null for exceptions without one, and it is still stored
					// on the error row.
					String errorMsg = ex.getMessage();
					logger.error("获取富基零售业务系统的待申请开票数据出现异常:{}", errorMsg);
					BillErrorVo billErrorVo = new BillErrorVo();
					billErrorVo.setErrorMsg(errorMsg);
					billErrorVo.setFailNum(1);
					applyBillList.add(billErrorVo);
					return applyBillList;
				} finally {
					// This runs on every exit from the inner try, including the early error
					// returns and the catch return.
					lock.unlock();
				}
			}
		} else {
			throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
		}		
		return applyBillList;	
	}
	
	/**
	 *  判断当前拉取的账单日期是否早于设定的限制日期
	 */
	private String dealCheckNoPullBillDataMethod(String systemCode, String result) {
		// Looks up the interface mapping whose number equals the system code. With no mapping, no
		// limit_date, or a limit_date that cannot be read, no limit applies and null is returned.
		QFilter qFilter = new QFilter("number", "=", systemCode);
		DynamicObject  simClassMappingCfg = SimClassMappingService.getInterfaceByCondition(qFilter);	
		if (simClassMappingCfg != null) {
			Date limitDate = null;
			try {
				limitDate = simClassMappingCfg.getDate("limit_date");	
				if (limitDate == null)
					return null;
			} catch (Exception e) {
				return null;
			}
			// The reply is parsed here a second time, and the same parse errors that
			// dealCreateBillCenterDataMethod would raise are thrown from here first.
			Map<Integer, JSONArray> resultMap = getFuJiOrderDataMethod(result);
			Date billDate = getBillDateMethod(resultMap);
			logger.info("FuJiSysDataImpl, limitDate:{}, billDate:{}", limitDate, billDate);
			// The comparison is inclusive, so a receipt dated exactly at the limit instant is
			// refused. When SALETIME is missing, getBillDateMethod returns the current time, which
			// normally passes.
			if (billDate.compareTo(limitDate) <= 0) {
				String errorMsg = String.format(ResManager.loadKDString("当前日期“%1$s”前的，为避免重复开票，不能拉取数据。", "FuJiSysDataImpl_CHECK_DATE_0", "imc-sim-service"),  DateUtils.format(limitDate));
				return errorMsg;
			}
		}
		return null;
	}

	/**
	 * The reply is an outer object with status, info and value, where value is itself a JSON
	 * string. The value is parsed separately and attached to the object bound from the remaining
	 * outer fields, then the GETINVOICE block is flattened into the row map.
	 */
	private Map<Integer, JSONArray> getFuJiOrderDataMethod(String result) {
		if (StringUtils.isNotEmpty(result)) {					 
			// 格式化外电数据进行相关操作	 
			JSONObject resultObject = JSONObject.parseObject(result);
			String value = resultObject.getString("value");		
			if (StringUtils.isEmpty(value)) {
				String errorMsg = ResManager.loadKDString("当前富基零售返回的开票对象为空。", "FuJiSysDataImpl_6", "imc-sim-service");
				throw new KDBizException(errorMsg);	
			}
			FuJiOrderDataVO fuJiOrderDataVO = JSONObject.parseObject(value, FuJiOrderDataVO.class);
			if (fuJiOrderDataVO == null) {
				String errorMsg = ResManager.loadKDString("当前富基零售返回的开票数据为空。", "FuJiSysDataImpl_7", "imc-sim-service");
				throw new KDBizException(errorMsg);	
			}			  
			// value is removed before the outer object is bound to FuJiOrderVO, and the separately
			// parsed FuJiOrderDataVO is set on it afterwards.
			resultObject.remove("value");	
			FuJiOrderVO fuJiOrderVO = JSONObject.parseObject(resultObject.toString(), FuJiOrderVO.class);
			if (fuJiOrderVO == null) {
				String errorMsg = ResManager.loadKDString("当前富基零售返回的开票详情数据为空。", "FuJiSysDataImpl_8", "imc-sim-service");
				throw new KDBizException(errorMsg);	
			} 
			fuJiOrderVO.setValue(fuJiOrderDataVO);
			String status = fuJiOrderVO.getStatus();
			String info = fuJiOrderVO.getInfo();
			logger.info("dealFormatBillDataMethod, status:{}, info:{}", status, info);			
			// Only status 1 is accepted. Any other status is rejected before the detail block is
			// read.
			if (!StringUtils.equals("1", status)) {
				String errorMsg = ResManager.loadKDString("“富基零售”返回的开票数据“状态码”不正确。", "FuJiSysDataImpl_9", "imc-sim-service");
				throw new KDBizException(errorMsg);	
			}				
			FuJiOrderDetailVO fuJiOrderDetailVO = fuJiOrderDataVO.getGETINVOICE();	
			if (fuJiOrderDetailVO == null) {
				String errorMsg = ResManager.loadKDString("当前富基零售返回的开票详情数据为空。", "FuJiSysDataImpl_10", "imc-sim-service");
				throw new KDBizException(errorMsg);	
			}
			Map<Integer, JSONArray> resultMap = new HashMap<Integer, JSONArray>();
			// 对订单详情进行格式化处理
			dealFormatOrderDetailMethod(resultMap, fuJiOrderDetailVO);
			// CODE and MSG are taken from the first row that has them, by scanning the map, and
			// are returned as strings.
			Object code = getElementDataByMap("CODE", resultMap);
			Object message = getElementDataByMap("MSG", resultMap);
			// CODE -1 means the receipt was not found. The remote MSG is preferred as the error
			// text, and the local message is used only when MSG is absent.
			if ("-1".equals(code)) {
				// “订单数据”不存在
				String errorMsg = ResManager.loadKDString("“订单数据”不存在。", "FuJiSysDataImpl_11", "imc-sim-service");
				throw new KDBizException(message == null ? errorMsg : message.toString());
			}
			return resultMap;
		} else {
			// “富基零售系统”获取不到相关的“账单数据”。
			String errorMsg = ResManager.loadKDString("“富基零售系统”获取不到相关的“账单数据”。", "FuJiSysDataImpl_12", "imc-sim-service");
			// An empty or null reply ends here as a no-data error.
			throw new KDBizException(errorMsg);	
		}		
	}

	/**
	 * 获取订单参数获取
	 * @param paramContent
	 * @return
	 */
	private String getBillNoParamMethod(String paramContent) {
			// Leading zeros are removed from FPHM through Integer.parseInt, so a value that starts
			// with 0 must be numeric and fit in an int, or NumberFormatException is thrown. A
			// missing SYJH is concatenated as the text null.
			JSONObject paramObject = JSONObject.parseObject(paramContent);
		String cashRegisterNo = paramObject.getString("SYJH");
		String invoiceNo = paramObject.getString("FPHM");
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.startsWith("0")) {
			invoiceNo = String.valueOf(Integer.parseInt(invoiceNo));
		}
		return cashRegisterNo + "_" + invoiceNo;
	}

	/**
	 * Sends the issued invoice's code, number and seller tax id back to the remote system for the
	 * receipt behind this bill. Nothing is sent when invociceFailCallBack returns true, when
	 * invoiceVo is null, or when the system code has no configuration.
	 */
	@Override
	public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
		if (invociceFailCallBack(dynamicObject)) {
			return;
		}
		if (invoiceVo == null) {
			logger.error("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
			return;
		}
		BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
		String systemCode = invoiceVo.getSystemSource();
		String billNo = invoiceVo.getBillNo();
		String batch = invoiceVo.getBatch();
		logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}, batch:{}", systemCode, billNo, batch);
		DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
		if (frontSystemObject != null) {
			if (StringUtils.isBlank(billNo)) {
				// With no bill number, the batch is used instead, so the receipt key can still be
				// recovered from it.
				billNo = invoiceVo.getBatch();
			}
			String SYJH = null;
			String FPHM = null;
			// Splits the register_receipt key built by getBillNoParamMethod, for example 12_345
			// gives SYJH 12 and FPHM 345. Without an underscore, both stay null and are sent as
			// the text null.
			if (StringUtils.isNotEmpty(billNo) && billNo.contains("_")) {
				SYJH = billNo.split("_")[0];
				FPHM = billNo.split("_")[1];
			}	
			String INVOICETYPE = invoiceVo.getInvoiceType();
			// Only these four type codes are translated to the letters the remote system expects.
			// Any other code is sent unchanged.
			if (StringUtils.equalsAny(INVOICETYPE, "028", "026")) {
				// 卷式发票
				INVOICETYPE = "d";
			}
			else if (StringUtils.equalsAny(INVOICETYPE, "004", "007")) {
				// 普通发票
				INVOICETYPE = "z";
			}
			// 开票订单原始订单编号
			String BILLID = invoiceVo.getBillNo();
			// 发票代码
			String INVOICECODE = invoiceVo.getInvoiceCode();
			// An empty invoice code is sent as the literal text null rather than an empty value.
			if (StringUtils.isEmpty(INVOICECODE))
				INVOICECODE = "null";
			// 发票号码
			String INVOICENO = invoiceVo.getInvoiceNum();
			// 销方税号
			String SELLERTAXID = invoiceVo.getSellerTaxpayerId();
			logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, invoiceCode:{}, invoiceNo:{}, sellerTaxpayerId:{}", INVOICECODE, INVOICENO, SELLERTAXID);
			String systemUrl = frontSystemObject.getString("system_url");
			String appkey = frontSystemObject.getString("client_enc_key");
			String apiid = frontSystemObject.getString("apiid");
			String client = frontSystemObject.getString("client_secret");
			String compression = frontSystemObject.getString("compression");
			String exeinfo = frontSystemObject.getString("client_id");
			// The eight values must stay in this column order, and each is escaped by
			// escapeParaValue because it is embedded inside single quotes.
			String para = "{'SENDINVOICEDATA':{'COLUMNTYPE':['S','S','S','S','S','S','S','S'],'PARAMETER':[['" + escapeParaValue(SYJH) +  "','" + escapeParaValue(FPHM) + "','" + escapeParaValue(billNo) + "','" + escapeParaValue(INVOICETYPE) + "','" + escapeParaValue(BILLID) +  "','" + escapeParaValue(INVOICECODE) + "','" + escapeParaValue(INVOICENO) + "','" + escapeParaValue(SELLERTAXID) + "']]}}";
			String timestamp = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
			logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, systemUrl:{}, apiid:{}, compression:{}, exeinfo:{}, para:{}, timestamp:{}", systemUrl, apiid, compression, exeinfo, para, timestamp);
			StringBuilder bs = new StringBuilder();
			// The signing string is the key, then each parameter name followed by its value in
			// alphabetical name order, then the key again. doGetDataService builds it the same
			// way. The signature covers the raw para, while the request body carries the
			// URL-encoded para.
			bs.append(appkey).append("apiid").append(apiid).append("client").append(client).append("compression").append(compression).append("exeinfo").append(exeinfo).append("para").append(para).append("timestamp").append(timestamp).append(appkey);
			String requestContent = "";
			String result = "";
			try {
				String sign = MD5.md5Hex(bs.toString());
				logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 加密签名sign:{}", sign);
				// 发送json格式数据，需要对其进行编码
				String paraEnCoder = URLEncoder.encode(para,"utf-8");
				requestContent = "apiid=" + apiid + "&client=" + client + "&compression=" + compression + "&exeinfo=" + exeinfo + "&para=" + paraEnCoder + "&sign=" + sign + "&timestamp=" + timestamp;
				logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 请求内容requestContent:{}", requestContent);
				result = getHttpResult(systemUrl, requestContent, "utf-8");
				logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 结果状态回传返回内容是：{}", result);		 		
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// This runs even after an I/O failure, so the attempt is always logged, with an
				// empty result on failure. Invoice property 0 logs as a blue result and updates
				// callback statistics, 1 logs as a red result only, and any other value records
				// nothing.
				int invoiceProperty = invoiceVo.getInvoiceProperty();
				if (0 == invoiceProperty) {
					dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, requestContent, result);	
					dealStaticsCallbackMethod(billNo, systemCode, result);
				} else if (1 == invoiceProperty) {
					dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, requestContent, result);
				}
			}
		}

	}

	/**
	 * The callback counts as success (status 1) only when the reply status is 1, info equals the
	 * fixed success text and some exec0 row has CODE 0. An empty or unparsable reply counts as
	 * failure (status 2), and failures use the overload that also passes a count of 1.
	 */
	private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
		String callbackStatus = "";
		if (StringUtils.isNotBlank(result)) {
			FuJiOrderVO fuJiOrderVO = parseCallbackResultMethod(result);
			if (fuJiOrderVO != null) {
				String status = fuJiOrderVO.getStatus();
				String info = fuJiOrderVO.getInfo();
				FuJiOrderDataVO fuJiOrderDataVO = fuJiOrderVO.getValue();
				// 发票回传对象
				FuJiOrderDetailVO fuJiOrderDetailVO = fuJiOrderDataVO == null ? null : fuJiOrderDataVO.getSENDINVOICEDATA();
				List<String> fieldNameList = fuJiOrderDetailVO == null ? null : fuJiOrderDetailVO.getFieldName();
				List<List<Object>> exec0List = fuJiOrderDetailVO == null ? null : fuJiOrderDetailVO.getExec0();
				boolean isSuccess = false;
				// The break leaves only the inner loop. The remaining rows are still scanned, but
				// isSuccess can never go back to false.
				for (int i = 0; fieldNameList != null && exec0List != null && i < exec0List.size(); i++) {
					List<Object> fieldValueList = exec0List.get(i);
					for (int j = 0; j < fieldValueList.size(); j++) {
						String fieldName = fieldNameList.get(j);
						Object fieldValue = fieldValueList.get(j);
						// Values are matched to names by position: the j-th value of a row belongs
						// to the j-th entry of fieldName.
						if ("CODE".equals(fieldName) && "0".equals(fieldValue)) {
							isSuccess = true;
							break;
						}				
					}
				}
				if ("1".equals(status) && "执行成功".equals(info) && isSuccess) {
					callbackStatus = "1";
				} else {
					callbackStatus = "2";
				}
			} else {
				callbackStatus = "2";
			}
		} else {
			callbackStatus = "2";
		}
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// 回传发生异常的情况
		if ("2".equals(callbackStatus)) {
			billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
		} else {
			billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
		}
	}

	private FuJiOrderVO parseCallbackResultMethod(String result) {
		try {
			JSONObject resultObject = JSONObject.parseObject(result);
			if (resultObject == null) {
				return null;
			}
			String value = resultObject.getString("value");
			resultObject.remove("value");
			FuJiOrderVO fuJiOrderVO = JSONObject.parseObject(resultObject.toString(), FuJiOrderVO.class);
			if (fuJiOrderVO != null && StringUtils.isNotEmpty(value)) {
				fuJiOrderVO.setValue(JSONObject.parseObject(value, FuJiOrderDataVO.class));
			}
			return fuJiOrderVO;
		} catch (Exception ex) {
			logger.error("FuJiSysDataImpl, parseCallbackResultMethod, 回传结果解析异常:{}", ex.getMessage());
			return null;
		}
	}

	/**
	 * Dispatches on which key is present, checking approvalResult first, then approvalProcess,
	 * then approvalSuccess. Only a payload with none of them is forwarded to the remote system.
	 */
	@Override
	public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject)
	{
		BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
		if (paramObject.containsKey("approvalResult"))
		{
			billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
		}
		else if (paramObject.containsKey("approvalProcess"))
		{
			billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
		}
		else if (paramObject.containsKey("approvalSuccess"))
		{
			billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
		}
		else
		{
			dealNoticeCallBackStatusToFrontSystem(paramObject);
		}
	}
	
	/**
	 * Posts innerParam unchanged to the configured URL, with no signing or encoding added here.
	 * Any exception is caught and its message is logged as the result. An unknown system code
	 * throws before anything is sent.
	 */
	private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
		BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
		// 系统来源
		String systemCode = paramObject.getString("systemCode");
		// 回传参数内容
		String innerParam = paramObject.getString("innerParam");
		// 单据编码
		String billNo = paramObject.getString("billNo");
		// 操作类型
		String opType = paramObject.getString("opType");
		logger.info("FuJiSysDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
		String result = "";
		DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
		if (frontSystemObject != null) {
			String systemUrl = frontSystemObject.getString("system_url");
			try {
				String requestContent = innerParam;
				logger.info("FuJiSysDataImpl, dealPushCallBackStatusToFrontSystem, 请求内容是:{}", requestContent);
				result = getHttpResult(systemUrl, requestContent, "utf-8");	
				logger.info("FuJiSysDataImpl, dealPushCallBackStatusToFrontSystem, 返回内容是：{}", result);		 		
			} catch (Exception ex) {
				result = ex.getMessage();
				logger.error("手工推送回调结果给到富基零售系统出现异常:{}", result);	 		
			} finally {
				// Logging happens in finally, so both successful and failed sends are recorded
				// under the caller's op type.
				dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
				// Callback statistics are updated only for blue-invoice result callbacks, matching
				// the blue branch of dealUpdateOpenInvoiceStatus.
				if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
					dealStaticsCallbackMethod(billNo, systemCode, result);
				}
			}
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("富基零售“%1$s”系统来源配置不存在。", "FuJiSysDataImpl_2", "imc-sim-service"), systemCode));	
		}
	}
	
	/**
	 * QR-code retrieval is not offered for this system, and callers always get null.
	 */
	@Override
	public String dealGetQrCodeMethod(JSONObject paramObject) {
		return null;
	}
	
	private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
		BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
		billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);		
	}

	/**
	 * Looks up an existing source record by bill number and system code and reuses it, so a
	 * re-pull overwrites instead of duplicating. The header and items are filled from the parsed
	 * reply, saved, and then formatted into the caller's list. flag is only logged.
	 */
	private void dealCreateBillCenterDataMethod(String result, String paramContent, String systemCode, List<BillVo> applyBillList) {
		String billNo = getBillNoParamMethod(paramContent);
		Map<Integer, JSONArray> resultMap = getFuJiOrderDataMethod(result);
		boolean flag = false;
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemCode:{}", billNo, systemCode);
		QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
		DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);		
		if (dynamicObject == null) {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
		} else {
			flag = true;
		}
		logger.info("dealCreateBillCenterDataMethod, FuJiSysDataImpl, flag:{}", flag);
		// 设置相关表头字段
		dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, resultMap);
		// 设置相关表体字段
		dealCreateBillItemDataMethod(dynamicObject, resultMap);	
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });	
		billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
	}

	/**
	 * Creates one item per reply row. The collection is cleared first so a re-pull replaces the
	 * old items instead of appending to them.
	 */
	private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, Map<Integer, JSONArray> resultMap) {
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
		if (dynamicObjectCollection == null) {
			// 当前账单中心商品明细区元数据不存在！
			String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "FuJiSysDataImpl_13", "imc-sim-service");
			throw new KDBizException(errorMsg);	
		}
		if (dynamicObjectCollection.size() > 0) {
			dynamicObjectCollection.clear();
		}
		String systemCode = dynamicObject.getString("system_code");
		for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
			JSONArray jsonArray = entryObject.getValue();	 
			DynamicObject itemObject = dynamicObjectCollection.addNew();
			itemObject.set("product_id", null);
			// 商品名称
			itemObject.set("product_name", getFieldValueByCondition(jsonArray, "GOODSNAME"));
			itemObject.set("product_code", null);
			// 商品分类
			itemObject.set("product_type", getFieldValueByCondition(jsonArray, "UNITNAME"));
			// 商品数量
			String qty = getFieldValueByCondition(jsonArray, "QTY");
			// QTY must be numeric text. Otherwise BigDecimal throws, and getData reports that as
			// an error row.
			itemObject.set("product_quantity", new BigDecimal(qty)); 
			// 商品单价
			itemObject.set("product_price", getFieldValueByCondition(jsonArray, "PRICE"));
			// 商品金额
			Object productAmount = getFieldValueByCondition(jsonArray, "SALEVALUE");
			// A missing SALEVALUE defaults the amount to zero, and the tax calculation and
			// unpushamount use that default. avg_amount still receives the raw value.
			if (productAmount == null) {
				productAmount = BigDecimal.ZERO;
			}
			itemObject.set("product_amount", productAmount);
			itemObject.set("avg_amount", getFieldValueByCondition(jsonArray, "SALEVALUE"));
			// 商品编号
			String taxCode = getFieldValueByCondition(jsonArray, "TAXID");
			itemObject.set("tax_code", taxCode);	
			// 增值税税率
			Object taxRate = getFieldValueByCondition(jsonArray, "TAXRATE");
			if (taxRate == null) {
				taxRate = BigDecimal.ZERO;
			}
			itemObject.set("tax_rate", taxRate);
			// 按含税金额和税率计算税额
			BigDecimal taxAmount = TaxCalcUtil.calTax (new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
			itemObject.set("tax_amount", taxAmount);
			itemObject.set("invoicable_switch", "1");
			// 消费时间
			itemObject.set("consume_time", getBillDateMethod(resultMap));
			itemObject.set("folio_no", null);
			itemObject.set("tc_group", null);
			// 公司编码
			String taxNo = getFieldValueByCondition(jsonArray, "GSBM");
			itemObject.set("tax_no", taxNo);
			itemObject.set("splitkey", taxNo);
			// 根据税号获取当前系统的“组织对象”
			DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
			itemObject.set("orgid", orgObject);
			// 根据商品编号，可能管理配置表中设定的商品类型对象
			BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
			DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
			itemObject.set("itemtype", itemTypeObject);
			// A new item starts fully unpushed: the unpushed amount, tax and quantity equal the
			// row values, and the row push status is -1.
			itemObject.set("unpushamount", productAmount);
			itemObject.set("unpushtax", taxAmount);
			itemObject.set("unpushnum", getFieldValueByCondition(jsonArray, "QTY"));
			itemObject.set("rowpushstatus", "-1");
			// 设置当前商品的“发票类型”信息
			dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
			itemObject.set("apply_no", systemCode);
		}	

	}

	/**
	 * Defaults the item to 02. It becomes 01 only when a special-invoice configuration exists for
	 * the tax code and its is_special_invoice flag is neither blank nor 0.
	 */
	private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
		if(specialInvoiceObject == null) {
			itemObject.set("openinvoicetype", "02");
		} else {
			String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
			if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
				itemObject.set("openinvoicetype", "02");
			} else {
				itemObject.set("openinvoicetype", "01");
			}
		}
	}

	/**
	 * Scans the row's single-key objects in order and returns the first value for the key as a
	 * string, or null when the row lacks the key.
	 */
	private String getFieldValueByCondition(JSONArray jsonArray, String key) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject.containsKey(key)) {
				return jsonObject.getString(key);
			}
		}
		return null;
	}

	/**
	 * Sets a new bill to status C, push status -1 and invoice status 0, so that getData's
	 * duplicate checks later allow a re-pull until it is pushed or invoiced.
	 */
	private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, Map<Integer, JSONArray> resultMap) {
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();		
		dynamicObject.set("billno", billNo);
		dynamicObject.set("billstatus", "C");
		// 推送状态
		dynamicObject.set("pushstatus", "-1");
		dynamicObject.set("system_code", systemCode);
		String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
		dynamicObject.set("system_name", systemName);
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
		dynamicObject.set("system", frontSystemObject);		
		dynamicObject.set("org_code", null);	
		dynamicObject.set("org_name", null);
		// 根据税号获取当前系统的“组织对象”
		for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
			JSONArray jsonArray = entryObject.getValue();	 
			// 公司编码
			String taxNo = getFieldValueByCondition(jsonArray, "GSBM");
			// 根据税号获取当前系统的“组织对象”
			DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
			if (orgObject != null) {
				dynamicObject.set("org", orgObject);	 
				break;
			}
		}	
		dynamicObject.set("custom_name", null);
		dynamicObject.set("bill_create_time", new Date());
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		Date billDate = getBillDateMethod(resultMap);
		dynamicObject.set("bill_date", billDate);
		dynamicObject.set("user_phone", null);
		dynamicObject.set("remark", null);
		// The invoicable and remaining amounts both start at the full total, and the invoiced
		// amount starts at zero.
		BigDecimal totalAmount = getBillTotalAmountMethod(resultMap);
		dynamicObject.set("total_amount", totalAmount);
		dynamicObject.set("invoicable_amount", totalAmount);
		dynamicObject.set("invoice_amount", BigDecimal.ZERO);
		dynamicObject.set("remain_amount", totalAmount);	
		dynamicObject.set("invoice_status", "0");
		dynamicObject.set("hsbz", "1");
 	}
	
	/**
	 * Sums SALEVALUE over every row that has it, for example 10.50 and 4.50 give 15.00. Starting
	 * from 0.00 keeps at least two decimal places.
	 */
	private BigDecimal getBillTotalAmountMethod(Map<Integer, JSONArray> resultMap) {
		BigDecimal totalAmount = new BigDecimal("0.00");
		for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
			JSONArray jsonArray = entryObject.getValue();	 
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.containsKey("SALEVALUE")) {
					BigDecimal amount =  jsonObject.getBigDecimal("SALEVALUE");
					totalAmount = totalAmount.add(amount);
				}
			}
		}
		return totalAmount;
	}

	/**
	 * Uses the first SALETIME found in the reply. When it is missing or empty, the current time is
	 * used, which also means the limit-date check normally passes.
	 */
	private Date getBillDateMethod(Map<Integer, JSONArray> resultMap) {
		Object saleTime = getElementDataByMap("SALETIME", resultMap);
		if (saleTime == null) {
			return new Date();
		}
		String tradeTime = saleTime.toString();
		Date date;
		if (StringUtils.isEmpty(tradeTime)) {
			date = new Date();
		} else {
			date = DateUtils.stringToDate(tradeTime);
		}
		return date;		
	}

	/**
	 * Pairs each exec0 row with fieldName by position. For example, fieldName [CODE, MSG] with
	 * exec0 [[-1, x]] gives {0: [{CODE: -1}, {MSG: x}]}, keyed by row index.
	 */
	private void dealFormatOrderDetailMethod(Map<Integer, JSONArray> resultMap, FuJiOrderDetailVO fuJiOrderDetailVO) {
		List<String> fieldNameList = fuJiOrderDetailVO.getFieldName();
		List<List<Object>> exec0List = fuJiOrderDetailVO.getExec0();
		for (int i = 0; i < exec0List.size(); i++) {
			List<Object> fieldValueList = exec0List.get(i);
			JSONArray jsonArray = new JSONArray();
			for (int j = 0; j < fieldValueList.size(); j++) {
				String fieldName = fieldNameList.get(j);
				Object fieldValue = fieldValueList.get(j);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(fieldName, fieldValue);
				jsonArray.add(jsonObject);
			}		
			resultMap.put(i, jsonArray);
		}
	}

	/**
	 * Returns the first value for the key found while scanning all rows, as a string, or null when
	 * no row has it.
	 */
	private Object getElementDataByMap(String key, Map<Integer, JSONArray> resultMap) {
		for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
			JSONArray jsonArray = entryObject.getValue();	
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.containsKey(key)) {
					return jsonObject.getString(key);
				}
			}

		}
		return null;
	}

	/**
	 * Signs and posts a GETINVOICE request for one register and receipt number pair, with both
	 * values escaped because they sit inside single quotes. On encoding failure, it prints the
	 * stack trace and returns null; an I/O failure propagates to the caller.
	 */
	public static String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
		JSONObject paramObject = JSONObject.parseObject(paramContent);
		String cashRegisterNo = paramObject.getString("SYJH");
		String invoiceNo = paramObject.getString("FPHM");
		//接口地址
		String systemUrl = frontSystemObject.getString("system_url");  
		// 加密秘钥
		String appkey = frontSystemObject.getString("client_enc_key");
		String apiid = frontSystemObject.getString("apiid");
		String client = frontSystemObject.getString("client_secret");
		String compression = frontSystemObject.getString("compression");
		String exeinfo = frontSystemObject.getString("client_id");
		String para = "{'GETINVOICE':{'COLUMNTYPE':['S','S'],'PARAMETER':[['" + escapeParaValue(cashRegisterNo) +  "','" + escapeParaValue(invoiceNo) + "']]}}";
		String timestamp = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		logger.info("FuJiSysDataImpl, doGetDataService, systemUrl:{}, apiid:{}, compression:{}, exeinfo:{}, para:{}, timestamp:{}", systemUrl, apiid, compression, exeinfo, para, timestamp);
		StringBuilder bs = new StringBuilder();
		bs.append(appkey).append("apiid").append(apiid).append("client").append(client).append("compression").append(compression).append("exeinfo").append(exeinfo).append("para").append(para).append("timestamp").append(timestamp).append(appkey);	
		try {
			String sign = MD5.md5Hex(bs.toString());
			logger.info("FuJiSysDataImpl, doGetDataService, 加密签名sign:{}", sign);
			// 发送json格式数据，需要对其进行编码
			String paraEnCoder = URLEncoder.encode(para,"utf-8");
			String requestContent = "apiid=" + apiid + "&client=" + client + "&compression=" + compression + "&exeinfo=" + exeinfo + "&para=" + paraEnCoder + "&sign=" + sign + "&timestamp=" + timestamp;
			logger.info("FuJiSysDataImpl, doGetDataService, 请求内容requestContent:{}", requestContent);
			// httpResult返回富基零售系统返回的相关参数
			String result = getHttpResult(systemUrl, requestContent, "utf-8");
			logger.info("FuJiSysDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);
			return result;		 		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;	
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again. For example, a\b becomes a\\b and O'Neil becomes O\'Neil. Null passes through
	 * as null.
	 */
	private static String escapeParaValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Posts the form body and returns the response text. An IOException, including the one
	 * HttpURLConnection raises on an error status, propagates to the caller, and the connection is
	 * always disconnected.
	 */
	public static String getHttpResult(String urlStr, String content, String encoding) throws IOException {
		URL url = null;
		String response;
		HttpURLConnection connection = null;
		try 
		{
			// A non-null result from ExternalSystemDataHandler.getUntilTestResult is returned
			// without opening any connection.
			String result = ExternalSystemDataHandler.getUntilTestResult(urlStr, urlStr, content);
			if (result != null)
				return result;
			url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			// 设置连接主机超时(单位：毫秒)
			connection.setConnectTimeout(600000);
			// 设置从主机读取数据超时(单位：毫秒)
			connection.setReadTimeout(600000);
			// 设置是否向httpURLConnection输出，post 请求参数放在请求体里，所以这里设置为true
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Post请求不能使用缓存
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.connect();
			// 此处getOutputStream会隐含的进行connect(即：如同调用上面的connect()方法)
			try (OutputStream out = connection.getOutputStream())
			{
				// 下面的content参数就是需要POST的数据
				out.write(content.getBytes(encoding));
				out.flush();
				out.close();
				// 取得该连接的输入流,以读取响应内容
				try (InputStream inputStream = connection.getInputStream()) 
				{
					// The response is always decoded as UTF-8, whatever encoding was used to write
					// the request body.
					response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
				}
			}
		}
		finally 
		{
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}
	

}
