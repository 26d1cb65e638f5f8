/*
 * Builds complete SIP messages as new Message objects, each from a received or stored Message or,
 * for one method, from plain call parameters. Response builders copy the Via, From, To, Call-ID
 * and CSeq values of the given message. Request builders go one way or the other: "Outgoing"
 * variants keep that message's From and To roles, and "Incomming" variants and createInviteRequest
 * swap them. The methods share no state except the USER_AGENT field, and none depends on another
 * having been called first. Any method throws NullPointerException if a header getter it chains on
 * returns null.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.address.SipURL;
import com.rentalio.sip.header.AcceptHeader;
import com.rentalio.sip.header.AllowHeader;
import com.rentalio.sip.header.CSeqHeader;
import com.rentalio.sip.header.CallIdHeader;
import com.rentalio.sip.header.ContactHeader;
import com.rentalio.sip.header.FromHeader;
import com.rentalio.sip.header.Header;
import com.rentalio.sip.header.MaxForwardsHeader;
import com.rentalio.sip.header.RequestLine;
import com.rentalio.sip.header.StatusLine;
import com.rentalio.sip.header.ToHeader;
import com.rentalio.sip.header.UserAgentHeader;
import com.rentalio.sip.header.ViaHeader;
import com.rentalio.sip.message.Message;
import com.rentalio.sip.sdp.Random;

/**
 * All members are static. Each call allocates its own Message, so results never share the Message
 * object itself.
 */
public class MessageFactory {
	
	/**
	 * Public, static and not final, so code elsewhere can reassign it. Each method that sets
	 * User-Agent reads it at call time, so only messages built after a change carry the new value.
	 */
	public static String USER_AGENT = "sofia-sip/1.12.11";
	
	/**
	 * Builds a 100 provisional response that keeps the request's From/To orientation. The CSeq
	 * method is fixed to INVITE whatever method the given message carries, and the body is set
	 * empty.
	 */
	public static Message createTryingResponse(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(100, "Trying"));
		// Only the single Via that getViaHeader returns is carried over, rebuilt from its string
		// value.
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		// The request's own To tag is never read. The literal used here is the same tag literal
		// found throughout the class, so every message built here carries that one value wherever
		// a fixed tag is set.
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "INVITE"));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		response.setBody("");
		
		return response;
		
	}
	
	/**
	 * Builds a 101 response in which the From and To addresses are swapped relative to the given
	 * message, and adds Contact, Accept, Allow and Supported headers.
	 */
	public static Message createDialogResponse(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(101, "Dialog Establishment"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		// Swaps the addresses but not the tags. For a request with From A;tag=x and To B, the
		// response gets From B;tag=x and To A with the literal tag.
		response.setFromHeader(new FromHeader(message.getToHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getFromHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "INVITE"));
		// Contact is built only from the host of the To address. No user part or port is passed to
		// it.
		response.setContactHeader(new ContactHeader(message.getToHeader().getNameAddress().getAddress().getHost()));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		// Accept, Allow and Supported hold fixed strings, so the advertised capabilities do not
		// depend on the incoming message.
		response.setAcceptHeader(new AcceptHeader("application/sdp"));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		// Supported has no dedicated class here, so it is set through the generic name/value
		// Header.
		response.setHeader(new Header("Supported","timer, 100rel"));
		
		response.setBody("");
		
		return response;
		
	}
	
	/**
	 * Builds a 180 response with the same From/To orientation as the 100 response. It also adds a
	 * Contact and the capability headers.
	 */
	public static Message createRingingResponse(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(180, "Ringing"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "INVITE"));
		// Unlike createDialogResponse, Contact comes from getViaName on the To header rather than
		// from the To address host.
		response.setContactHeader(new ContactHeader(message.getToHeader().getViaName()));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		response.setHeader(new Header("Supported","timer, 100rel"));
		
		response.setBody("");
		
		return response;
		
	}
	
	/**
	 * Builds a 200 response with Allow, Supported and Content-Disposition headers. There is no
	 * Content-Type and no setBody call, so the body is whatever a new Message starts with.
	 */
	public static Message createOptionResponseNew(Message message) {
		Message response = new Message();

		response.setStatusLine(new StatusLine(200, "OK"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		// Passes the given message's Call-ID and CSeq header objects themselves instead of
		// constructing new ones. The CSeq therefore keeps the request's own method rather than a
		// fixed one.
		response.setCallIdHeader(message.getCallIdHeader());
		response.setCSeqHeader(message.getCSeqHeader());
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		response.setHeader(new Header("Supported","timer, 100rel"));
		response.setHeader(new Header("Content-Disposition","session"));

		return response;

	}
	
	
	/**
	 * Builds a 500 response; the status text, including its trailing space, goes into the status
	 * line as written. This is the only response builder that sets no User-Agent and no body.
	 */
	public static Message createOptionResponse(Message message) {
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(500, "Unhandled by dialog usages "));
		// Adds the request's Via header object directly, not a copy rebuilt from its value.
		response.addViaHeader(message.getViaHeader());
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		// The To tag is taken from the request's From tag, not from the literal used elsewhere.
		// For From tag=x, both From and To carry tag=x.
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		// CSeq method is fixed to OPTIONS, while the sequence number comes from the request.
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "OPTIONS"));
		
		return response;
		
	}
	
	/**
	 * Builds a 200 response carrying sdp as its body. The method argument becomes the CSeq method,
	 * so passing "INVITE" for a request with sequence number 3 yields CSeq 3 INVITE.
	 */
	public static Message createOkResponse(Message message, String sdp, String method) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(200, "OK"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), method));
		response.setContactHeader(new ContactHeader(message.getToHeader().getViaName()));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		response.setHeader(new Header("Supported","timer, 100rel"));
		// Content-Type and Content-Disposition are set no matter what sdp contains, since the body
		// is always declared as session description.
		response.setHeader(new Header("Content-Type","application/sdp"));
		response.setHeader(new Header("Content-Disposition","session"));
		response.setBody(sdp);


		return response;
		
	}
	
	/**
	 * Builds a 486 response with From and To swapped, like createDialogResponse: the From address
	 * comes from the request's To and keeps the request's From tag.
	 */
	public static Message createBusyResponseEx(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(486, "Busy Here"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getToHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getFromHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "INVITE"));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		response.setHeader(new Header("Supported","timer, 100rel"));
		
		response.setBody("");
		
		return response;
		
	}
	
	/**
	 * Builds a 486 response with the same headers as createBusyResponseEx, except that From and To
	 * keep the request's orientation.
	 */
	public static Message createBusyResponse(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(486, "Busy Here"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "INVITE"));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		response.setHeader(new Header("Supported","timer, 100rel"));
		
		response.setBody("");
		
		return response;
		
	}
	
	
	/**
	 * Builds a 200 response to a BYE, with the CSeq method fixed to BYE and the usual Allow and
	 * Supported headers.
	 */
	public static Message createByeResponse(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(200, "OK"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "BYE"));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		response.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		response.setHeader(new Header("Supported","timer, 100rel"));
		response.setBody("");

		
		return response;
		
	}
	
	/**
	 * Builds a 200 response to a CANCEL, with the CSeq method fixed to CANCEL. It sets no Allow or
	 * Supported headers, unlike the BYE response.
	 */
	public static Message createCancelResponse(Message message) {
		
		Message response = new Message();
		
		response.setStatusLine(new StatusLine(200, "OK"));
		response.addViaHeader(new ViaHeader(message.getViaHeader().getValue()));
		response.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		response.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		response.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		response.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "CANCEL"));
		response.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		response.setBody("");
		
		return response;
		
	}
	
	
/**
 * The same port is used for the request URI, Via, From and To. Both the Via and the Contact name
 * the caller server, and the branch is a new random 20-character string.
 */
public static Message createCallRequest(String callId, String callerNumber, String callerServer, String calledNumber, String calledServer, 
			int port, String sdp) {
		
		// With calledNumber 2000, calledServer H2, callerNumber 1000, callerServer H1 and port
		// 5060, the result is INVITE to 2000@H2:5060, Via UDP H1:5060 and From 1000@H1:5060. The
		// To header is 2000@H2:5060 with no tag.
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("INVITE", new SipURL(calledNumber, calledServer, port)));
		request.addViaHeader(new ViaHeader("UDP", callerServer, port, Random.nextString(20)));
		request.setFromHeader(new FromHeader(new SipURL(callerNumber, callerServer, port), "crvteZFKF04XF"));
		request.setToHeader(new ToHeader(new SipURL(calledNumber, calledServer, port)));
		// The Call-ID header is built from a second CallIdHeader wrapping callId, not from the
		// string directly.
		request.setCallIdHeader(new CallIdHeader(new CallIdHeader(callId)));
		// The sequence number starts at 1. The builders below that take a Message copy the number
		// from it unchanged.
		request.setCSeqHeader(new CSeqHeader(1L, "INVITE"));
		request.setContactHeader(new ContactHeader(callerServer));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		request.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		request.setHeader(new Header("Supported","timer, 100rel"));
		request.setHeader(new Header("Content-Type","application/sdp"));
		request.setHeader(new Header("Content-Disposition","session"));
		request.setBody(sdp);
		
		return request;
		
	}
	
	/**
	 * Builds an INVITE aimed back at the party in the given message's From. Roles are reversed:
	 * the request line targets From's getViaName, and Via and Contact use the host (and, for Via,
	 * the port) of the To address.
	 */
	public static Message createInviteRequest(Message message, String sdp) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("INVITE", message.getFromHeader().getViaName()));
		
		request.addViaHeader(new ViaHeader("UDP", message.getToHeader().getNameAddress().getAddress().getHost(),
				message.getToHeader().getNameAddress().getAddress().getPort(), Random.nextString(20)));
		// The local side, taken from the old To address, gets the literal tag, and the remote side
		// keeps the tag of the old From.
		request.setFromHeader(new FromHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		request.setToHeader(new ToHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		// Reuses the given message's sequence number with method INVITE, so the CSeq number is not
		// advanced.
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "INVITE"));
		request.setContactHeader(new ContactHeader(message.getToHeader().getNameAddress().getAddress().getHost()));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		request.setAllowHeader(new AllowHeader("INVITE, ACK, BYE, CANCEL, OPTIONS, PRACK, MESSAGE, SUBSCRIBE, NOTIFY, REFER, UPDATE"));
		request.setHeader(new Header("Supported","timer, 100rel"));
		request.setHeader(new Header("Content-Type","application/sdp"));
		request.setHeader(new Header("Content-Disposition","session"));
		request.setBody(sdp);
		
		return request;
		
	}
	
	
	/**
	 * Builds an ACK that keeps the given message's orientation: the request line targets To's
	 * getViaName, and Via takes the host and port of the To address.
	 */
	public static Message createAckOutgoingRequest(Message message) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("ACK", message.getToHeader().getViaName()));
		request.addViaHeader(new ViaHeader("UDP", message.getToHeader().getNameAddress().getAddress().getHost(),
				message.getToHeader().getNameAddress().getAddress().getPort(), message.getViaHeader().getBranch()));
		// Max-Forwards is set to 70 only in the ACK, UPDATE and BYE builders. The INVITE builders
		// and all responses set none.
		request.setMaxForwardsHeader(new MaxForwardsHeader(70));
		request.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		// Both tags are carried over as they are, so the ACK matches the dialog identifiers of the
		// given message.
		request.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), message.getToHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "ACK"));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		request.setBody("");
		
		return request;
		
	}
	
	
	/**
	 * Identical to createAckOutgoingRequest except that the Via host and port come from the From
	 * address instead of the To address.
	 */
	public static Message createAckIncommingRequest(Message message) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("ACK", message.getToHeader().getViaName()));
		request.addViaHeader(new ViaHeader("UDP", message.getFromHeader().getNameAddress().getAddress().getHost(),
				message.getFromHeader().getNameAddress().getAddress().getPort(), message.getViaHeader().getBranch()));
		request.setMaxForwardsHeader(new MaxForwardsHeader(70));
		request.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		request.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), message.getToHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "ACK"));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		request.setBody("");
		
		return request;
		
	}
	
	
	/**
	 * Builds an UPDATE in the given message's orientation: target from To's getViaName, and Via
	 * and Contact from the From address host. A new random 20-character branch is generated for
	 * the Via.
	 */
	public static Message createOutgoingUpdateRequest(Message message) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("UPDATE", message.getToHeader().getViaName()));
		request.addViaHeader(new ViaHeader("UDP", message.getFromHeader().getNameAddress().getAddress().getHost(),
				message.getFromHeader().getNameAddress().getAddress().getPort(), Random.nextString(20)));
		request.setMaxForwardsHeader(new MaxForwardsHeader(70));
		request.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		request.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), message.getToHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		// Copies the sequence number unchanged, with the method replaced by UPDATE.
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "UPDATE"));
		request.setContactHeader(new ContactHeader(message.getFromHeader().getNameAddress().getAddress().getHost()));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		request.setBody("");
		
		return request;
		
	}
	
	
	/**
	 * Mirror of createOutgoingUpdateRequest with the roles swapped. The target comes from From's
	 * getViaName, Via and Contact use the To address, and each side keeps its own tag while
	 * changing position.
	 */
	public static Message createIncommingUpdateRequest(Message message) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("UPDATE", message.getFromHeader().getViaName()));
		request.addViaHeader(new ViaHeader("UDP", message.getToHeader().getNameAddress().getAddress().getHost(),
				message.getToHeader().getNameAddress().getAddress().getPort(), Random.nextString(20)));
		request.setMaxForwardsHeader(new MaxForwardsHeader(70));
		// The old To becomes From with the To tag, and the old From becomes To with the From tag.
		// For From A;tag=x and To B;tag=y, the result is From B;tag=y and To A;tag=x.
		request.setFromHeader(new FromHeader(message.getToHeader().getNameAddress(), message.getToHeader().getTag()));
		request.setToHeader(new ToHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "UPDATE"));
		request.setContactHeader(new ContactHeader(message.getToHeader().getNameAddress().getAddress().getHost()));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		request.setBody("");
		
		return request;
		
	}
	
	
	/**
	 * Builds a BYE with roles swapped: the target is From's getViaName, and Via and Contact use
	 * the To address with a new random branch.
	 */
	public static Message createIncommingByeRequest(Message message) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("BYE", message.getFromHeader().getViaName()));
		request.addViaHeader(new ViaHeader("UDP", message.getToHeader().getNameAddress().getAddress().getHost(),
				message.getToHeader().getNameAddress().getAddress().getPort(), Random.nextString(20)));
		request.setMaxForwardsHeader(new MaxForwardsHeader(70));
		// The local From tag is set to the literal rather than taken from the old To tag, while
		// the remote side keeps the old From tag.
		request.setFromHeader(new FromHeader(message.getToHeader().getNameAddress(), "crvteZFKF04XF"));
		request.setToHeader(new ToHeader(message.getFromHeader().getNameAddress(), message.getFromHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "BYE"));
		request.setContactHeader(new ContactHeader(message.getToHeader().getNameAddress().getAddress().getHost()));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		request.setBody("");
		
		return request;
		
	}
	
	
	/**
	 * Builds a BYE in the given message's orientation: the target is To's getViaName, and Via uses
	 * the From address host and port with a new branch.
	 */
	public static Message createOutgoingByeRequest(Message message) {
		
		Message request = new Message();
		
		request.setRequestLine(new RequestLine("BYE", message.getToHeader().getViaName()));
		request.addViaHeader(new ViaHeader("UDP", message.getFromHeader().getNameAddress().getAddress().getHost(),
				message.getFromHeader().getNameAddress().getAddress().getPort(), Random.nextString(20)));
		request.setMaxForwardsHeader(new MaxForwardsHeader(70));
		// From keeps its address, but its tag is replaced by the literal. To keeps both its
		// address and its tag.
		request.setFromHeader(new FromHeader(message.getFromHeader().getNameAddress(), "crvteZFKF04XF"));
		request.setToHeader(new ToHeader(message.getToHeader().getNameAddress(), message.getToHeader().getTag()));
		request.setCallIdHeader(new CallIdHeader(message.getCallIdHeader().getCallId()));
		request.setCSeqHeader(new CSeqHeader(message.getCSeqHeader().getSequenceNumber(), "BYE"));
		// Contact here is built from the To address host. createOutgoingUpdateRequest instead uses
		// the From host for its Contact.
		request.setContactHeader(new ContactHeader(message.getToHeader().getNameAddress().getAddress().getHost()));
		request.setUserAgentHeader(new UserAgentHeader(USER_AGENT));
		
		request.setBody("");
		
		return request;
		
	}
	

}
