package unnamed;

import com.milatro.MilatroClient;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Owns one connection of a client: cuts the bytes that its ConnectionThread reads into frames
 * (header "ST", a 4-byte body length, a 2-byte service type, the body) and hands each packet to
 * the handler registered for its service type, in arrival order on the client's executor.
 */
public final class ConnectionManager {
    /**
     * Header bytes plus a 4-byte body length and a 2-byte service type. With the 2-byte "ST"
     * header this is 8.
     */
    public static final int FRAME_HEADER_SIZE = MilatroPacket.HEADER.length + 6;

    /** Packet handlers that run as tasks, made from the packet and the client. */
    public static final Map<Short, BiFunction<MilatroPacket, MilatroClient, Runnable>> tasks = new HashMap<>();

    static {
        // A code registered again replaces the earlier entry. Dispatch checks AUTHEN first, then
        // tasks, then handlers, so a code in both maps goes to its task.
        handler(new PingHandler(), EventType.PING);
        handler(new BlockResponseHandler(), EventType.CHAT_BLOCK_USER);
        handler(new StatusResponseHandler(), EventType.CHANGE_ATTRIBUTE, EventType.CHAT_USER_BEGIN_TYPING, EventType.CHAT_USER_END_TYPING);
        handler(new UpdateUserInfoHandler(), EventType.CHAT_USER_UPDATE_INFO);
        handler(new GetConversationsHandler(), EventType.GET_CONVERSATION, EventType.CHAT_CONVERSATION_FOR_USERS, EventType.CHAT_CREATE_CONVERSATION);
        handler(new ConversationCreatedHandler(), EventType.CHAT_JOIN_OA_CONVERSATION);
        handler(new EditMessageResponseHandler(), EventType.CHAT_EDIT_MESSAGE);
        handler(new PinMessageResponseHandler(), EventType.CHAT_PIN_MESSAGE);
        handler(new EditMessageHandler(), EventType.MESSAGE_EDITED);
        handler(new PinMessageHandler(), EventType.MESSAGE_PINNED);
        handler(new MessagesDeletedHandler(), EventType.MESSAGES_DELETED);
        handler(new ChatRequestTimeoutHandler(), EventType.CHAT_REQUEST_TIMEOUT);

        task((p, c) -> new StatusResponseTask(p), EventType.PUSH_DEVICE_TOKEN_REGISTER);
        task((p, c) -> new UnregisterPushResponseTask(p), EventType.PUSH_DEVICE_TOKEN_UNREGISTER);
        task((p, c) -> new SetRoleResponseTask(p), EventType.CHAT_SET_ROLE);
        task((p, c) -> new TransferStatusResponseTask(p), EventType.CHAT_TRANSFER, EventType.CHAT_TRANSFER_RESPONSE);
        task((p, c) -> new StatusTask(p), EventType.RATE_CHAT, EventType.CHAT_SEND_TRANSCRIPT);
        task((p, c) -> new GenericResultTask(p), EventType.HOLD, EventType.TRANSFER_CALL, EventType.AGENT_CONTINUE_CHATTING);
        task((p, c) -> new SimpleResultHandler(p), EventType.VIDEO_UNPUBLISH_TRACK, EventType.VIDEO_LEFT_ROOM, EventType.VIDEO_ROOM_END_CALL);
        task(PublishTrackResponseTask::new, EventType.VIDEO_PUBLISH_TRACK);
        task(JoinRoomResponseTask::new, EventType.VIDEO_ENDPOINT_JOIN_ROOM);
        task(TrackMediaStateTask::new, EventType.VIDEO_TRACK_MEDIA_STATE);
        task(IncomingCall2Task::new, EventType.VIDEO_ROOM_CALL_INCOMING);
        task((p, c) -> new MessageResultTask(p), EventType.VIDEO_ROOM_SEND_MSG);
        task((p, c) -> new SendCustomMessageHandler(p), EventType.CUSTOM_MESSAGE);
        task((p, c) -> new SendDtmfHandler(p), EventType.CALL_DTMF);
        task((p, c) -> new CallInfoResultTask(p), EventType.CALL_INFO);
        task((p, c) -> new CallAnswerResultTask(p), EventType.CALL_STATE);
        task((p, c) -> new UnsubscribeVideoTrackTask(p), EventType.VIDEO_UNSUBSCRIBE_TRACK);
        task(UserListTask::new, EventType.GET_USER_INFO, EventType.ADD_PARTICIPANTS, EventType.REMOVE_PARTICIPANTS);
        task(ConversationListTask::new, EventType.CHAT_CONVERSATION_LOAD);
        task(ConversationUpdateTask::new, EventType.UPDATE_CONVERSATION);
        task(DeleteConversationHandler::new, EventType.CHAT_DELETE_CONVERSATION);
        task(TypingStartedTask::new, EventType.TYPING_STARTED);
        task(TypingEndedTask::new, EventType.TYPING_ENDED);
        task(SendMessageResponseTask::new, EventType.CHAT_MESSAGE);
        task(IncomingMessageHandler::new, EventType.MESSAGE_RECEIVED);
        task(GetMessagesHandler::new, EventType.CHAT_MESSAGE_LOAD, EventType.GET_MESSAGES_INFO, EventType.CHAT_CONVERSATION_ATTACHMENT);
        task(MessageReportTask::new, EventType.CHAT_MESSAGE_REPORT);
        task((p, c) -> new ValueReplyTask(p, c, "total"), EventType.CHAT_UNREAD_CONVERSATION_COUNT);
        task(DeleteMessagesResponseTask::new, EventType.DELETE_MESSAGES, EventType.CHAT_REVOKE_MESSAGE);
        task(ChatRequestResponseTask::new, EventType.CHAT_AGENT_RESPONSE);
        task(ChatRequestReceivedTask::new, EventType.CHAT_REQUEST_RECEIVED);
        task(ChatRequestListTask::new, EventType.CHAT_REQUEST_LOAD);
        task(LiveChatEndedTask::new, EventType.END_CHAT);
        task(ConversationEndedTask::new, EventType.CONVERSATION_ENDED);
        task(CallResponseHandler::new, EventType.CALL_START);
        task(IncomingCallTask::new, EventType.CALL_INCOMING);
        task(CallStateTask::new, EventType.CALL_STATE_RECEIVED);
        task((p, c) -> new ValueReplyTask(p, c, "exist"), EventType.CHECK_EXIST_CALL);
        task(CallSignalTask::new, EventType.CALL_SDP_CANDIDATE);
        task(CallStopResponseTask::new, EventType.CALL_STOP);
        task(CallInfoRunnable::new, EventType.CALL_INFO_RECEIVED);
        task(CallOnAnotherDeviceTask::new, EventType.CALL_ON_ANOTHER_DEVICE);
        task(CallStartResponseTask::new, EventType.VIDEO_ROOM_CALL_START);
        task(SignalingStateRunnable::new, EventType.VIDEO_ROOM_CALL_STATE);
        task(CallEndedTask::new, EventType.VIDEO_ROOM_CALL_ENDED);
        task(ParticipantConnectedHandler::new, EventType.VIDEO_PARTICIPANT_JOINED);
        task(ParticipantLeftTask::new, EventType.VIDEO_PARTICIPANT_LEFT);
        task(TrackAddedTask::new, EventType.VIDEO_TRACK_ADDED);
        task(VideoTrackRemovedTask::new, EventType.VIDEO_TRACK_REMOVED);
        task(SubscribeTrackResponseTask::new, EventType.VIDEO_SUBSCRIBE_TRACK);
        task(RoomAnswerHandler::new, EventType.VIDEO_ENDPOINT_SDP);
        task(IceCandidateTask::new, EventType.VIDEO_ENDPOINT_CANDIDATE);
        task(VideoTrackStateTask::new, EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        task(RoomMessageTask::new, EventType.VIDEO_ROOM_MESSAGE);
        task(TopicMessageRunnable::new, EventType.TOPIC_MESSAGE);
    }

    private static void handler(EventHandler handler, EventType... types) {
        for (EventType type : types) {
            // One handler instance serves every packet of these types, so it is shared across
            // packets and called on the executor.
            EventHandler.handlers.put(type.code, handler);
        }
    }

    private static void task(BiFunction<MilatroPacket, MilatroClient, Runnable> factory, EventType... types) {
        for (EventType type : types) {
            tasks.put(type.code, factory);
        }
    }

    public final MilatroClient client;
    /** Cleared by disconnect and by a refused login: the connection is then not made again. */
    public volatile boolean active = true;
    public int retryDelay = 500;
    public boolean allServersFailedReported;

    public ConnectionManager(MilatroClient client) {
        this.client = client;
    }

    /**
     * Takes every whole frame from the buffer (in read mode) and leaves a partial one in it for
     * the next read. Bytes before a frame header are skipped.
     */
    public final void enqueue(ConnectionThread thread, ByteBuffer buffer) {
        // The length can be read only once a whole header is present.
        while (buffer.remaining() >= FRAME_HEADER_SIZE) {
            int start = buffer.position();
            // Bytes are skipped one at a time until the two header bytes match.
            if (buffer.get(start) != MilatroPacket.HEADER[0] || buffer.get(start + 1) != MilatroPacket.HEADER[1]) {
                buffer.position(start + 1);
                continue;
            }
            // The length is read in the buffer's byte order, big-endian unless changed. It counts
            // only the body, not the header.
            int length = buffer.getInt(start + MilatroPacket.HEADER.length);
            if (buffer.remaining() < FRAME_HEADER_SIZE + length) {
                // Position stays at the frame start, so the partial frame is read again after more
                // bytes arrive.
                return;
            }
            MilatroPacket packet = new MilatroPacket(buffer.getShort(start + MilatroPacket.HEADER.length + 4));
            packet.length = length;
            packet.body = new byte[length];
            // Moving past the header makes get copy exactly length bytes and leaves position at
            // the next frame.
            buffer.position(start + FRAME_HEADER_SIZE);
            buffer.get(packet.body);
            // Only whole frames count as activity. Skipped bytes and partial frames do not.
            thread.lastActivityTime = System.currentTimeMillis();
            dispatch(packet);
        }
    }

    /** Runs the packet's handler on the client's executor; a packet of an unknown type is dropped. */
    public final void dispatch(final MilatroPacket packet) {
        final Runnable task;
        if (packet.serviceType == EventType.AUTHEN.code) {
            // A new ClientConnectTask is made for each AUTHEN packet and is given this manager.
            task = new ClientConnectTask(this, packet, client);
        } else if (tasks.containsKey(packet.serviceType)) {
            task = tasks.get(packet.serviceType).apply(packet, client);
        } else {
            final EventHandler handler = EventHandler.handlers.get(packet.serviceType);
            if (handler == null) {
                return;
            }
            task = () -> handler.handle(packet, client);
        }
        // A RuntimeException from a task is printed here and does not reach the executor. Errors
        // still propagate.
        client.executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Stops this connection from being made again, as after a refused login. */
    public final void release() {
        // Volatile, so the thread that checks active sees the change.
        active = false;
    }

    /** A chat agent that connects is given the chat requests that wait for it. */
    public static void onChatAgentConnected(ConnectionManager manager, MilatroClient client) {
        // Skipped once released. The result goes to the live chat listener, as a pushed list does.
        if (manager.active) {
            client.getChatRequests(new ChatRequestListCallback(client));
        }
    }
}
