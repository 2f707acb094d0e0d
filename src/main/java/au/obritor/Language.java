/*
 * Pairs a locale with its name shown in the Features default locale, first letter capitalised.
 */
package au.obritor;

import au.beldelix.Features;

import java.util.Locale;

/**
 *
 * Class used to define a selectable language
 *
 */
public class Language {

    public Locale locale;
	public String language;

	public Language(Locale loc) {
        locale = loc;
        language = loc.getDisplayName(Features.getDefLocale());
		language = language.substring(0, 1).toUpperCase() + language.substring(1);
	}
}
