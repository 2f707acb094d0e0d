/*
 * Holds one feed's title, page link, icon flag, category, id, unread count, language and last
 * update time. The constructor fills every field except language with placeholders, so language
 * stays null until setLanguage is called. setLastUpdate both stores the new time and sets the
 * changed flag that getChanged reports.
 */
package au.obritor;

/**
 *
 * Class used to define feed objects
 *
 */
public class Feed {
	
	private String feed_title;
	private String htmlUrl;
	private Boolean hasIcon;
    private String category_id;
    private String category_label;
	private String feed_id;
	private Integer unread;
    private Boolean changed = false;
	private Long last_update;
    private String language;
	
	public Feed(){
		this.feed_title = "";
		this.feed_id = "";
        this.category_label = "";
		this.category_id = "";
		this.htmlUrl = "";
		// Unread starts at -1 rather than 0 until setUnread is called.
		this.unread = -1;
		this.hasIcon = Boolean.valueOf(false);
		this.last_update = 0L;
	}
	
	public Integer getUnread() {
		return unread;
	}

	public void setUnread(Integer unread) {
		this.unread = unread;
	}

    public Boolean getChanged() {
        return changed;
    }

	public Long getLastUpdate() {
		return last_update;
		
	}
	
	public void setLastUpdate(Long lastUpdate, Boolean increased) {
		// Changed is true only when the caller passes increased and the new time is strictly
		// later; with a stored 100, (150, true) gives true, while (150, false) or (100, true) give
		// false. The time is stored either way.
		this.changed = increased && (lastUpdate > this.last_update);
		this.last_update = lastUpdate;
	}

	public String getFeedTitle() {
		return feed_title;
	}

	public void setFeedTitle(String feed_title) {
		this.feed_title = feed_title;
	}
	
	public String getHtmlUrl() {
		return htmlUrl;
	}
	
	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}
	
	public Boolean getHasIcon() {
		return hasIcon;
	}
	
	public void setHasIcon(Boolean hasIcon) {
		this.hasIcon = hasIcon;
	}
	
	public String getCategoryId() {
		return category_id;
	}
	
	public void setCategoryId(String category_id) {
		this.category_id = category_id;
	}

    public String getCategoryLabel() {
        return category_label;
    }

    public void setCategoryLabel(String category_label) {
        this.category_label = category_label;
    }
	
	public String getFeedId() {
		return feed_id;
	}
	
	public void setFeedId(String feed_id) {
		this.feed_id = feed_id;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String lang) {
		this.language = lang;
	}

}
