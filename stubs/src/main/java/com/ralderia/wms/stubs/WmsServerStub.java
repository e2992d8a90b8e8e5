/*
 * STAND-IN, not part of the client: a plain replacement for the WMS server (its REST API and its
 * update socket) and for the label print service, which can't be had here. It serves every call
 * that net/API declares from an in-memory store of JSON objects per model type, reading the routes
 * from API's own Retrofit annotations and return types. Nothing is computed: actions only answer OK.
 * A server holds one object under one id whatever type it is read as: a save also brings its fields
 * into the object of that id held under a subclass or superclass of its model (see save).
 * A scalar or a list of codes is read from the store: a next code or number is one more than the
 * objects of its type held, "exists" is whether one is held (see scalar).
 * Sign-in checks its own user file (stubs/users.json); prints are written as JSON files.
 *
 * Start: WmsServerStub port=8080 sslport=8443 printdir=prints users=stubs/users.json keystore=stubs/localhost.p12
 * and run the client with settings=stubs/settings.json, trusting the keystore as its trust store.
 */
package com.ralderia.wms.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.UpdateVersion;
import com.ralderia.wms.wmsclient.config.Version;
import com.ralderia.wms.wmsclient.net.API;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.RequestBody;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketListener;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class WmsServerStub extends HttpHandler {

    /**
     * The paths of the Settings defaults "server" and "socket_server", of the print service (as
     * SettingsController builds print_server) and of update_url.
     */
    public static final String API_BASE = "/api/";
    public static final String PRINT_BASE = "/pls/api/v0/";
    public static final String UPDATE_PATH = "/version";
    public static final String SOCKET_PATH = "/wms/api/v0/updatesocket";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static class Route {
        String verb;
        String path;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        Method method;
    }

    private final ObjectMapper om = new ObjectMapper();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Map<String, JsonNode>> store = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final JsonNode users;
    private final Path printDir;
    private int printCount;
    private HttpServer server;
    private NetworkListener tls;

    /**
     * The update socket: every non-empty text (an object name sent after a save) goes on to every
     * connected client, the sender too: a list screen refreshes only when that message comes back.
     * The empty texts are the clients' pings.
     */
    private final WebSocketApplication updateSocket = new WebSocketApplication() {
        // The default socket needs Grizzly's servlet module, which this server has no use for.
        @Override
        public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
            return new SimpleWebSocket(handler, listeners);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (text.isEmpty()) {
                return;
            }
            for (WebSocket client : getWebSockets()) {
                client.send(text);
            }
        }
    };

    public WmsServerStub(Path usersFile, Path printDir) throws IOException {
        this.users = om.readTree(usersFile.toFile());
        this.printDir = Files.createDirectories(printDir);
        printCount = printDir.toFile().list().length;
        for (Method m : API.class.getMethods()) {
            Route r = new Route();
            r.method = m;
            if (m.isAnnotationPresent(GET.class)) {
                r.verb = "GET";
                r.path = m.getAnnotation(GET.class).value();
            } else if (m.isAnnotationPresent(POST.class)) {
                r.verb = "POST";
                r.path = m.getAnnotation(POST.class).value();
            } else if (m.isAnnotationPresent(DELETE.class)) {
                r.verb = "DELETE";
                r.path = m.getAnnotation(DELETE.class).value();
            }
            // Calls by a full @Url have no route here; the version check has UPDATE_PATH.
            if (r.path == null || r.path.isEmpty()) {
                continue;
            }
            // "{name}" matches one path segment; "." is the base path itself.
            StringBuilder regex = new StringBuilder();
            Matcher v = Pattern.compile("\\{(\\w+)}").matcher(r.path);
            int last = 0;
            while (v.find()) {
                regex.append(Pattern.quote(r.path.substring(last, v.start()))).append("([^/]+)");
                r.names.add(v.group(1));
                last = v.end();
            }
            regex.append(Pattern.quote(r.path.substring(last)));
            r.pattern = Pattern.compile(r.path.equals(API.CHECK_AUTH_PATH) ? "" : regex.toString());
            routes.add(r);
        }
        // A literal path such as "product/unit" goes before the template "product/{prodid}".
        routes.sort(Comparator.comparingInt(r -> r.names.size()));
        InputStream is = API.class.getResourceAsStream("/metadata/modelmetadata_.json");
        if (is != null) {
            for (JsonNode md : om.readTree(is)) {
                save(ModelMetaData.class.getSimpleName(), md);
            }
            is.close();
        }
    }

    /**
     * Listens on 127.0.0.1 only: plain HTTP on port, TLS on sslPort (the client's update socket
     * speaks TLS alone). Port 0 takes a free port. The keystore is made with the JDK's keytool when
     * it is missing; its self-signed certificate for localhost and 127.0.0.1 is what the client
     * trusts, as javax.net.ssl.trustStore. Returns the HTTP port.
     */
    public int start(int port, int sslPort, Path keystore) throws IOException, InterruptedException {
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        SSLContextConfigurator ssl = new SSLContextConfigurator(false);
        ssl.setKeyStoreFile(keystore.toString());
        ssl.setKeyStorePass(KEYSTORE_PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        server = new HttpServer();
        NetworkListener http = new NetworkListener("wms-stub", "127.0.0.1", port);
        tls = new NetworkListener("wms-stub-tls", "127.0.0.1", sslPort);
        tls.setSecure(true);
        tls.setSSLEngineConfig(new SSLEngineConfigurator(ssl.createSSLContext(true), false, false, false));
        for (NetworkListener listener : List.of(http, tls)) {
            listener.registerAddOn(new WebSocketAddOn());
            server.addListener(listener);
        }
        server.getServerConfiguration().addHttpHandler(this, "/");
        WebSocketEngine.getEngine().register(SOCKET_PATH, "/", updateSocket);
        server.start();
        return http.getPort();
    }

    public int getSslPort() {
        return tls.getPort();
    }

    public void stop() {
        WebSocketEngine.getEngine().unregister(updateSocket);
        server.shutdownNow();
    }

    @Override
    public synchronized void service(Request req, Response resp) throws Exception {
        String uri = req.getDecodedRequestURI();
        String verb = req.getMethod().getMethodString();
        if (uri.equals(UPDATE_PATH)) {
            // The running client counts as current.
            send(resp, 200, node(UpdateVersion.class, "version", Version.version));
            return;
        }
        String base = uri.startsWith(PRINT_BASE) ? PRINT_BASE : API_BASE;
        if (uri.startsWith(base)) {
            String rel = uri.substring(base.length());
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(rel);
                // The print base serves the print paths alone.
                if (r.verb.equals(verb) && m.matches() && (base.equals(API_BASE) || isPrint(r.path))) {
                    Map<String, String> vars = new LinkedHashMap<>();
                    for (int i = 0; i < r.names.size(); i++) {
                        vars.put(r.names.get(i), m.group(i + 1));
                    }
                    answer(r, vars, req, resp);
                    return;
                }
            }
        }
        send(resp, 404, serverResponse(404, "error.notfound", null));
    }

    private void answer(Route r, Map<String, String> vars, Request req, Response resp) throws IOException {
        Type result = ((ParameterizedType) r.method.getGenericReturnType()).getActualTypeArguments()[0];
        Class<?> raw = rawClass(result);
        Type arg = result instanceof ParameterizedType ? ((ParameterizedType) result).getActualTypeArguments()[0] : null;
        Type bodyType = null;
        for (int i = 0; i < r.method.getParameterCount(); i++) {
            for (Annotation a : r.method.getParameterAnnotations()[i]) {
                if (a instanceof Body) {
                    bodyType = r.method.getGenericParameterTypes()[i];
                }
            }
        }
        JsonNode body = bodyType == null || bodyType == RequestBody.class ? null : om.readTree(req.getInputStream());
        // The value that names the object: the first id in the path, else its first value.
        String id = vars.isEmpty() ? null : vars.values().iterator().next();
        for (String value : vars.values()) {
            if (value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
                id = value;
                break;
            }
        }

        if (r.path.equals(API.AUTH_PATH)) {
            login(req.getParameter("username"), req.getParameter("password"), resp);
        } else if (r.path.equals(API.CHECK_AUTH_PATH)) {
            send(resp, sessions.contains(sessionId(req.getHeader("Cookie"))) ? 200 : 401, null);
        } else if (isPrint(r.path)) {
            print(r.method.getName(), vars, body, resp);
        } else if (raw.getName().startsWith("java.lang.") || raw == List.class && arg == String.class) {
            Object value = scalar(r.path, id, vars);
            send(resp, 200, value == null ? null : om.valueToTree(value));
        } else if (raw == FilteredTableResponse.class) {
            List<JsonNode> all = new ArrayList<>(table(typeName(rawClass(arg))).values());
            int start = body.path(name(FilteredTableRequest.class, "start")).asInt(0);
            int count = body.path(name(FilteredTableRequest.class, "count")).asInt(0);
            ArrayNode rows = om.createArrayNode();
            // A request without a count gets every row from start on.
            for (int i = start; i < all.size() && (count <= 0 || i < start + count); i++) {
                rows.add(all.get(i));
            }
            send(resp, 200, node(FilteredTableResponse.class, "rows", rows, "fullCount", all.size(), "start", start));
        } else if (raw == List.class) {
            send(resp, 200, om.valueToTree(table(typeName(rawClass(arg))).values()));
        } else if (r.verb.equals("DELETE")) {
            for (Map<String, JsonNode> table : store.values()) {
                table.remove(id);
            }
            send(resp, 200, serverResponse(200, null, null));
        } else if (raw == ServerResponse.class) {
            if (r.path.equals(API.SESSIONS_DESTROY)) {
                sessions.remove(vars.get("sessionid"));
            }
            String saved = null;
            Class<?> model = bodyType == null ? null : rawClass(bodyType);
            if (model == List.class) {
                for (JsonNode item : body) {
                    saved = save(typeName(rawClass(((ParameterizedType) bodyType).getActualTypeArguments()[0])), item);
                }
            } else if (model != null && model != RequestBody.class) {
                saved = save(typeName(model), body);
            }
            send(resp, 200, serverResponse(200, null, arg == Void.class ? null : saved));
        } else if (raw.getName().startsWith("com.ralderia.wms.") && id != null) {
            JsonNode found = table(typeName(raw)).get(id);
            // Else the object of that type that holds the value, e.g. a saved filter its model
            // metadata's id, or a product its article.
            for (JsonNode o : table(typeName(raw)).values()) {
                for (JsonNode field : o) {
                    if (found == null && id.equals(field.asText())) {
                        found = o;
                    }
                }
            }
            boolean known = false;
            for (Map<String, JsonNode> table : store.values()) {
                known |= table.containsKey(id);
            }
            // An id of another stored object that nothing refers to yet answers empty (null).
            if (found != null || known) {
                send(resp, 200, found);
            } else {
                send(resp, 404, serverResponse(404, "error.notfound", null));
            }
        } else {
            // Raw bodies and models asked by no path value: nothing is computed, the answer is empty.
            send(resp, 200, null);
        }
    }

    /**
     * A scalar or a list of codes, from the store: a next code or number is one more than the
     * objects of its type held ({length} such codes, one after another, for the list), "exists" is
     * whether one is held, an invoice allows correction when it is held, no order needs an
     * additional gathering, and a product's packing weight is that of its packing number 1, else 0.
     * The rest (the 1C report resend, whose caller reads no reply) answer empty.
     */
    private Object scalar(String path, String id, Map<String, String> vars) throws IOException {
        switch (path) {
            case API.ENTITY_NEXT_CODE_PATH:
                return String.valueOf(table(Entity.class.getSimpleName()).size() + 1);
            case API.ENTITY_NEXT_CODE_LIST_PATH:
                List<String> codes = new ArrayList<>();
                int held = table(Entity.class.getSimpleName()).size();
                for (int i = 1; i <= Integer.parseInt(vars.get("length")); i++) {
                    codes.add(String.valueOf(held + i));
                }
                return codes;
            case API.SPTYPE_NEXT_CODE_PATH:
                return String.valueOf(table(SPType.class.getSimpleName()).size() + 1);
            case API.INVENTORY_NEXT_CODE_PATH:
                String inventoryCode = name(DocOrder.class, "inventoryCode");
                return String.valueOf(table(DocOrder.class.getSimpleName()).values().stream().filter(o -> o.hasNonNull(inventoryCode)).count() + 1);
            case API.PACKING_TYPE_NEXTNUMBER_PATH:
                return table(PackingType.class.getSimpleName()).size() + 1;
            case API.SALEPOINTSEXISTS_PATH:
                return !table(SalePoint.class.getSimpleName()).isEmpty();
            case API.RETAILWAREHOUSESEXISTS_PATH:
                return !table(RetailWarehouse.class.getSimpleName()).isEmpty();
            case API.DOCORDER_INVOICE_ALLOWCORRECTION_PATH:
                return table(DocOrderInvoice.class.getSimpleName()).containsKey(id);
            case API.DOCORDER_NEEDANDALLOWADDGATHERING_PATH:
                return false;
            case API.PRODUCT_PACKING_WEIGHT_PATH:
                JsonNode product = table(Product.class.getSimpleName()).get(id);
                Double weight = product == null ? null : om.treeToValue(product, Product.class).getWeightForOneProduct();
                return weight == null ? 0.0 : weight;
            default:
                return null;
        }
    }

    /**
     * Checks the user file; a match gets a session cookie, and that user's employee is stored
     * with every permission on every model of the metadata.
     */
    private void login(String username, String password, Response resp) throws IOException {
        for (JsonNode u : users) {
            JsonNode user = u.get("user");
            if (username != null && username.equals(user.path(name(User.class, "login")).asText())
                    && u.path("password").asText().equals(password)) {
                ArrayNode permissions = om.createArrayNode();
                ObjectNode rights = node(EmployeePermissions.class, "read", true, "write", true, "delete", true, "select", true);
                String metadataName = name(EmployeePermissions.class, "metadataName");
                String modelName = name(ModelMetaData.class, "modelName");
                for (JsonNode md : table(ModelMetaData.class.getSimpleName()).values()) {
                    permissions.add(rights.deepCopy().put(metadataName, md.path(modelName).asText()));
                }
                ObjectNode employee = u.get("employee").deepCopy();
                employee.set(name(Employee.class, "permissions"), permissions);
                employee.set(name(Employee.class, "user"), user);
                save(Employee.class.getSimpleName(), employee);
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                resp.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                send(resp, 200, serverResponse(200, null, user));
                return;
            }
        }
        send(resp, 401, serverResponse(401, "error.login.failed", null));
    }

    /**
     * Writes each label of a list, or the request of a document, as one JSON file in printDir.
     * A document answers with that same JSON.
     */
    private void print(String name, Map<String, String> vars, JsonNode body, Response resp) throws IOException {
        List<JsonNode> docs = new ArrayList<>();
        if (body == null) {
            ObjectNode doc = om.valueToTree(vars);
            doc.put("document", name);
            docs.add(doc);
        } else if (body.isArray()) {
            body.forEach(docs::add);
        } else {
            docs.add(body);
        }
        for (JsonNode doc : docs) {
            Files.write(printDir.resolve(String.format("%05d-%s.json", ++printCount, name)), om.writeValueAsBytes(doc));
        }
        send(resp, 200, body == null ? docs.get(0) : null);
    }

    private boolean isPrint(String path) {
        return path.startsWith("print/") || path.startsWith("label/");
    }

    private String save(String type, JsonNode object) {
        // A model without an id property (a binding, a report row) is kept under a new key alone.
        JsonNode given = object.path("id");
        String id = given.isTextual() || given.isNumber() ? given.asText() : UUID.randomUUID().toString();
        if (object.has("id") && !given.isNumber()) {
            ((ObjectNode) object).put("id", id);
        }
        table(type).put(id, object);
        // One object under one id, whatever type it is read as: the object of that id held under a
        // subclass or superclass of the model takes the saved fields that its class has; its own stay.
        Class<?> model = modelClass(type);
        for (Map.Entry<String, Map<String, JsonNode>> t : store.entrySet()) {
            Class<?> other = model == null ? null : modelClass(t.getKey());
            JsonNode held = t.getValue().get(id);
            if (other != null && other != model && held instanceof ObjectNode
                    && (other.isAssignableFrom(model) || model.isAssignableFrom(other))) {
                for (BeanPropertyDefinition p : om.getSerializationConfig().introspect(om.constructType(other)).findProperties()) {
                    if (object.has(p.getName())) {
                        ((ObjectNode) held).set(p.getName(), object.get(p.getName()));
                    }
                }
            }
        }
        return id;
    }

    private static Class<?> modelClass(String type) {
        try {
            return Class.forName(Entity.class.getPackageName() + "." + type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Map<String, JsonNode> table(String type) {
        return store.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /**
     * The client's own subclass of a model (ClientStoragePlace) shares the model's store.
     */
    private static String typeName(Class<?> type) {
        Class<?> parent = type.getSuperclass();
        if (parent != null && type.getSimpleName().equals("Client" + parent.getSimpleName())) {
            return parent.getSimpleName();
        }
        return type.getSimpleName();
    }

    private static Class<?> rawClass(Type type) {
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    private static String sessionId(String cookie) {
        if (cookie == null || !cookie.contains("JSESSIONID=")) {
            return null;
        }
        return cookie.substring(cookie.indexOf("JSESSIONID=") + 11).split(";")[0].trim();
    }

    /**
     * The JSON name that the model class gives its property, e.g. "message_key" for messageKey.
     */
    private String name(Class<?> type, String property) {
        for (BeanPropertyDefinition p : om.getSerializationConfig().introspect(om.constructType(type)).findProperties()) {
            if (p.getInternalName().equals(property)) {
                return p.getName();
            }
        }
        return property;
    }

    /**
     * A JSON object of the model class from pairs of property and value.
     */
    private ObjectNode node(Class<?> type, Object... pairs) {
        ObjectNode n = om.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                n.set(name(type, (String) pairs[i]), om.valueToTree(pairs[i + 1]));
            }
        }
        return n;
    }

    private ObjectNode serverResponse(int status, String messageKey, Object data) {
        return node(ServerResponse.class, "status", status, "messageKey", messageKey, "data", data);
    }

    private void send(Response resp, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : om.writeValueAsBytes(body);
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>(Map.of("port", "8080", "sslport", "8443", "printdir", "prints",
                "users", "stubs/users.json", "keystore", "stubs/localhost.p12"));
        for (String a : args) {
            params.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        WmsServerStub stub = new WmsServerStub(Path.of(params.get("users")), Path.of(params.get("printdir")));
        int port = stub.start(Integer.parseInt(params.get("port")), Integer.parseInt(params.get("sslport")), Path.of(params.get("keystore")));
        System.out.println("WMS server stand-in on http://127.0.0.1:" + port + API_BASE + " and wss://127.0.0.1:"
                + stub.getSslPort() + SOCKET_PATH + ", prints in " + params.get("printdir"));
        Thread.currentThread().join();
    }
}
