// Stand-in for the platform host's convert plug-in base class: the events a push fires, with no work of their own.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private OperateOption option = OperateOption.create();

    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** The push's custom parameters, as variables. */
    public OperateOption getOption() {
        return option;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
