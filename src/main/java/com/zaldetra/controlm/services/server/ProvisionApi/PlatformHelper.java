/*
 * Resolves an agent's platform name from its reported OS type. At construction it reads platform
 * verifier rules from an XML file and compiles each rule's expression lists into lowercase
 * alternation patterns. getPlatformFromOs tries those rules first and accepts a result only when
 * exactly one verifier matches. Failing that, it tries the agent's OS type and CPU architecture
 * from a CMS machine-details request, cached for 60 seconds, then keyword checks on the OS type,
 * then the last file match, and finally the OS type itself. getPackagePlatformName and
 * isPlatformWindows then work on the resolved name.
 */
package com.zaldetra.controlm.services.server.ProvisionApi;

import com.zaldetra.appdev.server.xsd.GetMachineDetailsRequestType;
import com.zaldetra.appdev.server.xsd.GetMachineDetailsResponseType;
import com.zaldetra.appdev.server.xsd.MachineDetailsType;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.utils.Utils;
import com.zaldetra.controlm.studio.infrastructure.ResourceLocator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * One instance holds two kinds of state: the verifier list, set once at construction, and the
 * agent platform map with its read timestamp, which getOSTypeMatchPlatformFromServer reads and
 * refreshes under the instance lock.
 */
@Service
public class PlatformHelper {
    private static final Logger log = LoggerFactory.getLogger(PlatformHelper.class.getName());

    /**
     * Used only by getPlatformsFromServer to fetch machine details for agents.
     */
    @Autowired
    CmsApi cmsApi;

    /**
     * The titles below are the names this class returns from the server and keyword lookups, and
     * other methods compare against them with exact, case-sensitive equals.
     */
    final String PlatformTitle_Win64 = "windows_x86_64";
    final String PlatformTitle_Win32 = "windows";
    final String PlatformTitle_WinItanium = "windows_ia64";
    final String PlatformTitle_AIX = "AIX";
    final String PlatformTitle_Solaris = "Solaris";
    final String PlatformTitle_Solarisi386 = "Solaris-i386";
    final String PlatformTitle_HPuxpaRisc = "HP-UX-RISC";
    final String PlatformTitle_HPuxItanium = "HP-UX-ia64";
    final String PlatformTitle_linuxS390 = "Linux-s390";
    final String PlatformTitle_linux64 = "Linux-x86_64";
    final String PlatformTitle_Linuxi386 = "Linux-i386";
    final String PlatformTitle_linuxPpc64le = "Linux-ppc64le";
    final String PlatformTitle_AS400 = "AS400";

    /**
     * Kept in file order, which decides the name getOSTypeMatchPlatformFromFile reports when
     * several verifiers match.
     */
    private List<PlatformVerifier> platformVerifiersList = new ArrayList<>();
    /**
     * Returns the field itself, so changes made by the caller affect later matching; it is empty if
     * the constructor failed.
     */
    public List<PlatformVerifier> getPlatformVerifiersList(){
        return platformVerifiersList;
    }

    /**
     * Maps an agent alias to its OS type and CPU architecture. It is null until the first server
     * lookup, and each refresh replaces it with a new map rather than changing the old one.
     */
    private Map<String, OsTypeCPUArchPair> agentsPlatformsMap;

    //time of the last read of platforms from server
    private final Time timeLastReadPlatformsFromServer = new Time(System.currentTimeMillis());

    /**
     * Reads the verifier file from the EM home data directory when it exists there, and otherwise
     * from the class path, so a file in the data directory takes priority over the packaged one.
     */
    public PlatformHelper() {
        log.debug("Starting PlatformHelper constructor");
        try {
            final String PlatformsVerifyFilePath = "data/AutoDeploy/PlatformsVerify.xml";
            InputStream inputStream = null;
            String emHome = Utils.getEmHome();
            // For example, an EM home of /opt/em gives
            // /opt/em/data/AutoDeploy/PlatformsVerify.xml.
            String filePath = emHome.concat("/" + PlatformsVerifyFilePath);

            //check if exists in data zone, then if not exists in class path
            if (new File(filePath).exists()) {
                log.info("platform verify file {} is found in file path", filePath);
                try {
                    inputStream = new FileInputStream(filePath);
                    log.info("platform verify file {} is found in file path", filePath);
                } catch (FileNotFoundException e) {
                    log.error("platform verify file {} is not found in file path", filePath);
                }
            } else { //file not found in data zone. Looking for it in class path (within jar)
                log.info("platform verify file was not found in data path. looking in class path for the resource");
                // If the resource is absent, inputStream stays null; try-with-resources accepts a
                // null resource and skips closing it, and readPlatformsFromFile returns an empty
                // list for null.
                inputStream = ResourceLocator.getResource(PlatformsVerifyFilePath);
                if (inputStream == null) {
                    log.error("PlatformVerify.xml File {} is not found in class path", PlatformsVerifyFilePath);
                } else {
                    log.info("PlatformVerify.xml File {} is found in class path", PlatformsVerifyFilePath);
                }
            }
            // If reading or parsing throws, the exception is only logged and platformVerifiersList
            // stays empty.
            try (InputStream verifyFile = inputStream) {
                platformVerifiersList = readPlatformsFromFile(verifyFile);
            }
        } catch (Exception e) {
            log.error("Error in PlatformHelper constructor. message: {}", e.getMessage());
        }
    }

    //region Constructors
    public PlatformHelper(InputStream inputStream){
        log.debug("Starting PlatformHelper constructor");
        try{
            platformVerifiersList = readPlatformsFromFile(inputStream);
        }
        catch (Exception e){
            log.error("Error in PlatformHelper constructor. message: {}", e.getMessage());
        }
    }
    //endregion Constructors

    private List<PlatformVerifier> readPlatformsFromFile(InputStream inputStream) throws JAXBException, XMLStreamException {
        log.debug("Starting readPlatformsFromFile");
        List<PlatformVerifier> platformVerifiersList = new ArrayList<>();

        if(inputStream == null){
            log.info("inputStream is null. readPlatformsFromFile is empty");
            return platformVerifiersList;
        }

        log.info("Start reading platforms");

        log.debug("Read PlatformsVerify.xml file and deserialize it to java objects");
        // Read PlatformsVerify.xml file and deserialize it to java objects
        JAXBContext jaxbContext = JAXBContext.newInstance(PlatformVerifyCollection.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // Parse without DTDs and external entities
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // Unmarshalling through the configured XMLStreamReader makes the factory settings above
        // apply to this parse.
        PlatformVerifyCollection platforms = (PlatformVerifyCollection) jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(inputStream));

        log.debug("Manipulate item - create regex for platform verifier in order to easily find match later");
        // Manipulate item - create regex for platform verifier in order to easily find match later
        for (PlatformVerifier platformVerifierItem : platforms.getPlatformVerifier()) {
            // check if there are expressions
            if (platformVerifierItem.getExpressionsList() != null && platformVerifierItem.getExpressionsList().getExpressionsList() != null) {
                platformVerifierItem.setPlatformTemplatePattern(this.createPlatformPattern(platformVerifierItem.getPlatformName(), platformVerifierItem.getExpressionsList().getExpressionsList()));
            }
            // check if there are eliminate expressions
            if (platformVerifierItem.getEliminateExpressionsList() != null && platformVerifierItem.getEliminateExpressionsList().getEliminateExpressionsList() != null) {
                platformVerifierItem.setPlatformEliminateTemplatePattern(this.createPlatformPattern(platformVerifierItem.getPlatformName(), platformVerifierItem.getEliminateExpressionsList().getEliminateExpressionsList()));
            }
            // Every verifier is added, including one with neither expression list; such a verifier
            // gets no pattern from this loop.
            platformVerifiersList.add(platformVerifierItem);
        }

        log.info("readPlatformsFromFile got {} platforms from server.", platformVerifiersList.size());

        log.info("Reading platforms ended successfully");
        return platformVerifiersList;
    }

    /**
     * Joins the expressions into one alternation group and lowercases the whole pattern. For
     * example, ["Linux.*", "GNU.*"] becomes "(Linux.*|GNU.*)" and then "(linux.*|gnu.*)". A null
     * list compiles "" and an empty list compiles "()", and under matches() both accept only an
     * empty string.
     */
    private Pattern createPlatformPattern(String platformName, List<String> expressionsList) {
        log.debug("Starting createPlatformPattern");
        if(expressionsList == null){
            log.debug("expressionsList is null");
            return Pattern.compile("");
        }

        String regexExp = "";
        if(!expressionsList.isEmpty()) {
            StringBuilder regexExpBuilder = new StringBuilder();
            for (String expressionItem : expressionsList) {
                regexExpBuilder.append(String.format("%s|", expressionItem));
            }
            regexExp = regexExpBuilder.toString();
            // Remove last '|'
            regexExp = regexExp.substring(0, regexExp.length() - 1);
        }
        // The group keeps the alternatives together, so a whole-string matches() call accepts the
        // input when it fully matches any one alternative.
        regexExp = String.format("(%s)", regexExp);
        // Change string to lowercase because the osType is matched in lowercase as well
        regexExp = regexExp.toLowerCase();
        log.debug("Regular expression for platform: {} is: {}", platformName, regexExp);

        return Pattern.compile(regexExp);
    }

    /**
     * Asks CMS for machine details of type CTM_Agent and rebuilds the alias map from the response.
     * The new map is assigned before the request, so if the request throws, the field is left
     * holding an empty map. When aliases repeat, the last entry wins.
     */
    private void getPlatformsFromServer(HttpServletRequest request, Annotation annotation) throws Exception {
        log.debug("Starting getPlatformsFromServer");
        agentsPlatformsMap = new HashMap<>();
        GetMachineDetailsRequestType req = new GetMachineDetailsRequestType();
        req.setName("");
        req.setType("CTM_Agent");
        log.debug("Get machine details for all agents.");
        GetMachineDetailsResponseType result = (GetMachineDetailsResponseType)cmsApi.invokeRequest(req, request, null, annotation);
        for (MachineDetailsType item : result.getMachinesDetails().getMachineDetails()) {
            OsTypeCPUArchPair pair = new OsTypeCPUArchPair(item.getOSType(), item.getCPUArch());
            agentsPlatformsMap.put(item.getAlias(), pair);
        }
        log.info("getPlatformsFromServer got {} machines from server.", agentsPlatformsMap.size());
    }

    /**
     * Counts the verifiers whose match pattern fully matches the lowercased osType and whose
     * eliminate pattern does not. It returns (true, name) for exactly one hit and (false, "") for
     * none. For several hits it returns false with the name of the last matching verifier in list
     * order. osType must be non-null; getPlatformFromOs checks this before calling.
     */
    private Pair<Boolean, String> getOSTypeMatchPlatformFromFile(String osType){
        log.debug("Starting getOSTypeMatchPlatformFromFile. osType: {}.", osType);
        String platformName = "";
        int matches = 0;
        String osTypeLowerCase = osType.toLowerCase();

        for (PlatformVerifier platformVerifierItem : this.platformVerifiersList) {
            if (    platformVerifierItem.getPlatformTemplatePattern().matcher(osTypeLowerCase).matches()
                    && !platformVerifierItem.getPlatformEliminateTemplatePattern().matcher(osTypeLowerCase).matches()) {
                // update the platformName
                platformName = platformVerifierItem.getPlatformName();
                matches++;
            }
        }

        // check if the match was unique
        Boolean isUnique = matches == 1;

        log.debug("isUnique: {}, platformName: {}.", isUnique, platformName);
        return new ImmutablePair<>(isUnique, platformName);
    }

    /**
     * Looks up the agent by alias in the cached map and classifies it by keyword tests on its OS
     * type and then its CPU architecture. It returns "" when the map is empty, the agent is
     * unknown, either value is empty, or no branch matches.
     */
    private String getOSTypeMatchPlatformFromServer(String agentName, HttpServletRequest request, Annotation annotation) throws Exception {
        log.debug("Starting getOSTypeMatchPlatformFromServer. agentName: {}.", agentName);
        String platformName = "";

        // The lock covers the null check, the refresh and the timestamp update; the lookup below
        // runs outside it, on the map taken under it, which a later refresh replaces but never changes.
        Map<String, OsTypeCPUArchPair> platformsMap;
        synchronized (this) {
            if (agentsPlatformsMap == null) {
                this.getPlatformsFromServer(request, annotation);
                timeLastReadPlatformsFromServer.setTime(System.currentTimeMillis());
            } else {
                Time currentTime = new Time(System.currentTimeMillis());
                // after() is strict, so with a read at 0 ms, a call at 60000 ms reuses the map and
                // a call at 60001 ms refreshes it. The timestamp is updated only after a
                // successful fetch.
                if (currentTime.after(new Time(timeLastReadPlatformsFromServer.getTime() + 60000))) {
                    this.getPlatformsFromServer(request, annotation);
                    timeLastReadPlatformsFromServer.setTime(System.currentTimeMillis());
                }
            }
            platformsMap = agentsPlatformsMap;
        }

        if(platformsMap == null || platformsMap.isEmpty()){
            log.info("agentsPlatformsMap is empty. platformName: {}.", platformName);
            return platformName;
        }

        OsTypeCPUArchPair pair = platformsMap.get(agentName);
        String osType;
        String cpuArch;

        if(pair != null){
            osType = pair.getOSType();
            cpuArch = pair.getCPUArch();
        }
        else{
            log.debug("Could not find platform of agentName: {}", agentName);
            return platformName;
        }

        log.debug("The pair is: osType: {}, cpuArch: {}.", osType, cpuArch);
        if (StringUtils.isEmpty(osType) || StringUtils.isEmpty(cpuArch)) {
            log.debug("Could not find platform of agentName: {}", agentName);
            return platformName;
        }

        String osTypeLowerCase = osType.toLowerCase();
        String cpuArchLowerCase = cpuArch.toLowerCase();

        if (osTypeLowerCase.contains("linux")) {
            // "ppc" is tested first because an architecture such as "ppc64le" also contains "64"
            // and would otherwise be classified as Linux-x86_64.
            if (cpuArchLowerCase.contains("ppc")) {
                platformName = PlatformTitle_linuxPpc64le;
            }
            else if (cpuArchLowerCase.contains("ibm") || cpuArchLowerCase.contains("s390")) {
                platformName = PlatformTitle_linuxS390;
            }
            else if (cpuArchLowerCase.contains("x86_64") || cpuArchLowerCase.contains("amd64") || cpuArchLowerCase.contains("64")) {
                platformName = PlatformTitle_linux64;
            }
            else if (cpuArchLowerCase.contains("x86")) {
                platformName = PlatformTitle_Linuxi386;
            }
        }
        else if (osTypeLowerCase.contains("aix")) {
            // AIX is chosen from the OS type alone, whatever the architecture.
            platformName = PlatformTitle_AIX;
        }
        else if (osTypeLowerCase.contains("hp-ux")) {
            // An HP-UX agent whose architecture contains neither keyword leaves the name empty.
            if (cpuArchLowerCase.contains("itanium")) {
                platformName = PlatformTitle_HPuxItanium;
            }
            else if (cpuArchLowerCase.contains("pa-risc")) {
                platformName = PlatformTitle_HPuxpaRisc;
            }
        }
        else if (osTypeLowerCase.contains("windows")) {
            // "64" is tested before "x86", so "x86_64" gives windows_x86_64 rather than windows;
            // an architecture of "itanium" contains neither and reaches the last test.
            if (cpuArchLowerCase.contains("64")) {
                platformName = PlatformTitle_Win64;
            }
            else if (cpuArchLowerCase.contains("x86")) {
                platformName = PlatformTitle_Win32;
            }
            else if (cpuArchLowerCase.contains("itanium")) {
                platformName = PlatformTitle_WinItanium;
            }
        }
        else if (osTypeLowerCase.contains("solaris")) {
            // Either "sparc" or "sun4v" selects the SPARC title.
            if (cpuArchLowerCase.contains("sparc") || cpuArchLowerCase.contains("sun4v")) {
                platformName = PlatformTitle_Solaris;
            }
            else if (cpuArchLowerCase.contains("x86")) {
                platformName = PlatformTitle_Solarisi386;
            }
        }

        if (StringUtils.isEmpty(platformName)) {
            log.debug("Could not find platform of agentName: {}", agentName);
        }
        return platformName;
    }

    /**
     * Last keyword pass over the OS type text alone. For example, "Linux ppc64le" gives
     * Linux-ppc64le and "OS/400" gives AS400. An empty or null osType, or one with no known
     * keyword pair, returns "".
     */
    private String getOSTypeMatchPlatformFromAdditionalValues(String osType){
        log.debug("Starting getOSTypeMatchPlatformFromAdditionalValues. osType: {}", osType);
        String platformName = "";

        // Fall back to matching known platforms on the osType text alone
        if (!StringUtils.isEmpty(osType)) {
            String osTypeLowerCase = osType.toLowerCase();
            if (osTypeLowerCase.contains("linux") && osTypeLowerCase.contains("ppc")) {
                platformName = PlatformTitle_linuxPpc64le;
            }
            else if (osTypeLowerCase.contains("linux") && osTypeLowerCase.contains("s390x")) {
                platformName = PlatformTitle_linuxS390;
            }
            else if (osTypeLowerCase.contains("solaris") && osTypeLowerCase.contains("sparc")) {
                platformName = PlatformTitle_Solaris;
            }
            else if (osTypeLowerCase.contains("os/400")) {
                platformName = PlatformTitle_AS400;
            }
        }
        if (StringUtils.isEmpty(platformName)) {
            log.debug("Could not find platform of osType: {}", osType);
        }
        return platformName;
    }

    /**
     * Applies the lookups in order of confidence and stops at the first non-empty result. A
     * non-unique file match is kept only as a late fallback; for example, if two verifiers match
     * and both the server and keyword lookups return "", the last matching verifier's name is
     * returned. With nothing found, osType itself is returned, which may be empty or null.
     */
    public String getPlatformFromOs(String agentName, String osType, HttpServletRequest request, Annotation annotation) throws Exception {
        log.debug("Starting getPlatformFromOs. agentName: {}, osType: {}", agentName, osType);
        String platformFromFile = "";

        // We cannot rely on this string yet, it still needs to be checked against additional information.
        if (!StringUtils.isEmpty(osType)){
            log.debug("Search for platform name in file.");
            Pair<Boolean, String> fileSearchResult = this.getOSTypeMatchPlatformFromFile(osType);
            Boolean isUnique = fileSearchResult.getLeft();
            platformFromFile = fileSearchResult.getRight();

            log.debug("Find in file result. osType: {}, isUnique: {}, platformFromFile: {}", osType, isUnique, platformFromFile);

            if (isUnique && !StringUtils.isEmpty(platformFromFile)) {
                log.debug("Found unique match in file. osType: {}, platform is: {}", osType, platformFromFile);
                return platformFromFile;
            }
        }

        String platform;
        log.debug("Search for platform name in data from server.");
        // This lookup runs even when osType is empty and can throw if the CMS request fails.
        platform = this.getOSTypeMatchPlatformFromServer(agentName, request, annotation);

        if(StringUtils.isEmpty(platform)){
            log.debug("Search for platform name in additional values.");
            platform = this.getOSTypeMatchPlatformFromAdditionalValues(osType);
            if(StringUtils.isEmpty(platform)) {
                log.debug("Getting the platform from last match in file.");
                platform = platformFromFile;
                if (StringUtils.isEmpty(platform)) {
                    log.debug("Setting the platform to be the osType.");
                    platform = osType;
                }
            }
        }

        log.debug("platform is: {}", platform);
        return platform;
    }

    /**
     * Only AS400 is translated: it returns the package name of the first AS400 verifier that has a
     * non-empty one, otherwise AS400 itself. Any other value, null included, is returned
     * unchanged.
     */
    public String getPackagePlatformName(String platform) {
        log.debug("Starting getPackagePlatformName. platform: {}", platform);
        if (!PlatformTitle_AS400.equals(platform)) {
            return platform;
        }

        return platformVerifiersList.stream()
                .filter(x -> platform.equals(x.getPlatformName()) && !StringUtils.isEmpty(x.getPackagePlatformName()))
                .map(PlatformVerifier::getPackagePlatformName)
                .findFirst()
                .orElse(platform);
    }

    /**
     * True only for the three Windows titles, compared exactly; null or a differently cased name
     * gives false.
     */
    public Boolean isPlatformWindows(String platform) {
        log.debug("Starting isPlatformWindows. platform: {}", platform);
        return PlatformTitle_Win64.equals(platform) || PlatformTitle_Win32.equals(platform) || PlatformTitle_WinItanium.equals(platform);
    }

    /**
     * Immutable holder for the two values read from each machine-details entry; either value may
     * be null or empty, and getOSTypeMatchPlatformFromServer checks for that before use.
     */
    private class OsTypeCPUArchPair {
        private final String osType;
        private final String cpuArch;

        OsTypeCPUArchPair(String osType, String cpuArch) {
            this.osType = osType;
            this.cpuArch = cpuArch;
        }

        public String getOSType() {
            return this.osType;
        }

        public String getCPUArch() {
            return this.cpuArch;
        }
    }
}
