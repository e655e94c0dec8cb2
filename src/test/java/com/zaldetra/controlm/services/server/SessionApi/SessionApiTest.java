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

    @Test
    void loginChangePasswordAndLogout() throws Exception {
        String body = login("guest", "guestpass").andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value("guest"))
                .andExpect(jsonPath("$.version").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        String bearer = "Bearer " + JsonPath.read(body, "$.token");
        mvc.perform(get("/usage/jobs").header("Authorization", bearer)).andExpect(status().isOk());

        mvc.perform(post("/session/user/password/update").header("Authorization", bearer).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"user\":\"guest\",\"currentPassword\":\"wrong\",\"newPassword\":\"guest2\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("The current password is incorrect"));
        mvc.perform(post("/session/user/password/update").header("Authorization", bearer).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"user\":\"guest\",\"currentPassword\":\"guestpass\",\"newPassword\":\"guest2\"}"))
                .andExpect(status().isOk());
        login("guest", "guestpass").andExpect(status().isUnauthorized());
        login("guest", "guest2").andExpect(status().isOk());

        mvc.perform(post("/session/logout").header("Authorization", bearer))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value(startsWith("Successfully logged out from session ")));
        mvc.perform(get("/usage/jobs").header("Authorization", bearer)).andExpect(status().isUnauthorized());
    }

    @Test
    void refusesEmptyOrWrongCredentialsAndMissingToken() throws Exception {
        login("emuser", "").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("Failed to login: Incorrect username or password"));
        login("emuser", "wrong").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("Failed to login: Incorrect username or password"));
        mvc.perform(post("/session/logout")).andExpect(status().isUnauthorized());
    }
}
