/*
 * Builds the request object the splitting engine receives, from a split rule record and a set of
 * limit amounts. The Builder constructor reads the rule into a SmruleConfigDto and works out one
 * limit per invoice type. The optional setters record the oil flag, the reduced-tax flag and the
 * bill subject. builder() then runs the outer constructor, which copies every value into one
 * SmsRequestDto. That DTO is reached through getSmsRequestDto(). The Builder constructor also
 * writes to the rule object it is given.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.dto;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.split.dto.BillSubjectDto;
import kd.imc.sim.split.dto.SmruleConfigDto;
import kd.imc.sim.split.dto.SmsRequestDto;

/**
 * 拆分操作传递给开票的所有信息
 */
public class SplitAisinoDTO {


    /**
     * Created with the instance and filled once by the constructor; the getter hands out this same
     * object rather than a copy.
     */
    private SmsRequestDto smsRequestDto = new SmsRequestDto();


    public SplitAisinoDTO(Builder builder) {
        smsRequestDto.setSmr(builder.smruleConfigDto);
        // The engine takes the oil flag as a string, "1" for true and "0" for false.
        smsRequestDto.setIsOil(builder.isOil?"1":"0");
        smsRequestDto.setAllEReducedTax(builder.isAllEReducedTax);
        // Stays null unless billSList(...) was called before builder().
        smsRequestDto.setBillSubject(builder.billSList);
        smsRequestDto.setCiAmt(builder.pcLimitAmt);
        smsRequestDto.setSiAmt(builder.psLimitAmt);
        smsRequestDto.setEiAmt(builder.ecLimitAmt);
        smsRequestDto.setEsiAmt(builder.esLimitAmt);
        //设置商品行金额限额
        smsRequestDto.setVlAmt(new BigDecimal("9999999999.99"));
        // 设置全电普票限额
        smsRequestDto.setAllecAmt(builder.allecLimitAmt);
        // 设置全电专票限额
        smsRequestDto.setAllesAmt(builder.allesLimitAmt);
    }


    /**
     * A zero or negative value on either side counts as 0, so a non-positive limit wins: min(-5,
     * 100) gives 0, and min(3000, 1000) gives 1000.
     */
    private static BigDecimal min(BigDecimal a,BigDecimal b){
        if(a.compareTo(BigDecimal.ZERO)<=0){
            a=BigDecimal.ZERO;
        }
        if(b.compareTo(BigDecimal.ZERO)<=0){
            b=BigDecimal.ZERO;
        }
        if(a.compareTo(b)>0){
            return b;
        }
        return a;
    }

    public static class Builder {

        /**
         * The request must carry both a rule object and limit amounts; the config is filled first,
         * then the amount limits are computed from the same rule.
         */
        public Builder(SplitRequestDTO request){
            kd.bos.dataentity.entity.DynamicObject ruleObj= request.getRuleObj();
            LimitAmountsDTO limitAmount=request.getLimitAmounts();

            SmruleConfigDto configDto = new SmruleConfigDto();
            //数量保留位数
            configDto.setAmtNumber(ruleObj.getInt("quantitydecimallimit"));
            //单价保留位数
            configDto.setPriceNumber(ruleObj.getInt("pricedecimallimit"));
            //商品分行规则
            configDto.setSplitGoodsLine(ruleObj.getInt("detailsplitrule"));
            //商品拆分规则
            configDto.setSplitGoodsWithNumber(ruleObj.getInt("detailquantitysplitrule") + 1);
            // The oneunchange flag is copied as is.
            configDto.setOneUnchange(ruleObj.getBoolean("oneunchange"));
            //是否强制保留单价作为拆分准则
            configDto.setForceRetainPrice("forceRetain".equals(ImcConfigUtil.getValue("split_invoice", "price")));
            //发票备注使用明细备注：2、3 转为 0
            configDto.setInvNoteUseLineNote(ruleObj.getInt("invoiceremarkrule"));
            // Only the values 2 and 3 collapse to 0; any other value passes through unchanged.
            if (configDto.getInvNoteUseLineNote() == 2 || configDto.getInvNoteUseLineNote() == 3) {
                configDto.setInvNoteUseLineNote(0);
            }
            //备注拆分符，\n 转为系统换行符
            configDto.setMccNoteStr("\\n".equals(ruleObj.getString("remarksplitregex")) ? System.lineSeparator() : ruleObj.getString("remarksplitregex"));
            //备注去重拆分
            configDto.setMccRepeat(!ruleObj.getBoolean("remarkautodistinct"));
            //清单规则及各票种行数
            configDto.setListType(ruleObj.getInt("listrule"));
            configDto.setMaxSLine(ruleObj.getInt("listlimitspecial"));
            configDto.setMaxCLine(ruleObj.getInt("listlimitcommon"));
            configDto.setMaxELine(ruleObj.getInt("listlimitelecomm"));
            configDto.setMaxEsiLine(ruleObj.getInt("listlimitelespec"));
            //全电普票、专票商品行数
            configDto.setMaxAllELine(ruleObj.getInt("listlimitallelecomm"));
            configDto.setMaxAllEsiLine(ruleObj.getInt("listlimitallelespec"));
            smruleConfigDto=configDto;

            // 不按金额拆分时，票种限额设为16个9
            if(!ruleObj.getBoolean("splitwithamount")){
                ruleObj.set("paperspeciallimitamount",new BigDecimal("9999999999999999"));
                ruleObj.set("papercommonlimitamount",new BigDecimal("9999999999999999"));
                ruleObj.set("elecommonlimitamount",new BigDecimal("9999999999999999"));
                ruleObj.set("elespeciallimitamount",new BigDecimal("9999999999999999"));
            }

            // Each limit is the smaller of the rule and request values. For example, a rule of
            // 100000 and a request of 99999.99 give 99999.99, and a request of 0 gives 0.
            pcLimitAmt = min(getRuleLimitAmt(ruleObj,"papercommonlimitamount"), limitAmount.getPcLimitAmt());
            psLimitAmt = min(getRuleLimitAmt(ruleObj,"paperspeciallimitamount"), limitAmount.getPsLimitAmt());
            ecLimitAmt = min(getRuleLimitAmt(ruleObj,"elecommonlimitamount"), limitAmount.getEcLimitAmt());
            esLimitAmt = min(getRuleLimitAmt(ruleObj,"elespeciallimitamount"), limitAmount.getEsLimitAmt());
            // 设置全电普票、专票的限额
            allecLimitAmt = getRuleLimitAmt(ruleObj, "allelecommonlimitamount");
            allesLimitAmt = getRuleLimitAmt(ruleObj, "allelespeciallimitamount");
        }

        /**
         * 获取规则限额，空值按0处理
         */
        private BigDecimal getRuleLimitAmt(kd.bos.dataentity.entity.DynamicObject ruleObj,String key){
            BigDecimal amt=ruleObj.getBigDecimal(key);
            return amt == null?BigDecimal.ZERO:amt;
        }
        /**
         * Both flags stay false unless their setters are called.
         */
        private boolean isOil = false;
        private boolean isAllEReducedTax = false;
        private BigDecimal pcLimitAmt;
        private BigDecimal psLimitAmt;
        private BigDecimal ecLimitAmt;
        private BigDecimal esLimitAmt;
        private BigDecimal allecLimitAmt;
        private BigDecimal allesLimitAmt;

        private BillSubjectDto billSList;

        public Builder isOil(boolean isOil) {
            this.isOil = isOil;
            return this;
        }
        public Builder isAllEReducedTax(boolean isAllEReducedTax) {
            this.isAllEReducedTax = isAllEReducedTax;
            return this;
        }

        public Builder billSList(BillSubjectDto billSubjectDto){
            this.billSList = billSubjectDto;
            return this;
        }

        private SmruleConfigDto smruleConfigDto;
        /**
         * Each call makes a new SplitAisinoDTO with its own SmsRequestDto, but every such DTO
         * holds the same SmruleConfigDto instance.
         */
        public SplitAisinoDTO builder() {
            return new SplitAisinoDTO(this);
        }
    }

    public SmsRequestDto getSmsRequestDto() {
        return smsRequestDto;
    }
}
