// Stand-in for the EM's Thrift service interface (the calls that this server makes). A
// credential is a session token from login or an API token; the EM decides whose it is and
// refuses an unknown one with code 401. Behind it: com.zaldetra.ctmem.standin.EmStandIn.
package com.zaldetra.ctmem.thrift;

import java.util.List;
import java.util.Map;

public interface CtmEmService {
    String getVersion();

    Map<String, String> getSystemParameters();

    String login(String user, String password, String clientHost) throws EmException;

    void logout(String credential) throws EmException;

    AuthInfo getAuthorizations(String credential) throws EmException;

    void updatePassword(String credential, String user, String currentPassword, String newPassword) throws EmException;

    void createAudit(String credential, String operation, String subject, String description) throws EmException;

    String getAiServiceUrl(String credential) throws EmException;

    List<JobExecutions> getJobExecutions(String credential) throws EmException;

    List<AiCreditTerm> getAiCreditTerms(String credential) throws EmException;

    List<AiCreditUsage> getAiCreditUsage(String credential) throws EmException;

    String invokeCmsRequest(String credential, String requestXml) throws EmException;

    /** Job executions that the EM counted on one server on one day (yyyy-MM-dd). */
    record JobExecutions(String server, String date, long jobs) {
    }

    /** A term of purchased AI credits, from start to end (yyyy-MM-dd). */
    record AiCreditTerm(String start, String end, double purchased) {
    }

    /** AI credits used on one day (yyyy-MM-dd). */
    record AiCreditUsage(String date, double credits) {
    }
}
