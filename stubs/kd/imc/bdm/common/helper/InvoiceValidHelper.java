// Replacement for the base-data module's invoice field checks (phones and identity cards).
package kd.imc.bdm.common.helper;

import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.InvoiceUtils;

public class InvoiceValidHelper {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern RESIDENT_ID = Pattern.compile("^\\d{17}[\\dXx]$");
    private static final Pattern HK_MACAO_PERMIT = Pattern.compile("^[HMhm]\\d{8}(\\d{2})?$");
    private static final Pattern TAIWAN_PERMIT = Pattern.compile("^\\d{8}(\\d{2})?$");

    /** Whether the text is a mainland mobile number (eleven digits starting with 13-19). */
    public static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone.trim()).matches();
    }

    /** Throws KDBizException when the number does not fit the card type; card types without a known format pass. */
    public static void validateCardNoInfo(String cardType, String cardNo) {
        Pattern pattern = null;
        if (InvoiceUtils.CARD_RESIDENT_ID.equals(cardType)) {
            pattern = RESIDENT_ID;
        } else if (InvoiceUtils.CARD_HK_MACAO_PERMIT.equals(cardType)) {
            pattern = HK_MACAO_PERMIT;
        } else if (InvoiceUtils.CARD_TAIWAN_PERMIT.equals(cardType)) {
            pattern = TAIWAN_PERMIT;
        }
        if (pattern != null && (cardNo == null || !pattern.matcher(cardNo.trim()).matches())) {
            throw new KDBizException(String.format("证件号码“%s”与证件类型不符。", cardNo));
        }
    }
}
