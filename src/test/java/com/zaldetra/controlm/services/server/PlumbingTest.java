package com.zaldetra.controlm.services.server;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.server.annotation.AnnotationValidationService;
import com.zaldetra.controlm.services.server.configuration.FutureApiEnabler;
import com.zaldetra.controlm.services.server.helpers.AuthorizationHelper;
import com.zaldetra.controlm.services.server.utils.PassTimeService;
import com.zaldetra.controlm.services.server.validation.ApiValidationService;
import com.zaldetra.controlm.services.server.validation.ValidationApiObject;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.AuthLevelEnum;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;

import io.swagger.api.ApiException;
import io.swagger.model.CliManifestResponse;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;

class PlumbingTest {

    @Test
    void versionGateComparesPartsAsNumbersAndEmptyBoundIsNoBound() {
        assertDoesNotThrow(() -> FutureApiEnabler.isApiAllowed("", "9.0.9", "onPrem", "9.0.10", "", null, null));
        assertDoesNotThrow(() -> FutureApiEnabler.isApiAllowed("", "", "onPrem", "9.0.21.000", "", null, null));
        assertThrows(ApiException.class, () -> FutureApiEnabler.isApiAllowed("", "", "onPrem", "9.1", "9.0.22", null, null));
        assertThrows(ApiException.class, () -> FutureApiEnabler.isApiAllowed("9.0.22", "", "onPrem", "9.0.21.000", "", null, null));
        assertDoesNotThrow(() -> FutureApiEnabler.isApiAllowed("9.0.22", "", "SaaS", "9.0.21.000", "", null, null));
    }

    @Test
    void validationRefusesAValueOutsideItsRuleAndPassesNullOrUnruledFields() throws Exception {
        ApiValidationService validation = new ApiValidationService();
        ValidationApiObject data = new ValidationApiObject("UsageApi.getUsageReport");
        data.addField("year", null);
        data.addField("server", "any server");
        validation.validateAndThrow(data);
        data.addField("year", "26");
        ApiException e = assertThrows(ApiException.class, () -> validation.validateAndThrow(data));
        assertEquals(HttpStatus.BAD_REQUEST, e.getStatus());
        assertEquals("Invalid value '26' for field 'year'", e.getMessage());
    }

    @Test
    void annotationOver255CharactersIsRefused() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Annotation-Subject", "s".repeat(256));
        ApiException e = assertThrows(ApiException.class, () -> new AnnotationValidationService().getAnnotation("k", request, null, "9"));
        assertEquals(HttpStatus.BAD_REQUEST, e.getStatus());
    }

    @Test
    void passTimeLetsAKeyThroughOncePerInterval() {
        PassTimeService passTime = new PassTimeService();
        assertTrue(passTime.isPass(60, TimeUnit.SECONDS, "a"));
        assertFalse(passTime.isPass(60, TimeUnit.SECONDS, "a"));
        assertTrue(passTime.isPass(60, TimeUnit.SECONDS, "b"));
        assertTrue(passTime.isPass(0, TimeUnit.SECONDS, "a"));
    }

    @Test
    void privilegeNeedsAtLeastTheLevelAsked() {
        AuthInfo viewer = new AuthInfo("viewer", Map.of(PrivilegeTypeEnum.ALERT_PRIV_TYPE, AuthLevelEnum.BROWSE_ACCESS));
        assertTrue(AuthorizationHelper.isAuthorizedForPrivilege(viewer, PrivilegeTypeEnum.ALERT_PRIV_TYPE, AuthLevelEnum.BROWSE_ACCESS));
        assertFalse(AuthorizationHelper.isAuthorizedForPrivilege(viewer, PrivilegeTypeEnum.ALERT_PRIV_TYPE, AuthLevelEnum.UPDATE_ACCESS));
        assertFalse(AuthorizationHelper.isAuthorizedForPrivilege(viewer, PrivilegeTypeEnum.CMC_CONFIGURATION_PRIV_TYPE, AuthLevelEnum.BROWSE_ACCESS));
    }

    @Test
    void cliManifestJsonLeavesNullsOut() throws Exception {
        assertEquals("{\"supported\":false}", new ObjectMapper().writeValueAsString(new CliManifestResponse().supported(false)));
    }
}
