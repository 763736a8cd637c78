/*
 * Empty package-private interface that declares no members for helper types.
 */
package com.dallavan.helper;

interface XmlHelperMarker {
}
