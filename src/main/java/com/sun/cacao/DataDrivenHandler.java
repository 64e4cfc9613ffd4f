package com.sun.cacao;

import com.sun.cacao.agent.JmxClient;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The DataDriven handler.
 **/
public class DataDrivenHandler
    extends DefaultHandler {

    // constants
    private static final String MBEANS_ELEMENT = "mbeans";
    private static final String MBEAN_ELEMENT = "mbean";
    private static final String PARAMETERS_ELEMENT = "parameters";
    private static final String PARAMETER_ELEMENT = "parameter";

    private static final String TYPE_ATTRIBUTE = "type";
    private static final String CLASS_ATTRIBUTE = "class";
    private static final String NAME_ATTRIBUTE = "instance";
    private static final String DESC_ATTRIBUTE = "description";

    private static final String PARAMETER_NAME_ATTRIBUTE = "param-name";
    private static final String PARAMETER_VALUE_ATTRIBUTE = "param-value";

    private static final String MODULE_DTD_URI =
        "urn:sun:n1:cacao:datadriven:dtd:1_1";

    // logger
    private static Logger logger = Logger.getLogger("com.sun.cacao");


    // private fields
    private String text = "";

    /**
     * Stays null until an mbeans element starts, so getMBeans returns null for a document without
     * one.
     */
    private List mbeans = null;
    private DataDrivenInfo mbean = null;

    private Properties parameters = null;

    /**
     * Gets the MBeans specified in the parsed XML file.
     *
     * @return a collection of MBeans that has been parsed
     */
    public List getMBeans() {
        return mbeans;
    }

    // overridden method from DefaultHandler

    /**
     * Resolves an external entity.
     * <p>
     * It allows for a local resolution of the module dtd file.
     * In a J2ME configuration no resolution is done.
     *
     * @param publicId the public identifier
     * @param systemId the system identifier of the dtd
     *
     * @return an InputSource
     */
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
        // When the use.j2me parameter reads "true", returning null leaves every entity to the
        // parser's default resolution, with no local DTD lookup.
        if (Boolean.valueOf(JmxClient.getStringParameter(null, "use.j2me")).booleanValue()) {

            // we suppose the xml is well formed
            // we always return null and the parser uses its default resolution
            if(logger.isLoggable(Level.FINER))
                logger.finer("no XML validation with J2ME SAX parser");
            return null;
        }

        // The system id is matched case-insensitively against the module DTD URN. A match is
        // served from the DTD bundled on this class's class loader, and a missing resource aborts
        // the parse. Any other id falls back to default resolution.
        if (systemId.toLowerCase().equals(MODULE_DTD_URI)) {
            InputStream inputStream = getClass().getClassLoader()
                .getResourceAsStream("com/sun/cacao/module_xml.dtd");
            if (inputStream != null) {
                return new InputSource(inputStream);
            } else {
                throw new SAXException("Module DTD not found in local " +
                    "classloader");
            }
        } else {
            return null;
        }
    }

    /**
     * Receive notification of the start of an element.
     *
     * @param uri     The Namespace URI, or the empty string if
     *                the element has no Namespace URI or if Namespace
     *                processing is not being performed.
     * @param local   The local name (without prefix), or the
     *                empty string if Namespace processing is not being
     *                performed.
     * @param qName   The qualified name (with prefix), or the
     *                empty string if qualified names are not available.
     * @param attrs   The attributes attached to the element.  If
     *                there are no attributes, it shall be an empty
     *                Attributes object.
     *
     */
    public void startElement(String uri, String local, String qName,
        Attributes attrs) {
        // resets text
        text = "";

        // Elements are matched by qualified name, which relies on the parser being
        // namespace-unaware. Each mbeans element replaces the list and drops beans collected
        // earlier.
        if (qName.equals(MBEANS_ELEMENT)) {
            mbeans = new LinkedList();
        } else if (qName.equals(MBEAN_ELEMENT)) {
            // Attributes are read as given, so absent ones are stored as null.
            mbean = new DataDrivenInfo();

            // picks type, name, class and description attributes
            mbean.setType(attrs.getValue(TYPE_ATTRIBUTE));
            mbean.setInstance(attrs.getValue(NAME_ATTRIBUTE));
            mbean.setClassName(attrs.getValue(CLASS_ATTRIBUTE));
            mbean.setDescription(attrs.getValue(DESC_ATTRIBUTE));
        } else if (qName.equals(PARAMETERS_ELEMENT)) {
            // Parameter elements write into the Properties made by the latest parameters element,
            // so they must appear inside one.
            parameters = new Properties();
        } else if (qName.equals(PARAMETER_ELEMENT)) {
            String paramName =
                attrs.getValue(PARAMETER_NAME_ATTRIBUTE);

            // An absent or empty param-name throws and stops the parse. A missing param-value is
            // stored as an empty string, and a repeated name keeps its last value.
            if (paramName == null || paramName.equals("")) {
                throw new IllegalArgumentException("Missing a parameter " +
                    "name in parameter section");
            }

            String paramValue = attrs.getValue(PARAMETER_VALUE_ATTRIBUTE);
            if (paramValue == null) {
                paramValue = "";
            }

            parameters.setProperty(paramName, paramValue);
        }
    }


    /**
     * Receive notification of the end of an element.
     *
     * @param uri     The Namespace URI, or the empty string if the
     *                element has no Namespace URI or if Namespace
     *                processing is not being performed.
     * @param local   The local name (without prefix), or the
     *                empty string if Namespace processing is not being
     *                performed.
     * @param qName   The qualified name (with prefix), or the
     *                empty string if qualified names are not available.
     *
     */
    public void endElement(String uri, String local, String qName) {
        if (qName.equals(PARAMETERS_ELEMENT)) {
            // Parameters are attached when their section closes, so they belong to the mbean
            // element that encloses them.
            mbean.setParameters(parameters);
        } else if (qName.equals(MBEAN_ELEMENT)) {
            // A bean joins the list only when its element closes.
            mbeans.add(mbean);
        }
    }

    /**
     * Receive notification of character data inside an element.
     *
     * @param ch     The characters to append.
     * @param start  The start position in the character array.
     * @param length The number of characters to use from the
     *               character array.
     *
     */
    public void characters(char[] ch, int start, int length) {
        String s = new String(ch, start, length);
        text = text + s.trim();
    }

    // ErrorHandler interface implementation

    /**
     * Receive a warning.
     *
     * @param exc  The warning information encapsulated in a
     *             SAX parse exception.
     * @exception SAXException  Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.SAXParseException
     */
    public void warning(SAXParseException exc) throws SAXException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info(exc.getMessage());
        }

        // Rethrowing makes a warning as fatal as an error, so the parse stops at the first
        // reported problem. With validation on, any DTD violation stops the load.
        throw exc;
    }

    /**
     * Receive an error.
     *
     * @param exc  The error information encapsulated in a
     *             SAX parse exception.
     * @exception SAXException  Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.SAXParseException
     */
    public void error(SAXParseException exc) throws SAXException {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning(exc.getMessage());
        }

        throw exc;
    }

    /**
     * Report a fatal XML parsing error.
     *
     * @param exc  The error information encapsulated in a
     *             SAX parse exception.
     * @exception SAXException  Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.SAXParseException
     */
    public void fatalError(SAXParseException exc) throws SAXException {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning(exc.getMessage());
        }

        throw exc;
    }
}
