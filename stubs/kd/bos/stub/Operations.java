// Part of the platform host stand-in: runs an operation (registered op plug-ins and their validators, then the standard work).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private static final List<String> LOG = new ArrayList<>();

    private Operations() {
    }

    public static DynamicObject[] loadAll(String entityName, Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static synchronized List<String> drainLog() {
        List<String> out = new ArrayList<>(LOG);
        LOG.clear();
        return out;
    }

    public static OperationResult execute(String operationKey, String entityName, DynamicObject[] rows,
            OperateOption option) {
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] entities = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            entities[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        List<AbstractOperationServicePlugIn> plugins = Registry.operationPlugins(entityName, operationKey);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setContext(operationKey, option, result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            plugin.onAddValidators(args);
            for (AbstractValidator validator : args.getValidators()) {
                validator.init(entities, result, operationKey, entityName);
                validator.validate();
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!failed(result, row)) {
                passed.add(row);
            }
        }
        // Of the operation plug-in events, this stub raises only onPreparePropertys,
        // onAddValidators and beginOperationTransaction, whereas the platform's operation service
        // also raises beforeExecuteOperationTransaction ahead of the transaction and
        // endOperationTransaction and afterExecuteOperationTransaction around the standard work,
        // so plug-ins run here never receive those three.
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed.toArray(new DynamicObject[0])));
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            synchronized (Operations.class) {
                LOG.add(operationKey + " " + entityName + " " + result + " " + e.getMessage());
            }
            return result;
        }
        for (DynamicObject row : passed) {
            if (failed(result, row)) {
                continue;
            }
            standardWork(operationKey, entityName, row);
            result.getSuccessPkIds().add(row.getPkValue());
        }
        synchronized (Operations.class) {
            LOG.add(operationKey + " " + entityName + " " + result);
        }
        return result;
    }

    /** Whether a validator or an op plug-in reported an error on the row. */
    private static boolean failed(OperationResult result, DynamicObject row) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (java.util.Objects.equals(Store.key(info.getPkValue()), Store.key(row.getPkValue()))) {
                return true;
            }
        }
        return false;
    }

    /** What the platform does for a known operation; other keys only run their plug-ins. */
    private static void standardWork(String operationKey, String entityName, DynamicObject row) {
        switch (operationKey) {
            case "save":
                Store.save(entityName, row);
                break;
            case "delete":
                Store.delete(entityName, row.getPkValue());
                break;
            case "submit":
                row.set("billstatus", "B");
                Store.save(entityName, row);
                break;
            case "audit":
                row.set("billstatus", "C");
                Store.save(entityName, row);
                break;
            case "unaudit":
                row.set("billstatus", "A");
                Store.save(entityName, row);
                break;
            default:
                break;
        }
    }
}
