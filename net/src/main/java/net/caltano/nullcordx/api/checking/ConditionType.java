package net.caltano.nullcordx.api.checking;

/**
 * Outcome kinds a ConditionEvent can trigger.
 */
public enum ConditionType {
  /**
   * Used for calling next method
   */
  NEXT,
  /**
   * Event only for ends up verification process
   */
  FINISH,
  /**
   * Event only for kicking player
   */
  KICK
}
