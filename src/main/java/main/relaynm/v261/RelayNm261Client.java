/*
 * Client entry point that forwards to RelayNet261Client, whose static flag stops a repeated call
 * from registering twice.
 */
package main.relaynm.v261;

import net.fabricmc.api.ClientModInitializer;

public final class RelayNm261Client implements ClientModInitializer {
    private final RelayNet261Client delegate = new RelayNet261Client();

    @Override
    public void onInitializeClient() {
        delegate.onInitializeClient();
    }
}
