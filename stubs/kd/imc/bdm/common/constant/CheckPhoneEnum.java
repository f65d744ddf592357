// Replacement for the base-data module's phone-check setting values of the message settings.
package kd.imc.bdm.common.constant;

public enum CheckPhoneEnum {
    /** Default: the phone format is checked and a mail or a phone is needed for electronic invoices. */
    DEFAULT("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
