// Stand-in for the SaaS platform library's TokenStorageClient: the platform's store of API tokens.
// It reads the API tokens of the EM stand-in's data file (setting em.address) on every call, so a
// token removed there is revoked at once.
package com.zaldetra.saas.token.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.zaldetra.ctmem.standin.EmStandIn;
import com.zaldetra.saas.model.TokenDBRecord;
import com.zaldetra.saas.model.TokenType;

import java.io.File;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TokenStorageClient {
    private final File dataFile;

    public TokenStorageClient(@Value("${em.address}") String emAddress) {
        this.dataFile = new File(emAddress);
    }

    public TokenDBRecord getTokenByValue(String value) {
        return find(token -> token.path("value").asText().equals(value));
    }

    public TokenDBRecord getTokenByName(String name, TokenType type) {
        return find(token -> token.path("name").asText().equals(name) && token.path("type").asText().equals(type.name()));
    }

    private TokenDBRecord find(Predicate<JsonNode> match) {
        for (JsonNode token : EmStandIn.readData(dataFile).path("apiTokens")) {
            if (match.test(token)) {
                return new TokenDBRecord(token.path("name").asText(), token.path("value").asText());
            }
        }
        return null;
    }
}
