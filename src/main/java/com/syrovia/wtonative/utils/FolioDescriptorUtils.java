/*
 * Turns the service's JSON into FolioDescriptor value objects with their nested article and
 * section descriptors. parseFolioList passes each array element through parseFolio, which reads
 * each string field through the string helper and each typed field behind a has() check. A
 * right-bound folio's articles are reversed once all are read. Any malformed value, such as a
 * wrong type, an unknown orientation name or an unparsable date, throws, so no partial descriptor
 * or list comes back.
 */
package com.syrovia.wtonative.utils;

import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.model.vo.SectionDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the fulfillment service's folio descriptors. The JSON keys are the descriptors' field
 * names; a missing key leaves its field null, so the folio keeps that value.
 */
@Singleton
public class FolioDescriptorUtils {

	/** Dates travel as "yyyy-MM-dd". */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	@Inject
	public FolioDescriptorUtils() {
	}

	/**
	 * The list keeps the array's order; one bad element throws and discards the elements already
	 * parsed.
	 */
	public List<FolioDescriptor> parseFolioList(JSONArray array) throws JSONException {
		List<FolioDescriptor> list = new ArrayList<FolioDescriptor>();
		for (int i = 0; i < array.length(); i++) {
			list.add(parseFolio(array.getJSONObject(i)));
		}
		return list;
	}

	public FolioDescriptor parseFolio(JSONObject json) throws JSONException {
		FolioDescriptor d = new FolioDescriptor();
		d.id = string(json, "id");
		d.productId = string(json, "productId");
		d.issueId = string(json, "issueId");
		d.magazineTitle = string(json, "magazineTitle");
		d.folioNumber = string(json, "folioNumber");
		d.description = string(json, "description");
		d.price = string(json, "price");
		d.entitlementType = string(json, "entitlementType");
		d.subscriberId = string(json, "subscriberId");
		d.subscriberType = string(json, "subscriberType");
		d.targetViewerVersion = string(json, "targetViewerVersion");
		d.formatVersion = string(json, "formatVersion");
		String orientations = string(json, "supportedOrientations");
		// valueOf needs the exact name of an enum constant; any other text throws
		// IllegalArgumentException, which is not a JSONException, so callers catching only
		// JSONException do not catch it.
		d.supportedOrientations = orientations != null ? SupportedOrientations.valueOf(orientations) : null;
		String date = string(json, "date");
		if (date != null) {
			try {
				// SimpleDateFormat is not thread-safe, so a fresh one per parse avoids sharing
				// one. Locale.US keeps the digits independent of the device locale. The format is
				// lenient by default, so a month of 13 rolls into the next year instead of
				// failing.
				d.date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
			} catch (ParseException e) {
				// Rewrapped so that bad input reaches callers as a single exception type.
				throw new JSONException("Bad date " + date);
			}
		}
		// Unlike string(), these guards use has() only, so an explicit JSON null passes the check
		// and getBoolean throws. getBoolean also accepts the strings "true" and "false" in any
		// case.
		d.isFree = json.has("isFree") ? json.getBoolean("isFree") : null;
		d.isStage = json.has("isStage") ? json.getBoolean("isStage") : null;
		d.rightBinding = json.has("rightBinding") ? json.getBoolean("rightBinding") : null;
		// getInt coerces numbers and numeric strings; a fractional 3.9 becomes 3.
		d.currentServerVersion = json.has("currentServerVersion") ? json.getInt("currentServerVersion") : null;
		d.downloadSize = json.has("downloadSize") ? json.getLong("downloadSize") : null;
		d.uncompressedSize = json.has("uncompressedSize") ? json.getLong("uncompressedSize") : null;
		// optJSONArray returns null for a missing key or a non-array value, leaving articles null.
		// An empty array gives an empty list.
		JSONArray articles = json.optJSONArray("articles");
		if (articles != null) {
			d.articles = new ArrayList<ArticleDescriptor>();
			for (int i = 0; i < articles.length(); i++) {
				JSONObject a = articles.getJSONObject(i);
				ArticleDescriptor ad = new ArticleDescriptor();
				ad.id = string(a, "id");
				ad.serverId = string(a, "serverId");
				ad.title = string(a, "title");
				ad.sectionId = string(a, "sectionId");
				ad.currentServerVersion = a.has("currentServerVersion") ? a.getInt("currentServerVersion") : null;
				d.articles.add(ad);
			}
			// The service lists the articles in reading order; a folio holds them in display order,
			// which for a right-bound folio is from right to left (as FolioXmlReader reads them).
			if (Boolean.TRUE.equals(d.rightBinding)) {
				// For example, service order A, B, C is stored as C, B, A. A null rightBinding
				// counts as left-bound because of Boolean.TRUE.equals.
				Collections.reverse(d.articles);
			}
		}
		// Sections keep the service's order whatever the binding.
		JSONArray sections = json.optJSONArray("sections");
		if (sections != null) {
			d.sections = new ArrayList<SectionDescriptor>();
			for (int i = 0; i < sections.length(); i++) {
				JSONObject s = sections.getJSONObject(i);
				SectionDescriptor sd = new SectionDescriptor();
				sd.id = string(s, "id");
				sd.currentServerVersion = s.has("currentServerVersion") ? s.getInt("currentServerVersion") : null;
				sd.downloadSize = s.has("downloadSize") ? s.getLong("downloadSize") : null;
				d.sections.add(sd);
			}
		}
		return d;
	}

	/**
	 * Null for an absent key or a JSON null; other values come back as text, so the number 42
	 * becomes "42".
	 */
	private static String string(JSONObject json, String key) throws JSONException {
		return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
	}
}
