/*
 * Holds one process-wide ads on/off flag; the field is static, so every instance shares it, and
 * the ad services read it directly.
 */
package com.lordavia.ad.service.adapter;

import com.lordavia.core.service.IAdSwitch;

public class AdSwitch implements IAdSwitch {

    public static boolean enabled = false;
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }
}
