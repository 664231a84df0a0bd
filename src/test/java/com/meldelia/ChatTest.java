/*
 * Exercises the chat screens against the in-process stub server: the inbox's recent, groups and
 * contacts tabs, starting conversations and groups, and the chat room's text, image and location
 * messages over its socket. Tests seed the server's chat_conversations and chat_messages tables
 * through conversation and message before the app loads them. openInbox then signs user 1 in and
 * reaches InboxActivity through the side menu, and openChatWithSam goes one step further into
 * ChatRoomActivity and waits until its socket is live. Assertions check both the visible texts and
 * the server tables afterwards.
 */
package com.meldelia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldelia.constants.AdvocatePreference;
import com.meldelia.ui.chat.InboxActivity;
import com.meldelia.ui.chat.NewUserActivity;
import com.meldelia.ui.chat.chatrooms.ChatRoomActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.web.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: the inbox (recent, groups, contacts), new conversations and groups, the chat room over the socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {
    /** Dana (user 1) signs in and opens Messages from the dashboard's menu. */
    private void openInbox() throws Exception {
        // User 1 signs in; the seeded conversations list this user's id "1" as a member.
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(20)));
        // the side menu's Messages row (the company's title for "messaging")
        RecyclerView menu = driver.current.findViewById(R.id.rv_left_menu);
        // The side menu's adapter fills in after the dashboard opens, so the test waits until it
        // has at least one row.
        assertTrue(driver.runUntil(a -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0, Duration.ofSeconds(10)));
        // the row the menu's adapter binds for Messaging (bound here: the closed drawer lays out no rows)
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) menu.getAdapter();
        View messaging = null;
        // Each row is created and bound by hand to read its title, and the loop stops at the first
        // row titled "Messages".
        for (int i = 0; i < adapter.getItemCount() && messaging == null; i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(menu, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if ("Messages".equals(((TextView) row.itemView.findViewById(R.id.tv_left_navigration_menu_title)).getText().toString()))
                messaging = row.itemView;
        }
        // Null here means no row had that title.
        assertNotNull(messaging);
        messaging.performClick();
        assertTrue(driver.runUntilScreen(InboxActivity.class, Duration.ofSeconds(10)));
    }

    /**
     * Builds the conversation JSON from a string template: members "1","2" are joined into
     * ["1","2"]. hidefromchat is always "1" and read is always an empty object.
     */
    private String conversation(int type, String name, String... members) {
        JsonObject c = JsonParser.parseString("{\"type\":" + type + ",\"grp_name\":\"" + name
                + "\",\"hidefromchat\":\"1\",\"read\":{},\"members\":[\"" + String.join("\",\"", members) + "\"]}").getAsJsonObject();
        // created is the current time in milliseconds.
        c.addProperty("created", System.currentTimeMillis());
        // insert returns the new row's id, which callers pass to message as conv_id.
        return server.insert("chat_conversations", c);
    }

    /**
     * Seeds one text message in the conversation from userId. The sender name and icon are always
     * the same, and the display time and date strings are fixed.
     */
    private void message(String conversation, String userId, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("conv_id", conversation);
        m.addProperty("user_id", userId);
        m.addProperty("username", "Sam Ortiz");
        m.addProperty("icon", "");
        m.addProperty("message", text);
        m.addProperty("type", "text");
        m.addProperty("title", "");
        m.addProperty("active_flag", "1");
        m.addProperty("at", System.currentTimeMillis());
        m.addProperty("created", "09:00 AM");
        m.addProperty("crt_date", "Dec 10, 2026");
        server.insert("chat_messages", m);
    }

    /**
     * Tab positions as the tests use them: 0 is recent chats, 1 is groups and 2 is contacts.
     */
    private void selectTab(int position) {
        ((TabLayout) driver.current.findViewById(R.id.tl_inbox)).getTabAt(position).select();
    }

    /** Clicks the row of a list that shows the text. */
    private void clickRow(int listId, String text) {
        // Only the list's laid-out children are searched, so the row must already be bound. Rows
        // without a tv_chat_user_name view are skipped, and the match is on exact text.
        RecyclerView list = driver.current.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_chat_user_name);
            if (name != null && text.equals(name.getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Failing lists the visible texts so the missing row can be traced.
        throw new AssertionError("No row " + text + " in " + driver.visibleTexts());
    }

    /** Dana opens her conversation with Sam (one message from him) from the inbox; the room's socket connects. */
    private ChatRoomActivity openChatWithSam() throws Exception {
        // A type 2 conversation between users 1 and 2, with one message from user 2, gives the
        // inbox a row with one unread message.
        String withSam = conversation(2, "", "1", "2");
        message(withSam, "2", "Morning Dana");
        openInbox();
        assertTrue(shows("Morning Dana"));
        clickRow(R.id.rv_chat_inbox_list, "Sam Ortiz");
        assertTrue(driver.runUntilScreen(ChatRoomActivity.class, Duration.ofSeconds(10)));
        ChatRoomActivity room = (ChatRoomActivity) driver.current;
        // The room must have its socket live before a test sends anything through it.
        assertTrue(driver.runUntil(a -> room.isSocketConnectionActive(), Duration.ofSeconds(10)));
        return room;
    }

    @Test
    public void inboxShowsRecentChatsGroupsAndContacts() throws Exception {
        String withSam = conversation(2, "", "1", "2");
        message(withSam, "2", "See you at the dock");
        // Of the two groups, only the first includes user 1, so the second must stay out of the
        // groups tab.
        conversation(1, "Harbor Crew", "1", "2");
        conversation(1, "Not Dana's", "2");
        openInbox();
        assertTrue(shows("See you at the dock"));
        List<String> recent = driver.visibleTexts();
        assertTrue(recent.contains("Sam Ortiz"));
        assertTrue(recent.contains("1")); // one unread message
        selectTab(1);
        assertTrue(shows("Harbor Crew"));
        assertFalse(driver.visibleTexts().contains("Not Dana's"));
        selectTab(2);
        // The contacts tab lists the other user and leaves out the signed-in user's own name.
        assertTrue(shows("Advocate"));
        assertTrue(driver.visibleTexts().contains("Sam Ortiz"));
        assertFalse(driver.visibleTexts().contains("Dana Reyes"));
    }

    @Test
    public void newGroupWithAContactShowsInTheInbox() throws Exception {
        openInbox();
        selectTab(1);
        driver.runUntil(a -> true, Duration.ofMillis(300));
        driver.current.findViewById(R.id.fab_create_new_chat_or_group).performClick();
        assertTrue(driver.runUntilScreen(NewUserActivity.class, Duration.ofSeconds(10)));
        ((TextView) driver.current.findViewById(R.id.ed_create_group_name)).setText("Dock Team");
        driver.current.findViewById(R.id.btn_create_group_name).performClick();
        // The contact list fills in after the group name is accepted, so the test waits until it
        // has rows and is shown.
        assertTrue(driver.runUntil(a -> ((RecyclerView) a.findViewById(R.id.rv_contact_list)).getChildCount() > 0
                && a.findViewById(R.id.rv_contact_list).isShown(), Duration.ofSeconds(10)));
        clickRow(R.id.rv_contact_list, "Sam Ortiz");
        driver.current.findViewById(R.id.btn_add_group_users).performClick();
        assertTrue(driver.runUntilScreen(ChatRoomActivity.class, Duration.ofSeconds(10)));
        assertTrue(shows("Dock Team"));
        driver.current.findViewById(R.id.imgBack).performClick();
        assertTrue(driver.runUntilScreen(InboxActivity.class, Duration.ofSeconds(10)));
        assertTrue(shows("Dock Team"));
        // The stored members list is exactly the picked contact's id followed by the creator's id.
        assertTrue(server.table("chat_conversations").values().stream().anyMatch(c ->
                c.get("grp_name").getAsString().equals("Dock Team") && c.get("members").toString().equals("[\"2\",\"1\"]")));
    }

    @Test
    public void contactStartsANewConversation() throws Exception {
        openInbox();
        selectTab(2);
        assertTrue(shows("Sam Ortiz"));
        clickRow(R.id.rv_chat_inbox_list, "Sam Ortiz");
        assertTrue(driver.runUntilScreen(ChatRoomActivity.class, Duration.ofSeconds(10)));
        assertEquals("Sam Ortiz", ((TextView) driver.current.findViewById(R.id.il_chat_room_navigation)
                .findViewById(R.id.textTitle)).getText().toString());
        // The room's intent carries the new conversation's id under "conversionId", which is the
        // server's row key.
        String id = driver.current.getIntent().getStringExtra("conversionId");
        JsonObject created = server.table("chat_conversations").get(id);
        assertNotNull(created);
        // For a conversation started from a contact, the creator's id comes first in members,
        // unlike the group case above.
        assertEquals("[\"1\",\"2\"]", created.get("members").toString());
    }

    @Test
    public void chatRoomSendsAndReceivesOverTheSocket() throws Exception {
        String withSam = conversation(2, "", "1", "2");
        message(withSam, "2", "Morning Dana");
        openInbox();
        assertTrue(shows("Morning Dana"));
        clickRow(R.id.rv_chat_inbox_list, "Sam Ortiz");
        assertTrue(driver.runUntilScreen(ChatRoomActivity.class, Duration.ofSeconds(10)));
        assertTrue(shows("Morning Dana"));
        ChatRoomActivity room = (ChatRoomActivity) driver.current;
        assertTrue(driver.runUntil(a -> room.isSocketConnectionActive(), Duration.ofSeconds(10)));

        // Sam is connected too
        LinkedBlockingQueue<String> samReceived = new LinkedBlockingQueue<>();
        WebSocket sam = new OkHttpClient().newWebSocket(
                new Request.Builder().url(WebServices.INSTANCE.getWEBSOCKET_URL() + "?user_id=2").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        samReceived.add(text);
                    }
                });
        // The short sleep gives the second socket time to connect before the room sends.
        Thread.sleep(300);

        ((TextView) room.findViewById(R.id.ed_send_message)).setText("Hello Sam");
        room.findViewById(R.id.iv_sendMessage).performClick();
        assertTrue(shows("Hello Sam"));
        String toSam = samReceived.poll(5, TimeUnit.SECONDS);
        assertNotNull(toSam);
        // The frame delivered to user 2 must carry the text as a JSON "message" field.
        assertTrue(toSam.contains("\"message\":\"Hello Sam\""));
        assertTrue(server.table("chat_messages").values().stream().anyMatch(m ->
                m.get("message").getAsString().equals("Hello Sam") && m.get("user_id").getAsString().equals("1")));

        // The frame nests the message object under "message", and its conv_id is the seeded
        // conversation so that the open room shows it.
        sam.send("{\"type\":\"text\",\"message\":{\"username\":\"Sam Ortiz\",\"message\":\"Hi Dana\",\"type\":\"text\","
                + "\"conv_id\":\"" + withSam + "\",\"user_id\":\"2\",\"icon\":\"\"}}");
        assertTrue(shows("Hi Dana"));
        // Code 1000 is the WebSocket normal-closure code.
        sam.close(1000, "done");
    }

    @Test
    public void chatRoomSendsAnImage() throws Exception {
        ChatRoomActivity room = openChatWithSam();

        // the user picks a photo (camera and photo access already allowed)
        shadowOf(driver.app).grantPermissions("android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES");
        room.findViewById(R.id.iv_sendAttachment).performClick();
        // The attachment button starts an activity for result, and its action must be GET_CONTENT.
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // These bytes are written to a temp file and later compared byte for byte with what the
        // server stored.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);
        // Delivers the file's Uri back to the room as if the picker had returned it.
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The room asks for confirmation in a dialog before sending the image.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_alert_yes).performClick();

        assertTrue(driver.runUntil(a -> server.table("chat_messages").values().stream().anyMatch(m ->
                m.get("type").getAsString().equals("img")), Duration.ofSeconds(10)));
        // Only one image is uploaded, so the first chat_images row is the one to check, and its
        // base64 "data" must decode to the same bytes.
        JsonObject image = server.table("chat_images").values().iterator().next();
        assertArrayEquals(photo, Base64.getDecoder().decode(image.get("data").getAsString()));
        RecyclerView list = room.findViewById(R.id.rv_user_chat_message);
        // Two items: the seeded message plus the sent image.
        assertTrue(driver.runUntil(a -> list.getAdapter().getItemCount() == 2, Duration.ofSeconds(5)));
        // The never-true predicate runs the looper for 300 ms so the new row gets laid out before
        // its view holder is read.
        driver.runUntil(a -> false, Duration.ofMillis(300));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_chat_send_image).isShown());
    }

    @Test
    public void chatRoomSharesALocation() throws Exception {
        ChatRoomActivity room = openChatWithSam();

        // the user picks a place in the places picker (location access already allowed)
        shadowOf(driver.app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        room.findViewById(R.id.iv_sendLocation).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        // The place comes back as latitude and longitude extras on the result intent.
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 43.07).putExtra("longitude", -70.76));

        // The stored message joins latitude and longitude with a comma, so 43.07 and -70.76 become
        // "43.07,-70.76".
        assertTrue(driver.runUntil(a -> server.table("chat_messages").values().stream().anyMatch(m ->
                m.get("type").getAsString().equals("location")
                        && m.get("message").getAsString().equals("43.07,-70.76")), Duration.ofSeconds(10)));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        ChatRoomActivity room = openChatWithSam();
        ((TextView) room.findViewById(R.id.ed_send_message)).setText("   ");
        room.findViewById(R.id.iv_sendMessage).performClick();
        assertEquals("Enter message", ShadowToast.getTextOfLatestToast());
        // Running the looper for a second gives any send time to reach the server, so the count
        // below would catch it.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        // One row means only the seeded message is stored.
        assertEquals(1, server.table("chat_messages").size());
    }

    @Test
    public void dashboardKeepsTheChatAccessToken() throws Exception {
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(20)));
        // The server's chat_tokens row for user "1" must hold the same access token that the app
        // saved in its preferences; the "" default applies when the preference is missing.
        assertTrue(driver.runUntil(a -> server.table("chat_tokens").containsKey("1")
                && server.table("chat_tokens").get("1").get("access_token").getAsString()
                .equals(AdvocatePreference.INSTANCE.getStringValue("twilio_access_token", "")), Duration.ofSeconds(10)));
    }
}
