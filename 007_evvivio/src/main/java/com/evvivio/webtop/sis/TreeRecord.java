/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.evvivio.webtop.sis;

class TreeRecord {
}
