/*
 * Turns each message from the transport into a per-call session event and keeps the live calls in
 * a map keyed by the Call-ID. The constructor registers the provider with its transport, so every
 * received message reaches onReceive. onReceive looks up the session for the message's Call-ID. An
 * unknown INVITE creates an incoming session, while BYE, CANCEL and busy responses remove theirs.
 * The matching OnEventListener handler then runs. Subclasses supply those handlers and the
 * call-control methods, and report to the application through SipListener.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * Abstract because the OnEventListener handlers that onReceive calls, and the call-control
 * methods, must come from a subclass.
 */
public abstract class SipProvider implements Transport.OnTransportEvent, SipSession.OnEventListener
{
    /**
     * Set through setOnSipListener. Nothing in this class invokes it, so when each callback fires
     * is decided by subclasses.
     */
    public interface SipListener
    {
        public void onIncomming(SipProvider provider, SipSession session, Message msg);
        public void onRinging(SipProvider provider, SipSession session, Message msg);
        public void onAccepted(SipProvider provider, SipSession session, Message msg);

        public void onBusy(SipProvider provider, SipSession session, Message msg);
        public void onClosed(SipProvider provider, SipSession session, Message msg, boolean bCancel);
    }
    protected Transport transport;
    protected SipListener listener;

    /**
     * Keyed by the Call-ID value. onReceive adds incoming sessions and drops them on BYE, CANCEL
     * or busy, and removeSession lets subclasses drop others.
     */
    protected HashMap<String, SipSession> sessionList = new HashMap<String, SipSession>();

    String localIp;
    public SipProvider(Transport transport, String localIp)
    {
        this.transport = transport;
        this.localIp = localIp;

        // From here on, messages from the transport arrive in onReceive.
        this.transport.setOnTransportEventListener(this);
    }

    public void setOnSipListener(SipListener listener)
    {
        this.listener = listener;
    }
    public boolean isOpened()
    {
        return transport.isOpened();
    }

    public String getLocalIp()
    {
        return localIp;
    }
    public void setLocalIp(String value)
    {
        this.localIp = value;
    }
    public boolean start() throws IOException
    {
        return this.transport.open();
    }

    /**
     * Uses the host and port of the From header's address. The InetSocketAddress constructor tries
     * to resolve the host name and throws IllegalArgumentException for a port outside 0 to 65535.
     */
    protected InetSocketAddress getFromAddress(Message message)
    {
        String host = message.getFromHeader().getNameAddress().getAddress().getHost();
        int port = message.getFromHeader().getNameAddress().getAddress().getPort();
        return new InetSocketAddress(host, port);
    }

    protected InetSocketAddress getToAddress(Message message)
    {
        String host = message.getToHeader().getNameAddress().getAddress().getHost();
        int port = message.getToHeader().getNameAddress().getAddress().getPort();
        return new InetSocketAddress(host, port);
    }

    public boolean stop() throws IOException
    {
        return this.transport.close();
    }

    public abstract boolean accept();

    public abstract boolean reject(boolean bBusy);

    public abstract boolean call(String from, String to, String name, String password, Integer expires);

    public abstract boolean cancel();

    public abstract SipSession getCurrentSession();

    /**
     * Default answer, which subclasses may override.
     */
    public boolean isBusy()
    {
        return false;
    }

    @Override
    public void onReceive(Message msg)
    {
        // Messages without a Call-ID are dropped, since the Call-ID is the only key into
        // sessionList.
        if (msg.hasCallIdHeader() == false) return;
        SipSession session = sessionList.get(msg.getCallIdHeader().getCallId());

        // Branches are tested in order and only the first match runs. A repeat INVITE on an
        // existing session counts as a re-INVITE only for an outgoing session and is ignored for
        // an incoming one.
        if (msg.isInvite())
        {
            if (session == null)
            {
                // Stored before onInvite runs, so the handler can already find the session. A
                // retransmitted INVITE with the same Call-ID then takes the existing-session path
                // instead of creating a second session.
                session = new SipSession(msg.getCallIdHeader().getCallId(), this);
                sessionList.put(msg.getCallIdHeader().getCallId(), session);
                onInvite(session, msg);
            }
            else if (session.getType() == SipSession.SessionType.OUT_GOING)
            {
                onReInvite(session, msg);
            }
        }
        else if (msg.isOption())
        {
            // For this and every later kind, a message whose Call-ID has no stored session is
            // dropped without any callback.
            if (session != null) onOption(session, msg);
        }
        else if (msg.isAck())
        {
            if (session != null) onAck(session, msg);
        }
        else if (msg.isBye())
        {
            if (session != null)
            {
                // The handler runs before removal, so it still sees the session in sessionList.
                onBye(session, msg);
                sessionList.remove(session.getSessionId());
            }
        }
        else if (msg.isCancel())
        {
            if (session != null)
            {
                onCancel(session, msg);
                sessionList.remove(session.getSessionId());
            }
        }
        else if (msg.isTrying())
        {
            if (session != null)
            {
                onTrying(session, msg);
            }
        }
        else if (msg.isRinging())
        {
            if (session != null)
            {
                onRinging(session, msg);
            }
        }
        else if (msg.isDialog())
        {
            if (session != null)
            {
                onDialog(session, msg);
            }
        }
        else if (msg.isOk())
        {
            if (session != null)
            {
                onOk(session, msg);
            }
        }
        else if (msg.isTrying())
        {
            if (session != null)
            {
                onTrying(session, msg);
            }
        }
        else if (msg.isBusy())
        {
            if (session != null)
            {
                onBusy(session, msg);
                sessionList.remove(session.getSessionId());
            }
        }
        else if (msg.isUpdate())
        {
            if (session != null)
            {
                onUpdate(session, msg);
            }
        }
        else if (msg.isStatus(481))
        {
            if (session != null)
            {
                // A 481 response reaches onNotExist but leaves the session in sessionList.
                onNotExist(session, msg);
            }
        }
    }

    /**
     * Removes by getSessionId(), which for sessions created in onReceive equals the Call-ID key.
     */
    protected void removeSession(SipSession session) {
        sessionList.remove(session.getSessionId());
    }
}
