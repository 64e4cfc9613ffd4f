package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Takes one POSIX-style locale, such as "en_US.UTF-8", and stores it as a Locale in the command
 * env and as the client locale.
 */
public class SetLocale extends BaseCommand {

    // make sure this name does not override an existing constant defined in 
    // the super class (BaseCommand)
    private static final String LOCALE = "locale";

    /* Name of the locale system variable. 
     * It is used for the
     * command's locale.
     */
    public static final String ENV_LOCALE_KEY = "locale";

    /** Parse command arguments.
     * <ul>
     * <li>No option</li>
     * <li>Arguments validation : one argument, locale
     * </ul> 
     * @param args an array of command arguments.
     */
    protected Map parse(String[] args) throws Exception {
	Map params = new HashMap();
	// A null argument array counts as zero arguments.
	int n = (args == null ? 0 : args.length);

	// Arguments validation : exactly one argument for the locale
	if (n != 1) {
	    throw new Exception(CommandStreamUtils.getMessage("arguments.total.exact.wrong", 
					   "1", "" + n));
	}

	// Register locale
	String locale = args[0];
	params.put(LOCALE, locale);
	return params;
    }

    protected int doExecute(Map params, InputStream in, OutputStream out,
			    OutputStream err, Map env) 
	throws Exception {
	String localeStr = (String)params.get(LOCALE);
	if ((localeStr == null) || (localeStr.length() < 1)) {
	    throw new IllegalArgumentException
		(CommandStreamUtils.getMessage("argument.null", LOCALE));
	}
	/* if the locale setting is only C or POSIX we do nothing */
	if ((localeStr.equals("C")) || (localeStr.equals("POSIX"))) {
	    // C and POSIX leave the env and the client locale unchanged.
	    return 0;
	}
	// Rewrites the codeset or modifier separator to '_' so parseLocale sees lang_country_variant:
	// "en_US.UTF-8" becomes "en_US_UTF-8", "en.UTF-8" becomes "en__UTF-8" (empty country),
	// "fr_FR@euro" becomes "fr_FR_euro". Only one separator is rewritten, so "en_US.UTF-8@euro"
	// keeps "@euro" inside the variant.
	int dotIndex = localeStr.indexOf('.'); 
	int underscoreIndex = localeStr.indexOf('_');
	int atIndex = localeStr.indexOf('@'); 
	if ((underscoreIndex == -1) && (dotIndex != -1)) {
	    localeStr = localeStr.substring(0, dotIndex) + "__" + 
		localeStr.substring(dotIndex + 1);
	} else if (underscoreIndex < dotIndex) {
	    localeStr = localeStr.substring(0, dotIndex) + "_" + 
		localeStr.substring(dotIndex + 1);
	} else if ((underscoreIndex == -1) && (dotIndex == -1) && (atIndex != -1)){
	    localeStr = localeStr.substring(0, atIndex) + "__" + 
		localeStr.substring(atIndex + 1);
	} else if ((dotIndex == -1) && (underscoreIndex < atIndex)){
	    localeStr = localeStr.substring(0, atIndex) + "_" + 
		localeStr.substring(atIndex + 1);
	}
	String parts[] = parseLocale(localeStr);
	Locale locale = new Locale(parts[0], parts[1], parts[2]);
	
	/* update the command.stream.env, so that the updated locale is 
	   part of the client data */
	env.put(ENV_LOCALE_KEY, locale);

	// now set the client Locale 
	com.sun.cacao.commandstream.CommandStreamUtils.setClientLocale(locale);
	return 0;
    }
    
    /**
     * Two-letter ISO codes, built once per class. The lookups are case-sensitive, so the language
     * must be lowercase and the country uppercase.
     */
    private static List validLanguages = Arrays.asList(Locale.getISOLanguages());
    private static List validCountries = 
	Arrays.asList(Locale.getISOCountries());
    
    /* validate the locale string */
    private String[] parseLocale(String locale) throws IllegalArgumentException {
	String lang, country, variant;

	if (locale.length() < 2) {
	    /* <iso language code><iso country code>, at least 2 chars is required */
	    throw new IllegalArgumentException(CommandStreamUtils.getMessage("locale.size.wrong"));
	}

	/* validate and extract the various parts of the locale given */
	{
	    int begin = 0;
	    ArrayList parts = new ArrayList(3);
	    int n = locale.length();
	    // Splits on '_'. Consecutive underscores give empty parts, and a trailing '_' adds none:
	    // "en__UTF-8" gives ["en", "", "UTF-8"].
	    for (int i = 0; i < n; i++) {
		begin = i;
		i = locale.indexOf('_', i);
		if (i == -1) {
		    parts.add(locale.substring(begin));
		    break;
		} else {
		    parts.add(locale.substring(begin, i));
		}
	    }
	    
	    String partsA[] = (String[]) parts.toArray(new String[0]);
	    
	    if (partsA.length > 3) {
		throw new IllegalArgumentException(CommandStreamUtils.getMessage("locale.parts.wrong"));
	    }
	    
	    /* assignment of lang, country and variant */
	    lang = partsA[0];
	    // Missing parts become empty strings, so the Locale constructor never receives null. The
	    // variant is passed on unchecked.
	    country = (partsA.length < 2) ? "" : partsA[1];
	    variant = (partsA.length < 3) ? "" : partsA[2];
	}
	
	/* <iso language code> and <iso country code> are both already given,
	   however, one can be empty */
	if ((lang.length() == 0) && (country.length() == 0)) {
	    /* don't allow both lang and country to be empty */
	    throw new IllegalArgumentException(CommandStreamUtils.getMessage("locale.lang.country.bothempty"));
	}
	
	/* <iso language code> validation */
	if ((lang.length() != 0)) {
	    if (lang.length() != 2) {
		throw new IllegalArgumentException(CommandStreamUtils.getMessage("locale.lang.format.wrong"));
	    }
	    
	    if (!validLanguages.contains(lang)) {
		throw 
		    new IllegalArgumentException(CommandStreamUtils.getMessage("locale.lang.code.unknown", lang));
	    }
	}
	
	/* <iso country code> validation */
	if ((country.length() != 0)) {
	    if (country.length() != 2) {
		throw new
		    IllegalArgumentException(CommandStreamUtils.getMessage("locale.country.format.wrong"));
	    }
	    
	    if (!validCountries.contains(country)) {
		throw 
		    new
		    IllegalArgumentException(CommandStreamUtils.getMessage("locale.country.code.unknown", country));
	    }
	}
	return (new String[] {lang, country, variant});
    }
    
}
