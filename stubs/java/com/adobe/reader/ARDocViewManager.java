// Stand-in for the document view manager of the native PDF engine (libAdobeReader.so), which this
// project does not have. The stand-in engine keeps no per-view state, so it has no members.
package com.adobe.reader;

public class ARDocViewManager {
}
