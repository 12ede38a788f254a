package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the takeaway platform's merchant web site, as far as the app uses it (the app's
 * Constants.setMTServer points at it): the sign-in page {@code GET /}, which hands out the
 * account's session cookie; the history order list, newest first, ten a page, each page giving
 * the label of the next; the bill list, filtered by charge type and paged by pageNo/pageSize. It
 * answers from its data file; a call without the account's token in its cookie, or for another
 * shop, gets code 1001. Start: {@code mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubserver.TakeawayServer -Dexec.args="PORT [DATA_FILE]"}; it listens on
 * 127.0.0.1 only.
 */
public class TakeawayServer {

    public static final int ORDER_PAGE_SIZE = 10;

    public final JSONObject state;
    private HttpServer server;

    public TakeawayServer(JSONObject data) {
        state = data;
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 1 ? args[1] : "stubs/server/takeaway-data.json";
        TakeawayServer platform = new TakeawayServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        platform.start(args.length > 0 ? Integer.parseInt(args[0]) : 3001);
        System.out.println("takeaway platform on http://127.0.0.1:" + platform.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = ShopServer.query(ex.getRequestURI().getRawQuery());
        JSONObject account = state.getJSONObject("account");
        if (path.equals("/")) {
            for (String key : account.keySet()) {
                ex.getResponseHeaders().add("Set-Cookie", key + "=" + account.getString(key) + "; Path=/");
            }
            send(ex, 200, "text/html", "<html><body>已登录</body></html>");
            return;
        }
        Object reply;
        if (!cookieToken(ex.getRequestHeaders().getFirst("Cookie")).equals(account.getString("token"))) {
            reply = reply(1001, "请先登录", null);
        } else if (path.equals("/v2/order/common/history/all/r/list")) {
            reply = reply(0, "成功", orderPage(query));
        } else if (path.equals("/finance/pc/api/poiBillCharge/billChargeListForWeb")) {
            reply = account.getString("wmPoiId").equals(query.get("wmPoiId"))
                    ? reply(0, "success", billPage(query)) : reply(1001, "无权查看该门店", null);
        } else {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply));
    }

    /**
     * The page that starts at the order the nextLabel names (the first page without one), with
     * the labels of the next and the previous page ("" where there is none).
     */
    private JSONObject orderPage(Map<String, String> query) {
        List<JSONObject> orders = new ArrayList<>();
        String from = query.getOrDefault("startDate", ""), to = query.getOrDefault("endDate", "");
        for (Object o : state.getJSONArray("orders")) {
            String date = date((JSONObject) o);
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                orders.add((JSONObject) o);
            }
        }
        orders.sort((a, b) -> b.getIntValue("num") - a.getIntValue("num"));
        String next = query.get("nextLabel");
        int fromSeq = next == null || next.isEmpty() ? Integer.MAX_VALUE : JSON.parseObject(next).getIntValue("day_seq");
        int start = 0;
        while (start < orders.size() && orders.get(start).getIntValue("num") > fromSeq) {
            start++;
        }
        int end = Math.min(orders.size(), start + ORDER_PAGE_SIZE);
        int page = start / ORDER_PAGE_SIZE + 1;
        int day = Integer.parseInt(query.getOrDefault("startDate", "0").replace("-", ""));
        JSONObject data = new JSONObject();
        data.put("wmOrderList", new JSONArray(new ArrayList<>(orders.subList(start, end))));
        data.put("nextLabel", end < orders.size() ? label(day, orders.get(end).getIntValue("num"), page + 1) : "");
        data.put("lastLabel", start > 0 ? label(day, orders.get(Math.max(0, start - ORDER_PAGE_SIZE)).getIntValue("num"), page - 1) : "");
        return data;
    }

    private JSONObject billPage(Map<String, String> query) {
        List<String> types = Arrays.asList(query.getOrDefault("billChargeTypeCode", "").split(","));
        int pageNo = Integer.parseInt(query.getOrDefault("pageNo", "1"));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        JSONArray matching = new JSONArray();
        for (Object o : state.getJSONArray("bills")) {
            JSONObject bill = (JSONObject) o;
            if (types.contains(bill.getString("billChargeType")) && date(bill).equals(query.get("dailyBillDate"))) {
                JSONObject copy = new JSONObject(new HashMap<>(bill));
                copy.put("dailyBillDate", date(bill));
                matching.add(copy);
            }
        }
        JSONObject data = new JSONObject();
        int from = Math.min(matching.size(), (pageNo - 1) * pageSize);
        data.put("billChargeList", new JSONArray(matching.subList(from, Math.min(matching.size(), from + pageSize))));
        data.put("totalCount", matching.size());
        data.put("pageNo", pageNo);
        return data;
    }

    /** The day of an order or bill: its "day" is counted from today (0, or none: today; -1: yesterday). */
    private static String date(JSONObject item) {
        return LocalDate.now().plusDays(item.getIntValue("day")).toString();
    }

    private static JSONObject label(int day, int daySeq, int page) {
        JSONObject label = new JSONObject();
        label.put("day", day);
        label.put("day_seq", daySeq);
        label.put("page", page);
        label.put("setDay", true);
        label.put("setDay_seq", true);
        label.put("setPage", true);
        return label;
    }

    private static JSONObject reply(int code, String msg, JSONObject data) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    /** the token the cookie carries, or "" */
    private static String cookieToken(String cookie) {
        if (cookie != null) {
            for (String item : cookie.split(";")) {
                if (item.trim().startsWith("token=")) {
                    return item.trim().substring("token=".length());
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
