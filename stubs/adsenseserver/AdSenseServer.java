// Stand-in for Google's AdSense Management API v1.4 server: it answers the account list and
// report calls from a data file (see sample-data.csv) on the JDK's HTTP server.
package adsenseserver;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.adsense.model.Account;
import com.google.api.services.adsense.model.Accounts;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdSenseServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final Pattern REPORTS = Pattern.compile("/adsense/v1\\.4/accounts/([^/]+)/reports");
    private static final Pattern RELATIVE_DATE = Pattern.compile("(today|startOfMonth)((?:[+-]\\d+[dwmy])*)");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dwmy])");

    /** An account's line: account,id,name,currency */
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** A day's line: day,accountId,country,days before today,earnings,page views,clicks */
    private final List<String[]> days = new ArrayList<>();
    private HttpServer server;

    public AdSenseServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (fields[0].equals("account")) accounts.put(fields[1], fields);
            else if (fields[0].equals("day")) days.add(fields);
        }
    }

    /** Starts on the loopback port given, 0 for a free one, and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adsense/v1.4/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        Matcher reports = REPORTS.matcher(path);
        try {
            // This stub accepts any value starting with Bearer, unlike the Google API, which
            // validates the OAuth token.
            if (auth == null || !auth.startsWith("Bearer ")) throw new ApiError(401, "Login Required");
            if (path.equals("/adsense/v1.4/accounts")) send(exchange, 200, accountList());
            else if (!reports.matches()) throw new ApiError(404, "Not Found");
            else if (!accounts.containsKey(reports.group(1))) throw new ApiError(404, "Account not found");
            else send(exchange, 200, report(reports.group(1), query(exchange.getRequestURI().getRawQuery())));
        } catch (ApiError e) {
            GoogleJsonError error = new GoogleJsonError();
            error.setCode(e.code);
            error.setMessage(e.getMessage());
            send(exchange, e.code, Collections.singletonMap("error", error));
        }
    }

    private Accounts accountList() {
        List<Account> items = new ArrayList<>();
        for (String[] account : accounts.values())
            items.add(new Account().setId(account[1]).setName(account[2]).setKind("adsense#account"));
        return new Accounts().setItems(items).setKind("adsense#accounts");
    }

    private AdsenseReportsGenerateResponse report(String accountId, Map<String, List<String>> query) throws ApiError {
        LocalDate today = LocalDate.now();
        LocalDate start = date(query.get("startDate"), today);
        LocalDate end = date(query.get("endDate"), today);
        List<String> dimensions = query.getOrDefault("dimension", Collections.<String>emptyList());
        List<String> metrics = query.getOrDefault("metric", Collections.<String>emptyList());
        List<AdsenseReportsGenerateResponse.Headers> headers = new ArrayList<>();
        List<Function<String[], String>> keys = new ArrayList<>();
        for (String dimension : dimensions) {
            if (dimension.equals("DATE")) keys.add(day -> dateOf(day, today).toString());
            else if (dimension.equals("MONTH")) keys.add(day -> dateOf(day, today).toString().substring(0, 7));
            else if (dimension.equals("COUNTRY_NAME")) keys.add(day -> day[2]);
            else throw new ApiError(400, "Invalid dimension: " + dimension);
            headers.add(new AdsenseReportsGenerateResponse.Headers().setName(dimension).setType("DIMENSION"));
        }
        List<Integer> columns = new ArrayList<>();
        for (String metric : metrics) {
            int column = Arrays.asList("EARNINGS", "PAGE_VIEWS", "CLICKS").indexOf(metric);
            // Only EARNINGS, PAGE_VIEWS and CLICKS are accepted here, far fewer than the metrics
            // the Google API offers.
            if (column < 0) throw new ApiError(400, "Invalid metric: " + metric);
            columns.add(column + 4);
            headers.add(new AdsenseReportsGenerateResponse.Headers().setName(metric)
                    .setType(column == 0 ? "METRIC_CURRENCY" : "METRIC_TALLY")
                    .setCurrency(column == 0 ? accounts.get(accountId)[3] : null));
        }
        // Sums the day lines in the range per dimension value; the sorted map sorts the rows.
        Map<List<String>, BigDecimal[]> sums = new TreeMap<>((a, b) -> String.join("\0", a).compareTo(String.join("\0", b)));
        for (String[] day : days) {
            LocalDate date = dateOf(day, today);
            if (!day[1].equals(accountId) || date.isBefore(start) || date.isAfter(end)) continue;
            List<String> key = new ArrayList<>();
            for (Function<String[], String> dimensionKey : keys) key.add(dimensionKey.apply(day));
            BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[columns.size()]);
            for (int i = 0; i < sum.length; i++)
                sum[i] = new BigDecimal(day[columns.get(i)]).add(sum[i] == null ? BigDecimal.ZERO : sum[i]);
        }
        List<List<String>> rows = new ArrayList<>();
        for (Map.Entry<List<String>, BigDecimal[]> entry : sums.entrySet()) {
            List<String> row = new ArrayList<>(entry.getKey());
            for (int i = 0; i < columns.size(); i++)
                row.add(entry.getValue()[i].setScale(columns.get(i) == 4 ? 2 : 0, RoundingMode.HALF_UP).toPlainString());
            rows.add(row);
        }
        return new AdsenseReportsGenerateResponse().setKind("adsense#report").setHeaders(headers)
                .setTotalMatchedRows((long) rows.size()).setRows(rows.isEmpty() ? null : rows)
                .setStartDate(start.toString()).setEndDate(end.toString());
    }

    private static LocalDate dateOf(String[] day, LocalDate today) {
        return today.minusDays(Long.parseLong(day[3]));
    }

    /** A date as YYYY-MM-DD, or today or startOfMonth with offsets such as -1d or -1m. */
    private static LocalDate date(List<String> values, LocalDate today) throws ApiError {
        String value = values == null ? "" : values.get(0);
        Matcher relative = RELATIVE_DATE.matcher(value);
        if (!relative.matches()) {
            try {
                return LocalDate.parse(value);
            } catch (RuntimeException e) {
                throw new ApiError(400, "Invalid date: " + value);
            }
        }
        // This stub knows only today and startOfMonth as relative starting points; the Google API
        // also accepts startOfYear.
        LocalDate date = relative.group(1).equals("today") ? today : today.withDayOfMonth(1);
        Matcher offset = OFFSET.matcher(relative.group(2));
        while (offset.find()) {
            ChronoUnit unit = new ChronoUnit[]{ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS,
                    ChronoUnit.YEARS}["dwmy".indexOf(offset.group(2))];
            date = date.plus(Long.parseLong(offset.group(1)), unit);
        }
        return date;
    }

    private static Map<String, List<String>> query(String rawQuery) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(nameValue[0], "UTF-8"), k -> new ArrayList<>())
                    .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = JSON.toString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Usage: AdSenseServer PORT DATA_FILE */
    public static void main(String[] args) throws IOException {
        int port = new AdSenseServer(args[1]).start(Integer.parseInt(args[0]));
        System.out.println("AdSense stand-in server on http://127.0.0.1:" + port + "/");
    }
}
