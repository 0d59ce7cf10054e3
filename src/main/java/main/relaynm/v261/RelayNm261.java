/*
 * Server-side entry point that sets up the shared Relay core with this version's label and
 * platform hooks, then registers networking.
 */
package main.relaynm.v261;

import main.relaynm.common.RelayNmCommon;

import net.fabricmc.api.ModInitializer;

public final class RelayNm261 implements ModInitializer {
    @Override
    public void onInitialize() {
        RelayNmCommon.init("26.1 - 26.1.2", new RelayNm261PlatformHooks());
        RelayNet261.init();
    }
}
