package com.sun.cacao;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.loading.PrivateClassLoader;

/**
 * This classloader supports finding classes from another classloader, in order
 * to support inter module dependencies.
 */
public class ModuleClassLoader extends URLClassLoader
    implements ModuleClassLoaderMBean, PrivateClassLoader {

    /**
     * Entries are WeakReferences to ModuleClassLoader instances, so this loader does not keep its
     * dependencies reachable; cleared references are skipped.
     */
    private List otherClassLoader = new ArrayList();

    private String name;

    // paths to find native libraries
    private List libraryPaths = null;

    /**
     * Construct a new classloader
     *
     * @param classpath the classpath where the classloader can find classes
     * @param name the name of the concerned module
     */
    public ModuleClassLoader(URL[] classpath, String name) {
        super(classpath);
        this.name = name;
    }


    /**
     * Construct a new classloader
     *
     * @param classpath the classpath where the classloader can find classes
     * @param parent   the parent classloader
     * @param name the name of the concerned module
     */
    public ModuleClassLoader(URL[] classpath, ClassLoader parent, String name) {
        super(classpath, parent);
        this.name = name;
    }


    /**
     * Return the name of the module
     */
    public String getName() {
        return name;
    }

    public String toString() {
        return "Classloader for module " + name;
    }

    public void setDependencyClassLoader(List otherCL)  {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Set dependencies for this ClassLoader " + otherCL);
        }
        // The list is used as given and may be null, in which case no dependency is searched.
        otherClassLoader = otherCL;
    }

    public void setLibraryPaths(List paths) {
        this.libraryPaths = paths;
    }

    /**
     * Searches native libraries in the libraryPaths directories, then in the
     * dependencies.
     */
    protected String findLibrary (String libname) {
        String lib = null;
        if (libraryPaths != null) {
            // The platform name, for example "foo" becomes "libfoo.so" on Unix-like systems or
            // "foo.dll" on Windows.
            String mappedName = System.mapLibraryName(libname);
            Iterator it = libraryPaths.iterator();
            while (it.hasNext()) {
                // The first directory holding the file wins, so the order of libraryPaths matters.
                lib = (String) it.next() + File.separator + mappedName;
                File libfile = new File(lib);
                if (libfile.exists()) {
                    return lib;
                }
            }
        }
        if (otherClassLoader != null){
            Iterator it = otherClassLoader.iterator();
            while (it.hasNext()) {
                WeakReference ref = (WeakReference) it.next();
                ModuleClassLoader cl = (ModuleClassLoader) ref.get();

                if (cl != null) {
                    // Each dependency searches its own paths and then its own dependencies, in
                    // list order.
                    lib = cl.findLibrary (libname);
                    if (lib != null) {
                        return lib;
                    }
                }
            }
        }
        return null;
    }

    protected Class findClass(String moduleClassName)
            throws ClassNotFoundException {
        try {
            // Only classes missing from this loader's own classpath are looked up in the
            // dependencies.
            return super.findClass(moduleClassName);
        } catch (ClassNotFoundException e) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("module " + name + " : searching for class " +
                        moduleClassName + " in dependencies");
            }
            return findClassInDependencies(moduleClassName);
        }
    }

    /**
     * Try to find the class in the dependencies
     */
    private Class findClassInDependencies(String moduleClassName)
	throws ClassNotFoundException {
        if (otherClassLoader != null){
	    Iterator it = otherClassLoader.iterator();
	    while (it.hasNext()) {
		try {
		    WeakReference ref = (WeakReference) it.next();
		    ModuleClassLoader cl = (ModuleClassLoader) ref.get();

		    if (cl == null)
		        continue;
		    // loadClass rather than findClass, so the dependency's parent and its own dependencies
		    // are consulted as well.
		    Class c = cl.loadClass(moduleClassName);
		    if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Found class  " + moduleClassName +
			    " in module " + cl.name);
		    }
		    return c;
		} catch (ClassNotFoundException e) {
		    // ignore, it's normal, keep on searching
		}
	    }
	}
        // Reached when the list is null, empty, all references are cleared, or no dependency has
        // the class.
        throw new ClassNotFoundException("Cannot find class " +
		moduleClassName + " in module " + name);
    }
    private static Logger logger = Logger.getLogger("com.sun.cacao.container");


}
