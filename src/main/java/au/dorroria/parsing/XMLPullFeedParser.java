/*
 * Reads an outline-style XML document from the URL given to the base class and collects each
 * outline that has an htmlUrl into a list of FeedImage entries. A pull-parser loop acts as a small
 * state machine. An outline start tag begins a new entry, and title, xmlUrl and htmlUrl child
 * elements fill it. The outline's end tag keeps the entry only if its htmlUrl was set. Parsing
 * stops at the end of body or of the document, and any failure is rethrown unchecked.
 */
package au.dorroria.parsing;

import android.util.Xml;

import au.obritor.FeedImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XMLPullFeedParser extends BaseFeedParser {

    public XMLPullFeedParser(String feedUrl) {
        super(feedUrl);
    }

    @Override
    public ArrayList<FeedImage> parse() {
        // Stays null until the START_DOCUMENT event, which the parser reports first after
        // setInput, so the list exists before any entry is added.
        ArrayList<FeedImage> messages = null;
        XmlPullParser parser = Xml.newPullParser();
        InputStream in = null;
        try {
            // auto-detect the encoding from the stream
            in = this.getInputStream();
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            FeedImage currentMessage = null;
            boolean done = false;
            while (eventType != XmlPullParser.END_DOCUMENT && !done){
                String name = null;
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        messages = new ArrayList<FeedImage>();
                        break;
                    case XmlPullParser.START_TAG:                    
                        name = parser.getName();
                        // A nested outline replaces the current entry. A kept entry is replaced by an
                        // empty one when its tag closes, so a closing parent outline does not add it
                        // again.
                        if (name.equalsIgnoreCase("outline")){
                        	currentMessage = new FeedImage();
                        } else if (currentMessage != null){
                            if (name.equalsIgnoreCase("title")){
                            	// nextText reads the element's text and leaves the parser on its
                            	// end tag, so the switch never sees these child end tags.
                            	currentMessage.setTitle(parser.nextText());
                            } else if (name.equalsIgnoreCase("xmlUrl")){
                            	currentMessage.setRssUrl(parser.nextText());
                            } else if (name.equalsIgnoreCase("htmlUrl")){
                            	currentMessage.setHtmlUrl(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:                    
                        name = parser.getName();
                        // An outline closing without an htmlUrl is dropped, and its entry stays
                        // current until the next outline start replaces it.
                        if (name.equalsIgnoreCase("outline") && currentMessage.getHtmlUrl() != null){
                            messages.add(currentMessage);
                            currentMessage = new FeedImage();
                        }  else if (name.equalsIgnoreCase("body")){
                            done = true;
                        }
                        break;
                }                
                eventType = parser.next();
            }
            return messages;
        } catch (Exception e) {
            // Checked parser and I/O errors are wrapped because parse() declares no checked
            // exceptions.
            throw new RuntimeException(e);
        } finally {
            // the document's stream is closed whether the parse succeeds or fails
            try { if (in != null) in.close(); } catch (IOException e) {}
        }
		
    }
    
}
