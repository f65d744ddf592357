// Stand-in for the platform host's operation plug-in base class.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    private String operateKey;
    protected OperationResult operationResult;

    public void setContext(String operateKey, OperateOption option, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.operationResult = operationResult;
    }

    /** The result of the running operation; errors added here fail their rows. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /** Runs after the validators on the rows that passed, before the standard work; throwing fails the operation. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
