/*
 * Declares a single parse operation that yields a list of FeedImage entries.
 */
package au.dorroria.parsing;

import au.obritor.FeedImage;

import java.util.ArrayList;

public interface FeedParser {
	ArrayList<FeedImage> parse();
}
