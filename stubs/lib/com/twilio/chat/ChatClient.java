// Stand-in for Twilio Chat's com.twilio.chat.ChatClient (not served here). The app only keeps a reference to a
// client (AdvocateApp.mChatClient) and never creates or calls one, so the stand-in has no members.
package com.twilio.chat;

public class ChatClient {

    private ChatClient() {
    }
}
