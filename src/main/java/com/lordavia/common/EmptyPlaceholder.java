/*
 * Declares an empty class with no members or behavior.
 */
package com.lordavia.common;

public class EmptyPlaceholder {
}
