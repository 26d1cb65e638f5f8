/*
 * Builds the WS-Security UsernameToken once, in the constructor. A fresh 16-byte nonce and the
 * current UTC time to the second are hashed with the password, and the digest, the Base64 nonce
 * and the time fill the nested Security, UsernameToken, Password and Nonce classes that Simple XML
 * writes out. Header.of is the entry the requests use and gives null when no user is set.
 */
package com.rentalio.camera.onvif.schema.request;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * SOAP header carrying the WS-Security user name token: the password goes as
 * Base64(SHA-1(nonce + created + password)).
 */
@Root(name = "Header")
public class Header {
    @Element(name = "Security")
    @Namespace(prefix = "wsse", reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
    public Security security = new Security();

    /**
     * The header for this user, or null when no user is set, for devices that answer anonymous
     * requests.
     */
    public static Header of(String userName, String password) {
        // A null or empty user name gives null; a non-empty user with a null password makes the
        // constructor throw IllegalStateException.
        return userName != null && userName.length() > 0 ? new Header(userName, password) : null;
    }

    public Header(String userName, String password) {
        try {
            // A new random nonce is drawn for each header.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            // Second precision with a literal Z; the UTC zone set below is what makes that Z
            // correct.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String created = format.format(new Date());

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // Digest order is nonce bytes, then the created text, then the password, the texts as
            // UTF-8 bytes; a device checking the token rebuilds the hash in this order.
            sha1.update(nonce);
            sha1.update(created.getBytes("UTF-8"));
            sha1.update(password.getBytes("UTF-8"));

            security.token.userName = userName;
            // A 20-byte SHA-1 digest gives 28 Base64 characters and the 16-byte nonce gives 24;
            // the Nonce element holds the encoded nonce, while the digest used the raw bytes.
            security.token.password.value = java.util.Base64.getEncoder().encodeToString(sha1.digest());
            security.token.nonce.value = java.util.Base64.getEncoder().encodeToString(nonce);
            security.token.created = created;
        } catch (Exception e) {
            // Missing SHA-1 or UTF-8 support and a null password all end here as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Root(name = "Security")
    public static class Security {
        @Element(name = "UsernameToken")
        @Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
        public UsernameToken token = new UsernameToken();
    }

    @Root(name = "UsernameToken")
    public static class UsernameToken {
        @Element(name = "Username")
        @Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
        public String userName;

        @Element(name = "Password")
        @Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
        public Password password = new Password();

        @Element(name = "Nonce")
        @Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
        public Nonce nonce = new Nonce();

        @Element(name = "Created")
        @Namespace(prefix = "wsu", reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")
        public String created;
    }

    @Root(name = "Password")
    public static class Password {
        @Attribute(name = "Type")
        public String type = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";

        @Text
        public String value;
    }

    @Root(name = "Nonce")
    public static class Nonce {
        @Attribute(name = "EncodingType")
        public String encodingType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

        @Text
        public String value;
    }
}
