/*
 * Immutable follow-up step after a check, given as a condition type, a factory, or both.
 */
package net.caltano.nullcordx.api.checking;

import lombok.Value;

@Value
public class ConditionEvent {

    ConditionType conditionType;
    CheckingFactory checkingFactory;

    public ConditionEvent(ConditionType conditionType, CheckingFactory checkingFactory) {
        // At least one argument must be non-null; only both null together is rejected.
        if (conditionType == null && checkingFactory == null) {
            throw new IllegalStateException("Arguments are null!");
        }
        this.conditionType = conditionType;
        this.checkingFactory = checkingFactory;
    }

}
