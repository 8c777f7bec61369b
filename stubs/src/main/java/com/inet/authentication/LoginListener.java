// Stand-in for the host program (i-net server API): an extension told about log-ins and log-outs.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

public interface LoginListener
{
    /**
     * @param user the user who logged in
     * @param source the way of the log-in
     */
    void userLoggedIn( UserAccount user, LoginProcessor source );

    /**
     * @param user the user who logged out
     */
    void userLoggedOut( UserAccount user );
}
