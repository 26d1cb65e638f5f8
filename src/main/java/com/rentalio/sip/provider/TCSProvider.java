/*
 * Runs one SIP call at a time on top of SipProvider: call places an outgoing INVITE, accept
 * answers an incoming one, reject and cancel tear a call down, and the on* callbacks react to
 * protocol messages from the peer. The shared field currentSession holds the only active call. It
 * is set when a call is placed or when an INVITE arrives while idle. It is cleared on BYE, busy,
 * teardown or timeout. The user actions each run their work on a new thread and join it, so they
 * return only after sending, with the outcome passed back through a one-element array. After call
 * sends its INVITE, a ComminicationCheck thread sends periodic UPDATE requests and closes the
 * session once its update time, refreshed by UPDATE traffic and 200 OK replies, goes stale.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.header.UserAgentHeader;
import com.rentalio.sip.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Scanner;

public class TCSProvider extends SipProvider {

    /**
     * SDP offer template in which every {0} is replaced with an IPv4 address by String.replace
     * before sending: call fills in the caller IP, and accept and onReInvite fill in localIp.
     */
    static String LOCAL_SDP = "v=0\r\no=13 7843258662828003080 3954041459666441455 IN IP4 {0}\r\ns=A conversation BT_kind 31\r\nc=IN IP4 {0}\r\nt=0 0\r\na=BT_kind:31\r\na=PAN_TILT:0\r\nm=audio 7078 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000/1\r\nm=video 5050 RTP/AVP 102\r\nb=AS:1000\r\nb=TIAS:1000000\r\na=recvonly\r\na=rtpmap:102 H264/90000\r\na=fmtp:102 packetization-mode=1;profile-level-id=428014\r\n";
    /**
     * Uses the same {0} placeholder convention as LOCAL_SDP, but its video line offers payload 26
     * as JPEG instead of H264.
     */
    static String LOCAL_SDP1 ="v=0\r\no=13 7843258662828003080 3954041459666441455 IN IP4 {0}\r\ns=A conversation BT_kind 31\r\nc=IN IP4 {0}\r\nt=0 0\r\na=BT_kind:31\r\na=PAN_TILT:0\r\nm=audio 7078 RTP/AVP 0\r\na=sendrecv\r\na=rtpmap:0 PCMU/8000/1\r\nm=video 5050 RTP/AVP 26\r\na=rtpmap:26 JPEG/90000\r\na=recvonly\r\n";
    /**
     * Same text as LOCAL_SDP; onInvite fills it with localIp.
     */
    static String SDP = "v=0\r\no=13 7843258662828003080 3954041459666441455 IN IP4 {0}\r\ns=A conversation BT_kind 31\r\nc=IN IP4 {0}\r\nt=0 0\r\na=BT_kind:31\r\na=PAN_TILT:0\r\nm=audio 7078 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000/1\r\nm=video 5050 RTP/AVP 102\r\nb=AS:1000\r\nb=TIAS:1000000\r\na=recvonly\r\na=rtpmap:102 H264/90000\r\na=fmtp:102 packetization-mode=1;profile-level-id=428014\r\n";


    /**
     * The single active call: while non-null, isBusy is true, call does nothing, and a new
     * incoming INVITE gets a busy reply.
     */
    SipSession currentSession = null;
    /**
     * Last 200 OK or BYE this provider sent, written by accept, reject and cancel.
     */
    Message currentRequest = null;

    /**
     * Keep-alive thread created by each call that passes the idle check.
     */
    ComminicationCheck checkThread;

    public TCSProvider(Transport port, String Ipaddress) {
        super(port, Ipaddress);
    }

    @Override
    public SipSession getCurrentSession(){
        return currentSession;
    }

    /**
     * Places a call only when no session is active, otherwise returns false without sending. The
     * helper thread is joined, so true means the INVITE was handed to the transport; if the join
     * is interrupted, false can be returned while the thread still runs on.
     */
    @Override
    public synchronized boolean call(final String title, final String fromIp, final String msisdn, final String tocallIp, final Integer port) {
        final boolean[] result = {false};
        if (currentSession == null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String sdp = LOCAL_SDP.replace("{0}", fromIp);
                    SipSession session = new SipSession(TCSProvider.this);
                    // Set before anything is sent, so onRinging and onOk, which read
                    // currentSession, find the session when replies arrive.
                    currentSession = session;

                    final Message request = MessageFactory.createCallRequest(session.getSessionId(), title, fromIp, msisdn, tocallIp, port, sdp);
                    request.setUserAgentHeader(new UserAgentHeader("rentalio"));

                    currentSession.updateStatus(SipSession.STATUS.CALLING);

                    // The INVITE becomes the session tag; reject, cancel and ComminicationCheck
                    // build their BYE and UPDATE requests and pick their destination from it.
                    currentSession.setTag(request);
                    // ComminicationCheck loops only while this id is present in sessionList.
                    sessionList.put(session.getSessionId(), session);
                    transport.send(getToAddress(request), request);

                    result[0] = true;

                    // Started after the session is registered, because the thread reads the id
                    // from currentSession and exits at once if sessionList does not contain it.
                    checkThread = new ComminicationCheck();
                    checkThread.start();
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {

            }
        }
        return result[0];
    }

    /**
     * Answers only an incoming session in RINGING whose tag holds the received INVITE: it sends
     * 200 OK with LOCAL_SDP to the INVITE's sender. The listener's onAccepted is fired later, from
     * onAck or onOk, not here.
     */
    @Override
    public synchronized boolean accept() {
        final boolean[] result = {false};
        if (currentSession != null && currentSession.getStatus() == SipSession.STATUS.RINGING && currentSession.getType() == SipSession.SessionType.IN_COMMING) {
            final Message incommingMessage = (Message) currentSession.getTag();
            if (incommingMessage != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // ACCEPT is set before the 200 OK goes out, so the peer's ACK, handled by
                        // onAck, and onOk's ACCEPT branch find this state.
                        currentSession.updateStatus(SipSession.STATUS.ACCEPT);

                        String sdp = LOCAL_SDP.replace("{0}", localIp);
                        Message response = MessageFactory.createOkResponse(incommingMessage, sdp, "INVITE");
                        currentRequest = response;
                        transport.send(getFromAddress(incommingMessage), response);
                        result[0] = true;

                        // Records the answer time as the session's update time.
                        currentSession.setUpdateTime(new Date());
                    }
                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {

                }
            }
        }
        return result[0];
    }

    /**
     * Returns true whenever a session exists. The first branch covers RINGING, DONE and ACCEPT.
     * The second covers any other outgoing session or a CALLING status. Each one sends a BYE built
     * from the tagged INVITE, clears currentSession, then calls listener.onClosed with isUser.
     */
    @Override
    public synchronized boolean reject(final boolean isUser) {
        final boolean[] result = {false};
        if (currentSession != null && (currentSession.getStatus() == SipSession.STATUS.RINGING || currentSession.getStatus() == SipSession.STATUS.DONE || currentSession.getStatus() == SipSession.STATUS.ACCEPT)) {
            final Message incommingMessage = (Message) currentSession.getTag();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // REJECT is what onOk looks for to close the session once the peer answers the
                    // BYE.
                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);

                    Message message;

                    // The BYE is routed by session type: for an incoming call it goes to the
                    // INVITE's sender, for an outgoing call to the INVITE's target.
                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING)
                        message = MessageFactory.createIncommingByeRequest(incommingMessage);
                    else
                        message = MessageFactory.createOutgoingByeRequest(incommingMessage);

                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), message);
                    currentRequest = message;

                    // Captured before clearing, so the listener gets the closed session while
                    // isBusy already reports false.
                    SipSession closedSession = currentSession;
                    currentSession = null;

                    if (listener != null)
                        listener.onClosed(TCSProvider.this, closedSession, message, isUser);


                    result[0] = true;
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {

            }
        } else if (currentSession != null && (currentSession.getType() == SipSession.SessionType.OUT_GOING || currentSession.getStatus() == SipSession.STATUS.CALLING)) {

            // Same teardown as the branch above, reached by outgoing sessions in states such as
            // CALLING, before any ringing.
            final Message incommingMessage = (Message) currentSession.getTag();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);

                    Message message;

                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING)
                        message = MessageFactory.createIncommingByeRequest(incommingMessage);
                    else
                        message = MessageFactory.createOutgoingByeRequest(incommingMessage);
                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), message);
                    currentRequest = message;

                    SipSession closedSession = currentSession;
                    currentSession = null;

                    if (listener != null)
                        listener.onClosed(TCSProvider.this, closedSession, message, isUser);


                    result[0] = true;
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {

            }
        } else if (currentSession != null && currentSession.getStatus() == SipSession.STATUS.CALLING) {


            currentSession = null;

            result[0] = true;
        }
        return result[0];
    }

    /**
     * Same branches and BYE sending as reject, but it is not synchronized and never calls
     * listener.onClosed itself.
     */
    @Override
    public boolean cancel() {

        final boolean[] result = {false};
        if (currentSession != null && (currentSession.getStatus() == SipSession.STATUS.RINGING || currentSession.getStatus() == SipSession.STATUS.DONE || currentSession.getStatus() == SipSession.STATUS.ACCEPT)) {
            final Message incommingMessage = (Message) currentSession.getTag();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);

                    Message message;

                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING)
                        message = MessageFactory.createIncommingByeRequest(incommingMessage);
                    else
                        message = MessageFactory.createOutgoingByeRequest(incommingMessage);

                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), message);
                    currentRequest = message;
                    currentSession = null;

                    result[0] = true;
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {

            }
        } else if (currentSession != null && (currentSession.getType() == SipSession.SessionType.OUT_GOING || currentSession.getStatus() == SipSession.STATUS.CALLING)) {

            final Message incommingMessage = (Message) currentSession.getTag();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    currentSession.updateStatus(SipSession.STATUS.REJECT);
                    removeSession(currentSession);

                    Message message;

                    if (currentSession.getType() == SipSession.SessionType.IN_COMMING)
                        message = MessageFactory.createIncommingByeRequest(incommingMessage);
                    else
                        message = MessageFactory.createOutgoingByeRequest(incommingMessage);
                    transport.send(currentSession.getType() == SipSession.SessionType.IN_COMMING ? getFromAddress(incommingMessage) : getToAddress(incommingMessage), message);
                    currentRequest = message;

                    currentSession = null;

                    result[0] = true;
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {

            }
        } else if (currentSession != null && currentSession.getStatus() == SipSession.STATUS.CALLING) {


            currentSession = null;

            result[0] = true;
        }
        return result[0];
    }

    /**
     * For an outgoing session while currentSession is RINGING, an INVITE from the peer is answered
     * with 200 OK carrying LOCAL_SDP. The peer SDP is parsed into the session, the status moves to
     * DONE, and onAccepted receives the sent response. Any other state is ignored.
     */
    @Override
    public void onReInvite(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.OUT_GOING) {
            if (currentSession.getStatus() == SipSession.STATUS.RINGING) {
                String sdp = LOCAL_SDP.replace("{0}", localIp);
                Message response = MessageFactory.createOkResponse(message, sdp, "INVITE");
                transport.send(getFromAddress(message), response);

                session.parseSdp(message);
                currentSession.updateStatus(SipSession.STATUS.DONE);

                if (listener != null) {
                    listener.onAccepted(TCSProvider.this, session, response);
                }
            }
        }
    }

    /**
     * An incoming INVITE that arrives while a call is active gets a busy response, and its new
     * session is removed and marked CLOSED. When idle, trying and then ringing are sent to the
     * sender, and the session becomes current in RINGING before the listener hears onIncomming.
     */
    @Override
    public void onInvite(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
            if (currentSession != null) {
                InetSocketAddress address = getFromAddress(message);
                Message response = MessageFactory.createBusyResponse(message);
                transport.send(address, response);

                removeSession(session);
                session.updateStatus(SipSession.STATUS.CLOSED);
            } else {
                String sdp = SDP.replace("{0}", localIp);
                InetSocketAddress address = getFromAddress(message);

                Message trying = MessageFactory.createTryingResponse(message);
                transport.send(address, trying);

                Message ringing = MessageFactory.createRingingResponse(message);
                transport.send(address, ringing);

                // accept and reject read the INVITE back from this tag to build the 200 OK or BYE.
                session.setTag(message);
                currentSession = session;
                currentSession.updateStatus(SipSession.STATUS.RINGING);

                if (listener != null) {
                    listener.onIncomming(TCSProvider.this, session, message);
                }
            }
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {

        }
    }

    /**
     * Acknowledges a BYE and closes its session unless currentSession exists and is already
     * CLOSED. For example, a BYE while idle (currentSession null) is still answered and reported
     * through onClosed with isUser false.
     */
    @Override
    public void onBye(SipSession session, Message message) {
        if (currentSession == null || currentSession.getStatus() != SipSession.STATUS.CLOSED) {
            InetSocketAddress address = getFromAddress(message);
            Message bye = MessageFactory.createByeResponse(message);
            transport.send(address, bye);
            removeSession(session);
            session.updateStatus(SipSession.STATUS.CLOSED);

            currentSession = null;

            if (listener != null) {
                listener.onClosed(TCSProvider.this, session, message, false);
            }
        }
    }

    /**
     * Dispatches a 200 OK by CSeq method and status. For incoming sessions: ACCEPT moves to DONE
     * with the peer SDP parsed, an ACK sent and onAccepted fired; RINGING only sends an ACK;
     * REJECT means the BYE was answered, so the session closes and the listener is notified. The
     * outgoing branch tests currentSession's status rather than the session passed in.
     */
    @Override
    public void onOk(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
            // UPDATE is tested first, so replies to keep-alive requests never reach the call-state
            // branches and only refresh the update time that ComminicationCheck checks.
            if (message.getCSeqHeader().getMethod().equals("UPDATE")) {
                session.setUpdateTime(new Date());
            } else if (session.getStatus() == SipSession.STATUS.RINGING) {
                InetSocketAddress address = getToAddress(message);
                Message ack = MessageFactory.createAckIncommingRequest(message);
                transport.send(address, ack);
            } else if (session.getStatus() == SipSession.STATUS.ACCEPT) {
                session.updateStatus(SipSession.STATUS.DONE);
                session.parseSdp(message);

                InetSocketAddress address = getToAddress(message);
                Message ack = MessageFactory.createAckIncommingRequest(message);
                transport.send(address, ack);

                if (listener != null) {
                    listener.onAccepted(TCSProvider.this, session, message);
                }
            } else if (session.getStatus() == SipSession.STATUS.REJECT) {
                session.updateStatus(SipSession.STATUS.CLOSED);
                if (listener != null) {
                    listener.onClosed(TCSProvider.this, session, message, false);
                }
            }
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
            if (message.getCSeqHeader().getMethod().equals("UPDATE")) {
                session.setUpdateTime(new Date());
            } else if (currentSession.getStatus() == SipSession.STATUS.RINGING) {

                InetSocketAddress address = getToAddress(message);
                Message ack = MessageFactory.createAckIncommingRequest(message);
                transport.send(address, ack);

            } else if (currentSession.getStatus() == SipSession.STATUS.REJECT) {
                session.updateStatus(SipSession.STATUS.CLOSED);
                removeSession(currentSession);
                // Cleared after removal, so isBusy turns false before the listener is told.
                currentSession = null;

                if (listener != null) {
                    listener.onClosed(TCSProvider.this, session, message, false);
                }
            }
        }
    }

    /**
     * Only an outgoing call still in CALLING moves to RINGING and notifies the listener, so
     * repeated ringing replies after the first are ignored.
     */
    @Override
    public void onRinging(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
            if (currentSession.getStatus() == SipSession.STATUS.CALLING) {
                session.updateStatus(SipSession.STATUS.RINGING);

                if (listener != null) {
                    listener.onRinging(TCSProvider.this, session, message);
                }
            }
        }
    }

    @Override
    public void onTrying(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {


        }
    }

    /**
     * An ACK for an accepted incoming call fires onAccepted with currentSession and leaves its
     * status at ACCEPT.
     */
    @Override
    public void onAck(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
            if (currentSession != null) {
                if (currentSession.getStatus() == SipSession.STATUS.ACCEPT) {
                    if (listener != null) {
                        listener.onAccepted(TCSProvider.this, currentSession, message);
                    }
                }
            }

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {


        }
    }

    @Override
    public void onDialog(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {

        }
    }

    /**
     * Every OPTIONS request is answered to its sender, whatever the session state.
     */
    @Override
    public void onOption(SipSession session, Message message) {
        Message response = MessageFactory.createOptionResponse(message);
        InetSocketAddress address = getFromAddress(message);
        transport.send(address, response);
    }

    /**
     * An incoming CANCEL tears the call down through reject(false), but only when a listener is
     * set; the BYE it sends is reported with isUser false.
     */
    @Override
    public void onCancel(SipSession session, Message message) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {
            if (listener != null) {
                reject(false);
            }
        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {

        }
    }

    /**
     * A peer keep-alive refreshes the session's update time and is answered with 200 OK with an
     * empty body.
     */
    @Override
    public void onUpdate(SipSession session, Message message) {
        session.setUpdateTime(new Date());
        InetSocketAddress address = getFromAddress(message);
        Message response = MessageFactory.createOkResponse(message, "", "UPDATE");
        transport.send(address, response);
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

    /**
     * A busy reply to an outgoing call: onBusy is fired first, then the session is closed and
     * removed and currentSession is cleared. onClosed is delivered from a separate thread after a
     * 1000 ms sleep, so this callback returns without waiting.
     */
    @Override
    public void onBusy(final SipSession session,final Message msg) {
        if (session.getType() == SipSession.SessionType.IN_COMMING) {

        } else if (session.getType() == SipSession.SessionType.OUT_GOING) {
            if (listener != null) {
                listener.onBusy(TCSProvider.this, session, msg);
            }
            session.updateStatus(SipSession.STATUS.CLOSED);
            removeSession(session);
            currentSession = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onClosed(TCSProvider.this, session, msg, false);
                    }
                }
            }).start();
        }
    }

    /**
     * True for any current session, including one still CALLING or RINGING.
     */
    @Override
    public boolean isBusy() {
        return currentSession != null;
    }

    // Keeps the current session alive with UPDATE requests and closes it when no update arrived for 10 seconds.
    class ComminicationCheck extends Thread {

        /**
         * Reads the session id once at start. Each pass either closes a stale session and breaks,
         * or sleeps, sends one UPDATE and checks again.
         */
        @Override
        public void run() {
            String sessionID = "";
            if (currentSession != null) {
                try {
                    sessionID = currentSession.getSessionId();
                } catch (Exception e) {

                }
            }

            while (sessionList.containsKey(sessionID)) {
                // Exceptions from any step are swallowed and the loop condition is tested again,
                // so the thread ends only through the break below or through removal of the id
                // from sessionList.
                try {
                    // Stale means more than 10000 ms since the last update: with an update time of
                    // 50000 ms, the session survives at 60000 ms, since 60000 < 60000 is false,
                    // and closes at 60001 ms.
                    if (sessionList.get(sessionID).getUpdateTime().getTime() + 10 * 1000 < System.currentTimeMillis()) {
                        if (listener != null)
                            listener.onClosed(TCSProvider.this, sessionList.get(sessionID), null, false);

                        sessionList.get(sessionID).updateStatus(SipSession.STATUS.CLOSED);
                        removeSession(sessionList.get(sessionID));
                        currentSession = null;
                        break;
                    } else {
                        // A 2500 ms sleep between checks sends roughly four UPDATEs per 10-second
                        // window and notices a stale session up to about 2.5 s late.
                        Thread.sleep(2500);

                        // UPDATE routing follows reject's BYE routing: to the INVITE target for
                        // outgoing sessions, back to the INVITE sender otherwise.
                        if (sessionList.get(sessionID).getType() == SipSession.SessionType.OUT_GOING) {
                            Message message = (Message) sessionList.get(sessionID).getTag();
                            InetSocketAddress address = getToAddress(message);
                            Message update = MessageFactory.createOutgoingUpdateRequest(message);
                            transport.send(address, update);
                        } else {
                            Message message = (Message) sessionList.get(sessionID).getTag();
                            InetSocketAddress address = getFromAddress(message);
                            Message update = MessageFactory.createIncommingUpdateRequest(message);
                            transport.send(address, update);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Console harness: builds a UDP transport from the arguments or their defaults, prints each
     * listener event, starts the provider, then maps input lines to actions: 1 calls, 2 accepts,
     * anything else rejects.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // arguments: local port, local ip, caller ip, called ip, called port
        final int localPort = args.length > 0 ? Integer.parseInt(args[0]) : 5061;
        final String localIp = args.length > 1 ? args[1] : "192.168.2.193";
        final String fromIp = args.length > 2 ? args[2] : "192.168.1.21";
        final String toIp = args.length > 3 ? args[3] : "192.168.2.153";
        final int toPort = args.length > 4 ? Integer.parseInt(args[4]) : 5061;
        TCSProvider tcsProvider = new TCSProvider(new UdpTransport(localPort), localIp);
        tcsProvider.setOnSipListener(new SipListener() {
            @Override
            public void onAccepted(SipProvider mProvider, SipSession sessionID, Message message) {
                System.out.println("onAccepted");
            }

            @Override
            public void onIncomming(SipProvider mProvider, SipSession sessionID, Message message) {
                System.out.println("onIncomming");
            }

            @Override
            public void onRinging(SipProvider mProvider, SipSession sessionID, Message message) {
                System.out.println("onRinging");
            }

            @Override
            public void onClosed(SipProvider mProvider, SipSession sessionID, Message message, boolean isUser) {
                System.out.println("onClosed");
            }

            @Override
            public void onBusy(SipProvider mProvider, SipSession sessionID, Message message) {
                System.out.println("onBusy");
            }
        });
        tcsProvider.start();


        System.out.println("1 bas aras\u0131n,2 kabul et, 0 a bas kapats\u0131n");
        Scanner scanner = new Scanner(System.in);
        while (true) {
            // nextLine throws once input ends, which is the only way out of this loop.
            String line = scanner.nextLine();
            if (line.equals("1")) {
                //2153@192.168.2.153:5061
                tcsProvider.call("2", fromIp, "2153", toIp, toPort);
            } else if (line.equals("2")) {
                tcsProvider.accept();
            } else {
                tcsProvider.reject(true);
            }
        }
    }

}
