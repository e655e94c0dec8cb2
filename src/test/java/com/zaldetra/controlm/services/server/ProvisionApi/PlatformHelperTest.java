/*
 * Checks how PlatformHelper maps an agent name and OS type to a platform name, and a platform to a
 * package name. The first test uses the context's helper with the shipped PlatformsVerify file.
 * The others build a helper by hand from a file written under a temporary EM_HOME and lend it the
 * context's CmsApi, through which the EM's machine details of agents such as agent-ppc are looked
 * up.
 */
package com.zaldetra.controlm.services.server.ProvisionApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.server.comm.cms.CmsApi;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

@SpringBootTest
class PlatformHelperTest {
    @Autowired
    PlatformHelper platformHelper;

    @Autowired
    CmsApi cmsApi;

    private static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-api-key", "emuser-api-token-1");
        return request;
    }

    /**
     * Each lookup gets a fresh request carrying emuser's API token; the fourth argument is null in
     * every call here.
     */
    private String platform(PlatformHelper helper, String agentName, String osType) throws Exception {
        return helper.getPlatformFromOs(agentName, osType, request(), null);
    }

    @Test
    void resolvesAgentPlatformsFromTheShippedFileAndTheEm() throws Exception {
        // unique matches in the file, even where the EM would say otherwise
        assertEquals("Linux-i386", platform(platformHelper, "agent-linux", "Linux i686"));
        assertEquals("windows", platform(platformHelper, "agent-win", "Windows 2019 x86"));
        // the file can't settle it: the EM's machine details of the agent do
        assertEquals("Linux-ppc64le", platform(platformHelper, "agent-ppc", "Linux"));
        // neither file nor EM: keywords, else the OS type as given
        assertEquals("AS400", platform(platformHelper, "agent-as400", "OS/400 V7R4"));
        assertEquals("Plan 9", platform(platformHelper, "no-such-agent", "Plan 9"));

        assertEquals("OS400", platformHelper.getPackagePlatformName("AS400"));
        assertEquals("AIX", platformHelper.getPackagePlatformName("AIX"));
        assertTrue(platformHelper.isPlatformWindows("windows_x86_64"));
        // The Windows check is made on platform names such as windows_x86_64, not on OS type text,
        // which it rejects.
        assertFalse(platformHelper.isPlatformWindows("Windows 2019"));
    }

    /** A helper built as the server builds it, with this file as EM_HOME's PlatformsVerify.xml. */
    private PlatformHelper helperWithFile(Path emHome, String xml) throws Exception {
        Path file = emHome.resolve("data/AutoDeploy/PlatformsVerify.xml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml);
        // The constructor reads EM_HOME as a system property, so it is set just before new and
        // cleared in finally, keeping the temporary folder away from other helpers and tests.
        System.setProperty("EM_HOME", emHome.toString());
        PlatformHelper helper;
        try {
            helper = new PlatformHelper();
        } finally {
            System.clearProperty("EM_HOME");
        }
        // A helper made with new gets no injection, so CmsApi is set on the field by hand; the EM
        // cases below need it.
        helper.cmsApi = cmsApi;
        return helper;
    }

    @Test
    void fileInEmHomeWinsAndOverlappingMatchesAreNotTrusted(@TempDir Path emHome) throws Exception {
        PlatformHelper helper = helperWithFile(emHome, "<PlatformsVerify>"
                + "<PlatformVerifier><PlatformName>A</PlatformName>"
                + "<Expressions><Expression>linux.*</Expression></Expressions></PlatformVerifier>"
                + "<PlatformVerifier><PlatformName>B</PlatformName>"
                + "<Expressions><Expression>LINUX.*</Expression><Expression>unix</Expression></Expressions>"
                + "<EliminateExpressions><EliminateExpression>.*s390.*</EliminateExpression></EliminateExpressions>"
                + "</PlatformVerifier>"
                + "<PlatformVerifier><PlatformName>C</PlatformName></PlatformVerifier>"
                + "</PlatformsVerify>");

        // an eliminate expression vetoes B, and C without expressions matches nothing
        assertEquals("A", platform(helper, "no-such-agent", "Linux s390x"));
        // B's unix accepts UNIX, so expressions match regardless of case, as A's linux.* on Linux
        // s390x also shows.
        assertEquals("B", platform(helper, "no-such-agent", "UNIX"));
        // A and B both match: the EM decides, and without it the last match stands
        assertEquals("Linux-ppc64le", platform(helper, "agent-ppc", "Linux"));
        // Linux ia64 fits both A and B, and no-such-agent has no EM details, so B, the later
        // verifier in the file, wins.
        assertEquals("B", platform(helper, "no-such-agent", "Linux ia64"));
        assertEquals("AS400", helper.getPackagePlatformName("AS400"));
    }

    @Test
    void malformedFileInEmHomeLeavesTheEmAndTheKeywords(@TempDir Path emHome) throws Exception {
        // The XML is cut off after the first verifier tag, yet the constructor must still succeed.
        PlatformHelper helper = helperWithFile(emHome, "<PlatformsVerify><PlatformVerifier>");

        assertEquals("Linux-ppc64le", platform(helper, "agent-ppc", "Linux"));
        // Even a file that does not parse replaces the shipped one: AS400 is no longer renamed to
        // OS400.
        assertEquals("AS400", helper.getPackagePlatformName("AS400"));
    }
}
