/*
 * An immutable name and description of the advertised app, as AppCrawler takes it.
 */
package com.lordavia.core.service.model;

public class AppInfo {
    private final String name;
    private final String description;

    public AppInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
