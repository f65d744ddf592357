// Replacement for the sibling base-data module's permission items: the item id checked for a user on an entity and its name.
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {
    ITEM_EDIT("item_edit", "修改"),
    ITEM_DELETE("item_delete", "删除"),
    SIM_RED("sim_red", "红冲"),
    INV_ABOLISH("inv_abolish", "作废"),
    INVOICE_PRINT("invoice_print", "发票打印"),
    PRINT_LIST("print_list", "清单打印"),
    BTN_DOWNLOAD("btn_download", "下载"),
    BTN_RE_SEND("btn_re_send", "重新交付"),
    SIM_BDM_DERIVE("sim_bdm_derive", "引出");

    private final String permId;
    private final String name;

    ImcPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}
