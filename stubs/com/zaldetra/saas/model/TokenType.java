// Stand-in for the SaaS platform library's TokenType: the kind of an API token.
package com.zaldetra.saas.model;

public enum TokenType {
    user
}
