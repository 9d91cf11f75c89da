/*
 * Looks up users currently in checking, either all at once or by user name.
 */
package net.caltano.nullcordx.api;

import java.util.Collection;

import net.caltano.nullcordx.api.checking.CheckingUser;

public interface UserManager {
    Collection<? extends CheckingUser> getAllCheckingUsers();

    boolean isUserOnChecking(String userName);

    CheckingUser getCheckingUserByName(String userName);
}
