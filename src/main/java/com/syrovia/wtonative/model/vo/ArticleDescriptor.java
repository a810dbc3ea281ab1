package com.syrovia.wtonative.model.vo;

import com.syrovia.wtonative.foliomodel.Tile;

import java.util.List;

/**
 * The data about an article that a manifest or an article's Folio.xml carries; null fields are not
 * carried.
 */
public class ArticleDescriptor {
    public String id;
    public String serverId;
    public String title;
    public String sectionId;
    public Integer currentServerVersion;
    public List<Tile> portraitTiles;
    public List<Tile> landscapeTiles;
}
