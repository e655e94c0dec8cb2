// Stand-in for the EM's Thrift type PrivilegeTypeEnum: the privileges that this server checks.
package com.zaldetra.ctmem.thrift;

public enum PrivilegeTypeEnum {
    ALERT_PRIV_TYPE, CMC_CONFIGURATION_PRIV_TYPE
}
