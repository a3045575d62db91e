package flipboard.model;

import java.util.List;

/** An item of a section's feed, as the content server sends it (Gson fills the fields). */
public class FeedItem {
    public String id, type, title, text, socialActivityId, service, authorDisplayName, authorUsername, userid;
    public String sectionIdToReportWhenFlagged, sourceURL;
    public boolean canReply;
    public long dateCreated;
    public FeedItem originalItem, flipAttributionItem;
    public List<FeedSectionLink> sectionLinks;
    public FeedSectionLink magazineSectionLink;
    public Image availableImage, authorImage;
    public TocSection section;
    public List<FeedItem> referredByItems;
    public List<String> urls;

    public boolean isStatus() {
        return "status".equals(type);
    }

    /** The title without its HTML tags. */
    public String getStrippedTitle() {
        return title == null ? null : title.replaceAll("<[^>]*>", "").trim();
    }
}
