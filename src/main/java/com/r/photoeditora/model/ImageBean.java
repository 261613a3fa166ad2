package com.r.photoeditora.model;

/**
 * One frame item. The adapters show url as the item's label text, not as an address.
 */
public class ImageBean {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
