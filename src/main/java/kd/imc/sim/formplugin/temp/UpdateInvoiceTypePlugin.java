/*
 * Reclassifies the stored type of paper VAT invoices created within a chosen date range, triggered
 * by a click on btnok. click pages through matching sim_vatinvoice rows with queryInvoiceInfo and
 * hands each row to updateInvoiceType. updateInvoiceType asks getInvoiceType for the type implied
 * by the row's code and number, and saves the record when that type differs. A distributed lock
 * stops a second run from starting. A cached counter lets a click made during a run report that
 * run's progress. The two public static checks test character positions of the code and number,
 * and getInvoiceType consults them.
 */
package kd.imc.sim.formplugin.temp;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * @Description 修改发票类型
 */
public class UpdateInvoiceTypePlugin extends AbstractFormPlugin {
    /**
     * Page size for queryInvoiceInfo and for the stopping test in click; a page shorter than this
     * ends the loop.
     */
    private int pageSize = 300;

    @Override
    public void registerListener(EventObject e) {
        // Only the btnok button is wired, and click ignores every other control key.
        addClickListeners("btnok");
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            int from = 0;
            Date start = (Date)this.getModel().getValue("start_date");
            Date end = (Date)this.getModel().getValue("end_date");
            // Both dates are required because queryInvoiceInfo filters createtime by them; a
            // missing one stops before any lock or query is taken.
            if (start == null || end == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“时间”不能为空。", "UpdateInvoiceTypePlugin_0", "imc-sim-service", new Object[0]));
                return;
            }
            //加锁，防止重复执行
            try (DLock lock = DLock.create("sim_UpdateInvoiceTypePlugin")) {
            	// tryLock does not wait: if another run holds the lock, the else branch reports
            	// that run's cached progress instead of starting a second pass, and the
            	// try-with-resources closes the lock when the block ends.
            	if (lock.tryLock()) {
            		// Clears the previous run's counter so progress shown to concurrent clicks
            		// starts from this run.
            		CacheHelper.remove("sim_UpdateInvoiceTypePlugin_count");
                	int count = 0;
                    List<Map<String, String>> list;
                    // Offset paging ordered by id: with pageSize 300, calls use from = 0, 300, 600
                    // and so on until a page holds fewer than 300 rows, e.g. 650 matches give
                    // pages of 300, 300 and 50, and the third page ends the loop.
                    while((list = this.queryInvoiceInfo(from)) != null) {
                        for(Map<String, String> map : list) {
                        	count += this.updateInvoiceType(map);
                        }
                        // Published after every page so a click that fails to get the lock sees
                        // the running total.
                        CacheHelper.put("sim_UpdateInvoiceTypePlugin_count", count+"");
                        if (list.size() < this.pageSize) {
                            break;
                        }
                        from += this.pageSize;
                    }
                    String firstTip = ResManager.loadKDString("修改成功，数量", "UpdateInvoiceTypePlugin_1", "imc-sim-service", new Object[0]);
                    this.getView().showTipNotification(firstTip + count);
            	}else{
            		String tip = ResManager.loadKDString("数据修复运行中，已修复", "UpdateInvoiceTypePlugin_2", "imc-sim-service", new Object[0]);
                    this.getView().showTipNotification(tip+CacheHelper.get("sim_UpdateInvoiceTypePlugin_count"));
            	}
            }
        }
            
        
    }
    
    /**
     * Returns 1 when the record was re-typed and saved, else 0, so click can sum the results; an
     * empty result from getInvoiceType or an unchanged type means nothing is loaded or saved.
     */
    private int updateInvoiceType(Map<String, String> invoice) {
    	int count = 0;
    	String oldType = invoice.get("invoicetype");
		String newType = this.getInvoiceType(
				invoice.get("invoicecode"),
				invoice.get("invoiceno"),
				invoice.get("alletaxinvoiceno"),
				invoice.get("invoicetype"));
		if(!StringUtils.isEmpty(newType) && !newType.equals(oldType)) {
			// The id arrives as a string from queryInvoiceInfo and is turned into a long through
			// BigDecimalUtil before the full sim_vatinvoice record is loaded; each changed invoice
			// is saved on its own.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(BigDecimalUtil.transDecimal(invoice.get("id")).longValue(),"sim_vatinvoice");
			object.set("invoicetype", newType);
			count++;
			SaveServiceHelper.save(new DynamicObject[] {object});
		}
		return count;
	}
    
    
    /**
     * Derives a new type only for records currently typed paper special or paper normal; any other
     * type, or a code and number that match no rule, yields an empty string, which the caller
     * treats as no change. The rules are tried in order: a 20-character invoice number first, then
     * the code length.
     */
    private String getInvoiceType(String invoicecode, String invoiceno, String alletaxinvoiceno,String invoiceType) {
    	if(!InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) 
    			&& !InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
    		return "";
    	}
    	// A 20-character number keeps the special/normal split but moves it to the matching
    	// all-electronic type, whatever the code holds.
    	if(StringUtils.isNotEmpty(invoiceno) && invoiceno.length() == 20 ) {
    		if(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
    			//纸质专票重新划分为数电专用发票
    			return InvoiceType.ALL_E_SPECIAL.getTypeCode();
    		}else {
    			//纸质普票重新划分为数电普通发票
    			return InvoiceType.ALL_E_NORMAL.getTypeCode();
    		}
    	}else if(StringUtils.isNotEmpty(invoicecode) && StringUtils.isNotEmpty(invoiceno)){
    		//有代码时
    		if(invoicecode.length() == 12) {
    			// Pieces of the 12-character code tested below: the last two characters, the
    			// first, the sixth and the eighth.
    			String lastTwoStr = invoicecode.substring(invoicecode.length() - 2);
    			String firstStr = invoicecode.substring(0, 1);
    			String sixthStr = invoicecode.substring(5, 6);
    			String eighthStr = invoicecode.substring(7, 8);
    			if(!this.isBlockChainType(invoicecode, invoiceno) && this.isYunNanBlockchain(invoicecode, invoiceno)) {
    				//云南区块链电子普票
    			}
    			if(firstStr.equals("0") && lastTwoStr.equals("12")) {
    				//纸质专票
    			}
    			// Example: a code starting with 0 and ending in 11 returns the electronic normal
    			// type; endings 06 and 07 both map to the paper volume type and 13 to the
    			// electronic special type, and a 12-character code matching none of these falls
    			// through to the empty result.
    			if(firstStr.equals("0") && lastTwoStr.equals("11")) {
    				//电子普票
    				return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
    			}
    			if(firstStr.equals("0") && lastTwoStr.equals("06")) {
    				//卷式普票
    				return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode();
    			}
    			if(firstStr.equals("0") && lastTwoStr.equals("07")) {
    				//卷式普票^电子普票
    				return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode();
    			}
    			if(firstStr.equals("0") && lastTwoStr.equals("17")) {
    				//二手车发票
    			}
    			//待定 ambiguous
    			if( sixthStr.equals("1") || sixthStr.equals("2")) {
    				//机动车发票^专票
    				if(!eighthStr.equals("2")){
    					//机动车普通发票
    				}    				
    			}
    			if(firstStr.equals("0") &&  lastTwoStr.equals("13")) {
    				//电子专票  磁盘专票
    				return InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
    			}
    		}else if(invoicecode.length() == 10) {
    			// For a 10-character code the last three characters decide: 130, 140, 160 or 170
    			// give paper special and any other ending gives paper normal, e.g. a code ending
    			// in 150 is typed paper normal.
    			String endStr = invoicecode.substring(invoicecode.length() - 3);
    			if(endStr.equals("130") || endStr.equals("140") || 
    					endStr.equals("160") || endStr.equals("170")) {
    				return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
    			}else { 
    				return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
    			}
    		}
    	}
    	return "";
    }
    
    
    
    
    /**
     * @Description 是否是区块链发票
     */
    public static boolean isBlockChainType(String invoiceCode,String invoiceNo) {
        // True only for a 12-character code with an 8-character number whose first five code
        // characters are 14403 and whose ninth code character is 9; any other shape, or an empty
        // input, returns false.
        if(StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo) 
        		&& invoiceCode.length() == 12 && invoiceNo.length() == 8) {
            return "14403".equals(invoiceCode.substring(0,5)) &&  "9".equals(invoiceCode.substring(8,9));
        }
        return false;
    }
  
    
    /**
     * @Description 是否为云南区块链发票
     */
    public static boolean isYunNanBlockchain(String invoiceCode,String invoiceNo) {
        if(StringUtils.isEmpty(invoiceCode) ||StringUtils.isEmpty(invoiceNo)) {
            return false;
        }
        // With both values non-empty, a 12-character code and an 8-character number, characters
        // two to five must be 5300 and characters eight and nine must be 09 or 19; other lengths
        // return false.
        if(invoiceCode.length() == 12 && invoiceNo.length() == 8) {
            return "5300".equals(invoiceCode.substring(1,5)) && ("09".equals(invoiceCode.substring(7,9))
                || "19".equals(invoiceCode.substring(7,9)));
        }
        return false;
    }
    
    

    /**
     * Reads one page of sim_vatinvoice rows, at most pageSize starting at offset from and ordered
     * by id, with buyertype 8 and createtime from start_date inclusive to end_date exclusive. The
     * dates are re-read from the model on each call. Each row becomes a map of string values keyed
     * by field name. null is returned only when the collection conversion yields null, which click
     * treats as the end.
     */
    private List<Map<String, String>> queryInvoiceInfo(int from) {
    	Date start = (Date)this.getModel().getValue("start_date");
        Date end = (Date)this.getModel().getValue("end_date");
        QFilter filter1 = new QFilter("buyertype", "=", "8");
        QFilter filter2 = new QFilter("createtime", ">=", start);
        QFilter filter3 = new QFilter("createtime", "<", end);
    	ORM orm = ORM.create();
    	DataSet ds = null;
    	
		try {
			ds = orm.queryDataSet("sim_UpdateInvoiceType","sim_vatinvoice", "id,invoicecode,invoiceno,alletaxinvoiceno,invoicetype",
					new QFilter[] {filter1, filter2, filter3} , "id", from, pageSize);
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,"rim_invoice");
			if (collection != null) {
				List<Map<String, String>> list = new ArrayList<>(collection.size());
				for (DynamicObject obj : collection) {
					Map<String, String> map = new HashMap<>(8);
				
					map.put("id", obj.get("id").toString());
					map.put("invoicecode", obj.get("invoicecode").toString());
					map.put("invoiceno", obj.get("invoiceno").toString());
					map.put("alletaxinvoiceno", obj.get("alletaxinvoiceno").toString());
					map.put("invoicetype", obj.get("invoicetype").toString());
					list.add(map);
				}
				return list;
			}
		
		}finally {
			// The DataSet is closed on every path, including when the conversion or mapping
			// throws.
			if(ds != null) {
				ds.close();
			}
		}
		return null;
    }
}
