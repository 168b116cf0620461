// Stand-in for the platform's base of operation results: the message of the operation.
package kd.bos.entity.operate;

public abstract class AbstractOperationResult {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
