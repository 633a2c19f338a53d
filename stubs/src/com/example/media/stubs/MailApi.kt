package com.example.media.stubs

/** Mail credentials endpoints (issue 4). */
fun PortalStub.installMail() {
}
