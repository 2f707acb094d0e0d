/*
 * Holds one feed item: its text, link, source feed, read and starred flags, and publication date.
 * setDescription takes raw HTML and derives two things from it, the list of jpg, jpeg or png image
 * sources and the text with tags removed. Dates come in as seconds and are kept as a Date, and
 * compareTo orders items newest first.
 */
package au.obritor;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 *
 * Class used to define feed items
 *
 */
public class FeedItem implements Comparable<FeedItem> {

	private String description;
    private ArrayList<String> images_source;

	private String item_id;
    private String source_feed_id;
    private String source_feed;
    public Boolean starred = Boolean.valueOf(false);
    public Boolean read = Boolean.valueOf(false);
    private URL link;
    private String title;
    private Date date;

    public URL getLink() {
        return link;
    }

    public void setLink(String link) {
        try {
            // A malformed link is rethrown unchecked, so callers of setLink get a RuntimeException
            // rather than a checked one.
            this.link = new URL(link);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
    static SimpleDateFormat FORMATTER = new SimpleDateFormat("dd MMMMMMMMMM yyyy");

    public FeedItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = new String(title);
    }

    public ArrayList<String> getImSources() {
        return images_source;
    }

    public void setImSources(ArrayList<String> imSources) {
        this.images_source = imSources;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Images must be read from the raw HTML before fixCharacters runs, because stripping
        // removes the img tags they are found in.
        this.setImSources(getImages(description));
        this.description = fixCharacters(description);
    }

	public String getItemId() {
		return item_id;
	}
	
	public void setItemId(String item_id) {
		this.item_id = new String(item_id);
	}
	
	public String getSourceFeedId() {
    	return source_feed_id;
    }
	
	public void setSourceFeedId(String feed_id) {
		this.source_feed_id = new String(feed_id);
	}
	
	public String getSourceFeed() {
        return source_feed;
    }
	
	public void setSourceFeed(String source_feed) {
		this.source_feed = source_feed;
	}

    public String getDate() {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    public void setDate(long date) {
        // The input is in seconds and Date expects milliseconds, so 1700 becomes 1700000 ms after
        // the epoch.
        this.date = new Date(date * 1000);
    }

    // Newest items first
    @Override
    public int compareTo(FeedItem another) {
        // The argument is compared against this item, reversing the natural order: an item dated
        // 10 against one dated 20 gives a positive result, so the newer one sorts first.
        return another == null ? 1 : another.date.compareTo(date);
    }

    // Strips html tags from the text
    private String fixCharacters(String encoded) {
        String tag_open = "<";
        String tag_close = ">";
        // Each pass removes one span from a '<' to the next '>', so "a<b>c" becomes "ac". With no
        // '>' after it, indexOf gives -1, the substring starts at 0 and only the '<' is dropped,
        // so "a<b" becomes "ab"; the loop ends because every pass removes a '<'.
        while (encoded.indexOf(tag_open) != -1) {
            String[] parts = encoded.split(tag_open, 2);
            parts[1] = parts[1].substring(parts[1].indexOf(tag_close) + 1);
            encoded = parts[0] + parts[1];
        }
        return encoded;
    }
	
    /**
     * Returns the list of sources for the remote jpg/jpeg/png images included in the feed item's description.
     * 
     * @param inputString the item description string with html layout
     * @return the list of sources for the remote images
     */
    private ArrayList<String> getImages(String inputString) {

        final String im_src = "src=\"";
        final String img_tag = "<img";
        final String end_link_or_par = "\"";
        final String start_params = "\\?";
        
        String[] inputStrArray = inputString.split(img_tag);
        // Each piece after the first follows one "<img", so the count of pieces minus one is the
        // number of tags to examine.
        int matches = inputStrArray.length - 1;
        ArrayList<String> matchesSet = new ArrayList<String>();
        if (matches > 0) {
        	for (int i = 0; i < matches; i++)
        	{
                String[] parts = inputStrArray[i + 1].split(im_src);
                // A tag without a double-quoted source is skipped.
                if (parts.length < 2)
                	continue;

                // Cuts the source at its closing double quote.
                parts = parts[1].split(end_link_or_par, 2);
                // The question mark is escaped because split takes a regex; this drops any query
                // string, so "x/y.png?w=1" becomes "x/y.png".
                parts = parts[0].split(start_params);
                String path = parts[0];

                // The extension check is case-sensitive, so "b.JPG" is skipped; a path with no dot
                // is compared whole, since lastIndexOf gives -1 and the substring starts at 0.
                if (!path.substring(path.lastIndexOf(".") + 1).equals("jpg") &&
                		!path.substring(path.lastIndexOf(".") + 1).equals("jpeg") &&
                		!path.substring(path.lastIndexOf(".") + 1).equals("png"))
                	continue;

                matchesSet.add(path);
        	}
        }
        return matchesSet;
    }
}
