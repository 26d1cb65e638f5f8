/*
 * Holds one contact's name, IP address, port, user id, descriptive strings and apartment, room and
 * door names, marked @JsObject, together with an enum for message kind, an enum for contact type
 * and an inner Alarms class of four flags plus a time. Getters for name, apartment and room return
 * "" in place of null, while toTitle and toAparmentAndRoomName read the raw fields and build
 * labels only from those that are set. An Alarms object comes from createAlarm and must be
 * attached with setAlarms. codecInfo and isConnected are public fields that code sets directly.
 */
package com.rentalio.sip.contact;

import com.rentalio.json.JsObject;

import java.util.Date;

@JsObject
public class Contact
{
   /**
    * Holds the canonical class name as an ordinary instance field, so it travels with the object's
    * other non-transient state.
    */
   String className = Contact.class.getCanonicalName();

   private String name;
   private String ipAddress;
   private Integer port;
   private Integer userId;
   /**
    * Marked transient like codecInfo and isConnected, so serializers that honour the modifier
    * leave it out.
    */
   private transient Date activationTime;
   private String description;
   private String uniqueId;
   private MessageType messageType = MessageType.Contact;
   private String apartmentName = null;
   private String roomName = null;
   private String doorName = null;
   /**
    * Starts as "" rather than null, unlike the other string fields.
    */
   private String cameraUrl = "";
   private boolean visible = false;
   private ContactType type = ContactType.None;
   private String data = null;
   private Alarms alarms;
   /**
    * Each Contact gets its own CodecInfo, with all values at -1.
    */
   public transient CodecInfo codecInfo = new CodecInfo();
   public transient boolean isConnected = false;

   public String getDoorName()
   {
      return doorName;
   }

   public void setDoorName(
            String doorName )
   {
      this.doorName = doorName;
   }

   /**
    * Alarms is a non-static inner class, so it needs this Contact as its enclosing instance. The
    * result is not stored; pass it to setAlarms to attach it.
    */
   public Alarms createAlarm()
   {
      return new Alarms();
   }

   public Contact()
   {

   }

   public Contact(
            Integer userId,
            String name,
            String ipAddress,
            Integer port )
   {
      this.name = name;
      this.ipAddress = ipAddress;
      this.port = port;
      this.userId = userId;
   }

   /**
    * @return the className
    */
   public String getClassName()
   {
      return className;
   }

   public void setData(
            String data )
   {
      this.data = data;
   }

   public String getData()
   {
      return data;
   }

   /**
    * Resets a null field, for example one left by setMessageType(null), back to Contact before
    * returning it, so callers never get null.
    */
   public MessageType getMessageType()
   {
      if( messageType == null )
         messageType = MessageType.Contact;
      return messageType;
   }

   public void setMessageType(
            MessageType messageType )
   {
      this.messageType = messageType;
   }

   /**
    * Only this getter maps null to ""; the label builders below read the field itself.
    */
   public String getApartmentName()
   {
      return apartmentName == null
               ? ""
               : apartmentName;
   }

   public void setApartmentName(
            String apartmentName )
   {
      this.apartmentName = apartmentName;
   }

   /**
    * Trims each part and joins them with one space. Apartment " A1 " and room "5" give "A1 5".
    * Apartment "A1" with a null room gives "A1 ", which the final trim turns into "A1". Both null
    * gives "".
    */
   public String toAparmentAndRoomName()
   {
      String result = "";
      if( apartmentName != null )
         result += apartmentName.trim() + " ";
      if( roomName != null )
         result += roomName.trim();

      return result.trim();
   }

   /**
    * Puts the name on a new line only after a non-empty apartment or room part. Apartment "A1",
    * room "5" and name "Door" give "A1 5\nDoor". With both location fields null the result is just
    * "Door".
    */
   public String toTitle()
   {
      String result = "";
      if( apartmentName != null )
         result += apartmentName.trim() + " ";
      if( roomName != null )
         result += roomName.trim();
      if( name != null )
      {
         if( result.equals( "" ) )
            result += name.trim();
         else
            result += "\n" + name.trim();
      }

      return result.trim();
   }

   public String getCameraUrl()
   {
      return cameraUrl;
   }

   public void setCameraUrl(
            String cameraUrl )
   {
      this.cameraUrl = cameraUrl;
   }

   public ContactType getType()
   {
      return type;
   }

   public void setType(
            ContactType type )
   {
      this.type = type;
   }

   public String getName()
   {
      return name == null
               ? ""
               : name;
   }

   public void setName(
            String name )
   {
      this.name = name;
   }

   public String getIpAddress()
   {
      return ipAddress;
   }

   public void setIpAddress(
            String ipAddress )
   {
      this.ipAddress = ipAddress;
   }

   public Integer getPort()
   {
      return port;
   }

   public void setPort(
            Integer port )
   {
      this.port = port;
   }

   public Integer getUserId()
   {
      return userId;
   }

   public void setUserId(
            Integer userId )
   {
      this.userId = userId;
   }

   public Date getActivationTime()
   {
      return activationTime;
   }

   public void setActivationTime(
            Date activationTime )
   {
      this.activationTime = activationTime;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(
            String description )
   {
      this.description = description;
   }

   public String getUniqueId()
   {
      return uniqueId;
   }

   public void setUniqueId(
            String uniqueId )
   {
      this.uniqueId = uniqueId;
   }

   public String getRoomName()
   {
      return roomName == null
               ? ""
               : roomName;
   }

   public void setRoomName(
            String roomName )
   {
      this.roomName = roomName;
   }

   public boolean getVisible()
   {
      return visible;
   }

   public void setVisible(
            boolean visible )
   {
      this.visible = visible;
   }

   public Alarms getAlarms()
   {
      return alarms;
   }

   public void setAlarms(
            Alarms alarms )
   {
      this.alarms = alarms;
   }

   public enum MessageType
   {
      Contact, Message
   }

   public enum ContactType
   {
      None,
      Console,
      Maestro,
      Dahua,
      Tcs;
   }

   /**
    * A non-static inner class, so each instance is bound to the Contact that created it.
    */
   public class Alarms
   {
      private boolean hirsiz = false;
      private boolean yangin = false;
      private boolean gaz = false;
      private boolean suBaskini = false;
      /**
       * Stays -1 until setAlarmTime is called.
       */
      private long alarmTime = -1;

      public boolean isHirsiz()
      {
         return hirsiz;
      }

      public void setHirsiz(
               boolean hirsiz )
      {
         this.hirsiz = hirsiz;
      }

      public boolean isYangin()
      {
         return yangin;
      }

      public void setYangin(
               boolean yangin )
      {
         this.yangin = yangin;
      }

      public boolean isGaz()
      {
         return gaz;
      }

      public void setGaz(
               boolean gaz )
      {
         this.gaz = gaz;
      }

      public boolean isSuBaskini()
      {
         return suBaskini;
      }

      public void setSuBaskini(
               boolean suBaskini )
      {
         this.suBaskini = suBaskini;
      }

      /**
       * Autoboxes the primitive field, so the result is never null.
       */
      public Long getAlarmTime()
      {
         return alarmTime;
      }

      public void setAlarmTime(
               long alarmTime )
      {
         this.alarmTime = alarmTime;
      }

      /**
       * Uses non-short-circuit | on the four flags, so it is true when any flag is set. alarmTime
       * is not considered.
       */
      public boolean isAlarm()
      {
         return hirsiz |
                  yangin |
                  gaz |
                  suBaskini;
      }

      @Override
      public String toString()
      {
         // The leading "" makes + concatenate strings. Flags appear without separators in the
         // order hirsiz, yangin, gaz, suBaskini, for example "truefalsefalsefalse".
         return "" + hirsiz + yangin + gaz + suBaskini;
      }
   }
}
