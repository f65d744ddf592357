/*
 * Shows, hides and relabels fields on an invoice form according to the special business type held
 * in the form model. showOrHideFields first checks that the form is an all-electronic or
 * electronic-paper invoice, unless called from red confirmation, and leaves several types
 * untouched. For the others it hides the whole controlled field set and then reveals the fields
 * mapped to the current type, so hiding must come before showing. dealShowOrHideSpecailAreaMethod
 * separately toggles the traveler and vehicle/vessel panels. Both methods only read model values
 * and change visibility or captions, never data.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

public class AllESpecialTypeControl {


    /**
     * 全电票特定业务类型需控制显隐的字段
     */
    private static final Set<String> ALL_E_SPECIALTYPE_ALL_FIELD = new ImmutableSet.Builder().add("simpleaddress", "detailaddress", "crosscitysign", "areaunit", "buildingname", "landtaxno", "estateid", "leasedate", "estatecode", "approvedprice", "actualturnover", "crosscitytaxverifyno"
    ).add("splitrule", "mergerule").add("unit", "specification", "unitprice", "taxunitprice","num").build();

    /**
     * 全电票各特定业务类型需要显示的字段
     */
    private static final ImmutableMultimap<String, String> ALL_E_SPECIALTYPE_SHOW = new ImmutableMultimap.Builder<String, String>()
            .putAll("E03", new String[]{"simpleaddress", "detailaddress", "buildingname", "landtaxno", "crosscitysign", "crosscitytaxverifyno"})
            .putAll("E06", new String[]{"simpleaddress", "detailaddress", "crosscitysign", "areaunit", "estateid", "leasedate", "unitprice", "taxunitprice","num"})
            .putAll("E05", new String[]{"unitprice", "taxunitprice","num"})
            .putAll("E04", new String[]{"unit", "specification", "unitprice", "taxunitprice","num"})
            .putAll("E01", new String[]{"unit", "specification", "unitprice", "taxunitprice","num", "splitrule", "mergerule"})
            .putAll("E18", new String[]{"unit", "specification", "unitprice", "taxunitprice","num", "splitrule", "mergerule"})
            .putAll("E09", new String[]{"unit", "specification", "unitprice", "taxunitprice","num"})
            .putAll("E11", new String[]{"unitprice", "taxunitprice","num"})
            .putAll("E10", new String[]{"unitprice", "taxunitprice","num"})
            .build();


    /**
     * Passing true for isFromRedConfrim skips the invoice-type gate, so the special-type rules
     * apply whatever the invoice type is.
     */
    public static void showOrHideFields(AbstractFormPlugin formPlugin,boolean isFromRedConfrim) {
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        String isElePaper = null;
        // Any exception while reading iselepaper, such as the model lacking that field, leaves the
        // flag null before it is checked.
        try {
            isElePaper = (String) formPlugin.getView().getModel().getValue("iselepaper");
        }catch (Exception e){
            //ignore
        }
        //来自红字确认时不校验发票类型
        if(!isFromRedConfrim) {
            // The form is left unchanged unless the type is all-electronic or the electronic-paper
            // flag holds.
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
                return;
            }
        }
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        // Blank, "00", E14, E08, E26, E27, E13 and gold special types return before anything is
        // hidden, keeping the form's current visibility.
        if (StringUtils.isBlank(specialType)
                || "00".equals(specialType)
                || "E14".equals(specialType)
                || "E08".equals(specialType)
                || InvoiceSpecialType.isGoldSpecialType(specialType)
                || "E26".equals(specialType)
                || "E27".equals(specialType)
                || "E13".equals(specialType)) {
            return;
        }
        //先隐藏多余字段，在根据类型显示需要的字段

        String[] speicialAllField = ALL_E_SPECIALTYPE_ALL_FIELD.toArray(new String[0]);
        //E12不控制单位、规格型号、单价、含税单价、数量
        if("E12".equals(specialType)){
            Set<String> fields = Arrays.stream(speicialAllField).collect(Collectors.toSet());
            fields.remove("unit");
            fields.remove("specification");
            fields.remove("unitprice");
            fields.remove("taxunitprice");
            fields.remove("num");
            speicialAllField = fields.toArray(new String[0]);
        }
        // Hiding everything first clears fields left visible by a previously chosen type before
        // the current type's fields are shown.
        formPlugin.getView().setVisible(Boolean.FALSE, speicialAllField);

        // E06 shows mergerule on top of its mapped fields, while splitrule stays hidden.
        if("E06".equals(specialType)){
            //E06单独显示合并规则
            formPlugin.getView().setVisible(Boolean.TRUE, "mergerule");
        }
        //查询需要显示的字段
        ImmutableCollection<String> showFields = ALL_E_SPECIALTYPE_SHOW.get(specialType);
        // Types absent from the map, such as E12 or E07, end with every hidden field still hidden;
        // for E12 that excludes the five item fields it kept out of the hide list.
        if(!CollectionUtils.isEmpty(showFields)){
            formPlugin.getView().setVisible(Boolean.TRUE, showFields.toArray(new String[0]));
        }
        // Captions are set only for E03 and E06 and are not restored here when the type changes to
        // another value.
        if ("E03".equals(specialType)) {
            //上面是发生地
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "simpleaddress", "\u5efa\u7b51\u670d\u52a1\u53d1\u751f\u5730");
            //下面是详细地址
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "detailaddress", "\u53d1\u751f\u5730\u8be6\u7ec6\u5730\u5740");
        } else if ("E06".equals(specialType)) {
            //上面是不动产地址
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "simpleaddress", "\u4e0d\u52a8\u4ea7\u5730\u5740");
            //下面是详细地址
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "detailaddress", "\u4e0d\u52a8\u4ea7\u8be6\u7ec6\u5730\u5740");
        }
    }

    /**
     * 特定单据的特定区域展示或隐藏
     */
    public static void dealShowOrHideSpecailAreaMethod(AbstractFormPlugin formPlugin) {
        // A blank special type hides both the traveler and vehicle/vessel panels.
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        if (StringUtils.isBlank(specialType)) {
            formPlugin.getView().setVisible(Boolean.FALSE, "travelerflex");
            formPlugin.getView().setVisible(Boolean.FALSE, "vehichevesselflex");
            return;
        }
        if ("E09".equals(specialType)) {
            //显示旅客信息区域
            formPlugin.getView().setVisible(Boolean.TRUE, "travelerflex");
        } else {
            formPlugin.getView().setVisible(Boolean.FALSE, "travelerflex");
        }
        if ("E07".equals(specialType)) {
            //显示车船信息区域
            formPlugin.getView().setVisible(Boolean.TRUE, "vehichevesselflex");
            //显示单位、数量、单价、含税单价
            formPlugin.getView().setVisible(Boolean.TRUE, "unit", "num", "unitprice", "taxunitprice");
        } else {
            formPlugin.getView().setVisible(Boolean.FALSE, "vehichevesselflex");
        }
    }
}
