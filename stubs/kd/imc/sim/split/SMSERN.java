// Replacement for the separately shipped split engine: splits one bill's goods lines into invoices by the rule, the invoice limit and the line limit.
package kd.imc.sim.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.imc.sim.split.dto.BillDealResultDto;
import kd.imc.sim.split.dto.BillDetailDto;
import kd.imc.sim.split.dto.BillDetailIdDto;
import kd.imc.sim.split.dto.BillSubjectDto;
import kd.imc.sim.split.dto.InvoiceDetailDto;
import kd.imc.sim.split.dto.InvoiceSubjectDto;
import kd.imc.sim.split.dto.SmruleConfigDto;
import kd.imc.sim.split.dto.SmsRequestDto;
import kd.imc.sim.split.dto.SmsResultDto;

/**
 * The engine works in four steps on the bill of the request:
 * <ol>
 * <li>goods lines are grouped into units: a normal line (line property 0) with the discount lines
 * (line property 4) that follow it;</li>
 * <li>on a bill with a positive total, negative units are offset against positive units of the same
 * tax rate; not enough positive amount of that rate fails the bill;</li>
 * <li>units are packed into invoices in bill order. An invoice holds at most the limit of its kind
 * (net amount) and, unless the rule issues goods lists, at most the rule's line count of its kind.
 * A unit that does not fit is split: by amount (split rule 0) so that the invoice is filled up, or
 * (split rule 1) only when it does not fit into an empty invoice either. The quantity of a split
 * line follows the quantity rule: whole units, decimals, or the full quantity on each part;</li>
 * <li>each invoice gets its note from the line notes and its goods-list flag.</li>
 * </ol>
 * Amounts and taxes keep 2 decimals; the last part of a split line takes what is left, so the parts
 * always add up to the line.
 */
public class SMSERN {

    private static final BigDecimal NO_LIMIT = new BigDecimal("9999999999999999");

    private static final String OFFSET_ERROR = "“负数行冲抵”时“税率”应一致。负数行“税率”相同的商品明细“金额”不够“冲抵”，请调整“冲抵金额”。";

    public SmsResultDto doSMSER(SmsRequestDto request) {
        SmsResultDto result = new SmsResultDto();
        if (request == null || request.getBillSubject() == null || request.getSmr() == null) {
            result.setSuccess(false);
            result.setErrorMsg("拆分请求缺少单据或拆分规则");
            return result;
        }
        result.setSuccess(true);
        result.setTotals(1);
        BillSubjectDto bill = request.getBillSubject();
        BillDealResultDto deal = new BillDealResultDto();
        deal.setBillNO(bill.getBillNO());
        try {
            result.getInvoiceSList().addAll(new Splitter(request).split());
            deal.setSuccess(true);
            result.setDoSucc(1);
        } catch (SplitException e) {
            deal.setSuccess(false);
            deal.setErrorMsg(e.getMessage());
        }
        result.getBdrList().add(deal);
        return result;
    }

    private static class SplitException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        SplitException(String message) {
            super(message);
        }
    }

    /** A goods line as the engine works on it; the amounts change while lines are offset and split. */
    private static class Line {
        BillDetailDto source;
        BigDecimal amount;
        BigDecimal tax;
        BigDecimal num;
        BigDecimal price;
        BigDecimal priceIncTax;
        Set<BillDetailIdDto> ids = new LinkedHashSet<>();

        Line copy() {
            Line line = new Line();
            line.source = source;
            line.amount = amount;
            line.tax = tax;
            line.num = num;
            line.price = price;
            line.priceIncTax = priceIncTax;
            line.ids = new LinkedHashSet<>(ids);
            return line;
        }
    }

    /** A normal line and its discount lines, which always go into the same invoice. */
    private static class Unit {
        Line main;
        List<Line> discounts = new ArrayList<>(1);

        BigDecimal amount() {
            BigDecimal sum = main.amount;
            for (Line discount : discounts) {
                sum = sum.add(discount.amount);
            }
            return sum;
        }

        int lines() {
            return 1 + discounts.size();
        }
    }

    private static class Invoice {
        List<Line> lines = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        boolean splitLine;
    }

    private static class Splitter {
        private final SmruleConfigDto rule;
        private final BillSubjectDto bill;
        private final BigDecimal limit;
        private final int maxLines;
        private final BigDecimal lineLimit;
        private final List<Invoice> invoices = new ArrayList<>();
        private Invoice current;

        Splitter(SmsRequestDto request) {
            this.rule = request.getSmr();
            this.bill = request.getBillSubject();
            BigDecimal kindLimit;
            int kindLines;
            switch (bill.getInvKind()) {
                case 0:
                    kindLimit = request.getSiAmt();
                    kindLines = rule.getMaxSLine();
                    break;
                case 51:
                    kindLimit = request.getEiAmt();
                    kindLines = rule.getMaxELine();
                    break;
                case 52:
                case 61:
                    kindLimit = request.getEsiAmt();
                    kindLines = rule.getMaxEsiLine();
                    break;
                case 81:
                    kindLimit = request.getAllesAmt();
                    kindLines = rule.getMaxAllEsiLine();
                    break;
                case 82:
                    kindLimit = request.getAllecAmt();
                    kindLines = rule.getMaxAllELine();
                    break;
                default:
                    kindLimit = request.getCiAmt();
                    kindLines = rule.getMaxCLine();
                    break;
            }
            this.limit = kindLimit == null ? NO_LIMIT : kindLimit;
            // A goods list takes any number of lines.
            this.maxLines = rule.getListType() == 1 || kindLines <= 0 ? Integer.MAX_VALUE : kindLines;
            this.lineLimit = request.getVlAmt() == null || request.getVlAmt().signum() <= 0 ? NO_LIMIT : request.getVlAmt();
        }

        List<InvoiceSubjectDto> split() {
            if (limit.signum() <= 0) {
                throw new SplitException(String.format("单据%s的发票限额不能为0。", bill.getsBillNo()));
            }
            List<Unit> units = buildUnits();
            if (units.isEmpty()) {
                throw new SplitException(String.format("单据%s没有可开票的明细。", bill.getsBillNo()));
            }
            BigDecimal total = BigDecimal.ZERO;
            for (Unit unit : units) {
                total = total.add(unit.amount());
            }
            if (total.signum() > 0) {
                offsetNegative(units);
            }
            for (Unit unit : units) {
                place(unit);
            }
            if (current != null && !current.lines.isEmpty()) {
                invoices.add(current);
            }
            List<InvoiceSubjectDto> out = new ArrayList<>(invoices.size());
            boolean unchanged = rule.isOneUnchange() && invoices.size() == 1 && !invoices.get(0).splitLine;
            for (Invoice invoice : invoices) {
                out.add(toSubject(invoice, unchanged));
            }
            return out;
        }

        private List<Unit> buildUnits() {
            List<Unit> units = new ArrayList<>();
            Unit last = null;
            for (BillDetailDto detail : bill.getBillDList()) {
                Line line = new Line();
                line.source = detail;
                line.amount = nz(detail.getAmounts()).setScale(2, RoundingMode.HALF_UP);
                line.tax = nz(detail.getTaxAmt()).setScale(2, RoundingMode.HALF_UP);
                line.num = detail.getAmts();
                line.price = detail.getPrice();
                line.priceIncTax = detail.getPriceIncTax();
                line.ids.add(new BillDetailIdDto(detail.getBillNO(), detail.getBillDetailNO()));
                if (detail.getLineProperty() == 4) {
                    if (last == null) {
                        throw new SplitException(String.format("单据%1$s的折扣行“%2$s”前没有被折扣行。", bill.getsBillNo(), detail.getGoodsName()));
                    }
                    last.discounts.add(line);
                    continue;
                }
                last = new Unit();
                last.main = line;
                units.add(last);
            }
            return units;
        }

        /** Negative units of a positive bill are offset against positive units of the same tax rate. */
        private void offsetNegative(List<Unit> units) {
            List<Unit> negatives = new ArrayList<>();
            for (Unit unit : units) {
                if (unit.amount().signum() < 0) {
                    negatives.add(unit);
                }
            }
            for (Unit negative : negatives) {
                BigDecimal rest = negative.amount().negate();
                BigDecimal restTax = negative.main.tax.negate();
                for (Line discount : negative.discounts) {
                    restTax = restTax.subtract(discount.tax);
                }
                BigDecimal capacity = BigDecimal.ZERO;
                for (Unit unit : units) {
                    if (canTake(unit, negative)) {
                        capacity = capacity.add(room(unit));
                    }
                }
                if (capacity.compareTo(rest) < 0) {
                    throw new SplitException(OFFSET_ERROR);
                }
                BigDecimal negativeAmount = rest;
                for (Unit unit : units) {
                    if (rest.signum() == 0) {
                        break;
                    }
                    if (!canTake(unit, negative)) {
                        continue;
                    }
                    BigDecimal take = room(unit).min(rest);
                    if (take.signum() == 0) {
                        continue;
                    }
                    BigDecimal takeTax = rest.compareTo(take) == 0 ? restTax
                            : restTax.multiply(take).divide(negativeAmount, 2, RoundingMode.HALF_UP);
                    Line main = unit.main;
                    main.amount = main.amount.subtract(take);
                    main.tax = main.tax.subtract(takeTax);
                    main.ids.addAll(negative.main.ids);
                    for (Line discount : negative.discounts) {
                        main.ids.addAll(discount.ids);
                    }
                    rederiveQuantity(main);
                    rest = rest.subtract(take);
                    restTax = restTax.subtract(takeTax);
                }
                units.remove(negative);
            }
        }

        private boolean canTake(Unit unit, Unit negative) {
            return unit.amount().signum() > 0 && sameRate(unit.main, negative.main);
        }

        /** What a positive unit can give up: its main line must still cover its discounts. */
        private BigDecimal room(Unit unit) {
            return unit.amount().max(BigDecimal.ZERO);
        }

        private boolean sameRate(Line a, Line b) {
            BigDecimal rateA = a.source.getTaxRate();
            BigDecimal rateB = b.source.getTaxRate();
            if (rateA == null || rateB == null) {
                return rateA == rateB;
            }
            return rateA.compareTo(rateB) == 0;
        }

        private void rederiveQuantity(Line line) {
            if (line.num == null || line.num.signum() == 0) {
                return;
            }
            if (line.price != null && line.price.signum() != 0) {
                line.num = line.amount.divide(line.price, rule.getAmtNumber(), RoundingMode.HALF_UP);
            }
            fixPrices(line);
        }

        private void place(Unit unit) {
            Unit rest = unit;
            while (rest != null) {
                if (current == null) {
                    current = new Invoice();
                }
                BigDecimal amount = rest.amount().abs();
                BigDecimal room = limit.subtract(current.amount);
                boolean linesFit = current.lines.size() + rest.lines() <= maxLines;
                boolean lineFits = rest.main.amount.abs().compareTo(lineLimit) <= 0;
                if (linesFit && lineFits && amount.compareTo(room) <= 0) {
                    add(rest);
                    return;
                }
                boolean fitsEmpty = rest.lines() <= maxLines && lineFits && amount.compareTo(limit) <= 0;
                boolean keepWhole = rule.getSplitGoodsLine() == 1 && fitsEmpty;
                if (!current.lines.isEmpty() && (keepWhole || !linesFit || room.signum() <= 0)) {
                    invoices.add(current);
                    current = new Invoice();
                    continue;
                }
                if (rest.lines() > maxLines) {
                    throw new SplitException(String.format("单据%1$s商品“%2$s”及其折扣行的行数超过了每张发票的行数限制。",
                            bill.getsBillNo(), rest.main.source.getGoodsName()));
                }
                BigDecimal part = room.min(lineLimit);
                Unit[] pieces = cut(rest, part);
                if (pieces == null) {
                    // Not even one whole unit of the goods fits into what is left of this invoice.
                    if (current.lines.isEmpty()) {
                        throw new SplitException(String.format("单据%1$s商品“%2$s”的单价超过了发票限额。",
                                bill.getsBillNo(), rest.main.source.getGoodsName()));
                    }
                    invoices.add(current);
                    current = new Invoice();
                    continue;
                }
                add(pieces[0]);
                current.splitLine = true;
                invoices.add(current);
                current = new Invoice();
                current.splitLine = true;
                rest = pieces[1];
            }
        }

        private void add(Unit unit) {
            current.lines.add(unit.main);
            current.lines.addAll(unit.discounts);
            current.amount = current.amount.add(unit.amount().abs());
        }

        /**
         * Cuts off a part whose net amount (without sign) is at most {@code size}; returns the part and
         * the rest, or null when the quantity rule leaves nothing that fits.
         */
        private Unit[] cut(Unit unit, BigDecimal size) {
            BigDecimal whole = unit.amount();
            BigDecimal target = size.min(whole.abs());
            if (target.signum() <= 0) {
                return null;
            }
            BigDecimal ratio = target.divide(whole.abs(), 10, RoundingMode.HALF_UP);
            Line main = unit.main;
            // The part's main line takes the target less the discount parts, so the part is exactly the target.
            BigDecimal mainPart = (whole.signum() < 0 ? target.negate() : target).setScale(2, RoundingMode.HALF_UP);
            for (Line discount : unit.discounts) {
                mainPart = mainPart.subtract(discount.amount.multiply(ratio).setScale(2, RoundingMode.HALF_UP));
            }
            BigDecimal partNum = null;
            boolean numbered = main.num != null && main.num.signum() != 0;
            int numberRule = rule.getSplitGoodsWithNumber();
            boolean wholeUnits = false;
            if (numbered && numberRule == 1 && main.price != null && main.price.signum() != 0) {
                // Whole units only: the part takes as many units as fit, at the line's price.
                BigDecimal units = mainPart.divide(main.price, 0, RoundingMode.DOWN).abs();
                if (units.signum() == 0 && !current.lines.isEmpty()) {
                    return null;
                }
                if (units.signum() > 0 && units.compareTo(main.num.abs()) < 0) {
                    wholeUnits = true;
                    partNum = main.num.signum() < 0 ? units.negate() : units;
                    mainPart = partNum.multiply(main.price).setScale(2, RoundingMode.HALF_UP);
                    if (main.amount.signum() != 0) {
                        ratio = mainPart.divide(main.amount, 10, RoundingMode.HALF_UP);
                    }
                }
            }
            if (!wholeUnits && numbered && numberRule == 3) {
                partNum = main.num;
            } else if (!wholeUnits && numbered) {
                // Decimal quantities (also the fallback when not one whole unit fits an empty invoice).
                if (rule.isForceRetainPrice() && main.price != null && main.price.signum() != 0) {
                    partNum = mainPart.divide(main.price, rule.getAmtNumber(), RoundingMode.HALF_UP);
                } else {
                    partNum = main.num.multiply(ratio).setScale(rule.getAmtNumber(), RoundingMode.HALF_UP);
                }
            }
            if (mainPart.signum() == 0) {
                return null;
            }
            Unit first = new Unit();
            Unit second = new Unit();
            Line[] mainPieces = cutLine(main, mainPart, ratio, partNum);
            first.main = mainPieces[0];
            second.main = mainPieces[1];
            for (Line discount : unit.discounts) {
                BigDecimal discountPart = discount.amount.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                Line[] pieces = cutLine(discount, discountPart, ratio, null);
                first.discounts.add(pieces[0]);
                second.discounts.add(pieces[1]);
            }
            if (first.amount().abs().compareTo(size) > 0) {
                // The discount rounding pushed the part over the room; take one cent less.
                BigDecimal smaller = target.subtract(new BigDecimal("0.01"));
                return smaller.signum() <= 0 ? null : cut(unit, smaller);
            }
            return new Unit[]{first, second};
        }

        private Line[] cutLine(Line line, BigDecimal amountPart, BigDecimal ratio, BigDecimal numPart) {
            Line first = line.copy();
            Line second = line.copy();
            first.amount = amountPart;
            second.amount = line.amount.subtract(amountPart);
            first.tax = line.tax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            second.tax = line.tax.subtract(first.tax);
            if (line.num != null && line.num.signum() != 0 && numPart != null) {
                first.num = numPart;
                second.num = rule.getSplitGoodsWithNumber() == 3 ? line.num : line.num.subtract(numPart);
            }
            fixPrices(first);
            fixPrices(second);
            return new Line[]{first, second};
        }

        /** Prices follow amount and quantity when they no longer match within a cent. */
        private void fixPrices(Line line) {
            if (line.num == null || line.num.signum() == 0) {
                return;
            }
            int scale = rule.getPriceNumber() > 0 ? rule.getPriceNumber() : 8;
            if (line.price == null || line.price.multiply(line.num).subtract(line.amount).abs().compareTo(new BigDecimal("0.01")) > 0) {
                line.price = line.amount.divide(line.num, scale, RoundingMode.HALF_UP);
            }
            BigDecimal withTax = line.amount.add(line.tax);
            if (line.priceIncTax == null || line.priceIncTax.multiply(line.num).subtract(withTax).abs().compareTo(new BigDecimal("0.01")) > 0) {
                line.priceIncTax = withTax.divide(line.num, scale, RoundingMode.HALF_UP);
            }
        }

        private InvoiceSubjectDto toSubject(Invoice invoice, boolean unchanged) {
            InvoiceSubjectDto subject = new InvoiceSubjectDto();
            subject.setBillNO(bill.getBillNO());
            subject.setOneUnchange(unchanged);
            subject.setListFlag(invoice.lines.size() > 8 ? "1" : "0");
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            Set<String> notes = new LinkedHashSet<>();
            List<String> allNotes = new ArrayList<>();
            for (Line line : invoice.lines) {
                BillDetailDto source = line.source;
                InvoiceDetailDto detail = new InvoiceDetailDto();
                detail.getDetailIdSet().addAll(line.ids);
                detail.setGoodsName(source.getGoodsName());
                detail.setGoodsCode(source.getGoodsCode());
                detail.setGoodsModel(source.getGoodsModel());
                detail.setGoodsUnit(source.getGoodsUnit());
                detail.setAmts(line.num);
                detail.setPrice(line.price);
                detail.setPriceIncTax(line.priceIncTax);
                detail.setAmounts(line.amount);
                detail.setTaxAmt(line.tax);
                detail.setTaxRate(source.getTaxRate());
                detail.setLineProperty(source.getLineProperty());
                detail.setIncludeTax(source.getIncludeTax());
                detail.setTaxPre(source.getTaxPre());
                detail.setTaxPreCon(source.getTaxPreCon());
                detail.setZeroTax(zeroTax(source));
                detail.setLineNote(source.getLineNote());
                detail.setBy1(source.getBy1());
                subject.getInvoiceDetailList().add(detail);
                amount = amount.add(line.amount);
                tax = tax.add(line.tax);
                String note = source.getLineNote();
                if (note != null && !note.trim().isEmpty()) {
                    notes.add(note);
                    allNotes.add(note);
                }
            }
            subject.setInvAmount(amount);
            subject.setInvTaxAmount(tax);
            if (rule.getInvNoteUseLineNote() == 1) {
                String separator = rule.getMccNoteStr() == null ? "" : rule.getMccNoteStr();
                subject.setInvoiceNote(String.join(separator, rule.isMccRepeat() ? allNotes : new ArrayList<>(notes)));
            } else {
                subject.setInvoiceNote("");
            }
            return subject;
        }

        private String zeroTax(BillDetailDto source) {
            BigDecimal rate = source.getTaxRate();
            if (rate == null || rate.signum() != 0) {
                return "";
            }
            String policy = source.getTaxPreCon() == null ? "" : source.getTaxPreCon();
            if (source.getTaxPre() == 1) {
                if (policy.contains("免税")) {
                    return "1";
                }
                if (policy.contains("不征税")) {
                    return "2";
                }
                if (policy.contains("出口")) {
                    return "0";
                }
            }
            return "3";
        }

        private static BigDecimal nz(BigDecimal value) {
            return value == null ? BigDecimal.ZERO : value;
        }
    }
}
