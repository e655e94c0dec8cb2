// Stand-in for the SaaS platform library's TokenDBRecord: an API token as the platform stores it.
package com.zaldetra.saas.model;

public class TokenDBRecord {
    private final String tokenName;
    private final String tokenValue;

    public TokenDBRecord(String tokenName, String tokenValue) {
        this.tokenName = tokenName;
        this.tokenValue = tokenValue;
    }

    public String getTokenName() {
        return tokenName;
    }

    public String getTokenValue() {
        return tokenValue;
    }
}
