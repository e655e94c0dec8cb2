// Stand-in for the EM's Thrift struct AuthInfo: a user and the user's level for each privilege.
package com.zaldetra.ctmem.thrift;

import java.util.Map;

public class AuthInfo {
    private final String userName;
    private final Map<PrivilegeTypeEnum, AuthLevelEnum> privileges;

    public AuthInfo(String userName, Map<PrivilegeTypeEnum, AuthLevelEnum> privileges) {
        this.userName = userName;
        this.privileges = privileges;
    }

    public String getUserName() {
        return userName;
    }

    public Map<PrivilegeTypeEnum, AuthLevelEnum> getPrivileges() {
        return privileges;
    }
}
