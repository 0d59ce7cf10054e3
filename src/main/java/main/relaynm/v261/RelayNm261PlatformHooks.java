/*
 * Supplies the platform name for this Fabric build; the remaining behavior comes from
 * AbstractNameBasedPlatformHooks.
 */
package main.relaynm.v261;

import main.relaynm.common.platform.AbstractNameBasedPlatformHooks;

public final class RelayNm261PlatformHooks extends AbstractNameBasedPlatformHooks {
    @Override
    public String platformName() {
        return "Fabric 26.1 - 26.1.2";
    }
}
