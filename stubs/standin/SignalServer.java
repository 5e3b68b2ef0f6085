// Stand-in for the socket.io signalling server behind loadBalancerUrl, which is not on this
// machine: a small replacement on the served socket.io server (io.socket:socket.io-server over
// engine.io-server and Jetty 9.4, polling and websocket) on 127.0.0.1. On connect it sends the
// stunservers and turnservers lists; join(room) is acknowledged with the room's clients and
// their media flags; message is relayed to its "to" with "from" added; a client that leaves
// (disconnects) is announced to the rest of its room with remove. Rooms are kept in memory.
package standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignalServer {
    private final EngineIoServer engineIoServer = new EngineIoServer();
    private final Server jetty = new Server();
    // Connected sockets by id
    private final Map<String, SocketIoSocket> sockets = new HashMap<>();
    // Room name -> (client id -> its media flags)
    private final Map<String, Map<String, JSONObject>> rooms = new HashMap<>();
    // Client id -> the room it joined
    private final Map<String, String> roomOf = new HashMap<>();

    public SignalServer() {
        SocketIoServer socketIoServer = new SocketIoServer(engineIoServer);
        socketIoServer.namespace("/").on("connection", args -> onConnection((SocketIoSocket) args[0]));
    }

    public void start() throws Exception {
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Long polling, the client's first transport
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIoServer.handleRequest(request, response);
            }
        }), "/socket.io/*");
        // The upgrade to websocket
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, configuration) ->
                configuration.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engineIoServer)));
        WebSocketUpgradeFilter.configure(context);

        jetty.setHandler(context);
        jetty.start();
    }

    /** The load balancer URL, for SERVER_MODE_WEBRTCLB_URL: "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        engineIoServer.shutdown();
        jetty.stop();
    }

    private void onConnection(SocketIoSocket socket) {
        synchronized (this) {
            sockets.put(socket.getId(), socket);
        }
        socket.on("join", args -> join(socket, args));
        socket.on("message", args -> message(socket, args));
        socket.on("disconnect", args -> leave(socket));

        // The shapes FTWebRTC.addServer reads: entries with a "url", or "urls" with credentials
        socket.send("stunservers", new JSONArray().put(json("url", "stun:127.0.0.1:3478")));
        socket.send("turnservers", new JSONArray().put(json("urls", new JSONArray().put("turn:127.0.0.1:3478"),
                "username", "standin", "credential", "standin")));
    }

    // join(room, ack): ack(null, {clients: {id: {video, audio, screen}}}) lists the clients already
    // in the room, as FTSimpleWebRTC.joinRoomInternal reads it
    private void join(SocketIoSocket socket, Object[] args) {
        String room = (String) args[0];
        JSONObject clients = new JSONObject();
        synchronized (this) {
            Map<String, JSONObject> members = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
            for (Map.Entry<String, JSONObject> member : members.entrySet()) {
                put(clients, member.getKey(), member.getValue());
            }
            members.put(socket.getId(), json("video", true, "audio", false, "screen", false));
            roomOf.put(socket.getId(), room);
        }
        if (args[args.length - 1] instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback) {
            ((SocketIoSocket.ReceivedByLocalAcknowledgementCallback) args[args.length - 1])
                    .sendAcknowledgement(JSONObject.NULL, json("clients", clients));
        }
    }

    // message: relayed to details.to with details.from set to the sender
    private void message(SocketIoSocket socket, Object[] args) {
        if (args.length == 0 || !(args[0] instanceof JSONObject)) {
            return;
        }
        JSONObject details = (JSONObject) args[0];
        SocketIoSocket to;
        synchronized (this) {
            to = sockets.get(details.optString("to"));
        }
        if (to != null) {
            to.send("message", put(details, "from", socket.getId()));
        }
    }

    // A client gone: the others in its room get remove {id}; FTSimpleWebRTC takes type "video"
    // when none is given
    private void leave(SocketIoSocket socket) {
        String id = socket.getId();
        List<SocketIoSocket> others = new ArrayList<>();
        synchronized (this) {
            sockets.remove(id);
            String room = roomOf.remove(id);
            if (room == null) {
                return;
            }
            rooms.get(room).remove(id);
            for (String other : rooms.get(room).keySet()) {
                others.add(sockets.get(other));
            }
        }
        for (SocketIoSocket other : others) {
            other.send("remove", json("id", id));
        }
    }

    // A new object from key, value pairs
    private static JSONObject json(Object... keyValues) {
        return put(new JSONObject(), keyValues);
    }

    // The object with the key, value pairs put in
    private static JSONObject put(JSONObject object, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                object.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
