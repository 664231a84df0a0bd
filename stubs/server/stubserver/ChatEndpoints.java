/*
 * Part of the app's server stand-in (see AppServer): the chat between the company's advocates.
 * GET chat/chat?action=... (inbox, groups, users, new conversations and groups, messages, image upload) and the
 * chat socket at "socket", which stores each message sent on it and relays it to the connected members of its
 * conversation. Conversations (table "chat_conversations": type 1 = group, 2 = two users; "members" = user ids),
 * messages ("chat_messages") and uploaded images ("chat_images") are kept in memory. Also POST
 * api/twilio/accessToken: a chat access token for the advocate ("chat_tokens").
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

class ChatEndpoints {
    static final String CONVERSATIONS = "chat_conversations";
    static final String MESSAGES = "chat_messages";
    static final String IMAGES = "chat_images";

    private AppServer server;
    /** The open chat sockets and the user each belongs to (known from its URL or from the first message it sends). */
    private final Map<WebSocket, String> sockets = new LinkedHashMap<>();

    void register(AppServer server) {
        this.server = server;
        server.route("chat/chat", this::chat);
        server.serveFiles("chat/images", IMAGES);
        server.openRoute("socket", this::socket);
        server.route("api/twilio/accessToken", this::accessToken);
    }

    private MockResponse chat(Request request) {
        switch (request.param("action")) {
            case "getInbox": return inbox(request);
            case "groupList": return groupList(request);
            case "userList": return userList(request);
            case "createUserConv": return createUserConversation(request);
            case "createGroup": return createGroup(request);
            case "addUserInGroup": return addUsersInGroup(request);
            case "getMessages": return messages(request);
            case "uploadImage": return uploadImage(request);
            default: return error("Unknown action");
        }
    }

    // ---------- answers of the chat service: {success:"success", result} or {error} ----------

    private MockResponse success(JsonElement result) {
        JsonObject body = new JsonObject();
        body.addProperty("success", "success");
        if (result != null) body.add("result", result);
        return server.json(200, body);
    }

    private MockResponse error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", "0");
        body.addProperty("error", message);
        return server.json(200, body);
    }

    // ---------- data ----------

    private JsonObject advocate(String userId) {
        for (JsonObject a : server.table("advocates").values())
            if (a.get("user_id").getAsString().equals(userId)) return a;
        return null;
    }

    private static String name(JsonObject advocate) {
        return advocate.get("firstname").getAsString() + " " + advocate.get("lastname").getAsString();
    }

    private static String icon(JsonObject advocate) {
        return advocate.has("logo") ? advocate.get("logo").getAsString() : "";
    }

    private static List<String> members(JsonObject conversation) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : conversation.getAsJsonArray("members")) ids.add(id.getAsString());
        return ids;
    }

    private static boolean isMember(JsonObject conversation, String userId) {
        return members(conversation).contains(userId);
    }

    private List<JsonObject> messagesOf(String conversationId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : server.table(MESSAGES).values())
            if (m.get("conv_id").getAsString().equals(conversationId)) list.add(m);
        return list;
    }

    private JsonObject newConversation(int type, String name, String... memberIds) {
        JsonObject conversation = new JsonObject();
        conversation.addProperty("type", type);
        conversation.addProperty("grp_name", name);
        conversation.addProperty("hidefromchat", "1");
        conversation.addProperty("created", System.currentTimeMillis());
        JsonArray members = new JsonArray();
        for (String id : memberIds) members.add(id);
        conversation.add("members", members);
        conversation.add("read", new JsonObject());
        server.insert(CONVERSATIONS, conversation);
        return conversation;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(millis));
    }

    private static String date(long millis) {
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(millis));
    }

    // ---------- actions ----------

    /** getInbox&user_id: the user's conversations, the latest first, with the last message and the unread count. */
    private MockResponse inbox(Request request) {
        String userId = request.param("user_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : server.table(CONVERSATIONS).values()) {
            if (!isMember(c, userId)) continue;
            String id = c.get("id").getAsString();
            List<JsonObject> messages = messagesOf(id);
            JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            int read = c.getAsJsonObject("read").has(userId) ? c.getAsJsonObject("read").get(userId).getAsInt() : 0;
            int unread = 0;
            for (int i = read; i < messages.size(); i++)
                if (!messages.get(i).get("user_id").getAsString().equals(userId)) unread++;
            int type = c.get("type").getAsInt();
            JsonObject row = new JsonObject();
            row.addProperty("c_id", id);
            row.addProperty("conv_id", id);
            row.addProperty("chat_type", type);
            row.addProperty("active_flag", "1");
            row.addProperty("hidefromchat", c.get("hidefromchat").getAsString());
            long at = last != null ? last.get("at").getAsLong() : c.get("created").getAsLong();
            row.addProperty("at", at);
            row.addProperty("created", time(at));
            row.addProperty("crt_date", date(at));
            row.addProperty("time", time(at));
            row.addProperty("message", last != null ? last.get("message").getAsString() : "");
            row.addProperty("type", last != null ? last.get("type").getAsString() : "text");
            row.addProperty("msg_id", last != null ? last.get("id").getAsString() : "");
            row.addProperty("unreadCounter", String.valueOf(unread));
            if (type == 1) {
                row.addProperty("grp_id", id);
                row.addProperty("grp_name", c.get("grp_name").getAsString());
                row.addProperty("title", c.get("grp_name").getAsString());
                row.addProperty("icon", "");
                row.addProperty("user_id", "");
                row.addProperty("userId", "");
                row.addProperty("username", "");
                row.addProperty("email", "");
            } else {
                String otherId = "";
                for (String m : members(c)) if (!m.equals(userId)) otherId = m;
                JsonObject other = advocate(otherId);
                row.addProperty("grp_id", "");
                row.addProperty("grp_name", other != null ? name(other) : "");
                row.addProperty("title", other != null ? name(other) : "");
                row.addProperty("icon", other != null ? icon(other) : "");
                row.addProperty("user_id", otherId);
                row.addProperty("userId", otherId);
                row.addProperty("username", other != null ? name(other) : "");
                row.addProperty("email", other != null ? other.get("email").getAsString() : "");
            }
            rows.add(row);
        }
        rows.sort((a, b) -> Long.compare(b.get("at").getAsLong(), a.get("at").getAsLong()));
        return success(AppServer.array(rows));
    }

    /** groupList&user_id: the groups the user is a member of. */
    private MockResponse groupList(Request request) {
        String userId = request.param("user_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : server.table(CONVERSATIONS).values()) {
            if (c.get("type").getAsInt() != 1 || !isMember(c, userId)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("c_id", c.get("id").getAsString());
            row.addProperty("grp_id", c.get("id").getAsString());
            row.addProperty("grp_name", c.get("grp_name").getAsString());
            row.addProperty("icon", "");
            row.addProperty("ids", String.join(",", members(c)));
            rows.add(row);
        }
        return success(AppServer.array(rows));
    }

    /** userList&user_id&role_id&conv_id: the other advocates of the user's company; those in the conversation selected. */
    private MockResponse userList(Request request) {
        JsonObject user = advocate(request.param("user_id"));
        if (user == null) return error("Unknown user");
        JsonObject conversation = server.table(CONVERSATIONS).get(request.param("conv_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : server.table("advocates").values()) {
            String id = a.get("user_id").getAsString();
            if (id.equals(request.param("user_id")) || !a.get("company_code").equals(user.get("company_code"))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("user_id", id);
            row.addProperty("firstname", a.get("firstname").getAsString());
            row.addProperty("lastname", a.get("lastname").getAsString());
            row.addProperty("icon", icon(a));
            row.addProperty("role_name", "Advocate");
            row.addProperty("is_selected", conversation != null && isMember(conversation, id) ? 1 : 0);
            rows.add(row);
        }
        return success(AppServer.array(rows));
    }

    /** createUserConv&log_user_id&user_id: the conversation of the two users, made when they have none yet. */
    private MockResponse createUserConversation(Request request) {
        String me = request.param("log_user_id"), other = request.param("user_id");
        if (advocate(me) == null || advocate(other) == null || me.equals(other)) return error("Unknown user");
        JsonObject conversation = null;
        for (JsonObject c : server.table(CONVERSATIONS).values())
            if (c.get("type").getAsInt() == 2 && isMember(c, me) && isMember(c, other)) conversation = c;
        if (conversation == null) conversation = newConversation(2, "", me, other);
        JsonObject result = new JsonObject();
        result.addProperty("conv_id", conversation.get("id").getAsInt());
        return success(result);
    }

    /** createGroup&user_id&grp_name: a group with its creator as the first member. */
    private MockResponse createGroup(Request request) {
        String userId = request.param("user_id"), name = request.param("grp_name").trim();
        if (advocate(userId) == null) return error("Unknown user");
        if (name.isEmpty()) return error("Enter Group Name");
        JsonObject group = newConversation(1, name, userId);
        JsonObject result = new JsonObject();
        result.addProperty("c_id", group.get("id").getAsInt());
        return success(result);
    }

    /** addUserInGroup&user_id=a,b,...&c_id: the group's members become the users listed. */
    private MockResponse addUsersInGroup(Request request) {
        JsonObject group = server.table(CONVERSATIONS).get(request.param("c_id"));
        if (group == null || group.get("type").getAsInt() != 1) return error("Group not found");
        JsonArray members = new JsonArray();
        for (String id : request.param("user_id").split(",")) {
            id = id.trim();
            if (id.isEmpty() || advocate(id) == null) continue;
            boolean known = false;
            for (JsonElement m : members) known |= m.getAsString().equals(id);
            if (!known) members.add(id);
        }
        if (members.size() == 0) return error("Please select at least one user");
        group.add("members", members);
        return success(null);
    }

    /** getMessages&user_id&c_id: the conversation's messages, oldest first; they count as read by the user. */
    private MockResponse messages(Request request) {
        String userId = request.param("user_id");
        JsonObject conversation = server.table(CONVERSATIONS).get(request.param("c_id"));
        if (conversation == null || !isMember(conversation, userId)) return error("Conversation not found");
        JsonArray list = new JsonArray();
        String previousDate = "";
        for (JsonObject m : messagesOf(conversation.get("id").getAsString())) {
            JsonObject row = m.deepCopy();
            row.addProperty("msg_id", m.get("id").getAsString());
            row.remove("id");
            row.remove("at");
            row.addProperty("dateChange", !row.get("crt_date").getAsString().equals(previousDate));
            previousDate = row.get("crt_date").getAsString();
            list.add(row);
        }
        conversation.getAsJsonObject("read").addProperty(userId, list.size());
        return success(list);
    }

    /** uploadImage (multipart, part "file"): the image is kept; the answer is the address it is served at. */
    private MockResponse uploadImage(Request request) {
        byte[] file = request.filePart("file");
        if (file == null || file.length == 0) return error("No image received");
        return success(new com.google.gson.JsonPrimitive(server.storeFile(IMAGES, "chat/images", file)));
    }

    /** POST twilio/accessToken (user_id, company_id): the advocate's chat access token, made on the first request. */
    private MockResponse accessToken(Request request) {
        JsonObject user = advocate(request.param("user_id"));
        if (user == null || !user.get("company_id").getAsString().equals(request.param("company_id")))
            return server.fail("Invalid user");
        JsonObject token = server.table("chat_tokens").get(request.param("user_id"));
        if (token == null) {
            token = new JsonObject();
            token.addProperty("id", request.param("user_id"));
            token.addProperty("identity", user.get("email").getAsString());
            token.addProperty("access_token", UUID.randomUUID().toString());
            server.insert("chat_tokens", token);
        }
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token.get("access_token").getAsString());
        result.addProperty("identity", token.get("identity").getAsString());
        return server.ok(result);
    }

    // ---------- the socket ----------

    /** The upgrade to the chat socket; "user_id" in the URL, if any, names the socket's user. */
    private MockResponse socket(Request request) {
        String userId = request.param("user_id");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (sockets) {
                    sockets.put(webSocket, userId);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received(webSocket, text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (sockets) {
                    sockets.remove(webSocket);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (sockets) {
                    sockets.remove(webSocket);
                }
            }
        });
    }

    /**
     * A message sent on the socket: {"type", "message": {username, message, type, conv_id, user_id, icon, ...}}.
     * Messages (not typing events) are stored; each is relayed to the sockets of the conversation's members,
     * the sender's too (the app shows its own messages when they come back).
     */
    private void received(WebSocket from, String text) {
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("message");
        } catch (RuntimeException notJson) {
            from.send("Not a chat message");
            return;
        }
        if (message == null || !message.has("user_id") || !message.has("conv_id")) return;
        String userId = message.get("user_id").getAsString();
        synchronized (sockets) {
            sockets.put(from, userId);
        }
        JsonObject conversation = server.table(CONVERSATIONS).get(message.get("conv_id").getAsString());
        if (conversation == null || !isMember(conversation, userId)) return;
        String type = message.has("type") ? message.get("type").getAsString() : "text";
        JsonObject relayed = new JsonObject();
        relayed.addProperty("type", "text");
        relayed.add("message", message);
        if (!type.equals("start_typing") && !type.equals("end_typing")) {
            if (message.get("message").getAsString().trim().isEmpty()) return;
            long now = System.currentTimeMillis();
            JsonObject stored = new JsonObject();
            stored.addProperty("conv_id", conversation.get("id").getAsString());
            stored.addProperty("user_id", userId);
            stored.addProperty("username", message.has("username") ? message.get("username").getAsString() : "");
            stored.addProperty("icon", message.has("icon") ? message.get("icon").getAsString() : "");
            stored.addProperty("message", message.get("message").getAsString());
            stored.addProperty("type", type);
            stored.addProperty("title", conversation.get("grp_name").getAsString());
            stored.addProperty("active_flag", "1");
            stored.addProperty("at", now);
            stored.addProperty("created", time(now));
            stored.addProperty("crt_date", date(now));
            server.insert(MESSAGES, stored);
            message.addProperty("msg_id", stored.get("id").getAsString());
        }
        List<String> members = members(conversation);
        List<WebSocket> to = new ArrayList<>();
        synchronized (sockets) {
            for (Map.Entry<WebSocket, String> s : sockets.entrySet())
                if (s.getValue() != null && members.contains(s.getValue())) to.add(s.getKey());
        }
        for (WebSocket socket : to) socket.send(relayed.toString());
    }
}
