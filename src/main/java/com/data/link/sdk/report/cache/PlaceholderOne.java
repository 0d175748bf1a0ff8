/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.data.link.sdk.report.cache;

public abstract class PlaceholderOne {}
