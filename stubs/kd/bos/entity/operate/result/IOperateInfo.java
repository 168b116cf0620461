// Stand-in for the platform's error or validation message of an operation on one record.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
