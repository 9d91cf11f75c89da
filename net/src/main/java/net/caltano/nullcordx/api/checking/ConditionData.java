/*
 * Immutable follow-up events for success and failure, plus ping flags applied on completion.
 */
package net.caltano.nullcordx.api.checking;

import lombok.Value;

@Value
public class ConditionData {

    ConditionEvent onSuccessEvent, onFailedEvent;
    boolean checkPingOnComplete, resetPingOnComplete;

}
