/*
 * Queues a text message for a recipient, taking the message and id request parameters, then echoes
 * the updated payload and the id. It checks out the recipient's Messages from the push service's
 * MessagesStore, appends one Message, and checks them back in. Both calls use the same owner
 * string.
 */
package com.selbetra.webframework.services;

import com.selbetra.webframework.pushservice.PushService;
import com.selbetra.webframework.pushservice.messages.Message;
import com.selbetra.webframework.pushservice.messages.Messages;
import com.selbetra.webframework.pushservice.messages.MessagesStore;
import com.selbetra.webframework.servicehandler.Service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendMessageService implements Service{

    public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String message = request.getParameter("message");
        String id = request.getParameter("id");
        Messages m;
        MessagesStore messagesStore ;
        messagesStore = PushService.getMessagesStore();
        m = messagesStore.checkoutMessages(id, "sendmessageService" , true, 10*1000L);
        System.out.println("Current message for id : " + m.getMessagesPayload());
        m.addMessage(new Message(message));
        System.out.println("Updated message for id : " + m.getMessagesPayload());
        messagesStore.checkinMessages(m, "sendmessageService");
        // String.valueOf turns a null payload into the text "null"; escapeHtml does the same for a
        // null id.
        response.getWriter().write("Message saved for sending : " + escapeHtml(String.valueOf(m.getMessagesPayload())));
        // No separator is written between the two parts, so the output reads "...payloadTo : id".
        response.getWriter().write("To : " + escapeHtml(id) );
        response.getWriter().flush();
        response.getWriter().close();

    }

    /**
     * Replaces the five HTML-special characters with entities. For example, a<b&'c' becomes
     * a&lt;b&amp;&#39;c&#39;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
