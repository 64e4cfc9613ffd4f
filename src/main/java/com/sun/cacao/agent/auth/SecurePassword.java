/*
 * Command-line tool that prints one random base-36 number per seed size argument, all on a single
 * line. main reads the sizes into the static seedSizes, then runs a RandomGenaratorThread on the
 * configured SecureRandom and waits no longer than the timeout. If no result arrives, a second
 * thread on a fallback generator runs with no time limit. Threads return their text through the
 * static passwordResults, which is set under the synchro lock only while shall_I_GoOn is true. The
 * exit status is 0 when a line was printed and 1 otherwise.
 */
package com.sun.cacao.agent.auth;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Class used to obtain a password from within the system.
 * The password will be generated from the vendor secure random
 * and given to you through stdout.
 */
public class SecurePassword {

    /**
     * Time in milliseconds that main waits for the configured generator; it is also used when the
     * property is unset, unparsable or 0.
     */
    private static long KEY_GENERATION_TM = 10000L; // can be changed through KEY_GEN_TM_PROP
    private static String KEY_GEN_TM_PROP = "cacao.generation.timeout";

    // provider and implementation used when calling SecureRandom.getInstance
    private static String KEY_GEN_PROVIDER_PROP = "cacao.generation.provider";
    // can be changed through KEY_GEN_PROVIDER_PROP
    private static String KEY_GEN_PROVIDER = "SUN";
    private static String KEY_GEN_IMPL_PROP = "cacao.generation.implementation";
    // can be changed through KEY_GEN_IMPL_PROP
    private static String KEY_GEN_IMPL = "NativePRNG";

    /**
     * Filled by main before any thread starts; each size is both the seed given to setSeed and the
     * number of seed bytes generated.
     */
    private static int[] seedSizes = null;
    private static String passwordResults = null;
    private static Boolean synchro = Boolean.FALSE;
    private static boolean shall_I_GoOn = false;
    
    public static class RandomGenaratorThread extends Thread {

	SecureRandom mySecureRandom = null;

	RandomGenaratorThread(SecureRandom sr) {
	    mySecureRandom = sr;
	}

	private StringBuffer result = new StringBuffer();

	/**
	 * For sizes 8 and 16 the result is two numbers, each followed by a space. Any failure ends the
	 * thread without publishing anything, which leaves passwordResults null.
	 */
	public void run() {
	    try {
		for (int i = 0 ; i < seedSizes.length ; i++) {
		    mySecureRandom.setSeed(seedSizes[i]);
		    byte[] seed = mySecureRandom.generateSeed(seedSizes[i]);
		    // abs removes the minus sign that a leading high bit would give, so only base-36
		    // digits appear.
		    BigInteger bi = new BigInteger(seed).abs();
		    result.append(bi.toString(36));
		    result.append(' ');
		}
	    } catch (Throwable t) {
		return;
	    }
	    // The result is published only while main still wants this thread's output.
	    synchronized (synchro) {
		if (shall_I_GoOn) {
		    passwordResults = result.toString();
		}
	    }
	}
    }

    private static SecureRandom getSecureRandom(String provider, String implArg) {
	SecureRandom SecureRandomImpl = null;

	// Null or "default" gives the platform default generator. Otherwise the named algorithm is
	// looked up, from the named provider unless that is null or "default", and a failed lookup
	// returns null.
	if ((implArg == null) || (implArg.compareToIgnoreCase("default") == 0)) {
	    SecureRandomImpl = new SecureRandom();
	} else {
	    if ((provider == null) || (provider.compareToIgnoreCase("default") == 0)) {
		try {
		    SecureRandomImpl = SecureRandom.getInstance(implArg);
		} catch (Exception e) {
		    // not available
		}
	    } else {
		try {
		    SecureRandomImpl = SecureRandom.getInstance(implArg, provider);
		} catch (Exception e) {
		    // not available
		}
	    }
	}
	return SecureRandomImpl;
    }

    private static SecureRandom getSecureRandom() {
	return new SecureRandom();
    }

    public static void main(String[] args) {
        String propString = null;
        long timeout = 0L;
        String provider = null;
        String impl = null;
	boolean generated = false;

        try {
            propString = System.getProperty(KEY_GEN_TM_PROP);
            if (propString != null) {
                timeout = Long.parseLong(propString);
            }
        } catch (Exception e) {
            // nothing
        }
        if (timeout == 0L) {
            timeout = KEY_GENERATION_TM;
        }
        try {
            provider = System.getProperty(KEY_GEN_PROVIDER_PROP, KEY_GEN_PROVIDER);
        } catch (Exception e) {
            // nothing
        }
        try {
            impl = System.getProperty(KEY_GEN_IMPL_PROP, KEY_GEN_IMPL);
        } catch (Exception e) {
            // nothing
        }
	// Missing or non-integer sizes print a message and exit with status 1 before any generator
	// runs.
	if ((args == null) || (args.length < 1)) {
	    System.out.println("wrong number of argument");
	    System.out.println("Usage : <seedSize1> [seedSize2] [seedSize3] ...");
	    System.exit(1);
	}
	seedSizes = new int[args.length];
	for (int i = 0 ; i < args.length ; i++) {
	    try {
		seedSizes[i] = Integer.parseInt(args[i]);
	    } catch (Exception e) {
		System.out.println("wrong numeric argument " + args[i]);
		System.exit(1);
	    }
	}
	// configured generator, run with a timeout
	SecureRandom mr = getSecureRandom(provider, impl);
	if (mr == null) {
	    generated = false;
	}

	// fallback generator, used when the configured one gives no result
	SecureRandom ssr = getSecureRandom("SUN", "SHA1PRNG");
	// Tries SHA1PRNG from SUN first, then the platform default, so ssr is never null.
	if (ssr == null) {
	    ssr = getSecureRandom();
	}
	if (mr != null) {
	    RandomGenaratorThread r = new RandomGenaratorThread(mr);
	    passwordResults = null;
	    r.setDaemon(true);
	    shall_I_GoOn = true;
	    r.start();
	    try {
		r.join(timeout);
		// If the thread is still running after the wait, a result it already published is kept;
		// otherwise the thread is interrupted, its flag is cleared and the fallback runs.
		if (r.isAlive()) {
		    synchronized(synchro) {
			if (passwordResults == null) {
			    r.interrupt();
			    shall_I_GoOn = false;
			} else {
			    generated = true;
			}
		    }
		} else {
		    if (passwordResults != null) {
			generated = true;
		    }
		}
	    } catch (Exception e) {
		try {
		    synchronized (synchro) {
			shall_I_GoOn = false;
		    }
		    r.interrupt();
		} catch (Exception ee) {
		}
		generated = false;
	    }
	}
	if (!generated) {
	    RandomGenaratorThread r2 = new RandomGenaratorThread(ssr);
	    passwordResults = null;
	    r2.setDaemon(true);
	    shall_I_GoOn = true;
	    r2.start();
	    try {
		// There is no timeout here: main waits as long as the fallback generator takes.
		r2.join();
	    } catch (Exception e) {
		try {
		    r2.interrupt();
		} catch (Exception ee) {
		}
		passwordResults = null;
	    }
	}
	if (passwordResults != null) {
	    System.out.println(passwordResults);
	} else {
	    System.exit(1);
	}
        System.exit(0);
    }
}
