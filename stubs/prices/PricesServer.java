// Stand-in for the prices web service that RequestInfoAsyncTask asks, which can't be reached here.
// Run as it is: java stubs/prices/PricesServer.java PORT [DATA_FILE]; it serves
// GET /prod/producto?id_producto=...&lat=...&lng=... from precios.txt beside it: the product and
// the shops that price it, nearest first, in the JSON that the app's Result reads.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class PricesServer {

    static final Map<String, String[]> products = new HashMap<>();
    static final Map<String, String[]> shops = new HashMap<>();
    static final List<String[]> prices = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/prices/precios.txt"))) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "P" -> products.put(f[1], f);
                case "S" -> shops.put(f[1], f);
                case "$" -> prices.add(f);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/prod/producto", PricesServer::answer);
        server.start();
        System.out.println("Prices service on port " + args[0]);
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        byte[] body = product(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** The JSON answer; the service reports errors in its status field, not in HTTP's. */
    static String product(Map<String, String> params) {
        String id = params.get("id_producto");
        double lat, lng;
        if (id == null || !id.matches("\\d+")) return error("id_producto debe ser un código numérico");
        try {
            lat = Double.parseDouble(params.get("lat"));
            lng = Double.parseDouble(params.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            return error("lat y lng deben ser números");
        }
        String[] product = products.get(id);
        if (product == null) return "{\"status\":200,\"producto\":{\"msg\":\"Producto no encontrado\"},\"sucursales\":[]}";
        List<Map.Entry<Double, String>> found = new ArrayList<>();
        for (String[] p : prices) {
            if (!p[1].equals(id)) continue;
            String[] s = shops.get(p[2]);
            double km = distance(lat, lng, Double.parseDouble(s[5]), Double.parseDouble(s[6]));
            found.add(Map.entry(km, "{\"banderaDescripcion\":" + q(s[2]) + ",\"direccion\":" + q(s[3])
                    + ",\"localidad\":" + q(s[4]) + ",\"distanciaNumero\":" + Math.round(km)
                    + ",\"preciosProducto\":{\"precioLista\":" + q(p[3])
                    + ",\"promo1\":{\"descripcion\":" + q(p[4]) + ",\"precio\":" + q(p[5])
                    + "},\"promo2\":{\"descripcion\":" + q(p[6]) + ",\"precio\":" + q(p[7]) + "}}}"));
        }
        found.sort(Map.Entry.comparingByKey());
        StringJoiner branches = new StringJoiner(",", "[", "]");
        found.forEach(e -> branches.add(e.getValue()));
        return "{\"status\":200,\"total\":" + found.size() + ",\"producto\":{\"id\":" + q(id)
                + ",\"nombre\":" + q(product[2]) + ",\"marca\":" + q(product[3]) + "},\"sucursales\":" + branches + "}";
    }

    static String error(String description) {
        return "{\"status\":400,\"errorDescription\":" + q(description) + "}";
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
