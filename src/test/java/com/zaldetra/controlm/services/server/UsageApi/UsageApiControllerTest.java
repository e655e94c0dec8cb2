package com.zaldetra.controlm.services.server.UsageApi;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Usage of jobs and the usage report through the controller, on the EM stand-in's data (stubs/em/em-data.json). */
@SpringBootTest
@AutoConfigureMockMvc
class UsageApiControllerTest {
    @Autowired
    MockMvc mvc;

    private ResultActions report(String query) throws Exception {
        return mvc.perform(get("/usage/report?" + query).header("x-api-key", "viewer-api-token-1"));
    }

    @Test
    void usageJobsCountsTheExecutionsPerServer() throws Exception {
        // Strict comparison: no extra fields are allowed and the servers must come in this order;
        // 400 + 115 = 515.
        mvc.perform(get("/usage/jobs").header("x-api-key", "viewer-api-token-1"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"total\":515,\"servers\":[{\"server\":\"srv1\",\"jobs\":400},{\"server\":\"srv2\",\"jobs\":115}]}", true));
    }

    @Test
    void reportGroupsByPeriodServerAndTerm() throws Exception {
        report("year=2026").andExpect(status().isOk())
                .andExpect(content().string("month,executions\n2026-01,240\n2026-02,260\n"));
        // mode=full adds the server column, and server=srv2 keeps only srv2's days.
        report("year=2026&reportBy=day&mode=full&server=srv2")
                .andExpect(content().string("day,server,executions\n2026-01-05,srv2,40\n2026-02-11,srv2,60\n"));
        // The terms view is the default for AI_CREDITS. Remaining is purchased minus used (1000 -
        // 90 = 910). Used sums the usage dated in the term: 30 in 2025 plus 20 and 40 in 2026 make
        // the first term's 90, and August's 25 falls in the second.
        report("type=AI_CREDITS")
                .andExpect(content().string("start,end,purchased,used,remaining\n2025-07-01,2026-06-30,1000,90,910\n2026-07-01,2027-06-30,1500,25,1475\n"));
        report("type=AI_CREDITS&view=USAGE&reportBy=year&year=2025")
                .andExpect(content().string("year,credits\n2025,30\n"));
        report("type=AI_CREDITS&view=USAGE&year=2026")
                .andExpect(content().string("month,credits\n2026-01,20\n2026-03,40\n2026-08,25\n"));
    }

    @Test
    void refusesBadFieldsLongAnnotationsAndCredentials() throws Exception {
        // a value outside its rule, then a grain that the type doesn't have, for each type
        for (String query : new String[]{"reportBy=week", "reportBy=year", "type=AI_CREDITS&reportBy=day"}) {
            // Together with the accepted queries above: day is a grain of job executions only, and
            // year of AI credits only.
            report(query).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.message").value(containsString("field 'reportBy'")));
        }
        mvc.perform(get("/usage/jobs").header("x-api-key", "viewer-api-token-1").header("Annotation-Subject", "s".repeat(256)))
                .andExpect(status().isBadRequest());
        mvc.perform(get("/usage/report")).andExpect(status().isUnauthorized());
        mvc.perform(get("/usage/jobs").header("x-api-key", "unknown-token")).andExpect(status().isUnauthorized());
    }
}
