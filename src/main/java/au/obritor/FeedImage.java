package au.obritor;

/**
 *
 * Class used to define an image to be loaded from a feed
 *
 */
public class FeedImage {
	
	private String title;
	private String rssUrl;
	private String htmlUrl;
	
	public String getRssUrl() {
		return rssUrl;
	}
	
	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}
	
	public String getHtmlUrl() {
		return htmlUrl;
	}
	
	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}

	
	public String getTitle() {
		
		return title;
	}
	
	public void setTitle(String title) {
		// Copies the title; a null title throws NullPointerException.
		this.title = new String(title);
	}
}
