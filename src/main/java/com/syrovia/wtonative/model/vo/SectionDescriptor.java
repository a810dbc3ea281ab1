package com.syrovia.wtonative.model.vo;

/**
 * The data about a downloadable section of a folio that a manifest carries; null fields are not
 * carried.
 */
public class SectionDescriptor {
    public String id;
    public Integer currentServerVersion;
    public Long downloadSize;
}
