package com.sun.cacao.container;

import com.sun.cacao.DeploymentDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class Parser provides a way to parse deployment descriptors.
 */
public class Parser {

    /** Logger. */
    private static Logger logger =
            Logger.getLogger("com.sun.cacao.container");

    /** Factory for parsers */
    private SAXParserFactory factory;
    
    /** Version names */
    private String versionNames = null;
    
    /**
     * Constructor.
     */
    public Parser()
            throws FactoryConfigurationError {
        // Obtain a factory for parsers
        factory = SAXParserFactory.newInstance();

        // Set the parser validation
        factory.setValidating(true);

        // Specify that we need a parser which is not namespace aware
        factory.setNamespaceAware(false);

        // Do not expand external general entities found in descriptors
        try {
            // Stops descriptors from pulling in external general entities. A parser without this
            // feature leaves its default in place.
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser implementation
        } catch (SAXException e) {
            // feature not supported by this parser implementation
        }
    }

    public Parser(String versionNames)
            throws FactoryConfigurationError {
        // this() runs first so the factory is configured before versionNames is stored.
        this();
        this.versionNames = versionNames;
    }
    
    /**
     * Parse the file and return the corresponding deployment descriptor.
     *
     * @param stream Input stream
     * @return a DeploymentDescriptor object
     * @exception IllegalArgumentException if the file is malformed
     * @exception SAXException if a parsing error occured
     * @exception IOException if a I/O exception occured
     */
    public DeploymentDescriptor getDeploymentDescriptor(InputStream stream)
            throws IllegalArgumentException, SAXException, IOException {
        logger.finer("Create a deployment descriptor from input stream.");

        // Obtain the parser
        SAXParser parser = null;

        try {
            // A new parser and handler are created per call, so no parse state carries over
            // between descriptors.
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new SAXException("ParserConfigurationException: "
                    + e.getMessage());
        }

        // set up our own document handler which should be configured to receive
        // startDocument(), endDocument(), startElement(), endElement(), etc.
        DeploymentDescriptorHandler handler =
                new DeploymentDescriptorHandler(versionNames);

        // parse the file.  note that there are 2 parse() methods:
        // 1) parse(InputSource, DefaultHandler)
        // 2) parse(String uri, DefaultHandler)
        // uri is the URI identifying the file to be retrieved and parsed.
        // 1) requires an InputSource instance so we use the InputStream
        //    parameter
        // 2) we don't have an URI (we have only an InputStream) so we use
        //    the 1st method
        InputSource is = new InputSource(stream);
       
        is.setSystemId("");       
        parser.parse(is, handler);
        return (handler.getDeploymentDescriptor()).getCopy();
    }

    /**
     * Parse the file and return the corresponding deployment descriptor.
     *
     * @param fileName File to parse
     * @return a DeploymentDescriptor object
     * @exception IllegalArgumentException if the file is malformed
     * @exception SAXException if a parsing error occured
     * @exception IOException if a I/O exception occured
     */
    public DeploymentDescriptor getDeploymentDescriptor(String fileName)
            throws IllegalArgumentException, SAXException, IOException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Create a deployment descriptor from the xml file " +
                    fileName);
        }
        try (InputStream inputStream = new FileInputStream(fileName)) {
            return getDeploymentDescriptor(inputStream);
        }
    }
}
