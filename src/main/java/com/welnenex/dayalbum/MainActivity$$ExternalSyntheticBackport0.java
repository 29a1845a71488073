/*
 * Declares an empty public final class with no members.
 */
package com.welnenex.dayalbum;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
