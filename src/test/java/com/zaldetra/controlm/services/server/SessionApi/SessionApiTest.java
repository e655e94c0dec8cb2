/*
 * Drives the session routes through MockMvc as guest and emuser. The main test logs in, uses the
 * bearer token on /usage/jobs, changes guest's password and puts it back, then logs out and finds
 * the token refused. The other test checks the refusals of a bad login and a logout without a
 * token.
 */
package com.zaldetra.controlm.services.server.SessionApi;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class SessionApiTest {
    @Autowired
    MockMvc mvc;

    private ResultActions login(String user, String password) throws Exception {
        return mvc.perform(post("/session/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}"));
    }

    private ResultActions updatePassword(String bearer, String currentPassword, String newPassword) throws Exception {
        return mvc.perform(post("/session/user/password/update").header("Authorization", bearer).contentType(MediaType.APPLICATION_JSON)
                .content("{\"user\":\"guest\",\"currentPassword\":\"" + currentPassword + "\",\"newPassword\":\"" + newPassword + "\"}"));
    }

    @Test
    void loginChangePasswordAndLogout() throws Exception {
        String body = login("guest", "guestpass").andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value("guest"))
                .andExpect(jsonPath("$.version").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        String bearer = "Bearer " + JsonPath.read(body, "$.token");
        mvc.perform(get("/usage/jobs").header("Authorization", bearer)).andExpect(status().isOk());

        // A wrong current password is a 400 with the EM's message, not a 401, since the caller is
        // authenticated.
        updatePassword(bearer, "wrong", "guest2").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("The current password is incorrect"));
        updatePassword(bearer, "guestpass", "guest2").andExpect(status().isOk());
        login("guest", "guestpass").andExpect(status().isUnauthorized());
        String changed = login("guest", "guest2").andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // guest's password back, so that no other test sees it changed
        updatePassword("Bearer " + JsonPath.read(changed, "$.token"), "guest2", "guestpass").andExpect(status().isOk());

        // Logout ends only this session; the token from the second login stays open.
        mvc.perform(post("/session/logout").header("Authorization", bearer))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value(startsWith("Successfully logged out from session ")));
        mvc.perform(get("/usage/jobs").header("Authorization", bearer)).andExpect(status().isUnauthorized());
    }

    @Test
    void refusesWrongCredentialsAndMissingToken() throws Exception {
        login("emuser", "wrong").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("Failed to login: Incorrect username or password"));
        mvc.perform(post("/session/logout")).andExpect(status().isUnauthorized());
    }
}
