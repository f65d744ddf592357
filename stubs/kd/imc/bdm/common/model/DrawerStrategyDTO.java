// Replacement for the sibling base-data module's DrawerStrategyDTO: how an organisation's drawer strategy fills payee and reviewer.
package kd.imc.bdm.common.model;

public class DrawerStrategyDTO {

    /** The payee strategy code (see PayeeStrategyEnum). */
    private String payeeStrategy;
    /** The reviewer strategy code (see ReviewerStrategyEnum). */
    private String reviewerStrategy;

    public String getPayeeStrategy() {
        return payeeStrategy;
    }

    public void setPayeeStrategy(String payeeStrategy) {
        this.payeeStrategy = payeeStrategy;
    }

    public String getReviewerStrategy() {
        return reviewerStrategy;
    }

    public void setReviewerStrategy(String reviewerStrategy) {
        this.reviewerStrategy = reviewerStrategy;
    }
}
