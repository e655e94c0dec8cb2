// Stand-in for the EM server: an in-process CtmEmService that answers from a data file that a
// person can edit (stubs/em/em-data.json: users with passwords and privileges, API tokens with
// their owners, system parameters, agents, job executions, AI credit terms and usage). The file
// is read again when it changes. Sessions and changed passwords live in memory; audit records
// go to the log.
package com.zaldetra.ctmem.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.appdev.server.xsd.GetMachineDetailsRequestType;
import com.zaldetra.appdev.server.xsd.GetMachineDetailsResponseType;
import com.zaldetra.appdev.server.xsd.MachineDetailsType;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.AuthLevelEnum;
import com.zaldetra.ctmem.thrift.CtmEmService;
import com.zaldetra.ctmem.thrift.EmException;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmStandIn implements CtmEmService {
    private static final Logger log = LoggerFactory.getLogger(EmStandIn.class);
    private static final Map<String, EmStandIn> SERVERS = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File dataFile;
    private JsonNode data;
    private long loadedModified = -1;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> changedPasswords = new ConcurrentHashMap<>();

    private EmStandIn(File dataFile) {
        this.dataFile = dataFile;
    }

    /** The EM served from the given data file; one per file, shared by every connection. */
    public static EmStandIn connect(String dataFile) {
        return SERVERS.computeIfAbsent(new File(dataFile).getAbsolutePath(), path -> new EmStandIn(new File(path)));
    }

    /** Reads the data file of the EM stand-in; also used by the SaaS token storage stand-in. */
    public static JsonNode readData(File dataFile) {
        try {
            return MAPPER.readTree(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the EM stand-in data " + dataFile, e);
        }
    }

    private synchronized JsonNode data() {
        if (data == null || dataFile.lastModified() != loadedModified) {
            loadedModified = dataFile.lastModified();
            data = readData(dataFile);
        }
        return data;
    }

    private String userOf(String credential) throws EmException {
        if (credential != null) {
            String user = sessions.get(credential);
            if (user != null) {
                return user;
            }
            for (JsonNode token : data().path("apiTokens")) {
                if (credential.equals(token.path("value").asText())) {
                    return token.path("owner").asText();
                }
            }
        }
        throw new EmException(401, "Invalid or expired credential");
    }

    private JsonNode user(String name) {
        for (JsonNode user : data().path("users")) {
            if (user.path("name").asText().equals(name)) {
                return user;
            }
        }
        return null;
    }

    private String passwordOf(JsonNode user) {
        return changedPasswords.getOrDefault(user.path("name").asText(), user.path("password").asText());
    }

    @Override
    public String getVersion() {
        return data().path("version").asText();
    }

    @Override
    public Map<String, String> getSystemParameters() {
        Map<String, String> parameters = new LinkedHashMap<>();
        data().path("systemParameters").fields().forEachRemaining(e -> parameters.put(e.getKey(), e.getValue().asText()));
        return parameters;
    }

    @Override
    public String login(String userName, String password, String clientHost) throws EmException {
        JsonNode user = user(userName);
        if (user == null || !passwordOf(user).equals(password)) {
            throw new EmException(401, "Failed to login: Incorrect username or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, userName);
        log.info("EM: {} logged in from {}", userName, clientHost);
        return token;
    }

    @Override
    public void logout(String credential) throws EmException {
        userOf(credential);
        sessions.remove(credential);
    }

    @Override
    public AuthInfo getAuthorizations(String credential) throws EmException {
        String userName = userOf(credential);
        Map<PrivilegeTypeEnum, AuthLevelEnum> privileges = new EnumMap<>(PrivilegeTypeEnum.class);
        JsonNode user = user(userName);
        if (user != null) {
            user.path("privileges").fields().forEachRemaining(e ->
                    privileges.put(PrivilegeTypeEnum.valueOf(e.getKey()), AuthLevelEnum.valueOf(e.getValue().asText())));
        }
        return new AuthInfo(userName, privileges);
    }

    @Override
    public void updatePassword(String credential, String userName, String currentPassword, String newPassword) throws EmException {
        String caller = userOf(credential);
        if (userName != null && !userName.equals(caller)) {
            throw new EmException(403, "A user can change only the user's own password");
        }
        JsonNode user = user(caller);
        if (user == null || !passwordOf(user).equals(currentPassword)) {
            throw new EmException(400, "The current password is incorrect");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new EmException(400, "The new password must not be empty");
        }
        changedPasswords.put(caller, newPassword);
        createAudit(credential, "CHANGE PASSWORD", null, null);
    }

    @Override
    public void createAudit(String credential, String operation, String subject, String description) throws EmException {
        String record = String.format("%s: %s [%s] %s", userOf(credential), operation, subject, description);
        log.info("EM audit: {}", record);
    }

    @Override
    public String getAiServiceUrl(String credential) throws EmException {
        userOf(credential);
        return data().path("aiServiceUrl").asText(null);
    }

    @Override
    public List<JobExecutions> getJobExecutions(String credential) throws EmException {
        userOf(credential);
        List<JobExecutions> executions = new ArrayList<>();
        for (JsonNode row : data().path("jobExecutions")) {
            executions.add(new JobExecutions(row.path("server").asText(), row.path("date").asText(), row.path("jobs").asLong()));
        }
        return executions;
    }

    @Override
    public List<AiCreditTerm> getAiCreditTerms(String credential) throws EmException {
        userOf(credential);
        List<AiCreditTerm> terms = new ArrayList<>();
        for (JsonNode row : data().path("aiCreditTerms")) {
            terms.add(new AiCreditTerm(row.path("start").asText(), row.path("end").asText(), row.path("purchased").asDouble()));
        }
        return terms;
    }

    @Override
    public List<AiCreditUsage> getAiCreditUsage(String credential) throws EmException {
        userOf(credential);
        List<AiCreditUsage> usage = new ArrayList<>();
        for (JsonNode row : data().path("aiCreditUsage")) {
            usage.add(new AiCreditUsage(row.path("date").asText(), row.path("credits").asDouble()));
        }
        return usage;
    }

    /** Answers the XML requests that the EM serves here: GetMachineDetails of the agents. */
    @Override
    public String invokeCmsRequest(String credential, String requestXml) throws EmException {
        userOf(credential);
        try {
            JAXBContext context = JAXBContext.newInstance(GetMachineDetailsRequestType.class, GetMachineDetailsResponseType.class);
            Object request = context.createUnmarshaller().unmarshal(new StringReader(requestXml));
            if (!(request instanceof GetMachineDetailsRequestType machineRequest) || !"CTM_Agent".equals(machineRequest.getType())) {
                throw new EmException(400, "Unsupported request");
            }
            GetMachineDetailsResponseType response = new GetMachineDetailsResponseType();
            for (JsonNode agent : data().path("agents")) {
                String alias = agent.path("alias").asText();
                if (machineRequest.getName() == null || machineRequest.getName().isEmpty() || machineRequest.getName().equals(alias)) {
                    MachineDetailsType details = new MachineDetailsType();
                    details.setAlias(alias);
                    details.setOSType(agent.path("osType").asText(null));
                    details.setCPUArch(agent.path("cpuArch").asText(null));
                    response.getMachinesDetails().getMachineDetails().add(details);
                }
            }
            StringWriter writer = new StringWriter();
            context.createMarshaller().marshal(response, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new EmException(400, "Malformed request: " + e.getMessage());
        }
    }
}
