// Stand-in for the hotel's room-control gateway (lights, switches and thermostat of each room) that the
// in-room app reaches at roomControlsUrl: a socket.io 0.9 server (netty-socketio 1.6.x) that answers
// subscribe/getConfig with the room's configUpdate and applies each command to the room's state, pushing
// the change back as update; plain HTTP on the same port for the device registration (/auth_requests) and
// the web client page (/clients/grid/). Rooms, controls and their starting state come from a JSON data file.
package stubs.roomcontrols;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Start with {@link #start(File)}; {@link #url()} is the roomControlsUrl to hand to the app. What the
 * gateway received is in {@link #commands()}, {@link #subscriptions()} and {@link #registrations()}; the
 * current state of a room in {@link #state(String)}; the headers of each connection in {@link #handshakes()}.
 */
public class RoomControlsServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode data;
    private final int port;
    private final SocketIOServer server;
    private final List<JsonNode> commands = Collections.synchronizedList(new ArrayList<JsonNode>());
    private final List<String> subscriptions = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonNode> registrations = Collections.synchronizedList(new ArrayList<JsonNode>());
    private final List<Map<String, List<String>>> handshakes = Collections.synchronizedList(new ArrayList<Map<String, List<String>>>());

    private RoomControlsServer(File dataFile) throws IOException {
        data = (ObjectNode) mapper.readTree(dataFile);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true);
        config.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public void onEventException(Exception e, List<Object> args, SocketIOClient client) {
                e.printStackTrace();
            }

            @Override
            public boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
                e.printStackTrace();
                return false;
            }
        });
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                ch.pipeline().addBefore(WRONG_URL_HANDLER, "gatewayHttp", new HttpHandler());
                ch.pipeline().addAfter(HTTP_ENCODER, "connectionClose", new ConnectionCloseHeader());
            }
        });
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                handshakes.add(client.getHandshakeData().getHeaders());
            }
        });
        server.addEventListener("subscribe", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String room, AckRequest ack) {
                subscriptions.add(room);
                client.joinRoom(room);
                sendConfig(client, room);
                sendStatus(client, room);
            }
        });
        server.addEventListener("unsubscribe", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String room, AckRequest ack) {
                client.leaveRoom(room);
            }
        });
        server.addEventListener("getConfig", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String room, AckRequest ack) {
                sendConfig(client, room);
                sendStatus(client, room);
            }
        });
        server.addEventListener("command", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String command, AckRequest ack) throws Exception {
                JsonNode parsed = mapper.readTree(command);
                commands.add(parsed);
                apply(parsed);
            }
        });
    }

    public static RoomControlsServer start(File dataFile) throws IOException {
        RoomControlsServer gateway = new RoomControlsServer(dataFile);
        gateway.server.start();
        return gateway;
    }

    public static void main(String[] args) throws Exception {
        RoomControlsServer gateway = start(new File(args.length > 0 ? args[0] : "stubs/server/data/roomcontrols.json"));
        System.out.println("Room-control gateway stand-in at " + gateway.url());
    }

    /** The base URL of the gateway, as the settings' roomControlsUrl. */
    public String url() {
        return "http://localhost:" + port;
    }

    public void stop() {
        server.stop();
    }

    public List<JsonNode> commands() {
        synchronized (commands) {
            return new ArrayList<JsonNode>(commands);
        }
    }

    public List<String> subscriptions() {
        synchronized (subscriptions) {
            return new ArrayList<String>(subscriptions);
        }
    }

    /** The request headers of each connection's handshake (authToken, clientVersion, osSDKVersion, connectionGUID). */
    public List<Map<String, List<String>>> handshakes() {
        synchronized (handshakes) {
            return new ArrayList<Map<String, List<String>>>(handshakes);
        }
    }

    public List<JsonNode> registrations() {
        synchronized (registrations) {
            return new ArrayList<JsonNode>(registrations);
        }
    }

    /** A copy of the room's state: {"switches":{id:bool},"thermostat":{...}}. */
    public synchronized JsonNode state(String room) {
        ObjectNode config = room(room);
        return config == null ? null : config.get("state").deepCopy();
    }

    // ---------------------------------------------------------------- socket.io

    private synchronized ObjectNode room(String roomNumber) {
        for (JsonNode room : data.get("rooms")) {
            if (room.get("roomNumber").asText().equals(roomNumber)) {
                return (ObjectNode) room;
            }
        }
        return null;
    }

    private void sendConfig(SocketIOClient client, String roomNumber) {
        ObjectNode room = room(roomNumber);
        if (room == null) {
            return;
        }
        ObjectNode config;
        synchronized (this) {
            config = room.deepCopy();
        }
        config.remove("state");
        for (JsonNode view : config.get("views")) {
            for (JsonNode control : view.get("controls")) {
                ((ObjectNode) control).remove("sets");
            }
        }
        client.sendEvent("configUpdate", config);
    }

    /** The room's current switch states and thermostat status, as the updates a change would push. */
    private void sendStatus(SocketIOClient client, String roomNumber) {
        ObjectNode room = room(roomNumber);
        if (room == null) {
            return;
        }
        List<ObjectNode> updates = new ArrayList<ObjectNode>();
        synchronized (this) {
            Iterator<Map.Entry<String, JsonNode>> switches = room.get("state").get("switches").fields();
            while (switches.hasNext()) {
                Map.Entry<String, JsonNode> s = switches.next();
                updates.add(switchUpdate(s.getKey(), s.getValue().asBoolean()));
            }
            ObjectNode status = thermostatStatus(room);
            if (status != null) {
                updates.add(status);
            }
        }
        for (ObjectNode update : updates) {
            client.sendEvent("update", update);
        }
    }

    /** Applies one command ({roomID, viewID, controlID, commandType, value}) and pushes the change to the room. */
    private void apply(JsonNode command) {
        String roomNumber = command.path("roomID").asText();
        ObjectNode room = room(roomNumber);
        if (room == null) {
            return;
        }
        String type = command.path("commandType").asText();
        String controlId = command.path("controlID").asText();
        String value = command.path("value").asText();
        List<ObjectNode> updates = new ArrayList<ObjectNode>();
        // Commands here change only the in-memory JSON copy of the room read from the data file,
        // so no light, switch or thermostat is driven, unlike a real room-control gateway.
        synchronized (this) {
            ObjectNode switches = (ObjectNode) room.get("state").get("switches");
            ObjectNode thermostat = (ObjectNode) room.get("state").get("thermostat");
            if (type.equals("state")) {
                switches.put(controlId, value.equals("1"));
                updates.add(switchUpdate(controlId, value.equals("1")));
            } else if (type.equals("button")) {
                JsonNode sets = control(room, controlId).path("sets");
                Iterator<Map.Entry<String, JsonNode>> it = sets.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> s = it.next();
                    switches.put(s.getKey(), s.getValue().asBoolean());
                    updates.add(switchUpdate(s.getKey(), s.getValue().asBoolean()));
                }
            } else if (type.equals("thermTargetTemp")) {
                thermostat.put("targetTemp", Double.parseDouble(value.replace(',', '.')));
                updates.add(thermostatStatus(room));
            } else if (type.equals("thermFanMode")) {
                thermostat.put("fanSpeed", value);
                updates.add(thermostatStatus(room));
            } else if (type.equals("thermEnable")) {
                thermostat.put("userMode", value);
                updates.add(thermostatStatus(room));
            } else if (type.equals("thermTempScale")) {
                if (!value.equalsIgnoreCase(thermostat.get("tempScale").asText())) {
                    boolean toCelsius = value.equalsIgnoreCase("celsius");
                    thermostat.put("tempScale", toCelsius ? "celsius" : "fahrenheit");
                    thermostat.put("targetTemp", convert(thermostat.get("targetTemp").asDouble(), toCelsius));
                    thermostat.put("roomTemp", convert(thermostat.get("roomTemp").asDouble(), toCelsius));
                }
                updates.add(thermostatStatus(room));
            }
        }
        for (ObjectNode update : updates) {
            if (update != null) {
                server.getRoomOperations(roomNumber).sendEvent("update", update);
            }
        }
    }

    private static double convert(double degrees, boolean toCelsius) {
        // to the nearest half degree in Celsius, the nearest degree in Fahrenheit
        return toCelsius ? Math.round((degrees - 32) * 5 / 9 * 2) / 2.0 : Math.round(degrees * 9 / 5 + 32);
    }

    private static JsonNode control(ObjectNode room, String controlId) {
        for (JsonNode view : room.get("views")) {
            for (JsonNode control : view.get("controls")) {
                if (control.get("controlID").asText().equals(controlId)) {
                    return control;
                }
            }
        }
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    private ObjectNode switchUpdate(String controlId, boolean on) {
        ObjectNode update = mapper.createObjectNode();
        update.put("commandType", "state");
        update.put("controlID", controlId);
        update.put("value", on);
        return update;
    }

    /** The status update of the room's thermostat (null when the room has none): viewID is the thermostat's view. */
    private ObjectNode thermostatStatus(ObjectNode room) {
        JsonNode thermostat = room.get("state").get("thermostat");
        if (thermostat == null) {
            return null;
        }
        String viewId = null;
        for (JsonNode view : room.get("views")) {
            for (JsonNode control : view.get("controls")) {
                if (control.get("controlType").asText().equals("thermostat")) {
                    viewId = view.get("viewID").asText();
                }
            }
        }
        ObjectNode update = mapper.createObjectNode();
        update.put("commandType", "status");
        update.put("viewID", viewId);
        update.set("value", thermostat.deepCopy());
        return update;
    }

    // ---------------------------------------------------------------- HTTP

    /** Device registration and the web client page; everything else goes on to the socket.io handlers. */
    private class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            QueryStringDecoder query = new QueryStringDecoder(request.getUri());
            try {
                if (query.path().equals("/auth_requests")) {
                    JsonNode body = mapper.readTree(request.content().toString(StandardCharsets.UTF_8));
                    boolean known = body.hasNonNull("deviceID") && room(body.path("roomID").asText()) != null;
                    if (known) {
                        registrations.add(body);
                    }
                    respond(ctx, known ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST, "application/json",
                            known ? "{\"status\":\"pending\"}" : "{\"error\":\"unknown room or device\"}");
                } else if (query.path().equals("/clients/grid/")) {
                    respond(ctx, HttpResponseStatus.OK, "text/html; charset=utf-8", page(query.parameters()));
                } else {
                    respond(ctx, HttpResponseStatus.NOT_FOUND, "text/plain", "not found");
                }
            } finally {
                request.release();
            }
        }
    }

    /**
     * netty-socketio 1.6 closes the connection after each plain HTTP answer (the handshake too) while its
     * header says keep-alive; a client that trusts the header (AndroidAsync) would send its websocket
     * upgrade on the closed connection. The header is made to say what the server does.
     * It also records a handshake's session only after writing the answer, so that a quick client's upgrade
     * could find no session: each write and flush leaves one turn of the event loop later, after the record.
     */
    private static class ConnectionCloseHeader extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
            if (msg instanceof HttpResponse
                    && !HttpResponseStatus.SWITCHING_PROTOCOLS.equals(((HttpResponse) msg).getStatus())) {
                ((HttpResponse) msg).headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
            }
            ctx.executor().execute(() -> ctx.write(msg, promise));
        }

        @Override
        public void flush(final ChannelHandlerContext ctx) throws Exception {
            ctx.executor().execute(() -> ctx.flush());
        }
    }

    private String page(Map<String, List<String>> params) {
        String roomNumber = params.containsKey("room") ? params.get("room").get(0) : "";
        ObjectNode room = room(roomNumber);
        StringBuilder html = new StringBuilder("<html><body><h1>");
        html.append(room == null ? "Unknown room" : room.get("roomName").asText()).append("</h1>");
        if (room != null) {
            String lang = params.containsKey("lang") ? params.get("lang").get(0).toLowerCase() : "en";
            for (JsonNode view : room.get("views")) {
                html.append("<h2>").append(view.get("viewName").path(lang).asText()).append("</h2>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private static void respond(ChannelHandlerContext ctx, HttpResponseStatus status, String type, String body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, type);
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.content().readableBytes());
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
