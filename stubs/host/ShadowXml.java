/*
 * Stand-in for the part of the host that Robolectric lacks: android.util.Xml.parse needs Expat's
 * native code, which is not there. This shadow hands the parse on to the JDK's SAX parser,
 * namespace-aware as on Android. Registered for every run in robolectric.properties.
 */
package host;

import android.util.Xml;

import java.io.InputStream;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {
    /**
     * Android's Xml.parse throws only IOException or SAXException; this can also throw
     * ParserConfigurationException from newSAXParser.
     */
    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
