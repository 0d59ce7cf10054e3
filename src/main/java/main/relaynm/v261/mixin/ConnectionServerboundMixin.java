/*
 * Adds an injection at the end of Connection.tick whose body is empty, so it changes no state and
 * leaves the tick's behavior as it was.
 */
package main.relaynm.v261.mixin;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionServerboundMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void relaynm$noopTick(CallbackInfo ci) {
        // Intentionally empty.
    }
}
