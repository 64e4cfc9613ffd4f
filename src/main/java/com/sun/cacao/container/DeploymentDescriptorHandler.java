package com.sun.cacao.container;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.agent.JmxClient;
import com.sun.cacao.element.AdministrativeStateEnum;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class DeploymentDescriptorHandler provides a way to handle SAX events for
 * deployment descriptors.
 */

public class DeploymentDescriptorHandler extends DefaultHandler {

    /** Name of the element corresponding to a module */
    private static final String MODULE_ELEMENT = "module";

    /** Name of the element corresponding to the module class */
    private static final String MODULE_CLASS_ELEMENT = "module-class";

    /** Name of the element corresponding to the module description */
    private static final String DESCRIPTION_ELEMENT = "description";

    /** Name of the element corresponding to the module dependencies */
    private static final String DEPENDENCIES_ELEMENT = "module-dependencies";

    /** Name of the element corresponding to an instance dependency */
    private static final String DEPENDENCY_ELEMENT = "instance-dependency";

    /** Name of the element corresponding to the name of a module */
    private static final String NAME_ELEMENT = "name";

    /** Name of the element corresponding to the version of a module */
    private static final String VERSION_ELEMENT = "version";

    /** Name of the element corresponding to the private path of a module */
    private static final String PRIVATE_PATH_ELEMENT = "private-path";

    /** Name of the element corresponding to the public path of a module */
    private static final String PUBLIC_PATH_ELEMENT = "public-path";

    /** Name of the element corresponding to the library path of a module */
    private static final String LIBRARY_PATH_ELEMENT = "library-path";

    /** Name of the element corresponding to a path element */
    private static final String PATH_ELEMENT = "path-element";

    /** Name of the element corresponding to supported version */
    private static final String SUPPORTED_VERSION_ELEMENT
            = "cacao-version-supported";

    /** Name of the element corresponding to estimative heap size */
    private static final String HEAP_ELEMENT = "heap-requirements-kilobytes";

    /** Name of the element corresponding to mbean instances descriptor */
    private static final String DATA_DRIVEN_ELEMENT
            = "mbean-instances-descriptor";

    /** Name of the element corresponding to parameters */
    private static final String PARAMETERS_ELEMENT = "parameters";

    /** Name of the element corresponding to a parameter */
    private static final String PARAMETER_ELEMENT = "parameter";

    /** Name of the element corresponding to the name of a parameter */
    private static final String PARAMETER_NAME_ELEMENT = "param-name";

    /** Name of the element corresponding to the value of a parameter */
    private static final String PARAMETER_VALUE_ELEMENT = "param-value";

    /** Name of the attribute corresponding to a name for an element */
    private static final String NAME_ATTRIBUTE = "name";

    /** Name of the attribute corresponding to a version for an element */
    private static final String VERSION_ATTRIBUTE = "version";

    /** Name of the attribute corresponding to an administrative state */
    private static final String STATE_ATTRIBUTE
            = "initial-administrative-state";

    /** Name of the attribute specifying strong or weak dependency */
    private static final String DEPENDENCY_TYPE_ATTRIBUTE
            = "dependency-type";

    /** Name of the attribute specifying whether module is ignored at start-up */
    private static final String IGNORED_STARTUP_ATTRIBUTE
            = "ignored-at-startup";

    /** Name of the attribute specifying whether to enable or not the module on demand */
    private static final String ENABLE_ON_DEMAND_ATTRIBUTE
            = "enable-on-demand";

   /** Name of the attribute specifying whether a more recent version of a dependency is allowed */
    private static final String ALLOW_MORE_RECENT_ATTRIBUTE
            = "allow-more-recent";
    
    /** Default version in case it is not specified */
    private static final String DEFAULT_VERSION = "1.0";

    /** Label for strong dependence */
    private static final String STRONG_DEPENDENCY = "STRONG_DEPENDENCY";

    /** Label for weak dependence */
    private static final String WEAK_DEPENDENCY = "WEAK_DEPENDENCY";

    /** Label for yes */
    private static final String YES = "yes";

    /** Label for no */
    private static final String NO = "no";
    
    /** DTD URI for modules constructed using Cacao 1.0 */
    private static final String MODULE_DTD_1_0_URI
        = "urn:sun:n1:cacao:module:dtd:1_0";
   
    /** DTD URI for modules */
    private static final String MODULE_DTD_URI
        = "urn:sun:n1:cacao:module:dtd:1_1";
   
    /** Logger. */
    private static Logger logger =
            Logger.getLogger("com.sun.cacao.container");

    /** Version names */
    private String versionNames = null;

    /** Deployment descriptor being built */
    private DeploymentDescriptor descriptor = null;

    /** Text for an element */
    private String text = "";

    /** List of dependencies */
    private List dependencies = null;

    /** Name of a dependency */
    private String dependencyModuleName;

    /** Version of a dependency */
    private String dependencyVersion;

    /** Whether it is a weak dependency */
    private boolean dependencyWeak;

    /** Whether modules with a more recent version can be used */
    private boolean dependencyVersionAllow;

    /** Properties */
    private Properties parameters = null;

    /** Name of a parameter */
    private String parameterName;

    /** Value of a parameter */
    private String parameterValue;

    /** Type of path */
    private String pathType = null;

    /** List of paths */
    private List paths = null;

    
    /**
     * Constructor
     */
    public DeploymentDescriptorHandler(String versionNames) {
        super();

        this.versionNames = versionNames;
        descriptor = new DeploymentDescriptor();
    }

    /**
     * Return the deployment descriptor corresponding to the file
     *
     * @return a DeploymentDescriptor object
     */
    public DeploymentDescriptor getDeploymentDescriptor() {
        return descriptor;
    }

    
    /**
     * Supplies the DTD for validation. Returning null lets the parser resolve the system id by its
     * own means. A returned InputSource makes it read the bundled copy instead.
     */
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException {
        // With the "use.j2me" parameter set, no bundled DTD is supplied for any system id.
        if (Boolean.valueOf(JmxClient.getStringParameter(null, "use.j2me")).
            booleanValue()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("no XML validation with J2ME SAX parser");
            }
            return null;
        }

        InputStream localDTD = null;

        // Only the two URNs (compared lower-cased) and the three fixed paths (compared exactly)
        // get the bundled DTD. Any other id returns null below.
        if ((systemId.toLowerCase().equals(MODULE_DTD_1_0_URI)) 
            || (systemId.toLowerCase().equals(MODULE_DTD_URI)) 
            || (systemId.equals("file:///opt/module.dtd")) 
            || (systemId.equals("file:///opt/sun/module.dtd")) 
            || (systemId.equals("../module.dtd"))) {
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Support for DTD paths other than a URN have been deprecated;"
                    + " Please use the URN \"" + MODULE_DTD_URI + "\"");
            }
            return null;
        }
        
        // The three path forms still get the bundled DTD, but each use is logged at FINE.
        if ((systemId.equals("file:///opt/module.dtd")) 
            || (systemId.equals("file:///opt/sun/module.dtd")) 
            || (systemId.equals("../module.dtd"))) {
            
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Support for DTD paths other than a URN have been deprecated;"
                + " Please use the URN \"" + MODULE_DTD_URI + "\"");
            }
        }
        
        // Every accepted id, whether the 1.0 or the 1.1 URN, maps to this one resource.
        localDTD =
                getClass().getClassLoader().getResourceAsStream("com/sun/cacao/module.dtd");

        if (localDTD != null) {
            return new InputSource(localDTD);
        } else {

            // Throwing stops the parse rather than letting the parser look for an accepted id
            // elsewhere.
            throw new SAXException("Module DTD not found in local classloader");
        }
    }

    /**
     * This method has to be implemented to get a call at the end of the
     * document.
     */
    public void endDocument() {
        // Runs after every element has been seen, so module-class and cacao-version-supported are
        // already final. A 1.0 descriptor must name a module class. Later versions fall back to
        // the no-entry-point module.
        if (descriptor.getModuleClass() == null) {
            // Without cacao-version-supported the descriptor is a 1.0 one.
            if ( descriptor.getCacaoVersion() == null
                 || descriptor.getCacaoVersion().equals("1.0") ) {
                /* She is a 1.0 descriptor, so she needs an entry point class */
                throw new IllegalArgumentException(
                    "For module compatible with" + "1.0, " +
                    "a module class must be provided."
                );
            } else {
                descriptor.setModuleClass(
                    "com.sun.cacao.noentrypoint.NoEntryPointModule"
                );
                // An existing public path list is reused, so the fallback jar goes after the
                // module's own entries.
                List publicPaths = descriptor.getPublicPaths();
                if (publicPaths == null) {
                    publicPaths = new LinkedList();
                }
                    URL url = null;
                    // With cacao.jar.dir "/opt/c/lib" and "/" as separator, this gives
                    // "file:/opt/c/lib/cacao_noentrypoint.jar".
                    String tmpUrl = "file:" +
                        Container.getProperty("cacao.jar.dir") +
                        System.getProperty("file.separator") + 
                        "cacao_noentrypoint.jar";
                    try {
                        url = new URL(tmpUrl); 
                    } catch (MalformedURLException e) {
                        // Reported as IllegalArgumentException, the same type as every other
                        // descriptor error from this handler.
                        throw new IllegalArgumentException(
                            "Failed to parse URL: " + tmpUrl);
                    }
                publicPaths.add(url);
                descriptor.setPublicPaths(publicPaths);
            }
        }
    }

    /**
     * This method has to be implemented to get a call when the start of an
     * element is encountered.
     *
     * @param uri Namespace URI
     * @param localName Local name of the element
     * @param qName Qualified name of the element
     * @param attributes Element attributes
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        // The text is cleared only at start tags, so only a leaf element's body is meaningful at
        // its end tag.
        text = "";

        // Matching is on qName because the factory in Parser is not namespace aware.
        if (qName.equals(MODULE_ELEMENT)) {
            setModuleAttributes(attributes);
        } else if (qName.equals(DEPENDENCIES_ELEMENT)) {
            dependencies = new LinkedList();
        } else if (qName.equals(DEPENDENCY_ELEMENT)) {
            dependencyModuleName = null;
            dependencyVersion = null;
            dependencyVersionAllow = false;
            // A dependency is weak unless dependency-type is exactly "STRONG_DEPENDENCY"
            // (case-sensitive). Any other value stays weak.
            dependencyWeak = true;

            //extract dependency attribute (weak or strong dependency ?)
            String value = attributes.getValue(DEPENDENCY_TYPE_ATTRIBUTE);

            if (value != null) {
                if (value.equals(STRONG_DEPENDENCY)) {
                    dependencyWeak = false;
                }
            }
        }        
        else if (qName.equals(VERSION_ELEMENT)) {            
            // allow-more-recent accepts "yes" or "no" in any case. An absent attribute means
            // false, and any other value is rejected.
            String value = attributes.getValue(ALLOW_MORE_RECENT_ATTRIBUTE);
            if (value !=null) {
                if (value.equalsIgnoreCase(YES)) {
                    dependencyVersionAllow = true;
                } else if (value.equalsIgnoreCase(NO)) {
                    dependencyVersionAllow = false;
                } else {
                     throw new IllegalArgumentException(
                    "Invalid value for attribute " + ALLOW_MORE_RECENT_ATTRIBUTE + ": " +
                        value + " (\"" + YES + "\" or \"" + NO + "\" expected)"
                         );
                }
            }  else
                dependencyVersionAllow = false;            
        }
        else if (qName.equals(PARAMETERS_ELEMENT)) {
            parameters = new Properties();
        } else if (qName.equals(PARAMETER_ELEMENT)) {
            // Cleared so values from the previous parameter do not carry over.
            parameterName = null;
            parameterValue = null;
        } else if (qName.equals(PUBLIC_PATH_ELEMENT)) {
            // pathType records which of the three sections is open. It decides how each
            // path-element is parsed and where the list is stored.
            pathType = PUBLIC_PATH_ELEMENT;
            paths = new LinkedList();
        } else if (qName.equals(PRIVATE_PATH_ELEMENT)) {
            pathType = PRIVATE_PATH_ELEMENT;
            paths = new LinkedList();
        } else if (qName.equals(LIBRARY_PATH_ELEMENT)) {
            pathType = LIBRARY_PATH_ELEMENT;
            paths = new LinkedList();
        }
    }

    /**
     * This method has to be implemented to get a call when the end of an
     * element is encountered.
     *
     * @param uri Namespace URI
     * @param localName Local name of the element
     * @param qName Qualified name of the element
     */
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals(DESCRIPTION_ELEMENT)) {
            descriptor.setDescription(text);
        } else if (qName.equals(MODULE_CLASS_ELEMENT)) {

            // An empty module-class body is rejected here. An absent element is handled in
            // endDocument.
            if ((text == null) || text.equals("")) {
                throw new IllegalArgumentException(
                    "Missing module's class name");
            }

            descriptor.setModuleClass(text);
        } else if (qName.equals(SUPPORTED_VERSION_ELEMENT)) {
            // An empty body counts as "1.0", which must still pass checkFrameworkVersion before it
            // is stored.
            if ((text == null) || text.equals("")) {
                // set by default to the default version
                text = DEFAULT_VERSION;
            }       
            
            // first check if this version is supported by the current version
            // of cacao
            checkFrameworkVersion(text);
            descriptor.setCacaoVersion(text);
        } else if (qName.equals(HEAP_ELEMENT)) {
            // Must be a decimal int of 0 or more. For example, "2048" is accepted, while "-1", ""
            // and "3000000000" are all rejected.
            int heap = 0;

            try {
                heap = Integer.parseInt(text);

                // This exception is not a NumberFormatException, so it passes through the catch
                // below unchanged.
                if (heap < 0) {
                    throw new IllegalArgumentException("Negative heap value "
                            + "is not supported: " + heap);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "Invalid value for heap: " + text);
            }

            descriptor.setHeap(heap);
        } else if (qName.equals(DATA_DRIVEN_ELEMENT)) {
            if ((text == null) || text.equals("")) {
                throw new IllegalArgumentException(
                    "Missing a value for " + DATA_DRIVEN_ELEMENT +
                    "element");
            }

            descriptor.setMbeanInstancesDescriptor(text);
        } else if (qName.equals(NAME_ELEMENT)) {
            dependencyModuleName = text;
        } else if (qName.equals(VERSION_ELEMENT)) {
            // Checked at the end tag, so an empty version element fails the X.Y check.
            dependencyVersion = text;
            checkModuleVersion(dependencyVersion);
        }  else if (qName.equals(DEPENDENCY_ELEMENT)) {
            // dependencyVersion is cleared at each dependency start, so this default applies per
            // dependency.
            if (dependencyVersion == null) {
                // default version
                dependencyVersion = DEFAULT_VERSION;
            }
            dependencies.add(new Dependency(dependencyModuleName,
                    dependencyVersion, dependencyVersionAllow , dependencyWeak));
        } else if (qName.equals(DEPENDENCIES_ELEMENT)) {
            // The list is handed over whole. A later dependencies section starts a new list.
            descriptor.setDependencies(dependencies);
        } else if (qName.equals(PARAMETER_NAME_ELEMENT)) {
            parameterName = text;
        } else if (qName.equals(PARAMETER_VALUE_ELEMENT)) {
            if (text == null) {
                // nothing was specified
                text = "";
            }

            // An empty body stores "" as the value.
            parameterValue = text;
        } else if (qName.equals(PARAMETER_ELEMENT)) {
            // A non-empty name is required. A repeated name overwrites the earlier value in the
            // Properties.
            if ((parameterName == null) || parameterName.equals("")) {
                throw new IllegalArgumentException(
                    "Missing a parameter name in parameters section");
            }

            parameters.setProperty(parameterName, parameterValue);
        } else if (qName.equals(PARAMETERS_ELEMENT)) {
            descriptor.setParameters(parameters);
        } else if (qName.equals(PATH_ELEMENT)) {
            if ((pathType.equals(LIBRARY_PATH_ELEMENT))) {
                paths.add(text);
            } else {
                URL url = null;

                try {
                    url = new URL(text);
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(
                        "Invalid URL: " + text);
                }

                // java.net.URL lower-cases the protocol, so "FILE:" is accepted as well.
                if ( ! url.getProtocol().equals("file") ) {
                    throw new IllegalArgumentException(
                             "Protocol not supported: " + url.getProtocol() +
                             "(" + text + ")");
                }

                paths.add(url);
            }
        } else if (qName.equals(PUBLIC_PATH_ELEMENT)) {
            // Each path section gets a fresh list at its start tag, so sections do not share
            // entries.
            descriptor.setPublicPaths(paths);
        } else if (qName.equals(PRIVATE_PATH_ELEMENT)) {
            descriptor.setPrivatePaths(paths);
        } else if (qName.equals(LIBRARY_PATH_ELEMENT)) {
            descriptor.setLibraryPaths(paths);
        }
    }

    /**
     * This method has to be implemented to get callbacks containing the text
     * found as part of an element's body.
     *
     * @param ch Containing the characters
     * @param start Index of the first character
     * @param length Number of characters
     */
    public void characters(char[] ch, int start, int length) {
        String value = new String(ch, start, length);

        // Body text is concatenated from every chunk since the last start tag, with each chunk
        // trimmed.
        text += value.trim();
    }

    /**
     * This method has to be implemented to get warning messages.
     *
     * @param exception Exception thrown
     * @exception SAXException Exception thrown if the parser finds
     * the exception is to be treated as a fatal error
     */
    public void warning(SAXParseException exception)
            throws SAXException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info(exception.getMessage());
        }

        // Warnings are rethrown too, so any parser warning aborts the parse just like an error.
        throw exception;
    }

    /**
     * This method has to be implemented to get error messages.
     *
     * @param exception Exception thrown
     * @exception SAXException Exception thrown if the parser finds
     * the exception is to be treated as a fatal error
     */
    public void error(SAXParseException exception)
            throws SAXException {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning(exception.getMessage());
        }

        // DefaultHandler ignores recoverable errors. Rethrowing makes DTD validation failures
        // abort the parse.
        throw exception;
    }

    /**
     * This method has to be implemented to get fatal error messages.
     *
     * @param exception Exception thrown
     * @exception SAXException Exception thrown if the parser finds
     * the exception is to be treated as a fatal error
     */
    public void fatalError(SAXParseException exception)
            throws SAXException {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning(exception.getMessage());
        }

        throw exception;
    }

    /**
     * Set attributes of the module.
     *
     * @param attributes List of XML attributes of the module
     */
    private void setModuleAttributes(Attributes attributes) {      
        // decode module attributes
        String nameValue, versionValue, stateValue, ignoredValue, onDemandValue;
        
        nameValue = attributes.getValue(NAME_ATTRIBUTE);
        descriptor.setName(nameValue);

        versionValue = attributes.getValue(VERSION_ATTRIBUTE);
        // An absent version becomes "1.0" without a check. A given version must follow X.Y.
        if (versionValue == null) {
            versionValue = DEFAULT_VERSION;
        } else { 
            checkModuleVersion(versionValue);
        }
        descriptor.setVersion(versionValue);
               
        // The initial state is UNLOCKED unless the attribute names another one.
        AdministrativeStateEnum initialState = AdministrativeStateEnum.UNLOCKED;
        stateValue = attributes.getValue(STATE_ATTRIBUTE);
        if (stateValue != null) {
            initialState = (AdministrativeStateEnum)com.sun.cacao.Enum.
                getEnum(AdministrativeStateEnum.class, stateValue);
        }
        descriptor.setInitialAdministrativeState(initialState);
        
        // Accepts "yes" or "no" in any case. An absent attribute means false, and any other value
        // is rejected.
        ignoredValue = attributes.getValue(IGNORED_STARTUP_ATTRIBUTE);
        if (ignoredValue != null) {
            if (ignoredValue.equalsIgnoreCase(YES)) {
                descriptor.setIgnoredAtStartup(true);
            } else if (ignoredValue.equalsIgnoreCase(NO)) {
                descriptor.setIgnoredAtStartup(false);
            } else throw new IllegalArgumentException(
                    "Invalid value for attribute " + IGNORED_STARTUP_ATTRIBUTE + ": " +
                    ignoredValue + " (\"" + YES + "\" or \"" + NO + "\" expected)"
                    );

        } else  descriptor.setIgnoredAtStartup(false);

        // Follows the same yes/no rules as ignored-at-startup.
        onDemandValue = attributes.getValue(ENABLE_ON_DEMAND_ATTRIBUTE);
        if (onDemandValue != null) {
            if (onDemandValue.equalsIgnoreCase(YES)) {
                descriptor.setEnableOnDemand(true);
            } else if (onDemandValue.equalsIgnoreCase(NO)) {
                descriptor.setEnableOnDemand(false);
            } else {
                throw new IllegalArgumentException(
                    "Invalid value for attribute " + ENABLE_ON_DEMAND_ATTRIBUTE + ": " +
                    onDemandValue + " (\"" + YES + "\" or \"" + NO + "\" expected)"
                    );

             }
        } else descriptor.setEnableOnDemand(false);
    }

    
    /**
     * 
     * Checks a module's "version" string to see if it follows 
     *  the X.Y syntax, where X and Y are both integers and     
     *  X >= 1 and Y >= 0.      
     *                                                                        
     * @param version the "version" string to check.
     *                  
     * @throws IllegalArgumentException if the version string does not follow     
     *                                  the X.Y syntax 
     */
    private void checkModuleVersion(String version) throws IllegalArgumentException {
              
        // For example, "1.0" and "2.13" pass. "1" and "1.2.3" fail the token count, "1.x" fails
        // parsing, "0.5" fails the major check, and "1.-1" fails the minor check.
        int major = -1;
        int minor = -1;
        boolean valid = true;
        
        StringTokenizer st = new StringTokenizer(version, ".");
        if (st.countTokens() != 2) { //should be 2 : the major and the minor numbers
            valid = false;
        } else {
            try {
                major = Integer.parseInt(st.nextToken());
                minor = Integer.parseInt(st.nextToken());                
            } catch (Exception exc) {
                // Catches NumberFormatException, including values too large for an int.
                valid = false;
            }                               
        }
         
        if (valid == false) {
            throw new IllegalArgumentException("Version number, " + version
                + " does not follow X.Y syntax with X "
                + "and Y integer for module version");
        }
        
        if (major < 1) {
            throw new IllegalArgumentException("For module version, " + version + 
                " major number should be superior or equal to 1.");                         
        }
        
        if (minor < 0) { 
            throw new IllegalArgumentException("For module version, " + version + 
                " minor number should be superior or equal to 0.");                         
        }
    }
    
    /**
     * 
     * Checks a string to see if the framework supports that version.
     *   
     * @param version the "version string to check.
     *
     * @throws IllegalArgumentException if the framework does not
     * support this version.
     */
    private void checkFrameworkVersion(String version) throws IllegalArgumentException {
                        
        // The syntax is checked first. The set lookup is an exact string match, so "1.00" does not
        // match "1.0".
        checkModuleVersion(version);
        
        Set supportedVersions = new HashSet();
        // A null versionNames (as from the no-argument Parser) uses the container's default list.
        if (versionNames == null) {
            supportedVersions = Container.getSupportedVersions();
        } else {
            supportedVersions = Container.getSupportedVersions(
                versionNames);
        }
        if ( ! supportedVersions.contains(version)) {
            throw new IllegalArgumentException(
                "Version " + version + " is not supported by the" + 
                " current version of cacao."
            );
        }
    }
        
}
