/*
 * Routes core events to listeners subscribed by slash-separated topic, and turns TXPM service
 * events into session, node, sharing and join events on those topics. A listener registered on
 * "/a/b/c" is stored under "/a", "/a/b" and "/a/b/c". Publishing to "/a/b" therefore reaches
 * listeners of that topic and of topics below it, and "/user/..." topics also reach "/user*"
 * listeners. publishEvent hands each event to an executor chosen by the event's source; durable
 * events are stored first and, after delivery, either marked processed or queued for a retry ten
 * seconds later. A loop started on the core executor at construction drains that retry queue until
 * shutdown() sets the flag, and the topic and filter maps are static, so every instance shares
 * them.
 */
package com.weldero.connectivity.etx.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.api.MessagesApiImpl;
import com.weldero.connectivity.etx.core.api.SharingApiImpl;
import com.weldero.connectivity.etx.core.events.CoreDurableEvent;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreSessionEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapper;
import com.weldero.connectivity.etx.core.mappers.EventsMapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance per injector; each instance that is built starts its own retry loop
 * over its own queue.
 */
@Singleton
public class CoreEventsServiceImpl implements CoreEventsApi {

    private static Logger logger = LoggerFactory.getLogger(CoreEventsServiceImpl.class);

    /**
     * Listeners for events
     */
    private static ConcurrentMap<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    /**
     * Events that the listener receives
     * If the key does not contain listener, then the listener received all events
     */
    private static ConcurrentMap<Listener, HashSet<String>> listenerEvents = new ConcurrentHashMap<>();

    /**
     * Durable events waiting to be retried
     */
    private final BlockingDeque<CoreDurableEvent> postponed = new LinkedBlockingDeque<>();

    /**
     * TXPM event listener
     */
    private TXPMService.EventListener txpmListener;

    /**
     * Shutdown flag
     */
    private boolean shutdown;

    /**
     * Counts the number of subscribed listeners
     */
    private AtomicInteger listenersCount = new AtomicInteger(0);

    /**
     * Guice sets injected fields only after the constructor returns, so startup, which runs inside
     * the constructor, takes the mapper and core from GuiceInjector instead of these fields.
     */
    @Inject
    private XMapperWrapper xMapper;

    @Inject
    private AttributeCollectionMapper attrMapper;

    @Inject
    private EventsMapper eventsMapper;

    @Inject
    private UserGroupsMapper ugMapper;

    /**
     * Set in startup and cleared in shutdown; publishEvent and the TXPM handlers dereference it.
     */
    private EtxCore core;

    /**
     * The constructor does the whole start: it obtains core, requeues stored unprocessed events
     * and starts the retry loop.
     */
    @Inject
    public CoreEventsServiceImpl() {
        startup();
    }

    /**
     * Registers TXPM listener
     */
    public void registerTXPM() {
        // Dropping any earlier listener first keeps at most one registered by this instance, so
        // calling registerTXPM twice does not deliver every event twice.
        unregisterTXPM();
        txpmListener = new TXPMService.EventListener() {
            @Override
            public void onEvent(final TXPMEvent txpmEvent) {
                // Each TXPM event is handed to the core executor, so the TXPM callback returns at
                // once; a failure while processing is logged with the event and the event is not
                // retried.
                core.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processTXPMEvent(txpmEvent);
                        } catch (Exception e) {
                            logger.error("TXPM Event {} is lost", txpmEvent, e);
                        }
                    }
                });
            }
        };
        TXPMService.getInstance().registerEventListener(txpmListener);
    }

    /**
     * UnRegisters TXPM listener
     */
    public void unregisterTXPM() {
        // Does nothing when no listener is registered, which lets both registerTXPM and shutdown
        // call it unconditionally.
        if (txpmListener != null) {
            TXPMService.getInstance().unregisterEventListener(txpmListener);
            txpmListener = null;
        }
    }

    /**
     * Core events service start up
     */
    protected void startup() {
        logger.debug("CoreEventsService Startup: {}", this);
        // core must be set before the retry loop starts, because redelivered events can publish
        // through publishEvent, which reads core to choose an executor.
        core = GuiceInjector.get().getInstance(EtxCore.class);
        shutdown = false;

        // At most 128 stored unprocessed events are reloaded, and each gets a fresh ten-second
        // schedule from postponeProcessing, so none of them is delivered in the first ten seconds
        // after start.
        List<CoreDurableEvent> unprocessed = GuiceInjector.get().getInstance(EventsMapper.class).getUnprocessedEvents(128);

        //reprocess in case core was down for some reason
        for (CoreDurableEvent e : unprocessed) {
            // The recipient stored with the event is reused as the topic it is delivered to.
            postponeProcessing(e.getRecipient(), e);
        }

        // The loop keeps its executor thread busy until shutdown; it is submitted after the
        // reloaded events are in the deque, so its first poll already sees them.
        GuiceInjector.get().getInstance(EtxCore.class).execute(new Runnable() {
            @Override
            public void run() {
                processPostponedQueue();
            }
        });
    }

    /**
     * Shuts the core events service
     */
    public void shutdown() {
        try {
            logger.debug("CoreEventsService Shutdown: {}", this);
            // Setting the flag ends processPostponedQueue within about one five-second poll and
            // makes later publishEvent calls throw.
            shutdown = true;
            unregisterTXPM();
            // Queued retries are discarded; processEvent marks a durable event processed only when
            // its state is 0, so these were not marked.
            postponed.clear();

            core = null;
        } catch (Exception e) {
            logger.warn("### Notification service shutdown failure {}", e.getMessage());
        }
    }

    /**
     * Processes TXPM Events
     *
     * @param txpmEvent
     */
    private void processTXPMEvent(TXPMEvent txpmEvent) {

        // Stays null for everything but the session-event branch, which fills it.
        XSessionState xss = null;

        // Node and unknown events, and ignored session events, return early and so skip the
        // license history log after the switch; every type that leaves the switch by break is
        // logged there.
        switch (txpmEvent.getEventType()) {
        case Started:
        case Terminated:
        case Failed:
        case Suspended:
        case Resumed:
        case Running:
        case Hang:
        case Unhang:
        case LaunchTimeout:
        case ScreenshotUpdate:
            ETXID sessionId = txpmEvent.getSessionId();
            xss = core.xSession().getXSessionStateById(sessionId);

            // A missing state is tolerated only for Started, which rebuilds it below; any other
            // session event without a state is logged and dropped.
            if (xss == null && txpmEvent.getEventType() != TXPMConstants.EventType.Started) {
                logger.error("Session event {} was ignored as corresponding session could not be found in XSession or XSession_archive", txpmEvent);
                return;
            }

            // propagate is never set to false in this method, so every session event that gets
            // past the lookup is published to its owner's topic.
            boolean propagate = true;
            switch (txpmEvent.getEventType()) {
            case Started:
                // Builds a minimal state from the stored session holding only id, owner id and
                // owner name; an unknown owner gives an empty name, so the event goes to the topic
                // "/user/".
                if (xss == null) {//starting from recovery
                    xss = new XSessionState();
                    XSession xs = xMapper.getLimitedXSessionById(sessionId);
                    xss.setId(xs.getId());
                    xss.setOwnerId(xs.getOwnerId());
                    SimpleUser owner = ugMapper.getSimpleUser(xs.getOwnerId());
                    xss.setOwnerName(owner != null ? owner.getName() : "");
                }
                break;
            // xss is non-null here because the null case returned above; a Terminated session
            // tells participants the share is gone unless sharing is already Stopped.
            case Terminated:
                //also distribute to sharing users
                if (xss.getSharingState() != XSession.SharingState.Stopped.ordinal()) {
                    distributeToShareParticipants(EventType.ShareRemoved, xss);
                }
                break;
            case Failed:
                // Crash notifications need a stored session whose client version parses and is not
                // an internal build; the admin copy carries node host plus display id, the owner
                // copy the session's display, and both share the crash status and formatted event
                // date.
                if (xss != null) {
                    XSession xs = xMapper.getXSession(xss.getId());
                    if (xs != null) {
                        VersionNumber sp4Version = VersionNumber.toVersion("12.0.4");
                        VersionNumber clientVersion = VersionNumber.toVersion(xs.getClientVersion());
                        if (!VersionNumber.INTERNALBUILD.equalsIgnoreCase(xs.getClientVersion()) && clientVersion != null) {
                            // only clients before 12.0.4 get these notifications; internal builds are skipped
                            boolean hasCrashDetail = clientVersion.compare(sp4Version) >= 0;
                            if (!hasCrashDetail) {
                                String crashReason = xMapper.getCrashStatus(xss.getId());
                                int displayId = xMapper.getDisplayIdById(xss.getId());
                                core.getCoreMessagesApi().sendAdminNotification(
                                        xss.getOwnerId(),
                                        NotificationType.ProxyCrash,
                                        xss.getProfileName(),
                                        txpmEvent.getNode().getHostname() + ":" + displayId,
                                        MessagesApiImpl.FORMATTER.format(txpmEvent.getDate()),
                                        crashReason);
                                core.getCoreMessagesApi().sendNotification(
                                        xss.getOwnerId(),
                                        null,
                                        NotificationType.ProxyCrash,
                                        xss.getProfileName(),
                                        xss.getDisplay(),
                                        MessagesApiImpl.FORMATTER.format(txpmEvent.getDate()),
                                        crashReason);
                            }
                        }
                    }
                }
                break;
            case Suspended:
                // The full session is read now, on this thread, while the suspension handler runs
                // later as a separate core task.
                final XSession xs = xMapper.getXSession(xss.getId());
                core.execute(new Runnable() {
                    @Override
                    public void run() {
                        core.xSession().onSessionSuspended(xs);
                    }
                });

                //also distribute to sharing users
                if (xss.getSharingState() != XSession.SharingState.Stopped.ordinal()) {
                    distributeToShareParticipants(EventType.ShareRemoved, xss);
                }
                break;
            case Resumed:
                // Resumed re-invites participants with ShareInvited when sharing is not Stopped,
                // the counterpart of the ShareRemoved sent on suspend.
                if (xss.getSharingState() != XSession.SharingState.Stopped.ordinal()) {
                    distributeToShareParticipants(EventType.ShareInvited, xss);
                }
                break;
            default:
                break;
            }

            if (propagate) {
                // The core type comes from EventType.parse of the TXPM type code, and the event
                // names only the session id; it reaches listeners of the owner's topic and below,
                // plus any "/user*" listeners.
                CoreSessionEvent sessionEvent = new CoreSessionEvent(EventType.parse(txpmEvent.getEventType().getCode()), xss.getId());
                String loginName = xss.getOwnerName();
                publishEvent("/user/" + loginName, sessionEvent);
            }

            break;
        case UnknownEvent:
            logger.warn("Unknown event received; processing dropped. {}", txpmEvent);
            return;
        // Node events carry only the node id, go to "/core/nodes" and return directly.
        case NodeConnected:
            publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeConnected, txpmEvent.getNode().getId()));
            return;
        case NodeReady:
            publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeReady, txpmEvent.getNode().getId()));
            return;
        case NodeDisconnected:
            publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeDisconnected, txpmEvent.getNode().getId()));
            return;
        case NodeStopped:
            publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeStopped, txpmEvent.getNode().getId()));
            return;
        case ShareConnected:
        case ShareDisconnected:
        case InputGrabbed:
        case ShareStateChanged:
            //Try shareToken as a key to get ownerId; fields 2 and 3 hold the owner and shared-to user ids
            String shareToken = txpmEvent.getToken();
            if (shareToken != null && shareToken.length() > 20 && shareToken.startsWith("J")) {
                String s[] = shareToken.split(":");
                String owner = s[2];
                String user = s[3];

                // Each participant found gets the event with its own session id on its own user
                // topic.
                List<ShareUser> userAndOwner = xMapper.getOwnerAndUser(shareToken, ETXID.fromString(owner), ETXID.fromString(user));
                // broadcast sharing events
                for (ShareUser u : userAndOwner) {
                    CoreSessionEvent e = new CoreSessionEvent(EventType.parse(txpmEvent.getEventType().getCode()), u.getSessionId());
                    publishEvent("/user/" + u.getLogin(), e);
                }

                /**
                 * If owner and user notification has not been sent, notify user at least.
                 */
                if (txpmEvent.getEventType() == TXPMConstants.EventType.ShareDisconnected) {
                    // Only for ShareDisconnected, and only when the lookup found nobody, the
                    // shared-to user is still told, using the event's session id, if that user
                    // exists.
                    if (userAndOwner == null || userAndOwner.size() == 0) {
                        User u = core.users().getUser(ETXID.fromString(user));
                        if (u != null) {
                            CoreSessionEvent e = new CoreSessionEvent(EventType.parse(txpmEvent.getEventType().getCode()), txpmEvent.getSessionId());
                            publishEvent("/user/" + u.getLogin(), e);
                        }
                    }
                }
            } else {

                // Tokens that fail the check fall back to the session state, and here the event
                // type is parsed from the event value, not its type code; a null state makes
                // distributeToShareParticipants do nothing.
                XSessionState xs = core.xSession().getXSessionStateById(txpmEvent.getSessionId());
                distributeToShareParticipants(EventType.parse(txpmEvent.getValue()), xs);
            }
            break;
            //Join either fails or passes
        case JoinRequestAccepted:
        case JoinRequestDenied:

            //token is login:sessionId
            String adminLogin = txpmEvent.getToken().split(":")[0];
            // The token is split on colons; a token without a colon throws an index exception and
            // a null token a NullPointerException, both logged by the wrapper in registerTXPM as a
            // lost event.
            ETXID joinSessionId = ETXID.fromString(txpmEvent.getToken().split(":")[1]);

            EventType userEventType;
            // Only an accepted request records the join through SharingApiImpl before the admin is
            // told; both outcomes go to the admin's user topic with the session id.
            if (txpmEvent.getEventType() == TXPMConstants.EventType.JoinRequestAccepted) {
                userEventType = EventType.JoinRequestAccepted;
                //mark admin has joined
                GuiceInjector.get().getInstance(SharingApiImpl.class).joinAdmin(adminLogin, joinSessionId);
            } else {
                userEventType = EventType.JoinRequestDenied;
            }
            CoreUserEvent e = new CoreUserEvent(userEventType, joinSessionId);
            publishEvent("/user/" + adminLogin, e);
            break;
        case JoinRequestPrompted:
            //user to admin, token is userLogin:sessionId, prompted to admin
            String joinLogin = txpmEvent.getToken().split(":")[0];
            ETXID sessionId2 = ETXID.fromString(txpmEvent.getToken().split(":")[1]);
            // The prompt is published as a session event carrying the parsed session id, to the
            // login taken from the token.
            CoreSessionEvent sessionEvent = new CoreSessionEvent(EventType.JoinRequestPrompted, sessionId2);
            publishEvent("/user/" + joinLogin, sessionEvent);
            break;
        default:
            break;
        }

        //add event buffer to the license watcher history
        core.xSession().logLicenseAllocHistory(txpmEvent.getSessionId(), txpmEvent.getEventType().name(), txpmEvent.getToken(), txpmEvent.getDate());
    }

    /**
     * Participant logins are read before sharing is stopped, so a ShareStateChanged that reports
     * Stopped still reaches the users who were sharing; a null state sends nothing.
     */
    private void distributeToShareParticipants(EventType eventType, XSessionState x) {
        if (null != x) {
            List<String> l = xMapper.getParticipantLogins(x.getId(), x.getOwnerId());
            if (eventType == EventType.ShareStateChanged && x.getSharingState() == XSession.SharingState.Stopped.ordinal()) {
                xMapper.stopSharing(x.getId());
            }
            // broadcast sharing events
            for (String userLogin : l) {
                CoreSessionEvent e = new CoreSessionEvent(eventType, x.getId());
                publishEvent("/user/" + userLogin, e);
            }
        }
    }

    /**
     * Retries postponed events
     */
    public void processPostponedQueue() {
        // Example: an event scheduled ten seconds ahead is polled about 10000 ms early, put back
        // at the head and the loop sleeps five seconds; on the next poll about 5000 ms remain, not
        // above 5000, so it sleeps the rest and is delivered.
        while (!shutdown) {
            try {
                // The timed poll lets the loop recheck the shutdown flag at least every five
                // seconds while the queue is empty.
                CoreDurableEvent e = postponed.poll(5, TimeUnit.SECONDS);
                if (null != e) {
                    //check if scheduled to process later
                    long tDiff = e.getScheduled().getTime() - System.currentTimeMillis();

                    //back to queue, sleep 5
                    if (tDiff > 5 * 1000) {
                        // addFirst keeps the waiting event at the head, so events behind it are
                        // not looked at until it is delivered.
                        postponed.addFirst(e);
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException ie) {
                        }
                        continue;
                    }

                    //sleep and process
                    if (tDiff > 0) {
                        try {
                            // Sleeps the remaining delay, at most five seconds, before delivery to
                            // the stored recipient topic; processEvent queues the event again if
                            // its state is still not 0.
                            Thread.sleep(tDiff);
                        } catch (InterruptedException ie) {
                            continue;
                        }
                    }

                    //process
                    processEvent(e.getRecipient(), e);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Delivery is asynchronous on the executor the core returns for the event's source; when there
     * is none the event is only logged, neither stored nor queued.
     */
    @Override
    public void publishEvent(final String topic, final CoreEvent event) {
        if (shutdown) {
            throw new RuntimeException("This events service is shut down");
        }
        ExecutorService executorService = core.getExecutorService(event.getEventFrom());
        if (executorService != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Durable events are stored before delivery, so the stored copy exists when
                    // processEvent later marks it processed or requeues it.
                    if (event instanceof CoreDurableEvent) {
                        eventsMapper.addCoreEvent((CoreDurableEvent) event);
                    }
                    try {
                        // Exceptions reaching here are logged; listener failures are already
                        // caught one by one inside processEvent.
                        processEvent(topic, event);
                    } catch (Exception e) {
                        logger.error("** Event {} for topic {} failed", event, topic, e);
                    }
                }
            });
        } else {
            logger.error("This events service is not ready for event {}", event);
        }
    }

    /**
     * Process incoming core events
     *
     * @param topic
     * @param event
     */
    private void processEvent(String topic, CoreEvent event) {

        // The list is either a merged private copy or a live CopyOnWriteArrayList whose iterator
        // works on a snapshot, so registering during delivery does not disturb this loop.
        List<Listener> list = getListeners(topic);
        try {
            boolean found = false;
            // Returning here still runs the finally block, so a durable event with no listeners is
            // still marked processed or requeued.
            if (null == list) {
                return;
            }
            for (Listener l : list) {
                logger.debug("** {} distributing {} for {}", topic, event.toDetailedString(), l);
                try {

                    // A listener skipped by its event filter still counts toward found, so the
                    // no-listener message appears only when the list has no entries.
                    if (isOnEvent(l, event)) {
                        l.onEvent(event);

                    }

                } catch (Exception e) {
                    logger.error("** Event {} for listener {} is lost", event, l, e);
                }
                found = true;
            }
            if (!found) {
                logger.debug("** No listener found for {} event {}", topic, event);
            }
        } finally {
            if (event instanceof CoreDurableEvent) {
                CoreDurableEvent durableEvent = (CoreDurableEvent) event;
                // The state is checked only after every listener ran; 0 marks the stored event
                // processed, any other value queues it again under the same topic.
                if (durableEvent.getState() == 0) { //regular, mark processed
                    eventsMapper.markEventProcessed(durableEvent.getId());
                } else { //postpone
                    postponeProcessing(topic, durableEvent);
                }
            }
        }
    }

    private void postponeProcessing(String topic, CoreDurableEvent e) {
        // The schedule is reset on each call, so an event whose state stays non-zero comes back
        // about every ten seconds.
        e.setScheduled(new Date(System.currentTimeMillis() + 10 * 1000)); //10s backoff
        postponed.add(e);
    }

    public Listener registerListener(String topic, Listener listener) {
        //Fill in paths
        String path[] = topic.split("/");
        // Example: "/user/bob" splits to "", "user", "bob"; the first round adds the listener
        // under "/user", the second under "/user/bob". "/user*" stores under "/user*" only, and a
        // topic without a slash throws here.
        StringBuilder cPath = new StringBuilder("/").append(path[1]);
        for (int i = 1; i < path.length; ++i) {
            String p = cPath.toString();
            List<Listener> l = listeners.get(p);
            if (l == null) {
                l = new CopyOnWriteArrayList<>();
                // putIfAbsent makes two concurrent registrations on a new prefix share one list
                // instead of one overwriting the other.
                List<Listener> prev = listeners.putIfAbsent(p, l);
                if (prev != null) {
                    l = prev;
                }
            }
            // Registering the same listener twice adds it twice to each list, so it is then called
            // twice per event.
            l.add(listener);
            if (i < path.length - 1) {
                cPath.append('/').append(path[i + 1]);
            }
        }
        // Counts registration calls, not distinct listeners.
        listenersCount.incrementAndGet();
        return listener;
    }

    public void unRegisterListener(String topic, Listener listener) {
        //Fill in paths
        String path[] = topic.split("/");
        StringBuilder cPath = new StringBuilder("/").append(path[1]);
        for (int i = 1; i < path.length; ++i) {
            String p = cPath.toString();
            List<Listener> l = listeners.get(p);
            if (l != null) {
                l.remove(listener);
                // Removing emptied lists makes getListeners return null for that topic, so
                // processEvent returns early.
                if (l.size() == 0) {
                    listeners.remove(p);//remove empty topics
                }

                if (i < path.length - 1) {
                    cPath.append('/').append(path[i + 1]);
                }
            }
        }
        listenersCount.decrementAndGet();
    }

    public int getNumListeners() {
        return listenersCount.get();
    }

    /**
     * Registers a listener for when it must receive an event
     *
     * @param listener The listener
     * @param event    The actual event
     */
    public synchronized void registerListenerEvent(Listener listener, String event) {
        // Synchronizing and building a new set each time means a set already in the map is never
        // modified, so isOnEvent reads it without locking.
        HashSet<String> events = listenerEvents.get(listener);
        if (events == null) {
            events = new HashSet<>();
        } else {
            events = new HashSet<>(events);
        }
        events.add(event);
        listenerEvents.put(listener, events);
    }

    /**
     * Server has to unregister listener events for a {@link Listener}. Otherwise, {@link Listener} will receive everything
     *
     * @param listener {@link Listener}
     */
    public void unRegisterListenerEvents(Listener listener) {
        listenerEvents.remove(listener);
    }

    /**
     * Checks if a listener waits for an event
     *
     * @param listener The listener
     * @param event    The CoreEvent
     * @return true if listener waits on event or false otherwise
     */
    private boolean isOnEvent(Listener listener, CoreEvent event) {
        HashSet<String> events = listenerEvents.get(listener);
        // Entries are matched against the event type's enum name; a listener whose set holds only
        // "NodeReady" gets NodeReady and skips NodeConnected on "/core/nodes".
        if (events == null || events.isEmpty()) { //Get everything
            return true;
        } else {
            if (events.contains(event.getType().name())) { //Only receive required event
                return true;
            } else { //Do not receive this event
                return false;
            }
        }
    }

    /**
     * Look for exact match and then for wildcard /user* if path starts with /user
     *
     * @param topic
     * @return
     */
    private List<Listener> getListeners(String topic) {
        // Only an exact match is looked up; the prefix entries made at registration give the
        // hierarchy.
        List<Listener> regulars = listeners.get(topic);
        if (topic != null && topic.startsWith("/user/")) {
            //handle allUser listener for users
            List<Listener> allUsersListener = listeners.get("/user*");
            if (allUsersListener != null) {
                if (regulars != null) {
                    // Exact listeners come first, then "/user*" ones; a listener in both lists is
                    // called twice.
                    List<Listener> result = new ArrayList<>();
                    result.addAll(regulars);
                    result.addAll(allUsersListener);
                    return result;
                } else {
                    return allUsersListener;
                }
            }
        }

        // Topics outside "/user/", or with no "/user*" listeners, get the exact list or null.
        return regulars;
    }
}
