/*
 * Handles custom events from a front-end control on the bill-center processing page: a company
 * lookup by buyer name, opening a filtered sim_scan_invoice list, and the nextStep conversion.
 * nextStep validates each submitted DTO and pushes the matching cached sim_isomerism_bill_data
 * rows into sim_original_bill through a conversion rule. It then groups the pushed bills by
 * invoice type and device number, merges and splits each group into sim_vatinvoice objects, and
 * works out which invoices derive from each source row. Bills, invoices and relations are
 * serialized into page cache under their entity numbers, and per-row invoice maps are sent back to
 * the control before the preview tab opens. It reads the page cache values currentOrg and pks,
 * which must already hold a numeric org id and a JSON array of row ids.
 */
package kd.imc.sim.billcenter.workhotel.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BillCenterProcessCustomEvent extends AbstractBillWorkbenchCustomEvent {
	
	@Override
	public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
		String event = e.getEventName();
		String param = e.getEventArgs();
		// Dispatches on the event name. Names that are not listed here are ignored.
		switch (event) {
			case "process/searchTitle"://查询抬头
				JSONObject searchJson = JSONObject.parseObject(param);
				// A query runs only when the payload parses and carries a non-blank buyername;
				// otherwise the control receives no update.
				if (searchJson != null && StringUtils.isNotBlank(searchJson.getString("buyername"))) {
					Map<String, Object> params = new HashMap<>(4);
					params.put("company", new OpenInvoiceService().queryCompany(searchJson.getString("buyername")));
					updateCustomControl(that, params, "process/searchTitle");
				}
				break;
			case "process/openTitlePage"://打开抬头页面
				JSONObject json = JSONObject.parseObject(param);
				String orgStr = getPageCacheVal(that, "currentOrg");
				// The list is always limited to the current organisation. A non-blank buyername
				// adds a contains match: for example, ABC becomes %ABC%.
				QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgStr));
				if (json != null && StringUtils.isNotBlank(json.getString("buyername"))) {
					qFilter.and("buyername", "like", '%' + json.getString("buyername") + '%');
				}
				// The raw payload is cached under the event name, which is also the callback key
				// passed to the list page.
				putPageCache(that, "process/openTitlePage", param);
				ViewUtil.openListPage(that, qFilter, "sim_scan_invoice", "process/openTitlePage");
				break;
			case "process/nextStep"://处理结果
				nextStep(that, param);
				break;
			default:
				break;
		}
	}
	
	public void nextStep(AbstractFormPlugin that, String param) {
		// The payload is a JSON array holding one processing DTO per group of rows. When it is
		// empty, a tip is shown and nothing is pushed.
		List<BillCenterHotelProcessDTO> process = JSONArray.parseArray(param, BillCenterHotelProcessDTO.class);
		if (CollectionUtils.isEmpty(process)) {
			that.getView().showTipNotification(ResManager.loadKDString("单据信息不能为空", "BillCenterProcessCustomEvent_0", "imc-sim-service", new Object[0]));
			return;
		}

		// One PushArgs object is reused for every DTO. Its bills parameter and its selected rows
		// are set again on each pass, so each push carries only that DTO's data.
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber("sim_isomerism_bill_data");
		args.setTargetEntityNumber("sim_original_bill");
		args.setRuleId("1859565732606768128");

		// pks holds the selected source row ids. billCenter2BillMap links each of these ids to the
		// sim_original_bill ids pushed from it.
		List<Long> pkList = JSONArray.parseArray(getPageCacheVal(that, "pks"), Long.class);
		Map<Object, Set<Object>> billCenter2BillMap = new HashMap<>(pkList.size());
		List<DynamicObject> originalBills = new ArrayList<>(process.size());
		for (BillCenterHotelProcessDTO billCenterHotelProcessDTO : process) {
			try {
				// Validation stops at the first invalid DTO and shows a tip. Bills already
				// collected from earlier DTOs in this call are dropped along with it.
				checkParams(that, billCenterHotelProcessDTO);
			} catch (KDBizException e) {
				that.getView().showTipNotification(e.getMessage());
				return;
			}

			args.addCustomParam("bills", JSONObject.toJSONString(billCenterHotelProcessDTO));

			// Only cached pks that appear as an item sid in this DTO become selected rows, so each
			// sid must parse as a long. For example, pks [1,2,3] with sids "2" and "3" select rows
			// 2 and 3.
			Set<Long> processIdSet = billCenterHotelProcessDTO.getItems().stream().map(item -> Long.parseLong(item.getSid())).collect(Collectors.toSet());
			List<Long> filterPks = pkList.stream().filter(processIdSet::contains).collect(Collectors.toList());
			List<ListSelectedRow> selectedRows = new ArrayList<>(8);
			filterPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
			args.setSelectedRows(selectedRows);

			ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
			// A failed push aborts the whole step. The message joins the failure text of each
			// source bill, or falls back to the overall message when there are no bill reports.
			if (!pushResult.isSuccess()) {
				List<SourceBillReport> billReports = pushResult.getBillReports();
				throw new KDBizException("push fail:" + (CollectionUtils.isEmpty(billReports) ? pushResult.getMessage() : billReports.stream().map(SourceBillReport::getFailMessage).collect(Collectors.joining(","))));
			}
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sim_original_bill");
			// The pushed target objects are loaded by reference with the sim_original_bill type.
			// Their pk values are what the relations are matched against later.
			List<DynamicObject> pushList = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
			List<Object> pushIds = pushList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			// Every row selected for this DTO is linked to every bill that this push produced. A
			// row listed in two DTOs therefore accumulates ids from both pushes.
			for (Long pk : filterPks) {
				Set<Object> set = billCenter2BillMap.computeIfAbsent(pk, k -> new HashSet<>());
				set.addAll(pushIds);
			}
			originalBills.addAll(pushList);
		}

		// 按发票类型分组，非全电发票再按设备编号分组
		Map<String, List<DynamicObject>> billMaps = new HashMap<>();
		for (DynamicObject originalBill : originalBills) {
			String invoiceType = originalBill.getString("invoicetype");
			// All-electronic invoice types group by type alone, while other types also key on the
			// device number joined with the separator. For example, type T with jqbh J gives the
			// key T●◆■J, so bills for different devices are never merged together.
			String mapKey = InvoiceUtils.isAllEInvoice(invoiceType) ? invoiceType : invoiceType + "●◆■" + originalBill.getString("jqbh");
			List<DynamicObject> bills = billMaps.computeIfAbsent(mapKey, k -> new ArrayList<>());
			bills.add(originalBill);

			DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
			for (DynamicObject item : items) {
				// Item rows get freshly generated global ids before merging, replacing the ids the
				// pushed objects carried.
				item.set("id", DBServiceHelper.genGlobalLongId());
			}
		}

		List<DynamicObject> invoices = new ArrayList<>(originalBills.size());
		List<BillRelationDTO> mergeRelationList = new ArrayList<>(originalBills.size());
		List<BillRelationDTO> relationList = new ArrayList<>(originalBills.size());
		//处理数据合并
		for (List<DynamicObject> bills : billMaps.values()) {
			// Within a group, whole bills stay separate (mergeBill false) but their detail lines
			// are merged. The group's jqbh comes from its first bill, and every bill in a keyed
			// group shares it.
			MergeRequestDTO request = new MergeRequestDTO.Builder().bills(bills.toArray(new DynamicObject[0])).mergeBill(false).mergeBillDetail(true).setJqbh(bills.get(0).getString("jqbh")).build();
			MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(request);
			mergeRelationList.addAll(mergeResponseDTO.getRelations());

			//处理数据拆分
			SplitRequestDTO splitRequest = new SplitRequestDTO();
			for (DynamicObject mergeBill : mergeResponseDTO.getBills()) {
				splitRequest.setBill(mergeBill);
				splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());

				// Each merged bill is split for its own device, and its bill number map is passed
				// along.
				SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, mergeBill.getString("jqbh"));
				// Each merged bill must fit into a single invoice. A split that yields more than
				// one invoice aborts the step with the amount-limit error.
				if (splitResponseDTO.getInvoices().size() > 1) {
					throw new KDBizException(ResManager.loadKDString("发票金额超过设备限制", "BillCenterProcessCustomEvent_7", "imc-sim-service", new Object[0]));
				}
				invoices.addAll(splitResponseDTO.getInvoices());
				relationList.addAll(splitResponseDTO.getRelations());
			}
		}

		DynamicObjectType billDtType = EntityMetadataCache.getDataEntityType("sim_original_bill");
		// The serialized bills, invoices and relations stay in page cache under their entity
		// numbers for later actions on this page.
		putPageCache(that, "sim_original_bill", DynamicObjectSerializeUtil.serialize(originalBills.toArray(), billDtType));

		DynamicObjectType invoiceDtType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
		putPageCache(that, "sim_vatinvoice", DynamicObjectSerializeUtil.serialize(invoices.toArray(), invoiceDtType));

		// Combines the merge relations and the split relations. The result is read below as
		// original bill id to invoice id.
		List<BillRelationDTO> relations = BillInvoiceRelationHelper.mergeRelation(mergeRelationList, relationList);
		putPageCache(that, "sim_bill_inv_relation", JSONArray.toJSONString(relations));

		// Invoices are indexed by primary key as field maps, so each source row can look up its
		// own.
		Map<Object, Map<String, Object>> invoiceMaps = new HashMap<>(invoices.size());
		for (DynamicObject invoice : invoices) {
			invoiceMaps.put(invoice.getPkValue(), DynamicObjectUtil.dynamicObjectToMap(invoice, true));
		}


		Map<String, List<Map<String, Object>>> treatmentInvoiceList = new HashMap<>(pkList.size());
		Set<Map.Entry<Object, Set<Object>>> entries = billCenter2BillMap.entrySet();
		for (Map.Entry<Object, Set<Object>> entry : entries) {
			Set<Object> originalBillPk = entry.getValue();
			// A row's invoices are those whose relation source id is one of that row's pushed
			// bills. For example, row 5 with bills {10, 11} and relations 10→100 and 11→100 yields
			// only invoice 100, because the ids are collected into a set.
			Set<Long> invoiceIds = relations.stream().filter(relation -> originalBillPk.contains(relation.getsBillId())).map(BillRelationDTO::gettBillId).collect(Collectors.toSet());
			List<Map<String, Object>> invoiceList = new ArrayList<>(invoiceIds.size());
			invoiceIds.forEach(invoiceId -> invoiceList.add(invoiceMaps.get(invoiceId)));
			// Keys are the source row pks as strings, which is the form the control receives.
			treatmentInvoiceList.put(entry.getKey().toString(), invoiceList);
		}

		Map<String, Object> params = new HashMap<>(8);
		params.put("treatmentInvoiceList", treatmentInvoiceList);
		// The display starts at index 1 with the per-row invoice lists. The preview tab is
		// activated only after the control has been updated.
		params.put("curIndex", 1);
		updateCustomControl(that, params, "setCurrentDisplay");

		Tab tab = that.getView().getControl("tabap");
		tab.activeTab("preview");
	}
	
	/**
	 * 处理参数校验
	 *
	 * @param that    对象
	 * @param process 参数
	 */
	private void checkParams(AbstractFormPlugin that, BillCenterHotelProcessDTO process) {
		// Checks run in a fixed order, and the first failure throws a KDBizException that nextStep
		// shows as a tip. Invoice type is checked first, then the device number unless the type is
		// all-electronic, then the buyer name.
		if (StringUtils.isBlank(process.getInvoicetype())) {
			throw new KDBizException(ResManager.loadKDString("发票类型不能为空", "BillCenterProcessCustomEvent_1", "imc-sim-service", new Object[0]));
		}

		if (!InvoiceUtils.isAllEInvoice(process.getInvoicetype()) && StringUtils.isBlank(process.getJqbh())) {
			throw new KDBizException(ResManager.loadKDString("设备编号不能为空", "BillCenterProcessCustomEvent_2", "imc-sim-service", new Object[0]));
		}

		if (StringUtils.isBlank(process.getBuyername())) {
			throw new KDBizException(ResManager.loadKDString("购方名称不能为空", "BillCenterProcessCustomEvent_3", "imc-sim-service", new Object[0]));
		}

		// Special invoice types additionally require a tax number, an address and phone, and a
		// bank and account, checked in that order.
		if (InvoiceUtils.isSpecialInvoice(process.getInvoicetype())) {
			if (StringUtils.isBlank(process.getBuyertaxno())) {
				throw new KDBizException(ResManager.loadKDString("购方税号不能为空", "BillCenterProcessCustomEvent_4", "imc-sim-service", new Object[0]));
			}

			if (StringUtils.isBlank(process.getBuyeraddr())) {
				throw new KDBizException(ResManager.loadKDString("购方地址及电话不能为空", "BillCenterProcessCustomEvent_5", "imc-sim-service", new Object[0]));
			}

			if (StringUtils.isBlank(process.getBuyerbank())) {
				throw new KDBizException(ResManager.loadKDString("购方开户行及账号不能为空", "BillCenterProcessCustomEvent_6", "imc-sim-service", new Object[0]));
			}
		}

		if (InvoiceUtils.isEtcInvoice(process.getInvoicetype())) {
			// For types where isEtcInvoice holds, the organisation's check-phone setting is read
			// using currentOrg from page cache.
			String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(Long.parseLong(getPageCacheVal(that, "currentOrg")));
			// Only the DEFAULT setting requires a phone or an email and sends the phone to
			// checkMobile. The email format is checked whatever the setting.
			if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
				if (StringUtils.isBlank(process.getBuyerphone()) && StringUtils.isBlank(process.getBuyeremail())) {
					throw new KDBizException(ResManager.loadKDString("请填写“购买方邮箱”或“手机号”。", "InvoiceCheckService_55", "imc-sim-common", new Object[0]));
				}
				InvoiceCheckService.checkMobile(process.getBuyerphone());
			}
			checkBuyerEmailMethod(process.getBuyeremail());
		}

		// Buyer property is required for every invoice type. Because it is checked last, any other
		// missing field is reported before it.
		if(StringUtils.isBlank(process.getBuyerproperty())){
			throw new KDBizException(ResManager.loadKDString("购方类型不能为空", "BillCenterProcessCustomEvent_8", "imc-sim-service", new Object[0]));
		}
	}

	/**
	 * 检查购方邮箱
	 */
	private void checkBuyerEmailMethod(String buyerEmail) {
		// 为空不校验
		if (StringUtils.isEmpty(buyerEmail)) {
			// Null and "" are accepted. A whitespace-only value is not empty, so it goes on to the
			// format check and fails there.
			return;
		}
		// Length is counted in GBK, where each Chinese character counts as two. The 300 limit
		// applies to the whole semicolon-joined string, not to each address.
		if(StringUtils.isNotEmpty(buyerEmail) && GBKUtils.getGBKLength(buyerEmail) > 300){
			String GBK_LEN_ERR_MSG_TEMPLATE = ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）", "InvoiceCheckService_0", "imc-sim-common", new Object[0]);
			throw new MsgException(String.format(GBK_LEN_ERR_MSG_TEMPLATE, "购买方邮箱", 300));
		}

		String[] emailList = buyerEmail.split(";");
		if (emailList.length > 10) {
			throw new MsgException(ResManager.loadKDString("“购买方邮箱”应小于等于10个。", "InvoiceCheckService_5", "imc-sim-common", new Object[0]));
		}

		String emailRegex = "^([a-zA-Z0-9._%+-]+)@([a-zA-Z0-9-]+\\.[a-zA-Z]{2,})(\\.[a-zA-Z]{2,})?$";
		for (String subEmail : emailList) {
			// Every address must match in full. The first address that does not match throws, so
			// the error does not name which entry was at fault.
			if (!Pattern.matches(emailRegex, subEmail)) {
				throw new MsgException(ResManager.loadKDString("购买方邮箱格式不正确", "InvoiceCheckService_6", "imc-sim-common", new Object[0]));
			}
		}
	}
}
