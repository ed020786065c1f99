// Stand-in for the Kingdee Cosmic platform's OperationResult: whether an operation ran (false when cancelled).
package kd.bos.entity.operate.result;

public class OperationResult {

    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
