package com.rentalio.sip.contact;

import com.rentalio.json.JsObject;

/**
 * A message sent to the contacts by multicast, beside their announcements.
 */
@JsObject
public class Message
{
   /**
    * Carried in the JSON, so ContactDiscovery tells a message from a contact announcement.
    */
   String className = Message.class.getCanonicalName();
}
