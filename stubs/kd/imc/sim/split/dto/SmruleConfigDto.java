// Replacement for the separately shipped split engine's rule settings: how the engine splits a bill into invoices.
package kd.imc.sim.split.dto;

/**
 * The split rule as the engine reads it. Line limits of 0 mean "no limit".
 */
public class SmruleConfigDto {
    /** Decimal places kept for quantities. */
    private int amtNumber;
    /** Decimal places kept for unit prices. */
    private int priceNumber;
    /** How a goods line that does not fit is handled: 0 split it by amount, 1 split it by quantity. */
    private int splitGoodsLine;
    /** How quantities of a split line are cut: 1 whole units, 2 decimals, 3 keep the full quantity on each part. */
    private int splitGoodsWithNumber;
    /** Whether an invoice that is not split keeps its quantities and prices unchanged (marked mergeable). */
    private boolean oneUnchange;
    /** Whether the unit price is kept and the quantity is derived from the amount. */
    private boolean forceRetainPrice;
    /** Invoice note from the line notes: 1 joins the line notes, 0 gives none. */
    private int invNoteUseLineNote;
    /** The separator between line notes. */
    private String mccNoteStr;
    /** Whether repeated line notes are kept (false drops repeats). */
    private boolean mccRepeat;
    /** List rule: 0 split by the line limits, 1 issue one invoice with a goods list. */
    private int listType;
    private int maxSLine;
    private int maxCLine;
    private int maxELine;
    private int maxEsiLine;
    private int maxAllELine;
    private int maxAllEsiLine;

    public int getAmtNumber() {
        return amtNumber;
    }

    public void setAmtNumber(int amtNumber) {
        this.amtNumber = amtNumber;
    }

    public int getPriceNumber() {
        return priceNumber;
    }

    public void setPriceNumber(int priceNumber) {
        this.priceNumber = priceNumber;
    }

    public int getSplitGoodsLine() {
        return splitGoodsLine;
    }

    public void setSplitGoodsLine(int splitGoodsLine) {
        this.splitGoodsLine = splitGoodsLine;
    }

    public int getSplitGoodsWithNumber() {
        return splitGoodsWithNumber;
    }

    public void setSplitGoodsWithNumber(int splitGoodsWithNumber) {
        this.splitGoodsWithNumber = splitGoodsWithNumber;
    }

    public boolean isOneUnchange() {
        return oneUnchange;
    }

    public void setOneUnchange(boolean oneUnchange) {
        this.oneUnchange = oneUnchange;
    }

    public boolean isForceRetainPrice() {
        return forceRetainPrice;
    }

    public void setForceRetainPrice(boolean forceRetainPrice) {
        this.forceRetainPrice = forceRetainPrice;
    }

    public int getInvNoteUseLineNote() {
        return invNoteUseLineNote;
    }

    public void setInvNoteUseLineNote(int invNoteUseLineNote) {
        this.invNoteUseLineNote = invNoteUseLineNote;
    }

    public String getMccNoteStr() {
        return mccNoteStr;
    }

    public void setMccNoteStr(String mccNoteStr) {
        this.mccNoteStr = mccNoteStr;
    }

    public boolean isMccRepeat() {
        return mccRepeat;
    }

    public void setMccRepeat(boolean mccRepeat) {
        this.mccRepeat = mccRepeat;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getMaxSLine() {
        return maxSLine;
    }

    public void setMaxSLine(int maxSLine) {
        this.maxSLine = maxSLine;
    }

    public int getMaxCLine() {
        return maxCLine;
    }

    public void setMaxCLine(int maxCLine) {
        this.maxCLine = maxCLine;
    }

    public int getMaxELine() {
        return maxELine;
    }

    public void setMaxELine(int maxELine) {
        this.maxELine = maxELine;
    }

    public int getMaxEsiLine() {
        return maxEsiLine;
    }

    public void setMaxEsiLine(int maxEsiLine) {
        this.maxEsiLine = maxEsiLine;
    }

    public int getMaxAllELine() {
        return maxAllELine;
    }

    public void setMaxAllELine(int maxAllELine) {
        this.maxAllELine = maxAllELine;
    }

    public int getMaxAllEsiLine() {
        return maxAllEsiLine;
    }

    public void setMaxAllEsiLine(int maxAllEsiLine) {
        this.maxAllEsiLine = maxAllEsiLine;
    }
}
