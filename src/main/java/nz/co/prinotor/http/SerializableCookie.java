/*
 * Serializes a cookie by hand: the Cookie itself is transient, and writeObject stores eight of its
 * values. readObject rebuilds them as a BasicClientCookie, and getCookie prefers that rebuilt
 * cookie.
 */
package nz.co.prinotor.http;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Makes an Apache cookie Java-serializable, so Http2 can keep it in the preferences. A wrapper
 * of no cookie cannot be serialized.
 */
public class SerializableCookie implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Being final and transient, this field stays null in a deserialized instance; clientCookie
	 * takes its place there.
	 */
	private transient final Cookie cookie;
	private transient BasicClientCookie clientCookie;

	public SerializableCookie(Cookie cookie)
	{
		this.cookie = cookie;
	}

	/**
	 * The wrapped cookie, or after reading, a cookie rebuilt with the same values.
	 */
	public Cookie getCookie()
	{
		return clientCookie != null ? clientCookie : cookie;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		if (cookie == null)
			throw new NotSerializableException("no cookie");
		// The write order must match readObject exactly; changing one without the other misreads
		// already stored cookies.
		out.writeObject(cookie.getName());
		out.writeObject(cookie.getValue());
		out.writeObject(cookie.getComment());
		out.writeObject(cookie.getDomain());
		out.writeObject(cookie.getExpiryDate());
		out.writeObject(cookie.getPath());
		out.writeInt(cookie.getVersion());
		// Only these eight values are kept; any other cookie attribute is lost on a round trip.
		out.writeBoolean(cookie.isSecure());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Java evaluates arguments left to right, so the name is read before the value, as they
		// were written.
		clientCookie = new BasicClientCookie((String) in.readObject(), (String) in.readObject());
		clientCookie.setComment((String) in.readObject());
		clientCookie.setDomain((String) in.readObject());
		clientCookie.setExpiryDate((Date) in.readObject());
		clientCookie.setPath((String) in.readObject());
		clientCookie.setVersion(in.readInt());
		clientCookie.setSecure(in.readBoolean());
	}
}
