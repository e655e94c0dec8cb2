/*
 * Checks one privilege in a user's EM authorizations against a required level. Missing data counts
 * as no access.
 */
package com.zaldetra.controlm.services.server.helpers;

import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.AuthLevelEnum;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;

/** Answers what a user may do from the user's authorizations in the EM. */
public class AuthorizationHelper {

    /** True when the user's level for the privilege is at least the level asked. */
    public static boolean isAuthorizedForPrivilege(AuthInfo authInfo, PrivilegeTypeEnum privilege, AuthLevelEnum level) {
        if (authInfo == null || authInfo.getPrivileges() == null) {
            return false;
        }
        // A privilege that is not in the map counts as NO_ACCESS. Enum compareTo follows
        // declaration order, so a level passes when it is declared at or after the asked level in
        // AuthLevelEnum.
        return authInfo.getPrivileges().getOrDefault(privilege, AuthLevelEnum.NO_ACCESS).compareTo(level) >= 0;
    }
}
