// Replacement for the base-data module's configuration keys: the setting's type and key in the configuration store.
package kd.imc.bdm.common.enums;

public enum CacheKeyEnum {
    /** "1": volume (roll) invoices keep the recipient's phone and mail so a PDF can be sent. */
    VOLUME_INVOICE_CREATE_PDF("volume_invoice", "create_pdf"),
    /** "0": no failure callback is sent to the source system for vehicle invoices. */
    SIM_ERROR_CALLBACK("sim_callback", "error_callback"),
    /** "1": the buyer is messaged when a red invoice matched to a bill is issued. */
    MATCH_RED_INV_SEND_MSG("sim_match", "red_inv_send_msg"),
    /** Extra head fields (comma separated) that merged bills keep. */
    BDM_MERGE_BILL_HEAD_FIELD("bdm_merge_bill", "head_field"),
    /** Extra detail fields (comma separated) that merged bill rows keep. */
    BDM_MERGE_BILL_DETAIL_FIELD("bdm_merge_bill", "detail_field"),
    /** "Y": converted bills whose rows all carry the same ticket kind take the all-electronic type of that kind. */
    APPROVAL_WORK_FLOW_SWITCH("approval_work_flow", "switch"),
    /** The most invoice files zipped at once; more go to the download centre. */
    BDM_DOWNLOAD_LIMIT_FILE_NUM("bdm_download", "limit_file_num"),
    /** "1": an invoice without source system takes the one of the buyer's downloaded red info. */
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim_vatinvoice", "systemsource_from_buyer_red_info"),
    /** "1": downloaded red-confirm bills entered by the buyer overwrite the local rows. */
    UPDATE_REDCONFIRM_BILL_ITEM("sim_red_confirm_bill", "update_item"),
    /** "2": red-confirm bills are not called back to other source systems. */
    CALLBACK_API_RED_BILL("callback_api", "red_bill");

    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
