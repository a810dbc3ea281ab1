/*
 * Parses the bundled settings XML on the first getSettings call into one map that every caller
 * shares. readSettings walks the pull-parser events. It keeps a stack of open element names and a
 * parallel stack of their text, and stores an element's trimmed text when that element closes. Any
 * XML or IO failure surfaces as ConfigParserException.
 */
package com.syrovia.wtonative.configuration;

import android.content.Context;

import com.syrovia.wtonative.R;
import com.syrovia.wtonative.configuration.exceptions.ConfigParserException;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.TargetDimension;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the settings the app ships in res/xml/settings.xml. Below the root element, an element's
 * text is the value of the key made of the element names on its path joined by '/', for example
 * Endpoints/FulfillmentOrigin. SupportedRenditions holds Rendition elements such as "1024x768",
 * which give a Collection of TargetDimension.
 */
@Singleton
public class LocalSettingsReader {
    private static final String RENDITION_TAG = "Rendition";

    private final Context _context;
    private Map<String, Object> _settings;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Returns the one mutable map of settings, read at the first call. A malformed file gives no
     * settings.
     */
    public synchronized Map<String, Object> getSettings() {
        // A null field means the file has not been read; after a failed read the field holds the
        // cleared map, so the file is not read again.
        if (_settings == null) {
            _settings = Collections.synchronizedMap(new HashMap<String, Object>());
            try {
                readSettings(_context.getResources().getXml(R.xml.settings), _settings);
            } catch (ConfigParserException e) {
                DpsLog.e(DpsLogCategory.CONFIG, e, "The settings file cannot be read");
                // Clearing drops the keys stored before the error, so a half-read file never
                // yields partial settings.
                _settings.clear();
            }
        }
        return _settings;
    }

    static void readSettings(XmlPullParser parser, Map<String, Object> settings) throws ConfigParserException {
        List<String> path = new ArrayList<String>();
        List<StringBuilder> texts = new ArrayList<StringBuilder>();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // The root's name is never pushed, so keys start at its children, and its own
                    // end tag finds the path empty and is skipped.
                    if (parser.getDepth() == 1) {
                        continue; // the root element
                    }
                    if (parser.getDepth() == 2 && SettingsService.SUPPORTED_RENDITIONS_TAG.equals(parser.getName())) {
                        // readRenditions returns with the parser on this element's end tag, so its
                        // children and end tag never reach this loop and no path entry is pushed.
                        settings.put(SettingsService.SUPPORTED_RENDITIONS_TAG, readRenditions(parser));
                        continue;
                    }
                    path.add(parser.getName());
                    texts.add(new StringBuilder());
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    // Text goes only to the innermost open element; whitespace between child
                    // elements lands in the parent and is trimmed away.
                    texts.get(texts.size() - 1).append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && !path.isEmpty()) {
                    String value = texts.remove(texts.size() - 1).toString().trim();
                    // For example <Endpoints><FulfillmentOrigin> u
                    // </FulfillmentOrigin></Endpoints> stores Endpoints/FulfillmentOrigin = u,
                    // while Endpoints itself holds only whitespace and gets no key; a repeated
                    // path overwrites the earlier value.
                    if (!value.isEmpty()) {
                        settings.put(joinPath(path), value);
                    }
                    // The pop comes after joinPath, so the key above still includes the closing
                    // element's own name.
                    path.remove(path.size() - 1);
                }
            }
        } catch (XmlPullParserException e) {
            throw new ConfigParserException(e);
        } catch (IOException e) {
            throw new ConfigParserException(e);
        }
    }

    /**
     * Reads the Rendition elements up to the end of SupportedRenditions.
     */
    private static Collection<TargetDimension> readRenditions(XmlPullParser parser)
            throws XmlPullParserException, IOException, ConfigParserException {
        List<TargetDimension> renditions = new ArrayList<TargetDimension>();
        int depth = parser.getDepth();
        // depth is that of the SupportedRenditions start tag, so the loop stops at its matching
        // end tag and end tags of deeper elements do not end it.
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new ConfigParserException("SupportedRenditions is not closed");
            }
            if (event == XmlPullParser.START_TAG && RENDITION_TAG.equals(parser.getName())) {
                // nextText also moves the parser to the Rendition end tag. "1024x768" splits into
                // 1024 and 768; "1024" lacks a second part and "axb" is not a number, and either
                // ends the read with ConfigParserException. Elements other than Rendition are
                // skipped.
                String text = parser.nextText().trim();
                String[] size = text.split("x");
                try {
                    renditions.add(new TargetDimension(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim())));
                } catch (RuntimeException e) {
                    throw new ConfigParserException("Not a rendition: " + text);
                }
            }
        }
        return renditions;
    }

    private static String joinPath(List<String> path) {
        StringBuilder key = new StringBuilder();
        for (String name : path) {
            if (key.length() > 0) {
                key.append('/');
            }
            key.append(name);
        }
        return key.toString();
    }
}
