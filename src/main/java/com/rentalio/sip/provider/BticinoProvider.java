/*
 * Runs one SIP call at a time over the base provider, holding it in currentSession and moving it
 * through the statuses CALLING, RINGING, ACCEPT, DONE, REJECT and CLOSED as user actions and peer
 * messages arrive. call, accept, reject and cancel each build and send their request on a short
 * worker thread, join it, and report success through a one-element boolean array. The base class's
 * per-message callbacks (INVITE, OK, BYE, ringing, busy, UPDATE) answer through the transport and
 * notify the listener. The session tag holds the INVITE that later BYE and UPDATE requests are
 * built from. A ComminicationCheck thread sends UPDATEs and drops the session once its update time
 * goes stale, so onUpdate and onOk must refresh that time.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.header.UserAgentHeader;
import com.rentalio.sip.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Scanner;

/**
 * A non-null currentSession marks the provider as busy, so a second incoming INVITE gets a busy
 * response and call does nothing.
 */
public class BticinoProvider extends SipProvider {
    /**
     * Offer template used by call, accept and onReInvite; every {0} (the o= and c= lines) is
     * replaced with an IP address. It offers PCMU audio on port 7078 and JPEG video on port 5050
     * as receive-only.
     */
    static String LOCAL_SDP = "v=0\r\n"
            + "o=13 7843258662828003080 3954041459666441455 IN IP4 {0}\r\n"
            + "s=A conversation BT_kind 31\r\n" + "c=IN IP4 {0}\r\n" + "t=0 0\r\n" + "a=BT_kind:31\r\n"
            + "a=PAN_TILT:0\r\n" + "m=audio 7078 RTP/AVP 0\r\n" + "a=rtpmap:0 PCMU/8000/1\r\n"
            + "m=video 5050 RTP/AVP 26\r\n" + "a=rtpmap:26 JPEG/90000\r\n" + "a=recvonly\r\n";

    /**
     * Answer template for the 200 OK that onInvite sends; unlike LOCAL_SDP its audio stream has
     * port 0, so the audio stream is declined.
     */
    static String SDP = "v=0\r\n"
            + "o=13 7843258662828003080 3954041459666441454 IN IP4 {0}\r\n"
            + "s=A conversation BT_kind 31\r\n" + "c=IN IP4 {0}\r\n" + "t=0 0\r\n" + "a=BT_kind:31\r\n"
            + "a=PAN_TILT:0\r\n" + "m=audio 0 RTP/AVP 19\r\n" + "m=video 5050 RTP/AVP 26\r\n"
            + "a=rtpmap:26 JPEG/90000\r\n" + "a=recvonly\r\n";
    /**
     * Holds the most recently started keep-alive thread; an earlier thread keeps running on its
     * own until its session leaves sessionList.
     */
    ComminicationCheck checkThread;
    /**
     * Null means idle. It is set by call and onInvite and cleared by reject, cancel, onBye,
     * onBusy, the keep-alive timeout and an outgoing OK in REJECT state.
     */
    SipSession currentSession = null;
    /**
     * Records the last message sent by onInvite, accept, reject or cancel.
     */
    Message currentRequest = null;

    public BticinoProvider(Transport transport, String localIp) {
        super(transport, localIp);
    }

    @Override
    public SipSession getCurrentSession() {
        return currentSession;
    }

    @Override
    public synchronized boolean call(String fromName, String fromHost, String toName, String toHost, Integer toPort) {
        // A one-element array lets the anonymous Runnable hand its result back, because captured
        // locals must be effectively final. It stays false if a call is already current or if run
        // throws before setting it.
        final boolean x[] = new boolean[] { false };
        if (currentSession == null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    // The caller host passed in, not localIp, is written into the offer.
                    String sdp = LOCAL_SDP.replace("{0}", fromHost);
                    SipSession session = new SipSession(BticinoProvider.this);
                    // currentSession is set before the INVITE goes out, because onRinging and onOk
                    // read its status when the responses arrive.
                    currentSession = session;
                    Message req = MessageFactory.createCallRequest(session.getSessionId(),
                            fromName, fromHost, toName, toHost, toPort, sdp);
                    req.setUserAgentHeader(new UserAgentHeader("examplecorp"));
                    currentSession.updateStatus(SipSession.STATUS.CALLING);

                    // The tag keeps the outgoing INVITE. reject, cancel and the keep-alive build
                    // their BYE and UPDATE from it and send them to getToAddress of it.
                    currentSession.setTag(req);
                    // The session must be in sessionList before the keep-alive starts, since
                    // ComminicationCheck loops only while its id is present.
                    sessionList.put(session.getSessionId(), session);
                    transport.send(getToAddress(req), req);
                    // If send throws, run ends here, so call returns false while currentSession
                    // stays set.
                    x[0] = true;
                    // The check thread reads currentSession's id when it starts, and that id is
                    // already assigned at this point.
                    checkThread = new ComminicationCheck();
                    checkThread.start();
                }
            });
            t.start();
            try {
                // Joining makes call block until the INVITE is sent. An interrupt is swallowed and
                // the flag is returned as it stands.
                t.join();
            } catch (InterruptedException e) {
            }
        }

        return x[0];

    }

    @Override
    public synchronized boolean accept() {
        final boolean x[] = new boolean[] { false };
        // Only an incoming session that is still RINGING can be accepted. Any other state returns
        // false without sending anything.
        if (currentSession == null || currentSession.getStatus() != SipSession.STATUS.RINGING
                || currentSession.getType() != SipSession.SessionType.IN_COMMING) {
            return false;
        } else {
            // For incoming sessions the tag is the received INVITE that onInvite stored.
            final Message incommingMessage = (Message) currentSession.getTag();
            if (incommingMessage != null) {
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // ACCEPT is set before sending, so the peer's 200 OK reaches the ACCEPT
                        // branch of onOk, which moves the session to DONE and fires onAccepted.
                        currentSession.updateStatus(SipSession.STATUS.ACCEPT);
                        String sdp = LOCAL_SDP.replace("{0}", localIp);

                        // Builds a new INVITE from the received one and sends it back to the peer
                        // that called, using that message's from address.
                        Message req = MessageFactory.createInviteRequest(incommingMessage, sdp);
                        currentRequest = req;
                        transport.send(getFromAddress(incommingMessage), req);
                        x[0] = true;
                        // Resets the update time so the keep-alive's 10-second window starts from
                        // the accept.
                        currentSession.setUpdateTime(new Date());
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                }
            }

            return x[0];
        }
    }

    @Override
    public synchronized boolean reject(final boolean isUser) {
        final boolean x[] = new boolean[] { false };

        // The first branch handles sessions that are ringing, accepted or established. The second
        // handles any other outgoing session, for example one still CALLING, and incoming sessions
        // in CALLING. Both branches run the same body.
        if (currentSession != null && (currentSession.getStatus() == SipSession.STATUS.RINGING
                || currentSession.getStatus() == SipSession.STATUS.DONE
                || currentSession.getStatus() == SipSession.STATUS.ACCEPT)) {
            // The tag is the received INVITE for incoming sessions and the sent INVITE for
            // outgoing ones. The BYE builder and the from/to address are therefore chosen by
            // session type so they match.
            final Message incommingMessage = (Message) currentSession.getTag();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Marking REJECT and removing the session before the BYE lets the keep-alive
                    // loop stop at its next key check.
                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);
                    Message req;
                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING) {
                        req = MessageFactory.createIncommingByeRequest(incommingMessage);
                    } else {
                        req = MessageFactory.createOutgoingByeRequest(incommingMessage);
                    }
                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING
                            ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), req);
                    currentRequest = req;
                    // The session is copied before currentSession is cleared, so the listener gets
                    // the closed session while isBusy already reports false.
                    SipSession closedSession = currentSession;
                    currentSession = null;
                    if (listener != null) {
                        listener.onClosed(BticinoProvider.this, closedSession, req, isUser);
                    }
                    x[0] = true;

                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
            }

        } else if (currentSession != null && (currentSession.getType() == SipSession.SessionType.OUT_GOING
                || currentSession.getStatus() == SipSession.STATUS.CALLING)) {
            // Same steps as the branch above. The isUser flag is passed through to onClosed.
            final Message incommingMessage = (Message) currentSession.getTag();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);
                    Message req;
                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING) {
                        req = MessageFactory.createIncommingByeRequest(incommingMessage);
                    } else {
                        req = MessageFactory.createOutgoingByeRequest(incommingMessage);
                    }
                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING
                            ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), req);
                    currentRequest = req;
                    SipSession closedSession = currentSession;
                    currentSession = null;
                    if (listener != null) {
                        listener.onClosed(BticinoProvider.this, closedSession, req, isUser);
                    }
                    x[0] = true;

                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        } else {
            if (currentSession != null && currentSession.getStatus() == SipSession.STATUS.CALLING) {
                currentSession = null;
                x[0] = true;

            }
        }

        return x[0];

    }

    @Override
    public boolean cancel() {
        final boolean x[] = new boolean[] { false };

        if (currentSession != null && (currentSession.getStatus() == SipSession.STATUS.RINGING
                || currentSession.getStatus() == SipSession.STATUS.DONE
                || currentSession.getStatus() == SipSession.STATUS.ACCEPT)) {
            final Message incommingMessage = (Message) currentSession.getTag();

            // Unlike reject, this worker keeps no closedSession copy because nothing is reported
            // after currentSession is cleared.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);
                    Message req;
                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING) {
                        req = MessageFactory.createIncommingByeRequest(incommingMessage);
                    } else {
                        req = MessageFactory.createOutgoingByeRequest(incommingMessage);
                    }
                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING
                            ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), req);
                    currentRequest = req;
                    currentSession = null;
                    x[0] = true;

                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
            }

        } else if (currentSession != null && (currentSession.getType() == SipSession.SessionType.OUT_GOING
                || currentSession.getStatus() == SipSession.STATUS.CALLING)) {
            final Message incommingMessage = (Message) currentSession.getTag();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);
                    Message req;
                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING) {
                        req = MessageFactory.createIncommingByeRequest(incommingMessage);
                    } else {
                        req = MessageFactory.createOutgoingByeRequest(incommingMessage);
                    }
                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING
                            ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), req);
                    currentRequest = req;
                    currentSession = null;
                    x[0] = true;

                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        } else {
            if (currentSession != null && currentSession.getStatus() == SipSession.STATUS.CALLING) {
                currentSession = null;
                x[0] = true;

            }
        }

        return x[0];

    }

    @Override
    public void onReInvite(SipSession session, Message message) {

        // A re-INVITE is acted on only while an outgoing call is RINGING. The provider answers 200
        // OK with LOCAL_SDP, reads the peer's SDP, marks DONE and fires onAccepted. Other
        // re-INVITEs get no response.
        if (session.getType() == SipSession.SessionType.OUT_GOING
                && currentSession.getStatus() == SipSession.STATUS.RINGING) {
            String sdp = LOCAL_SDP.replace("{0}", localIp);
            Message respons = MessageFactory.createOkResponse(message, sdp, "INVITE");
            transport.send(getFromAddress(message), respons);
            session.parseSdp(message);
            currentSession.updateStatus(SipSession.STATUS.DONE);
            if (listener != null) {
                listener.onAccepted(this, session, respons);
            }
        }

    }

    @Override
    public void onInvite(SipSession session, Message message) {

        if (session.getType() == SipSession.SessionType.IN_COMMING) {

            // While another call is current, the new INVITE is answered busy, and its session is
            // removed and closed without touching currentSession.
            if (currentSession != null) {
                InetSocketAddress address = getFromAddress(message);
                Message message2 = MessageFactory.createBusyResponse(message);
                transport.send(address, message2);
                removeSession(session);
                session.updateStatus(SipSession.STATUS.CLOSED);
                return;

            }
            // Uses SDP, which declines audio, rather than LOCAL_SDP.
            String sdp = SDP.replace("{0}", localIp);
            InetSocketAddress address = getFromAddress(message);
            // Trying, the dialog response, Ringing and 200 OK go out back to back, so the OK is
            // sent before the user accepts. accept later sends its own INVITE carrying LOCAL_SDP.
            Message respons = MessageFactory.createTryingResponse(message);
            transport.send(address, respons);
            respons = MessageFactory.createDialogResponse(message);
            transport.send(address, respons);
            respons = MessageFactory.createRingingResponse(message);
            transport.send(address, respons);
            respons = MessageFactory.createOkResponse(message, sdp, "INVITE");
            currentRequest = respons;
            transport.send(address, respons);
            // Stores the received INVITE for accept, reject and the keep-alive, then makes this
            // the current session in RINGING state before the listener hears of it.
            session.setTag(message);
            currentSession = session;
            currentSession.updateStatus(SipSession.STATUS.RINGING);
            if (listener != null) {
                listener.onIncomming(this, session, message);
            }

            // keep-alive checks only with peers that identify with our own user agent
            if (message.getUserAgentHeader().getValue().trim().equals("examplecorp")) {
                checkThread = new ComminicationCheck();
                checkThread.start();
            }

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
        }
    }

    @Override
    public boolean isBusy() {
        // True whenever a call exists in any status, including one being set up.
        return currentSession != null;
    }

    @Override
    public void onBye(final SipSession session, final Message message) {

        // The guard checks currentSession, not the session argument, so a BYE is dropped only when
        // the current call is already CLOSED.
        if (currentSession != null && currentSession.getStatus() == SipSession.STATUS.CLOSED) {
            return;
        }
        InetSocketAddress address = getFromAddress(message);
        // The provider answers 200 OK, removes and closes the given session, and clears
        // currentSession even if the BYE belongs to a different session.
        Message respons = MessageFactory.createByeResponse(message);
        transport.send(address, respons);
        removeSession(session);
        session.updateStatus(SipSession.STATUS.CLOSED);
        currentSession = null;
        if (listener != null) {
            listener.onClosed(this, session, message, false);
        }

    }

    @Override
    public void onOk(SipSession session, final Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
            // An OK to an UPDATE refreshes the update time, which stops ComminicationCheck from
            // timing the call out.
            if (message.getCSeqHeader().getMethod().equals("UPDATE")) {
                session.setUpdateTime(new Date());

            } else if (session.getStatus() == SipSession.STATUS.RINGING) {
                // In RINGING state the OK is only acknowledged and the status is left unchanged.
                InetSocketAddress address = getToAddress(message);
                Message req = MessageFactory.createAckIncommingRequest(message);
                transport.send(address, req);

            } else if (session.getStatus() == SipSession.STATUS.ACCEPT) {

                // In ACCEPT state this OK answers the INVITE sent by accept. It completes the
                // call: DONE, parse the peer's SDP, ACK, then notify.
                session.updateStatus(SipSession.STATUS.DONE);
                session.parseSdp(message);
                InetSocketAddress address = getToAddress(message);
                Message req = MessageFactory.createAckIncommingRequest(message);
                transport.send(address, req);
                if (listener != null) {
                    listener.onAccepted(this, session, message);
                }

            } else if (session.getStatus() == SipSession.STATUS.REJECT) {

                // In REJECT state this OK answers the BYE from reject or cancel, and the session
                // was already removed there.
                session.updateStatus(SipSession.STATUS.CLOSED);
                if (listener != null) {
                    listener.onClosed(this, session, message, false);
                }
            }

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
            // For outgoing calls the RINGING and REJECT checks read currentSession's status, not
            // the session argument.
            if (message.getCSeqHeader().getMethod().equals("UPDATE")) {
                session.setUpdateTime(new Date());

            } else if (currentSession.getStatus() == SipSession.STATUS.RINGING) {
                InetSocketAddress address = getToAddress(message);
                Message req = MessageFactory.createAckIncommingRequest(message);
                transport.send(address, req);

            } else if (currentSession.getStatus() == SipSession.STATUS.REJECT) {

                // Closing, removing and clearing here finish an outgoing call that this side
                // ended.
                session.updateStatus(SipSession.STATUS.CLOSED);
                removeSession(currentSession);
                currentSession = null;
                if (listener != null) {
                    listener.onClosed(this, session, message, false);
                }
            }
        }
    }

    @Override
    public void onRinging(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
            // Moves to RINGING only from CALLING, so repeated ringing responses notify the
            // listener once.
            if (currentSession.getStatus() == SipSession.STATUS.CALLING) {
                session.updateStatus(SipSession.STATUS.RINGING);
                if (listener != null) {
                    listener.onRinging(this, session, message);
                }
            }

        }

    }

    /**
     * Trying, ACK, dialog, CANCEL, not-exist and REGISTER messages leave session state unchanged;
     * each handler only branches on type.
     */
    @Override
    public void onTrying(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
        }

    }

    @Override
    public void onOption(SipSession session, Message message) {

    }

    @Override
    public void onAck(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {

        }

    }

    @Override
    public void onDialog(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
        }

    }

    @Override
    public void onCancel(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
        }

    }

    @Override
    public void onUpdate(SipSession session, Message message) {
        // The peer's UPDATE counts as activity for the keep-alive and is answered with a 200 OK
        // that has an empty body.
        session.setUpdateTime(new Date());
        InetSocketAddress address = getFromAddress(message);

        Message req = MessageFactory.createOkResponse(message, "", "UPDATE");
        transport.send(address, req);

    }

    @Override
    public void onNotExist(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
        }

    }

    @Override
    public void onRegister(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
        }
    }

    @Override
    public void onBusy(final SipSession session, final Message msg) {
        // Only outgoing calls react: the listener hears busy first, then the session is closed,
        // removed and cleared so a new call can be placed at once.
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {

            if (listener != null) {
                listener.onBusy(this, session, msg);
            }

            session.updateStatus(SipSession.STATUS.CLOSED);
            removeSession(session);
            currentSession = null;
            // report the close a second after the busy notification
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The delay runs on its own thread so onBusy returns immediately. An
                        // interrupt is printed and onClosed still fires.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onClosed(BticinoProvider.this, session, msg, false);
                    }
                }
            });
            t.start();

        }
    }

    /**
     * Sends periodic UPDATE requests for the current session and closes it
     * when no update has been seen for 10 seconds.
     */
    class ComminicationCheck extends Thread {
        @Override
        public void run() {

            // The id is captured once, so this thread stays tied to one session even after
            // currentSession changes or is cleared.
            String SessionId = "";
            if (currentSession != null) {
                try {
                    SessionId = currentSession.getSessionId();
                } catch (Exception e) {
                }

            }
            // The loop ends when the session leaves sessionList (through reject, cancel, BYE or
            // busy) or when the timeout below breaks out.
            while (sessionList.containsKey(SessionId)) {
                // Any exception, including a session removed between containsKey and get, is
                // swallowed and the loop re-checks the key.
                try {
                    // The timeout fires once the last update is more than 10000 ms old. With an
                    // update time of 1000 ms, the check is false at a clock of 11000 and true at
                    // 11001.
                    if (sessionList.get(SessionId).getUpdateTime().getTime()
                            + 10000 < System.currentTimeMillis()) {
                        if (listener != null) {
                            listener.onClosed(BticinoProvider.this, sessionList.get(SessionId),
                                    null, false);

                        }
                        // The listener is told before the status changes and the session is
                        // removed. Removal then ends any other loop watching this id.
                        sessionList.get(SessionId).updateStatus(SipSession.STATUS.CLOSED);
                        removeSession(sessionList.get(SessionId));
                        currentSession = null;
                        break;
                    } else {
                        // The sleep sets the pace: roughly every 2.5 seconds an UPDATE is sent,
                        // unless the session was closed meanwhile.
                        Thread.sleep(2500);
                        // As in reject, the session type picks the UPDATE builder and whether the
                        // tag's to or from address is the target.
                        if (sessionList.get(SessionId).getType() == SipSession.SessionType.OUT_GOING) {
                            Message message = (Message) sessionList.get(SessionId).getTag();
                            InetSocketAddress address = getToAddress(message);

                            Message req = MessageFactory.createOutgoingUpdateRequest(message);
                            transport.send(address, req);
                        } else {
                            Message message = (Message) sessionList.get(SessionId).getTag();
                            InetSocketAddress address = getFromAddress(message);

                            Message req = MessageFactory.createIncommingUpdateRequest(message);
                            transport.send(address, req);
                        }
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Console test harness. The optional arguments are local port, local IP, callee IP and callee
     * port; each missing one falls back to a fixed default.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // arguments: local port, local ip, called ip, called port
        final int localPort = args.length > 0 ? Integer.parseInt(args[0]) : 5060;
        final String localIp = args.length > 1 ? args[1] : "192.168.1.24";
        final String toIp = args.length > 2 ? args[2] : "192.168.2.152";
        final int toPort = args.length > 3 ? Integer.parseInt(args[3]) : 5060;
        // Binds the UDP transport to localPort and uses localIp in every SDP this provider fills
        // in.
        BticinoProvider provider = new BticinoProvider(new UdpTransport(localPort), localIp);
        provider.setOnSipListener(new SipListener() {

            @Override
            public void onAccepted(SipProvider provider, SipSession session, Message msg) {
                System.out.println("onAccepted");
            }

            @Override
            public void onIncomming(SipProvider provider, SipSession session, Message msg) {
                System.out.println("onIncomming");
            }

            @Override
            public void onRinging(SipProvider provider, SipSession session, Message msg) {
                System.out.println("onRinging");
            }

            @Override
            public void onClosed(SipProvider provider, SipSession session, Message msg,
                    boolean isRealyClosed) {
                System.out.println("onClosed");
            }

            @Override
            public void onBusy(SipProvider provider, SipSession session, Message msg) {
                System.out.println("onBusy");
            }

        });
        // The provider is started before the console loop, so incoming INVITEs are handled while
        // the program waits for input.
        provider.start();
        System.out.println("1 bas aras\u0131n,2 kabul et, 0 a bas kapats\u0131n");
        Scanner s = new Scanner(System.in);
        // "1" places a call, "2" accepts a ringing call, and any other line rejects or hangs up as
        // a user action. The loop runs until the process is stopped.
        while (true) {
            String next = s.nextLine();
            if (next.equals("1")) {
                // The caller user and the callee user are fixed strings. localIp becomes the host
                // written into the offered SDP.
                provider.call("2", localIp, "2152", toIp, toPort);
            } else if (next.equals("2")) {
                provider.accept();
            } else {
                provider.reject(true);
            }

        }
    }
}
