/*
 * Keeps the saved NVR entries in memory and converts them to and from the XML file named by
 * NVRLIST_FILENAME. The stream constructor runs the SAX handler NVRListXmlParser over UTF-8 input
 * and adopts its list. writeList serializes every entry as an NVR element with one child element
 * per field, and the add, edit and remove methods change the list by row index. Values round-trip
 * as text: ports and type as decimal, and auto-login as 1 or 0. Callers open and close the
 * streams.
 */
package mobile.android.seenergy;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class NVRList {

	public final static String	NVRLIST_FILENAME			= "NVRList.xml";
	private static final String	TAG_NVRList					= "NVRList";
	private static final String	TAG_NVR						= "NVR";
	private static final String	TAG_NVR_NAME				= "Name";
	private static final String	TAG_NVR_IP					= "IP";
	private static final String	TAG_NVR_PORT				= "Port";
	private static final String	TAG_NVR_STREAMING_PORT		= "StreamingPort";
	private static final String	TAG_NVR_USERNAME			= "UserName";
	private static final String	TAG_NVR_PASSWORD			= "Password";
	private static final String	TAG_NVR_AUTOLOGIN			= "AutoLogin";
	private static final String	TAG_NVR_TYPE				= "Type";

	/**
	 * Inner rather than static, so each instance belongs to an NVRList; the parser, also inner,
	 * can still create them.
	 */
	public class NVRInfo {
		public String	m_strName;
		public String	m_strIP;
		public int		m_nPort;
		public int		m_nStreamingPort;
		public String	m_strUserName;
		public String	m_strPassword;
		public boolean	m_bAutoLogin;
		public int 		m_nType;
	};

	private List<NVRInfo>	m_listNVRs	= null;

	public NVRList() {
		m_listNVRs = new ArrayList<NVRInfo>();
	}

	/**
	 * The list starts empty and is replaced only when the whole parse succeeds, so a malformed
	 * file yields an empty list plus a log entry, dropping any entries read before the error.
	 */
	public NVRList(InputStream is) {
		m_listNVRs = new ArrayList<NVRInfo>();
		try {
			NVRListXmlParser parser = new NVRListXmlParser();
			Xml.parse(is, Xml.Encoding.UTF_8, parser);
			m_listNVRs = parser.getList();
		} catch (Exception e) {
			Log.e("NVRList", "Error parsing NVR list XML file");
		}
	}

	/**
	 * Returns the list itself, so changes a caller makes through it are what writeList later
	 * saves.
	 */
	public List<NVRInfo> getNVRs() {
		return m_listNVRs;
	}

	/**
	 * Appends at the end, so the new entry's row equals the previous size; no duplicate check is
	 * made.
	 */
	public void addNVR(	String strName, String strIP, int nPort, int nStreamingPort, String strUserName, String strPassword, boolean bAutoLogin,
						int nType) {
		NVRInfo tInfo = new NVRInfo();
		tInfo.m_strName = strName;
		tInfo.m_strIP = strIP;
		tInfo.m_nPort = nPort;
		tInfo.m_nStreamingPort = nStreamingPort;
		tInfo.m_strUserName = strUserName;
		tInfo.m_strPassword = strPassword;
		tInfo.m_bAutoLogin = bAutoLogin;
		tInfo.m_nType = nType;
		m_listNVRs.add(tInfo);
	}

	public void editNVR(int row, String strName, String strIP, int nPort, int nStreamingPort, String strUserName, String strPassword,
						boolean bAutoLogin, int nType) {
		// An out-of-range row throws from get and is only logged, leaving the list unchanged.
		try {
			NVRInfo tInfo = m_listNVRs.get(row);
			tInfo.m_strName = strName;
			tInfo.m_strIP = strIP;
			tInfo.m_nPort = nPort;
			tInfo.m_nStreamingPort = nStreamingPort;
			tInfo.m_strUserName = strUserName;
			tInfo.m_strPassword = strPassword;
			tInfo.m_bAutoLogin = bAutoLogin;
			tInfo.m_nType = nType;
		} catch (Exception e) {
			Log.e("NVR List", "modify list error");
		}
	}

	public void remNVR(int row) {
		try {
			// Removing shifts every later row down by one; an out-of-range row is ignored.
			m_listNVRs.remove(row);
		} catch (Exception e) {

		}
	}

	public void writeList(OutputStream os) {

		XmlSerializer s = Xml.newSerializer();
		// The document is built in a StringWriter and written to os in one call, so an exception
		// during serialization leaves os untouched; all errors are swallowed.
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// The true argument writes standalone="yes" into the XML declaration.
			s.startDocument("UTF-8", true);

			s.startTag("", TAG_NVRList);

			for (NVRInfo rInfo : m_listNVRs) {
				s.startTag("", TAG_NVR);

				s.startTag("", TAG_NVR_NAME);
				s.text(rInfo.m_strName);
				s.endTag("", TAG_NVR_NAME);

				s.startTag("", TAG_NVR_IP);
				s.text(rInfo.m_strIP);
				s.endTag("", TAG_NVR_IP);

				s.startTag("", TAG_NVR_PORT);
				s.text(String.valueOf(rInfo.m_nPort));
				s.endTag("", TAG_NVR_PORT);

				s.startTag("", TAG_NVR_STREAMING_PORT);
				s.text(String.valueOf(rInfo.m_nStreamingPort));
				s.endTag("", TAG_NVR_STREAMING_PORT);

				s.startTag("", TAG_NVR_USERNAME);
				s.text(rInfo.m_strUserName);
				s.endTag("", TAG_NVR_USERNAME);

				s.startTag("", TAG_NVR_PASSWORD);
				s.text(rInfo.m_strPassword);
				s.endTag("", TAG_NVR_PASSWORD);

				s.startTag("", TAG_NVR_AUTOLOGIN);
				// Stored as 1 or 0; the parser reads any nonzero integer back as true.
				s.text(rInfo.m_bAutoLogin ? "1" : "0");
				s.endTag("", TAG_NVR_AUTOLOGIN);
				
				s.startTag("", TAG_NVR_TYPE);
				s.text(String.valueOf(rInfo.m_nType));
				s.endTag("", TAG_NVR_TYPE);

				s.endTag("", TAG_NVR);
			}

			s.endTag("", TAG_NVRList);

			s.endDocument();

			os.write(writer.toString().getBytes("utf-8"));
		} catch (Exception e) {

		}

	}

	private class NVRListXmlParser extends DefaultHandler {

		/**
		 * Set in startDocument, so it stays null until parsing has begun.
		 */
		private List<NVRInfo>	m_listParsedNVRs	= null;
		/**
		 * The entry being filled; replaced at each NVR start tag and appended to the list at its
		 * end tag.
		 */
		private NVRInfo			m_rNvrInfo;

		/**
		 * Collects character data across callbacks, since SAX may deliver one text node in several
		 * characters calls.
		 */
		private StringBuffer	buffer				= new StringBuffer();

		public List<NVRInfo> getList() {
			return m_listParsedNVRs;
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			buffer.append(ch, start, length);
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equals(TAG_NVR)) {
				m_listParsedNVRs.add(m_rNvrInfo);
			} else if (localName.equals(TAG_NVR_NAME)) {
				m_rNvrInfo.m_strName = buffer.toString().trim();
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_IP)) {
				m_rNvrInfo.m_strIP = buffer.toString().trim();
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_PORT)) {
				try {
					// Empty or non-numeric text, for example "", falls back to port 0.
					m_rNvrInfo.m_nPort = Integer.parseInt(buffer.toString().trim());
				} catch (Exception e) {
					m_rNvrInfo.m_nPort = 0;
				}
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_STREAMING_PORT)) {
				try {
					m_rNvrInfo.m_nStreamingPort = Integer.parseInt(buffer.toString().trim());
				} catch (Exception e) {
					m_rNvrInfo.m_nStreamingPort = 0;
				}
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_USERNAME)) {
				m_rNvrInfo.m_strUserName = buffer.toString().trim();
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_PASSWORD)) {
				m_rNvrInfo.m_strPassword = buffer.toString().trim();
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_AUTOLOGIN)) {
				try {
					// "1" gives true, "0" gives false, and text that is not an integer also gives
					// false.
					m_rNvrInfo.m_bAutoLogin = Integer.parseInt(buffer.toString().trim()) != 0;
				} catch (Exception e) {
					m_rNvrInfo.m_bAutoLogin = false;
				}
				buffer.setLength(0);
			} else if (localName.equals(TAG_NVR_TYPE)) {
				try {
					m_rNvrInfo.m_nType = Integer.parseInt(buffer.toString().trim());
				} catch (Exception e) {
					m_rNvrInfo.m_nType = 0;
				}
				buffer.setLength(0);
			}
			super.endElement(uri, localName, qName);
		}

		@Override
		public void startDocument() throws SAXException {
			m_listParsedNVRs = new ArrayList<NVRInfo>();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals(TAG_NVR)) {
				// A fresh NVRInfo per NVR element keeps entries from sharing fields; a field whose
				// child tag is absent keeps its Java default of null, 0 or false.
				m_rNvrInfo = new NVRInfo();
			}
			super.startElement(uri, localName, qName, attributes);
		}
	}
}
