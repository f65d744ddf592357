/*
 * Keeps one sim_vatinvoice_file record per invoice number and file type for fully digital
 * invoices. addFileRecord reads the ofd, pdf and xml addresses from an invoice, reuses matching
 * existing records or creates new ones, and saves them all in one call. inputStreamToByteArray is
 * a separate helper that reads a whole stream into memory.
 */
package kd.imc.sim.common.helper.allele;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数电发票的版式文件记录（sim_vatinvoice_file）：每张发票每种文件类型（ofd、pdf、xml）一行，
 * 记下文件地址、来源（callbacktype）和本地文件服务器地址（localfileurl，下载到本地后填写）
 */
public class AllEleInvoiceFileHelper {

    public static final String ENTITY = "sim_vatinvoice_file";

    private AllEleInvoiceFileHelper() {
    }

    /**
     * 按发票上的文件地址（fileurl 为 ofd，pdffileurl 为 pdf，xmlfileurl 为 xml）新增或更新文件记录，
     * 地址为空的文件类型不记录。同一发票号码、同一文件类型已有记录时更新地址、流水号和来源，保留本地地址。
     *
     * @param invoice      发票
     * @param callbackType 文件来源，如 rpa、virtual
     */
    public static void addFileRecord(DynamicObject invoice, String callbackType) {
        String invoiceNo = invoice.getString("invoiceno");
        // Records are found by invoice number, so an invoice without one records nothing.
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        // Fixed order ofd, pdf, xml, which is also the save order.
        Map<String, String> urls = new LinkedHashMap<>(4);
        urls.put("ofd", invoice.getString("fileurl"));
        urls.put("pdf", invoice.getString("pdffileurl"));
        urls.put("xml", invoice.getString("xmlfileurl"));
        // Existing records are matched on invoice number only, with no tax number or type
        // condition, and loaded with these fields so they can be updated and saved.
        DynamicObject[] exists = BusinessDataServiceHelper.load(ENTITY,
                "invoiceno,orderno,salertaxno,invoicetype,filetype,fileurl,localfileurl,callbacktype,createtime",
                new QFilter("invoiceno", "=", invoiceNo).toArray());
        List<DynamicObject> saves = new ArrayList<>(3);
        for (Map.Entry<String, String> url : urls.entrySet()) {
            if (StringUtils.isBlank(url.getValue())) {
                continue;
            }
            DynamicObject record = null;
            // The first existing record with the same file type is reused. Other records for the
            // invoice stay as they are.
            for (DynamicObject exist : exists) {
                if (url.getKey().equals(exist.getString("filetype"))) {
                    record = exist;
                    break;
                }
            }
            // createtime is set only on new records. localfileurl is never set here, so an
            // existing local address stays.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                record.set("invoiceno", invoiceNo);
                record.set("filetype", url.getKey());
                record.set("createtime", new Date());
            }
            record.set("orderno", invoice.getString("orderno"));
            record.set("salertaxno", invoice.getString("salertaxno"));
            record.set("invoicetype", invoice.getString("invoicetype"));
            record.set("fileurl", url.getValue());
            record.set("callbacktype", callbackType);
            saves.add(record);
        }
        // Nothing is saved when all three addresses are blank.
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 读出输入流的全部字节，不关闭输入流
     */
    public static byte[] inputStreamToByteArray(InputStream inputStream) {
        // Reads in 8192-byte chunks until read returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // An IOException becomes a KDBizException with the same message, and bytes already
            // read are discarded.
            throw new KDBizException(e.getMessage());
        }
        return out.toByteArray();
    }
}
