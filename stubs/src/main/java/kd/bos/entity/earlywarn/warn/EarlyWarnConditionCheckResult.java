// Stand-in for the Kingdee Cosmic platform's EarlyWarnConditionCheckResult: whether the conditions of a warning
// scheme are valid, with the message shown to the user when not.
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnConditionCheckResult {

    private final boolean success;
    private final String message;

    private EarlyWarnConditionCheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static EarlyWarnConditionCheckResult success(String message) {
        return new EarlyWarnConditionCheckResult(true, message);
    }

    public static EarlyWarnConditionCheckResult failure(String message) {
        return new EarlyWarnConditionCheckResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
