package com.example.media.stubs

/** Minecraft endpoints over the game-server stand-in (issue 10). */
fun PortalStub.installMinecraft() {
}
