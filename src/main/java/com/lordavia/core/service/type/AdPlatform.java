/*
 * Names the ad platforms the services choose between: the default one and one other.
 */
package com.lordavia.core.service.type;

public enum AdPlatform {
    Default, Facebook
}
