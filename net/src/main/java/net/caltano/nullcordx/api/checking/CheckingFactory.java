package net.caltano.nullcordx.api.checking;

import net.caltano.nullcordx.api.NullCordX;

/**
 * Factory for checking
 */
public interface CheckingFactory {

    /**
     * Name that identifies this factory.
     */
    String getName();

    /**
     * Method called when the captcha needs to be created
     *
     * @param connector player to create checking for
     * @param nullCordX api
     */
    AbstractChecking createChecking(CheckingUser connector, NullCordX nullCordX);

    /**
     * Class of the checkings this factory creates, used for type queries such as
     * isSpecifiedCheckUsed.
     */
    Class<? extends AbstractChecking> getType();

    /**
     * Rules for what happens after a checking from this factory succeeds or fails.
     */
    ConditionData getConditionData();

    void setConditionData(ConditionData conditionData);

    /**
     * Defaults to true, so factories that never override lazyLoad count as ready.
     */
    default boolean isLazyLoaded() {
        return true;
    }

    default void lazyLoad() {
    }

    /**
     * Unloads data of this checking
     */
    default void unload() {
    }
}
