// Replacement for the base-data module's splitter of combined "address phone" and "bank account" texts.
package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class AddressSplitHelper {
    /** A trailing phone: at least seven digits and dashes, possibly after a "+". */
    private static final Pattern ADDRESS_TEL = Pattern.compile("^(.*?)\\s*(\\+?\\d[\\d-]{6,})$", Pattern.DOTALL);
    /** A trailing account: at least six digits, spaces and dashes starting with a digit. */
    private static final Pattern BANK_ACCOUNT = Pattern.compile("^(.*?)\\s*(\\d[\\d -]{5,})$", Pattern.DOTALL);

    /** (address, phone) of "address phone"; without a trailing phone the phone is "". */
    public static Pair<String, String> splitAddressAndTel(String addressAndTel) {
        return split(ADDRESS_TEL, addressAndTel);
    }

    /** (bank name, account number) of "bank account"; without a trailing account number the account is "". */
    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        return split(BANK_ACCOUNT, bankAndAccount);
    }

    private static Pair<String, String> split(Pattern pattern, String text) {
        if (text == null) {
            return Pair.of("", "");
        }
        Matcher m = pattern.matcher(text.trim());
        if (m.matches()) {
            return Pair.of(m.group(1).trim(), m.group(2).trim());
        }
        return Pair.of(text.trim(), "");
    }
}
