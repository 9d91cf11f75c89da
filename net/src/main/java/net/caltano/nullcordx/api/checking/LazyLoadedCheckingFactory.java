/*
 * Base factory keeping name and mutable condition data; it overrides the interface default so
 * isLazyLoaded reports false until lazyLoad runs.
 */
package net.caltano.nullcordx.api.checking;

public abstract class LazyLoadedCheckingFactory implements CheckingFactory {
    protected final String name;
    protected ConditionData conditionData;
    /**
     * Starts false; nothing in this class sets it back to false once loaded.
     */
    protected boolean lazyLoaded = false;

    public LazyLoadedCheckingFactory(String name, ConditionData conditionData) {
        this.name = name;
        this.conditionData = conditionData;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConditionData getConditionData() {
        return this.conditionData;
    }

    @Override
    public void setConditionData(ConditionData conditionData) {
        this.conditionData = conditionData;
    }

    @Override
    public boolean isLazyLoaded() {
        return this.lazyLoaded;
    }

    @Override
    public void lazyLoad() {
        // Only sets the flag; this class loads no data itself.
        this.lazyLoaded = true;
    }
}
