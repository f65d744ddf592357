// Replacement for the base-data module's configuration keys: the setting's type and key in the configuration store.
package kd.imc.bdm.common.enums;

public enum CacheKeyEnum {
    /** "1": volume (roll) invoices keep the recipient's phone and mail so a PDF can be sent. */
    VOLUME_INVOICE_CREATE_PDF("volume_invoice", "create_pdf");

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
