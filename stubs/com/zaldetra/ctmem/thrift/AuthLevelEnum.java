// Stand-in for the EM's Thrift type AuthLevelEnum: access levels, lowest first.
package com.zaldetra.ctmem.thrift;

public enum AuthLevelEnum {
    NO_ACCESS, BROWSE_ACCESS, UPDATE_ACCESS, FULL_ACCESS
}
