/*
 * Declares an empty final class with no fields or methods.
 */
package com.cydenia.pixie;

public final class CoronaApplication$$ExternalSyntheticApiModelOutline0 {
}
