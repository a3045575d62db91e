package flipboard.model;

import flipboard.service.AdManager;
import java.util.List;

/**
 * One item of a section's feed as the content server sends it (a post, video, status, group of
 * items, ...); Gson fills the fields. Two items are equal when they have the same id.
 */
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
    /** The children of a group item. */
    public List<FeedItem> items;
    public String groupType;
    public boolean preselected;
    /** The section's own cover item. */
    public boolean isSectionCover;
    /** False for an item next to which brand-safe ads may not go. */
    public boolean brand_safe = true;
    public boolean full_bleed;
    /** What the server asks the section to do, for an item of type "action". */
    public String action;
    /** The content item that an ad item promotes. */
    public FeedItem refersTo;
    public transient Ad flintAd;
    public transient AdManager.AdHolder adHolder;
    public transient FeedItem parentGroup;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public boolean isStatus() {
        return "status".equals(type);
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isStoryBoard() {
        return isGroup() && "storyboard".equals(groupType);
    }

    public boolean isStoryboardSection() {
        return "storyboard".equals(type);
    }

    public boolean isDiscoMod() {
        return "disco_module".equals(type);
    }

    public boolean isMraidAd() {
        return "mraid".equals(type);
    }

    public boolean isMraidFullBleed() {
        return isMraidAd() && full_bleed;
    }

    public boolean isAdWithWebView() {
        return isMraidAd();
    }

    public boolean isDfpCustomTemplateAd() {
        return "dfp_custom_template".equals(type);
    }

    public boolean hasSameSourceUrl(FeedItem other) {
        return sourceURL != null && sourceURL.equals(other.sourceURL);
    }

    /** The title without its HTML tags. */
    public String getStrippedTitle() {
        return title == null ? null : title.replaceAll("<[^>]*>", "").trim();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || id != null && other instanceof FeedItem && id.equals(((FeedItem) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    // --- opening items
    public boolean isLiked;
    /** Whether the item's link may be shared. */
    public boolean canShareLink = true;
    /** A video's length in seconds. */
    public int duration;
    public String videoUrl;
    /** Called when the item's source is viewed. */
    public String crvId;
    /** Its likes, comments and flips, as its social activity last gave them. */
    public transient ItemCommentary commentary = new ItemCommentary();

    public String getIdString() {
        return id;
    }

    public boolean isLikeable() {
        return socialActivityId != null;
    }

    public boolean canShareUrl() {
        return sourceURL != null;
    }

    /** The topic among the item's section links. */
    public FeedSectionLink getTopicSectionLink() {
        if (sectionLinks != null) for (FeedSectionLink link : sectionLinks) if ("topic".equals(link.getType())) return link;
        return null;
    }

    public String getTopicName() {
        FeedSectionLink topic = getTopicSectionLink();
        return topic == null ? null : topic.getTitle();
    }
}
