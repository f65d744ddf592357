// Replacement for the base-data module's interface error codes: a code and the message that goes with it.
package kd.imc.bdm.common.constant;

public enum ApiErrCodeEnum {
    ERROR("9999", "处理失败"),
    BILL_PUSH_NO_DATA("1100", "单据数据不能为空"),
    BILL_PUSH_BILL_ERROR("1101", "单据头信息有误"),
    BILL_PUSH_ITEM_ERROR("1102", "单据明细信息有误"),
    BILL_PUSH_BUYER_ERROR("1103", "购方信息有误"),
    BILL_PUSH_SELLER_ERROR("1104", "销方信息有误"),
    BILL_PUSH_TAXPAYERID_ERROR("1105", "纳税人识别号有误"),
    BILL_PUSH_BUYERRPHONE_ERROR("1106", "收票人手机号有误"),
    BILL_PUSH_BUYERREMAIL_ERROR("1107", "收票人邮箱有误"),
    BILL_PUSH_ITEM_DETAILID_ERROR("1108", "单据明细编号有误"),
    BILL_WITHDRAW_PROCESS_NULL("1109", "单据撤回处理结果为空"),
    INVOICE_OPEN_BUYERNAME_CHECK("1201", "购买方名称长度不能超过100个字符"),
    INVOICE_OPEN_BUYERID_CHECK("1202", "购买方纳税人识别号长度不能超过20个字符"),
    INVOICE_OPEN_BUYERACCOUNTNAME_CHECK("1203", "购买方开户银行长度不能超过100个字符"),
    INVOICE_OPEN_BUYERACCOUNT_CHECK("1204", "购买方银行账号长度不能超过50个字符"),
    INVOICE_OPEN_BUYERADDRESS_CHECK("1205", "购买方地址长度不能超过100个字符"),
    INVOICE_OPEN_BUYERTEL_CHECK("1206", "购买方电话长度不能超过20个字符"),
    INVOICE_OPEN_SELLERNAME_CHECK("1207", "销售方名称长度不能超过100个字符"),
    INVOICE_OPEN_SELLERID_CHECK("1208", "销售方纳税人识别号长度不能超过20个字符"),
    INVOICE_OPEN_SELLERACCOUNTNAME_CHECK("1209", "销售方开户银行长度不能超过100个字符"),
    INVOICE_OPEN_SELLERACCOUNT_CHECK("1210", "销售方银行账号长度不能超过50个字符"),
    INVOICE_OPEN_SELLERADDRESS_CHECK("1211", "销售方地址长度不能超过100个字符"),
    INVOICE_OPEN_SELLERTEL_CHECK("1212", "销售方电话长度不能超过20个字符"),
    INVOICE_OPEN_EMAIL_OR_PHONE_NEW("1213", "收票人手机号和收票人邮箱不能同时为空"),
    INVOICE_OPEN_BUYERPROPERTY("1214", "购买方性质有误"),
    ALLE_INVOICE_TYPE_ERROR("1215", "发票类型只能为01（数电专票）或02（数电普票）"),
    REDUCTIONTAXTYPE_ERROR("1216", "减按征税类型有误，只能为01、02、03、04、05、51、52、53"),
    REDUCTIONTAXTYPE_ERROR2("1217", "减按征税类型不为空时，特殊票种只能为空或E06（不动产经营租赁服务）"),
    REDCONFIRM_ERROR_STATUS("1301", "红字确认单状态不支持开票"),
    NON_INV_CODE_NUM("1302", "原发票信息有误");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
