/*
 * Plain holder for a link's title and URL, filled only through its setters, with no serialized
 * names and no validation.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

public class VtmGroupLink {
    private String linkTitle;
    private String linkUrl;

    public VtmGroupLink() {

    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }
}
