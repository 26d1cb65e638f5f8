package com.rentalio.sip.address;

import com.rentalio.sip.tools.SipParser;

/**
 * Two name-addresses are equal under equals(Object) when their urls are equal; the display name is
 * ignored.
 */
public class NameAddress
{
   String name;
   SipURL url;

   public NameAddress(
            String name,
            SipURL url)
   {
      this.name = name;
      this.url = url;
   }

   public NameAddress(SipURL url)
   {
      name = null;
      this.url = url;
   }

   /** Copy constructor. */
   public NameAddress(NameAddress name_addr)
   {
      name = name_addr.getDisplayName();
      url = name_addr.getAddress();
   }

   public NameAddress(String name_addr_str)
   {
      // Parses the text and keeps only the name and url of the temporary result.
      SipParser par = new SipParser(name_addr_str);
      NameAddress aux = par.getNameAddress();
      name = aux.name;
      url = aux.url;
   }

   /** Clones this. */
   @Override
   public Object clone()
   {
      // A shallow clone: the url object stays shared with this one.
      return new NameAddress(this);
   }

   /** Equals; compares only the url. */
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof NameAddress))
         return false;
      NameAddress na = (NameAddress) obj;
      return url.equals(na.getAddress());
   }

   /** Hash code; derived only from the url, consistent with equals(Object). */
   @Override
   public int hashCode()
   {
      return url == null ? 0 : url.hashCode();
   }

   /** Gets the url. */
   public SipURL getAddress()
   {
      return url;
   }

   /** Returns the name used for display. */
   public String getDisplayName()
   {
      return name;
   }

   /**
    * Checks if this name-address has a displayable name.
    * 
    * @return <b>true</b> if this name-address has a display name
    */
   public boolean hasDisplayName()
   {
      return name != null;
   }

   public void removeDisplayName()
   {
      name = null;
   }

   public void setAddress(SipURL url)
   {
      this.url = url;
   }

   /** Sets the name. */
   public void setDisplayName(String name)
   {
      this.name = name;
   }

   /**
    * This overload is chosen only when the argument's static type is NameAddress. It compares the
    * urls, as equals(Object) does.
    */
   public boolean equals(NameAddress name_addr)
   {
      return equals((Object) name_addr);
   }

   @Override
   public String toString()
   {
      // With display name "Ann" this gives "\"Ann\" <url>"; without one, just "<url>".
      return hasDisplayName()
               ? "\"" + name
                        + "\" <" + url + ">"
               : "<" + url + ">";
   }
}
