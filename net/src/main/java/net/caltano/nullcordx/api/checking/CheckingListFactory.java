/*
 * Supplies lists of check factories, either freshly built or those currently in use.
 */
package net.caltano.nullcordx.api.checking;

import java.util.List;

public interface CheckingListFactory {

    List<CheckingFactory> createNewCheckingFactoriesList();

    List<CheckingFactory> getUsedFactories();

}
