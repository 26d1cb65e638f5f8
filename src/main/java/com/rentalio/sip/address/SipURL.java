package com.rentalio.sip.address;

/** A sip: URI of the form sip:user@host:port; user and port may be left out. */
public class SipURL
{
   String user;
   String host;
   int port;

   public SipURL(
            String user,
            String host,
            int port)
   {
      this.user = user;
      this.host = host;
      this.port = port;
   }

   public String getHost()
   {
      return host;
   }

   /** The port, or the SIP default 5060 when the URI names none. */
   public int getPort()
   {
      return port > 0 ? port : 5060;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof SipURL && toString().equals(obj.toString());
   }

   @Override
   public int hashCode()
   {
      return toString().hashCode();
   }

   @Override
   public String toString()
   {
      return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
   }
}
