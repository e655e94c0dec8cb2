/*
 * Builds the jobs usage summary and the CSV usage report from EM rows. Subclasses only choose the
 * EM client through getClient. Rows are summed into TreeMaps, so output is sorted by server or by
 * period, then server. Executions and AI credits share the period logic: a period is the leading
 * part of a yyyy-MM-dd date.
 */
package com.zaldetra.controlm.services.server.UsageApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;
import com.zaldetra.ctmem.thrift.CtmEmService.AiCreditTerm;
import com.zaldetra.ctmem.thrift.CtmEmService.AiCreditUsage;
import com.zaldetra.ctmem.thrift.CtmEmService.JobExecutions;

import io.swagger.api.ApiException;
import io.swagger.api.UsageApiController;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;

/** The usage of jobs and the usage report, from the EM's data; a subclass gives the EM client. */
public abstract class BaseUsageApiImpl extends UsageApiController.Impl {

    /**
     * One server's job count in the summary.
     */
    public record ServerJobs(String server, long jobs) {
    }

    /**
     * The summary body: servers sorted by name, and their sum.
     */
    public record UsageJobs(long total, List<ServerJobs> servers) {
    }

    protected abstract IClient getClient(HttpServletRequest request);

    @Override
    public Object getUsageJobs(HttpServletRequest request, HttpStatusHolder resultHolder, Annotation annotation) throws ApiException {
        Map<String, Long> jobsPerServer = new TreeMap<>();
        for (JobExecutions row : getClient(request).getJobExecutions(request)) {
            // Rows for the same server are added. Example: (s1,5), (s2,3), (s1,2) give s1=7 and
            // s2=3, and a total of 10.
            jobsPerServer.merge(row.server(), row.jobs(), Long::sum);
        }
        List<ServerJobs> servers = new ArrayList<>();
        jobsPerServer.forEach((server, jobs) -> servers.add(new ServerJobs(server, jobs)));
        resultHolder.setStatus(HttpStatus.OK);
        return new UsageJobs(servers.stream().mapToLong(ServerJobs::jobs).sum(), servers);
    }

    @Override
    public String getUsageReport(String reportBy, String year, String server, String mode, String type, String view, HttpServletRequest request, HttpStatusHolder resultHolder, Annotation annotation) throws ApiException {
        // Executions are reported per day or month, AI credits per month or year.
        boolean executions = "EXECUTIONS".equals(type);
        // Executions refuse reportBy=year and AI credits refuse reportBy=day, each with 400.
        if (executions ? "year".equals(reportBy) : "day".equals(reportBy)) {
            throw new ApiException(HttpStatus.BAD_REQUEST, String.format("Invalid value '%s' for field 'reportBy' with type %s", reportBy, type));
        }
        // Without a year, the current year is used. The trailing "-" keeps "2024" from matching a
        // date like "20245…".
        String yearPrefix = (year != null ? year : String.valueOf(LocalDate.now().getYear())) + "-";
        // A period is the head of the date (yyyy-MM-dd): 10 characters a day, 7 a month, 4 a year.
        int periodLength = "day".equals(reportBy) ? 10 : "month".equals(reportBy) ? 7 : 4;
        StringBuilder csv = new StringBuilder();
        if (executions) {
            boolean full = "full".equals(mode);
            Map<String, Long> jobs = new TreeMap<>();
            for (JobExecutions row : getClient(request).getJobExecutions(request)) {
                // A null server means all servers.
                if (row.date().startsWith(yearPrefix) && (server == null || server.equals(row.server()))) {
                    // In full mode the server is added to the key ("2024-03,srvA"). The line then
                    // fills the period, server and executions columns, and the TreeMap sorts by
                    // period, then server.
                    jobs.merge(row.date().substring(0, periodLength) + (full ? "," + row.server() : ""), row.jobs(), Long::sum);
                }
            }
            // The first column's header is the reportBy value itself, such as "month".
            csv.append(reportBy).append(full ? ",server" : "").append(",executions\n");
            jobs.forEach((period, count) -> csv.append(period).append(',').append(count).append('\n'));
        } else if ("TERM".equals(view)) {
            List<AiCreditUsage> usage = getClient(request).getAiCreditUsage(request);
            csv.append("start,end,purchased,used,remaining\n");
            for (AiCreditTerm term : getClient(request).getAiCreditTerms(request)) {
                // A usage row counts toward a term when its date string lies between start and
                // end, both inclusive. String comparison orders same-format ISO dates correctly.
                // The year filter does not apply in this view.
                double used = usage.stream().filter(u -> u.date().compareTo(term.start()) >= 0 && u.date().compareTo(term.end()) <= 0)
                        .mapToDouble(AiCreditUsage::credits).sum();
                // remaining = purchased - used. Example: 100 purchased and 37.5 used give
                // "100,37.5,62.5".
                csv.append(String.join(",", term.start(), term.end(), number(term.purchased()), number(used), number(term.purchased() - used))).append('\n');
            }
        } else {
            Map<String, Double> credits = new TreeMap<>();
            for (AiCreditUsage row : getClient(request).getAiCreditUsage(request)) {
                if (row.date().startsWith(yearPrefix)) {
                    // Example: for monthly credits, "2024-03-15" and "2024-03-02" add into the
                    // "2024-03" row.
                    credits.merge(row.date().substring(0, periodLength), row.credits(), Double::sum);
                }
            }
            csv.append(reportBy).append(",credits\n");
            credits.forEach((period, used) -> csv.append(period).append(',').append(number(used)).append('\n'));
        }
        resultHolder.setStatus(HttpStatus.OK);
        return csv.toString();
    }

    private static String number(double value) {
        // BigDecimal.valueOf goes through Double.toString. Example: 12.50 gives "12.5", 3.0 gives
        // "3", and 1.0E7 gives "10000000" rather than exponent form.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
