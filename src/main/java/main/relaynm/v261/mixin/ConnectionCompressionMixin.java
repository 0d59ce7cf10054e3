/*
 * Replaces the first boolean argument of Connection.setupCompression with the configured
 * rejectBadPackets setting. Whatever value the caller passed is ignored, and the config decides it
 * each time compression is set up.
 */
package main.relaynm.v261.mixin;

import main.relaynm.common.RelayNmCommon;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Connection.class)
public abstract class ConnectionCompressionMixin {
    @ModifyVariable(method = "setupCompression", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private boolean relaynm$overrideValidateDecompressed(boolean original) {
        return RelayNmCommon.bootstrap().config().compression().rejectBadPackets();
    }
}
