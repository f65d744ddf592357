// Stand-in for the platform host's operation message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();
}
