// Stand-in for the prices web service that RequestInfoAsyncTask asks, which can't be reached here.
// Run as it is: java stubs/prices/PricesServer.java PORT. It serves GET /prod/producto from
// stubs/prices/precios.txt: the product and the shops that price it, nearest to lat, lng first.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class PricesServer {

    static final Map<String, String[]> rows = new HashMap<>();
    static final List<String[]> prices = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/prices/precios.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("$")) prices.add(f);
            else rows.put(f[0] + f[1], f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/prod/producto", PricesServer::answer);
        server.start();
        System.out.println("Prices service on port " + args[0]);
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // Errors go in the JSON's status; HTTP's is always 200.
        byte[] body = product(params).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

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
        String[] product = rows.get("P" + id);
        if (product == null) return "{\"status\":200,\"producto\":{\"msg\":\"Producto no encontrado\"}}";
        List<Map.Entry<Double, String>> found = new ArrayList<>();
        for (String[] p : prices) {
            if (!p[1].equals(id)) continue;
            String[] s = rows.get("S" + p[2]);
            double km = distance(lat, lng, Double.parseDouble(s[5]), Double.parseDouble(s[6]));
            found.add(Map.entry(km, "{\"banderaDescripcion\":" + q(s[2]) + ",\"direccion\":" + q(s[3])
                    + ",\"localidad\":" + q(s[4]) + ",\"distanciaNumero\":" + Math.round(km)
                    + ",\"preciosProducto\":{\"precioLista\":" + q(p[3])
                    + ",\"promo1\":{\"descripcion\":" + q(p[4]) + ",\"precio\":" + q(p[5])
                    + "},\"promo2\":{\"descripcion\":" + q(p[6]) + ",\"precio\":" + q(p[7]) + "}}}"));
        }
        found.sort(Map.Entry.comparingByKey());
        List<String> branches = found.stream().map(Map.Entry::getValue).toList();
        return "{\"status\":200,\"producto\":{\"id\":" + q(id) + ",\"nombre\":" + q(product[2])
                + ",\"marca\":" + q(product[3]) + "},\"sucursales\":[" + String.join(",", branches) + "]}";
    }

    static String error(String description) {
        return "{\"status\":400,\"errorDescription\":" + q(description) + "}";
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
