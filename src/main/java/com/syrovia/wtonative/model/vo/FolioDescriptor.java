package com.syrovia.wtonative.model.vo;

import com.syrovia.wtonative.foliomodel.SupportedOrientations;

import java.util.Date;
import java.util.List;

/**
 * The data about a folio that a server response or a Folio.xml carries. Every field is nullable:
 * null means the source does not carry it, and Folio.updateWith leaves that value as it is.
 */
public class FolioDescriptor {
    public String id;
    public String productId;
    public String issueId;
    public String magazineTitle;
    public String folioNumber;
    public String description;
    public String price;
    public String entitlementType;
    public String subscriberId;
    public String subscriberType;
    public String targetViewerVersion;
    public String formatVersion;
    public SupportedOrientations supportedOrientations;
    public Boolean rightBinding;
    public Date date;
    public Boolean isFree;
    public Boolean isStage;
    public Integer currentServerVersion;
    public Long downloadSize;
    public Long uncompressedSize;
    public List<ArticleDescriptor> articles;
    public List<SectionDescriptor> sections;
}
