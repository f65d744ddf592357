// Replacement for the sibling base-data module's tax-platform answer to a red-confirm head query (one page).
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.ArrayList;
import java.util.List;

public class RedConfirmDownloadHeadResponse {

    /** The heads of the page. */
    private List<RedConfirmDownloadHeadItem> list = new ArrayList<>();

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }
}
