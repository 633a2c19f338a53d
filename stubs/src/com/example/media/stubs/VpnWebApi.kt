package com.example.media.stubs

/** VPN endpoints, webmail SSO and the admin site (issue 11). */
fun PortalStub.installVpnWeb() {
}
