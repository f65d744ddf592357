/*
 * Static helpers behind the buttons of an invoice list. Most of them read the selected rows of the
 * "billlistap" grid, load them as invoice records, run permission and organisation checks, and
 * validate the selection. They then open a dialog with custom parameters or do the work
 * themselves. Download flows build one string map per file through putOfdMapData or
 * putAllEOfdMapData, serve a single file from the temp file cache or zip several, and then save
 * the invoices. Abolishing takes two calls: listAbolish may park write-off data in the page cache
 * and ask for confirmation, and abolishWithArInvoice reads and clears that data.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.EquipmentConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryUrlDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.CallbackMcloudUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryUrlResponseDTO;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: every member is static, and the only fields are constants, so handlers
 * can be called from any list plugin without setup.
 */
@SdkDeprecated
public class InvoiceQueryControl {
    private static final Log LOG = LogFactory.getLog(InvoiceQueryControl.class);
    /**
     * Form id of the message resend dialog used when exactly one invoice is selected.
     */
    private static final String SIM_MESSAGE_RESEND = "sim_message_resend";
    /**
     * 作废仅允许"0","7"状态的发票
     */
    private static final Set<String> INVOICE_STATUS_CAN_INVALID = Sets.newHashSet("0", "7");
    /**
     * Action ids returned by the two resend dialogs, so a close callback can tell the
     * single-invoice resend from the multi-invoice email resend.
     */
    public static final String MSG_RE_SEND = "msg_resend";
    public static final String MSG_RE_SEND_EMAIL = "msg_resend_email";
    /**
     * Page cache key under which the list stores its search date; export reads it when no row is
     * selected.
     */
    public static final String SEARCH_DATE = "search_date";

    /**
     * 重发按钮
     *
     * @param formPlugin
     */
    public static void reSend(AbstractListPlugin formPlugin) {
        // Every grid handler here looks up the control key "billlistap" and casts it to BillList,
        // so the hosting list form must expose a BillList under that key.
        BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A null or empty selection stops with a tip before anything is loaded, so the code below
        // always has at least one key.
        if (selectedRows == null || selectedRows.isEmpty()) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的数据行。", "InvoiceQueryControl_0", "imc-sim-service"));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Caps the batch at 200 keys: 200 passes and 201 is rejected, before any record is loaded.
        if (primaryKeyValues.length > 200) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中少于200条要操作的数据行。", "InvoiceQueryControl_1", "imc-sim-service"));
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        int selLength = objects.length;
        // Permission and same-organisation checks run before any content check, so a user without
        // the right is stopped whatever the invoices contain.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(formPlugin, ImcPermItemEnum.BTN_RE_SEND, objects);
        // Each invoice must pass every check. The first failure ends the action, either with a tip
        // for the wrong invoice kind or by throwing KDBizException with the invoice number, so no
        // dialog opens for a partly valid selection.
        for (DynamicObject obj : objects) {
            if (!InvoiceUtils.isEtcInvoice(obj.getString("invoicetype")) && !InvoiceUtils.isVolumeInvCreatePdf(obj)) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("请选择“发票种类”为“电子发票”的数据行进行重发操作。", "InvoiceQueryControl_2", "imc-sim-service"));
                return;
            }
            String fileUrl = obj.getString("fileurl");
            // An invoice that is not all-electronic needs a stored file address before it can be
            // resent.
            if (!InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && StringUtils.isBlank(fileUrl)) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码“%1$s”，发票号码“%2$s”发票文件地址不存在，不支持重发,请重新选择。", "InvoiceQueryControl_4", "imc-sim-service"), obj.getString("invoicecode"), obj.getString("invoiceno")));
            }
            // An all-electronic invoice may have no file URL at all, but a URL it does have must
            // start with http.
            if (InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && StringUtils.isNotBlank(fileUrl) && !fileUrl.startsWith("http")) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%s”未上传公网，无可访问链接，不支持重发，请重新选择。", "InvoiceQueryControl_6", "imc-sim-service"), obj.getString("invoiceno")));
            }
            // For the remaining invoices a non-http address is accepted only when the
            // SendWithoutHttp config value is "1". A local path with that setting blank throws.
            if (StringUtils.isNotBlank(fileUrl) && !fileUrl.startsWith("http") && !"1".equals(ImcConfigUtil.getValue("SendWithoutHttp", "SendWithoutHttp"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%s”未上传公网，无可访问链接，不支持重发，请重新选择。", "InvoiceQueryControl_6", "imc-sim-service"), obj.getString("invoiceno")));
            }
        }

        Map<String, Object> customParams = new HashMap<>(4);
        // With one key, the message resend form gets the key of the current selected row. With
        // several keys, the email resend form gets the whole key array.
        if (primaryKeyValues.length == 1) {
            // 消息重发
            customParams.put("pks", billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            ViewUtil.openDialog(formPlugin, customParams, SIM_MESSAGE_RESEND, MSG_RE_SEND);
        } else {
            // 邮箱重发
            customParams.put("pks", primaryKeyValues);
            ViewUtil.openDialog(formPlugin, customParams, "sim_message_resend_label", MSG_RE_SEND_EMAIL);
        }
    }

    /**
     * 导出按钮
     *
     * @param formPlugin
     */
    public static void export(AbstractListPlugin formPlugin) {
        Map<String, Object> customParams = new HashMap<>(4);
        BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With a selection, the export is by invoice key. Without one, the dialog gets the search
        // date and filter string the list cached earlier, and either may be null if nothing was
        // cached.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            // 按选中发票导出，超过条数上限时报错
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // The limit comes from getLimitSize and is configurable; the tip text quotes the
            // default of 1000.
            int limitSize = getLimitSize();
            if (ids.length > limitSize) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("按发票导出条数应小于等于1000，超过1000条建议取消勾选后直接点击“导出”按钮，选择日期导出。", "InvoiceQueryControl_57", "imc-sim-service"));
                return;
            }
            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            // The export permission is checked on the loaded records, but only the keys are passed
            // on to the dialog.
            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(formPlugin, ImcPermItemEnum.SIM_BDM_DERIVE, invoiceArray);
            customParams.put("keys", selectedRows.getPrimaryKeyValues());
        } else {
            // 列表上未勾选数据，传查询日期和过滤条件
            String searchDate = formPlugin.getPageCache().get(SEARCH_DATE);
            customParams.put(SEARCH_DATE, searchDate);
            String qfilterCache = formPlugin.getPageCache().get("exportFilters");
            customParams.put("exportFilters", qfilterCache);
        }
        // Both branches pass the list's main-organisation filter as JSON, so the export dialog
        // limits itself to the same organisations as the list.
        customParams.put("orgIdFilter", SerializationUtils.toJsonString(billList.getMainOrgQFilter()));
        ViewUtil.openDialog(formPlugin, customParams, "sim_export_invoice_dialog", "export_invoice_dialog");
    }

    /**
     * Returns the export_limit configured for sim_vatinvoice, or 1000 when the value is blank or
     * not an integer. For example, "500" gives 500 and "abc" gives 1000; zero or a negative number
     * is returned unchanged.
     */
    private static int getLimitSize() {
        String exportLimit = ImcConfigUtil.getValue("sim_vatinvoice", "export_limit");
        if (StringUtils.isBlank(exportLimit)) {
            return 1000;
        }
        try {
            return Integer.parseInt(exportLimit);
        } catch (Exception e) {
            return 1000;
        }
    }

    /**
     * 发票导入
     *
     * @param formPlugin
     */
    public static void invoiceImport(AbstractListPlugin formPlugin) {
        // Opens the import dialog with no parameters; it returns under the action id
        // invoice_import.
        ViewUtil.openDialog(formPlugin, null, "sim_invoice_import", "invoice_import");
    }

    /**
     * 发票同步
     *
     * @param formPlugin
     */
    public static void invoicesync(AbstractListPlugin formPlugin) {
        // Opens the sync dialog with no parameters; it returns under the action id
        // sync_invoice_dialog.
        ViewUtil.openDialog(formPlugin, null, "sim_sync_invoice_dialog", "sync_invoice_dialog");
    }

    /**
     * 发票同步
     *
     * @param formPlugin
     */
    public static void invoiceStSync(AbstractListPlugin formPlugin, Map<String, Object> paramMap) {
        // Passes the caller's parameter map to the sync popup unchanged.
        ViewUtil.openDialog(formPlugin, paramMap, "sim_sync_invoice_st_popup", "sync_invoice_st_popup");
    }

    /**
     * Returns true only when files were served directly. False means either an error notification
     * was shown or the file-type chooser dialog was opened instead.
     */
    public static boolean download(AbstractListPlugin formPlugin) {
        // 获取发票文件 url
        BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Loads with the list model's own entity type, so the records match whichever entity the
        // list shows.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getListModel().getDataEntityType());
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(formPlugin, ImcPermItemEnum.BTN_DOWNLOAD, dObjects);
        List<Map<String, String>> ofdList = new ArrayList<>(dObjects.length);
        boolean isChooseDownloadInvoiceType = false;
        // 导出未生成pdf
        StringBuilder errInvoiceNo = new StringBuilder();
        for (DynamicObject invoiceDynamicObject : dObjects) {
            // Invoices that are not all-electronic and whose ofdstatus is not "1" are collected
            // rather than stopping at the first. All their numbers are reported together, each
            // followed by a comma.
            if (!InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) && !"1".equals(invoiceDynamicObject.getString("ofdstatus"))) {
                errInvoiceNo.append(invoiceDynamicObject.getString("invoiceno")).append(',');
                continue;
            }
            // Every passing invoice adds a map, but the list is used only when no all-electronic
            // invoice is present.
            putOfdMapData(ofdList, invoiceDynamicObject);
            // A single all-electronic, or all-electronic vehicle or used-car, invoice is enough to
            // send the whole selection to the file-type chooser instead of downloading.
            if (InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) || InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoiceDynamicObject.getString("invoicetype"))) {
                isChooseDownloadInvoiceType = true;
            }
        }
        // Missing files take precedence over the chooser: one error blocks the action even if
        // all-electronic invoices are also selected.
        if (errInvoiceNo.length() > 0) {
            formPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码“%s”还未生成“发票文件”，请稍候下载。", "InvoiceQueryControl_7", "imc-sim-service"), errInvoiceNo.toString()));
            return false;
        } else {
            if (isChooseDownloadInvoiceType) {
                ViewUtil.openDialog(formPlugin, null, "sim_choose_invoice_type", "sim_choose_invoice_type");
                return false;
            } else {
                // Direct download applies only to selections with no all-electronic invoice, so
                // the maps carry the types set by putOfdMapData.
                downloadFile(formPlugin, dObjects, ofdList);
                return true;
            }
        }
    }

    /**
     * 数电下载
     *
     * @param formPlugin
     * @param fileType
     */
    public static void downloadAllEleFile(AbstractListPlugin formPlugin, String fileType) {
        BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                billList.getListModel().getDataEntityType());
        List<Map<String, String>> ofdList = new ArrayList<>(dObjects.length);
        // fileType is a comma-separated list such as "pdf,ofd". Blank parts are dropped and
        // duplicates collapse in the Set, so "pdf,,pdf" asks for pdf once. A HashSet has no fixed
        // order, so maps may not follow the order given.
        Set<String> splitType = Arrays.stream(fileType.split(",")).filter(o -> StringUtils.isNotBlank(o)).collect(Collectors.toSet());
        boolean isNeedLogin = false;
        // This first pass only decides whether any requested format lacks its stored URL on an
        // all-electronic invoice. Such a gap leads to a remote lookup later, so a login check runs
        // first.
        for (String s : splitType) {
            for (DynamicObject invoice : dObjects) {
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) || InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoice.getString("invoicetype"))) {
                    if (s.equalsIgnoreCase("pdf") && StringUtils.isBlank(invoice.getString("pdffileurl"))) {
                        isNeedLogin = true;
                    }
                    if (s.equalsIgnoreCase("ofd") && StringUtils.isBlank(invoice.getString("fileurl"))) {
                        isNeedLogin = true;
                    }
                    if (s.equalsIgnoreCase("xml") && StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
                        isNeedLogin = true;
                    }
                }
            }
        }

        if (isNeedLogin) {
            LOG.info("enterOpenLogin");
            // The login check uses the first invoice only: its seller tax number, or its buyer tax
            // number for purchase-type special types, which is the same choice queryUrl makes per
            // invoice.
            String taxNo = dObjects[0].getString("salertaxno");
            String specialType = dObjects[0].getString("specialtype");
            if (InvoiceSpecialType.isPurchaseType(specialType)) {
                taxNo = dObjects[0].getString("buyertaxno");
            }
            HashMap<String, Object> param = Maps.newHashMap();
            param.put("salertaxno", taxNo);
            boolean isNeedlogin = AllEleServiceHelper.isNeedLogin(formPlugin, param);
            LOG.info("是否进行了登录" + isNeedlogin);
            // When a login was started, the requested types are saved in the page cache under
            // "fileType" and nothing is downloaded in this call.
            if (isNeedlogin) {
                formPlugin.getPageCache().put("fileType", fileType);
                return;
            }
        }

        // The second pass builds one map per type per invoice. For example, 3 invoices and 2 types
        // give 6 maps, which takes the multi-file branch.
        for (String type : splitType) {
            for (DynamicObject invoice : dObjects) {
                putAllEOfdMapData(ofdList, invoice, type);
            }
        }
        // Hands both the records and the maps on, because the records are saved afterwards.
        downloadAllEleFile(formPlugin, dObjects, ofdList);
    }

    private static void downloadAllEleFile(AbstractListPlugin formPlugin, DynamicObject[] dObjects, List<Map<String, String>> ofdList) {
        // The vehicle list is recognised by the plugin's full class name, so renaming that class
        // changes behaviour here.
        boolean isUsedCarList = "kd.imc.sim.formplugin.vehicle.VehicleInvoiceListPlugin".equals(formPlugin.getPluginName());
        // Exactly one map streams that file into the temp file cache for 60*60*2 = 7200 seconds
        // and opens its URL. More maps go to the zip or download-center path.
        if (ofdList.size() == 1) {
            LOG.info("ofdList:" + JSONObject.toJSONString(ofdList));
            // try-with-resources closes the stream. Any exception, including one from the
            // permission check, is replaced by a generic download-error KDBizException.
            try (InputStream in = DownLoadCenterHelper.getDownloadPdfInputStream(ofdList.get(0))) {
                LOG.info("fileSize:" + in.available());
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(DownLoadCenterHelper.warpDownloadFileName(ofdList.get(0)), in, 60 * 60 * 2);
                PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice", ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
                formPlugin.getView().openUrl(urls);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("发票文件下载异常。", "InvoiceQueryControl_8", "imc-sim-service"));
            }
        } else {
            // 下载多个文件 创建下载中心
            downloadFile(formPlugin.getView(), ofdList, InvoiceUtils.isEtcInvoice(dObjects[0].getString("invoicetype")) ? "电子" : "纸质");
            DownLoadCenterHelper.addDownloadItem(ofdList.size(), "zip");
        }
        // save invoice
        if (isUsedCarList) {
            return;
        }
        saveDownloadLable(dObjects);
    }

    /**
     * Sets downloadflag to "2" on every given invoice and saves them all in one call.
     */
    private static void saveDownloadLable(DynamicObject[] dObjects) {
        for (DynamicObject dObject : dObjects) {
            dObject.set("downloadflag", "2");
        }
        ImcSaveServiceHelper.save(dObjects);
    }

    public static void downloadFile(AbstractListPlugin formPlugin, DynamicObject[] dObjects, List<Map<String, String>> ofdList) {
        // Same split between one file and many as the all-electronic variant. The vehicle list
        // builds its own file name, checks the temp file against the sim_vatinvoice_vehicles
        // entity and saves the invoices without setting the flag; other lists mark them
        // downloaded.
        boolean isUsedCarList = "kd.imc.sim.formplugin.vehicle.VehicleInvoiceListPlugin".equals(formPlugin.getPluginName());

        if (ofdList.size() == 1) {
            String fileName;
            if (isUsedCarList) {
                Map<String, String> fileMap = ofdList.get(0);
                String invoiceNo = fileMap.get("fileInvoiceNo");
                String buyerName = fileMap.get("buyername");
                String invoiceAmount = fileMap.get("invoiceamount");
                String issueTime = fileMap.get("issuetime");
                String fileType = fileMap.get("fileType");
                // The vehicle file name is dzfp_<number>_<buyer>_<amount>_<yyyyMMdd>.<type>. The
                // date is the first 8 characters of the 14-character issuetime string that
                // putOfdMapData stores.
                fileName = String.format("dzfp_%s_%s_%s_%s.%s", invoiceNo, buyerName, invoiceAmount, issueTime.substring(0, 8), fileType);
            } else {
                fileName = DownLoadCenterHelper.warpDownloadFileName(ofdList.get(0));
            }
            // 单个文件下载
            InputStream in;
            // Failing to open the stream becomes a generic download error. The stream is closed by
            // hand after the temp cache has read it and the permission check has run.
            try {
                in = DownLoadCenterHelper.getDownloadPdfInputStream(ofdList.get(0));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("发票文件下载异常。", "InvoiceQueryControl_8", "imc-sim-service"));
            }
            // The temp URL stays valid for 7200 seconds, the same as the single all-electronic
            // download.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 60 * 60 * 2);

            if (isUsedCarList) {
                PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice_vehicles", ImcPermItemEnum.BTN_DOWNLOAD.getPermId());

            } else {
                PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice", ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            formPlugin.getView().openUrl(urls);
        } else {
            // 下载多个文件 创建下载中心
            downloadFile(formPlugin.getView(), ofdList, InvoiceUtils.isEtcInvoice(dObjects[0].getString("invoicetype")) ? "电子" : "纸质");
            DownLoadCenterHelper.addDownloadItem(ofdList.size(), "zip");
        }
        // save invoice
        if (isUsedCarList) {
            ImcSaveServiceHelper.save(dObjects);
        } else {
            saveDownloadLable(dObjects);
        }
    }

    /**
     * 处理数电文件
     *
     * @param ofdList
     * @param invoice
     * @param fileType
     */
    public static void putAllEOfdMapData(List<Map<String, String>> ofdList, DynamicObject invoice, String fileType) {
        // 优先使用本地文件服务器上的文件地址
        if (StringUtils.isNotBlank(fileType) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            // Only all-electronic invoices with a non-blank type look for a local copy first. The
            // query matches invoice number and the lower-cased type, so "PDF" and "pdf" find the
            // same sim_vatinvoice_file row.
            QFilter qFilter = new QFilter("invoiceno", "=", invoice.getString("invoiceno")).and("filetype", "=", fileType.toLowerCase());
            //本地文件地址
            DynamicObject invoiceFile = QueryServiceHelper.queryOne("sim_vatinvoice_file", String.join(",", "localfileurl", "callbacktype"), qFilter.toArray());
            if (invoiceFile != null) {
                String localFileUrl = invoiceFile.getString("localfileurl");
                if (StringUtils.isNotBlank(localFileUrl)) {
                    LOG.info(String.format("发票号码[%s]文件类型[%s]从本地文件服务器下载文件", invoice.getString("invoiceno"), fileType));
                    // A local hit reuses putOfdMapData and overrides its fileType and fileUrl,
                    // adding callbacktype. The return skips the URL logic below, so the invoice
                    // record is not touched.
                    Map<String, String> ofdMap = putOfdMapData(ofdList, invoice);
                    ofdMap.put("fileType", fileType);
                    ofdMap.put("fileUrl", localFileUrl);
                    ofdMap.put("callbacktype", invoiceFile.getString("callbacktype"));
                    return;
                }
            }
        }
        // Each call adds exactly one map to ofdList, whichever branch supplies the address.
        String fileUrl;
        // 数电发票文件地址为空时重新查询文件地址
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) ||
                InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoice.getString("invoicetype"))) {
            // For all-electronic and all-electronic vehicle or used-car invoices, a blank stored
            // URL triggers queryUrl with code 2 for PDF, 1 for OFD and 3 for anything else. The
            // fetched URL is written back so the next download skips the lookup.
            if ("PDF".equalsIgnoreCase(fileType)) {
                fileUrl = invoice.getString("pdffileurl");
                if (StringUtils.isBlank(fileUrl)) {
                    fileUrl = queryUrl(invoice, 2);
                    invoice.set("pdffileurl", fileUrl);
                    SaveServiceHelper.update(invoice);
                }
            } else if ("OFD".equalsIgnoreCase(fileType)) {
                fileUrl = invoice.getString("fileurl");
                if (StringUtils.isBlank(fileUrl)) {
                    fileUrl = queryUrl(invoice, 1);
                    invoice.set("fileurl", fileUrl);
                    // An OFD lookup also sets ofdstatus to "1", the value download requires before
                    // serving files of other invoices.
                    invoice.set("ofdstatus", "1");
                    SaveServiceHelper.update(invoice);
                }
            } else {
                fileUrl = invoice.getString("xmlfileurl");
                if (StringUtils.isBlank(fileUrl)) {
                    fileUrl = queryUrl(invoice, 3);
                    invoice.set("xmlfileurl", fileUrl);
                    SaveServiceHelper.update(invoice);
                }
                // Any type other than PDF and OFD is handled as XML. A URL that does not start
                // with http is served as xml; an http address, and also an empty one, is served as
                // zip.
                boolean isLocalSave = StringUtils.isNotEmpty(fileUrl) && !fileUrl.startsWith("http");
                fileType = isLocalSave ? "xml" : "zip";
            }
        } else {
            // Other invoices ignore the requested type: the file is the stored fileurl, typed OFD
            // for OFD issuing devices and PDF otherwise.
            fileUrl = invoice.getString("fileurl");
            // OFD设备开具的发票为OFD类型
            if (EquipmentConstant.isOfdDevice(invoice.getString("issuesource"))) {
                fileType = "OFD";
            } else {
                fileType = "PDF";
            }
        }
        // putOfdMapData has already set a fileType; it is overwritten here with the resolved type.
        Map<String, String> ofdMap = putOfdMapData(ofdList, invoice);
        ofdMap.put("fileType", fileType);
        ofdMap.put("fileUrl", fileUrl);
    }

    /**
     * Builds a file-address request from the issue time, invoice number, order number as serial
     * number, the given type code and a fixed fpdkType of 4. It posts the request under the seller
     * tax number, or the buyer tax number for purchase-type invoices, and returns the URL from the
     * response data. issuetime must be set, because SimpleDateFormat cannot format null.
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        AllEleQueryUrlDTO queryUrlDto = new AllEleQueryUrlDTO();
        Date issueTime = invoice.getDate("issuetime");
        // A new SimpleDateFormat is created per call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatStr = format.format(issueTime);
        queryUrlDto.setInvoiceDate(formatStr);
        queryUrlDto.setInvoiceNo(invoice.getString("invoiceno"));
        queryUrlDto.setRequest_path(AllEleInterfaceTypeEnum.DOWN_FILE.getRequestPath());
        queryUrlDto.setFileType(fileType);
        queryUrlDto.setFpdkType(4);
        queryUrlDto.setSerialNo(invoice.getString("orderno"));
        // 收票类型使用购方税号查询文件地址
        String specialType = invoice.getString("specialtype");
        String taxNo = invoice.getString("salertaxno");
        if (InvoiceSpecialType.isPurchaseType(specialType)) {
            taxNo = invoice.getString("buyertaxno");
        }
        LOG.info("queryUrlRequest:" + JSONObject.toJSONString(queryUrlDto));
        AllEleResponseDTO<AllEleQueryUrlResponseDTO> response = AllEleServiceHelper.doPost(taxNo, queryUrlDto, AllEleQueryUrlResponseDTO.class);
        LOG.info("queryUrlResponse:" + JSONObject.toJSONString(response));
        // Success is judged only by errcode matching ErrorType.SUCCESS. Any other code throws,
        // naming the invoice and the type text from fileType(int).
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票“%1$s”未查询到“%2$s”地址。", "InvoiceQueryControl_9", "imc-sim-service"), invoice.getString("invoiceno"), fileType(fileType)));
        }
        AllEleQueryUrlResponseDTO data = response.getData();
        return data.getUrl();
    }


    /**
     * Turns the numeric type code into text for the error message: 2 gives pdf, 1 gives ofd, and
     * any other value gives xml, matching the codes putAllEOfdMapData passes.
     */
    private static String fileType(int fileTypeIntValue) {
        if (2 == fileTypeIntValue) {
            return "pdf";
        } else if (1 == fileTypeIntValue) {
            return "ofd";
        } else {
            return "xml";
        }
    }

    /**
     * Builds the base file map for one invoice, appends it to ofdList and returns the same map, so
     * callers can override entries after it is listed. The map carries URLs, source, order and
     * invoice numbers, type, organisation, buyer, amount and issue time as strings.
     */
    public static Map<String, String> putOfdMapData(List<Map<String, String>> ofdList, DynamicObject invoiceDynamicObject) {
        Map<String, String> ofdMap = new HashMap<>(8);
        ofdMap.put("fileUrl", invoiceDynamicObject.getString("fileurl"));
        ofdMap.put("issueSource", invoiceDynamicObject.getString("issuesource"));
        ofdMap.put("fileOrderNo", invoiceDynamicObject.getString("orderno"));
        ofdMap.put("fileInvoiceNo", invoiceDynamicObject.getString("invoiceno"));

        // OFD is chosen for OFD issuing devices and for all-electronic invoices; PDF for
        // everything else.
        if (EquipmentConstant.isOfdDevice(invoiceDynamicObject.getString("issuesource"))
                || InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
            ofdMap.put("fileType", "OFD");
        } else {
            ofdMap.put("fileType", "PDF");
        }

        ofdMap.put("pdffileurl", invoiceDynamicObject.getString("pdffileurl"));
        ofdMap.put("invoicetype", invoiceDynamicObject.getString("invoicetype"));
        // The organisation reference is stored as its long id in text form.
        ofdMap.put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid"))));

        ofdMap.put("buyername", invoiceDynamicObject.getString("buyername"));
        // The amount is rounded half-up to two places in plain notation: 1234.565 becomes
        // "1234.57", and a value written as 1E+3 becomes "1000.00".
        ofdMap.put("invoiceamount", invoiceDynamicObject.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // Issue time as a 14-digit yyyyMMddHHmmss string, which the vehicle file name cuts to its
        // first 8 digits.
        ofdMap.put("issuetime", DateUtils.format(invoiceDynamicObject.getDate("issuetime"), "yyyyMMddHHmmss"));
        ofdList.add(ofdMap);
        return ofdMap;
    }

    /**
     * Zips the files and serves them at once when their count is within
     * BDM_DOWNLOAD_LIMIT_FILE_NUM. Above that, it saves a download-center record, uploads the
     * files from their URLs and shows a confirm view. With a limit of 50, 50 files are zipped now
     * and 51 go to the download center.
     */
    private static void downloadFile(IFormView view, List<Map<String, String>> ofdUrls, String invoicetype) {
        String fileName = DownLoadCenterHelper.generateFileName(String.format(
                ResManager.loadKDString("发票下载%s。", "InvoiceQueryControl_10", "imc-sim-service"), invoicetype), ".zip");
        // The limit config must parse as an integer, otherwise parseInt throws before any file is
        // touched.
        if (ofdUrls.size() <= Integer.parseInt(ImcConfigUtil.getValue(CacheKeyEnum.BDM_DOWNLOAD_LIMIT_FILE_NUM))) {
            File zipFile = DownLoadCenterHelper.createZipFile(fileName, ofdUrls);
            // A null zip is reported as a plain download failure.
            if (zipFile == null) {
                throw new KDBizException(ResManager.loadKDString("下载失败。", "InvoiceQueryControl_11", "imc-sim-service"));
            }
            try (InputStream in = new FileInputStream(zipFile)) {
                // The zip's temp URL gets a lifetime of 5000, against 7200 for single files.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                view.openUrl(url);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("下载失败。", "InvoiceQueryControl_11", "imc-sim-service"));
            } finally {
                // The temporary zip is deleted in finally, whether serving succeeded or failed; a
                // failed delete is only logged.
                if (zipFile.exists() && !zipFile.delete()) {
                    LOG.error("删除临时文件失败");
                }
            }
        } else {
            // The large-batch path records the current time and file count on the download-center
            // entry before uploading.
            DynamicObject obj = DownLoadCenterHelper.saveDownLoadCenter(view, fileName, ofdUrls.size(), new Date());
            DownLoadCenterHelper.uploadFileByUrls(obj, ofdUrls);
            DownLoadCenterHelper.showConfirmView(view);
        }
    }

    /**
     * 列表超链接打开发票展现页面
     *
     * @param formPlugin
     */
    public static void handleHyperLinkClick(AbstractFormPlugin formPlugin) {
        // Opens the invoice display form for the row whose hyperlink was clicked, passing its key
        // and the list's entry entity.
        BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("id", row.getPrimaryKeyValue());
        map.put("entryentity", billList.getEntryEntity());
        ViewUtil.openDialog(formPlugin, map, "sim_invoice_show", null);
    }

    /**
     * 打开发票展现页面
     *
     * @param invoiceDynamicObject
     */
    public static void showInvoiceView(AbstractFormPlugin formPlugin, DynamicObject invoiceDynamicObject) {
        // Opens the same display form for a record already in hand, passing only its key.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("id", invoiceDynamicObject.getPkValue());
        ViewUtil.openDialog(formPlugin, map, "sim_invoice_show", null);
    }

    /**
     * printType "1" selects template printing with page sim_labelape_print_select; any other value
     * opens sim_labelape_print. Checks run in this order: data source, paper kind,
     * electronic-paper rules, missing fields, number continuity, then any mix of electronic and
     * ordinary paper.
     */
    public static void invPrint(AbstractListPlugin plugin, String printType) {
        BillList billList = (BillList) plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要打印的发票。", "InvoiceQueryControl_12", "imc-sim-service"));
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);
        List<BigDecimal> noList = new ArrayList<>(objects.length);
        // elePaperSet collects "1" for electronic paper and "0" for other paper, so its size shows
        // whether the selection is mixed.
        Set<String> elePaperSet = new HashSet<>(objects.length);
        boolean isLackSkm = false;
        boolean isLackCheckCode = false;
        for (DynamicObject dObject : objects) {
            // Invoice numbers are parsed as BigDecimal for the continuity check, so a non-numeric
            // number throws NumberFormatException.
            noList.add(new BigDecimal(dObject.getString("invoiceno")));
            String invoiceType = dObject.getString("invoicetype");
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("“数据来源”为“excel导入”的发票信息不支持打印。", "InvoiceQueryControl_13", "imc-sim-service"));
                return;
            }
            if ("9".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含“数据来源”为“进项下载”的发票，不支持打印。", "InvoiceQueryControl_14", "imc-sim-service"));
                return;
            }
            if ("10".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含“数据来源”为“公有云同步”的发票，不支持打印。", "InvoiceQueryControl_15", "imc-sim-service"));
                return;
            }
            if (!InvoiceUtils.isPaperInvoice(invoiceType)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只能对“纸质发票”进行纸票打印操作，请重新选择。", "InvoiceQueryControl_21", "imc-sim-service"));
                return;
            }
            //如果是数电的话
            if (AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"))) {
                // Electronic paper invoices cannot be template-printed; the first one found under
                // printType "1" ends the action.
                if ("1".equals(printType)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("不支持数电纸质套打发票，请电子纸票打印。", "InvoiceQueryControl_16", "imc-sim-service"));
                    return;
                }
                elePaperSet.add("1");
            } else {
                //不是数电的话，利用字段是否为空来判断是否选择了多种电子类型
                //套打的话，需要校验是否有密码、校验码。打印的话只用校验密码
                if ("1".equals(printType)) {
                    if (StringUtils.isBlank(dObject.getString("checkcode")) && InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
                        isLackCheckCode = true;
                        break;
                    }
                    if (StringUtils.isBlank(dObject.getString("skm"))) {
                        isLackSkm = true;
                        break;
                    }
                }
                elePaperSet.add("0");
            }
        }
        if (isLackSkm) {
            // Lists every invoice with a blank skm in one confirm, joined with 、, and stops.
            List<String> noSKMList = Arrays.stream(objects).filter(o -> StringUtils.isBlank(o.getString("skm"))).map(i -> i.getString("invoiceno")).collect(Collectors.toList());
            if (noSKMList.size() > 0) {
                plugin.getView().showConfirm(ResManager.loadKDString("以下发票缺失密码区，不支持打印。", "InvoiceQueryControl_17", "imc-sim-service"), String.join("、", noSKMList), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                return;
            }
        }

        if (isLackCheckCode) {
            // Only ordinary paper invoices are listed for a missing checkcode, matching the
            // condition that set the flag.
            List<String> noCheckCodeList = Arrays.stream(objects).filter(o -> StringUtils.isBlank(o.getString("checkcode")) && InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(o.getString("invoicetype")))
                    .map(i -> i.getString("invoiceno")).collect(Collectors.toList());
            if (noCheckCodeList.size() > 0) {
                plugin.getView().showConfirm(ResManager.loadKDString("以下普通纸质发票缺失校验码，不支持打印。", "InvoiceQueryControl_18", "imc-sim-service"), String.join("、", noCheckCodeList), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                return;
            }
        }

        // 判断发票号码是否连续
        Collections.sort(noList);
        if (noList.get(0).add(new BigDecimal(objects.length - 1)).compareTo(noList.get(objects.length - 1)) != 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选择的发票号码不是连续，请重新选择", "InvoiceQueryControl_19", "imc-sim-service"));
            return;
        }
        // Two entries mean a mixed selection. With one entry, its value is passed to the dialog as
        // elePaper.
        if (elePaperSet.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("“数电纸票”不能与“非数电纸票”同时打印。", "InvoiceQueryControl_56", "imc-sim-service"));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        customParams.put("type", PrintTypeEnum.INVOICE_PRINT.getType());
        customParams.put("elePaper", elePaperSet.iterator().next());
        customParams.put("pageId", "1".equals(printType) ? "sim_labelape_print_select" : "sim_labelape_print");
        // The page id serves as both the form id and the action id of the dialog, and printType
        // picks the title.
        ViewUtil.openDialog(plugin, "1".equals(printType) ? ResManager.loadKDString("套打发票", "InvoiceQueryControl_22", "imc-sim-service") : ResManager.loadKDString("纸票打印", "InvoiceQueryControl_23", "imc-sim-service"),
                customParams, (String) customParams.get("pageId"), (String) customParams.get("pageId"));
    }

    /**
     * Checks a selection for list printing. Each invoice must have an inventory mark other than
     * "0", be paper, not come from excel import, purchase download or cloud sync, and not be
     * electronic paper. The first failure shows a tip and ends; otherwise QD_PRINT is sent to the
     * same print pages as invPrint.
     */
    public static void listPrint(AbstractListPlugin plugin, String printType) {
        BillList billList = (BillList) plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要打印清单的发票。", "InvoiceQueryControl_24", "imc-sim-service"));
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.PRINT_LIST, objects);
        for (DynamicObject dObject : objects) {
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("“数据来源”为“excel导入”的发票信息不支持清单打印操作。", "InvoiceQueryControl_25", "imc-sim-service"));
                return;
            }
            // An inventorymark of "0" is treated as an invoice without a list, which this action
            // rejects.
            if ("0".equals(dObject.getString("inventorymark"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据中包含非清单发票，请重新选择。", "InvoiceQueryControl_26", "imc-sim-service"));
                return;
            }
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("“数据来源”为“excel导入”的发票信息不支持清单打印操作。", "InvoiceQueryControl_25", "imc-sim-service"));
                return;
            }
            if (InvoiceUtils.isEtcInvoice(dObject.getString("invoicetype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只能对“纸质发票”进行纸票打印操作，请重新选择。", "InvoiceQueryControl_21", "imc-sim-service"));
                return;
            }
            if ("9".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含“数据来源”为“进项下载”的发票，不支持清单打印。", "InvoiceQueryControl_27", "imc-sim-service"));
                return;
            }
            if ("10".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含“数据来源”为“公有云同步”的发票，不支持清单打印。", "InvoiceQueryControl_28", "imc-sim-service"));
                return;
            }
            // Electronic paper invoices are refused for list printing in every case.
            if (AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("暂不支持“数电纸质发票”的清单打印，请前往电子税局打印。", "InvoiceQueryControl_29", "imc-sim-service"));
                return;
            }
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        customParams.put("type", PrintTypeEnum.QD_PRINT.getType());
        customParams.put("pageId", "1".equals(printType) ? "sim_labelape_print_select" : "sim_labelape_print");
        ViewUtil.openDialog(plugin, "1".equals(printType) ? ResManager.loadKDString("套打发票", "InvoiceQueryControl_22", "imc-sim-service") : ResManager.loadKDString("纸票打印", "InvoiceQueryControl_23", "imc-sim-service"),
                customParams, (String) customParams.get("pageId"), (String) customParams.get("pageId"));
    }

    /**
     * 作废
     *
     * @param plugin
     */
    public static void listAbolish(AbstractListPlugin plugin) {
        Map<String, Object> customParams = new HashMap<>(4);
        BillList billList = (BillList) plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // objects[0] is read below, so at least one selected record must load.
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INV_ABOLISH, objects);
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(objects[0].get("orgid"));
        // Sale information is fetched for the first invoice's organisation before any validation,
        // so an exception from it ends the action early.
        TaxUtils.getSaleInfoByOrg(orgId);
        // The current month as yyyyMM, compared with each invoice's issue month.
        String strDate = DateUtils.format(new Date(), "yyyyMM");
        List<String> statusList = Arrays.asList(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), BillStatusEnum.AUDIT_SUCCESS.getCode());
        // A Boolean, so the first invoice fixes the reference value and every later one must match
        // it; a mix of electronic and ordinary paper stops with a tip.
        Boolean isFirstElePaper = null;
        for (DynamicObject dObject : objects) {
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("“excel导入”的发票不支持作废，请重新选择。", "InvoiceQueryControl_30", "imc-sim-service"));
                return;
            }
            if (null == isFirstElePaper) {
                isFirstElePaper = AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"));
            }
            boolean isCurrentElePaper = AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"));
            if (isFirstElePaper != isCurrentElePaper) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选发票不能同时包含“数电纸票”和“非数电纸票”，请重新选择。", "InvoiceQueryControl_31", "imc-sim-service"));
                return;
            }
            Date issuetime = dObject.getDate("issuetime");
            // Only invoices issued in the current month pass, except paper volume invoices when
            // VOLUME_INVOICE_CREATE_PDF is "1"; those pass in any month.
            if (!strDate.equals(DateUtils.format(issuetime, "yyyyMM")) && !(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(dObject.getString("invoicetype")) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF)))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只有当月的发票才允许作废，请重新选择", "InvoiceQueryControl_32", "imc-sim-service"));
                return;
            }
            // Statuses "0" and "7" are the only ones allowed, the two the message calls normal and
            // being abolished.
            if (!INVOICE_STATUS_CAN_INVALID.contains(dObject.getString("invoicestatus"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只有发票状态为'正常'或者'作废中'的发票才允许作废，请重新选择", "InvoiceQueryControl_33", "imc-sim-service"));
                return;
            }
            if (InvoiceUtils.isEtcInvoice(dObject.getString("invoicetype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只能对纸质发票进行作废操作，请重新选择", "InvoiceQueryControl_34", "imc-sim-service"));
                return;
            }
            // 状态
            if (!statusList.contains(dObject.getString("billstatus"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("仅可对“无需审批”、“已审核”状态的发票进行作废操作", "InvoiceQueryControl_35", "imc-sim-service"));
                return;
            }
            if ("9".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含“数据来源”为“进项下载”的发票，不支持作废。", "InvoiceQueryControl_36", "imc-sim-service"));
                return;
            }
            if ("10".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含“数据来源”为“公有云同步”的发票，不支持作废。", "InvoiceQueryControl_37", "imc-sim-service"));
                return;
            }
            // The equipment check uses the buyer tax number for purchase-type invoices, as
            // elsewhere in this class.
            String sellerTaxNo = dObject.getString("salertaxno");
            if (InvoiceSpecialType.isPurchaseType(dObject.getString("specialtype"))) {
                sellerTaxNo = dObject.getString("buyertaxno");
            }
            String jqbh = dObject.getString("jqbh");
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据包含已禁用的设备“%s”，不支持作废。", "InvoiceQueryControl_38", "imc-sim-service"), jqbh));
                return;
            }
            // Receivable-bill and EAS checks come last. A non-blank message from
            // FiArFinArBillHelper is shown as it is.
            String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(dObject, "");
            if (StringUtils.isNotBlank(errmsg)) {
                plugin.getView().showTipNotification(errmsg);
                return;
            }
            if (!EasBusinessHelper.billCanCancel(dObject)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票代码“%1$s”，发票号码“%2$s”的原蓝票关联的单据信息已经关闭，无法作废。", "InvoiceQueryControl_40", "imc-sim-service"),
                        dObject.getString("invoicecode"), dObject.getString("invoiceno")));
                return;
            }
        }
        // After every invoice passes, BotpHelper returns the related receivable bills, and
        // billPksSize counts them. When it is positive, the JSON and an electronic-paper marker go
        // into the page cache and a confirm with callback id cancelOrRedArInvoice is shown;
        // otherwise the abolish dialog opens directly.
        JSONObject param = BotpHelper.cancelOrRedArInvoice(objects, CancelRedEum.CANCEL_INVOICE);
        Integer billPksSize = param.getInteger("billPksSize");
        if (billPksSize > 0) {
            // 临时存储作废的发票类型
            if (isFirstElePaper) {
                plugin.getPageCache().put("iselepaper", "iselepaper");
            }
            plugin.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
            ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("开票申请单已确认应收，作废发票将冲销开票申请单所关联的财务应收单，确认继续操作？", "InvoiceQueryControl_41", "imc-sim-service"), "cancelOrRedArInvoice");
        } else {
            customParams.put("keys", selectedRows.getPrimaryKeyValues());
            // The electronic-paper variant of the abolish form is chosen from the first invoice,
            // which the loop proved matches all the others.
            if (isFirstElePaper) {
                ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish_alle", "msg_inv_abolish");
            } else {
                ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish", "msg_inv_abolish");
            }
        }
    }

    /**
     * 冲销应收确认关闭后清除暂存的数据；确认时打开作废弹窗，带上暂存的冲销数据
     *
     * @param plugin
     * @param confirmed 是否确认冲销
     */
    public static void abolishWithArInvoice(AbstractListPlugin plugin, boolean confirmed) {
        Map<String, Object> customParams = new HashMap<>(4);
        // Keys are read again from the current grid selection, not from the cache.
        customParams.put("keys", ((BillList) plugin.getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues());
        customParams.put("cancelOrRedArInvoiceBillPks", plugin.getPageCache().get("cancelOrRedArInvoiceBillPks"));
        // Both cached values are read before being removed, so the cache is cleared whether or not
        // the user confirmed. The presence of the iselepaper key, not its value, picks the form.
        boolean isElePaper = plugin.getPageCache().get("iselepaper") != null;
        plugin.getPageCache().remove("iselepaper");
        plugin.getPageCache().remove("cancelOrRedArInvoiceBillPks");
        // On cancel nothing else happens beyond clearing the cache.
        if (!confirmed) {
            return;
        }
        ViewUtil.openDialog(plugin, customParams, isElePaper ? "sim_inv_prev_abolish_alle" : "sim_inv_prev_abolish", "msg_inv_abolish");
    }

    /**
     * Validates invoices for the download or print action named by desc and returns the kinds
     * found: "0" for electronic and "1" for others. It throws on the first invoice without an
     * order number, which is treated as excel-imported. In used-car mode it throws for anything
     * but all-electronic vehicle or used-car invoices and for billsource "1" or "3". For
     * electronic print it throws on any non-electronic invoice.
     */
    public static Set<String> checkDownLoadData(DynamicObject[] objects, String desc, boolean isUsedCar) {
        // desc is compared with the localised 电票打印 text, so electronic-print mode is on only when
        // the caller passes that same loaded string, as elecPrint does.
        final boolean isElecPrint = ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service").equals(desc);
        Set<String> typeSet = Sets.newHashSetWithExpectedSize(4);
        for (DynamicObject obj : objects) {
            String invType = obj.getString("invoicetype");
            if (InvoiceUtils.isEtcInvoice(invType)) {
                typeSet.add("0");
            } else {
                typeSet.add("1");
            }
            String invoiceCode = obj.getString("invoicecode");
            String invoiceNo = obj.getString("invoiceno");
            //判断是否是excel导入
            if (StringUtils.isBlank(obj.getString("orderno"))) {
                //判断如果流水号没有的话，那就是excel导入的，打印时不支持
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码“%1$s”，发票号码“%2$s”为Excel导入的发票，不支持“%3$s”。", "InvoiceQueryControl_43", "imc-sim-service"),
                        invoiceCode, invoiceNo, desc));
            }
            if (isUsedCar) {
                // 机动车/二手车发票暂时仅支持电票下载
                if (!InvoiceUtils.isAllEVehicleOrAllEUsedCar(invType)) {
                    throw new KDBizException(ResManager.loadKDString("机动车/二手车发票暂时仅支持电票下载", "InvoiceQueryControl_58", "imc-sim-service"));
                }
                String buyerType = obj.getString("billsource");
                if ("3".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码“%1$s”，发票号码“%2$s”为进项下载的发票，不支持“%3$s”。", "InvoiceQueryControl_44", "imc-sim-service"),
                            invoiceCode, invoiceNo, desc));
                }
                if ("1".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码“%1$s”，发票号码“%2$s”为进项下载的发票，不支持“%3$s”。", "InvoiceQueryControl_45", "imc-sim-service"),
                            invoiceCode, invoiceNo, desc));
                }
            }
            if (isElecPrint && !InvoiceUtils.isEtcInvoice(obj.getString("invoicetype"))) {
                //电票打印只能打印电子发票的
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码“%1s”，发票号码“%2$s”不是电子发票，不支持电票打印。", "InvoiceQueryControl_47", "imc-sim-service"),
                        invoiceCode, invoiceNo));
            }
        }
        // Electronic print skips the mix check because its per-invoice check has already rejected
        // paper; every other action refuses paper and electronic together.
        if (!isElecPrint && typeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选数据中不能同时包含“纸质发票”和“电子发票”，请重新选择。", "InvoiceQueryControl_48", "imc-sim-service"));
        }
        return typeSet;
    }

    /**
     * Defaults to 200, can be overridden by the elecPrint config of sim_vatinvoice, and is capped
     * at 1000. Blank or non-numeric values keep 200. For example, "500" gives 500 and "5000" gives
     * 1000; zero or a negative value is used unchanged.
     */
    private static int getElecPrintCount() {
        int count = 200;
        try {
            String queryCountStr = ImcConfigUtil.getValue("sim_vatinvoice", "elecPrint");
            count = Integer.parseInt(queryCountStr);
        } catch (Exception ignored) {
        }
        return Math.min(count, 1000);
    }

    /**
     * 发票管理-电票打印
     *
     * @param plugin
     */
    public static void elecPrint(AbstractListPlugin plugin) {
        BillList billList = (BillList) plugin.getView().getControl("billlistap");
        // Rows are deduplicated by primary key, keeping the first occurrence, then ordered by row
        // key; this order becomes the print order.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 去除重复数据
        List<ListSelectedRow> rowList = new ArrayList<>(selectedRows)
                .stream()
                .collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, r -> r, (existing, replacement) -> existing, LinkedHashMap::new)).values()
                .stream()
                .sorted(Comparator.comparing(ListSelectedRow::getRowKey))
                .collect(Collectors.toList());
        //默认200张，至多1000条
        Object[] invoiceIdArr = rowList.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // The count limit applies after deduplication.
        int elecPrintCount = getElecPrintCount();
        if (invoiceIdArr.length > elecPrintCount) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("单次电票打印限制%s张发票。", "InvoiceQueryControl_59", "imc-sim-service"), elecPrintCount));
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(invoiceIdArr, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);
        //判断选的发票中是否只有电子发票，或者是否包含了excel导入的的,必须得有流水号,没有的话就是excel导入的
        try {
            // The shared checks run with the electronic-print label, and a KDBizException from
            // them is turned into a tip.
            checkDownLoadData(objects, ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service"), false);
        } catch (KDBizException e) {
            plugin.getView().showTipNotification(e.getMessage());
            return;
        }
        //没有pdf的无法打印
        String noPdfNo = Stream.of(objects)
                .filter(dObject -> "0".equals(dObject.getString("ofdstatus")) && !DeviceHelper.isOfdDevice(dObject.getString("issuesource")))
                .map(dObject -> dObject.getString("invoiceno"))
                .collect(Collectors.joining("、"));
        // Invoices with ofdstatus "0" that were not issued by an OFD device are listed together in
        // one confirm, and printing stops.
        if (StringUtils.isNotBlank(noPdfNo)) {
            plugin.getView().showConfirm(ResManager.loadKDString("以下发票未生成版式文件，不支持打印，点击“发票号码”可以生成对应版式文件。", "InvoiceQueryControl_49", "imc-sim-service"),
                    noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return;
        }
        List<DynamicObject> sortInvoice = new ArrayList<>(objects.length);
        // 排序，按照选择的顺序排序后进行打印
        Map<Object, DynamicObject> objectMap = new HashMap<>(objects.length);
        for (DynamicObject obj : objects) {
            objectMap.put(obj.getPkValue(), obj);
        }
        for (ListSelectedRow row : rowList) {
            DynamicObject obj = objectMap.get(row.getPrimaryKeyValue());
            if (null != obj) {
                sortInvoice.add(obj);
            }
        }
        // 生成fileurl
        List<Map<String, String>> ofdList = new ArrayList<>(objects.length);
        for (DynamicObject invoiceDynamicObject : sortInvoice) {
            String issueSource = invoiceDynamicObject.getString("issuesource");
            // 导出PDF类型未生成
            if (!"1".equals(invoiceDynamicObject.getString("ofdstatus")) && !DeviceHelper.isOfdDevice(issueSource)) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("“发票号码”%s还未生成PDF，请稍候下载。",
                        "InvoiceQueryControl_50", "imc-sim-service"), invoiceDynamicObject.getString("invoiceno")));
                return;
            }
            putOfdMapData(ofdList, invoiceDynamicObject);
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<byte[]> list = new ArrayList<>(ofdList.size());
        for (Map<String, String> fileMap : ofdList) {
            // All-electronic invoices are read from pdffileurl: http addresses through
            // DownLoadCenterHelper and other paths from the attachment file service. A blank
            // address stops with an error.
            if (InvoiceUtils.isAllEInvoice(fileMap.get("invoicetype"))) {
                String pdfFileUrl = fileMap.get("pdffileurl");
                if (StringUtils.isBlank(pdfFileUrl)) {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("“发票号码”%s还未生成PDF，请稍候下载。",
                            "InvoiceQueryControl_50", "imc-sim-service"), fileMap.get("fileInvoiceNo")));
                    return;
                }
                InputStream inputStream = null;
                try {
                    if (pdfFileUrl.startsWith("http")) {
                        inputStream = DownLoadCenterHelper.getInputStream(pdfFileUrl);
                    } else {
                        inputStream = fileService.getInputStream(pdfFileUrl);
                    }
                    list.add(AllEleInvoiceFileHelper.inputStreamToByteArray(inputStream));
                } catch (Exception e) {
                    plugin.getView().showErrorNotification(e.getMessage());
                    return;
                } finally {
                    // Each stream is closed in finally after its bytes are copied; close errors
                    // are ignored.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Other invoices request the PDF by order number through the SimDownloadPdf
                // message, with SimDownloadOnlyPdf set on the first JSON entry. A successful
                // response carries Base64 PDF bytes, and "3" means a paper invoice that has no
                // PDF. A blank response or an error code throws.
                JSONArray jsonArray = DownLoadCenterHelper.getOrderNoJson(fileMap.get("fileOrderNo"));
                JSONObject json = (JSONObject) jsonArray.get(0);
                json.put("SimDownloadOnlyPdf", "SimDownloadOnlyPdf");
                MsgResponse msgResponse = RequestUtils.doRequest(UUID.next(), "SimDownloadPdf", jsonArray);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    String respData = msgResponse.getRespData();
                    if ("3".equals(respData)) {
                        throw new KDBizException(ResManager.loadKDString("下载失败： 纸质发票不存在PDF文件，依据税局规定，只有电子发票才有PDF板式文件", "InvoiceQueryControl_51", "imc-sim-service"));
                    }
                    if (StringUtils.isBlank(respData)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%s”获取PDF文件失败，请确认已生成PDF。", "InvoiceQueryControl_52", "imc-sim-service"), fileMap.get("fileInvoiceNo")));
                    }
                    byte[] decodeOfdBytes = Base64.getDecoder().decode(respData);
                    list.add(decodeOfdBytes);
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%s”获取PDF文件失败，请确认已生成PDF。", "InvoiceQueryControl_52", "imc-sim-service"), fileMap.get("fileInvoiceNo")));
                }
            }
        }
        byte[] bytes;
        try {
            // All PDFs are merged into one in selection order. A merge failure is shown and
            // logged, and no preview opens.
            bytes = PrintServiceHelper.mergeMultiPdf(list);
        } catch (Exception e) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("合并PDF失败，请检查PDF是否正常。", "InvoiceQueryControl_53", "imc-sim-service"));
            LOG.error("合并PDF失败，请检查PDF是否正常。", e);
            return;
        }
        Map<String, Object> customControlParam = new HashMap<>(16);
        // The preview file name comes from a new batch number, so separate prints do not share a
        // name.
        String pdfName = UUID.getBatchNumber() + "_preview.pdf";
        new FilePreviewHelper().buildPreviewResponse(customControlParam, bytes, pdfName);
        ViewUtil.openDialog(plugin, customControlParam, "sim_preissue_preview", StringUtils.EMPTY);
    }


    /**
     * Reloads the selected invoices and fires their callbacks; the tip only says callbacks were
     * triggered, not that they succeeded.
     */
    public static void callback(AbstractListPlugin plugin) {
        BillList billList = (BillList) plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        loopCallBack(objects);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("已触发回调，请稍后查看回调结果。请前往“发票云>系统管理>发票回推日志”。", "InvoiceQueryControl_55", "imc-sim-service"), 4000);
    }

    /**
     * For each invoice, a BILL_CENTER source calls BillCenterCallBackServiceImpl.callback with the
     * key through the dispatch service. Any other source sends the INVOICE_OPEN callback through
     * CallbackHelperUtil, after filling a blank source from buyer red-info downloads when that
     * config flag is "1". Scanned invoices are also pushed by CallbackMcloudUtil.
     */
    public static void loopCallBack(DynamicObject[] objects) {
        for (DynamicObject invoiceDynamicObject : objects) {
            String businessType = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
            if ("BILL_CENTER".equals(invoiceDynamicObject.getString("systemsource"))) {
                LOG.info(String.format("开始回调账单中心，发票流水号是%s", invoiceDynamicObject.getString("orderno")));
                DispatchServiceHelper.invokeBizService("imc",
                        "sim", "BillCenterCallBackServiceImpl",
                        "callback", new Object[]{invoiceDynamicObject.getPkValue()});
            } else {
                String systemSource = invoiceDynamicObject.getString("systemsource");
                // 如果为空 从买方下载红字信息
                if (StringUtils.isBlank(systemSource)
                        && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO))) {
                    // The derived source is held in a local variable and passed to the callback in
                    // place of the blank one.
                    systemSource = RelationHelper.getSystemSourceFromBuyerDownloadRedInfo(invoiceDynamicObject);
                }
                CallbackHelperUtil.sendCallbackMessage(invoiceDynamicObject, systemSource, businessType);

            }
            // 扫描发票推送
            if (CallbackMcloudUtil.isScanInvoice(invoiceDynamicObject)) {
                CallbackMcloudUtil.dealInvoice2Mcloud(invoiceDynamicObject);
            }
        }
        // 异步回写源单开票金额
        ThreadPools.executeOnceIncludeRequestContext("invoicequery_invoice_write_back", () -> {
            for (DynamicObject invoiceDynamicObject : objects) {
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoiceDynamicObject);
            }
        });
    }

    /**
     * 获取文件地址
     * @param url
     * @return
     */
    public static String getFileUrl(String url) {
        // Starts from the platform attachment preview URL and appends the CSRF ticket of the
        // global session.
        String urlStr = UrlService.getAttachmentPreviewUrl(url) + "&kd_cs_ticket="
                + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        // A configured preview_invoice url replaces the base: it becomes base +
        // "/attachment/preview.do?path=/" + url + ticket.
        String previeInvoiceUrl = ImcConfigUtil.getValue("preview_invoice", "url");
        if (StringUtils.isNotBlank(previeInvoiceUrl)) {
            urlStr = previeInvoiceUrl + "/attachment/preview.do?path=/" + url + "&kd_cs_ticket="
                    + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        }
        // The system parameter loader is reached by reflection. Any Throwable there, or in the
        // HTTP call, is logged and the URL built so far is returned.
        try {
            // 判断预览取url
            Method method = SystemParamServiceHelper.class.getMethod("loadPublicParametersFromCache",
                    String.class);
            Map<String, Object> params = (Map<String, Object>) method
                    .invoke(SystemParamServiceHelper.class.newInstance(), "bos_fileserverconfig");
            if (params != null) {
                String previewtype = (String) params.get("previewbuttongroup");
                // A preview button group other than blank or "0" sends a GET with the session id
                // as access_token, and the url field of the JSON response becomes the result.
                if (StringUtils.isNotBlank(previewtype) && !"0".equals(previewtype)) {
                    String responseStr = HttpUtil.doGet(urlStr + "&access_token=" + RequestContext.get().getGlobalSessionId(), null, null, null);
                    JSONObject urlJson = JSONObject.parseObject(responseStr);
                    urlStr = urlJson.getString("url");
                }
            }
        } catch (Throwable e) {
            LOG.error("获取预览地址失败" +
                    e.getMessage(), e);
        }
        return urlStr;
    }
}
