// Stand-in for the Kingdee Cosmic platform's IEarlyWarnConditionForm: the condition form of a warning scheme. When
// the scheme is saved the platform checks the conditions and then takes them as the scheme's custom params (the
// runner's `warn` command plays that part).
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.Map;

import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;

public interface IEarlyWarnConditionForm {

    Map<String, Object> getCustomParams();

    EarlyWarnConditionCheckResult checkCustomParams();
}
