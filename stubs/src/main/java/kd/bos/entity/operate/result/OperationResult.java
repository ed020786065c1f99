// Stand-in for the Kingdee Cosmic platform's OperationResult: whether an operation ran (false when cancelled); a
// cancelled operation has one error info saying so, one that ran has none.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        if (!success) {
            infos.add(() -> "操作已取消");
        }
        return infos;
    }
}
